/*
 * Paints its own text: text wider than the label scrolls left one pixel per 100 ms tick after a
 * 30-tick pause that setText restores, then wraps, while narrower text is centered and the timer
 * stopped. paintComponent starts the timer, actionPerformed advances the offset and repaints, and
 * removeNotify stops it.
 */
package com.pelnono.guiutils;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

public class ScrollingLabel extends JLabel implements ActionListener
{
 
    Timer timer = new Timer(100, this);
    String text;
    int textHeight, textWidth;
    int textX, textY;
    int waitCount;
    
    public ScrollingLabel(String text)
    {
	super(text);
	}
    
    public void setText(String text)
    {
	super.setText( text );
	textHeight = 0;
	textWidth = 0;
	textX = 0;
	waitCount = 30;
	}

    public void paintComponent( Graphics g )
    {
		String text = getText();
		if ( text == null || text.length() == 0 ) return;
	
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
							 RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
	
		int width = getWidth();
		int height = getHeight();
	
		FontMetrics fm = getGraphics().getFontMetrics();
		textWidth = fm.stringWidth(text);
		textHeight = fm.getHeight();
		textY = (height + fm.getAscent() - fm.getDescent()) / 2;
	
		if ( textWidth > width )
		{
			g2.drawString(text, -textX, textY);
		
			// Once the first copy's right end is inside the label, a second copy follows 2 pixels
			// behind: with textWidth 200, width 150 and textX 60, 140 < 150, so it is drawn at x
			// 142.
			if (textWidth - textX < width )
				g2.drawString(text, textWidth - textX + 2, textY);
		
			if ( timer.isRunning() == false )
			{
				timer.start();
			}
		}
		else
		{
			g2.drawString(text, (width - textWidth) / 2, textY);
			if ( timer.isRunning()) timer.stop();
		}
    }
    
    public void actionPerformed(ActionEvent evt)
    {
	if ( waitCount-- > 0 ) return;
	textX = (textX < textWidth) ?textX + 1 :0;
	repaint();
	}

    public void removeNotify()
    {
	timer.stop();
	super.removeNotify();
	}
}
