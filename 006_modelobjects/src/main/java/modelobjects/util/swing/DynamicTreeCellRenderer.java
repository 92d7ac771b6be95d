package modelobjects.util.swing;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A TreeCellRenderer that takes the text and icon of each node from the
 * DynamicTreeNode itself, so that different node types can show different
 * icons.
 */
public class DynamicTreeCellRenderer extends DefaultTreeCellRenderer {

    public DynamicTreeCellRenderer() {
        super() ;
    }

    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
        // The default renderer applies selection colors first; its text and icon are then
        // replaced.
        DefaultTreeCellRenderer rval = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus ) ;
        // Every node in the tree must be a DynamicTreeNode, or this cast fails.
        DynamicTreeNode node = (DynamicTreeNode ) value ;
        rval.setText(    node.getNodeString( expanded, sel, leaf, hasFocus ) ) ;
        rval.setIcon( node.getNodeIcon(   expanded, sel, leaf, hasFocus ) ) ;
        return rval ;
    }

}
