/*
 * Draws a grid of two or three text columns from a flat list of cells stored row by row.
 * computeWidths sets each column to its widest cell plus 6 and records which columns hold numbers.
 * When the widths exceed the component width, paint narrows columns, preferring to cut non-numeric
 * ones, then draws grid lines and wraps each cell into its box. columns is set only by
 * autoDetectColumns, and getHeight and paint divide by it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SimpleContent extends Component {

	private Vector cells;
	private int columns;
	private int rows;
	private ExtFont font;
	/**
	 * Three slots whatever the column count; with two columns the third stays 0, so sumWidths is
	 * still correct.
	 */
	private int[] columnWidths = new int[3];
	/**
	 * Filled by computeWidths; paint compares it against exact combinations to choose which column
	 * to shrink.
	 */
	private int alignFlags = 0;
	
	public SimpleContent() {
		this.cells = new Vector();
		this.font = SkinManager.getInstance().getDefaultSkin().getFont((short) 406);
	}
	
	public final void addCell(String text) {
		this.cells.addElement(text);
	}
	
	public final void computeWidths() {
		this.columnWidths[0] = maxWidth(this.cells, 0, this.columns) + 6;
		this.columnWidths[1] = maxWidth(this.cells, 1, this.columns) + 6;
		if (this.columns == 3) {
			this.columnWidths[2] = maxWidth(this.cells, 2, this.columns) + 6;
		}
		
		// one flag per numeric column: 0x1, 0x10, 0x100
		if (isNumericColumn(this.cells, 0, this.columns) == true) {
			this.alignFlags |= 0x1;   	
		}
		if (isNumericColumn(this.cells, 1, this.columns) == true) {
			this.alignFlags |= 0x10;   	
		}
		if (this.columns == 3 && isNumericColumn(this.cells, 2, this.columns) == true) {
			this.alignFlags |= 0x100;   	
		}	
	}
	
	public final void autoDetectColumns() {
		if (this.columns == 0) { //'0' not set in constructor
			this.columns = cells.size();
		}
	}	
	
	public final int getHeight(int maxWidth) {
		final int lineHeight = this.font.getLineHeight() + 4; 
		if (this.rows == 0) {
			// Integer division: 7 cells in 3 columns give 2 rows. The result is one line taller
			// than the rows.
			this.rows = this.cells.size() / this.columns;
		}
		return (this.rows * lineHeight) + lineHeight;	
	}

	public final void paint(Graphics g) {

		if (this.rows == 0) {
			this.rows = this.cells.size() / this.columns;
		}

		int x = 0; 
		int y = 0;


		//adjust column width
		final int availableWidth = getBounds().getWidth() - 10;
		if (availableWidth < sumWidths(this.columnWidths)) {

			if (this.columns == 2) {
				
				// With one numeric column, the text column takes the shortfall: available 100,
				// widths 40 and 80, flag 0x1 makes column 1 100-40 = 60.
				if (this.alignFlags == 0x1) {
					this.columnWidths[1] = availableWidth - this.columnWidths[0];
				}
				else if (this.alignFlags == 0x10) {
					this.columnWidths[0] = availableWidth - this.columnWidths[1];					
				}
				else if (this.alignFlags == (0x1 | 0x10) || this.alignFlags == 0) {
					adjustColumn(0, 1, availableWidth);					
				}
			}			
			else if (this.columns == 3) {
				if (this.alignFlags == 0x1) {
					adjustColumn(1, 2, availableWidth - this.columnWidths[0]);					
				}
				else if (this.alignFlags == 0x10) {
					adjustColumn(0, 2,availableWidth - this.columnWidths[1]);					
				}
				else if (this.alignFlags == 0x100) {
					adjustColumn(0, 1,availableWidth - this.columnWidths[2]);					
				}
				else if (this.alignFlags == (0x1 | 0x10)) {
					// Two numeric columns keep their widths, and the text column gets what
					// remains.
					this.columnWidths[2] = availableWidth - this.columnWidths[0] - this.columnWidths[1];					
				}
				else if (this.alignFlags == (0x1 | 0x100)) {
					this.columnWidths[1] = availableWidth - this.columnWidths[0] - this.columnWidths[2];					
				}
				else if (this.alignFlags == (0x10 | 0x100)) {
					this.columnWidths[0] = availableWidth - this.columnWidths[1] - this.columnWidths[2];					
				}
				else if (this.alignFlags == (0x1 | 0x10 | 0x100) || this.alignFlags == 0) {
					// The narrowest column keeps its width and the wider of the other two is
					// shrunk; on ties the earlier branch wins.
					if (this.columnWidths[0] <= this.columnWidths[1] && this.columnWidths[0] <= this.columnWidths[2]) {
						adjustColumn(1, 2,availableWidth - this.columnWidths[0]);					
					}
					else if (this.columnWidths[1] <= this.columnWidths[0] && this.columnWidths[1] <= this.columnWidths[2]) {
						adjustColumn(0, 2,availableWidth - this.columnWidths[1]);					
					}
					else if (this.columnWidths[2] <= this.columnWidths[0] && this.columnWidths[2] <= this.columnWidths[1]) {
						adjustColumn(0, 1,availableWidth - this.columnWidths[2]);					
					}
					else {
						this.columnWidths[0] = availableWidth / 3;
						this.columnWidths[1] = availableWidth / 3;
						this.columnWidths[2] = availableWidth / 3;
					}
				}								
			}
		}

		int tableWidth;
		// On an exact fit, the right border is drawn one pixel further in.
		if ((tableWidth =  sumWidths(this.columnWidths)) == availableWidth) {
			tableWidth--;
		}

		// 8 in right-to-left mode and 4 otherwise, combined with 0x10 and passed to ExtFont as
		// drawing flags.
		final int padding = AppLauncher.isRightToLeft() ? 8 : 4;
		g.setColor(0);	
		g.translate(5, 0);
		g.drawLine(0, 0, tableWidth - 1, 0);


		for (int row = 0; row < this.rows; row++) {
			g.drawLine(x, y, x, y + this.font.getLineHeight() + 4);

			
			for (int j = 0; j < this.columns; j++) {
				
				final int index = row * this.columns + j;
				final int columnWidth = this.columnWidths[index % this.columns];
				final int cellHeight = this.font.getLineHeight();
				final int textWidth = columnWidth - 3;
                int textX = x + 3, textY = y + 2;
				final int flags = padding | 0x10;


				this.font.drawWrappedTextToRect(g, (String)(this.cells.elementAt(index)), textX, textY, textWidth, cellHeight, flags);
				x += columnWidth;
				g.drawLine(x, y, x, y + this.font.getLineHeight() + 4);
			}
			x = 0;
			g.drawLine(tableWidth, y, tableWidth, y + this.font.getLineHeight() + 4);
			y += this.font.getLineHeight() + 4;
			g.drawLine(0, y, tableWidth, y);
		}
	}

	private void adjustColumn(int col1, int col2, int availableWidth) {
		// Shrinks the wider column so the pair fills availableWidth: widths 30 and 70 with 90
		// available make the second 90-30 = 60.
		if (this.columnWidths[col1] < this.columnWidths[col2]) {
			this.columnWidths[col2] = availableWidth - this.columnWidths[col1];
		} else {
			this.columnWidths[col1] = availableWidth - this.columnWidths[col2];
		}   	
	}

	private static int maxWidth(Vector list, int columnIndex, int columns) {
		int max = 0;
		final ExtFont font = SkinManager.getInstance().getDefaultSkin().getFont((short) 406);
		for (int i = 0; i < list.size(); i++) {
			// A cell belongs to column i % columns because cells are stored row by row.
			if (i % columns != columnIndex) {
				continue;
			}
			final int width;
			if ((width = font.getFont().stringWidth((String)list.elementAt(i))) > max) {
				max = width;
			}
		}
		return max;
	}
	
	private static boolean isNumericColumn(Vector list, int columnIndex, int columns) {
		// A column counts as numeric when any one of its cells parses as a double.
		boolean isNumeric = false;
		for (int i = 0; i < list.size(); i++) {
			if (i % columns != columnIndex) continue;
			try {
				Double.parseDouble((String)list.elementAt(i));
				isNumeric = true;
			}
			catch (NumberFormatException nfe) {}
		}
		return isNumeric;
	}
	
	
	private static int sumWidths(final int[] array) {
		int sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		return sum;
	}

}
