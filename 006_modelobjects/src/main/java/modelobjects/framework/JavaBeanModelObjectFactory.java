package modelobjects.framework;

/**
 * Makes new model objects of a JavaBean class with its no-argument constructor.
 */
public class JavaBeanModelObjectFactory
{
   /**
    * @param beanClass a class with a public no-argument constructor
    */
   public JavaBeanModelObjectFactory(Class beanClass)
   {
      m_beanClass = beanClass;
   }

   /**
    * Returns a new instance of the bean class.
    */
   public Object makeModelObject() throws InstantiationException, IllegalAccessException
   {
      return m_beanClass.newInstance();
   }


   // ==========================================================

   private Class m_beanClass;
}
