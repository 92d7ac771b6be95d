package modelobjects.framework.model;

import java.util.HashMap;

/**
 * Names one aspect of a model object, such as a JavaBean property. Ids are interned: forName gives
 * the same instance for the same name, so ids can be compared by identity.
 */
public class ModelAspectId
{
   private ModelAspectId(String name)
   {
      m_name = name;
   }

   /**
    * Returns the id for the given name, making it on first use.
    *
    * @param name the aspect name, e.g. "firstName"
    */
   public static synchronized ModelAspectId forName(String name)
   {
      ModelAspectId id = (ModelAspectId)s_ids.get(name);
      if (id == null)
      {
         id = new ModelAspectId(name);
         s_ids.put(name, id);
      }
      return id;
   }

   /**
    * Returns the aspect name.
    */
   public String toString()
   {
      return m_name;
   }


   // ==========================================================

   private final String m_name;
   private static final HashMap s_ids = new HashMap();
}
