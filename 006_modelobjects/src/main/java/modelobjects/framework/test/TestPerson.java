/*
 * A simple person bean for the test form. Its get, is and set methods make firstName, lastName,
 * age and happy read-write JavaBean properties. The colour has no getter or setter: only the
 * constructor sets it, and only toString shows it.
 */
package modelobjects.framework.test;

import java.awt.Color;

/**
 * The JavaBean edited by SimpleFormTest: first and last name, age, whether happy, and a colour.
 */
public class TestPerson
{
   /**
    * Makes a person with empty names, age 0, not happy, no colour.
    */
   public TestPerson()
   {
      // Empty strings, not null, keep the name getters from returning null for a new person.
      this("", "", 0, false, null);
   }

   public TestPerson(String firstName, String lastName, int age, boolean happy, Color color)
   {
      m_firstName = firstName;
      m_lastName = lastName;
      m_age = age;
      m_happy = happy;
      m_color = color;
   }

   public String getFirstName()
   {
      return m_firstName;
   }

   public void setFirstName(String firstName)
   {
      m_firstName = firstName;
   }

   public String getLastName()
   {
      return m_lastName;
   }

   public void setLastName(String lastName)
   {
      m_lastName = lastName;
   }

   public int getAge()
   {
      return m_age;
   }

   public void setAge(int age)
   {
      m_age = age;
   }

   public boolean isHappy()
   {
      return m_happy;
   }

   public void setHappy(boolean happy)
   {
      m_happy = happy;
   }

   public String toString()
   {
      // A null name or colour prints as the text "null".
      return "TestPerson[" + m_firstName + " " + m_lastName + ", age=" + m_age
         + ", happy=" + m_happy + ", color=" + m_color + "]";
   }


   // ==========================================================

   private String m_firstName;
   private String m_lastName;
   private int m_age;
   private boolean m_happy;
   private Color m_color;
}
