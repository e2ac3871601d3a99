/*
 * Paints a vertical list of wrapped text rows with a 5-pixel border on each side. getHeight builds
 * the rows from the item vector on its first call with a nonzero width, then drops the vector.
 * paint calls getHeight with its own width, so rows are built on first paint, and then draws only
 * rows that meet the clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends Component {
	
	private Vector items;
	
	private TextLayout[] rows;
	
	private int totalHeight = 0;
	
	public ItemList() {
		super();
		this.rows = null;
	}
	
	/**
	 * Recurses one level per row, wrapping from items again at each depth; the array is allocated
	 * at the depth where items is null or empty, so its length equals the number of rows, and
	 * heights are summed on the way back up.
	 */
	private TextLayout[] buildRows(final int w, final Vector items, final int rowNum) {
		
		if (items == null || items.isEmpty()) {
			return new TextLayout[rowNum];
		}
		
		final TextLayout wrapped = TextLayout.wrap(items, w);
		
		final TextLayout[] res = buildRows(w, items, rowNum + 1);
		
		res[rowNum] = wrapped;
		
		this.totalHeight += wrapped.getHeight();
		
		return res;
		
	}

	public final void setItems(final Vector items) {
		this.items = items;
		this.invalidate();
	}
	
	public final int getHeight(final int w) {
		
		// A zero width gives a height of 0 and builds nothing, so rows can still be null in paint.
		if (w == 0) return 0;
		
		if (this.rows == null) {
			/* 5 pixel border on the left and on the right. */
    		this.rows = this.buildRows(w - 
    				5 - 
    				5, 
    				this.items, 0);
    		
    		this.items = null;
    	}
		
		return this.totalHeight; 
	}
    
	public final void keyPressed(final int keyCode, final int gameAction) { }
	
	public final void paint(final Graphics g) {
		
		final int w = this.getBounds().getWidth();
		
		this.getHeight(w);
		
		if (this.rows == null) return;
		
		int y = 0, x = 5;
		
		int minY = g.getClipY(), 
			maxY = g.getClipHeight() + g.getClipY();
		
		TextLine[] rowItems;
		
    	for (int r = 0; r < this.rows.length && y < maxY; r++) {
    		
    		final TextLayout row = this.rows[r];
    		
    		// Rows wholly above the clip are skipped; the loop condition stops once y passes the
    		// clip bottom.
    		if (y + row.getHeight()  > minY) {
    			
    			rowItems = row.getLines();
	    		
	    		if (rowItems != null && rowItems.length > 0) {
	        		
	    			x = 5;
	        		
	        		if (w != 0) {
	            	for (int i = 0; i < rowItems.length; i++) {
	            		
	            		final TextLine ti = rowItems[i];
	            		
	            		ti.getFont().drawText(g, ti.getText(), x, y, 
	            				Graphics.LEFT | Graphics.TOP);
	            		
	            		// Lines of one row are drawn side by side, each advancing x by its width.
	            		x += ti.getTextWidth();
	            		
	            	}
	        		}
	            	
	    		}
    		
    		}
    		
    		y += row.getHeight();
    	}
    	
    	
	}
    
}
