package modelobjects.util.swing;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A JTable showing a ModelListTableModel with the model's own column model. A click on a column
 * header sorts by that column, and the header marks the column the rows are sorted by.
 */
public class ModelTable extends JTable
{
   /**
    * Makes a table with an empty default model; see setModelListTableModel.
    */
   public ModelTable()
   {
      getTableHeader().addMouseListener(new TableSorter(this));
      getTableHeader().setDefaultRenderer(
         new SortHeaderRenderer(getTableHeader().getDefaultRenderer()));
   }

   /**
    * Makes a table showing the model.
    */
   public ModelTable(ModelListTableModel model)
   {
      this();
      setModelListTableModel(model);
   }

   /**
    * Shows the model, with the columns of its getTableColumnModel.
    */
   public void setModelListTableModel(ModelListTableModel model)
   {
      setAutoCreateColumnsFromModel(false);
      setModel(model);
      setColumnModel(model.getTableColumnModel());
   }

   /**
    * Draws the header as the look and feel does, with the look and feel's sort icon on the
    * column the rows are sorted by.
    */
   static class SortHeaderRenderer implements TableCellRenderer
   {
      SortHeaderRenderer(TableCellRenderer renderer)
      {
         m_renderer = renderer;
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus,
                                                     int row, int column)
      {
         Component c = m_renderer.getTableCellRendererComponent(table, value, isSelected,
                                                                hasFocus, row, column);
         if ((c instanceof JLabel) && (table.getModel() instanceof ModelListTableModel))
         {
            ModelListTableModel model = (ModelListTableModel)table.getModel();
            boolean sorted = model.getSortComparator() != null
               && model.m_sortColumn == table.convertColumnIndexToModel(column);
            ((JLabel)c).setIcon(!sorted ? null : UIManager.getIcon(
               model.m_sortAscending ? "Table.ascendingSortIcon"
                                     : "Table.descendingSortIcon"));
         }
         return c;
      }

      private TableCellRenderer m_renderer;
   }
}
