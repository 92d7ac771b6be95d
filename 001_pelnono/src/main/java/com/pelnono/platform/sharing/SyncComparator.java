package com.pelnono.platform.sharing;

import com.pelnono.platform.util.NameValue;

import java.util.Comparator;
import java.util.Map;

public class SyncComparator implements Comparator
{
    /**
     * Returns negative/0/positive depending on whether src's name
     * sorts less than, equal to or greater than dest's key.
     * Assumes src is a NameValue, dest is a Map.Entry with a String key.
     */
    public int compare(Object src, Object dest)
    {
        // Unchecked casts: a wrong type throws ClassCastException. A null argument or a null name
        // throws NullPointerException.
        String srcName = ((NameValue)src).getName();
        String destName = (String)((Map.Entry)dest).getKey();
        return srcName.compareTo(destName);
    }
}
