/*
 * Converts between internal option strings and their translated display text. modelValueToView
 * looks each value up in the catalog under the "Option." prefix and records the translation in
 * viewToModelMap. viewValueToModel works only through that map, so display text can be turned back
 * only after its model value has gone forward, which getViewStringValues does for every valid
 * model value in one pass.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;

import java.util.HashMap;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalizedStringConverter implements ViewValueConverter
{
  static Log log = LogFactory.getLog( "com.pelnono.guiutils" );


  private static final String LOOKUP_PREFIX = "Option.";

  private MessageCatalog catalog;
  /**
   * Filled only by modelValueToView; if two model values translate to the same text, the later one
   * wins.
   */
  private HashMap viewToModelMap;
  private String[] validModelValues;

  /**
   * @param catalog
   * @param validModelValues
   */
  public LocalizedStringConverter(MessageCatalog catalog, String[] validModelValues)
  {
    super();
    this.catalog = catalog;

    this.validModelValues = validModelValues;

    this.viewToModelMap = new HashMap();
  }

  /**
   * 
   * @return
   */
  public String[] getViewStringValues()
  {
    /* Create a new array of view strings to populate */
    String[] validViewValues = new String[validModelValues.length];

    /* Populate valid view values and hashmap entries */
    try
    {
      // The result matches validModelValues in length and order; a null model value yields a null
      // entry.
      for (int i=0; i<validViewValues.length; i++)
      {
        validViewValues[i] = (String)this.modelValueToView(validModelValues[i]);
      }
    }
    catch (ViewValueConversionException e)
    {
      /* This should never happen. But log anyways */
      log.error("Error converting model strings to view strings", e);
    }

    return validViewValues;
  }

  /****
   **** ViewValueConverter interface methods
   ****/

  private static Class stringClass;

  public Class getModelClass()
  {
    // Model and view classes are both String; the shared static is resolved on first use.
    return (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass;
  }

  public Class getViewClass()
  {
    return (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass;
  }

  public Object viewValueToModel(Object viewValue)
  throws ViewValueConversionException
  {
    if (viewValue == null)
      return null;
    if (!(viewValue instanceof java.lang.String))
      throw new ViewValueConversionException("viewValue must be a String");

    String strVal = (String)viewValue;

    /* Find the model value that corresponds to the passed view value */
    String modelVal = (String)viewToModelMap.get(strVal);

    /* Validate modelVal */
    if (modelVal == null)
    {
      // Also thrown for valid translated text that this instance has never produced through
      // modelValueToView.
      throw new ViewValueConversionException("viewValue "+viewValue+" not in viewToModelMap");
    }

    return modelVal;
  }

  public Object modelValueToView(Object modelValue)
  throws ViewValueConversionException
  {
    if (modelValue == null)
      return null;
    if (!(modelValue instanceof java.lang.String))
      throw new ViewValueConversionException("modelValue must be a String");

    // A model value "Large" is looked up under the key "Option.Large".
    String ret = catalog.getString(LOOKUP_PREFIX + modelValue);

    /* Save the view->model relationship */
    viewToModelMap.put(ret, modelValue);

    return ret;
  }

  public boolean isViewValueToModelSupported()
  {
    return true;
  }

  /**
   * Loads a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The cast is needed because initCause returns Throwable; the ClassNotFoundException stays
      // attached as the cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
