/*
 * Base Swing panel that puts a main view in the centre and an optional toolbar along the top. It
 * keeps the component's value, its selection state, a class loader and a name-to-Action map, and
 * it loads a message catalog for its class on first use. initUI must run before any fire...Event
 * method, because initUI creates the event support those methods delegate to. Selecting the panel
 * can show its toolbar, and deselecting or removing the panel hides it. Two static helpers resolve
 * and fill a clipboard directory under the pepper.home system property.
 */
package com.pelnono.guiutils;

import com.pelnono.guiutils.propsheets.FormPropSheet;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ActionHelper;
import com.pelnono.platform.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PepperPanel extends JPanel implements PepperComponent, Cloneable {
	/**
	 * Shared logger under the package's name, used when a clipboard copy or a catalog lookup
	 * fails.
	 */
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	
    public static final String RESOURCE_DIR = "resources/";
    public static final String ICON_DIR = RESOURCE_DIR + "icons/";
    public static final String MENU_DIR = RESOURCE_DIR + "chrome/";
    public static final String CATALOG_DIR = RESOURCE_DIR + "catalog/";
    public static final String CLIPBOARD = "clipboard";
    
    /**
     * Loader for the message catalog; when null, the panel's own class loader is used. Set it
     * before the first registerAction or getMessageCatalog call, because the catalog is cached
     * once loaded.
     */
    private ClassLoader classLoader = null;
    private String componentValue = null;
    private PepperComponentEventSupport support;
    private MessageCatalog messageCatalog;
    private boolean selected = false;
    /**
     * Maps action names to Action objects and is filled by registerAction. getComponentActionMap
     * returns this same map, so callers share it.
     */
    private HashMap actionMap = null;
    protected JToolBar toolBar;
    /**
     * Row that holds the toolbar above the main view; it stays null when initUI got no toolbar,
     * which updateToolBar checks for.
     */
    private JPanel toolbarMaster;

    public PepperPanel() {
        actionMap = new HashMap();
    }        

    /**
     * Subclasses must call this before any fire...Event method, since this is the only place
     * support is created. A null mainUI or a null toolbar leaves that region empty.
     */
    protected void initUI(JToolBar componentToolBar, Component mainUI) {
        
        // setup this JPanel
        setLayout(new BorderLayout());
        setOpaque(false);
        
        // add main ui
        if (mainUI != null)
            add(mainUI, BorderLayout.CENTER);
        
        // setup toolbar master and add toolbar
        if (componentToolBar != null)
            initToolbarMaster(componentToolBar);
        
        // create pepper component support object
        support = new PepperComponentEventSupport(this);
    }

	private void initToolbarMaster(JToolBar toolBar) {
		toolbarMaster = new JPanel();
		toolbarMaster.setOpaque(false);
		toolbarMaster.setLayout(new PartitionLayout(false, "r", 0));
		Dimension dim = toolBar.getPreferredSize();
		// Keeps the toolbar row at least 26 pixels tall: a toolbar preferring 200x20 becomes
		// 200x26, and the size is set on both the row and the toolbar so they match.
		dim.height = Math.max(dim.height, 26);
		toolbarMaster.setPreferredSize(dim);
		toolBar.setPreferredSize(dim);

		toolbarMaster.add(toolBar);
		
		// set the tool bars borders
		toolBar.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		toolBar.setBorderPainted(true);
		// The toolbar starts hidden and appears only when showToolBar or setSelected shows it.
		toolBar.setVisible(false);
		
		// add toolbar master to this panel
		add(toolbarMaster, BorderLayout.NORTH);
	}
    
    public void hideToolBar() {
        updateToolBar(false);
    }
    
    private void updateToolBar(boolean visible) {
        // The row is painted opaque only while the toolbar shows, so a hidden toolbar leaves a
        // transparent strip.
        if (toolbarMaster != null)
            toolbarMaster.setOpaque(visible);
        
        JToolBar toolBar = getToolBar();
        if (toolBar != null)
            toolBar.setVisible(visible);

        if (toolbarMaster != null)
            toolbarMaster.revalidate();
    }
    
    public void removeNotify() {
        super.removeNotify();
        // Hides the toolbar when the panel leaves its displayable hierarchy, so the toolbar is not
        // visible when the panel is added again.
        updateToolBar(false);
    }
    
    public void showToolBar() {
        updateToolBar(true);
    }
    
    protected void registerAction(String actionString, Action action) {
        // This call triggers the catalog load on first use, so any custom class loader should
        // already be set at this point.
        ActionHelper.registerAction(actionMap, actionString, action, getMessageCatalog());
    }
    
    public Map getComponentActionMap() {
        return actionMap;
    }
    
    public Action getAction(String actionName) {
        return (Action)actionMap.get(actionName);
    }    
    
    public PepperComponentEventSupport getEventSupport() {
        return support;
    }      
    
    public Container getObjectContainer() {
        // Returns the direct parent, which is null when the panel is not inside a container.
        Container parent = getParent();
        if (parent != null) {
        	return parent;
        }
        else {
        	return parent;
        }
    }
    
    public String getComponentValue() {
        return componentValue;
    }

    public void setComponentValue(String value) {
        this.componentValue = value;
    }
    
    public void setProgram(Integer progPid) {
        // no op
    }
    
    public void setStyles(StyleMap styleMap) {
    
        if (styleMap == null)
            return;
        
        // Any exception thrown while reading or applying the styles is caught and ignored, leaving
        // the font and colours that were already set.
        try {	
        	   
            Font f = styleMap.getFont();
            Color fg = styleMap.getForegroundColor();
            Color bg = styleMap.getBackgroundColor();
            
            // Each style is applied only when present and different from the current value, so an
            // unchanged value is not set again.
            if ((f != null) && 
                 ((getFont() == null) || (!f.equals(getFont()))))
                setFont(f); 
            
            if ((fg != null) && 
                 ((getForeground() == null) || (!fg.equals(getForeground()))))
                setForeground(fg);
            
            if ((bg != null) && 
                 ((getBackground() == null) || (!bg.equals(getBackground()))))
                setBackground(bg);
                
        }
        catch (Exception e) {
            
        }        
    }   
    
    public void clear() {
        
    }
    
    public void delete() {
        
    }
    
    public void dispose() {
        
    }
    
    public Object clone() {
        // default no op, subclasses must implement
        return null;
    }    
    
    public PepperPanel copyDataTo(PepperPanel target) {
        
        // Copies only the loader, the value and the selection; the action map, catalog and styles
        // are not carried over. setSelected on the target also shows or hides the target's
        // toolbar.
        target.setClassLoader(getClassLoader());
        target.setComponentValue(getComponentValue());
        target.setSelected(getSelected());
        
        return target;
    }
    
 	/**
     * Convenience to get the clipboard directory
     * 
     * @return directory name
     */    
    public static String getClipboardDirectory() {
    	// The property value is joined directly to "clipboard", so it must already end with a
    	// separator: a home of /opt/app/ gives /opt/app/clipboard/.
    	String pepperHome = System.getProperty("pepper.home") +
		CLIPBOARD + File.separator;
    	
        return pepperHome;
    }
    
 	/**
     * Convenience copy file to the Pepper clipboard directory
     * 
     * @param origFile
     * 
     * @return destFile
     */    
    protected File copyFileToClipboard(File origFile) {
    	
		String pepperHome = getClipboardDirectory();
    	File destDir = new File(pepperHome);
    	
    	// mkdirs also creates any missing parent directories.
    	if (!destDir.exists())
    		destDir.mkdirs();
    	
    	// The copy keeps the original file name, so a file with the same name gets the same
    	// destination path in the clipboard.
    	File destFile = new File(destDir, origFile.getName());
    	try {
			FileUtils.copyFile(origFile, destFile, 64 * 1024);
		} 
		catch (Exception e) {
			// A failed copy is only logged and the destination File is still returned, so callers
			// cannot tell success from the return value.
			log.error("Couldn't copy file " + origFile + " to " + destFile, e);
		}
		
		return destFile;
    }
    
 	/**
     * Adds a mouse listener to this panel.
     * 
     * @param listener
     * @param registerWithChildren 
     *          whether the listener should be added to child components or not
     */  
    public void addMouseListener(MouseListener listener, boolean registerWithChildren) {
        
        // Without child registration, the listener is added to this panel only, as a plain JPanel
        // would do.
        if (!registerWithChildren) {
            super.addMouseListener(listener);
        }
        else {
            // With child registration, the work is handed to the event support helper with the
            // final flag set to true.
            PepperComponentEventSupport.initListeners(this, listener, null,
                    null, true);
        }
    }
    
	public void fireComponentChangedEvent() {
	    // Throws NullPointerException if initUI has not run, since support stays null until then.
	    support.fireComponentChangedEvent(this);
	}
	
	public void fireComponentGainedFocusEvent() {
	    support.fireComponentGainedFocusEvent(this);
	}	
	
	public void fireComponentLostFocusEvent() {
	    support.fireComponentLostFocusEvent(this);
	}	 
    
    public void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }
    
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    public boolean getSelected() {
        return selected;
    }  
    
    public void setSelected(boolean selected) {
         // The single-argument form ties toolbar visibility to the selection state.
         setSelected(selected, selected);
    }    
    
    public void setSelected(boolean selected, boolean showToolBar) {
        
        this.selected = selected;
       
        // Selecting with showToolBar false leaves the toolbar as it was; deselecting always hides
        // it.
        if (selected) {
            if (showToolBar)
                showToolBar();
        }
        else
            hideToolBar();    
    }    
    
    // interface to support drag and drop
    
    public DataFlavor[] getDataFlavors() {
        // no op
        return null;
    }
    
    public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {
        // No flavor is supported here, so every request throws; a subclass that offers data must
        // override both this method and getDataFlavors.
        throw new UnsupportedFlavorException(flavor);
    }    
    
    public void parseStarting() {
        
    }
    
    public void parseComplete() {
        
    }	  
	
	public MessageCatalog getMessageCatalog() {
	    // Built once and cached; if loading fails, the field stays null and the next call tries
	    // again.
	    if (messageCatalog == null) {
	        try {
	            ClassLoader cl = getClassLoader();
	            
	            if (cl == null)
	                cl = getClass().getClassLoader();
	    
	            String name = getClass().getName();
	            // Derives the resource name from the simple class name: a class named
	            // a.b.NotesPanel loads resources/catalog/NotesPanelCatalog.
	            name = name.substring(name.lastIndexOf(".") + 1);
	            name = CATALOG_DIR + name + "Catalog";
	            
	            messageCatalog = new MessageCatalog(name, cl);
	        }
	        catch (Exception e) {
	            log.error("Couldn't find message catalog", e);
	        }
	        
	    }
	    
	    return messageCatalog;
	}
	
	public String getMessage(String key) {
	    
	    try {
	        // A null catalog makes this throw, which is caught below, so any lookup problem
	        // returns the fixed text "Message Error" instead of propagating.
	        return getMessageCatalog().getString(key);
	    }
	    catch (Exception e) {
	        log.error("Couldn't find message " + key, e);
	    }
	    
	    return "Message Error";
	}    
	
	public boolean search(String searchText) {
	    return false;
	}

	public FormPropSheet getPropertySheet() {
		return null;
	}

	public boolean getSupportsPropertySheet() {
		return false;
	}
}
