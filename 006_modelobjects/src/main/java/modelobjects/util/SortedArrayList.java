/*
 * An ArrayList whose add and indexOf go through a ModelListTableModel built over the list itself.
 * That model has one column whose cell value is each whole element and whose row comparator is the
 * list's comparator. The constructor builds the adapter, wraps it in a one-column model over this
 * list and sorts column 0 ascending. setSortComparator swaps the comparator on the adapter and
 * sorts again. add(Object) hands insertion to the model, while add(int, Object) and set write
 * straight into the list and then report the changed row to the model.
 */
package modelobjects.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.TableColumnAdapter;

public class SortedArrayList extends ArrayList {

    public SortedArrayList() {
        this( DefaultComparator.getInstance() ) ;
    }

    /**
     * Order matters here: the adapter must exist before it is placed in the columns array, and
     * sortByColumn needs the model that is built over this list.
     */
    public SortedArrayList( Comparator comparator ) {
        super() ;
        sortComparator = comparator ;
        tableColumnAdapter = new WholeObjectTableColumnAdapter( comparator ) ;
        TableColumnAdapter [] columns = new TableColumnAdapter[1] ;
        columns[0] = tableColumnAdapter ;
        // objectClass is resolved once by classForName and reused afterwards. The nested adapter
        // keeps its own static field filled the same way.
        tableModel = new ModelListTableModel( objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), columns, this) ;
        tableModel.sortByColumn(0,true) ;
    }

    /**
     * The model's getIndexOf is used only while it reports a sort comparator. Otherwise this is
     * ArrayList's plain linear search.
     */
    public int indexOf(Object key) {
        if ( tableModel.getSortComparator() != null ) {
            return tableModel.getIndexOf(key) ;
        }
        else {
            return super.indexOf( key ) ;
        }
    }

    public Comparator getSortComparator() {
        return sortComparator ;
    }

    public void setSortComparator( Comparator comparator ) {
        sortComparator = comparator ;
        // The adapter holds its own reference to the comparator, so both fields are updated before
        // the model sorts again.
        tableColumnAdapter.setRowComparator( comparator ) ;
        tableModel.sortByColumn(0,true) ;
    }

    /**
     * This method does no duplicate check and always returns true. Where the element lands is left
     * to the model's insertRowMaintainSort.
     */
    public boolean add( Object key ) {
        tableModel.insertRowMaintainSort(key) ;
        return true ;
    }

    public boolean addAll( Collection c ) {
        // Each element goes through add so the model keeps the order.
        for ( Iterator it = c.iterator() ; it.hasNext() ; ) {
            add( it.next() ) ;
        }
        // Every add returns true, so the result only says whether c had any element; an empty
        // collection gives false.
        return !c.isEmpty() ;
    }

    /**
     * The element is placed at index as given, not where the comparator would put it, and the
     * model is then told that row changed.
     */
    public void add( int index, Object key ) {
        super.add( index, key ) ;
        tableModel.rowChanged( index ) ;
    }

    public Object set( int index, Object key ) {
        Object rval = super.set( index, key ) ;
        tableModel.rowChanged( index ) ;
        return rval ;
    }

    /**
     * This reflects whether the model holds a sort comparator, not a check of the elements' actual
     * order.
     */
    public boolean isSorted() {
        return tableModel.getSortComparator() != null ;
    }

    public void sort( boolean ascending ) {
        tableModel.sortByColumn(0,ascending) ;
    }

    /** Test method */
    public static void main( String [] args ) {

        // Adds each command-line argument. It then prints the list after the initial sort, a
        // descending sort, an ascending sort and a switch to a reversed comparator.
        SortedArrayList sal = new SortedArrayList() ;

        for ( int ii = 0 ; ii < args.length ; ii++ ) {
            sal.add( args[ii] ) ;
        }

        System.out.println( "isSorted = " + sal.isSorted() ) ;
        System.out.println( "list(1) = " + sal ) ;
        sal.sort( false ) ;

        System.out.println( "list(2) = " + sal ) ;
        sal.sort( true ) ;

        System.out.println( "list(3) = " + sal ) ;
        sal.setSortComparator( ReverseComparator.makeReverseComparator( DefaultComparator.getInstance() ) ) ;

        System.out.println( "list(4) = " + sal ) ;
        
    }

    TableColumnAdapter tableColumnAdapter ;
    ModelListTableModel tableModel ;
    Comparator sortComparator ;
    static Class objectClass ;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lazy
     * field initialisations need no throws clause.
     */
    static Class classForName( final String className ) {
        try {
            return Class.forName( className) ;
        }
        catch( ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage()) ;
        }
    }


    
    /**
     * Column adapter whose cell value is the row object itself, with an empty header name.
     * setColumnValue ignores edits, and the constructor installs the comparator used for sorting.
     */
    static class WholeObjectTableColumnAdapter extends TableColumnAdapter {
        public WholeObjectTableColumnAdapter( Comparator comparator ) {
            super( "", false, objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), 100, 100, 100 ) ;
            setRowComparator( comparator ) ;
        }

        public Object getColumnValue(Object row, int columnIndex) {
            return row ;
        }

        public void setColumnValue(Object row, Object value) {}

        static Class objectClass ;

        static Class classForName( final String className ) {
            try {
                return Class.forName( className) ;
            }
            catch( ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage()) ;
            }
        }
        


    }
    
        

    

}
