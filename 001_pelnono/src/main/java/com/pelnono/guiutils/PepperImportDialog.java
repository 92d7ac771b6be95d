/*
 * A Swing dialog for browsing directories and choosing files to import, or choosing a directory to
 * export into. Filesystem toggle buttons run SelectFSAction, which clears the view and opens a
 * root directory. OpenAction.openFile lists a directory into a filtered, name-sorted table and
 * appends it to a history combo; picking an earlier combo entry trims the deeper entries and
 * reopens that directory. Table selection changes decide whether Open and Add/Add All are enabled,
 * and fire "SelectedFileChangedProperty" for an optional previewer. AddAction stores filesToAdd or
 * exportDirectory and closes the dialog, so callers read wasCancelled(), getFilesToAdd() and
 * getExportDirectory() once it is hidden.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.CommonStrings;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.GenericFileFilter;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;

import modelobjects.layout.PartitionLayout;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.ModelTable;
import modelobjects.util.swing.TableColumnAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperImportDialog extends JDialog  {

    /**
     * Filesystem codes. SelectFSAction uses them to pick which root to open, and
     * PepperComboRenderer compares currentFS against them to label a root entry;
     * makeFileSystemPanel creates buttons only for FS_USB, FS_SD and FS_HD.
     */
    private static int FS_USB = 0;
    private static int FS_SD = 1;
    private static int FS_HD = 2;
    private static int FS_NETWORK = 3;
    private static int FS_ROOT_FS = 4;

    /**
     * Set on the event thread by SelectFSAction before it opens a root, so the combo renderer
     * knows whether usbFile or sdFile is the current root.
     */
    private int currentFS = FS_USB;
 
    /**
     * Passed to Env.getDefaultUserDirectory when the HD root is opened off the pad, so it chooses
     * the starting directory.
     */
    private int importType = 0;

    // strings
    private MessageCatalog catalog = null;
    
    // state
    private boolean wasCancelled = true;
    
    // UI fields
    private JComboBox historyCombo = null;
    /**
     * The table's rows are File objects held by tableModel; the selection model drives the
     * Open/Add button state and the preview events.
     */
    private ModelTable theTable = null;
    private PepperTableModel tableModel = null;
    private ListSelectionModel tableSelectionModel = null;
    private OpenAction openAction = null;
    private AddAction addAction = null;
    /**
     * True only while openFile adds and selects a combo entry, so the combo's item listener does
     * not treat that selection as a user pick and trim or reopen the history.
     */
    private boolean ignoreSelection = false;
    /**
     * Gap in pixels used by the preview panel's BorderLayout and the button row's FlowLayout.
     */
    static final int space = 10;
    /**
     * Built from the caller's fileTypes list; PepperTableModel.setContents(File[]) keeps only
     * entries this filter accepts.
     */
    private FileFilter fileFilter = null;
    /**
     * Null until AddAction runs; then it holds the selected row Files, or in import mode the
     * current directory alone when Add All is pressed with nothing selected.
     */
    private List filesToAdd = null;

    /**
     * Static and loaded lazily, so each image resource is read at most once per process and is
     * shared by every dialog.
     */
    private static ImageIcon usbIcon = null;
    private static ImageIcon sdIcon = null;
    private static ImageIcon hdIcon = null;
    private static ImageIcon networkIcon = null;
    private static Icon upIcon = null;
    private static Icon newFolderIcon = null;
    
    /**
     * Look-and-feel icons, fetched once in the constructor when directoryIcon is still null;
     * FileNameCellRenderer chooses among them per row.
     */
    private static Icon directoryIcon = null;
    private static Icon fileIcon = null;
    private static Icon computerIcon = null;
    private static Icon hardDriveIcon = null;
    private static Icon floppyDriveIcon = null;
    
    /**
     * Optional preview component; if it also implements PropertyChangeListener it is registered
     * for the selection-change events.
     */
    private JComponent previewer = null;
    
    /**
     * Created only in export mode and disabled until a filesystem root has been opened.
     */
    private JButton newFolderButton = null;
    
    /**
     * hdButton and hdAction are left null when makeFileSystemPanel skips the HD button.
     */
    private JToggleButton usbButton = null;
    private SelectFSAction usbAction = null;
    
    private JToggleButton hdButton = null;
    private SelectFSAction hdAction = null;
    
    /**
     * Root directories found by waitForDisk; the combo renderer shows the USB or SD label instead
     * of the system name for these entries. They are null after the user cancels the wait.
     */
    private File usbFile = null;
    private File sdFile = null;
    
    /**
     * Makes the filesystem toggle buttons mutually exclusive.
     */
    private ButtonGroup buttonGroup = null;
    
    /**
     * Shared logger, used when creating a new folder fails.
     */
    static Log log = LogFactory.getLog("com.pelnono.guiutils");
    
    /**
     * Localized button and root labels, loaded once from the catalog by the first constructor
     * call.
     */
    private static String usbString = null;
    private static String sdString = null;
    private static String hdString = null;
    private static String networkString = null;
    
    /**
     * Supplies display names, system icons and drive/computer checks for the combo and the name
     * column.
     */
    private FileSystemView fsView = null;

    // export mode addendum
    private boolean importMode = true;
    /**
     * Set only by AddAction in export mode, to the directory selected in the history combo.
     */
    private File exportDirectory = null;
    
    /**
     * Import-mode constructor; delegates with importMode true.
     */
    public PepperImportDialog(Frame theGUI, String label, List fileTypes, JComponent previewer,
            boolean isModal, int importType) {

        this(theGUI, label, fileTypes, previewer, isModal, importType, true);
    }

    /**
     * The order matters: catalog, labels and icons must be ready before initUI, because the
     * buttons and renderers built there read them.
     */
    public PepperImportDialog(Frame theGUI, String label, List fileTypes, JComponent previewer, 
            boolean isModal, int importType, boolean importMode) {

        super(theGUI, label, isModal);
        this.importMode = importMode;

        fsView = FileSystemView.getFileSystemView();
        // The filter name is fixed; the accepted types come from the fileTypes list.
        fileFilter = new GenericFileFilter("Filter", fileTypes);
        catalog = CommonStrings.getInstance();
        this.previewer = previewer;
        this.importType = importType;

        // All four labels are loaded together, so testing usbString alone is enough to tell
        // whether they are set.
        if (usbString == null) {
            usbString = catalog.getString("ImportDialog.USBLabel");
            sdString = catalog.getString("ImportDialog.SDLabel");
            hdString = catalog.getString("ImportDialog.HDLabel");
            networkString = catalog.getString("ImportDialog.NetworkLabel");
        }

        // Same one-time pattern as the labels: the seven UIManager icons are fetched together,
        // keyed on directoryIcon.
        if (directoryIcon == null) {
            directoryIcon = UIManager.getIcon("FileView.directoryIcon");
            fileIcon = UIManager.getIcon("FileView.fileIcon");
            computerIcon = UIManager.getIcon("FileView.computerIcon");
            hardDriveIcon = UIManager.getIcon("FileView.hardDriveIcon");
            floppyDriveIcon = UIManager.getIcon("FileView.floppyDriveIcon");
            upIcon = UIManager.getIcon("FileChooser.upFolderIcon");
            newFolderIcon = UIManager.getIcon("FileChooser.newFolderIcon");
        }

        initUI();

        // off the pad, open the hard drive by default
        if (!Env.isPadOS()) {
            // Selecting through the group model does not run the button's action, so the action is
            // called directly. The null event is harmless because SelectFSAction never reads it,
            // and the listing happens later through invokeLater.
            buttonGroup.setSelected(hdButton.getModel(), true);
            hdAction.actionPerformed(null);
        }
    }
    
    /**
     * Adds components in a fixed order. The header cells are a blank label, the history bar, and
     * the preview caption or a blank; the body cells are the filesystem buttons, the table, and
     * the preview or a blank. The blank labels hold positions when there is no previewer, so the
     * cells stay aligned.
     */
    private void initUI() {

        JPanel mainPanel = new JPanel(new PartitionLayout(false, "p,r,p", 4));

        // first row: history combo and preview label
        mainPanel.add(new JLabel(""));

        // history combo
        historyCombo = new JComboBox();
        // The renderer indents each history entry by its combo index, so the list reads like a
        // path from the root down.
        historyCombo.setRenderer(new PepperComboRenderer());
        historyCombo.setEditable(false);
        // Treats a user pick in the history combo as navigation. Entries after the chosen index
        // are removed and that directory is reopened. For example, with [/home, /home/a,
        // /home/a/b], choosing index 0 removes indices 2 and 1 and lists /home.
        historyCombo.addItemListener( new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // state change means a combo item is highlighted
                if (e.getStateChange() == e.SELECTED && !ignoreSelection) {
                    File dir = (File)e.getItem();

                    // drop the entries below the chosen directory
                    int index = historyCombo.getSelectedIndex();
                    int count = historyCombo.getItemCount();
                    // Removes from the end so the indices of the entries still to be removed do
                    // not shift.
                    for (int i=count -1; i>index; i--) {
                        historyCombo.removeItemAt(i);
                    }

                    // False because the directory is already in the combo; re-adding it would
                    // duplicate the entry.
                    openAction.openFile(dir, false);
                    // Reopening clears the table selection, so Open is disabled and Add becomes
                    // Add All for the current directory.
                    openAction.setEnabled(false);
                    addAction.setEnabled(true);
                    addAction.setAddAll(true);
                }
            }
        });

        // The Up button moves the combo selection back one entry, which fires the item listener
        // above; that listener does the trimming and reopening.
        JButton upButton = new JButton(upIcon);
        upButton.setMaximumSize(new Dimension(24, 20));
        upButton.setPreferredSize(new Dimension(24, 20));
        upButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Deferred to the event queue, so the combo change runs after the current button
                // event has finished.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {

                        int index = historyCombo.getSelectedIndex();
                        // At the root (index 0) or with an empty combo (-1) nothing happens.
                        if (index > 0) {
                            historyCombo.setSelectedIndex(index -1);
                        }
                    }
                });
            }
        });

        JPanel tempPanel = new JPanel();
        // Export mode needs a third cell in the bar for the new-folder button.
        if (importMode) {
            tempPanel.setLayout(new PartitionLayout(false, "r,p", 2));
        }
        else {
            tempPanel.setLayout(new PartitionLayout(false, "r,p,p", 2));
        }
        tempPanel.add(historyCombo);
        tempPanel.add(upButton);

        if (!importMode) {
            newFolderButton = new JButton(newFolderIcon);
            newFolderButton.setEnabled(false);
            newFolderButton.setMaximumSize(new Dimension(24, 20));
            newFolderButton.setPreferredSize(new Dimension(24, 20));
            tempPanel.add(newFolderButton);

            newFolderButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // The folder-name prompt is parented to the currently visible
                            // program's main frame.
                            AbstractPepperProgram prog = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
                            String inputValue = JOptionPane.showInputDialog(prog.getMainFrame(),
                                    catalog.getString("ExportDialog.CreateFolder"),
                                    catalog.getString("ExportDialog.CreateFolderTitle"),
                                    JOptionPane.PLAIN_MESSAGE);
                            // Blank or cancelled input creates nothing.
                            if (StringUtils.isBlank(inputValue)) {
                                ;
                            }
                            else {
                                // The new folder is created inside the directory currently
                                // selected in the history combo.
                                File currentDir = (File)historyCombo.getSelectedItem();
                                try {
                                    File newDir = new File(currentDir, inputValue);
                                    // If mkdir does not produce a directory, openFile sees a
                                    // non-directory and leaves the view as it was; on success the
                                    // new, empty folder is appended to the history and listed.
                                    newDir.mkdir();
                                    openAction.openFile(newDir);
                                }
                                catch (Exception e) {
                                    log.error("error creating folder", e);
                                }
                            }
                        }
                    });
                }
            });            
        }

        JPanel historyPanel = new JPanel(new BorderLayout());
        // SOUTH keeps the bar at the bottom of its cell, level with the top of the table below it.
        historyPanel.add(tempPanel, BorderLayout.SOUTH);
        mainPanel.add(historyPanel);

        if (previewer != null) {
            JPanel prevLabelPanel = new JPanel(new BorderLayout());
            prevLabelPanel.add(new JLabel("Preview"), BorderLayout.SOUTH);
            mainPanel.add(prevLabelPanel);
        }
        else {
            mainPanel.add(new JLabel(""));
        }
            

        // 1. file system buttons
        JPanel fsPanel = makeFileSystemPanel();
        
        // 2. file table
        JPanel tablePanel = makeTablePanel();

        mainPanel.add(fsPanel);
        mainPanel.add(tablePanel);
        
        // 3. preview (optional)
        if (previewer != null) {
            JPanel previewPanel = makePreviewPanel();
            mainPanel.add(previewPanel);
        }
        else {
            mainPanel.add(new JLabel(""));
        }

        // bottom row is buttons (open, cancel, add)
        JPanel buttonPanel = makeButtonPanel();
        
        // add the panels to the content pane
        JPanel contentPane = (JPanel)getContentPane();
        
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    /**
     * Which buttons exist depends on Env: USB only on the pad OS, SD when Env.isPad2(), and HD off
     * the pad or on the pad in debug mode. The constructor touches hdButton and hdAction only off
     * the pad, where the HD condition holds.
     */
    private JPanel makeFileSystemPanel() {

        JPanel outerPanel = new JPanel(new PartitionLayout(true, "p", 1));
        outerPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        String axes = "p";
        JPanel panel = new JPanel(new PartitionLayout(false, axes, 2));

        try {

            // BUTTON GROUP

            buttonGroup = new ButtonGroup();

            // usb drive only on the pad
            if (Env.isPadOS()) {

                // The USB action keeps no default file; its root comes from waitForDisk.
                usbAction = new SelectFSAction(usbString, FS_USB);

                usbButton = new JToggleButton(usbAction);
                usbButton.setBorder(new EmptyBorder(5, 5, 5, 5));

                // The icon is loaded once per process and reused by later dialogs.
                if (usbIcon == null) {
                    usbIcon = new ImageIcon(this.getClass().getResource("/resources/icons/usbdrive.png"));
                }
                usbButton.setIcon(usbIcon);
                usbButton.setText(usbString);
                // Text below the icon and centred, so each button reads as a labelled drive tile.
                usbButton.setVerticalTextPosition(JToggleButton.BOTTOM);
                usbButton.setHorizontalTextPosition(JToggleButton.CENTER);
                usbButton.setOpaque(false);
                buttonGroup.add(usbButton);
                panel.add(usbButton);
            }
            if (Env.isPad2()) {
                // The SD action is not kept in a field; only the button and the group refer to it.
                JToggleButton sdButton = new JToggleButton(new SelectFSAction(sdString, FS_SD));
                sdButton.setText(sdString);
                if (sdIcon == null) {
                    sdIcon = new ImageIcon(this.getClass().getResource("/resources/icons/memcard.png"));
                }
                sdButton.setIcon(sdIcon);
                sdButton.setBorder(new EmptyBorder(5, 5, 5, 5));
                sdButton.setVerticalTextPosition(JToggleButton.BOTTOM);
                sdButton.setHorizontalTextPosition(JToggleButton.CENTER);
                sdButton.setOpaque(false);
                buttonGroup.add(sdButton);
                panel.add(sdButton);
            }

            if (!Env.isPadOS() || (Env.isPadOS() && ClientManager.isDebugMode())) {

                hdAction = new SelectFSAction(hdString, FS_HD);

                hdButton = new JToggleButton(hdAction);
                hdButton.setText(hdString);
                if (hdIcon == null) {
                    hdIcon = new ImageIcon(this.getClass().getResource("/resources/icons/diskdrive.png"));
                }
                hdButton.setIcon(hdIcon);
                hdButton.setBorder(new EmptyBorder(5, 5, 5, 5));
                hdButton.setVerticalTextPosition(JToggleButton.BOTTOM);
                hdButton.setHorizontalTextPosition(JToggleButton.CENTER);
                hdButton.setOpaque(false);

                buttonGroup.add(hdButton);
                panel.add(hdButton);
            }

            outerPanel.add(panel);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return outerPanel;
    }

    private void handleRootFS() {
    }

    /**
     * The table model starts empty; openFile fills it whenever a directory is opened.
     */
    private JPanel makeTablePanel() {

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createLoweredBevelBorder());
        tablePanel.setMaximumSize(new Dimension(800, 600));
        tablePanel.setPreferredSize(new Dimension(450, 300));
        tablePanel.setMinimumSize(new Dimension(300, 200));
        tablePanel.setBackground(Color.white);
        
        try {           
            // Rows are File objects; the three columns are name, size and date, in that order.
            tableModel = new PepperTableModel(File.class,
            this.makeTableColumns(), new ArrayList());

            theTable = new ModelTable(tableModel);
            theTable.setShowGrid(false);
            theTable.setBackground(Color.white);

            // Double-clicking a directory row opens it.
            theTable.addMouseListener(new TableMouseListener());

            tableSelectionModel = theTable.getSelectionModel();
            tableSelectionModel.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    
                    // Skips intermediate events during a drag, so the buttons and the previewer
                    // update once per completed change.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    // With an empty selection, Add becomes Add All for the current directory. The
                    // event fired with old and new both null is still delivered, because
                    // PropertyChangeSupport suppresses only equal, non-null values.
                    if (lsm.isSelectionEmpty()) {
                        openAction.setEnabled(false);
                        addAction.setEnabled(true);
                        addAction.setAddAll(true);

                        // notify listeners that nothing is selected
                        firePropertyChange("SelectedFileChangedProperty", null, null);
                    } else {

                        // Selected rows in ascending index order, so the event value further down
                        // is the highest-indexed selected File.
                        List selections = getTableSelections();
                        int selSize = selections.size();

                        addAction.setEnabled(true);

                        // With one row selected, Add means the selection. Open is enabled only
                        // when that row is a directory.
                        if (selSize == 1) {

                            File file = (File)selections.get(0);
                            addAction.setAddAll(false);
                            if (file.isDirectory()) {
                                openAction.setEnabled(true);

                            } else {
                                openAction.setEnabled(false);

                            }

                        } else if (selSize > 1) {
                            // Open needs exactly one directory, so it is disabled for multiple
                            // rows.
                            openAction.setEnabled(false);
                            addAction.setAddAll(false);

                        }

                        // notify listeners of last selected item 
                        firePropertyChange("SelectedFileChangedProperty", null, selections.get(selSize -1));
                    }
                }
            });

            // White backgrounds on the scroller and viewport match the table below its last row.
            JScrollPane scroller = new JScrollPane(theTable);
            scroller.setBackground(Color.white);
            scroller.getViewport().setBackground(Color.white);
            tablePanel.add(scroller, BorderLayout.CENTER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return tablePanel;
    }

    /**
     * The name column is first, so openFile's sortByColumn(0) orders rows through
     * FileNameComparator.
     */
    private TableColumnAdapter[] makeTableColumns() {
        return new TableColumnAdapter[] {
            new FileNameColumnAdapter(),
            new FileSizeColumnAdapter(),
            new FileDateColumnAdapter()
        };
    }

    /**
     * When the previewer listens for property changes, it receives each
     * "SelectedFileChangedProperty" event this dialog fires.
     */
    private JPanel makePreviewPanel() {

        JPanel prevPanel = new JPanel(new BorderLayout(space, space));
        prevPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        if (previewer != null) {
            prevPanel.add(previewer, BorderLayout.CENTER);
            if (previewer instanceof PropertyChangeListener) {
                this.addPropertyChangeListener((PropertyChangeListener)previewer);
            }
        }
        else {
            prevPanel.setPreferredSize(new Dimension(150, 150));
        }

        prevPanel.setBackground(Color.white);

        return prevPanel;
    }

    /**
     * Must run after makeTablePanel, because it registers key bindings on theTable; initUI calls
     * them in that order.
     */
    private JPanel makeButtonPanel() {
    
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, space, 5));

        // Disabled until a single directory row is selected.
        openAction = new OpenAction("Open");
        openAction.setEnabled(false);
        JButton openButton = new JButton(openAction);
        // Enter runs Open whenever focus is inside the table.
        theTable.registerKeyboardAction(openAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        AbstractAction cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent event) {
                    // Marks the dialog cancelled before hiding and disposing it, so callers that
                    // check wasCancelled() afterwards skip the result.
                    setCancelled(true);
                    setVisible(false);
                    dispose();
                }
            };

        JButton cancelButton = new JButton(cancelAction);
        // Escape cancels the same way as the Cancel button.
        theTable.registerKeyboardAction(cancelAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // In export mode the button keeps the "Export" label, because setAddAll renames it only in
        // import mode.
        String buttonLabel = importMode ? "Add" : "Export";
        addAction = new AddAction(buttonLabel);
        // Enabled once a filesystem root has been listed.
        addAction.setEnabled(false);
        JButton addButton = new JButton(addAction);

        panel.add(openButton); 
        panel.add(cancelButton); 
        panel.add(addButton); 
        
        return panel;
    }

    // return selected file in table
    protected Object getTableSelection() {
        // Returns the row at the lowest selected index, so for a multi-row selection this is the
        // first row.
        if (tableSelectionModel.isSelectionEmpty()) {
            return null;
        } else {
            int index = tableSelectionModel.getMinSelectionIndex();
            return tableModel.getRowModel(index);
        }
    }

    /**
     * Scans from the lowest to the highest selected index and tests each one, which handles gaps.
     * With rows 1 and 4 selected, it checks 1 to 4 and returns the Files of rows 1 and 4. An empty
     * selection gives an empty list, not null.
     */
    protected List getTableSelections() {
        
        ArrayList results = new ArrayList();

        if (tableSelectionModel.isSelectionEmpty()) {
            return results;
        } else {
            int minIndex = tableSelectionModel.getMinSelectionIndex();
            int maxIndex = tableSelectionModel.getMaxSelectionIndex();
            for (int i=minIndex; i<=maxIndex; i++) {
                if (tableSelectionModel.isSelectedIndex(i)) {
                    results.add(tableModel.getRowModel(i));
                }
            }
        }
        return results;
    }

    private void printSelections(List selections) {
        int size = selections.size();
        for (int i=0; i<size; i++) {
            System.out.println("Selected File=" + selections.get(i));
        }
    }

    /**
     * True unless AddAction ran; the field starts true, so closing the window also counts as
     * cancelled.
     */
    public boolean wasCancelled() {
        return wasCancelled;
    }

    protected void setCancelled(boolean state) {
        wasCancelled = state;
    }

    /**
     * Null until Add is pressed; in export mode it still holds the table selection at that moment.
     */
    public List getFilesToAdd() {
        return filesToAdd;
    }

    public File getExportDirectory() {
        return exportDirectory;
    }

    /*
     * this method will block until:
     * 1) the drive state is valid, dir is returned, or
     * 2) user cancels and method return null.
     */
    private File waitForDisk(int fsType, String path) {
        File dir = null;
        String errString = null; // keep the same error message between retries
        int choice = JOptionPane.OK_OPTION;
        do {
            dir = new File(path);
            if (dir != null && dir.exists()) {
                return dir;
            }

            // The message is chosen only on the first miss, so every retry shows the same text.
            if (errString == null) {

                if (fsType == FS_USB) {
                    errString = catalog.getString(
                        "ImportDialog.message.NoUSBFound");
                }
                else if (fsType == FS_SD) {
                    errString = catalog.getString(
                        "ImportDialog.message.NoCardFound");
                }
            }
            choice = JOptionPane.showConfirmDialog(this, errString, null,
                JOptionPane.OK_CANCEL_OPTION);

        } while (choice != JOptionPane.CANCEL_OPTION);

        return null;
    }

    /**
     * A convenience main to start it running by itself. Shows how the
     * Dialog could be configured and launched.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Demo filter types; only files the filter accepts for these types are listed.
        List fileTypes = new ArrayList();
        fileTypes.add("jpg");
        fileTypes.add("jpeg");
        fileTypes.add("gif");
        fileTypes.add("tiff");

        // the user's folders and the size units, as the Keeper's Binder names them at its start
        Env.initialize();
        Env.populateDirectoryNames(CommonStrings.getInstance());
        NumberFormatter.setMessageCatalog(CommonStrings.getInstance());
        // A modal dialog with no owner, no previewer and importType 1.
        PepperImportDialog dialog = new PepperImportDialog(null, "Test", fileTypes, null, true, 1);
        dialog.pack();
        dialog.show();
    }

    /**
     * On a double-click release, opens the row at the highest selected index if it is a directory;
     * file rows are ignored.
     */
    class TableMouseListener extends MouseAdapter  {

        public void mouseReleased(MouseEvent e) {
            if (e.getClickCount() == 2) {

                // runnable for event queue
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (tableSelectionModel.isSelectionEmpty()) {
                            System.out.println("nothing selected");
                        } else {

                            int index = tableSelectionModel.getMaxSelectionIndex();
                            File file = (File)tableModel.getRowModel(index);
                            if (file.isDirectory()) {
                                openAction.openFile(file);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Labels the history entries. A USB or SD root shows its friendly label, and other entries
     * show the system display name. dirIcon is fetched from the first value rendered and then
     * reused for every entry.
     */
    class PepperComboRenderer extends DefaultListCellRenderer {
        
        Icon dirIcon = null;
        Icon fileIcon = null;

        IndentIcon ii = new IndentIcon();
     
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {

            // Get the renderer component from parent class
            super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);

            if (value == null) {
                this.setText("");
                return this;
            }
            
            File directory = (File)value;
            
            // Matches only when the entry equals the root of the current filesystem, so a USB root
            // is not relabelled while the SD filesystem is active.
            if (currentFS == FS_USB && directory.equals(usbFile)) {
                this.setText(usbString);
            }
            else if (currentFS == FS_SD && directory.equals(sdFile)) {
                this.setText(sdString);
            }
            else {
                this.setText(fsView.getSystemDisplayName(directory));
            }

            if (dirIcon == null) {
                dirIcon = fsView.getSystemIcon(directory);
            }

            ii.icon = dirIcon;
            // indent the icon based on index
            if (index == -1) {
                ii.depth = 0;
            }
            else {
                ii.depth = index;
            }
            setIcon(ii);
            return this;
        }
    }

    // wraps an icon and shifts it right by its depth
    class IndentIcon implements Icon {

        Icon icon = null;
        int depth = 0;
        public void paintIcon(Component c, Graphics g, int x, int y) {

            if (c.getComponentOrientation().isLeftToRight()) {
                icon.paintIcon(c, g, x+depth*10, y);
            } else {
                icon.paintIcon(c, g, x, y);
            }
        }

        public int getIconWidth() {
            return icon.getIconWidth() + depth*10;
        }

        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }

    /**
     * defaultFile is read only for FS_ROOT_FS.
     */
    class SelectFSAction extends AbstractAction {

        int fsType = 0;
        File defaultFile = null;

        public SelectFSAction(String text, int fsType) {
            super(text);
            this.fsType = fsType;
        }

        public SelectFSAction(String text, int fsType, File defaultFile) {
            super(text);
            this.fsType = fsType;
            this.defaultFile = defaultFile;
        }

        public void actionPerformed(ActionEvent event) {
            
            // Deferred to the event queue, so when the constructor calls this, the root is listed
            // after the constructor has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    // The history is cleared so the new root becomes entry 0. Passing an ArrayList
                    // resolves to the inherited List overload, which empties the table without
                    // filtering.
                    currentFS = fsType;

                    // clear the combo and set contents
                    historyCombo.removeAllItems();
                    tableModel.setContents(new ArrayList());

                    boolean cancelled = false;

                    if (fsType == FS_USB) {
                        // Blocks on prompts until the USB mount path exists or the user cancels.
                        usbFile = waitForDisk(fsType, "/media/usbhd");
                        if (usbFile != null) {
                            if (newFolderButton != null) {
                                newFolderButton.setEnabled(true);
                            }
                            openAction.openFile(usbFile);
                        }
                        else {
                            // After a cancel the table stays empty and Add is disabled.
                            cancelled = true;
                        }
                    }
                    // SD
                    else if (fsType == FS_SD) {
                        sdFile = waitForDisk(fsType, "/media/card");
                        if (sdFile != null) {
                            if (newFolderButton != null) {
                                newFolderButton.setEnabled(true);
                            }
                            openAction.openFile(sdFile);
                        }
                        else {
                            cancelled = true;
                        }
                    }
                    else if (fsType == FS_NETWORK) {
                        if (newFolderButton != null) {
                            newFolderButton.setEnabled(true);
                        }
                        // The network root is opened without waiting for it to exist; openFile
                        // ignores a path that is not a directory.
                        openAction.openFile(new File("/mnt"));
                    }
                    else if (fsType == FS_HD) {
                        if (newFolderButton != null) {
                            newFolderButton.setEnabled(true);
                        }

                        File hdFile = null;
                        // On the pad the HD root is always user directory 0; elsewhere importType
                        // chooses it.
                        if (Env.isPadOS()) {
                            hdFile = new File(Env.getDefaultUserDirectory(0));
                        }
                        else {
                            hdFile = new File(Env.getDefaultUserDirectory(importType));
                        }

                        openAction.openFile(hdFile);
                    }
                    else if (fsType == FS_ROOT_FS) {
                        if (newFolderButton != null) {
                            newFolderButton.setEnabled(true);
                        }
                        openAction.openFile(defaultFile);
                    }

                    // A newly opened root has no selection, so Open is off. Add becomes Add All
                    // unless the disk wait was cancelled, in which case Add stays disabled over
                    // the empty table.
                    openAction.setEnabled(false);
                    if (!cancelled) {
                        addAction.setEnabled(true);
                        addAction.setAddAll(true);
                    }
                    else {
                        addAction.setEnabled(false);
                    }
                }
            });
        }
    }

    class OpenAction extends AbstractAction {
        
        public OpenAction(String text) {
            super(text);
        }

        /**
         * Acts on the lowest selected row, the only row when Open is enabled.
         */
        public void actionPerformed(ActionEvent event) {
            File selectedFile = (File)getTableSelection();
            openFile(selectedFile);
        }

        public void openFile(File selectedFile) {
            openFile(selectedFile, true);
        }

        /**
         * Does nothing for a non-directory. listFiles can return null, for example for an
         * unreadable directory, and the table then shows it empty.
         */
        public void openFile(File selectedFile, boolean addToCombo) {

            if (selectedFile.isDirectory()) {

                if (addToCombo) {
                    // The guard stops the combo's item listener from trimming history in response
                    // to this programmatic selection.
                    ignoreSelection = true;
                    historyCombo.addItem(selectedFile);
                    // The new entry is selected so the combo always displays the directory being
                    // listed.
                    historyCombo.setSelectedIndex(historyCombo.getItemCount() -1);
                    ignoreSelection = false;
                }

                File[] files = selectedFile.listFiles();
                tableModel.setContents(files != null ? files : new File[0]);
                // Clearing the selection fires the selection listener, which resets the buttons to
                // Add All and sends a null preview event.
                tableSelectionModel.clearSelection();
                // Sorted after the contents are replaced, so directories come first and then paths
                // in order.
                tableModel.sortByColumn(0);
                theTable.getTableHeader().repaint();

            }
        }
    }

    /**
     * Import mode: with Add All and nothing selected, the result is the current combo directory
     * alone; otherwise it is the selected rows, files and directories alike. Export mode: the
     * result is the combo's current directory. Either way the dialog is then hidden and disposed.
     */
    class AddAction extends AbstractAction {  

        private boolean addAll = false;

        public AddAction(String text) {
            super(text);
        }

        public void actionPerformed(ActionEvent event) {
            // Cleared first so callers that check wasCancelled() after the dialog closes see a
            // completed choice.
            setCancelled(false);

            // get the selected
            filesToAdd = getTableSelections();

            File theFile = null;

            if (importMode) {
                if (addAll) {
                    // if no files, add the current dir
                    if (filesToAdd.size() == 0) {
                        // The selection listener sets addAll false for any non-empty selection, so
                        // this branch sees only an empty list.
                        filesToAdd.add((File)historyCombo.getSelectedItem());
                    }
                }
                else {
                    if (filesToAdd.size() == 0) {
                        System.out.println("nothing selected");
                    }
                }
            }
            else {
                // must be export
                exportDirectory = (File)historyCombo.getSelectedItem();
            }

            setVisible(false);
            dispose();

        }

        /**
         * Keeps the flag and the button label in step in import mode; in export mode only the flag
         * changes.
         */
        public void setAddAll(boolean state) {
            addAll = state;
            if (importMode) {
                if (state) {
                    putValue(AbstractAction.NAME, "Add All");
                }
                else {
                    putValue(AbstractAction.NAME, "Add");
                }
            }
        }
    }

    class ComboChangeAction extends AbstractAction {

        public ComboChangeAction() {
        }

        public void actionPerformed(ActionEvent event) {
        }
    }

    /**
     * Only the File[] overload applies fileFilter; the inherited List overload passes its contents
     * through unchanged.
     */
    class PepperTableModel extends ModelListTableModel {
        public PepperTableModel(Class rowModelClass, TableColumnAdapter[] columnAdapters, List contents) {
            super(rowModelClass, columnAdapters, contents);
        }

        /**
         * Expects a non-null array; openFile substitutes an empty array when listFiles returns
         * null.
         */
        public void setContents(File[] files) {
            ArrayList list = new ArrayList(files.length);
            for (int i=0; i<files.length; i++) {
                if (fileFilter.accept(files[i])) {
                    list.add(files[i]);
                }
            }
            super.setContents(list);
        }
    }

    /**
     * Shows the system display name but sorts with FileNameComparator, which compares the row
     * Files.
     */
    class FileNameColumnAdapter extends TableColumnAdapter {
        FileNameColumnAdapter() {
            super("Name", false, String.class,
                40, 165, 1000);
            setCellRenderer(new FileNameCellRenderer());
            setRowComparator(new FileNameComparator());
        }
        public void setColumnValue (Object rowModel, Object columnValue) {
        }
        /**
         * The displayed name can differ from File.getName() because it comes from the
         * FileSystemView.
         */
        public Object getColumnValue(Object rowModel, int rowNumber) {
            return fsView.getSystemDisplayName((File)rowModel);
        }

    }

    class FileSizeColumnAdapter extends TableColumnAdapter {
        FileSizeColumnAdapter() {
            super("Size", false, Long.class,
                20, 60, 400);
            setCellRenderer(new FileSizeCellRenderer());
        }

        public void setColumnValue (Object rowModel, Object columnValue) {
        }

        /**
         * Directories report 0, and FileSizeCellRenderer shows them blank.
         */
        public Object getColumnValue( Object rowModel, int rowNumber ) {
            File file = (File)rowModel;
            if (file.isDirectory()) {
                return new Long(0);
            }
            else {
                return new Long(file.length());
            }
        }
    }

    class FileDateColumnAdapter extends TableColumnAdapter {
        FileDateColumnAdapter() {
            super("Date", false, Date.class,
                40, 140, 600);
            setCellRenderer(new DateCellRenderer());
        }

        public void setColumnValue (Object rowModel, Object columnValue) {
        }

        /**
         * lastModified() returns 0 when the time cannot be read; the column value is a Long of
         * milliseconds, which DateCellRenderer formats.
         */
        public Object getColumnValue( Object rowModel, int rowNumber ) {
            File file = (File)rowModel;
            long time = file.lastModified();
            return time == 0 ? new Long(0) : new Long(time);
        }

    }

    /**
     * Picks one icon per row, checking floppy, drive, computer node, directory and plain file in
     * that order.
     */
    class FileNameCellRenderer extends DefaultTableCellRenderer {

        File f = null;
        Icon icon = null;

        public FileNameCellRenderer() {
        }

        public Component getTableCellRendererComponent(
            JTable table, 
            Object value, 
            boolean isSelected, 
            boolean hasFocus, 
            int row, 
            int column)
        {
            DefaultTableCellRenderer result =
            (DefaultTableCellRenderer)super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

            // A negative row has no row model, so the icon is left unchanged.
            if (row >= 0 ) {
                File f = (File)tableModel.getRowModel(row);
                if (f != null) {
                    if (fsView.isFloppyDrive(f)) {
                        icon = floppyDriveIcon;
                    }
                    else if (fsView.isDrive(f)) {
                        icon = hardDriveIcon;
                    }
                    else if (fsView.isComputerNode(f)) {
                        icon = computerIcon;
                    }
                    else if (f.isDirectory())  {
                        icon = directoryIcon;
                    }
                    else {
                        icon = fileIcon;
                    }
                    result.setIcon(icon);
                }
            }

            return result;
        }
    }

    /**
     * Right-aligns sizes. Directory rows render an empty string and file rows render
     * NumberFormatter.formatBytes of the Long value.
     */
    class FileSizeCellRenderer extends DefaultTableCellRenderer {

        // for passing to getCellRenderer
        private String resultString = null;
        private boolean skip = false;
        
        FileSizeCellRenderer() {
            this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        }

        public Component getTableCellRendererComponent(
            JTable table, 
            Object value, 
            boolean isSelected, 
            boolean hasFocus, 
            int row, 
            int column)
        {
            // Reset for each cell, because this one renderer instance paints every row.
            skip = false;
            if (row >= 0) {
                File file = (File)tableModel.getRowModel(row);
                if (file.isDirectory()) {
                    resultString = "";
                    skip = true;
                }
            }

            if (!skip) {
                resultString = NumberFormatter.formatBytes(((Long)value).longValue());
            }

            return super.getTableCellRendererComponent(table, resultString, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Formats the Long millisecond value with a 12-hour clock and an AM/PM marker; for example
     * 14:05 shows as 02:05 with the PM marker.
     */
    class DateCellRenderer extends DefaultTableCellRenderer {

        SimpleDateFormat dateFormat = null;
        Date theDate = null;
        
        DateCellRenderer() {
            // The SimpleDateFormat is kept per renderer and used only on the Swing event thread.
            dateFormat = new SimpleDateFormat("MM.dd.yyyy hh:mm a");
            this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        }

        public Component getTableCellRendererComponent(
            JTable table, 
            Object value, 
            boolean isSelected, 
            boolean hasFocus, 
            int row, 
            int column)
        {
            theDate = new Date (((Long)value).longValue());
            return super.getTableCellRendererComponent(table, dateFormat.format(theDate),
                isSelected, hasFocus, row, column);
        }

    }

    class FileNameComparator implements Comparator {
        public FileNameComparator() {
        }

        /**
         * Two comparators are equal only when they are the same instance.
         */
        public boolean equals(Object obj) {
            return (obj == this);
        }

        // directories first, then by path
        public int compare(Object obj1, Object obj2) {
            File file1 = (File)obj1;
            File file2 = (File)obj2;
            if (file1 == file2 || file1.equals(file2)) {
                return 0;
            }
            else if (file1.isDirectory() == file2.isDirectory()) {
                return file1.getPath().compareTo(file2.getPath());
            }
            else {
                return file1.isDirectory() ? -1 : +1;
            }
        }
    }
}
