/*
 * Builds a mail account editor: accounts go into a JList, the selected one is edited in a form
 * bound through model-object adapters, and the whole list is written back to the settings
 * document. initComponent builds the UI before filling the list, because loading needs the list
 * panel to exist. Selecting an entry loads it into the form. The form's apply action, labelled
 * Save, goes through MailAccountPropagator, which calls saveAccounts. The shared unapplied list
 * marks new accounts that saveAccounts skips until they are applied, and pageFile chooses between
 * a page file on disk and the running Binder's page.
 */
package com.pelnono.component;

import com.pelnono.guiutils.EnhancedJComboBoxAdapter;
import com.pelnono.guiutils.propsheets.FormPropSheet;
import com.pelnono.platform.mail.MailAccount;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.ServerInfo;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.JavaSectionComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Mail account settings: a list of accounts on the left, a form for the selected account beside
 * it, and a Save/New/Delete toolbar above. The accounts are those of MailAccounts: the running
 * Binder's mail settings page, or a page file of it (main's argument); Save and Delete write them
 * back there.
 */
public class MailSettingsPanel extends JPanel implements JavaSectionComponent {

	private AbstractPepperProgram program = null;
	private AccountPropSheet accountPropSheet = null;
	private AccountListPanel accountListPanel = null;
	/**
	 * Null means the running Binder's page is used; only main sets it, before initComponent runs.
	 */
	private File pageFile = null;
	/**
	 * New accounts that are listed but not applied yet, so not saved.
	 */
	private List unapplied = new ArrayList();

	static Log log = LogFactory.getLog("com.pelnono.component");


	public void initComponent(AbstractPepperProgram program, Properties params) throws Exception {
		this.program = program;


		// Must come before loading: the loop below adds to the list panel that initUI creates.
		initUI();
		if (pageFile != null) {
			// In the page file the account nodes sit under the /pageFile/body root, so that prefix
			// is prepended to the shared accounts path.
			MailAccounts.load(XPath.selectNodes(new SAXBuilder().build(pageFile),
				"/pageFile/body" + MailAccounts.ACCOUNTS_XPATH));
		} else {
			MailAccounts.reload();
		}
		// Accounts are appended in MailAccounts index order, so the list shows them in the same
		// order as the loaded document.
		for (int i = 0; i < MailAccounts.size(); i++) {
			getAccountListPanel().addModel(MailAccounts.getAccount(i));
		}
	}

	/**
	 * Writes the listed accounts into the mail settings page, in place of those it held.
	 */
	void saveAccounts() throws Exception {
		AbstractPepperProgram binder = null;
		Page page = null;
		Document doc;
		if (pageFile != null) {
			doc = new SAXBuilder().build(pageFile);
		} else {
			// Without a page file, the Binder package is looked up through the process manager,
			// and its mail settings page is read from data/Settings.
			binder = ProcessMgr.getInstance().getPackage(ClientManager.getBinderPackageName());
			page = binder.getPage(
				MailAccounts.MAIL_SETTINGS_PAGE, "data/Settings");
			doc = page.getPageData();
		}
		// Locks the document so that rewriting its user element does not interleave with other
		// code that synchronizes on the same Document instance.
		synchronized (doc) {
			Element user = (Element) XPath.selectSingleNode(doc, "//page/user");
			// Drops every existing emailAccount element first, so the save replaces the stored
			// accounts instead of appending duplicates on each save.
			user.removeChildren("emailAccount");
			DefaultListModel list = (DefaultListModel) getAccountListPanel().getList().getModel();
			for (int i = 0; i < list.getSize(); i++) {
				// Skips accounts still awaiting apply. For example, with the list [A, B, C] and B
				// new and unapplied, only A and C are written under the user element.
				if (!unapplied.contains(list.get(i))) {
					user.addContent(((MailAccount) list.get(i)).toElement());
				}
			}
		}
		// The Binder's page is handed to its page manager once the document edit is done; the file
		// branch instead serializes the whole document back over the file.
		if (page != null) {
			binder.getPageMgr().modify(page, true);
		} else {
			// The stream is closed in finally, so a failed write does not leave the file handle
			// open.
			OutputStream out = new FileOutputStream(pageFile);
			try {
				new XMLOutputter().output(doc, out);
			} finally {
				out.close();
			}
		}
	}

	private void initUI() {
		setLayout(new BorderLayout());
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new PartitionLayout(false,"p,r",2));
		accountListPanel = new AccountListPanel();
		accountPropSheet = new AccountPropSheet();
		centerPanel.add(accountListPanel);
		centerPanel.add(accountPropSheet);
		add(centerPanel,BorderLayout.CENTER);

		ToolbarPanel toolbar = new ToolbarPanel();
		// Save is the edit mediator's own apply action renamed, so pressing it applies the form
		// through the propagator rather than calling saveAccounts directly.
		Action applyAction = accountPropSheet.getEditForm().getModelEditMediator().getApplyAction();
		applyAction.putValue(AbstractAction.NAME, "Save");
		toolbar.add(applyAction);
		toolbar.add(new AbstractAction("New") {
			public void actionPerformed(ActionEvent e) {
				log.info("New action..");
				makeNewModel();
			}
		});
		toolbar.add(new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				log.info("Delete action..");
				Object account = getAccountListPanel().getList().getSelectedValue();
				if (account != null) {
					// The index is taken before removal so that a failed save can put the account
					// back at the same position. For example, deleting index 1 of [A, B, C] and
					// then failing restores [A, B, C].
					int idx = getAccountListPanel().getList().getSelectedIndex();
					getAccountListPanel().removeModel(account);
					try {
						saveAccounts();
					} catch (Exception err) {
						log.error(err);
						((DefaultListModel) getAccountListPanel().getList().getModel()).add(idx, account);
						JOptionPane.showMessageDialog(MailSettingsPanel.this,
							"The account could not be deleted: " + err.getMessage());
					}
				}
			}
		});
		add(toolbar,BorderLayout.NORTH);
	}

	/**
	 * The form is pointed at the new account first; if editInstance throws, the account is neither
	 * marked unapplied nor listed. Selecting it afterwards fires the list listener, which loads it
	 * into the form again.
	 */
	void makeNewModel() {
		try {
			MailAccount model = new MailAccount();
			getPropSheet().editInstance(model, true);
			// Marked unapplied so that a Save or Delete of other accounts does not write this
			// blank account before its own form is applied.
			unapplied.add(model);
			getAccountListPanel().addModel(model);
			getAccountListPanel().getList().setSelectedValue(model, true);
		} catch (Exception e) {
			log.error(e);
		}
	}

	public FormPropSheet getPropSheet() {
		return accountPropSheet;
	}

	public AccountListPanel getAccountListPanel() {
		return accountListPanel;
	}

	/**
	 * Standalone launch with no program, on the accounts of the mail settings page file named by
	 * the argument (the Binder's data/Settings/Mail.xml in the pepper home, while the Keeper is
	 * not running), opening the form on one new account.
	 */
	public static void main(String[] argv) {
		try {
			MailSettingsPanel msp = new MailSettingsPanel();
			if (argv.length > 0) {
				msp.pageFile = new File(argv[0]);
			}
			// Runs with no program or parameters; only the pageFile set above decides where
			// accounts are read and written.
			msp.initComponent(null,null);
			msp.makeNewModel();
			JFrame jf = new JFrame("Mail Settings");
			jf.getContentPane().add(msp);
			jf.pack();
			jf.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//==================================================================================
	// inner classes
	//==================================================================================

	//----------------------------------------------------------------------------------
	// selector panel (lhs)
	//----------------------------------------------------------------------------------
	class AccountListPanel extends JPanel {
		JList accountList = null;
		public AccountListPanel() {
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createRaisedBevelBorder());
			accountList = new JList();
			accountList.setModel(new DefaultListModel());
			JScrollPane jsp = new JScrollPane(accountList);
			jsp.setMinimumSize(new Dimension(150,400));
			jsp.setPreferredSize(new Dimension(150,400));
			add(jsp,BorderLayout.CENTER);
			accountList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Ignores intermediate events while a selection is still being dragged, and -1
					// covers a cleared selection, such as one left after a removal.
					if (!e.getValueIsAdjusting()) {
						int fs = accountList.getSelectedIndex();
						if (fs != -1) {
							try {
								DefaultListModel model = (DefaultListModel) accountList.getModel();
								MailAccount account = (MailAccount) model.get(fs);
								// Any failure here is only logged, and the form keeps showing
								// whatever it held before.
								getPropSheet().editInstance(account,false);
							} catch (Exception err) {
								log.error(err);
							}
						}
					}
				}
			});
		}

		public JList getList() {
			return accountList;
		}

		public void addModel(Object model) {
			log.info("model is:"+accountList.getModel());
			DefaultListModel list = (DefaultListModel)accountList.getModel();
			// Inserting at the current size appends the account at the end of the list.
			list.add(list.getSize(),model);
		}

		public void removeModel(Object model) {
			DefaultListModel list = (DefaultListModel)accountList.getModel();
			list.removeElement(model);
		}

		public void updateModel(Object model) {
			DefaultListModel list = (DefaultListModel)accountList.getModel();
			// indexOf matches by equals; replacing the element with itself makes the list fire a
			// contents change, so the entry is redrawn with its edited values.
			int idx = list.indexOf(model);
			if (idx>=0) {
				list.set(idx,model);
			} else {
				log.error("couldn't find model="+model+" in the list");
			}
		}
	}

	class AccountPropSheet extends FormPropSheet {
		private JPanel settingsPanel;
		private JComboBox providerCombo;
		private JComboBox accountTypeCombo;
		private JTextField accountName;
		private JTextField displayName;
		private JTextField emailAddress;
		private JTextField username;
		private JPasswordField password;
		private JTextField incomingServer;
		private JTextField incomingPort;
		private JTextField outgoingServer;
		private JTextField outgoingPort;
		private JComboBox outgoingAuthCombo;
		private JCheckBox saveAsDefaultCheckbox;

		public AccountPropSheet() {
			// Binds the form to MailAccount, with the validator and propagator below supplying the
			// check and save steps of an edit.
			super(MailAccount.class,new MailAccountValidator(),new MailAccountPropagator(),null,"none");
		}

		protected void initPanels() {
			// left upper set of basic provider stuff
			settingsPanel = new JPanel();
			settingsPanel.setLayout(new PartitionLayout(true,"p",4));
			settingsPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			JPanel innerPanel = new JPanel();
			// Labels and fields are added alternately, so each label pairs with the widget that
			// follows it; the add order sets the row layout.
			innerPanel.setLayout(new PartitionLayout(false,"p,r",4));
			innerPanel.add(new JLabel("Mail Provider:"));
			providerCombo = new JComboBox();
			innerPanel.add(providerCombo);

			innerPanel.add(new JLabel("Account Type:"));
			accountTypeCombo = new JComboBox(new String[] {"pop3","imap"});
			innerPanel.add(accountTypeCombo);

			innerPanel.add(new JLabel("Account Name:"));
			accountName = new JTextField(25);
			innerPanel.add(accountName);

			innerPanel.add(new JLabel("Display Name:"));
			displayName = new JTextField(25);
			innerPanel.add(displayName);

			innerPanel.add(new JLabel("E-mail Address:"));
			emailAddress = new JTextField(25);
			innerPanel.add(emailAddress);

			innerPanel.add(new JLabel("User Name:"));
			username = new JTextField(25);
			innerPanel.add(username);

			innerPanel.add(new JLabel("Password:"));
			password = new JPasswordField(25);
			innerPanel.add(password);

			innerPanel.add(new JLabel("Incoming Mail Server:"));
			incomingServer = new JTextField(25);
			innerPanel.add(incomingServer);

			innerPanel.add(new JLabel("Incoming Mail Server Port:"));
			incomingPort = new JTextField(25);
			innerPanel.add(incomingPort);

			innerPanel.add(new JLabel("Outgoing Mail Server (SMTP):"));
			outgoingServer = new JTextField(25);
			innerPanel.add(outgoingServer);

			innerPanel.add(new JLabel("Outgoing Mail Server Port:"));
			outgoingPort = new JTextField(25);
			innerPanel.add(outgoingPort);

			innerPanel.add(new JLabel("Outgoing Mail Server Authentication:"));
			outgoingAuthCombo = new JComboBox(ServerInfo.AUTH_TYPES);
			innerPanel.add(outgoingAuthCombo);

			settingsPanel.add(innerPanel);

			innerPanel.add(new JLabel("Make Default Account:"));
			saveAsDefaultCheckbox = new JCheckBox();
			innerPanel.add(saveAsDefaultCheckbox);

			addPanel(settingsPanel);
		}

		// the adapters register themselves with the edit mediator
		protected void initViewAdapters() {
			// The account type combo offers only pop3 and imap, and that string becomes the
			// incomingServerType aspect.
			new EnhancedJComboBoxAdapter(ModelAspectId.forName("incomingServerType"), accountTypeCombo, EditRule.ALWAYS, null, getEditForm().getModelEditMediator(), true);
			new JTextFieldAdapter(ModelAspectId.forName("accountName"),accountName,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("displayName"),displayName,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("address"),emailAddress,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("incomingServerUsername"),username,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("incomingServerPassword"),password,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("incomingServerHost"),incomingServer,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			// Both port fields hold int aspects, so their text goes through IntToStringConverter
			// on the way in and out.
			new JTextFieldAdapter(ModelAspectId.forName("incomingServerPort"),incomingPort, EditRule.ALWAYS, new IntToStringConverter(false), getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("outgoingServerHost"),outgoingServer,  EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
			new JTextFieldAdapter(ModelAspectId.forName("outgoingServerPort"), outgoingPort, EditRule.ALWAYS, new IntToStringConverter(false), getEditForm().getModelEditMediator());
			new EnhancedJComboBoxAdapter(ModelAspectId.forName("outgoingServerAuth"), outgoingAuthCombo, EditRule.ALWAYS, null, getEditForm().getModelEditMediator(), true);
			new JCheckBoxAdapter(ModelAspectId.forName("isDefault"), saveAsDefaultCheckbox, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
		}

		/**
		 * Left empty because initPanels already adds the settings panel through addPanel.
		 */
		protected void addPanels() {
		}
	}

	/**
	 * Every check only logs and none throws, so every edit, creation and deletion passes
	 * validation.
	 */
	class MailAccountValidator implements ModelObjectValidator {
		public void validateModelEdit(ModelObjectAdapter modelObjectAdapter) throws ModelValidationException {
			log.info("validate model edit..");
		}

		public void validateModelCreation(ModelObjectAdapter createdModelObjectAdapter) throws ModelValidationException {
			log.info("validate model created");
		}

		public void validateModelDeletion(ModelObjectAdapter modelObjectAdapter) throws ModelValidationException {
			log.info("in validateModelDeletion!!!!!!");
		}
	}

	class MailAccountPropagator implements ModelObjectPropagator {
		/**
		 * A failed save is logged and passed to the edit mediator as a ModelPropagationException,
		 * and an account that was not applied stays so. Reselecting fires the list listener, which
		 * reloads the account into the form.
		 */
		public void propagateModelEdit(ModelObjectAdapter modelObjectAdapter) throws ModelPropagationException {
			MailAccount account = null;
			boolean wasUnapplied = false;
			try {
				log.info("in propagateModelEdit");
				account = (MailAccount)modelObjectAdapter.getModelObject();
				// remove returns true only if the account was in the list, so an existing account
				// is not marked unapplied when the save fails.
				wasUnapplied = unapplied.remove(account);
				getAccountListPanel().updateModel(account);
				getAccountListPanel().getList().setSelectedValue(account, true);
				saveAccounts();
			} catch (Exception e) {
				log.error(e);
				// Restores the mark so that a failed first save leaves the new account listed but
				// still excluded from later saves.
				if (wasUnapplied) unapplied.add(account);
				throw new ModelPropagationException("Couldn't save the mail accounts: " + e);
			}
		}

		public void propagateModelCreation(ModelObjectAdapter createdModelObjectAdapter) throws ModelPropagationException {
			MailAccount account = null;
			boolean wasUnapplied = false;
			try {
				log.info("in propagateModelCreation");
				account = (MailAccount)createdModelObjectAdapter.getModelObject();
				// Unlike an edit, creation neither refreshes nor reselects the list entry; it only
				// clears the mark and saves.
				wasUnapplied = unapplied.remove(account);
				saveAccounts();
			} catch (Exception e) {
				e.printStackTrace();
				if (wasUnapplied) unapplied.add(account);
				throw new ModelPropagationException("Couldn't save the mail accounts: " + e);
			}
		}

		public void propagateModelDeletion(ModelObjectAdapter modelObjectAdapter) throws ModelPropagationException {
			log.info("in propagateModelDeletion");
			MailAccount account = (MailAccount)modelObjectAdapter.getModelObject();
			// Only removes the list entry; nothing is written here, so the document changes only
			// on the next save.
			getAccountListPanel().removeModel(account);
		}
	}

}
