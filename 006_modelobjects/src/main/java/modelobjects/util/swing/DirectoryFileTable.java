/*
 * A ModelTable that lists the entries of one directory in three read-only columns. The columns are
 * the name, shown with a directory or file icon and with directories first; the length as a
 * right-aligned Long; and the last-modified time as a formatted Date. The constructor creates a
 * ModelListTableModel over an empty list with these column adapters. setDirectory later replaces
 * its contents and sorts again by name. Each adapter derives its value from the File row, and
 * every setColumnValue does nothing, so edits are discarded.
 */
package modelobjects.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table listing the files of a directory with name, size and date columns.
 */

public class DirectoryFileTable extends ModelTable {

    public DirectoryFileTable() {

        // The row class is resolved once through classForName and cached in fileClass. tableModel
        // is stored in the field because setDirectory works on it later.
        tableModel = new ModelListTableModel( fileClass != null ? fileClass : (fileClass = classForName("java.io.File")), makeTableColumns(), new ArrayList() ) ;
        setModelListTableModel( tableModel ) ;
    }

    /**
     * Array order fixes the column indexes: 0 is name, 1 is size and 2 is date. setDirectory sorts
     * by index 0.
     */
    static TableColumnAdapter [] makeTableColumns() {

        TableColumnAdapter [] cols = 
          { new FileNameColumnAdapter(),
            new FileSizeColumnAdapter(),
            new FileDateColumnAdapter()
          }
        ;
        return cols ;
    }

    public void setDirectory( File aFile ) {
        ArrayList list = new ArrayList() ;
        // A null directory, or one whose listFiles returns null because it is not a directory or
        // cannot be read, gives an empty table rather than an error.
        if ( aFile != null ) {
            File [] files = aFile.listFiles() ;
            int count = files == null ? 0 : files.length ;
            for ( int ii = 0 ; ii < count ; ii++ ) {
                list.add( files[ii]) ;
            }
        }
        // The model's contents are replaced first, so the following sort works on the new files.
        tableModel.setContents( list ) ;

        // Sort by the first column:
        tableModel.sortByColumn(0) ;

        // Repaint the header so it shows the new sort state:
        getTableHeader().repaint() ; 

    }


    public static void main( String [] args ) {
        // With no argument the current working directory is listed.
        String path = args.length == 0 ? "." : args[0] ;
        DirectoryFileTable table = new DirectoryFileTable() ;
        table.setDirectory( new File(path) ) ;

        JFrame frame = new JFrame("DirectoryFileTable Test") ;
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE) ;
        frame.setBounds(300,200,600,400) ;
        frame.getContentPane().add( new JScrollPane(table), BorderLayout.CENTER ) ;
         frame.setVisible( true ) ;
    }

    ModelListTableModel tableModel ;


    /**
     * Directories come before files. Within the same kind, full paths are compared as strings, so
     * directory /a/lib precedes directory /a/src, and directory /a/z still precedes file /a/b.
     */
    static class FileNameComparator implements Comparator {
	/**
	 * Only the same instance counts as equal, so two FileNameComparator objects are never treated
	 * as the same comparator.
	 */
	public boolean equals( Object comparator ) { return comparator == this ; }

	public int compare( Object a, Object b ) {
            File fileA = (File) a ;
            File fileB = (File) b ;
            // Equal File objects give 0 without touching the file system through isDirectory.
            if ( fileA == fileB || fileA.equals(fileB) ) {
                return 0 ;
            }
            if ( fileA.isDirectory() == fileB.isDirectory() ) {
                return fileA.getPath().compareTo( fileB.getPath() ) ;
            }
            // The one who says they're a directory goes before:
            return fileA.isDirectory() ? -1 : 1 ;
	}
    }


    static class FileNameCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {

            // The row index may be less than zero, e.g. when rendering the header;
            // the icon is only set for real rows.
            DefaultTableCellRenderer rval = (DefaultTableCellRenderer) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column ) ;

            if ( row >= 0 ) {
                // The row index is used directly as a model row to fetch the File. The icon is
                // chosen from whether it is a directory, using the look and feel's FileView keys;
                // UIManager returns null if a key is absent.
                ModelListTableModel model = (ModelListTableModel) table.getModel() ;
                File file = (File) model.getRowModel( row ) ;
                if ( file.isDirectory() ) {
                    rval.setIcon( UIManager.getIcon("FileView.directoryIcon") ) ;
                }
                else {
                    rval.setIcon( UIManager.getIcon("FileView.fileIcon") ) ;
                }
            }
            return rval ;
        }
    }


    static class FileNameColumnAdapter extends TableColumnAdapter {
        FileNameColumnAdapter() {
            // The column class String matches getColumnValue, which returns the file's name rather
            // than its full path.
            super("Name", false, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), 40, 150, 1000 ) ;
            setCellRenderer( new FileNameCellRenderer() ) ;
            setRowComparator( new FileNameComparator() ) ;
        }

        public Object getColumnValue( Object row, int columnIndex ) {
            File file = (File) row ;
            return file.getName() ;
        }

        public void setColumnValue( Object row, Object value ) {}

        static Class stringClass ;
    }

    static class FileSizeColumnAdapter extends TableColumnAdapter {
        FileSizeColumnAdapter() {
            // This constructor form also takes a renderer, which is fetched back and right-aligned
            // so numbers line up.
            super("Size", false, longClass != null ? longClass : (longClass = classForName("java.lang.Long")), 20, 60, 400, new DefaultTableCellRenderer(), null ) ;
            ((DefaultTableCellRenderer) getCellRenderer()).setHorizontalAlignment( SwingConstants.RIGHT ) ;
        }

        public Object getColumnValue( Object row, int columnIndex ) {
            File file = (File) row ;
            // File.length returns 0 for a missing file. The value is wrapped in a Long to match
            // the declared column class.
            return new Long( file.length() ) ;
        }

        public void setColumnValue( Object row, Object value ) {}

        static Class longClass ;
    }

    static class FileDateColumnAdapter extends TableColumnAdapter {
        FileDateColumnAdapter() {
            super("Date", false, dateClass != null ? dateClass : (dateClass = classForName("java.util.Date")), 40, 120, 600 ) ;
            setCellRenderer( new DateCellRenderer() ) ;
        }

        public Object getColumnValue( Object row, int columnIndex ) {
            File file = (File) row ;
            long time = file.lastModified() ;
            // lastModified returns 0 when the file is missing or unreadable. In that case null is
            // returned and DateCellRenderer shows an empty cell.
            return time == 0 ? null : new Date( time ) ;
        }

        public void setColumnValue( Object row, Object value ) {}

        static Class dateClass ;
    }

    static class DateCellRenderer extends DefaultTableCellRenderer {
        /**
         * The pattern is month/day/year with a 12-hour clock and an AM/PM marker. Each renderer
         * instance keeps its own formatter.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss a" ) ;

        DateCellRenderer() {
            this.setHorizontalAlignment( SwingConstants.RIGHT ) ;
        }

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
            // Any value that is not a Date, null included, is shown as an empty string.
            return super.getTableCellRendererComponent( table, value instanceof Date ? dateFormat.format((Date) value) : "", isSelected, hasFocus, row, column ) ;
        }
    }

    static Class fileClass ;
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the static class fields can be
     * filled lazily without a throws clause.
     */
    static Class classForName( final String className ) {
        try {
            return Class.forName( className) ;
        }
        catch( ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage()) ;
        }
    }
        
}
