package modelobjects.framework;

import java.awt.Component;

import javax.swing.undo.UndoableEdit;

import modelobjects.framework.model.ModelAspectId;

/**
 * Binds one view component to one aspect of the model object that a ModelEditMediator edits.
 * Subclasses read and write the component's value and report its changes with fireChangeEvent.
 * The mediator converts between view and model values with the adapter's ViewValueConverter, or,
 * without one, passes values as they are and text through the aspect type's property editor.
 */
public abstract class ViewAspectAdapter
{
   /**
    * Makes an adapter that is always editable and belongs to no mediator.
    */
   public ViewAspectAdapter(ModelAspectId modelAspectId)
   {
      this(modelAspectId, EditRule.ALWAYS, null, null);
   }

   /**
    * Makes an adapter and registers it with the mediator.
    *
    * @param modelAspectId the aspect shown by the view
    * @param editRule when the view may be edited (null for always)
    * @param viewValueConverter converts between view and model values (may be null)
    * @param modelEditMediator the mediator to register with (may be null)
    */
   public ViewAspectAdapter(ModelAspectId modelAspectId, EditRule editRule,
                            ViewValueConverter viewValueConverter,
                            ModelEditMediator modelEditMediator)
   {
      m_modelAspectId = modelAspectId;
      m_editRule = (editRule == null) ? EditRule.ALWAYS : editRule;
      m_viewValueConverter = viewValueConverter;
      m_modelEditMediator = modelEditMediator;

      if (modelEditMediator != null)
         modelEditMediator.addViewAspectAdapter(this);
   }

   /**
    * Returns the component showing the aspect.
    */
   public abstract Component getViewComponent();

   /**
    * Returns whether the user can change the view.
    */
   public abstract boolean isEditable();

   /**
    * Lets the user change the view, or not.
    */
   public abstract void setEditable(boolean editable);

   /**
    * Returns the view's value.
    */
   public abstract Object getViewAspectValue();

   /**
    * Returns the view's value as text.
    */
   public abstract String getViewAspectStringValue();

   /**
    * Shows a value in the view.
    *
    * @exception IllegalArgumentException if the view cannot show values of that type
    */
   protected abstract void setViewAspectValue(Object value)
      throws IllegalArgumentException;

   /**
    * Shows a value given as text in the view.
    *
    * @exception IllegalArgumentException if the view cannot show that text
    */
   protected abstract void setViewAspectStringValue(String value)
      throws IllegalArgumentException;

   /**
    * Returns the aspect shown by the view.
    */
   public ModelAspectId getModelAspectId()
   {
      return m_modelAspectId;
   }

   /**
    * Tells the mediator that the view's value has changed.
    */
   protected void fireChangeEvent()
   {
      if (m_modelEditMediator != null)
         m_modelEditMediator.viewAspectChanged(this);
   }

   /**
    * Takes an undoable edit of the view. The mediator's undo history already holds the change,
    * recorded from the change event that comes before it, so the edit is not kept.
    */
   protected void fireUndoableEditEvent(UndoableEdit edit)
   {
   }


   // ==========================================================

   private final ModelAspectId m_modelAspectId;
   private final ModelEditMediator m_modelEditMediator;
   /** read by the mediator */
   final EditRule m_editRule;
   /** read by the mediator */
   final ViewValueConverter m_viewValueConverter;
}
