package modelobjects.util.swing;

import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/** A node in a JTree that is built and revised on the fly as the user traverses the tree.
 * This may take a little computing (ie: directory listing), so we build it only as 
 * the node position is visited.
 */

abstract public class DynamicTreeNode extends DefaultMutableTreeNode {

    /**
     * With canHaveChildren false, children are never computed and the node is a leaf.
     */
    public DynamicTreeNode( Object obj, boolean canHaveChildren ) {
        super(obj,canHaveChildren) ;
    }

    /** Callback to find the immediate child nodes; must not return null.
     */
    abstract protected List computeChildren() ;

    public boolean equals( Object anObj ) {
        if ( anObj instanceof DynamicTreeNode ) {
            DynamicTreeNode it = (DynamicTreeNode) anObj ;
            // Nodes match by user object. refresh relies on this to pair newly computed nodes with
            // existing ones.
            return getUserObject().equals( it.getUserObject() ) ; 
        }
        else {
            return false ;
        }
    }

    /** Icon used for this node by DynamicTreeCellRenderer.
     * By default a leaf icon for nodes without children, otherwise the open
     * icon when selected and the closed icon when not.
     * <br>
     * Subclasses may override {@link #getNodeIcon} and {@link #getNodeString}
     * to alter the representation of the DynamicTreeNode.
     */
    public Icon getNodeIcon( boolean expanded, boolean selected, boolean leaf, boolean hasFocus ) {
        // expanded is ignored. A node that allows children shows the open icon only while
        // selected, even when it has no children.
        return getAllowsChildren()          ?
               selected ? getOpenIcon()     : 
               getClosedIcon()                :
               getLeafIcon()                ;
    }
    
    public String getNodeString( boolean expanded, boolean selected, boolean leaf, boolean hasFocus ) {
        return toString() ;
    }

    public Icon getLeafIcon() {
        if ( leafIcon == null ) {
            // Icons are looked up once per node. The fields are transient, so a deserialized node
            // fetches them again.
            leafIcon = UIManager.getIcon("Tree.leafIcon");
        }
        return leafIcon ;
    }

    public Icon getOpenIcon() {
        if ( openIcon == null ) {
            openIcon = UIManager.getIcon("Tree.openIcon");
        }
        return openIcon ;
    }

    public Icon getClosedIcon() {
        if ( closedIcon == null ) {
            closedIcon = UIManager.getIcon("Tree.closedIcon");
        }
        return closedIcon ;
    }

    private transient Icon leafIcon ;
    private transient Icon openIcon ;
    private transient Icon closedIcon ;

    public void setLeafIcon( Icon anIcon ) {
        leafIcon = anIcon ;
    }

    public void setOpenIcon( Icon anIcon) {
        openIcon = anIcon ;
    }

    public void setClosedIcon( Icon anIcon) {
        closedIcon = anIcon ;
    }

    public void releaseChildren( DefaultTreeModel model ) {
        // This children is the list from computeChildren, a field separate from the superclass's
        // child vector, which holds the tree structure.
        if( children != null ) {
            while ( children.size() > 0 ) {
                DynamicTreeNode child = (DynamicTreeNode) children.get(0) ;
                children.remove( child ) ;
                if ( child.getParent() != null ) {
                    // Only nodes still attached are removed through the model, which notifies its
                    // listeners.
                    model.removeNodeFromParent( child ) ;
                }
            }
            // Setting the field to null makes the next access compute the children again.
            children = null ;
        }
    }
    
    /** Re-computes the children of an already expanded node and updates the model */
    public void refresh( JTree aTree, DefaultTreeModel aModel ) {

        if ( children == null ) {
            // Still nothing to refresh
            return ;
        }

        // Computed nodes equal to existing children are discarded, so existing nodes keep their
        // subtrees.
        List sharedList = computeChildren() ;

        // First, delete any child that is not in the shared list
        for ( int ii = children.size() - 1 ; ii >= 0 ; ii-- ) {
            DynamicTreeNode child = (DynamicTreeNode) children.get(ii) ;
            if ( ! sharedList.contains( child ) ) {
                children.remove( ii ) ;
                aModel.removeNodeFromParent( child ) ;
            }
        }

        // Add any item in the shared list not in children
        for ( int ii = sharedList.size() - 1 ; ii >= 0 ; ii-- ) {
            // New children are appended in reverse of their order in the computed list, and
            // existing order is kept. For example, children [A, B] and computed [C, A, D]: B is
            // removed, then D and C are appended, giving [A, D, C].
            DynamicTreeNode child = (DynamicTreeNode) sharedList.get(ii) ;
            if ( ! children.contains(child) ) {
                children.add( child ) ;
                // The index in this list is used as the tree index, which holds only while both
                // lists change in step.
                aModel.insertNodeInto( child, this, children.indexOf( child) ) ;
            }
        }

        // Refresh the remaining children as well
        refreshChildren( aTree, aModel ) ;
    }

    protected void refreshChildren( JTree aTree, DefaultTreeModel aModel ) {
        int count = children == null ? 0 : children.size() ;
        for( int ii = 0 ; ii < count ; ii++ ) {
            DynamicTreeNode child = (DynamicTreeNode) children.get(ii);
            // Children never computed return at once, so only computed subtrees are recomputed.
            child.refresh( aTree, aModel ) ;
        }
    }

    /** For performance minded, return signature of isLeaf without
     * computing children
     */
    public boolean isLeaf() {
        // Before computing, only getAllowsChildren is asked, so a collapsed node can be drawn
        // without listing its children. Once computed, an empty list makes it a leaf.
        return children != null ? children.size() == 0 : ! getAllowsChildren() ;
    }

    /** Returns the children without computing them; null until
     * {@link #computeChildrenIfNecessary()} has run.
     */
    protected final List getchildren() {
        return children ;
    }

    /**
     * Ensure children up to date. Use before enumerating children directly
     */
    protected final void computeChildrenIfNecessary() {
        // Fill in the children the first time we're
        // asked for one.
        if ( getAllowsChildren() && children == null ) {

            // This may do CPU work, so we only do it when asked:
            children = computeChildren() ;

            // When the exception is thrown the field is left null, so the next call tries again.
            if ( children == null ) {
                throw new IllegalStateException( "computeChildren returned null" ) ;
            }

            // The field is set before this loop because add calls computeChildrenIfNecessary
            // again, which must now do nothing. refresh and releaseChildren change this list in
            // place, so it must support add and remove.
            for ( int ii = 0, nn = children.size() ; ii < nn ; ii++ ) {
                add( (DynamicTreeNode) children.get(ii) ) ;
            }
        }
    }

    // Over ride superclass with lazy evaluation
    public final int getChildCount() {
        if ( getAllowsChildren() ) {
            // Any child count query, such as one from DefaultTreeModel, triggers the computation.
            computeChildrenIfNecessary() ;
        }

        return super.getChildCount() ;
    }

    // Over ride the superclass with lazy evaluation
    public final Enumeration children() {
        if ( getAllowsChildren() ) {
            computeChildrenIfNecessary() ;
        }
        return super.children(); 

    }

    // Over ride the mutators to compute the children first and to
    // accept only DynamicTreeNodes (others fail with a ClassCastException)
    public final void add( MutableTreeNode child ) {
        computeChildrenIfNecessary() ;
        // Computing first keeps the computed children ahead of the added one.
        super.add( (DynamicTreeNode) child ) ;
    }

    public final void insert( MutableTreeNode child, int index ) {
        computeChildrenIfNecessary() ;
        super.insert( (DynamicTreeNode) child, index ) ;
    }

    /// Module instance variables:
    private List children ;
}
