/*
 * Supplies the box model, lazy layout, painting and command handling shared by UI items. A
 * subclass reports its minimum and preferred content size in initContent and draws in
 * paintContent; everything else is done here. Size getters and paint call ensureLayout, which runs
 * layout once until invalidate clears the laid-out flag on this item and its ancestors. layout
 * clamps the sizes to the width and height caps, decides on scrollbars and caches the results.
 * Attaching pushes the item's commands to its host screen and detaching removes them, while
 * commands, key presses and change events each go to one optional listener.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseItem {
    /**
     * True once layout has run for the current inputs. invalidate clears it, and every size getter
     * and paint call ensureLayout while it is false.
     */
    private boolean laidOut = false;
    /**
     * Set only while ensureLayout runs. A getter reached again from inside initContent then
     * returns the current field values instead of starting a nested layout.
     */
    private boolean laying = false;
    /**
     * Static, so it is shared by every item of every subclass. It maps the string key built in
     * layout to the computed Constraints, and all access synchronizes on the table itself.
     */
    private static final Hashtable layoutCache = new Hashtable();
    public LayoutStyle style;
    /**
     * The style to restore on detach while a focused style is shown; null when there is nothing to
     * restore.
     */
    private LayoutStyle savedStyle;
    private BaseScreen host;
    private String label;
    private BaseItem parent;
    private boolean attached;
    private boolean selectable;
    /**
     * Despite the names, right and bottom hold the outer width and height, margins included, not
     * coordinates.
     */
    private int right;
    private int bottom;
    private int maxWidth;
    private int maxHeight;
    /**
     * Box size without margins: the area that background and border are painted into, never below
     * 0 after a full layout.
     */
    private int width;
    private int height;
    /**
     * Area left for content after the style's totalWidth/totalHeight and any shown scrollbar are
     * taken off.
     */
    private int contentWidth;
    private int contentHeight;
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Content-size inputs. layout zeroes them, initContent fills them and layout then clamps the
     * preferred values. Getters add the style's totalWidth/totalHeight on top.
     */
    public int minX;
    public int minY;
    public int prefWidth;
    public int prefHeight;
    /**
     * Added to the content origin when painting, and passed to the scrollbars as their position.
     */
    public int contentInsetX;
    public int contentInsetY;
    /**
     * Read by child items in getAbsoluteBounds as an extra shift between this item's content and
     * the child.
     */
    public int gapX;
    public int gapY;
    /**
     * Turns on the scrollbar logic in layout and paint. When true, ensureLayout runs layout twice.
     */
    private boolean hasAuxParts;
    private boolean vScrollbarShown;
    private boolean hScrollbarShown;
    /**
     * Second width cap; getEffectiveMaxWidth uses the smaller of this and maxWidth.
     */
    private int widthLimit;
    /**
     * Position of this item inside its parent, used by getBounds and getAbsoluteBounds.
     */
    public int offsetX;
    public int offsetY;
    private CommandHandler commandListener;
    /**
     * Parallel lists: the image at index i belongs to the command at index i. Both are changed
     * only under the commands lock.
     */
    private final Vector commands;
    private final Vector commandImages;
    /**
     * Index into commands of the default command, or -1 for none.
     */
    private int defaultCommandIndex;
    private ItemCallback changeListener;
    private KeyHandler keyHandler;
    private int index;
    private ItemFilter filter;

    /**
     * The returned name selects the style in the no-argument constructor. That call runs before
     * subclass field initializers, so overrides must return a value that does not read subclass
     * fields.
     */
    public abstract String getTypeName();

    /**
     * Must set minX, minY, prefWidth and prefHeight, which layout has zeroed just before. Anything
     * thrown is logged and those sizes are zeroed again.
     */
    public abstract void initContent();

    /**
     * x and y already include contentInsetX/Y, and the clip is set to the content area.
     */
    public abstract void paintContent(int x, int y, Graphics g);

    public BaseItem() {
        this.style = null;
        this.savedStyle = null;
        this.host = null;
        this.parent = null;
        this.label = null;
        this.attached = false;
        this.selectable = true;
        this.right = 0;
        this.bottom = 0;
        this.maxWidth = Integer.MAX_VALUE;
        this.maxHeight = Integer.MAX_VALUE;
        this.width = 0;
        this.height = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.layoutWidth = 0;
        this.layoutHeight = 0;
        this.minX = 0;
        this.minY = 0;
        this.prefWidth = 0;
        this.prefHeight = 0;
        this.contentInsetX = 0;
        this.contentInsetY = 0;
        this.gapX = 0;
        this.gapY = 0;
        this.hasAuxParts = false;
        this.vScrollbarShown = false;
        this.hScrollbarShown = false;
        this.widthLimit = Integer.MAX_VALUE;
        this.offsetX = 0;
        this.offsetY = 0;
        this.commandListener = null;
        this.commands = new Vector(5, 5);
        this.commandImages = new Vector(5, 5);
        this.defaultCommandIndex = -1;
        this.changeListener = null;
        this.keyHandler = null;
        this.index = 0;
        this.filter = null;
        // Looks up the style named by getTypeName; setStyle then falls back to "default" if the
        // lookup gives null.
        setStyle(StyleSheetLoader.getStyle(getTypeName()));
    }

    /**
     * A null style falls back to "default" through setStyle.
     */
    public BaseItem(LayoutStyle style) {
        this.style = null;
        this.savedStyle = null;
        this.host = null;
        this.parent = null;
        this.label = null;
        this.attached = false;
        this.selectable = true;
        this.right = 0;
        this.bottom = 0;
        this.maxWidth = Integer.MAX_VALUE;
        this.maxHeight = Integer.MAX_VALUE;
        this.width = 0;
        this.height = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.layoutWidth = 0;
        this.layoutHeight = 0;
        this.minX = 0;
        this.minY = 0;
        this.prefWidth = 0;
        this.prefHeight = 0;
        this.contentInsetX = 0;
        this.contentInsetY = 0;
        this.gapX = 0;
        this.gapY = 0;
        this.hasAuxParts = false;
        this.vScrollbarShown = false;
        this.hScrollbarShown = false;
        this.widthLimit = Integer.MAX_VALUE;
        this.offsetX = 0;
        this.offsetY = 0;
        this.commandListener = null;
        this.commands = new Vector(5, 5);
        this.commandImages = new Vector(5, 5);
        this.defaultCommandIndex = -1;
        this.changeListener = null;
        this.keyHandler = null;
        this.index = 0;
        this.filter = null;
        setStyle(style);
    }

    /**
     * Sizes this item. Content sizes come from initContent, then scrollbars are decided, then the
     * chosen layout size is wrapped in the style's totalWidth/totalHeight and clamped to the caps.
     * The outer, box and content sizes are derived from that, and all of it is cached.
     */
    private void layout() {
        this.prefHeight = 0;
        this.prefWidth = 0;
        this.minY = 0;
        this.minX = 0;
        try {
            // Runs before the cache lookup, because the content sizes it reports are part of the
            // key.
            initContent();
        } catch (Throwable e) {
            this.prefHeight = 0;
            this.prefWidth = 0;
            this.minY = 0;
            this.minX = 0;
            StyleSheetLoader.logError(e, "Failed to init item content.");
            e.printStackTrace();
        }
        // Layout results are shared between all items with the same style and constraints; with
        // flag 512 the parent's content max height is one of them (see below).
        String key = new StringBuffer(64).append(this.style.hashCode()).append('_').append(this.minX).append('_').append(this.minY).append('_').append(this.prefWidth).append('_').append(this.prefHeight).append('_').append(this.maxWidth).append('_').append(this.maxHeight).append('_').append(this.widthLimit).append('_').append(this.hasAuxParts).append('_').append(this.parent != null && this.style.hasFlag(512) ? this.parent.getContentMaxHeight() : 0).toString();
        Constraints cached = null;
        synchronized (layoutCache) {
            cached = (Constraints) layoutCache.get(key);
        }
        // On a hit only the stored outer and layout sizes and scrollbar flags are reused; box and
        // content sizes are derived again from the current style.
        if (cached != null) {
            this.right = cached.outerWidth;
            this.bottom = cached.outerHeight;
            this.layoutWidth = cached.layoutWidth;
            this.layoutHeight = cached.layoutHeight;
            this.vScrollbarShown = cached.vScrollbarShown;
            this.hScrollbarShown = cached.hScrollbarShown;
            this.width = (this.right - this.style.marginLeft) - this.style.marginRight;
            this.height = (this.bottom - this.style.marginTop) - this.style.marginBottom;
            this.contentWidth = this.right - this.style.totalWidth;
            this.contentHeight = this.bottom - this.style.totalHeight;
            if (this.vScrollbarShown) {
                this.contentWidth -= this.style.verticalScrollbar.getNaturalWidth();
            }
            if (this.hScrollbarShown) {
                this.contentHeight -= this.style.horizontalScrollbar.getNaturalHeight();
                return;
            }
            return;
        }
        // Integer.MAX_VALUE here means no width cap, and every cap check below skips that case.
        int maxw = getEffectiveMaxWidth();
        // With flag 512, no height cap of its own and a parent, the minimum content height becomes
        // the parent's content max height less this style's totalHeight.
        if (!(this.parent == null || this.maxHeight != Integer.MAX_VALUE || !this.style.hasFlag(512))) {
            int ch = this.parent.getContentMaxHeight() - this.style.totalHeight;
            if (ch < this.maxHeight) {
                this.minY = ch;
            }
        }
        // Preferred sizes are raised to the minimum first and capped second, so a cap wins. For
        // example, totalWidth 10, minX 40, prefWidth 100 and maxw 80 give prefWidth 70.
        if (this.prefWidth < this.minX) {
            this.prefWidth = this.minX;
        }
        if (this.prefHeight < this.minY) {
            this.prefHeight = this.minY;
        }
        if (this.prefWidth + this.style.totalWidth > maxw) {
            this.prefWidth = maxw - this.style.totalWidth;
        }
        if (this.prefHeight + this.style.totalHeight > this.maxHeight) {
            this.prefHeight = this.maxHeight - this.style.totalHeight;
        }
        // A vertical bar appears when minY cannot fit the capped height, e.g. maxHeight 100,
        // totalHeight 20 and minY 120. A horizontal bar takes height, so after showing it the
        // vertical test is repeated with that height removed.
        if (this.hasAuxParts) {
            this.vScrollbarShown = false;
            this.hScrollbarShown = false;
            if (this.style.verticalScrollbar != null && this.maxHeight != Integer.MAX_VALUE && this.minY > this.maxHeight - this.style.totalHeight) {
                this.vScrollbarShown = true;
            }
            if (this.style.horizontalScrollbar != null && maxw != Integer.MAX_VALUE && this.minX > (maxw - this.style.totalWidth) - (this.vScrollbarShown ? this.style.verticalScrollbar.getNaturalWidth() : 0)) {
                this.hScrollbarShown = true;
                if (!this.vScrollbarShown && this.style.verticalScrollbar != null && this.maxHeight != Integer.MAX_VALUE && this.minY > (this.maxHeight - this.style.totalHeight) - this.style.horizontalScrollbar.getNaturalHeight()) {
                    this.vScrollbarShown = true;
                }
            }
        }
        // Flag 64 takes the minimum width, flag 128 with a finite cap takes all available width,
        // and otherwise the preferred width is used. The result is then kept within minX and the
        // available width, with the cap applied last.
        if (this.style.hasFlag(64)) {
            this.layoutWidth = this.minX;
        } else if (!this.style.hasFlag(128) || maxw == Integer.MAX_VALUE) {
            this.layoutWidth = this.prefWidth;
        } else {
            this.layoutWidth = maxw - this.style.totalWidth;
        }
        if (this.layoutWidth < this.minX) {
            this.layoutWidth = this.minX;
        }
        if (this.layoutWidth > maxw - this.style.totalWidth) {
            this.layoutWidth = maxw - this.style.totalWidth;
        }
        // Same choice for height using flags 256 and 512. There is no upper clamp here; the height
        // cap is applied through bottom below.
        if (this.style.hasFlag(256)) {
            this.layoutHeight = this.minY;
        } else if (!this.style.hasFlag(512) || this.maxHeight == Integer.MAX_VALUE) {
            this.layoutHeight = this.prefHeight;
        } else {
            this.layoutHeight = this.maxHeight - this.style.totalHeight;
        }
        if (this.layoutHeight < this.minY) {
            this.layoutHeight = this.minY;
        }
        // Outer size is the layout size plus totalWidth/totalHeight plus any shown scrollbar.
        this.right = this.layoutWidth + this.style.totalWidth;
        this.bottom = this.layoutHeight + this.style.totalHeight;
        if (this.hasAuxParts) {
            if (this.vScrollbarShown) {
                this.right += this.style.verticalScrollbar.getNaturalWidth();
            }
            if (this.hScrollbarShown) {
                this.bottom += this.style.horizontalScrollbar.getNaturalHeight();
            }
        }
        // The outer size is cut to the cap, but layoutWidth never drops below minX. In that case
        // layoutWidth plus totalWidth can exceed right.
        if (this.right > maxw) {
            this.right = maxw;
            this.layoutWidth = this.right - this.style.totalWidth;
            if (this.layoutWidth < this.minX) {
                this.layoutWidth = this.minX;
            }
        }
        if (this.bottom > this.maxHeight) {
            this.bottom = this.maxHeight;
            this.layoutHeight = this.bottom - this.style.totalHeight;
            if (this.layoutHeight < this.minY) {
                this.layoutHeight = this.minY;
            }
        }
        // Box size removes only the margins. Content size also removes everything else in
        // totalWidth and the scrollbars, and is floored at 0.
        this.width = (this.right - this.style.marginLeft) - this.style.marginRight;
        this.height = (this.bottom - this.style.marginTop) - this.style.marginBottom;
        if (this.width < 0) {
            this.width = 0;
        }
        if (this.height < 0) {
            this.height = 0;
        }
        this.contentWidth = this.right - this.style.totalWidth;
        this.contentHeight = this.bottom - this.style.totalHeight;
        if (this.hasAuxParts) {
            if (this.vScrollbarShown) {
                this.contentWidth -= this.style.verticalScrollbar.getNaturalWidth();
            }
            if (this.hScrollbarShown) {
                this.contentHeight -= this.style.horizontalScrollbar.getNaturalHeight();
            }
        }
        if (this.contentWidth < 0) {
            this.contentWidth = 0;
        }
        if (this.contentHeight < 0) {
            this.contentHeight = 0;
        }
        synchronized (layoutCache) {
            layoutCache.put(key, new Constraints(this.right, this.bottom, this.layoutWidth, this.layoutHeight, this.vScrollbarShown, this.hScrollbarShown));
        }
    }

    /**
     * Synchronized, so paint and getters on different threads do not lay out at the same time.
     */
    private synchronized void ensureLayout() {
        if (!this.laidOut && !this.laying) {
            this.laying = true;
            try {
                layout();
                // The second pass starts with the scrollbar flags from the first, which
                // getContentMaxWidth and getContentMaxHeight read, so any initContent using them
                // sees the scrollbar state.
                if (this.hasAuxParts) {
                    layout();
                }
            } catch (Throwable e) {
                StyleSheetLoader.logError(e, "Failed to init internal item parameters.");
                e.printStackTrace();
            }
            // Set even when layout threw, so a failed layout is not retried until invalidate.
            this.laidOut = true;
            this.laying = false;
        }
    }

    public final synchronized void paint(int x, int y, Graphics g) {
        if (!this.laidOut) {
            ensureLayout();
        }
        // The box starts inside the margins; width and height exclude them.
        int boxX = x + this.style.marginLeft;
        int boxY = y + this.style.marginTop;
        // Nothing is drawn when the box lies outside the current clip.
        if (ClipStack.intersects(boxX, boxY, this.width, this.height, g)) {
            try {
                ClipStack.push(g);
                g.clipRect(boxX, boxY, this.width, this.height);
                try {
                    ClipStack.push(g);
                    // Background and border each get their own push/pop, so clip changes made
                    // while painting them do not affect later steps.
                    this.style.background.paint(boxX, boxY, this.width, this.height, g);
                } catch (Throwable e) {
                    StyleSheetLoader.logError(e, "Failed to paint background.");
                    e.printStackTrace();
                } finally {
                    ClipStack.pop(g);
                }
                try {
                    ClipStack.push(g);
                    this.style.border.paint(boxX, boxY, this.width, this.height, g);
                } catch (Throwable e) {
                    StyleSheetLoader.logError(e, "Failed to paint border.");
                    e.printStackTrace();
                } finally {
                    ClipStack.pop(g);
                }
                // Content origin is inside the border and the padding.
                int contentX = boxX + (this.style.border.getLeft() + this.style.paddingLeft);
                int contentY = boxY + (this.style.border.getTop() + this.style.paddingTop);
                if (this.hasAuxParts) {
                    if (this.vScrollbarShown) {
                        // The vertical bar sits right of the content and its right padding, and
                        // the horizontal bar sits below the content and its bottom padding.
                        this.style.verticalScrollbar.updateVertical(this.contentWidth + contentX + this.style.paddingRight, contentY, this.layoutHeight, this.contentHeight, this.contentInsetY, g);
                    }
                    if (this.hScrollbarShown) {
                        this.style.horizontalScrollbar.updateHorizontal(contentX, this.contentHeight + contentY + this.style.paddingBottom, this.layoutWidth, this.contentWidth, this.contentInsetX, g);
                    }
                }
                // Content is not painted when either content size is 0.
                if (this.contentWidth > 0 && this.contentHeight > 0) {
                    try {
                        ClipStack.push(g);
                        g.clipRect(contentX, contentY, this.contentWidth, this.contentHeight);
                        paintContent(contentX + this.contentInsetX, contentY + this.contentInsetY, g);
                    } catch (Throwable e) {
                        StyleSheetLoader.logError(e, "Failed to paint item content.");
                        e.printStackTrace();
                    } finally {
                        ClipStack.pop(null);
                    }
                }
            } catch (Throwable e) {
                StyleSheetLoader.logError(e, "Failed to paint item environment.");
                e.printStackTrace();
            } finally {
                ClipStack.pop(g);
            }
        }
    }

    /**
     * Clears the flag here and up the parent chain. Propagation stops at an item that is already
     * invalid, so its ancestors are not visited again.
     */
    public final void invalidate() {
        if (this.laidOut) {
            BaseItem parent = getParent();
            if (parent != null) {
                parent.invalidate();
            }
            this.laidOut = false;
        }
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public BaseScreen getHost() {
        return this.host;
    }

    /**
     * While attached, the commands move from the old host to the new one. A null host simply gets
     * no commands.
     */
    public void setHost(BaseScreen host) {
        if (this.host != host) {
            if (this.attached) {
                removeCommandsFromHost();
            }
            this.host = host;
            if (this.attached) {
                addCommandsToHost();
            }
        }
    }

    public final BaseItem getParent() {
        return this.parent;
    }

    public final void setParent(BaseItem parent) {
        this.parent = parent;
    }

    public LayoutStyle getStyle() {
        return this.style;
    }

    /**
     * A null style falls back to "default". While attached, the style's focused style is shown
     * instead, and the given style is kept for detach; a style with no focused style drops the one
     * kept before.
     */
    public void setStyle(LayoutStyle style) {
        if (style == null) {
            style = StyleSheetLoader.getStyle("default");
        }
        if (!this.attached || style.focusedStyle == null) {
            this.style = style;
            this.savedStyle = null;
        } else {
            this.savedStyle = style;
            this.style = style.focusedStyle;
        }
        invalidate();
    }

    /**
     * Only selectable items attach. Attaching publishes the commands and switches to the style's
     * focused style, if there is one.
     */
    public synchronized void attach() {
        if (!this.attached && isSelectable()) {
            this.attached = true;
            addCommandsToHost();
            if (this.style.focusedStyle != null) {
                this.savedStyle = this.style;
                this.style = this.style.focusedStyle;
                invalidate();
            }
        }
    }

    /**
     * Restores the saved style only when attach or setStyle swapped in a focused style.
     */
    public synchronized void detach() {
        if (this.attached) {
            this.attached = false;
            removeCommandsFromHost();
            if (this.savedStyle != null) {
                this.style = this.savedStyle;
                this.savedStyle = null;
                invalidate();
            }
        }
    }

    /**
     * Changing this does not detach an item that is already attached; it only affects later attach
     * calls.
     */
    public void setSelectable(boolean selectable2) {
        this.selectable = selectable2;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public final boolean isAttached() {
        return this.attached;
    }

    public final int getRight() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.right;
    }

    public final int getBottom() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.bottom;
    }

    /**
     * Outer minimum, e.g. minX 40, totalWidth 10 and a 6-pixel vertical bar give 56.
     */
    public final int getMinWidth() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.minX + this.style.totalWidth + (this.vScrollbarShown ? this.style.verticalScrollbar.getNaturalWidth() : 0);
    }

    public final int getMinHeight() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.minY + this.style.totalHeight + (this.hScrollbarShown ? this.style.horizontalScrollbar.getNaturalHeight() : 0);
    }

    public int getPrefWidth() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.prefWidth + this.style.totalWidth + (this.vScrollbarShown ? this.style.verticalScrollbar.getNaturalWidth() : 0);
    }

    public final int getPrefHeight() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.prefHeight + this.style.totalHeight + (this.hScrollbarShown ? this.style.horizontalScrollbar.getNaturalHeight() : 0);
    }

    public final int getContentWidth() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.contentWidth;
    }

    public final int getContentHeight() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.contentHeight;
    }

    public final int getLayoutWidth() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.layoutWidth;
    }

    public final int getLayoutHeight() {
        if (!this.laidOut) {
            ensureLayout();
        }
        return this.layoutHeight;
    }

    /**
     * Only a real change invalidates, so repeated equal calls do not force a new layout.
     */
    public void setMaxWidth(int mw) {
        if (this.maxWidth != mw) {
            this.maxWidth = mw;
            invalidate();
        }
    }

    public void setWidthLimit(int width2) {
        if (this.widthLimit != width2) {
            this.widthLimit = width2;
            invalidate();
        }
    }

    public void setMaxHeight(int mh) {
        if (this.maxHeight != mh) {
            this.maxHeight = mh;
            invalidate();
        }
    }

    public final int getEffectiveMaxWidth() {
        return Math.min(this.maxWidth, this.widthLimit);
    }

    /**
     * Width children may use: e.g. cap 200, totalWidth 10 and a shown 6-pixel vertical bar give
     * 184. MAX_VALUE means uncapped.
     */
    public final int getContentMaxWidth() {
        int maxw = getEffectiveMaxWidth();
        return maxw != Integer.MAX_VALUE ? (maxw - this.style.totalWidth) - ((!this.hasAuxParts || !this.vScrollbarShown) ? 0 : this.style.verticalScrollbar.getNaturalWidth()) : Integer.MAX_VALUE;
    }

    /**
     * Read by a child with flag 512 in layout, both as part of its cache key and to stretch its
     * minimum height.
     */
    public final int getContentMaxHeight() {
        return this.maxHeight != Integer.MAX_VALUE ? (this.maxHeight - this.style.totalHeight) - ((!this.hasAuxParts || !this.hScrollbarShown) ? 0 : this.style.horizontalScrollbar.getNaturalHeight()) : Integer.MAX_VALUE;
    }

    /**
     * Clears both scrollbar flags so stale values do not reach the next layout or the getters.
     */
    public final void setHasAuxParts(boolean hasAuxParts2) {
        if (this.hasAuxParts != hasAuxParts2) {
            this.vScrollbarShown = false;
            this.hScrollbarShown = false;
            this.hasAuxParts = hasAuxParts2;
            invalidate();
        }
    }

    public final void setCommandListener(CommandHandler listener) {
        this.commandListener = listener;
    }

    /**
     * The listener is read once into a local, so a concurrent setCommandListener cannot turn it
     * null between the check and the call.
     */
    public void fireCommand(Command cmd) {
        CommandHandler listener = this.commandListener;
        if (listener != null) {
            listener.handleCommand(cmd, this);
        }
    }

    public void addCommand(Command command) {
        addCommandWithImage(command, null);
    }

    /**
     * A command already present (by equals) is ignored, along with its image. The host sees a new
     * command only while the item is attached.
     */
    public void addCommandWithImage(Command command, Image ico) {
        synchronized (this.commands) {
            if (this.commands.indexOf(command) == -1) {
                this.commands.addElement(command);
                this.commandImages.addElement(ico);
                BaseScreen host2 = this.host;
                if (!(host2 == null || !this.attached)) {
                    host2.addCommand(command, ico, this);
                }
            }
        }
    }

    public void setDefaultCommand(Command command) {
        setDefaultCommandWithImage(command, null);
    }

    /**
     * For a command already present, only the default index changes and ico is ignored. A new
     * command is appended and becomes the default at the last index.
     */
    public void setDefaultCommandWithImage(Command command, Image ico) {
        synchronized (this.commands) {
            int cmdIdx = this.commands.indexOf(command);
            if (cmdIdx != -1) {
                this.defaultCommandIndex = cmdIdx;
            } else {
                this.commands.addElement(command);
                this.commandImages.addElement(ico);
                BaseScreen host2 = this.host;
                if (!(host2 == null || !this.attached)) {
                    host2.addCommand(command, ico, this);
                }
                this.defaultCommandIndex = this.commands.size() - 1;
            }
        }
    }

    /**
     * Called on attach, or when the host changes while attached; the commands are published in
     * insertion order with their images.
     */
    private void addCommandsToHost() {
        synchronized (this.commands) {
            BaseScreen host2 = this.host;
            if (host2 != null) {
                int count = this.commands.size();
                for (int i = 0; i < count; i++) {
                    host2.addCommand((Command) this.commands.elementAt(i), (Image) this.commandImages.elementAt(i), this);
                }
            }
        }
    }

    private void removeCommandsFromHost() {
        synchronized (this.commands) {
            BaseScreen host2 = this.host;
            if (host2 != null) {
                int count = this.commands.size();
                for (int i = 0; i < count; i++) {
                    host2.removeCommand((Command) this.commands.elementAt(i));
                }
            }
        }
    }

    public void setChangeListener(ItemCallback listener) {
        this.changeListener = listener;
    }

    public void notifyChanged() {
        ItemCallback listener = this.changeListener;
        if (listener != null) {
            listener.onItem(this);
        }
    }

    public void setKeyHandler(KeyHandler listener) {
        this.keyHandler = listener;
    }

    /**
     * Returns false when no handler is set, so the caller treats the key as unhandled.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        KeyHandler listener = this.keyHandler;
        if (listener != null) {
            return listener.handleKey(keyCode, gameAction, this);
        }
        return false;
    }

    /**
     * Shifts the parent's absolute bounds by the negated sum of this item's offset, the parent's
     * gap and this item's margin, border and padding. The result is intersected with a rectangle
     * of this item's content size; with no parent the content-size rectangle itself is returned.
     */
    public Rect getAbsoluteBounds() {
        Rect bounds = new Rect(getContentWidth(), getContentHeight());
        BaseItem parent = getParent();
        if (parent != null) {
            return parent.getAbsoluteBounds().offset(-(this.offsetX + parent.gapX + this.style.marginLeft + this.style.border.getLeft() + this.style.paddingLeft), -(this.offsetY + parent.gapY + this.style.marginTop + this.style.border.getTop() + this.style.paddingTop)).intersect(bounds);
        }
        return bounds;
    }

    /**
     * Position within the parent, with the outer width and height.
     */
    public Rect getBounds() {
        return new Rect(this.offsetX, this.offsetY, getRight(), getBottom());
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index2) {
        this.index = index2;
    }

    public void setFilter(ItemFilter filter2) {
        this.filter = filter2;
    }

    /**
     * True when the filter matches, the background is active or the border is shown. A filter that
     * fails once is dropped, so later calls depend only on the style.
     */
    public boolean applyFilter() {
        boolean used = false;
        ItemFilter filter2 = this.filter;
        if (filter2 != null) {
            if (filter2.matches(this)) {
                used = true;
            } else {
                this.filter = null;
            }
        }
        if (this.style.background.isActive()) {
            used = true;
        }
        if (this.style.border.isShown()) {
            return true;
        }
        return used;
    }
}
