package modelobjects.framework;

/**
 * Shows a Boolean model value as one of two texts, e.g. in a combo box.
 */
public class BooleanToStringConverter implements ViewValueConverter
{
   /**
    * @param falseText the text for false
    * @param trueText the text for true
    */
   public BooleanToStringConverter(String falseText, String trueText)
   {
      m_falseText = falseText;
      m_trueText = trueText;
   }

   public Class getModelClass()
   {
      return Boolean.class;
   }

   public Class getViewClass()
   {
      return String.class;
   }

   /**
    * Gives TRUE for the true text, FALSE for the false text and null for null.
    */
   public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
   {
      if (viewValue == null)
         return null;
      if (m_trueText.equals(viewValue))
         return Boolean.TRUE;
      if (m_falseText.equals(viewValue))
         return Boolean.FALSE;
      throw new ViewValueConversionException("neither \"" + m_trueText + "\" nor \""
                                             + m_falseText + "\": " + viewValue);
   }

   /**
    * Gives the true or false text, or null for null.
    */
   public Object modelValueToView(Object modelValue) throws ViewValueConversionException
   {
      if (modelValue == null)
         return null;
      if (!(modelValue instanceof Boolean))
         throw new ViewValueConversionException("not a Boolean: " + modelValue);
      return ((Boolean)modelValue).booleanValue() ? m_trueText : m_falseText;
   }

   public boolean isViewValueToModelSupported()
   {
      return true;
   }


   // ==========================================================

   private String m_falseText;
   private String m_trueText;
}
