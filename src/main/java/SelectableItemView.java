/*
 * Paints a scrolling list of Node rows, drawing each from the metadata cached under the node's
 * display name. setItems stores a parent node and its item vector and invalidates the screen for
 * repaint; moveTo moves the selection and writes the resulting index back onto that parent node.
 * The view mode, fixed at construction, decides whether rows are drawn and whether an overlay icon
 * is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectableItemView extends ScrollableScreen {

    private Node currentItem;
    private Vector items;
    private final short viewMode;
    private String highlightStyle;

    public SelectableItemView(Component owner, int index, short viewMode) {
        super(owner);
        this.viewMode = viewMode;
        setCount(index);
    }

    public final void setItems(Node currentItem, Vector items) {
        this.currentItem = currentItem;
        this.items = items;
        invalidate();
    }

    public final Node getCurrentItem() {
        return currentItem;
    }

    public final Vector getItems() {
        return items;
    }

    /**
     * A null item vector counts as an empty list.
     */
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * index must lie within items, since elementAt is called without a range check.
     */
    public final void paintItem(Graphics graphics, SkinTable skinTable, int index, boolean isSelected, int x, int y) {
        NodeMetadata item;
        if (items == null) {
            return;
        }

        Node node = (Node) items.elementAt(index);

        BitmapImage smallIcon = null;
        // Only view modes 0 to 2 look up cached data. For other modes, or a node with no cached
        // data, item stays null and the row is left empty.
        if (viewMode == 1 || viewMode == 0 || viewMode == 2) {
            item = (NodeMetadata) CacheRegistry.getMdCache().fetch(node.getDisplayName());
        } else {
            item = null;
        }
        if (item == null) {
            return;
        }

        BitmapImage mainIcon = item.getIcon();
        if (viewMode == 0) {
            smallIcon = item.getOverlayIcon();
            // In mode 0 the overlay icon is shrunk to 16x16 and drawn as a secondary icon.
            smallIcon = smallIcon == null ? null : smallIcon.scale(16, 16);
        }

        String title = item.getTitle();

        boolean active = isChanged();

        int parentTreeLines = item.getParentTreeLines();

        // With no style set, or after setting null, selected rows use "main_selected".
        String styleName = this.highlightStyle != null ? this.highlightStyle : "main_selected";
        
        ScrollableList.paintCell(graphics, skinTable, isSelected, x, y, mainIcon, smallIcon, title, item.getSubtitle(), active, item.isNested(), parentTreeLines, styleName, 0, item.getTreeLines(), item.isDimmed());
    }

    /**
     * Moves with the second argument true, then stores getSelected() on currentItem, so the node
     * records the index the view ended on rather than the requested one.
     */
    public final void moveTo(int index) {
        this.move(index, true);
        if (currentItem != null) {
            currentItem.setIndex(getSelected());
        }
    }

    public final void setHighlightStyle(String highlightStyle) {
        this.highlightStyle = highlightStyle;
    }
}
