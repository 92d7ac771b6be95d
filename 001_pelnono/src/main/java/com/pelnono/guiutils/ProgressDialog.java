package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;
import modelobjects.layout.PartitionLayout;

/**
 * The ProgressDialog is a simple dialog that contains a ProgressBar and optionally
 * a cancel button. It can be used anywhere in the program that a progress dialog is needed.
 *
 * Hiding or disposing the dialog stops the progress bar.
 *
 */
public class ProgressDialog extends JDialog 
{
	private ProgressPanel progressPanel = null;
	protected Action cancelAction = null;
	protected MessageCatalog catalog = null;
	protected ImageIcon imageIcon = null;
	protected boolean includeInfoMessage = false;
	private JPanel statusPanel = null;
	/**
	 * Reference to any Cancellable thread that this progress dialog reports on. This is optional.
	 */
	private CancellableThread srcThread = null;
	

	public ProgressDialog(
		Frame owner, 
		String title, 
		boolean modal, 
		MessageCatalog catalog,
		Action cancelAction,
		ImageIcon icon,
		boolean includeInfoMessage) 
	{
		super(owner, title, modal);
		this.catalog = catalog;
		this.cancelAction = cancelAction;
		this.imageIcon = icon;
		this.includeInfoMessage = includeInfoMessage;
		init();
	}


	/**
	 * Set a reference to the CancellableThread that this progress dialog is reporting on;
	 * this is optional.
	 * @param theThread
	 */
	public void setCancellableThread(CancellableThread theThread) 
	{
		srcThread = theThread;
	}


	/**
	 * Return the CancellableThread that this progress dialog is reporting on (which
	 * may be null.)
	 * @return
	 */
	public CancellableThread getCancellableThread() 
	{
		return srcThread;
	}
	
	
	/**
	 * Check if the current thread is the thread that this progress dialog is reporting on.
	 * @return
	 */
	public boolean isSourceThread() {
		// Never true while no thread is set, since the current thread is never null.
		return Thread.currentThread() == srcThread;
	}


	/**
	 * Every path that hides or disposes the dialog stops the indeterminate animation first.
	 */
	public void hide()
	{
		stopProgressBar();
		super.hide();
	}


	public void setVisible(boolean state) 
	{
		if (!state)
			stopProgressBar();
		super.setVisible(state);
	}


	public void dispose() 
	{
		stopProgressBar();
		super.dispose();
	}

	/**
	 * Turns off the indeterminate animation of the progress bar.
	 */
	public void stopProgressBar() 
	{
		// progressPanel stays null until init has run.
		if (progressPanel != null)
		{
			JProgressBar pb = progressPanel.getProgressBar();
			if (pb != null)
				pb.setIndeterminate(false);
		}
	}



	/**
	 * Initialize the UI.
	 */
	protected void init() 
	{
		// The window close button does nothing; the dialog closes only from code or the cancel
		// action.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		progressPanel = new ProgressPanel();

		this.getContentPane().add(progressPanel);
				
		// make sure status is visible on startup
		setStatusMessage(getTitle());
	}


	public JProgressBar getProgressBar()
	{
		return progressPanel.getProgressBar();
	}


	public void setStatusMessage(String msg)
	{
		progressPanel.setStatusMessage(msg);
	}


	public void setInfoMessage(String msg)
	{
		progressPanel.setInfoMessage(msg);
	}

	
	class ProgressPanel extends JPanel
	{
		private JProgressBar progressBar;
		private JLabel statusField;
		private JLabel infoField;

		public ProgressPanel()
		{
			initUI();
		}


		private void initUI() 
		{
			this.setLayout(
				new PartitionLayout(true, "p", 2));

			JPanel mainPanel;
			// With the info message the rows are info, progress bar, then status, matching the add
			// order below.
			if (includeInfoMessage)
				mainPanel = new JPanel(
					new PartitionLayout(true, "p,r,p", 2));
			else
				mainPanel = new JPanel(
					new PartitionLayout(true, "r,p", 2));

			// 0 is JProgressBar.HORIZONTAL.
			progressBar = new JProgressBar(0);
			progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
			progressBar.setMinimumSize(new Dimension(200,24));
			progressBar.setPreferredSize(new Dimension(400,24));
			progressBar.setMaximumSize(new Dimension(600,24));

			JButton cancelButton = null;
			if (cancelAction != null)
				cancelButton = new JButton(cancelAction);
			
			// catalog must be non-null here.
			statusField = new JLabel(catalog.getString("ProgressDialog.DefaultStatus"));
			statusField.setMinimumSize(new Dimension(0,16));

			if (includeInfoMessage)
			{
				// A single space rather than an empty string keeps the label's text height.
				infoField = new JLabel(" ");
				infoField.setMinimumSize(new Dimension(0,16));
				mainPanel.add(infoField);
			}

			statusPanel = new JPanel(new BorderLayout());
			statusPanel.add(statusField, BorderLayout.CENTER);
			// Without a cancel action the status panel holds only the status field.
			if (cancelAction != null)
				statusPanel.add(cancelButton, BorderLayout.EAST);
			
			mainPanel.add(progressBar);
			mainPanel.add(statusPanel);
			add(mainPanel);
		}
		

		public String getStatusMessage() 
		{
			return statusField.getText();
		}


		/**
		 * Always queued, even on the event dispatch thread, so getStatusMessage called right after
		 * may still return the previous text.
		 */
		public void setStatusMessage(final String msg)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					statusField.setText(msg);
					statusPanel.revalidate();
				}
			});
		}
		

		public String getInfoMessage()
		{
			// Valid only when includeInfoMessage was true; otherwise infoField is null.
			return infoField.getText();
		}


		public void setInfoMessage(final String msg)
		{
			// Also requires includeInfoMessage; the null field is only hit when the queued task
			// runs.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					infoField.setText(msg);
				}
			});
		}


		public JProgressBar getProgressBar()
		{
			return progressBar;
		}
	}  // end of ProgressPanel inner class

}  // end of ProgressDialog class
