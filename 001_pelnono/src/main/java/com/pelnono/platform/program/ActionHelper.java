package com.pelnono.platform.program;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.DelegatedAction;
import com.pelnono.platform.util.Env;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionHelper {

	static Log log = LogFactory.getLog("com.pelnono.platform.program");

    public static final String DUMMY_ACTION_KEY = "PepperDummyAction";
    public static final int COMPONENT = JComponent.WHEN_FOCUSED;
    public static final int PACKAGE = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
    public static final int COMMON = JComponent.WHEN_IN_FOCUSED_WINDOW;

    private AbstractPepperProgram prog;
    private CommonActionMgr commonActionMgr = null;
    private HashMap actionMap;
    
    /**
     * These platform checks run once, at class load. makeKeyStroke tests Windows first, then Mac,
     * then Pad.
     */
    private static boolean isPad = Env.isPadOS();
    private static boolean isWindows = Env.isWindows();
    private static boolean isMac = Env.isMacOS();

    public ActionHelper(AbstractPepperProgram prog) {
        this.prog = prog;
        // Action Mapping
        this.actionMap = new HashMap();
    }

    /**
     * After this, the instance registerAction methods cannot be used, because they read the
     * package id and message catalog from prog.
     */
    void destroy() {
        this.prog = null;
    }

    public HashMap getActionMap() {
        return this.actionMap;
    }

    /**
     * Actions from the shared CommonActionMgr take precedence over this program's own map, so a
     * local action with the same command is hidden. The manager is fetched on first use.
     */
    public Action getAction(String command) {
    	if (commonActionMgr == null) {
    		commonActionMgr = CommonActionMgr.getInstance();
    	}
    	Action action = commonActionMgr.getAction(command);
    	if (action == null) {
    		return (Action) actionMap.get(command);	
    	} else {
    		return action;
    	}
    }
    
    /**
     * Unknown commands are silently ignored.
     */
    protected void enableAction(String command, boolean enable) {
        if (this.actionMap == null) {
            return;
        }
        Action action = getAction(command);
        if (action == null) {
            return;
        }
        action.setEnabled(enable);
    }

    protected void registerAction(String actionString, Action action) {
    	// If the command already names a shared DelegatedAction, this program's action is attached
    	// to it under the package id, and nothing goes into the local map.
    	Action commonAction = getAction(actionString);
    	if ((commonAction != null) && (commonAction instanceof DelegatedAction)) {
    		((DelegatedAction) commonAction).setApplicationAction(prog.getPackageId(), action);
    		return;
    	}
    	Action da = null;
    	if (action instanceof DelegatedAction) {
    		da = (DelegatedAction) action;
    	} else if (action instanceof SimpleAction) {
    		da = new DelegatedAction(prog.getPackageId(), action);
    	} else {
    		da = action;
    	}
        registerAction(actionMap, actionString, da, prog.getMessageCatalog());
    }

	/**
	 * Any action command or name already on the action is kept; only "Default" is always
	 * overwritten. Unlike registerActionWithKey, neither a localized name nor an accelerator is
	 * set here.
	 */
	public static void registerAction(Map theActionMap, String actionString, Action action, MessageCatalog catalog) {

		// Set the command string
		theActionMap.put(actionString, action);

		// add the default value
		action.putValue("Default", actionString);

		/*
		 We want to set the actionCommand listener to the action
		 but only if it hasn't already been set.  If it has already
		 been set then we want to honor that.  The best way to do
		 this is to look for it in the action passed in.  If found, then
		 we don't do anything, otherwise we set this default as the
		 actionCommand
		*/

		// look for our actionCommand - if not found then set it as the action command.
		if (action.getValue(Action.ACTION_COMMAND_KEY) == null) {
			action.putValue(Action.ACTION_COMMAND_KEY, actionString);
		}

		// set the name if it hasn't already been set.
		String name = null;
		if (action.getValue(Action.NAME) == null) {
            action.putValue(Action.NAME, actionString);
		}

		// We don't set the short description, it only gets
		// set if present in the action.
	}
	
	/**
	 * Same as registerAction, but the name comes from the catalog, with "<command> undefined" as
	 * the fallback. An accelerator is added when makeKeyStroke finds a shortcut.
	 */
	public static void registerActionWithKey(Map theActionMap, String actionString, Action action,
			MessageCatalog catalog) {

		// Set the command string
		theActionMap.put(actionString, action);

		// add the default value
		action.putValue("Default", actionString);

		// We want to set the actionCommand listener to the action
		// but only if it hasn't already been set.  If it has already
		// been set then we want to honor that.  The best way to do
		// this is to look for it in the action passed in.  If found, then
		// we don't do anything, otherwise we set this default as the
		// actionCommand

		// look for our actionCommand - if not found then set it as the action command.
		if (action.getValue(Action.ACTION_COMMAND_KEY) == null) {
			action.putValue(Action.ACTION_COMMAND_KEY, actionString);
		}

		// set the name if it hasn't already been set.
		String name = null;
		if (action.getValue(Action.NAME) == null) {
			name = catalog.getString(actionString, actionString + " undefined");
            action.putValue(Action.NAME, name);
		}

		// We don't set the short description, it only gets
		// set if present in the action.

		// Check for an accelerator key - if found then set it
		KeyStroke keyStroke = makeKeyStroke(actionString, catalog);
		// When no shortcut is found in the catalog, any existing accelerator is left as it is.
		if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
	}

    protected void registerAction(String command) {
        // The dummy is a SimpleAction, so registerAction wraps it in a DelegatedAction unless a
        // shared action already exists for the command.
        Action action = getDummyAction(command);
        action.putValue(DUMMY_ACTION_KEY, "");
        registerAction(command, action);
    }

    // It is okay to composite accelstrings together
    // Example: PLATFORM-SHIFT-G is the same as SHIFT-PLATFORM-G
    // The standard M1 or M2 modifiers are not supported.
    // You must use "PLATFORM".  So on a mac PLATFORM equals
    // the cmd key, on windows it equals the ctrl key.  You can also use
    // CTRL or ALT for those keys explicitly.  You can use META
    // for the META key, but that is not standard across platforms.
    // The actual key you type can be several things either a capitol
    // letter, a integer, or a string representing a more unusual key.
    // You can look in the method getAccelChar for the strings
    // that are defined for those unusual keys.
    public static void registerKeyboardAction(JComponent comp, Action action, String accelString, int keystrokeScope) {
        KeyStroke keyStroke = getKeyStroke(accelString);
        // The first registration for a keystroke on this component wins. Later ones are logged and
        // skipped, and their ACCELERATOR_KEY is not set.
        if (comp.getActionForKeyStroke(keyStroke) != null) {
            log.info("Action already registered for " + accelString + " - skipping...");
            return;
        }
        comp.registerKeyboardAction(action, keyStroke, keystrokeScope);

        action.putValue(Action.ACCELERATOR_KEY, keyStroke);
    }

	/**
	 * Looks up "<action>Shortcut<Platform>" first, then "<action>Shortcut". For "Save" on Windows
	 * that means "SaveShortcutWindows", then "SaveShortcut". Blank or whitespace-only values count
	 * as missing, and if neither key is set the result is null.
	 */
	public static KeyStroke makeKeyStroke(String actionString, MessageCatalog catalog) {
		String shortcutKey = actionString + "Shortcut";
        String platformShortcutKey = null;
		KeyStroke keyStroke = null;
		if (isWindows) {
            platformShortcutKey = shortcutKey + "Windows";
        } else if (isMac) {
            platformShortcutKey = shortcutKey + "Mac";
        } else if (isPad) {
			platformShortcutKey = shortcutKey + "Pad";
        } else {
            // On any other platform both lookups use the same key.
            platformShortcutKey = shortcutKey;
        }
		String accelKey = catalog.getString(platformShortcutKey, "");
		if (accelKey.trim().equals("")) {
			accelKey = catalog.getString(shortcutKey, "");
			if (!accelKey.trim().equals("")) {
				keyStroke = getKeyStroke(accelKey);
			}
		} else {
			keyStroke = getKeyStroke(accelKey);
		}
		return keyStroke;
	}

    public static KeyStroke getKeyStroke(String accelString) {
        if (accelString == null) {
            return null;
        }

        char accelChar = 0;
        int mask = 0;

        // Every token except the last is a modifier, and the last is the key. "PLATFORM-SHIFT-G"
        // and "SHIFT-PLATFORM-G" give the same mask because the masks are added. Empty tokens are
        // skipped, so "" or "-" yields no key and returns null.
        StringTokenizer toker = new StringTokenizer(accelString, "-");
        String next = null;
        while (toker.hasMoreTokens()) {
            next = toker.nextToken();
            if (toker.hasMoreTokens()) {    // If there is another token that means this is a modifier key
                mask += getEventMask(next);
            } else {    // This is the last token so it is the real accel key
                accelChar = getAccelChar(next);
            }
        }

        // Only reached when the string held no tokens.
        if (accelChar == 0) {
            return null;
        }

        // The char is widened to int, so this calls the key-code overload. The stroke fires on key
        // release.
        return KeyStroke.getKeyStroke(accelChar, mask, true);
    }

    /**
     * An unknown name logs an error and adds nothing. A null name falls back to the platform
     * menu-shortcut mask.
     */
    protected static int getEventMask(String key) {
        int mask = 0;
        if (key != null) {
            if (key.equalsIgnoreCase("PLATFORM")) {
            	mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            } else if (key.equalsIgnoreCase("SHIFT")) {  // Actual modifier
                mask = ActionEvent.SHIFT_MASK;
            } else if (key.equalsIgnoreCase("CTRL")) {
                mask = ActionEvent.CTRL_MASK;
            } else if (key.equalsIgnoreCase("ALT")) {
                mask = ActionEvent.ALT_MASK;
            } else if (key.equalsIgnoreCase("META")) {
                mask = ActionEvent.META_MASK;
            } else if (key.equalsIgnoreCase("NONE")) {   // Essentially no modifier
                mask = 0;                                // This makes it readable
            } else {    // Unknown
                log.error("Unknown modifier key: " + key);
            }
        } else { // There is no modifier specified
			mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        }

        return mask;
    }

    /**
     * A one-character string is returned unchanged. Named keys map through the table below, and
     * any other longer string falls back to its first character. The string must not be empty.
     */
    protected static char getAccelChar(String keystroke) {
        char accelChar = 0;

        if (keystroke.length() == 1) {    // just a letter like A or Z
            return keystroke.charAt(0);
        } else {    //it is a string with meaning like ENTER or TAB
            if (keystroke.equalsIgnoreCase("ENTER")) {
                accelChar = '\n';
            } else if (keystroke.equalsIgnoreCase("LEFT")) {
                accelChar = '%';
            } else if (keystroke.equalsIgnoreCase("RIGHT")) {
                accelChar = '\'';
            } else if (keystroke.equalsIgnoreCase("DELETE")) {
                accelChar = '\177';
            } else if (keystroke.equalsIgnoreCase("F1")) {
                accelChar = 'p';
            } else if (keystroke.equalsIgnoreCase("F2")) {
                accelChar = 'q';
            } else if (keystroke.equalsIgnoreCase("F3")) {
                accelChar = 'r';
            } else if (keystroke.equalsIgnoreCase("F4")) {
                accelChar = 's';
            } else if (keystroke.equalsIgnoreCase("F5")) {
                accelChar = 't';
            } else if (keystroke.equalsIgnoreCase("F6")) {
                accelChar = 'u';
            } else if (keystroke.equalsIgnoreCase("F7")) {
                accelChar = 'v';
            } else if (keystroke.equalsIgnoreCase("F8")) {
                accelChar = 'w';
            } else if (keystroke.equalsIgnoreCase("F9")) {
                accelChar = 'x';
            } else if (keystroke.equalsIgnoreCase("F10")) {
                accelChar = 'y';
            } else if (keystroke.equalsIgnoreCase("F11")) {
                accelChar = 'z';
            } else if (keystroke.equalsIgnoreCase("F12")) {
                accelChar = '{';
            } else if (keystroke.equalsIgnoreCase("ADD")) {
                accelChar = 'k';
            } else if (keystroke.equalsIgnoreCase("CANCEL")) {
                accelChar = 3;
            } else if (keystroke.equalsIgnoreCase("CLEAR")) {
                accelChar = 12;
            } else if (keystroke.equalsIgnoreCase("DIVIDE")) {
                accelChar = 'o';
            } else if (keystroke.equalsIgnoreCase("DOLLAR")) {
                accelChar = '\u0203';
            } else if (keystroke.equalsIgnoreCase("EQUALS")) {
                accelChar = '=';
            } else if (keystroke.equalsIgnoreCase("ESCAPE")) {
                accelChar = 27;
            } else if (keystroke.equalsIgnoreCase("FIND")) {
                accelChar = '\uFFD0';
            } else if (keystroke.equalsIgnoreCase("HOME")) {
                accelChar = '$';
            } else if (keystroke.equalsIgnoreCase("INSERT")) {
                accelChar = '\u009B';
            } else if (keystroke.equalsIgnoreCase("LESS")) {
                accelChar = '\u0099';
            } else if (keystroke.equalsIgnoreCase("MINUS")) {
                accelChar = '-';
            } else if (keystroke.equalsIgnoreCase("MULTIPLY")) {
                accelChar = 'j';
            } else if (keystroke.equalsIgnoreCase("NUM_LOCK")) {
                accelChar = '\u0090';
            } else if (keystroke.equalsIgnoreCase("NUMBER_SIGN")) {
                accelChar = '\u0208';
            } else if (keystroke.equalsIgnoreCase("PAGE_DOWN")) {
                accelChar = '"';
            } else if (keystroke.equalsIgnoreCase("PAGE_UP")) {
                accelChar = '!';
            } else if (keystroke.equalsIgnoreCase("PASTE")) {
                accelChar = '\uFFCF';
            } else if (keystroke.equalsIgnoreCase("PERIOD")) {
                accelChar = '.';
            } else if (keystroke.equalsIgnoreCase("PLUS")) {
                accelChar = '\u0209';
            } else if (keystroke.equalsIgnoreCase("PRINTSCREEN")) {
                accelChar = '\u009A';
            } else if (keystroke.equalsIgnoreCase("SPACE")) {
                accelChar = ' ';
            } else if (keystroke.equalsIgnoreCase("STOP")) {
                accelChar = '\uFFC8';
            } else if (keystroke.equalsIgnoreCase("SUBTRACT")) {
                accelChar = 'm';
            } else if (keystroke.equalsIgnoreCase("TAB")) {
                accelChar = '\t';
            } else if (keystroke.equalsIgnoreCase("UNDO")) {
                accelChar = '\uFFCB';
            } else if (keystroke.equalsIgnoreCase("UP")) {
                accelChar = '&';
            } else {
                accelChar = keystroke.charAt(0);
            }
        }

        return accelChar;
    }

	// Creates a placeholder action named after the command.
	private static Action getDummyAction(String command) {
		SimpleAction ret = new SimpleAction();
		ret.putValue(Action.NAME, command);
		return ret;
	}

	// This is an abstract action that doesn't do anything
	// This is what's used when you don't specify what actionPerformed
	// should do.
	public static class SimpleAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
		}
	}
}
