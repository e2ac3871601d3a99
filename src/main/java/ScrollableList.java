/*
 * Renders a vertically scrolling list through a fixed number of painter slots, each showing
 * whichever item index the current scroll offset maps to it. setCount builds the slots, move
 * changes the selection with wraparound, and layout recomputes the scroll offset and reassigns
 * slot indexes. Subclasses supply the item count, the painting of one item and the moveTo reaction
 * to navigation keys. paintCell is a static helper that draws one row with an icon, an optional
 * overlay, tree connector lines, a title and a subtitle, mirroring its layout for right-to-left
 * display.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollableList extends Container {
    /**
     * Becomes true only at the end of move; while it is false, ensureSelected calls moveTo(0).
     * setCount, setSelected and invalidate set it back to false.
     */
    private boolean dirty = false;
    private ItemPainter[] slots;
    private int scrollOffset = 0;
    private int selected = 0;
    private int count;
    private boolean changed = false;
    /**
     * Shared by all lists; holds the last highlight image that paintCell fetched from a skin.
     */
    private static BitmapImage cachedImage;

    /**
     * A count of zero is rejected, and repeating the current count keeps the existing slots.
     * Otherwise every child is removed and one painter per slot is added with empty bounds, which
     * updateSlots fills in later.
     */
    public void setCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException();
        } else if (this.count != count) {
            this.count = count;
            this.removeAllChildren();
            this.slots = new ItemPainter[count];

            for(int i = 0; i < count; ++i) {
                ItemPainter painter;
                (painter = new ItemPainter(this)).setBounds(new Bounds());
                this.addChild(painter, false);
                this.slots[i] = painter;
            }

            this.dirty = false;
        }
    }

    public final int getCount() {
        return this.count;
    }

    public final void markChanged(boolean value) {
        this.changed = true;
    }

    protected final boolean isChanged() {
        return this.changed;
    }

    /**
     * Ignored while the list is empty. The index is stored as given; move clamps it later.
     */
    public final void setSelected(int index) {
        if (this.getItemCount() == 0) {
            return;
        }

        this.selected = index;
        this.dirty = false;
    }

    public final int getSelected() {
        this.ensureSelected();
        return this.selected;
    }

    protected final void ensureSelected() {
        if (!this.dirty) {
            this.moveTo(0);
        }

    }

    protected final void invalidate() {
        this.dirty = false;
    }

    public abstract void paintItem(Graphics g, SkinTable skin, int index, boolean selected, int width, int height);

    /**
     * Only game actions 1 and 6 reach moveTo; move treats 1 as a step back and 6 as a step
     * forward.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        switch(gameAction) {
            case 1:
            case 6:
                this.moveTo(gameAction);
                return;
            default:
        }
    }

    public abstract void moveTo(int action);

    public static void paintCell(Graphics g, SkinTable skin, boolean highlighted, int width, int height, BitmapImage icon, BitmapImage overlay, String title, String subtitle, boolean treeMode, boolean nested, int parentLines, Object background, int style, int branchLines, boolean dimmed) {
        // Only nested rows in tree mode are shifted, by the skin integer under key 121, with 0 as
        // the fallback.
        int indent = treeMode && nested ? skin.getInt((short) 121, 0) : 0;
        int fillColor = 0;
        Object image = background;
        if (fillColor != 0) {
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
        }

        if (highlighted) {
            // With no background given, a highlighted row uses the skin image under key 220. If
            // the skin returns no image, the row is filled with the color under key 104 instead,
            // provided that value is an Integer.
            if (image == null) {
                image = new Short((short) 220);
            }

            if (image != null) {
                cachedImage = skin.getImage(image, width, height, (short) 1);
            }

            if (cachedImage != null) {
                cachedImage.drawAt(g, 0, 0);
            } else {
                Object color;
                if ((color = skin.get((short) 104)) instanceof Integer) {
                    g.setColor(((Integer)color).intValue());
                    g.fillRect(0, 0, width, height);
                }
            }
        }

        g.setColor(0);
        int leftInset = 0;
        int rightInset = 0;
        int padding = treeMode ? 1 : 2;
        int iconSize;
        // The icon takes the skin size under key 102 (default 32 in tree mode, 42 otherwise),
        // capped to fit the row after padding on both sides. Example: height 40 outside tree mode
        // gives padding 2, size min(42, 36) = 36 and a reserved area of 40, which goes on the left
        // for left-to-right and on the right otherwise.
        int iconArea = (iconSize = Math.min(skin.getInt((short) 102, treeMode ? 32 : 42), height - padding * 2)) + padding * 2;
        if (AppLauncher.isLeftToRight()) {
            leftInset = iconArea + 0;
        } else {
            rightInset = iconArea + 0;
        }

        int halfArea = iconArea / 2;
        // The icon is centered in its reserved area and pushed inward by the tree indent.
        int iconX = AppLauncher.isLeftToRight() ? halfArea + indent : width - halfArea - indent;
        int iconY = height / 2;
        if (treeMode) {
            // tree connector lines
            g.setColor(4034880);
            int lineX = AppLauncher.isLeftToRight() ? 8 : width - 8;
            // Bit 0x10 of branchLines draws a two-pixel vertical line from the row's middle to its
            // bottom, 8 pixels from the leading edge. Bit 0x100 draws a two-pixel horizontal
            // connector from that line to the icon center.
            if ((branchLines & 0x10) == 16) {
                g.drawLine(lineX, iconY, lineX, height);
                int lineX2 = AppLauncher.isLeftToRight() ? lineX - 1 : lineX + 1;
                g.drawLine(lineX2, iconY, lineX2, height);
            }

            if ((branchLines & 0x100) == 256) {
                g.drawLine(lineX, height / 2, iconX, height / 2);
                g.drawLine(lineX, height / 2 + 1, iconX, height / 2 + 1);
            }

            // parentLines draws nothing unless bit 0x100 is set; with it set, bit 1 adds the upper
            // half and bit 0x10 the lower half of the same vertical line.
            if ((parentLines & 0x100) == 256) {
                int lineX2 = AppLauncher.isLeftToRight() ? lineX - 1 : lineX + 1;
                if ((parentLines & 1) == 1) {
                    g.drawLine(lineX, 0, lineX, height / 2);
                    g.drawLine(lineX2, 0, lineX2, height / 2);
                }

                if ((parentLines & 0x10) == 16) {
                    g.drawLine(lineX, height / 2, lineX, height);
                    g.drawLine(lineX2, height / 2, lineX2, height);
                }
            }
        }

        if (icon != null || overlay != null) {
            BitmapImage scaled;
            if (icon != null && (scaled = ImageScaler.scale(icon, iconSize, iconSize)) != null) {
                scaled.drawAnchored(g, iconX, iconY, 3);
            }

            BitmapImage scaledOverlay;
            // The overlay is scaled to a quarter of the icon size and anchored with 24, the sum of
            // the Graphics TOP and RIGHT values, near the icon's upper left.
            if (overlay != null && (scaledOverlay = ImageScaler.scale(overlay, iconSize / 4, iconSize / 4)) != null) {
                scaledOverlay.drawAnchored(g, iconX - iconSize / 5, iconY - iconSize / 2, 24);
            }
        }

        g.setColor(0);
        ExtFont titleFont = skin.getFont(highlighted ? (short) 404 : (short) 402);
        ExtFont subtitleFont = skin.getFont(highlighted ? (short) 405 : (short) 403);
        int gap;
        int titleY;
        // With a subtitle, the free height is split into three equal gaps: above the title,
        // between title and subtitle, and below. Example: height 60 with line heights 16 and 14
        // gives gap 10, the title at y 10 and the subtitle at 2*10+16 = 36.
        if (subtitle != null) {
            titleY = gap = (height - titleFont.getLineHeight() - subtitleFont.getLineHeight()) / 3;
        } else {
            // Without a subtitle, the gaps are sized for two title lines. Example: height 60 with
            // line height 16 gives gap 9 and titleY 60-18-32 = 10.
            gap = (height - 2 * titleFont.getLineHeight()) / 3;
            titleY = height - gap * 2 - 2 * titleFont.getLineHeight();
        }

        // When AppLauncher.hasNoTreeIndent is true, the text starts 4 pixels past the icon area;
        // otherwise it is offset by the tree indent, which is zero outside nested tree rows.
        int textX = AppLauncher.hasNoTreeIndent() ? (AppLauncher.isRightToLeft() ? width - rightInset - 4 : leftInset + 4) : (AppLauncher.isRightToLeft() ? width - rightInset - indent : leftInset + indent);
        // Width is reduced by the icon area on its side and by the tree indent; the title and
        // subtitle are truncated or wrapped to this width.
        int textWidth = width - leftInset - rightInset - indent;
        // 4 and 8 are the Graphics LEFT and RIGHT anchors; they are combined below with TOP
        // (0x10).
        int align = AppLauncher.isRightToLeft() ? 8 : 4;
        if (title != null) {
            if (dimmed) {
                titleFont.setColor(10592673);
            }

            // An empty subtitle counts as absent here, so the title may wrap, although the gap
            // above was computed with the subtitle's line height.
            if (subtitle != null && !subtitle.equals("")) {
                titleFont.drawText(g, Utils.truncateToWidth(title, titleFont.getFont(), textWidth), textX, titleY, 0x10 | align);
            } else {
                Vector lines;
                // The title wraps to at most two lines; a title that fits on one line is centered
                // vertically instead of being placed at titleY.
                if ((lines = titleFont.wrapText(title, textWidth, 2)).size() > 1) {
                    titleFont.drawText(g, (String)lines.elementAt(0), textX, titleY, 0x10 | align);
                    titleFont.drawText(g, (String)lines.elementAt(1), textX, titleY + titleFont.getLineHeight() + gap, 0x10 | align);
                } else {
                    int centerY = (height - titleFont.getLineHeight()) / 2;
                    titleFont.drawText(g, (String)lines.elementAt(0), textX, centerY, 0x10 | align);
                }
            }

            // Resets the skin font to black after a dimmed title, so that color does not carry
            // over to the next text drawn with it.
            titleFont.setColor(0);
        }

        if (subtitle != null) {
            subtitleFont.drawText(g, Utils.truncateToWidth(subtitle, subtitleFont.getFont(), textWidth), textX, (gap << 1) + titleFont.getLineHeight(), 0x10 | align);
        }

    }

    /**
     * An empty list just resets the selection. Action 0 keeps the index, 1 steps back and 6
     * forward; any other action returns without a relayout. Stepping past either end wraps around:
     * with 5 items, 4 plus 1 becomes 0 and 0 minus 1 becomes 4, while action 0 resets an
     * out-of-range index to 0.
     */
    public final void move(int action, boolean value) {
        int itemCount;
        if ((itemCount = this.getItemCount()) == 0) {
            this.selected = 0;
        } else {
            int step = 0;
            switch(action) {
                case 0:
                    break;
                case 1:
                    step = -1;
                    break;
                case 6:
                    step = 1;
                    break;
                default:
                    return;
            }

            this.selected += step;
            if (this.selected < 0) {
                if (step == 0) {
                    this.selected = 0;
                } else {
                    this.selected = itemCount - 1;
                }
            } else if (this.selected >= itemCount) {
                this.selected = 0;
            }

            if (this.selected >= itemCount) {
                if (step != 1 && step == 0) {
                    this.selected = 0;
                } else {
                    this.selected = itemCount - 1;
                }
            }
        }

        // Setting dirty after the layout stops ensureSelected from forcing moveTo(0) again.
        this.layout();
        this.dirty = true;
    }

    /**
     * Stacks the slots top to bottom from y = 0, so slot i starts at i * slotHeight.
     */
    protected final void updateSlots(int x, int slotHeight, int width) {
        for(int i = 0; i < this.count; ++i) {
            this.slots[i].getBounds().set(x, i * slotHeight, width, slotHeight);
        }

    }

    /**
     * The offset keeps one row of lookahead when the selection reaches the last or first visible
     * slot. Example with 4 slots and 10 items: selecting 3 while the offset is 0 moves the offset
     * to 1, selecting the last item 9 gives offset 6, and selecting 2 while the offset is 2 gives
     * offset 1.
     */
    protected void layout() {
        int itemCount = this.getItemCount();
        int slotCount = this.count;
        int visible;
        if (itemCount > 0) {
            visible = Math.min(slotCount, itemCount);
            if (itemCount > visible) {
                if (this.selected == itemCount - 1) {
                    this.scrollOffset = this.selected - visible + 1;
                } else if (this.selected == this.scrollOffset + visible - 1) {
                    this.scrollOffset = this.selected - visible + 2;
                } else if (this.selected == 0) {
                    this.scrollOffset = 0;
                } else if (this.selected == this.scrollOffset) {
                    this.scrollOffset = this.selected - 1;
                }

                // Pulls the window back over the selection if it still lies outside, for instance
                // after setSelected jumped far.
                if (this.selected < this.scrollOffset) {
                    this.scrollOffset = this.selected;
                } else if (this.selected >= this.scrollOffset + visible) {
                    this.scrollOffset = this.selected - (this.count - 1);
                }
            } else {
                this.scrollOffset = 0;
            }

            if (ScrollBar.getInstance() != null) {
                // Passes the selected index and the item count.
                ScrollBar.getInstance().setRange(this.selected, itemCount - 1 + 1);
            }
        }

        for(int i = 0; i < slotCount; ++i) {
            int index;
            // Slots past the last item get index -1.
            if ((index = this.scrollOffset + i) >= itemCount) {
                this.slots[i].setIndex(-1);
            } else {
                this.slots[i].setIndex(index);
            }
        }

    }

    public abstract int getItemCount();
}
