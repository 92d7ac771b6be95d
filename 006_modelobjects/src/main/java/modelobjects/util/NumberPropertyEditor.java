package modelobjects.util;

import java.beans.PropertyEditorSupport;

/**
 * Edits a number of one class (e.g. Integer) as text, refusing text that is not such a number or
 * that lies outside a range.
 */
public class NumberPropertyEditor extends PropertyEditorSupport
{
   /**
    * @param name the property name, used in messages
    * @param numberClass a Number class with a constructor taking a String
    * @param min the least value allowed (null: no limit)
    * @param max the greatest value allowed (null: no limit)
    */
   public NumberPropertyEditor(String name, Class numberClass, Number min, Number max)
   {
      m_name = name;
      m_numberClass = numberClass;
      m_min = min;
      m_max = max;
   }

   /**
    * Parses the text (surrounding blanks ignored) into the number class and checks the range.
    *
    * @exception IllegalArgumentException if the text is no such number or out of range
    */
   public void setAsText(String text) throws IllegalArgumentException
   {
      Number value;
      try
      {
         value = (Number)m_numberClass.getConstructor(new Class[] {String.class})
            .newInstance(new Object[] {text.trim()});
      }
      catch (Exception ex)
      {
         throw new IllegalArgumentException(m_name + " must be a number: \"" + text + "\"");
      }
      if ((m_min != null && value.doubleValue() < m_min.doubleValue())
          || (m_max != null && value.doubleValue() > m_max.doubleValue()))
         throw new IllegalArgumentException(m_name + " must be between " + m_min + " and "
                                            + m_max + ": " + value);
      setValue(value);
   }


   // ==========================================================

   private String m_name;
   private Class m_numberClass;
   private Number m_min;
   private Number m_max;
}
