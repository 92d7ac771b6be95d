/*
 * Creates property sheets by reflection from a stored sheet class, model class, validator and
 * propagator, so callers can get fresh sheet instances without knowing the concrete type.
 * createNewInstance looks up the sheet's constructor taking (Class, ModelObjectValidator,
 * ModelObjectPropagator) and calls it with the stored values, and the getters return those same
 * values.
 */
package com.pelnono.guiutils.propsheets;

import java.lang.reflect.Constructor;

import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;

public class DefaultPropSheetFactory implements PropSheetFactory {
    /**
     * Arguments are stored as given and none is checked for null. A null sheet class fails only
     * when createNewInstance runs.
     */
    public DefaultPropSheetFactory(Class propSheetClass,
                                   Class modelClass,
                                   ModelObjectValidator validator,
                                   ModelObjectPropagator prop) {
        m_modelClass = modelClass;
        m_validator = validator;
        m_prop = prop;
        m_propSheetClass = propSheetClass;
    }

    /**
     * The sheet class must declare exactly this three-parameter constructor, as
     * BalloonSettingsPropSheet does, or getDeclaredConstructor throws NoSuchMethodException.
     * Reflection failures, and exceptions thrown by the sheet's constructor (wrapped in
     * InvocationTargetException), propagate to the caller.
     */
    public FormPropSheet createNewInstance() throws Exception {
        Constructor propConst = m_propSheetClass.getDeclaredConstructor(
            new Class[] {
                (classJavaLangClass == null) ? classJavaLangClass = classForName("java.lang.Class") : classJavaLangClass,
                (classModelObjectValidator == null) ? classModelObjectValidator = classForName("modelobjects.framework.model.ModelObjectValidator") : classModelObjectValidator,
                (classModelObjectPropagator == null) ? classModelObjectPropagator = classForName("modelobjects.framework.model.ModelObjectPropagator") : classModelObjectPropagator
        }
        );

        return (FormPropSheet)propConst.newInstance(new Object[] {
                                                        m_modelClass,
                                                        m_validator,
                                                        m_prop
                                                    });
    }

    public Class getPropSheetType() {
        return m_propSheetClass;
    }

    public Class getModelObjectType() {
        return m_modelClass;
    }

    public ModelObjectValidator getModelValidator() {
        return m_validator;
    }

    public ModelObjectPropagator getModelPropagator() {
        return m_prop;
    }

    Class m_propSheetClass;
    Class m_modelClass;
    ModelObjectValidator m_validator;
    ModelObjectPropagator m_prop;
    // Constructor parameter types, looked up lazily and cached between instantiations
    static Class classJavaLangClass;
    static Class classModelObjectValidator;
    static Class classModelObjectPropagator;

    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the
     * original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
