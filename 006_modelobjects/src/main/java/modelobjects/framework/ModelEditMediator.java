package modelobjects.framework;

import java.awt.event.ActionEvent;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;

/**
 * Carries one model object between the model and the view aspect adapters registered here.
 * Editing an object shows each aspect in its view. Apply writes the changed, editable views to
 * the object, asks the validators and the adapter's own checks, and passes the edit to the
 * propagator; if any of them refuses, the object gets its old values back, the views keep the
 * unapplied changes and the failure listeners are told. Reset shows the object's values again.
 * View changes made since the object was shown, applied or reset can be undone and redone, and
 * each change checks the edit rules again.
 */
public class ModelEditMediator
{
   public ModelEditMediator()
   {
      m_applyAction = new MediatorAction("Apply", APPLY);
      m_resetAction = new MediatorAction("Reset", RESET);
      m_undoAction = new MediatorAction("Undo", UNDO);
      m_redoAction = new MediatorAction("Redo", REDO);
      refresh();
   }

   /**
    * Returns the action that applies the views to the object; enabled while there are unapplied
    * changes.
    */
   public Action getApplyAction()
   {
      return m_applyAction;
   }

   /**
    * Returns the action that shows the object's values again; enabled while there are unapplied
    * changes.
    */
   public Action getResetAction()
   {
      return m_resetAction;
   }

   /**
    * Returns the action that undoes the last view change.
    */
   public Action getUndoAction()
   {
      return m_undoAction;
   }

   /**
    * Returns the action that redoes the last undone view change.
    */
   public Action getRedoAction()
   {
      return m_redoAction;
   }

   /**
    * Adds a listener for accepted edits, creations and deletions.
    */
   public void addModelEditListener(ModelEditListener listener)
   {
      m_editListeners.add(listener);
   }

   /**
    * Adds a listener for failed edits.
    */
   public void addModelEditFailureListener(ModelEditFailureListener listener)
   {
      m_failureListeners.add(listener);
   }

   /**
    * Returns the adapter of the object being edited, or null.
    */
   public ModelObjectAdapter getModelObjectAdapter()
   {
      return m_modelObjectAdapter;
   }

   /**
    * Edits an existing object, showing its values; null edits nothing and clears the views.
    * Unapplied changes of the previous object are dropped.
    */
   public void editModelObject(ModelObjectAdapter modelObjectAdapter)
   {
      edit(modelObjectAdapter, false);
   }

   /**
    * Edits an object that does not exist yet; applying it creates it.
    */
   public void editModelAsNewObject(ModelObjectAdapter modelObjectAdapter)
   {
      edit(modelObjectAdapter, true);
   }

   /**
    * Returns true if a view differs from the object or the object is new and not yet applied.
    */
   public boolean hasUnappliedChanges()
   {
      if (m_modelObjectAdapter == null)
         return false;
      if (m_isNew)
         return true;
      for (int i = 0; i < m_viewAspectAdapters.size(); i++)
      {
         ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
         if (!same(adapter.getViewAspectStringValue(), m_baseTexts.get(adapter)))
            return true;
      }
      return false;
   }

   /**
    * Drops the unapplied changes: the views show the object's values again.
    */
   public void discardEdit()
   {
      edit(m_modelObjectAdapter, m_isNew);
   }


   // ==========================================================
   // Used by the adapters, rules and managers of this package

   /**
    * Registers an adapter; it takes part from the next object edited.
    */
   void addViewAspectAdapter(ViewAspectAdapter adapter)
   {
      m_viewAspectAdapters.add(adapter);
   }

   /**
    * Returns true while the object being edited is new.
    */
   boolean isEditingNewObject()
   {
      return m_isNew;
   }

   /**
    * Returns the model form of the value shown in the view of an aspect, or null if no view
    * shows it.
    */
   Object getViewValueAsModel(ModelAspectId modelAspectId) throws Exception
   {
      for (int i = 0; i < m_viewAspectAdapters.size(); i++)
      {
         ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
         if (adapter.getModelAspectId() == modelAspectId)
            return toModelValue(adapter, (m_modelObjectAdapter == null) ? null
               : m_modelObjectAdapter.getModelDescriptor().getAspectType(modelAspectId));
      }
      return null;
   }

   /**
    * Records a user change of a view as an undoable edit; consecutive changes of one view form
    * one edit.
    */
   void viewAspectChanged(ViewAspectAdapter adapter)
   {
      if (m_settingView || m_modelObjectAdapter == null)
         return;
      String text = adapter.getViewAspectStringValue();
      String lastText = (String)m_lastTexts.get(adapter);
      if (!same(text, lastText))
      {
         m_lastTexts.put(adapter, text);
         m_undoManager.addEdit(new ViewEdit(adapter, lastText, text));
      }
      refresh();
   }

   /**
    * Deletes an object: the validators and the propagator are asked, then the edit listeners are
    * told. If it is the object being edited, editing stops.
    *
    * @return false if the deletion was refused (the failure listeners are told)
    */
   boolean deleteModelObject(ModelObjectAdapter modelObjectAdapter)
   {
      ModelDescriptor descriptor = modelObjectAdapter.getModelDescriptor();
      try
      {
         ModelObjectValidator[] validators = descriptor.getModelObjectValidators();
         for (int i = 0; i < validators.length; i++)
            validators[i].validateModelDeletion(modelObjectAdapter);
         if (descriptor.getModelObjectPropagator() != null)
            descriptor.getModelObjectPropagator().propagateModelDeletion(modelObjectAdapter);
      }
      catch (Exception ex)
      {
         fireModelEditFailed(modelObjectAdapter.getModelObject(), ex);
         return false;
      }
      if (m_modelObjectAdapter != null
          && m_modelObjectAdapter.getModelObject() == modelObjectAdapter.getModelObject())
         editModelObject(null);
      fireModelEditEvent(ModelEditEvent.MODEL_DELETED, modelObjectAdapter.getModelObject());
      return true;
   }


   // ==========================================================

   private void edit(ModelObjectAdapter modelObjectAdapter, boolean isNew)
   {
      m_modelObjectAdapter = modelObjectAdapter;
      m_isNew = isNew && modelObjectAdapter != null;
      m_settingView = true;
      try
      {
         for (int i = 0; i < m_viewAspectAdapters.size(); i++)
         {
            ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
            if (modelObjectAdapter == null)
            {
               try
               {
                  adapter.setViewAspectValue(null);
               }
               catch (IllegalArgumentException ex)
               {
                  // a view that cannot be cleared keeps its value
               }
            }
            else
               showModelValue(adapter, modelObjectAdapter);
         }
      }
      finally
      {
         m_settingView = false;
         commitViews();
      }
   }

   /**
    * Shows an aspect's value: through the converter if there is one, else as it is, or as text
    * if the view does not take the value's type.
    */
   private void showModelValue(ViewAspectAdapter adapter, ModelObjectAdapter modelObjectAdapter)
   {
      Object value = modelObjectAdapter.getModelDescriptor().getAspectValue(
         modelObjectAdapter.getModelObject(), adapter.getModelAspectId());
      if (adapter.m_viewValueConverter != null)
      {
         try
         {
            adapter.setViewAspectValue(adapter.m_viewValueConverter.modelValueToView(value));
         }
         catch (ViewValueConversionException ex)
         {
            throw (IllegalArgumentException)new IllegalArgumentException(
               adapter.getModelAspectId() + ": " + ex.getMessage()).initCause(ex);
         }
      }
      else
      {
         try
         {
            adapter.setViewAspectValue(value);
         }
         catch (IllegalArgumentException ex)
         {
            adapter.setViewAspectStringValue((value == null) ? null : value.toString());
         }
      }
   }

   /**
    * Converts a view's value to the model's form: through the converter if there is one; else
    * text for an aspect of another type goes through that type's property editor.
    */
   private static Object toModelValue(ViewAspectAdapter adapter, Class aspectType)
      throws ViewValueConversionException
   {
      if (adapter.m_viewValueConverter != null)
         return adapter.m_viewValueConverter.viewValueToModel(adapter.getViewAspectValue());

      Object value = adapter.getViewAspectValue();
      if (!(value instanceof String) || aspectType == null
          || aspectType.isAssignableFrom(String.class))
         return value;

      PropertyEditor editor = PropertyEditorManager.findEditor(aspectType);
      if (editor == null)
         throw new ViewValueConversionException(adapter.getModelAspectId() + ": cannot convert \""
                                                + value + "\" to " + aspectType.getName());
      try
      {
         editor.setAsText((String)value);
      }
      catch (IllegalArgumentException ex)
      {
         throw new ViewValueConversionException(adapter.getModelAspectId() + ": "
                                                + ex.getMessage());
      }
      return editor.getValue();
   }

   private void apply()
   {
      ModelObjectAdapter modelObjectAdapter = m_modelObjectAdapter;
      if (modelObjectAdapter == null || m_settingView)
         return;
      ModelDescriptor descriptor = modelObjectAdapter.getModelDescriptor();
      Object model = modelObjectAdapter.getModelObject();
      boolean isNew = m_isNew;

      ArrayList writtenIds = new ArrayList();
      ArrayList oldValues = new ArrayList();
      try
      {
         // All changed views are converted before the first is written, so a bad entry leaves
         // the object untouched.
         ArrayList ids = new ArrayList();
         ArrayList values = new ArrayList();
         for (int i = 0; i < m_viewAspectAdapters.size(); i++)
         {
            ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
            ViewValueConverter converter = adapter.m_viewValueConverter;
            if (adapter.isEditable()
                && !same(adapter.getViewAspectStringValue(), m_baseTexts.get(adapter))
                && (converter == null || converter.isViewValueToModelSupported()))
            {
               ids.add(adapter.getModelAspectId());
               values.add(toModelValue(adapter,
                                       descriptor.getAspectType(adapter.getModelAspectId())));
            }
         }
         for (int i = 0; i < ids.size(); i++)
         {
            ModelAspectId id = (ModelAspectId)ids.get(i);
            Object oldValue = descriptor.getAspectValue(model, id);
            descriptor.setAspectValue(model, id, values.get(i));
            writtenIds.add(id);
            oldValues.add(oldValue);
         }

         ModelObjectValidator[] validators = descriptor.getModelObjectValidators();
         for (int i = 0; i < validators.length; i++)
         {
            if (isNew)
               validators[i].validateModelCreation(modelObjectAdapter);
            else
               validators[i].validateModelEdit(modelObjectAdapter);
         }
         if (isNew)
            modelObjectAdapter.validateNewModel();
         else
            modelObjectAdapter.validateModel();

         ModelObjectPropagator propagator = descriptor.getModelObjectPropagator();
         if (propagator != null)
         {
            if (isNew)
               propagator.propagateModelCreation(modelObjectAdapter);
            else
               propagator.propagateModelEdit(modelObjectAdapter);
         }
      }
      catch (Exception ex)
      {
         // The object gets its old values back, in reverse order; the views keep the changes.
         for (int i = writtenIds.size() - 1; i >= 0; i--)
         {
            try
            {
               descriptor.setAspectValue(model, (ModelAspectId)writtenIds.get(i),
                                         oldValues.get(i));
            }
            catch (Exception ignored)
            {
               // the value came from the object's own getter
            }
         }
         fireModelEditFailed(model, ex);
         return;
      }

      // The views show what the object now holds; a propagator may have moved on to another.
      if (m_modelObjectAdapter == modelObjectAdapter)
         edit(modelObjectAdapter, false);
      fireModelEditEvent(isNew ? ModelEditEvent.MODEL_CREATED : ModelEditEvent.MODEL_EDITED,
                         model);
   }

   /**
    * Takes the views' present values as the object's values: nothing is unapplied and there is
    * nothing to undo. A view that cannot show an empty value (a combo box keeps its selection)
    * shows one the object lacks: that value is unapplied, so applying writes what is shown.
    */
   private void commitViews()
   {
      m_baseTexts.clear();
      m_lastTexts.clear();
      for (int i = 0; i < m_viewAspectAdapters.size(); i++)
      {
         ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
         String text = adapter.getViewAspectStringValue();
         boolean lacked = false;
         if (m_modelObjectAdapter != null && text != null && text.length() > 0)
         {
            Object value = m_modelObjectAdapter.getModelDescriptor().getAspectValue(
               m_modelObjectAdapter.getModelObject(), adapter.getModelAspectId());
            lacked = value == null || value.toString().length() == 0;
         }
         m_baseTexts.put(adapter, lacked ? null : text);
         m_lastTexts.put(adapter, text);
      }
      m_undoManager.discardAllEdits();
      refresh();
   }

   /**
    * Applies the edit rules and enables the actions.
    */
   private void refresh()
   {
      for (int i = 0; i < m_viewAspectAdapters.size(); i++)
      {
         ViewAspectAdapter adapter = (ViewAspectAdapter)m_viewAspectAdapters.get(i);
         adapter.setEditable(m_modelObjectAdapter != null && adapter.m_editRule.isEditable(this));
      }
      boolean unapplied = hasUnappliedChanges();
      m_applyAction.setEnabled(unapplied);
      m_resetAction.setEnabled(unapplied);
      m_undoAction.setEnabled(m_undoManager.canUndo());
      m_redoAction.setEnabled(m_undoManager.canRedo());
   }

   private void fireModelEditEvent(int eventID, Object model)
   {
      ModelEditEvent event = new ModelEditEvent(this, eventID, model);
      Object[] listeners = m_editListeners.toArray();
      try
      {
         for (int i = 0; i < listeners.length; i++)
         {
            ModelEditListener listener = (ModelEditListener)listeners[i];
            if (eventID == ModelEditEvent.MODEL_CREATED)
               listener.modelCreated(event);
            else if (eventID == ModelEditEvent.MODEL_EDITED)
               listener.modelEdited(event);
            else
               listener.modelDeleted(event);
         }
      }
      catch (ModelEditException ex)
      {
         fireModelEditFailed(model, ex);
      }
   }

   private void fireModelEditFailed(Object model, Exception ex)
   {
      ModelEditFailureEvent event = new ModelEditFailureEvent(this, model, ex);
      Object[] listeners = m_failureListeners.toArray();
      for (int i = 0; i < listeners.length; i++)
         ((ModelEditFailureListener)listeners[i]).modelEditFailed(event);
   }

   private static boolean same(Object a, Object b)
   {
      return (a == null) ? b == null : a.equals(b);
   }


   // ==========================================================

   /**
    * A change of one view, undone and redone by showing its text before and after.
    */
   private class ViewEdit extends AbstractUndoableEdit
   {
      ViewEdit(ViewAspectAdapter adapter, String oldText, String newText)
      {
         m_adapter = adapter;
         m_oldText = oldText;
         m_newText = newText;
      }

      public void undo()
      {
         super.undo();
         show(m_oldText);
      }

      public void redo()
      {
         super.redo();
         show(m_newText);
      }

      /**
       * Takes in a following change of the same view.
       */
      public boolean addEdit(UndoableEdit edit)
      {
         if (!(edit instanceof ViewEdit) || ((ViewEdit)edit).m_adapter != m_adapter)
            return false;
         m_newText = ((ViewEdit)edit).m_newText;
         return true;
      }

      private void show(String text)
      {
         m_settingView = true;
         try
         {
            m_adapter.setViewAspectStringValue(text);
         }
         finally
         {
            m_settingView = false;
         }
         m_lastTexts.put(m_adapter, m_adapter.getViewAspectStringValue());
      }

      private ViewAspectAdapter m_adapter;
      private String m_oldText;
      private String m_newText;
   }

   private class MediatorAction extends AbstractAction
   {
      MediatorAction(String name, int command)
      {
         super(name);
         m_command = command;
      }

      public void actionPerformed(ActionEvent e)
      {
         if (m_command == APPLY)
            apply();
         else if (m_command == RESET)
            discardEdit();
         else
         {
            if (m_command == UNDO && m_undoManager.canUndo())
               m_undoManager.undo();
            else if (m_command == REDO && m_undoManager.canRedo())
               m_undoManager.redo();
            refresh();
         }
      }

      private int m_command;
   }

   private static final int APPLY = 0;
   private static final int RESET = 1;
   private static final int UNDO = 2;
   private static final int REDO = 3;

   private ArrayList m_viewAspectAdapters = new ArrayList();
   private ArrayList m_editListeners = new ArrayList();
   private ArrayList m_failureListeners = new ArrayList();
   private ModelObjectAdapter m_modelObjectAdapter;
   private boolean m_isNew;
   /** true while the mediator itself sets views, whose change events are then not edits */
   private boolean m_settingView;
   /** view text per adapter when the object was shown, applied or reset */
   private HashMap m_baseTexts = new HashMap();
   /** view text per adapter at the last recorded change */
   private HashMap m_lastTexts = new HashMap();
   private UndoManager m_undoManager = new UndoManager();
   private Action m_applyAction;
   private Action m_resetAction;
   private Action m_undoAction;
   private Action m_redoAction;
}
