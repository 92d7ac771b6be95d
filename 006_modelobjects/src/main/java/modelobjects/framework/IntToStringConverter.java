package modelobjects.framework;

/**
 * Shows an Integer model value as text, e.g. a port number in a text field.
 */
public class IntToStringConverter implements ViewValueConverter
{
   /**
    * @param allowNull whether empty text stands for a null value; if false, empty text is refused
    */
   public IntToStringConverter(boolean allowNull)
   {
      m_allowNull = allowNull;
   }

   public Class getModelClass()
   {
      return Integer.class;
   }

   public Class getViewClass()
   {
      return String.class;
   }

   /**
    * Parses the text (surrounding blanks ignored) as a whole number.
    */
   public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
   {
      String text = (viewValue == null) ? "" : viewValue.toString().trim();
      if (text.length() == 0 && m_allowNull)
         return null;
      try
      {
         return Integer.valueOf(text);
      }
      catch (NumberFormatException ex)
      {
         throw new ViewValueConversionException("not a whole number: \"" + text + "\"");
      }
   }

   /**
    * Gives the number's decimal text, or null for null.
    */
   public Object modelValueToView(Object modelValue) throws ViewValueConversionException
   {
      return (modelValue == null) ? null : modelValue.toString();
   }

   public boolean isViewValueToModelSupported()
   {
      return true;
   }


   // ==========================================================

   private boolean m_allowNull;
}
