package modelobjects.framework;

/**
 * Decides whether a view may be edited. No view is editable while its mediator edits no object.
 */
public class EditRule
{
   /** The view can always be edited. */
   public static final EditRule ALWAYS = new EditRule();

   /** The view can be edited only while the object is new, i.e. not yet created by an apply. */
   public static final EditRule FOR_INIT = new EditRule()
      {
         public boolean isEditable(ModelEditMediator modelEditMediator)
         {
            return modelEditMediator.isEditingNewObject();
         }
      };

   /**
    * Returns whether the view may be edited now. This rule always allows it.
    *
    * @param modelEditMediator the mediator of the view
    */
   public boolean isEditable(ModelEditMediator modelEditMediator)
   {
      return true;
   }
}
