/*
 * Combo box that lists 13 preset colours followed by an action entry for a custom colour. The
 * action is also the box's action listener. Selecting it opens a colour chooser, then inserts and
 * selects the chosen colour at the top, or goes back to the last colour on cancel. The renderer
 * shows a 12x12 swatch with the colour's catalog name, or an RGB label for colours that are not
 * presets. A later call to fireAction lets listeners see the new selection once the chooser has
 * closed.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ClientManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A custom color combo box
 *
 */
public class ColorComboBox extends JComboBox
{
   static Log log = LogFactory.getLog("com.pelnono.guiutils");

   private static final String CUSTOM_COLOR_ACTION_KEY = "Action.CustomColor";
   private static final String CUSTOM_COLOR_LABEL_KEY = "Label.CustomColor";
   private static final String SELECT_CUSTOM_TITLE_KEY = "Title.SelectCustomColor";
   private MessageCatalog catalog;

   /**
    * Pairs of a catalog key and a colour. The key gives the label shown for any colour with the
    * same RGB.
    */
   public static final Object[][] defaultColorList = {
      { "Color.black", Color.black }, { "Color.blue", Color.blue },
      { "Color.cyan", Color.cyan }, { "Color.darkGray", Color.darkGray },
      { "Color.gray", Color.gray }, { "Color.green", Color.green },
      { "Color.lightGray", Color.lightGray }, { "Color.magenta", Color.magenta },
      { "Color.orange", Color.orange }, { "Color.pink", Color.pink },
      { "Color.red", Color.red }, { "Color.white", Color.white },
      { "Color.yellow", Color.yellow } };

   public ColorComboBox(MessageCatalog msgCat)
   {
      super();

      this.catalog = msgCat;
      setRenderer(new ColorListCellRenderer());
      // The same action is added both as the listener and as the last list item. The renderer
      // shows its NAME, read from the catalog.
      ChooseCustomColorAction customColorAction = new ChooseCustomColorAction(catalog.getString(CUSTOM_COLOR_ACTION_KEY), this);
      addActionListener(customColorAction);
      for (int i = 0; i < defaultColorList.length; i++)
         addItem((Color) defaultColorList[i][1]);
      addItem(customColorAction);
   }

   public void fireAction()
   {
      log.debug("calling fireActionEvent..");
      // fireActionEvent is protected in JComboBox. This public wrapper lets the custom-colour
      // action notify listeners again.
      fireActionEvent();
   }

   class ColorListCellRenderer extends JLabel implements ListCellRenderer
   {
      public ColorListCellRenderer()
      {
         setOpaque(true);
      }

      public Component getListCellRendererComponent(JList list,
                                 Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         if (value instanceof Color)
         {
            setIcon(new ColoredBox((Color)value, 12, 12));
            setText(getColorString((Color)value));
         }
         else if (value instanceof Action)
         {
            setIcon(null);
            // The action entry has no swatch, only its name.
            setText((String) ((Action)value).getValue(Action.NAME));
         }

         setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
         setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);

         return this;
      }

      /**
       * Matches on red, green and blue only, ignoring alpha. For example, new Color(255,0,0) gets
       * Color.red's label, while (10,20,30) is formatted with CUSTOM_COLOR_LABEL_KEY and the
       * values 10, 20, 30.
       */
      private String getColorString(Color c)
      {
         for (int i = 0; i < defaultColorList.length; i++)
         {
            Color colorObj = (Color) defaultColorList[i][1];
            if (colorObj.getRed() == c.getRed() &&
                colorObj.getGreen() == c.getGreen() &&
                colorObj.getBlue() == c.getBlue())
               return catalog.getString((String) defaultColorList[i][0]);
         }
         return catalog.getMessage(CUSTOM_COLOR_LABEL_KEY,
              new Integer(c.getRed()), new Integer(c.getGreen()), new Integer(c.getBlue()));
      }
   }

   class ChooseCustomColorAction extends AbstractAction
   {
      ColorComboBox comboBox = null;
      /**
       * The most recent colour selected, used to restore the selection when the chooser is
       * cancelled.
       */
      Color lastColor = null;

      public ChooseCustomColorAction(String name, ColorComboBox comboBox)
      {
         super(name);
         this.comboBox = comboBox;
      }

      public void actionPerformed(ActionEvent e)
      {
         // This runs on every action event. It remembers the last selected colour, and it opens the
         // chooser only when the custom-colour entry is the one selected.
         if (comboBox.getSelectedItem() instanceof Color)
            lastColor = (Color) comboBox.getSelectedItem();
         if (comboBox.getSelectedItem() instanceof ChooseCustomColorAction)
         {
            // choose a custom color
            Color newColor = JColorChooser.showDialog(
                                 ClientManager.getInstance().getCurrentProgram().getMainFrame(),
                                 catalog.getString(SELECT_CUSTOM_TITLE_KEY), Color.black);
            // The chooser returns null on cancel, and the selection then goes back to the last
            // colour.
            if (newColor == null)
            {
               if (lastColor != null)
                  comboBox.setSelectedItem(lastColor);
            }
            else
            {
               // Each accepted pick adds a new entry at index 0, so repeated picks build up in the
               // list.
               comboBox.insertItemAt(newColor, 0);
               comboBox.setSelectedItem(newColor);
               // Deferred until the current event has finished. The new event re-enters
               // actionPerformed with a Color selected, which records it as lastColor.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ((ColorComboBox) comboBox).fireAction();
                  }
               });
            }
         }
      }
   }
}
