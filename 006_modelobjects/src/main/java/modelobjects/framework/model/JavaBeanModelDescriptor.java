package modelobjects.framework.model;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A model descriptor for JavaBeans: each bean property is an aspect of the same name, read and
 * written through its getter and setter.
 */
public class JavaBeanModelDescriptor extends ModelDescriptor
{
   /**
    * @param beanClass the bean class, inspected with java.beans.Introspector
    */
   public JavaBeanModelDescriptor(Class beanClass) throws IntrospectionException
   {
      PropertyDescriptor[] properties =
         Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
      for (int i = 0; i < properties.length; i++)
         m_properties.put(ModelAspectId.forName(properties[i].getName()), properties[i]);
   }

   /**
    * @see ModelDescriptor#getAspectType(ModelAspectId)
    */
   public Class getAspectType(ModelAspectId modelAspectId)
   {
      PropertyDescriptor property = (PropertyDescriptor)m_properties.get(modelAspectId);
      return (property == null) ? null : property.getPropertyType();
   }

   /**
    * @see ModelDescriptor#getAspectValue(Object, ModelAspectId)
    */
   public Object getAspectValue(Object modelObject, ModelAspectId modelAspectId)
      throws IllegalArgumentException
   {
      PropertyDescriptor property = (PropertyDescriptor)m_properties.get(modelAspectId);
      if (property == null || property.getReadMethod() == null)
         throw new IllegalArgumentException("no readable property: " + modelAspectId);
      try
      {
         return property.getReadMethod().invoke(modelObject, new Object[0]);
      }
      catch (Exception ex)
      {
         Throwable cause = (ex instanceof InvocationTargetException)
            ? ((InvocationTargetException)ex).getTargetException() : ex;
         throw (IllegalArgumentException)new IllegalArgumentException(
            "cannot read " + modelAspectId + ": " + cause).initCause(cause);
      }
   }

   /**
    * Calls the property's setter. A setter that throws, or a value of the wrong type, is reported
    * as a ModelValidationException carrying the cause's message.
    *
    * @see ModelDescriptor#setAspectValue(Object, ModelAspectId, Object)
    */
   public void setAspectValue(Object modelObject, ModelAspectId modelAspectId, Object value)
      throws ModelValidationException
   {
      PropertyDescriptor property = (PropertyDescriptor)m_properties.get(modelAspectId);
      Method setter = (property == null) ? null : property.getWriteMethod();
      if (setter == null)
         throw new ModelValidationException("no writable property: " + modelAspectId);
      try
      {
         setter.invoke(modelObject, new Object[] {value});
      }
      catch (Exception ex)
      {
         Throwable cause = (ex instanceof InvocationTargetException)
            ? ((InvocationTargetException)ex).getTargetException() : ex;
         String message = (cause.getMessage() != null) ? cause.getMessage()
            : "cannot set " + modelAspectId + " to " + value;
         throw (ModelValidationException)new ModelValidationException(message).initCause(cause);
      }
   }


   // ==========================================================

   /** ModelAspectId to PropertyDescriptor */
   private HashMap m_properties = new HashMap();
}
