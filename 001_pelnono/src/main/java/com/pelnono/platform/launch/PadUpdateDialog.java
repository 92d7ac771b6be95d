/*
 * Shows a modal dialog that offers to apply a pending pad update and tells the caller whether the
 * user accepted. The constructor asks the pad2 or pad3 updater for the update size and uses it to
 * pick the body text. Update hides the dialog, then applies the updates through the same
 * platform's updater on a background thread. Every cancel route goes through one shared listener,
 * which also clears the update-in-progress flag in CheckPackageUpdatesAction.
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.Cancelable;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the Pad update dialog that shows up when updates are detected.
 * 
 */
public class PadUpdateDialog extends JDialog implements Cancelable {

	private static final String DIALOG_TITLE_KEY = "Launch.PadUpdateDialog.Title";
	private static final String DIALOG_UPDATE_KEY = "Launch.PadUpdateDialog.Update";
	private static final String DIALOG_CANCEL_KEY = "Launch.PadUpdateDialog.Cancel";
	private static final String DIALOG_BODY_KEY = "Launch.PadUpdateDialog.Body";
	private static final String DIALOG_BODY_WITH_DESC_KEY = "Launch.PadUpdateDialog.BodyWithDesc";
	private static final String PAD3_DIALOG_BODY_KEY = "Launch.Pad3UpdateDialog.Body";
	private static final String DIALOG_NO_DOWNLOAD_NEEDED_KEY = "Launch.PadUpdateDialog.NoDownloadNeeded";

	/**
	 * Static so the constructor can pass a localized title to super(), where instance fields are
	 * not yet usable; it is resolved once, when the class loads.
	 */
	private static AbstractPepperProgram binderProgram = (AbstractPepperProgram) ClientManager.getInstance().getGuiServicesProvider();

	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JPanel buttonWrapper;
	private JButton updateButton;
	private JButton cancelButton;
	/**
	 * Starts true, so closing the dialog any way other than the Update button reports it as
	 * cancelled.
	 */
	private boolean wasCancelled = true;

	/**
	 * Shared by the Cancel button, the Escape key and, on macOS, Command+period, so every cancel
	 * route has the same effect.
	 */
	private ActionListener cancelActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			wasCancelled = true;
			setVisible(false);
			CheckPackageUpdatesAction.setUpdateinProgress(false);
			dispose();
		}
	};

	protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

	/**
	 * Constructor
	 * 
	 * @param owner the JFrame that owns this dialog
	 */
	public PadUpdateDialog( JFrame owner) {
		// The dialog is modal, so a caller's setVisible(true) blocks until one of the button
		// handlers hides it.
		super(owner, binderProgram.getMessage(DIALOG_TITLE_KEY), true);

		getRootPane().registerKeyboardAction(cancelActionListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
	
		long updateSize = 0;

		// If the platform is neither pad2 nor pad3, the size stays 0.
		if (Env.isPad2()) {
			PadUpdater padUpdater = PadUpdater.getInstance();
			updateSize = padUpdater.getUpdateSize();
		} else if (Env.isPad3()) {
			Pad3Updater pad3Updater = Pad3Updater.getInstance();
			updateSize = pad3Updater.getUpdateSize();
		}

		// A size of zero shows a fixed message: pad2 shows the no-download-needed text and pad3
		// its own body text.
		if (updateSize == 0) {
			if (Env.isPad2()) {
				mainPanel = getMainPanel(binderProgram.getMessage(DIALOG_NO_DOWNLOAD_NEEDED_KEY));
			} else if (Env.isPad3()) {
				mainPanel = getMainPanel(binderProgram.getMessage(PAD3_DIALOG_BODY_KEY));
			}
		} else {
			// A nonzero size is passed to formatBytes and inserted into the body message.
			mainPanel = getMainPanel(updateSize);
		}

		buttonPanel = getButtonPanel();

		buttonWrapper = new JPanel();
		buttonWrapper.setLayout(new BorderLayout());
		// Placing the buttons in the EAST region pushes them to the right edge of the dialog.
		buttonWrapper.add(buttonPanel, BorderLayout.EAST);

		getContentPane().add(mainPanel);
		getContentPane().add(buttonWrapper);

		// Enter triggers Update.
		getRootPane().setDefaultButton(updateButton);
		// pack() must come after all components are added so the dialog is sized to its content;
		// it is then centred over the owner.
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Method indicates whether this dialog was cancelled.
	 * 
	 * @return true if the dialog was cancelled, else false
	 */
	public boolean wasCancelled() {
		// Returns false only after the Update button was pressed.
		return wasCancelled;
	}

	/**
	 * Method gets the main panel that shows some text.
	 * 
	 * @param mainPanelText the text that this panel will show
	 * @return JPanel the main panel
	 */
	private JPanel getMainPanel(String mainPanelText) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new PartitionLayout(true, "p,p", 2));

		JLabel mainLabel = new JLabel(mainPanelText);
		mainPanel.add(mainLabel);
		return mainPanel;
	}

	/**
	 * Method gets the main panel that shows text with the update size.
	 * 
	 * @param updateSize size of the update
	 * @return JPanel the main panel
	 */
	private JPanel getMainPanel(long updateSize) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new PartitionLayout(true, "p,r", 4));

		// The description always comes from PadUpdater, even on pad3; if it is non-blank, the
		// body-with-description message and a scrolling HTML pane are shown, otherwise only the
		// plain body message.
		String fullUpdateDescription = PadUpdater.getFullUpdateDescription();

		if (!StringUtils.isBlank(fullUpdateDescription)) {
			JLabel mainLabel = new JLabel(binderProgram.getMessage(DIALOG_BODY_WITH_DESC_KEY, NumberFormatter
				.formatBytes(updateSize)));
			mainPanel.add(mainLabel);

			JPanel updateDescriptionPanel = getUpdateDescriptionPanel(fullUpdateDescription);
			mainPanel.add(updateDescriptionPanel);
		} else {
			JLabel mainLabel = new JLabel(binderProgram.getMessage(DIALOG_BODY_KEY, NumberFormatter
				.formatBytes(updateSize)));
			mainPanel.add(mainLabel);
		}

		return mainPanel;
	}

	/**
	 * Method builds a panel that displays the remote update's description.
	 * 
	 * @param updateDescription the description of the remote update.
	 * @return JPanel the panel that displays the description
	 */
	private JPanel getUpdateDescriptionPanel(String updateDescription) {

		JPanel descriptionPanel = new JPanel();
		descriptionPanel.setLayout(new BorderLayout());

		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		// The content type is set before the text, so the description is rendered as HTML rather
		// than shown as raw markup.
		editorPane.setContentType("text/html");
		editorPane.setText(updateDescription);
		JScrollPane scrollPane = new JScrollPane(editorPane);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The fixed 650 by 145 preferred and minimum size keep a long description from growing the
		// dialog; the always-visible scroll bar gives access to the rest.
		scrollPane.setPreferredSize(new Dimension(650, 145));
		scrollPane.setMinimumSize(new Dimension(650, 145));
		descriptionPanel.add(scrollPane, BorderLayout.CENTER);
		descriptionPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));

		return descriptionPanel;
	}

	/**
	 * Method gets the button panel
	 * 
	 * @return JPanel the panel that holds the Update and Cancel buttons
	 */
	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new PartitionLayout(false, "p,p", 2));

		updateButton = new JButton(binderProgram.getMessage(DIALOG_UPDATE_KEY));
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The flag is set before hiding, because setVisible(false) releases the caller
				// blocked in the modal setVisible(true), and that caller must see false.
				wasCancelled = false;
				setVisible(false);
				// Running applyUpdates on its own thread keeps the Swing event thread free; any
				// exception is only logged, because the dialog is already gone.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							if (Env.isPad2()) {
								PadUpdater padUpdater = PadUpdater.getInstance();
								padUpdater.applyUpdates();
							}
							else if (Env.isPad3()) {
								Pad3Updater pad3Updater = Pad3Updater.getInstance();
								pad3Updater.applyUpdates();
							}
						} catch (Exception e) {
							log.error("Exception during pad updates: ", e);
						}
					}
				}, "Apply Updates");
				t.start();
				dispose();
			}
		});

		cancelButton = new JButton(binderProgram.getMessage(DIALOG_CANCEL_KEY));
		cancelButton.addActionListener(cancelActionListener);

		// Registered WHEN_IN_FOCUSED_WINDOW, so Command+period cancels no matter which component
		// has focus.
		if (Env.isMacOS()) {
			cancelButton.registerKeyboardAction(cancelActionListener,
					KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, ActionEvent.META_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		buttonPanel.add(updateButton);
		buttonPanel.add(cancelButton);

		return buttonPanel;
	}

}
