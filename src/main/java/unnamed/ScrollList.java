/*
 * Keeps a vertical list of Items, lays them out, tracks one selected row and scrolls the content
 * by a pixel offset that is zero or negative. Key input in update and pointer input in onPress,
 * onMove and onDrag only record intent or move the selection. updateScroll then applies the
 * pointer state, keeps the selected row visible and clamps the offset, and paint shifts the items
 * by the committed lastOffset, clips each to the viewport and draws a scroll bar whose
 * measurements hitTest reuses. updateScroll does nothing before the first paint; a request made
 * earlier is replayed once painting starts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList extends Item {

    public Vector items;
    /**
     * The offset last committed by updateScroll and applied to items in paint. scrollBy changes
     * only scrollOffset, so the two can differ until the next update.
     */
    private int lastOffset;
    /**
     * The number of whole rows that fit, height / rowHeight rounded down; setHeight recomputes it.
     */
    public int pageSize;
    /**
     * Holds the index of the item under the last press, or a hitTest code: -1 nothing, -2 track
     * above the thumb, -3 track below it, -4 the thumb, -5 outside the bar on a disabled list that
     * shows one.
     */
    public int pressedIndex;
    public int selectedIndex;
    /**
     * Zero at the top and negative as the content moves up. Once the items fill a page,
     * updateScroll keeps it between -(items.size() - pageSize) * rowHeight and 0.
     */
    public int scrollOffset;
    public boolean wrapEnabled;
    public boolean locked;
    public boolean showOverlay;
    public boolean enabled;
    /** Flags of how the list is used: a popup menu, a box over the map that floats and can be dragged. */
    public boolean inert, menuMode, fitToItems, floating, draggable, scrollable;
    /**
     * When true, no scroll bar is drawn or hit-tested and paint does not shift items by the
     * offset.
     */
    private boolean hideScrollBar;
    /**
     * Set by the first paint; until then updateScroll returns at once.
     */
    private boolean painted;
    /**
     * Records a redraw requested before the first paint, so that paint can replay it.
     */
    private boolean pendingRelayout;
    /**
     * The squared distance from the press point at the last onDrag; a value under 16, meaning
     * under 4 px, counts as a tap.
     */
    private int dragDistSq;
    private int pressX;
    private int pressY;
    /**
     * The hitTest result at the last onDrag, or -1 until onDrag runs.
     */
    private int dragIndex;
    /**
     * The pointer y already applied to the offset. Its difference from currentY, the latest y from
     * onMove, is the drag still pending.
     */
    private int lastY;
    private int currentY;
    /**
     * lastOffset at the moment of the press, used as the base for a thumb drag.
     */
    private int offsetAtPress;
    private int scrollBarWidth;
    private int scrollBarHeight;
    /**
     * Thumb position and length within the track as of the last paint; hitTest reuses them.
     */
    private int thumbOffset;
    private int thumbLength;
    /**
     * The key posted when a selected item is tapped.
     */
    private int repeatKey;

    public ScrollList(boolean showScrollBar)
    {
        this(0, 0, 0, 0, showScrollBar);
    }

    public ScrollList(int left, int top, int width, int height, boolean showScrollBar)
    {
        super(left, top, width, height, null, null);
        dragDistSq = 0;
        repeatKey = Strings.KEY_REPEAT;
        items = new Vector();
        lastOffset = 0;
        scrollOffset = 0;
        dragIndex = -1;
        pressedIndex = -1;
        pendingRelayout = false;
        // With the zero-size constructor pageSize is 0 until setHeight runs.
        pageSize = this.height / rowHeight;
        hideScrollBar = showScrollBar;
        locked = false;
        selectedIndex = -1;
        showOverlay = false;
        inert = false;
        enabled = true;
        setCentered(true);
    }

    public final void onClose()
    {
    }

    /** A list fills the space its container leaves. */
    public final int layoutMode()
    {
        return 1;
    }

    public final boolean isSelectionValid()
    {
        return selectedIndex >= 0 && selectedIndex < items.size();
    }

    public final void update()
    {
        boolean redraw;
        int i;
        Item item;
        redraw = true;
        item = null;
        // The selected item is looked up only while focused, so the page keys can be left to a
        // text field.
        if(focused && selectedIndex >= 0)
            item = (Item)items.elementAt(selectedIndex);
        switch(Navigator.getKeyCode())
        {
        // Moving down: when no selectable row follows the selection, the list scrolls one row
        // instead. If clamping leaves the offset unchanged, the cursor moves and so wraps to the
        // first selectable row.
        case 6:
            i = scrollOffset;
            if(canMove(false))
            {
                scrollBy(false, false);
                updateScroll(false, false);
                if(scrollOffset == i)
                {
                    moveCursor(false, true, false);
                    refresh(true);
                    updateScroll(false, false);
                }
            } else
            {
                moveCursor(false, true, false);
            }
            break;

        case 56: // '8'
            // Page keys act only with more than two pages of items; with pageSize 5 that means at
            // least 11 items.
            if(items.size() > pageSize << 1)
            {
                if(item != null && item instanceof TextInputField)
                {
                    redraw = false;
                    break;
                }
                moveCursor(false, true, true);
            }
            break;

        case 50: // '2'
            if(items.size() > pageSize << 1)
            {
                if(item != null && item instanceof TextInputField)
                {
                    redraw = false;
                    break;
                }
                moveCursor(true, true, true);
            }
            break;

        // Mirrors the downward case, except that canMove(true) also requires the list to be
        // scrolled down already.
        case 1:
            i = scrollOffset;
            if(canMove(true))
            {
                scrollBy(true, false);
                updateScroll(false, false);
                if(scrollOffset == i)
                {
                    moveCursor(true, true, false);
                    refresh(true);
                    updateScroll(false, false);
                }
            } else
            {
                moveCursor(true, true, false);
            }
            break;

        default:
            redraw = false;
            break;
        }
        refresh(redraw);
    }

    /**
     * An enabled list snaps the selected row into view; a disabled one only re-clamps the offset.
     */
    private void refresh(boolean redraw)
    {
        if(enabled)
            updateScroll(redraw, true);
        else
            updateScroll(false, false);
    }

    public final void handleCommand(int command)
    {
        // Commands go only to the selected item and are dropped when nothing is selected.
        if(selectedIndex >= 0)
            ((Item)items.elementAt(selectedIndex)).handleCommand(command);
    }

    public final void navigate(boolean up)
    {
        moveCursor(up, false, false);
        updateScroll(true, true);
    }

    /**
     * Returns true only when the selection is not at that end of the list but no selectable item
     * lies beyond it, so the caller scrolls rather than moving the cursor.
     */
    private boolean canMove(boolean up)
    {
        boolean result;
        int i;
        result = false;
        if(enabled)
        {
            if(up)
            {
                if(selectedIndex > 0 && scrollOffset < 0)
                {
                    result = true;
                    for(i = selectedIndex - 1; i >= 0; i--)
                        if(((Item)items.elementAt(i)).isSelectable())
                            return false;

                }
            } else
            if(selectedIndex < items.size() - 1)
            {
                result = true;
                for(i = selectedIndex + 1; i < items.size(); i++)
                    if(((Item)items.elementAt(i)).isSelectable())
                        return false;

            }
        }
        return result;
    }

    /**
     * Picks the first item reporting isDefault, otherwise the first selectable one, then reruns
     * updateScroll so the choice is scrolled into view.
     */
    private void ensureSelection()
    {
        int i;
        if(enabled && selectedIndex < 0 && items.size() > 0)
        {
            for(i = 0; i < items.size(); i++)
                if(((Item)items.elementAt(i)).isDefault())
                {
                    selectedIndex = i;
                    break;
                }

            if(selectedIndex < 0)
            {
                i = 0;
                while(i < items.size()) 
                {
                    if(((Item)items.elementAt(i)).isSelectable())
                    {
                        selectedIndex = i;
                        break;
                    }
                    i++;
                }
            }
        }
        updateScroll(true, true);
    }

    private void moveCursor(boolean up, boolean activate, boolean byPage) {    	
        int startIndex;
        Item item;
        // Without a selected row, as in an empty list, the list scrolls instead.
        if(enabled && !locked && selectedIndex >= 0)
        {	
            Item oldItem = (Item)items.elementAt(selectedIndex);
            oldItem.setSelected(false);
            startIndex = selectedIndex;
            // Steps with wrap-around, skipping items that are not selectable. Wrapping up lands on
            // the last row with its offset, and wrapping down resets the offset to 0. By page, it
            // continues until it is pageSize - 1 rows away or back at the start: with pageSize 5,
            // moving down from 2 over selectable rows stops at 6.
            do {
                if(up) {
                    if(selectedIndex == 0) {
                            selectedIndex = items.size() - 1;
                            scrollOffset = -selectedIndex * rowHeight;
                    } else
                    {
                            selectedIndex--;
                    }
                } else if(selectedIndex == items.size() - 1) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                } else {
                	selectedIndex++;
                }
                item = (Item)items.elementAt(selectedIndex);
            } while(!item.isSelectable() || byPage && Math.abs(selectedIndex - startIndex) < pageSize - 1 && (selectedIndex != startIndex));

            Math.abs(startIndex - selectedIndex);
            // The old item was deselected before the loop; activate is passed on to the new one.
            item.setSelected(true, activate);
        } else
        {
            scrollBy(up, byPage);
        }
    }

    public final void refreshLayout()
    {
        // Re-clamps the offset without scrolling to the selection.
        updateScroll(false, false);
    }

    private void scrollBy(boolean up, boolean byPage)
    {
        // Moving up raises the offset, which moves the content down; clamping happens later, in
        // updateScroll.
        int amount = byPage ? pageSize * rowHeight : rowHeight;
        
        if(up)
            scrollOffset += amount;
        else
            scrollOffset -= amount;
    }

    private void updateScroll(boolean shouldRedraw, boolean resetScroll)
    {
        int shiftAmount;
        Item selectedItem;
        int y;
        // Item positions are only relied on after the first paint, so any earlier redraw request
        // is saved in pendingRelayout.
        if(!painted)
        {
            if(shouldRedraw)
                pendingRelayout = true;
            return;
        }
        selectedItem = null;
        if(focused && selectedIndex >= 0)
        {
            // Pointer state is consumed only while the list is focused and has a selection.
            if(Navigator.pointerEnabled)
                if(pressedIndex >= 0)
                {
                    // move the selection to the pressed item
                    int index = pressedIndex;
                    if(enabled)
                    {
                        Item current = selectedIndex >= 0 ? (Item)items.elementAt(selectedIndex) : null;
                        Item target;
                        // A pressed selectable item takes the selection. When the list is locked,
                        // the previous item is not deselected.
                        if((target = (Item)items.elementAt(index)).isSelectable())
                        {
                            if(!locked && current != null)
                                current.setSelected(false);
                            selectedIndex = index;
                            target.setSelected(true);
                        }
                    }
                    if(dragIndex >= 0)
                    {
                        // A press and a later drag on the same selected, non-fixed item within 4
                        // px count as a tap and post repeatKey. Both indices are then cleared so
                        // the tap fires only once.
                        if(pressedIndex == dragIndex && dragDistSq < 16 && selectedIndex == pressedIndex && !((Item)items.elementAt(selectedIndex)).isFixed())
                            Navigator.postKey(repeatKey);
                        dragIndex = -1;
                        pressedIndex = -1;
                    }
                } else
                if(pressedIndex == -2)
                {
                    // A press on the track above the thumb scrolls up one row; a press below it
                    // scrolls down one row.
                    scrollOffset += rowHeight;
                    dragIndex = -1;
                    pressedIndex = -1;
                } else
                if(pressedIndex == -3)
                {
                    scrollOffset -= rowHeight;
                    dragIndex = -1;
                    pressedIndex = -1;
                } else
                if(pressedIndex == -4 && lastY != currentY)
                {
                    // Maps the pointer's vertical travel on the thumb to a list offset by the
                    // ratio of total content height to visible height; with 20 items, rowHeight 20 and
                    // height 100, a 10 px drag moves the content by 10*20*20/100 = 40 px.
                    int dragOffset = ((currentY - lastY) * items.size() * rowHeight) / height;
                    // The offset is rebuilt from offsetAtPress each time, so repeated updates
                    // during one drag do not add up.
                    scrollOffset = offsetAtPress - dragOffset;
                    lastOffset = scrollOffset;
                }
            selectedItem = (Item)items.elementAt(selectedIndex);
            selectedItem.update();
        }
        // The offset is only adjusted and clamped once the items fill at least a page.
        if(items.size() >= pageSize)
        {
            if(Navigator.pointerEnabled && pressedIndex != -4)
            {
                // The content follows the pointer one to one: moving it 30 px down raises the
                // offset by 30.
                scrollOffset += currentY - lastY;
                lastY = currentY;
                lastOffset = scrollOffset;
            }
            if(shouldRedraw && enabled && selectedItem != null)
            {
                // y is the shift not yet applied to the items, which still sit at lastOffset, so
                // this tests where the selected row will end up.
                y = scrollOffset - lastOffset;
                if(focused && selectedItem.getY() + y < this.y)
                {
                    if(resetScroll)
                        scrollOffset = -selectedIndex * rowHeight;
                    else
                        scrollOffset += rowHeight;
                } else
                if(focused && (selectedItem.getY() + y) + selectedItem.getHeight() > this.y + height)
                    if(resetScroll)
                        scrollOffset = -(selectedIndex + 1) * rowHeight + height;
                    else
                        scrollOffset -= rowHeight;
            }
            if(scrollOffset > 0)
            {
                scrollOffset = 0;
                lastOffset = 0;
            }
            // Lowest allowed offset, reached when the last page is aligned to the bottom; with 12
            // items and pageSize 5 it is -7*rowHeight.
            shiftAmount = -(items.size() - pageSize) * rowHeight;
            if(scrollOffset < shiftAmount)
            {
                scrollOffset = shiftAmount;
                lastOffset = shiftAmount;
            }
            lastOffset = scrollOffset;
        }
    }

    public final void paint(Graphics graphics)
    {
        int shiftY;
        for(int i = 0; i < items.size(); i++)
        {
            Item item;
            if((item = (Item)items.elementAt(i)) != null)
            {
                if(!hideScrollBar)
                    item.setOffset(lastOffset);
                
                // Only items overlapping the viewport are painted, each clipped to both its own
                // bounds and the list's.
                if(((shiftY = item.getY()) + item.getHeight()) > y && shiftY < y + height)
                {
                	graphics.setClip(x, y, width, height);
                	graphics.clipRect(item.x, item.y, item.width, item.height);
                	item.paint(graphics);
                } 
            }
        }
        graphics.setClip(x, y, width, height);
        paintFrame(graphics);

        if(showOverlay)
            paintFrame(graphics);
        // An empty list shows a fixed message box over its area.
        if(items.size() == 0)
            ImageCache.drawMessageBox(graphics, "Подождите", getX(), getY(), getWidth(), getHeight());
        if(!hideScrollBar && items.size() > pageSize)
        {
            Image background;
            background = ImageCache.loadImage(2);
            Image scrollBarImgcontent = ImageCache.loadImage(3);
            if(background != null && scrollBarImgcontent != null)
            {
                scrollBarWidth = background.getWidth();
                scrollBarHeight = background.getHeight();
                // Thumb position and length are the visible fraction of the content scaled to the
                // track height; the length is computed in 1/32 px fixed point with +16 for
                // rounding. With height 100, 20 items and rowHeight 20: length = (100*100*32/400 + 16)
                // >> 5 = 25.
                thumbOffset = (-(lastOffset * height)) / (items.size() * rowHeight);
                thumbLength = ((((height * height) << 5) / (items.size() * rowHeight)) + 16) >> 5;
                shiftY = y;
                // The track image is tiled down the right edge, with the last tile cut to end at
                // the list bottom; the thumb is tiled the same way over its own span.
                while(shiftY < y + height) 
                {
                    graphics.drawRegion(background, 0, 0, scrollBarWidth, shiftY + scrollBarHeight >= y + height ? y + height - shiftY : scrollBarHeight, 0, getX() + width - scrollBarWidth, shiftY, Graphics.TOP | Graphics.LEFT);
                	shiftY += scrollBarHeight;
                }
                shiftY = y + thumbOffset;
                while(shiftY < (y + thumbOffset) + thumbLength) 
                {
                	graphics.drawRegion(scrollBarImgcontent, 0, 0, scrollBarWidth, shiftY + scrollBarHeight >= (y + thumbOffset) + thumbLength ? (y + thumbOffset) + thumbLength - shiftY : scrollBarHeight, 0, getX() + width - scrollBarWidth, shiftY, Graphics.TOP | Graphics.LEFT);
                	shiftY += scrollBarHeight;
                }
            }
        }
        // The first paint enables updateScroll and replays any request it had to skip.
        if(!painted)
        {
            painted = true;
            if(pendingRelayout)
                updateScroll(true, true);
        }
    }
    
    public final void addItem(Item item)
    {
        // insertItem appends in every case; the index only reaches the item through setIndex. A
        // nested ScrollList is laid out at once.
        insertItem(item, 0);
    }

    public final void insertItem(Item item, int index)
    {
        if(item != null)
        {
            item.setParent(this);
            item.setIndex(index);
            items.addElement(item);
            if(item instanceof ScrollList)
                ((ScrollList)item).layoutItems();
        }
    }

    public static int getScrollBarWidth()
    {
        Image image = ImageCache.loadImage(2);
        // Falls back to 5 px when image 2 cannot be loaded.
        if(image == null) return 5;
        return image.getWidth();
    }

    /**
     * Mode 0 items stack down from the top and mode 2 items stack up from the bottom, each with a
     * height of rowHeight; mode 1 items share what space remains equally, and any leftover from the
     * integer division stays unused.
     */
    public final void layoutItems()
    {
        int fixedTop;
        int fixedBottom;
        int cntCenter;
        Item item;
        fixedTop = y;
        fixedBottom = y + height;
        cntCenter = 0;
        for(int k = 0; k < items.size(); k++)
        {
            item = (Item)items.elementAt(k);
            // Every item is re-parented and given the list's x and width.
            item.setParent(this);
            item.setX(x);
            item.setWidth(width);
            if(item.layoutMode() == 0)
            {
                item.setY(fixedTop);
                item.setHeight(rowHeight);
                fixedTop += item.getHeight();
            } else
            if(item.layoutMode() == 2)
            {
                item.setY(fixedBottom - rowHeight);
                item.setHeight(rowHeight);
                fixedBottom -= item.getHeight();
            } else
            if(item.layoutMode() == 1)
                cntCenter++;
        }

        if(cntCenter > 0)
        {
            int pos = fixedTop;
            int step = (fixedBottom - fixedTop) / cntCenter;
            for(int l = 0; l < items.size(); l++)
            {
                item = (Item)items.elementAt(l);
                if(item.layoutMode() == 1)
                {
                    item.setY(pos);
                    item.setHeight(step);
                    pos += step;
                }
                // Nested lists are laid out again here, and only when at least one item uses mode
                // 1.
                if(item instanceof ScrollList)
                    ((ScrollList)item).layoutItems();
            }

        }
        // While a scroll bar shows, every item is narrowed by its width.
        if(!hideScrollBar && items.size() > pageSize)
        {
            for(int k = 0; k < items.size(); k++)
            {
                Item scrollItem = (Item)items.elementAt(k);
                int scrollBarWidth = getScrollBarWidth();
                
                scrollItem.setWidth(width - scrollBarWidth);
            }

        }
        // Layout ends by choosing a default selection when none exists.
        ensureSelection();
    }

    public final void selectIndex(int index)
    {
        selectItem(index, true);
    }

    public final void selectItem(int index, boolean activate)
    {
        // Out-of-range indices are ignored, and the scroll is adjusted only when the bar is shown.
        if(index >= 0 && items.size() > index)
        {
            if(!locked && selectedIndex >= 0 && items != null)
                ((Item)items.elementAt(selectedIndex)).setSelected(false);
            selectedIndex = index;
            ((Item)items.elementAt(selectedIndex)).setSelected(true, activate);
            if(!hideScrollBar && items.size() > pageSize)
                updateScroll(true, true);
        }
    }

    public final void setHeight(int height)
    {
        this.height = height;
        // Because pageSize follows the new height, a list built with zero size gets a page once it
        // is sized.
        pageSize = this.height / rowHeight;
    }

    public final void setSelected(boolean focus)
    {
        if(enabled)
        {
            ensureSelection();
            focused = focus;
            // Losing focus deselects every item unless the list is locked; gaining focus
            // highlights the current selection.
            if(!focused)
            {
                if(!locked)
                {
                    Enumeration elems = items.elements();
                    while(elems.hasMoreElements())
                        ((Item)elems.nextElement()).setSelected(false);
                }
            } else
            if(selectedIndex >= 0 && items.size() > selectedIndex)
                ((Item)items.elementAt(selectedIndex)).setSelected(true);
        } else
        {
            focused = focus;
        }
    }

    private int hitTest(int x, int y)
    {
        int size;
        if(!hideScrollBar && items.size() > pageSize)
        {
            // Scroll bar zones come first: a strip scrollBarWidth + 4 px wide at the right edge, 2
            // px more when the list is wider than 350, split at the thumb. A disabled list returns
            // -5 for any point outside the strip, so its items cannot be hit.
            int offset = scrollBarWidth + 4;
            if(getWidth() > 350)
                offset += 2;
            if(CharUtil.inRect(x, y, getX() + width - offset, this.y, getX() + width, this.y + thumbOffset))
                return -2;
            if(CharUtil.inRect(x, y, getX() + width - offset, this.y + thumbOffset, getX() + width, (this.y + thumbOffset) + thumbLength))
                return -4;
            if(CharUtil.inRect(x, y, getX() + width - offset, (this.y + thumbOffset) + thumbLength, getX() + width, this.y + height))
                return -3;
            if(!enabled)
                return -5;
        }

        size = items.size();
        // Otherwise the first selectable item containing the point wins, or -1 if none does.
        for(int idx = 0; idx < size; idx++)
        {
            Item item;
            if((item = (Item)items.elementAt(idx)).isSelectable() && item.contains(x, y))
                return idx;
        }

        return -1;
    }

    public final void onPress(int x, int y)
    {
        // Resets the drag state and snapshots the offset for a thumb drag; only an item that was
        // hit is told of the press.
        pressedIndex = hitTest(x, y);
        dragIndex = -1;
        dragDistSq = 0;
        pressX = x;
        pressY = y;
        lastY = y;
        currentY = y;
        offsetAtPress = lastOffset;
        if(pressedIndex >= 0)
            ((Item)items.elementAt(pressedIndex)).onPress(x, y);
    }

    public final void onDrag(int x, int y)
    {
        int dx = pressX - x;
        int dy = pressY - y;
        dragDistSq = dx * dx + dy * dy;
        
        dragIndex = hitTest(x, y);
        if(pressedIndex >= 0)
            ((Item)items.elementAt(pressedIndex)).onDrag(x, y);
        // Leaving the thumb clears the press and aligns lastY with currentY, so the next
        // updateScroll sees no pending movement.
        if(pressedIndex == -4)
        {
            lastY = currentY;
            pressedIndex = -1;
        }
    }

    public final void onMove(int x, int y)
    {
        // Only records the y position; the scroll itself happens in the next updateScroll.
        currentY = y;
        if(pressedIndex >= 0)
            ((Item)items.elementAt(pressedIndex)).onMove(x, y);
    }
}
