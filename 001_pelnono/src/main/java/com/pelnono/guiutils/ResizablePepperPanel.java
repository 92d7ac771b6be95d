package com.pelnono.guiutils;

import com.pelnono.guiutils.propsheets.DefaultPropSheetFactory;
import com.pelnono.guiutils.propsheets.FormPropSheet;
import com.pelnono.guiutils.propsheets.PepperPanelPropSheet;
import com.pelnono.guiutils.propsheets.PropSheetFactory;
import com.pelnono.platform.util.Env;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;

/**
 *   This class is the base class for all visual components that
 *   support dynamic resizing.
 *
 */
public abstract class ResizablePepperPanel extends PepperPanel
{
	/**
	 * Separator for the "r,g,b" strings. getColor parses with it and colorToString writes with it,
	 * so both change together.
	 */
	private static final String DELIM = ",";

	/**
	 * Edge length in pixels of each resize handle: 6 on a PC and 12 under a pad OS, chosen once in
	 * the full constructor.
	 */
	private static final int HANDLE_SIZE_PC = 6;
	private static final int HANDLE_SIZE_PAD = 12;
	/**
	 *  The selected border properties.
	 */
	public static final int SELECTED_BORDER_SIZE = 3;
	public static final Color SELECTED_BORDER_COLOR = Color.black;

	/**
	 *  The non-selected border properties.
	 */
	private static final int NON_SELECTED_BORDER_SIZE = 1;
	public static final Color NON_SELECTED_BORDER_COLOR = Color.black;
	
	/**
	 *  The border properties.
	 */
	private int borderThickness = NON_SELECTED_BORDER_SIZE;

	/**
	 *  Color of the border.
	 */
	private Color borderColor = NON_SELECTED_BORDER_COLOR;

	/**
	 *  When true, a border is shown.
	 */
	private boolean showBorder = false;

	/**
	 *  Indicates the component is being resized.
	 */
	private boolean resizing = false;

	/**
	 *  Indicates the component has been moved, or will be.
	 */
	private boolean moving = false;

	/**
	 *  Border used when the component is selected and resizable.
	 */
	private Border selectionBorder = null;
	
	/**
	 *  Border used when the component is selected and moveable.
	 */
	private Border plainSelectionBorder = null;

	/**
	 *  Non-selected border.
	 */
	private Border appBorder = null;

	/**
	 *  The component's 'y' position.
	 */
	private String componentYPos;

	/**
	 *  The component's 'x' position.
	 */
	private String componentXPos;

	/**
	 *  The component's 'width'.
	 */
	private String componentWidth;

	/**
	 *  The component's 'height'.
	 */
	private String componentHeight;

	/**
	 *  The component's z-index.
	 */
	private String componentZIndex = "0";

	/**
	 *  When true, enables the mouse listener that supports resizing.
	 *  Also, instructs paint() to draw a border when selected.
	 */
	private boolean resizingEnabled = false;

	/**
	 *  When true, enables the mouse listener that supports moving.
	 *  Also, instructs paint() to draw a border when selected.
	 */
	private boolean movingEnabled = false;

	/**
	 *  For tracking purposes when presenter receives
	 *  keyword on/off messages.
	 */
	private boolean isTextComponent = false;

	/**
	 *  For tracking purposes when presenter receives
	 *  keyword on/off messages. If true, this component
	 *  is SPECIFICALLY a music player.
	 */
	private boolean isMusicComponent = false;

	/**
	 *  Indicates number of consecutive clicks while selected.
	 */
	private int selectionCount = 0;

	/**
	 * The FormPropSheet for this component
	 */
	private FormPropSheet propSheet = null;

        /**
         *  The pixel size used to paint handles dragged to resize the component.
         */
        protected int handleSize = HANDLE_SIZE_PC;

        /**
         * unique identity for the PepperPanel
         */
        protected String componentId;
        
	/**
	 *  Public constructor.
	 */
	public ResizablePepperPanel( boolean showBorder )
	{
		this(showBorder,false);
	}

	public ResizablePepperPanel( boolean showBorder, boolean enableResizing )
	{
		this(showBorder,enableResizing,false);
	}

	/**
	 * All constructors end here. Only the flags and the handle size are set; the borders are built
	 * later, in initUI.
	 */
	public ResizablePepperPanel( boolean showBorder, boolean enableResizing, boolean enableMoving )
	{
                if (Env.isPadOS())
                    handleSize = HANDLE_SIZE_PAD;
                else
                    handleSize = HANDLE_SIZE_PC;
		this.showBorder = showBorder;
		resizingEnabled = enableResizing;
		movingEnabled = enableMoving;
	}

	protected void initUI( JToolBar componentToolBar, Component mainUI )
	{
		super.initUI( componentToolBar, mainUI );
		
                // The selection border must exist before makeAppBorder runs, since without a
                // visible border it copies this border's insets.
                selectionBorder = new SelectedBorder( SELECTED_BORDER_COLOR, SELECTED_BORDER_SIZE );
		plainSelectionBorder = BorderFactory.createLineBorder(SELECTED_BORDER_COLOR,SELECTED_BORDER_SIZE);
		appBorder = makeAppBorder();
		if ( showBorder )
		{
			setBorder( appBorder );
		}
		
		// The resize listener is installed only when either flag is set at this point; enabling
		// resizing or moving later through the setters does not install it.
		if ( resizingEnabled || movingEnabled )
		{
			getEventSupport().initResizeListener();
		}
	}

        /**
         * Unlike the position setters, this fires no change event.
         */
        public void setId(String id)
        {
          componentId = id;
        }
        
        public String getId()
        {
          return componentId;
        }
	/**
	 *  Returns the handle size chosen for the current platform.
	 */
	public int getHandleSize()
	{
		return handleSize;
	}

	/**
	 *  Getter for the selection border.
	 *  @return a border indicating that this component is selected.
	 */
	protected Border getSelectionBorder()
	{
		return selectionBorder;
	}

	/**
	 *  @return a border indicating the component is selected 
	 *          using application-wide properties.
	 */
	protected Border makeAppBorder()
	{
		if ( showBorder )
		{
			// Built from the current color and thickness, so every setter of those two rebuilds
			// it.
			return BorderFactory.createLineBorder( borderColor, borderThickness );
		}

		// An empty border with the selection border's insets keeps the content in the same place
		// when the selection border is swapped in.
		return new EmptyBorder( getSelectionBorder().getBorderInsets( this ));
	}

	/**
	 *  Set the showBorder flag.  When either the selected or unselected appearance is
	 *  rendered, use an application-wide border only if this flag is set, else an empty
	 *  border is used.
	 */
	public void setShowBorder( boolean state )
	{
		// The new border is applied at once even while selected, replacing any selection border
		// until the next setSelected.
		showBorder = state;
		appBorder = makeAppBorder();
		setBorder( appBorder );
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the showBorder flag.  When either the selected or unselected appearance is
	 *  rendered, use an application-wide border only if this flag is set, else an empty
	 *  border is used.
	 */
	public boolean getShowBorder()
	{
		return showBorder;
	}

	/**
	 *  Sets the isTextComponent flag.  For tracking purposes when presenter receives
	 *  keyword on/off messages.
	 */
	public void setTextComponent( boolean isTextComponent )
	{
		this.isTextComponent = isTextComponent;
	}

	/**
	 *  Gets the isTextComponent flag.  For tracking purposes when presenter receives
	 *  keyword on/off messages.
	 */
	public boolean getTextComponent()
	{
		return isTextComponent;
	}

	/**
	 *  Sets the isMusicComponent flag.  For tracking purposes when presenter receives
	 *  keyword on/off messages. If true, this component
	 *  is SPECIFICALLY a music player.
	 */
	public void setIsMusicComponent( boolean state )
	{
		isMusicComponent = state;
	}

	/**
	 *  Gets the isMusicComponent flag.  For tracking purposes when presenter receives
	 *  keyword on/off messages. If true, this component
	 *  is SPECIFICALLY a music player.
	 */
	public boolean getIsMusicComponent()
	{
		return isMusicComponent;
	}

	/**
	 *  Sets the resizingEnabled flag.  This flag enables or disables resizing
	 *  at the presenter.
	 */
	public void setResizingEnabled( boolean state )
	{
		resizingEnabled = state;
	}

	/**
	 *  Gets the resizingEnabled flag.  This flag enables or disables resizing
	 *  at the presenter.
	 */
	public boolean getResizingEnabled()
	{
		return resizingEnabled;
	}

	/**
	 *  Sets the movingEnabled flag.  This flag enables or disables moving
	 *  at the presenter.
	 */
	public void setMovingEnabled( boolean state )
	{
		movingEnabled = state;
	}

	/**
	 *  Gets the movingEnabled flag.  This flag enables or disables moving
	 *  at the presenter.
	 */
	public boolean getMovingEnabled()
	{
		return movingEnabled;
	}

	/**
	 *  Sets the component's x position.
	 */
	public void setComponentXPos( String componentXPos )
	{
		// Position and size values are kept as the given strings without parsing; each of these
		// setters fires a change event.
		this.componentXPos = componentXPos;
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the component's x position.
	 */
	public String getComponentXPos()
	{
		return componentXPos;
	}

	/**
	 *  Sets the component's y position.
	 */
	public void setComponentYPos( String componentYPos )
	{
		this.componentYPos = componentYPos;
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the component's y position.
	 */
	public String getComponentYPos()
	{
		return componentYPos;
	}

	/**
	 *  Sets the component's width.
	 */
	public void setComponentWidth( String componentWidth )
	{
		this.componentWidth = componentWidth;
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the component's width.
	 */
	public String getComponentWidth()
	{
		return componentWidth;
	}

	/**
	 *  Sets the component's height.
	 */
	public void setComponentHeight( String componentHeight )
	{
		this.componentHeight = componentHeight;
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the component's height.
	 */
	public String getComponentHeight()
	{
		return componentHeight;
	}

	/**
	 *  Sets the component's z-index.
	 */
	public void setComponentZIndex( String zIndex )
	{
		componentZIndex = zIndex;
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the component's 'z-index'.
	 */
	public String getComponentZIndex()
	{
		return componentZIndex;
	}

	/**
	 *  Sets the the moving flag.
	 */
	public void setMoving( boolean moving )
	{
		// paint() reads this flag and the resizing flag; while either is true only the border is
		// drawn.
		this.moving = moving;
	}

	/**
	 *  Gets the the moving flag.
	 */
	public boolean getMoving()
	{
		return moving;
	}

	/**
	 *  Sets boolean indicating whether this component is in the process
	 *  of being resized.
	 */
	public void setResizing( boolean resizing )
	{
		this.resizing = resizing;
	}

	/**
	 *  Indicates whether the component is in the process of being resized.
	 */
	public boolean getResizing()
	{
		return resizing;
	}

	/**
	 *  Gets the selection border.
	 */
	public Border getResizableBorder()
	{
		// Returns a new border on each call, separate from the one cached by initUI.
		return new SelectedBorder( SELECTED_BORDER_COLOR, SELECTED_BORDER_SIZE );
	}

	/**
	 *  Gets the plain selection border.
	 */
	public Border getPlainBorder()
	{
		return BorderFactory.createLineBorder(SELECTED_BORDER_COLOR,SELECTED_BORDER_SIZE);
	}

	/**
	 *  Sets this component to the selected state (selected=true) or unselected state
	 *  (selected=false), showing the toolbar only when selected.
	 *  @param selected Indicates state. If true, the component is set to the selected
	 *                  state, and to the unselected state if false.
	 */
	public void setSelected( boolean selected )
	{
		// The toolbar follows the selection state.
		setSelected( selected, selected );
	}

	/**
	 *  Sets this component to the selected state (selected=true) or unselected state
	 *  (selected=false) and applies the matching border.
	 *  @param selected Indicates state. If true, the component is set to the selected
	 *                  state, and to the unselected state if false.
	 *  @param showToolBar Indicates whether the component's tool bar is shown.
	 */
	public void setSelected( boolean selected, boolean showToolBar )
	{
		// The superclass runs first so getSelected() below reports the new state.
		super.setSelected( selected, showToolBar );

		if ( !getSelected() )
		{
			// The consecutive click count restarts at the next selection.
			selectionCount = 0;
		}

		// With resizing enabled the handle border is used whether or not showBorder is set.
		// Otherwise the border changes only when showBorder is set.
		if ( getResizingEnabled() )
		{
			if ( getSelected() ) setBorder( selectionBorder );
			else setBorder( appBorder );
		}
		else if (getMovingEnabled() && getShowBorder())
		{
			if (getSelected()) setBorder(plainSelectionBorder);
			else setBorder(appBorder);
		}		
		else if ( selected && getShowBorder() )
			setBorder( plainSelectionBorder );
		else if (!selected && getShowBorder())
			setBorder(appBorder);			
	}

	/**
	 *  Returns the number of consecutive times this component has been clicked while
	 *  it is in the selected state.
	 */
	public int getSelectionCount()
	{
		return selectionCount;
	}

	/**
	 *  Increments selectionCount.
	 */
	public void incrementSelectionCount()
	{
		selectionCount++;
	}

	/**
	 *  Decrements selectionCount.
	 */
	public void decrementSelectionCount()
	{
		selectionCount--;
	}

	/**
	 *  Indirectly sets the border color.  The parameter is a String representation of the
	 *  Color object, passed via a presenter message.  Color constants are Strings of the
	 *  form "r,g,b", where the values of r, g, and b are integers in the range 0-255.
	 *  @param color A String representation of a Color object.
	 */
	public void setBorderColor( String color )
	{
		// Null or empty input leaves the color unchanged.
		if ((null == color) || (color.equals("")))
		{
			return;
		}

		// A malformed string throws from getColor before any state changes.
		Color theColor = getColor( color );
		// An unchanged color returns early. This variant fires no change event; setTheBorderColor
		// does.
		if ( borderColor != null && theColor != null && borderColor.equals( theColor ))
		{
			return;
		}

		setBorderColor( theColor );
	}

	/**
	 *  directly sets the border color.
	 */
	private void setBorderColor( Color color )
	{
		// Rebuilds and applies the unselected border at once, whatever the selection state.
		borderColor = color;
		appBorder = makeAppBorder();
		setBorder( appBorder );
	}

	/**
	 *  Gets the border color as a String.
	 */
	public String getBorderColor()
	{
		return colorToString( getTheBorderColor() );
	}

	/**
	 *  directly sets the border color.
	 */
	public void setTheBorderColor( Color color )
	{
		if ( borderColor != null && color != null && borderColor.equals( color ))
		{
			return;
		}

		setBorderColor( color );
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the border color.
	 */
	public Color getTheBorderColor()
	{
		return borderColor;
	}

	/**
	 *  Sets the border thickness.
	 */
	public void setBorderThickness( String thickness )
	{
		if ((null == thickness) || (thickness.equals("")))
		{
			return;
		}

		// Non-numeric text throws NumberFormatException and leaves the thickness unchanged.
		int tmp = Integer.parseInt( thickness );
		// An unchanged value returns early. No change event is fired here, unlike
		// setTheBorderThickness.
		if ( borderThickness == tmp )
		{
			return;
		}

		setBorderThickness( tmp );
	}

	/**
	 *  Sets the border thickness.
	 */
	private void setBorderThickness( int thickness )
	{
		borderThickness = thickness;
		appBorder = makeAppBorder();
		setBorder( appBorder );
	}

	/**
	 *  This version of setting the border thickness sets the field
	 *  to an integer value that is converted from a String. The presenter sends
	 *  and int value for the model to convert to the actual object.
	 */
	public void setTheBorderThickness( String thickness )
	{
		if ((null == thickness) || (thickness.equals("")))
		{
			return;
		}

		// Same as setBorderThickness(String) except that a change event is fired afterwards.
		int tmp = Integer.parseInt( thickness );
		if ( borderThickness == tmp )
		{
			return;
		}

		setBorderThickness( tmp );
		fireComponentChangedEvent();
	}

	/**
	 *  Gets the border thickness.
	 */
	public String getBorderThickness()
	{
		return getTheBorderThickness();
	}

	/**
	 *  For the property sheet.
	 */
	public String getTheBorderThickness()
	{
		// Returned as decimal text, so 3 becomes "3" and round-trips through setBorderThickness.
		return Integer.toString( borderThickness );
	}

	/**
	 *  Gets the Color represented by this String, where 
	 *  the Strings are passed via a presenter message.  Color constants are Strings of 
	 *  the form "r,g,b", where the values of r, g, and b are integers in the range 0-255.
	 *  @param color A String representation of a Color object.
	 *  @return The Color represented by this String.
	 */
	public static Color getColor( String color )
	{
		// Each pass reads three tokens, so "10,20,30" gives Color(10,20,30) and only the last full
		// triple counts. A token count that is not a multiple of three throws
		// NoSuchElementException. Spaces around the numbers make parseInt throw. Values outside
		// 0-255 make the Color constructor throw.
		StringTokenizer tokenizer = new StringTokenizer( color, DELIM );
		String r = "0", g = "0", b = "0";
		while ( tokenizer.hasMoreTokens() )
		{
			r = tokenizer.nextToken();
			g = tokenizer.nextToken();
			b = tokenizer.nextToken();
		}

		return new Color( Integer.parseInt( r ), Integer.parseInt( g ),
			Integer.parseInt( b ));
	}

	/**
	 *  Gets a String representing this color, using the "r,g,b" Color constant
	 *  formatting given for 'getColor()'.
	 *  @return A String representation of this color.
	 */
	public static String colorToString( Color color )
	{
		// Inverse of getColor. Alpha is dropped, so Color(10,20,30,128) becomes "10,20,30".
		return new StringBuffer().append( color.getRed() ).append( DELIM ).append( color.getGreen() ).
			append( DELIM ).append( color.getBlue() ).toString();
	}

	/**
	 *  Override that only applies borders to the selected object.
	 *  If the object is marked as moving or resizing, paint a border.
	 *  This interval isn't visible to the user, and insures that the
	 *  border 'follows' the component's bounds throughout the mouse
	 *  dragging of the move/resize gesture.
	 */
	public void paint( Graphics g )
	{
		// While a move or resize is in progress the content is skipped. If neither resizing, nor
		// moving with a border, is enabled, nothing is drawn at all.
		if ( getResizing() || getMoving() )
		{
			Rectangle rect = new Rectangle( 0, 0, getWidth(), getHeight() );
			if ( getResizingEnabled() )
			{
				selectionBorder.paintBorder(this, g, rect.x, rect.y, rect.width, rect.height);
			}
			else if ( getMovingEnabled() && getShowBorder() )
			{
				plainSelectionBorder.paintBorder(this, g, rect.x, rect.y, rect.width, rect.height);
			}
		}
		else
		{
	    		// Normal painting; the border is painted again on top only while selected.
	    		super.paint( g );
			if ( getSelected() )
			{
				paintBorder( g );
			}
		}
	}

	public ResizablePepperPanel copyDataTo(ResizablePepperPanel target) {
		// The superclass copies its own data first and returns the target, cast back here.
		target = (ResizablePepperPanel)super.copyDataTo(target);

		// Values pass through the String setters, so color and thickness are reparsed, and the
		// setters that fire change events fire them on the target. Z-index, id and selection state
		// are not copied.
		target.setBorderThickness(getBorderThickness());
		target.setBorderColor(getBorderColor());
		// The border it rebuilds uses the color and thickness copied just above.
		target.setShowBorder(getShowBorder());
		target.setComponentWidth(getComponentWidth());
		target.setComponentHeight(getComponentHeight());
		target.setComponentXPos(getComponentXPos());
		target.setComponentYPos(getComponentYPos());
		target.setResizingEnabled(getResizingEnabled());
		target.setMovingEnabled(getMovingEnabled());
		target.setTextComponent(getTextComponent());
		target.setIsMusicComponent(getIsMusicComponent());

		return target;
	}

	public String toString ()
	{
		// Unset fields appear as "null".
		String results = "ResizablePepperPanel" + " x=" + componentXPos + " y=" + componentYPos + " w=" + componentWidth + " h=" + componentHeight
						 + " zIndex=" + componentZIndex;
		return results;
	}

    
	/**
	 *	Insure that the component supports a property sheet
	 */
	public boolean getSupportsPropertySheet()
	{
		return true;
	}

    
	/**
	 *	Create the Property Sheet for this component
	 */
	public FormPropSheet getPropertySheet()
	{
		// Built once and cached. If creation fails, the error is logged and null is returned, and
		// the next call tries again.
		if ( propSheet == null )
		{
			try
			{
				// Subclasses change the sheet by overriding the four hooks passed here.
				PropSheetFactory factory = new DefaultPropSheetFactory( getPropSheetClass(),
																		 getPropSheetModelClass(),
																		 getPropSheetValidator(),
																		 getPropSheetPropagator());
				propSheet = factory.createNewInstance();
			}
			catch ( Exception e )
			{
				log.error("Error creating PropSheetFactory", e );
			}
		}
		return propSheet;
	}

    
	protected Class getPropSheetClass()
	{
		return PepperPanelPropSheet.class;
	}

    
	/**
	 *	Return the model class that the property sheet will build.
	 *      Default is the calling class.  If you aren't using 
	 *      the default property sheet builder, then this method should
	 *      return null.
	 *
	 */
	protected Class getPropSheetModelClass()
	{
		// getClass() is the runtime subclass, so the model class is the concrete panel type.
		return getClass();
	}

	// this class puts in some default specific validation.  Override this
	// method it you would like to add your own validation of your properties

	protected ModelObjectValidator getPropSheetValidator()
	{
		return new PepperPanelPropSheet.PepperPanelValidator();
	}


	 //Override this method in order to add your specific propagation 
         //for your specific set of properies
	protected ModelObjectPropagator getPropSheetPropagator()
	{
		return new PepperPanelPropSheet.PepperPanelPropagator();
	}

	/**
	 * Handle border plus an inner rectangle inset by handleSize on each side. For 100x50 with
	 * handleSize 6, the rectangle is drawn at (6,6) with size 88x38. As an inner class it reads
	 * the enclosing panel's handleSize.
	 */
	private class TextSelectedBorder
		extends SelectedBorder
	{
		public TextSelectedBorder( Color color )
		{
			super( color );
		}
	
		public TextSelectedBorder( Color color, int thickness )
		{
			super( color, thickness );
		}
	
		public TextSelectedBorder( Color color, int thickness, boolean roundedCorners )
		{
			super( color, thickness, roundedCorners );
		}
	
		public void paintBorder( Component c, Graphics g,
								 int x, int y, int width, int height )
		{
			super.paintBorder( c, g, x, y, width, height );
			Color oldColor = g.getColor();
			g.setColor( getLineColor() );
			g.drawRect( x + handleSize, y + handleSize,
						width -2*handleSize, 
						height - 2*handleSize );
			g.setColor( oldColor );
		}	
	}

	/**
	 *  This specialized LineBorder additionally paints small filled rectangles
	 *  around the component's bounds.
	 */
	private class SelectedBorder
		extends LineBorder
	{
		public SelectedBorder( Color color )
		{
			super( color );
		}
	
		public SelectedBorder( Color color, int thickness )
		{
			super( color, thickness );
		}
	
		public SelectedBorder( Color color, int thickness, boolean roundedCorners )
		{
			super( color, thickness, roundedCorners );
		}
	
		public void paintBorder( Component c, Graphics g,
								 int x, int y, int width, int height )
		{
			super.paintBorder( c, g, x, y, width, height );
			// The Graphics is shared with later painting, so its color is restored at the end.
			Color oldColor = g.getColor();
			g.setColor( getLineColor() );
	
			// Eight handles sit at the corners and edge midpoints. For a 100x50 border at (0,0)
			// with handleSize 6: centerX 47, centerY 22, farRightX 93, farBottomY 43.
			int centerX = x + (int)( width / 2 ) - (int)( handleSize / 2 );
			int centerY = y + (int)( height / 2 ) - (int)( handleSize / 2 );
			// The extra -1 is needed because drawRect below covers handleSize+1 pixels. A handle
			// at 93 is outlined through 99, the last column of a 100-wide border.
			int farRightX = x + width - handleSize - 1;
			int farBottomY = y + height - handleSize - 1;
	
			// Topleft
			g.fillRect( x, y, handleSize, handleSize );
			// Topmiddle
			g.fillRect( centerX, y, handleSize, handleSize );
			// Topright
			g.fillRect( farRightX, y, handleSize, handleSize );
			// Centerleft
			g.fillRect( x, centerY, handleSize, handleSize );
			// Bottomleft
			g.fillRect( x, farBottomY, handleSize, handleSize );
			// Bottommiddle
			g.fillRect( centerX, farBottomY, handleSize, handleSize );
			// Bottomright
			g.fillRect( farRightX, farBottomY, handleSize, handleSize );
			// Centerright
			g.fillRect( farRightX, centerY, handleSize, handleSize );
	
			// A white outline over each filled handle, one pixel wider and taller than the fill.
			g.setColor( java.awt.Color.white );
			// Topleft
			g.drawRect( x, y, handleSize, handleSize );
			// Topmiddle
			g.drawRect( centerX, y, handleSize, handleSize );
			// Topright
			g.drawRect( farRightX, y, handleSize, handleSize );
			// Centerleft
			g.drawRect( x, centerY, handleSize, handleSize );
			// Bottomleft
			g.drawRect( x, farBottomY, handleSize, handleSize );
			// Bottommiddle
			g.drawRect( centerX, farBottomY, handleSize, handleSize );
			// Bottomright
			g.drawRect( farRightX, farBottomY, handleSize, handleSize );
			// Centerright
			g.drawRect( farRightX, centerY, handleSize, handleSize );
	
			g.setColor( oldColor );
		}	
	}
}
