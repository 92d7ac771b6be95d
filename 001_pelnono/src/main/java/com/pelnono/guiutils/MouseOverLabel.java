/*
 * Passes the icon and horizontal alignment straight to JLabel and adds no behavior.
 */
package com.pelnono.guiutils;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A JLabel showing an icon.
 */
public class MouseOverLabel extends JLabel
{


    public MouseOverLabel(Icon icon, int horizontalAlignment)
    {
        super(icon, horizontalAlignment);
    }
}
