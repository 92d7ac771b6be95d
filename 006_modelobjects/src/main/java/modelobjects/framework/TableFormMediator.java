package modelobjects.framework;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modelobjects.util.swing.ModelListTableModel;

/**
 * Joins a table of model objects to the forms of an EditFormManager: selecting a row edits its
 * object, "New" edits a new object that becomes a row when it is applied, "Delete" deletes the
 * selected row's object, and applied edits are shown in the table.
 */
public class TableFormMediator implements ListSelectionListener, ModelEditListener
{
   /**
    * @param table a table whose model is a ModelListTableModel
    * @param editFormManager the forms that edit the rows' objects
    */
   public TableFormMediator(JTable table, EditFormManager editFormManager)
   {
      m_table = table;
      m_tableModel = (ModelListTableModel)table.getModel();
      m_editFormManager = editFormManager;

      m_newInstanceAction = new AbstractAction("New")
         {
            public void actionPerformed(ActionEvent e)
            {
               m_table.clearSelection();
               try
               {
                  m_editFormManager.editNewModelObject();
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  JOptionPane.showMessageDialog(m_table, ex.toString(), "New",
                                                JOptionPane.ERROR_MESSAGE);
               }
            }
         };
      m_deleteRowAction = new AbstractAction("Delete")
         {
            public void actionPerformed(ActionEvent e)
            {
               int row = m_table.getSelectedRow();
               if (row >= 0)
                  m_editFormManager.deleteModelObject(m_tableModel.getRowModel(row));
            }
         };
      m_deleteRowAction.setEnabled(false);

      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.getSelectionModel().addListSelectionListener(this);
      editFormManager.addModelEditListener(this);
   }

   /**
    * Returns the action that edits a new object.
    */
   public Action getNewInstanceAction()
   {
      return m_newInstanceAction;
   }

   /**
    * Returns the action that deletes the selected row's object; enabled while a row is selected.
    */
   public Action getDeleteRowAction()
   {
      return m_deleteRowAction;
   }


   // ==========================================================
   // ListSelectionListener interface methods

   /**
    * The forms edit the selected row's object.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      if (e.getValueIsAdjusting())
         return;
      int row = m_table.getSelectedRow();
      m_deleteRowAction.setEnabled(row >= 0);
      if (row >= 0)
         m_editFormManager.editModelObject(m_tableModel.getRowModel(row));
   }


   // ==========================================================
   // ModelEditListener interface methods

   /**
    * Adds the created object as a row, in sort order, and selects it.
    */
   public void modelCreated(ModelEditEvent event)
   {
      int row = m_tableModel.insertRowMaintainSort(event.getModelObject());
      m_table.setRowSelectionInterval(row, row);
   }

   /**
    * Shows the edited object's row again.
    */
   public void modelEdited(ModelEditEvent event)
   {
      int row = indexOf(event.getModelObject());
      if (row >= 0)
         m_tableModel.rowChanged(row);
   }

   /**
    * Removes the deleted object's row; the other rows keep their order.
    */
   public void modelDeleted(ModelEditEvent event)
   {
      int row = indexOf(event.getModelObject());
      if (row < 0)
         return;
      ArrayList rows = new ArrayList();
      for (int i = 0; i < m_tableModel.getRowCount(); i++)
      {
         if (i != row)
            rows.add(m_tableModel.getRowModel(i));
      }
      m_tableModel.setContents(rows);
   }


   // ==========================================================

   private int indexOf(Object modelObject)
   {
      for (int i = 0; i < m_tableModel.getRowCount(); i++)
      {
         if (m_tableModel.getRowModel(i) == modelObject)
            return i;
      }
      return -1;
   }

   private JTable m_table;
   private ModelListTableModel m_tableModel;
   private EditFormManager m_editFormManager;
   private Action m_newInstanceAction;
   private Action m_deleteRowAction;
}
