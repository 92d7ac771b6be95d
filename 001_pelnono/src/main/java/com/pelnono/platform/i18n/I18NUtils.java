/*
 * Maps a resource name onto a per-locale directory built from the JVM default locale.
 */
package com.pelnono.platform.i18n;

import java.util.Locale;

public class I18NUtils {
    
    public static String LOCALE = "locale";
    
    public static String mapToLocale(String name) {
    
        Locale current = Locale.getDefault();
    	String localeDir = new StringBuffer().append(current.getCountry()).append("_").append(current.getLanguage()).toString();

    	// For "img/locale(logo.png)" under US English this yields "img/US_en/logo.png"; country
    	// comes before language.
    	String prefix = name.substring(0, name.indexOf(LOCALE));
    	
    	String id = name.substring(name.indexOf("(") + 1, name.indexOf(")"));

    	return new StringBuffer().append(prefix).append(localeDir).append("/").append(id).toString();
    }
}
