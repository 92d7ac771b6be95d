package modelobjects.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Listens to a table's header: a click on a column header sorts the table's
 * ModelListTableModel by that column, and a second click reverses the order.
 */
public class TableSorter extends MouseAdapter
{
   /**
    * @param table a table whose model is a ModelListTableModel
    */
   public TableSorter(JTable table)
   {
      m_table = table;
   }

   /**
    * Sorts by the clicked column.
    */
   public void mouseClicked(MouseEvent e)
   {
      int viewColumn = m_table.getColumnModel().getColumnIndexAtX(e.getX());
      if (viewColumn >= 0)
      {
         ((ModelListTableModel)m_table.getModel()).sortByColumn(
            m_table.convertColumnIndexToModel(viewColumn));
         m_table.getTableHeader().repaint();
      }
   }

   private JTable m_table;
}
