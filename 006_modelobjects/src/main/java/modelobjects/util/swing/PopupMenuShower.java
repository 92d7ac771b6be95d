package modelobjects.util.swing;

import javax.swing.JPopupMenu;

/**
 * Holds the popup menu that a subclass shows in answer to some event.
 */
public class PopupMenuShower
{
   /**
    * @param popupMenu the menu to show
    */
   public PopupMenuShower(JPopupMenu popupMenu)
   {
      m_popupMenu = popupMenu;
   }

   /**
    * @return the menu to show
    */
   public JPopupMenu getPopupMenu()
   {
      return m_popupMenu;
   }

   /**
    * Replaces the menu to show.
    */
   public void setPopupMenu(JPopupMenu popupMenu)
   {
      m_popupMenu = popupMenu;
   }

   private JPopupMenu m_popupMenu;
}
