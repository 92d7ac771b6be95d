/*
 * Makes the property sheet's main area a tabbed pane. addPanels, run from the base constructor,
 * creates the pane, installs it as the main content and then calls addTabs so the subclass can
 * fill it. The other methods add, insert, remove or enable tabs, finding them by title where a
 * name is given.
 */
package com.pelnono.guiutils.propsheets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;

public abstract class FormTabbedPropSheet extends FormPropSheet implements TabbedPropSheet {

    public FormTabbedPropSheet(Class modelClass, ModelDescriptor modelDesc) {
        this(modelClass,null,null, modelDesc);
    }

    public FormTabbedPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop) {
        this(modelClass, validator, prop,null);
    }

    public FormTabbedPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop, ModelDescriptor modelDesc) {
        this(modelClass, validator, prop, modelDesc, APPLY_CLOSE_BUTTONS);
    }
    
    public FormTabbedPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop, ModelDescriptor modelDesc, String buttonType) {
        super(modelClass, validator, prop, modelDesc, buttonType);
    }

    /**
     * The pane must exist before addTabs runs, because addTabPanel writes into it.
     */
    protected void addPanels() {
        m_tabbedPanel = new JTabbedPane(JTabbedPane.TOP);
        addPanel(m_tabbedPanel);
        addTabs();
    }

    protected abstract void addTabs();
    
    public void addTabPanel(JPanel panel, Icon icon, String name, String tip) {
        m_tabbedPanel.addTab(name, icon, panel, tip);
    }

    /**
     * pos must lie between 0 and the current tab count, or JTabbedPane throws
     * IndexOutOfBoundsException.
     */
    public void insertTabPanel(JPanel panel, Icon icon, String name, String tip, int pos) {
        m_tabbedPanel.insertTab(name, icon, panel, tip, pos);
    }

    /**
     * Matches the first tab whose title equals name. Returns false and changes nothing when there
     * is no such tab.
     */
    public boolean removeTabPanel(String name) {
        int index = m_tabbedPanel.indexOfTab(name);
        if (index >= 0) {
            m_tabbedPanel.removeTabAt(index);
        }
        return index >= 0;
    }
    

    /**
     * Unknown names are ignored silently.
     */
    public void enableTabPanel(String name, boolean enable) {
        int index = m_tabbedPanel.indexOfTab(name);
        if (index >= 0) {
            m_tabbedPanel.setEnabledAt(index, enable);
        }
    }

    public JTabbedPane getTabbedPane() {
        return m_tabbedPanel;
    }

    /**
     * Declared without an initializer, so the value set while the base constructor runs is not
     * reset afterwards.
     */
    private JTabbedPane m_tabbedPanel;
}
