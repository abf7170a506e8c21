/*
 * Keeps a vertical list of menu items with a cursor and a drawn window from firstVisible to
 * lastVisible, and paints, scrolls and dispatches keys for it. layoutMode picks the behavior: 0
 * moves the cursor one item at a time, 1 is set when a string array is appended and steps whole
 * windows forward, and 2 scrolls by pixels through a non-positive scrollY when tick serves a
 * paging request. paint calls layout, which calls reset whenever the available area changes;
 * keyPressed and tick move the cursor through moveCursor, and clampScroll then refits the window
 * around it. Actions and option changes go to the listener, which may also receive a new current
 * panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
	private Vector items;
	public int cursor;
	/**
	 * Inclusive indices of the first and last items drawn; in modes 0 and 1 clampScroll moves them
	 * so the cursor falls between them.
	 */
	private int firstVisible, lastVisible;
	/**
	 * Graphics anchor bits passed to each item's draw; 17 is HCENTER | TOP, and layout reads bit 1
	 * (HCENTER) and bit 4 (LEFT) to place scrollX.
	 */
	private int alignFlags;
	protected int flags;
	public byte anchor;
	public int left;
	public int top;
	private int rightMargin;
	public int bottomMargin;
	private int scrollX;
	/**
	 * Vertical pixel offset added to the list top; in mode 2 it runs from 0 down to minus the
	 * height hidden below the view.
	 */
	public int scrollY;
	public int contentHeight;
	public boolean wrapAround;
	public byte layoutMode;
	public MenuItem selected;
	public MenuItem hovered;
	public GameCanvas listener;
	public boolean hidden;
	public int contentWidth;
	public int totalHeight;
	private boolean canScrollUp;
	private boolean canScrollDown;
	public boolean scrollable;
	private int lastWidth;
	private int lastHeight;
	public boolean pageUpRequested;
	public boolean pageDownRequested;
	private long lastTickTime;

	public ItemList(final int left, final int top, final int rightMargin, final int bottomMargin, final int flags) {
		this.cursor = -1;
		this.firstVisible = 0;
		this.lastVisible = 0;
		this.alignFlags = 17;
		this.flags = -1;
		this.anchor = -1;
		this.wrapAround = true;
		this.layoutMode = 0;
		this.hidden = false;
		this.scrollable = false;
		this.left = left;
		this.top = top;
		this.rightMargin = rightMargin;
		this.bottomMargin = bottomMargin;
		this.flags = flags;
		this.items = new Vector();
	}

	public final void addItem(final MenuItem menuItem) {
		this.items.addElement(menuItem);
		this.recalcExtent();
	}

	/**
	 * Only visible items count: contentWidth becomes the widest of them and totalHeight the sum of
	 * their heights.
	 */
	public final void recalcExtent() {
		this.contentWidth = 0;
		this.totalHeight = 0;
		for (int i = this.items.size() - 1; i >= 0; --i) {
			final MenuItem menuItem;
			if ((menuItem = (MenuItem)this.items.elementAt(i)).visible) {
				this.contentWidth = Math.max(this.contentWidth, menuItem.width);
				this.totalHeight += menuItem.height;
			}
		}
	}

	public final void append(final byte kind, final Object value) {
		// A kind of 2 expects a String[] and adds one kind-1 item per string, switching the list
		// to mode 1.
		if (kind == 2) {
			this.layoutMode = 1;
			for (int i = 0; i < ((String[])value).length; ++i) {
				this.addItem(new MenuItem((byte)1, ((String[])value)[i]));
			}
			return;
		}
		this.addItem(new MenuItem(kind, value));
	}

	public final MenuItem getCursorItem() {
		return (MenuItem)this.items.elementAt(this.cursor);
	}

	/**
	 * Cursor and window indices are left as they were; reset recomputes them from the new
	 * contents.
	 */
	public final void clear() {
		this.items.removeAllElements();
	}

	/**
	 * In modes 0 and 1 the cursor goes to the first visible item and contentHeight sums visible
	 * items only; an empty list gets cursor -1. In mode 2 the window spans every item, the cursor
	 * is 0 and contentHeight sums all heights, visible or not.
	 */
	public final void reset() {
		this.firstVisible = 0;
		this.contentHeight = 0;
		if (this.layoutMode != 2) {
			if (!this.items.isEmpty()) {
				while (!((MenuItem)this.items.elementAt(this.firstVisible)).visible) {
					++this.firstVisible;
				}
				this.cursor = this.firstVisible;
				this.lastVisible = this.firstVisible;
				for (int i = this.items.size() - 1; i >= 0; --i) {
					final MenuItem menuItem;
					if ((menuItem = (MenuItem)this.items.elementAt(i)).visible) {
						this.contentHeight += menuItem.height;
					}
				}
			}
			else {
				this.cursor = -1;
			}
		}
		else {
			this.cursor = this.firstVisible;
			this.lastVisible = this.items.size() - 1;
			int contentHeight = 0;
			this.scrollY = 0;
			for (int j = this.items.size() - 1; j >= 0; --j) {
				contentHeight += ((MenuItem)this.items.elementAt(j)).height;
			}
			this.contentHeight = contentHeight;
		}
		this.clampScroll();
		this.recalcExtent();
	}

	public final void paintScrollButtons(final Graphics graphics) {
		if (this.selected != null && this.selected.visible) {
			this.selected.drawHeader(graphics);
		}
		if (this.hovered != null && this.hovered.visible) {
			this.hovered.drawFooter(graphics);
		}
		if (!this.hidden) {
			boolean hasPrevious = this.hasPrevious();
            boolean hasNext = this.hasNext();
			// In mode 0 the arrows follow whether visible items lie outside the window, since
			// hasPrevious and hasNext are always true while wrapAround is set.
			if (hasPrevious && this.layoutMode == 0) {
				hasPrevious = this.canScrollUp;
			}
			if (hasNext && this.layoutMode == 0) {
				hasNext = this.canScrollDown;
			}
			final int centerX = GameCanvas.screenWidth / 2;
			final Image image;
			// Each arrow is one half of images[2]: the clip strip is halfHeight tall at y, so
			// drawing at y - halfHeight shows the lower half left of center and drawing at y shows
			// the upper half right of center; anchor 20 is TOP | LEFT.
			final int width = (image = GameCanvas.images[2]).getWidth();
			final int halfHeight = image.getHeight() / 2;
			final int y = GameCanvas.screenHeight - (halfHeight + 12) / 2;
			if (hasNext) {
				GameCanvas.pushClip(graphics);
				GameCanvas.intersectClip(graphics, centerX - width, y, width, halfHeight);
				graphics.drawImage(image, centerX - width, y - halfHeight, 20);
				GameCanvas.popClip(graphics);
			}
			if (hasPrevious) {
				GameCanvas.pushClip(graphics);
				GameCanvas.intersectClip(graphics, centerX, y, width, halfHeight);
				graphics.drawImage(image, centerX, y, 20);
				GameCanvas.popClip(graphics);
			}
		}
	}

	public final void layout() {
		final int availableWidth = this.getAvailableWidth();
		final int availableHeight = this.getAvailableHeight();
		// Resets only when the available width or height differs from the previous call, so
		// painting every frame does not move the cursor.
		if (availableWidth != this.lastWidth || availableHeight != this.lastHeight) {
			this.lastWidth = availableWidth;
			this.lastHeight = availableHeight;
			final int cursor = this.cursor;
			this.reset();
			if (this.layoutMode == 0) {
				// step the cursor back to where it was before the reset
				for (int i = 0; i < cursor; ++i) {
					// Each visible, enabled item before the old index replays one forward key
					// (action 32), which itself skips unselectable items, so the cursor counts
					// forward over the same number of selectable items.
					if (((MenuItem)this.items.elementAt(i)).visible && ((MenuItem)this.items.elementAt(i)).enabled) {
						this.keyPressed(0, 32);
					}
				}
			}
			if ((this.alignFlags & 0x1) != 0x0) {
				this.scrollX = availableWidth / 2;
			}
			else if ((this.alignFlags & 0x4) != 0x0) {
				this.scrollX = 0;
			}
		}
		// A scrollable list is centered vertically when it fits, e.g. 200 px available and 120 px
		// of content give scrollY 40; otherwise scrollY stays 0.
		if (this.scrollable) {
			this.scrollY = 0;
			if (availableHeight > this.contentHeight) {
				this.scrollY = (availableHeight - this.contentHeight) / 2;
			}
		}
	}

	public final void paint(final Graphics graphics) {
		this.layout();
		final int availableWidth = this.getAvailableWidth();
		final int availableHeight = this.getAvailableHeight();
		GameCanvas.pushClip(graphics);
		final int left = this.left;
		final int top = this.getTop();
		final int x = left + this.scrollX;
		int y = top + this.scrollY;
		// Mode 2 clips drawing to the list area because scrollY can push items outside it.
		if (this.layoutMode == 2) {
			graphics.setClip(this.left, this.getTop(), availableWidth, availableHeight);
			TextUtil.beginScrolledText();
		}
		if (!this.items.isEmpty()) {
			for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
				final MenuItem menuItem;
				if ((menuItem = (MenuItem)this.items.elementAt(i)).visible) {
					if (menuItem.kind == 0 || menuItem.kind == 4) {
						// The cursor row of kind 0 or 4 is drawn with font 32, and the item's own
						// font is restored afterwards.
						if (this.cursor == i) {
							final int font = menuItem.font;
							menuItem.font = 32;
							menuItem.draw(graphics, x, y, this.alignFlags, availableWidth);
							menuItem.font = font;
						}
						else {
							menuItem.draw(graphics, x, y, this.alignFlags, availableWidth);
						}
					}
					else {
						menuItem.draw(graphics, x, y, this.alignFlags, availableWidth);
					}
					// Only visible items advance y, so hidden items take no space.
					y += menuItem.height;
				}
			}
		}
		GameCanvas.popClip(graphics);
	}

	public final void tick() {
		final long now;
		// elapsed time in 60 Hz frames, capped at one second
		final int frames = (int)((60L * Math.min((now = System.currentTimeMillis()) - this.lastTickTime, 1000L) + 500L) / 1000L);
		// Example: 50 ms elapsed gives (3000 + 500) / 1000 = 3 frames; 8 ms or less gives 0, and
		// lastTickTime then stays put so short gaps add up until a frame is due.
		if (frames > 0) {
			this.lastTickTime = now;
		}
		// Both requests call moveCursor with paging set, so they stop at the ends instead of
		// wrapping, and in mode 2 the frame count is the pixel step; pageUpRequested passes false,
		// which steps toward later content.
		if (this.pageUpRequested) {
			this.moveCursor(false, true, frames);
		}
		else if (this.pageDownRequested) {
			this.moveCursor(true, true, frames);
		}
	}

	public final void keyPressed(final int flag, final int action) {
		// Activation goes, in order, to a visible selected item with a handler, to selected in
		// mode 2, or to the cursor item when selected is non-null; a handler becomes the
		// listener's current panel, otherwise handleAction is called.
		if (flag == 2 || flag == 8192 || action == 8) {
			if (this.selected != null && this.selected.visible && this.selected.handler != null) {
				this.listener.currentPanel = this.selected.handler;
				this.listener.handleAction(this, this.selected);
				return;
			}
			if (this.layoutMode == 2 && this.selected != null) {
				this.listener.handleAction(this, this.selected);
				return;
			}
			if (this.cursor >= 0 && this.selected != null) {
				final MenuItem cursorItem;
				if ((cursorItem = this.getCursorItem()).handler != null) {
					this.listener.currentPanel = cursorItem.handler;
					// Resetting the handler panel puts its cursor and window back at its first
					// visible item.
					cursorItem.handler.reset();
					return;
				}
				this.listener.handleAction(this, cursorItem);
				return;
			}
		}
		else {
			if (flag == 4) {
				if (this.hovered != null && this.hovered.visible) {
					if (this.hovered.handler != null) {
						this.listener.currentPanel = this.hovered.handler;
					}
					this.listener.handleAction(this, this.hovered);
				}
				return;
			}
			if (this.layoutMode != 2) {
				int from;
				// Repeats the move while it lands on an invisible or disabled item, stopping once
				// a step leaves the cursor unchanged, as at an end without wrapping.
				do {
					from = this.cursor;
					if (flag == 65536 || action == 32) {
						this.moveCursor(false, false, 0);
					}
					else if (flag == 1024 || action == 16) {
						this.moveCursor(true, false, 0);
					}
				} while (this.cursor != from && this.items.size() != 0 && (!((MenuItem)this.items.elementAt(this.cursor)).visible || !((MenuItem)this.items.elementAt(this.cursor)).enabled));
			}
			else if (flag == 65536 || action == 32) {
				this.pageUpRequested = true;
			}
			else if (flag == 1024 || action == 16) {
				this.pageDownRequested = true;
			}
			// Option cycling acts on the item at the current cursor and then reports the item's
			// new selectedIndex to the listener.
			if (flag == 16384 || action == 128) {
				if (this.items.size() > 0) {
					final MenuItem menuItem;
					menuItem = (MenuItem)this.items.elementAt(this.cursor);
					menuItem.cycleOption(16384);
					this.listener.onSliderChanged(menuItem, menuItem.selectedIndex);
				}
				return;
			}
			if ((flag == 4096 || action == 64) && this.items.size() > 0) {
				final MenuItem menuItem2;
				menuItem2 = (MenuItem)this.items.elementAt(this.cursor);
				menuItem2.cycleOption(4096);
				this.listener.onSliderChanged(menuItem2, menuItem2.selectedIndex);
			}
		}
	}

	/**
	 * up true steps toward earlier items and false toward later ones; paging blocks wrapping at
	 * the ends, and amount is the pixel step used only in mode 2.
	 */
	private void moveCursor(final boolean up, final boolean paging, final int amount) {
		boolean canMove;
		if (up) {
			canMove = this.hasPrevious();
		}
		else {
			canMove = this.hasNext();
		}
		if (!canMove) {
			return;
		}
		final int size = this.items.size();
		if (up) {
			if (this.cursor <= 0 && this.layoutMode != 2) {
				if (this.wrapAround && !paging) {
					this.cursor = size - 1;
					this.clampScroll();
				}
			}
			else if (this.layoutMode == 1) {
				// The item before the window becomes the cursor, and clampScroll makes it the new
				// first item and refits the window forward from it.
				final int previous = this.firstVisible - 1;
				if (previous >= 0) {
					this.lastVisible = previous;
					this.cursor = previous;
					this.clampScroll();
				}
			}
			else if (this.layoutMode == 2) {
				// above is the height hidden above the view, so scrollY moves toward 0 by at most
				// amount and never past it.
				final int above = -this.scrollY;
				this.scrollY += Math.min(above, amount);
			}
			else {
				--this.cursor;
				this.clampScroll();
			}
		}
		else if (this.cursor >= size - 1 && this.layoutMode != 2) {
			if (this.wrapAround && !paging) {
				this.cursor = 0;
				this.clampScroll();
			}
		}
		else if (this.layoutMode == 1) {
			// The item after the window becomes the cursor, and clampScroll makes it the first of
			// the next window, e.g. window 0..4 moves to 5 onward.
			final int next = this.lastVisible + 1;
			if (next < size) {
				this.firstVisible = next;
				this.cursor = next;
				this.clampScroll();
			}
		}
		else if (this.layoutMode == 2) {
			// below is the height hidden under the view: content 300, available 200 and scrollY
			// -80 give 20, so an amount of 30 moves only to -100.
			final int below = this.contentHeight - this.getAvailableHeight() + this.scrollY;
			this.scrollY -= Math.min(below, amount);
		}
		else {
			++this.cursor;
			this.clampScroll();
		}
	}

	public final int getTop() {
		// With a flags value other than -1 on a landscape screen, the list starts 63 px higher.
		if (this.flags != -1 && GameCanvas.screenWidth > GameCanvas.screenHeight) {
			return this.top - 63;
		}
		return this.top;
	}

	public final int getAvailableWidth() {
		return GameCanvas.screenWidth - this.left - this.rightMargin;
	}

	public final int getAvailableHeight() {
		return GameCanvas.screenHeight - this.getTop() - this.bottomMargin;
	}

	/**
	 * Mode 2 has no window to fit. A cursor at or before firstVisible becomes the first item and
	 * the window grows forward while visible heights fit; a cursor past lastVisible becomes the
	 * last and the window grows backward. With 100 px available and 40 px items, cursor 3 gives
	 * window 3..4.
	 */
	private void clampScroll() {
		final int size = this.items.size();
		int availableHeight = this.getAvailableHeight();
		if (this.layoutMode != 2) {
			if (this.cursor == -1) {
				return;
			}
			if (this.cursor <= this.firstVisible) {
				this.firstVisible = this.cursor;
				for (int i = this.firstVisible; i < size; ++i) {
					final MenuItem menuItem;
					if ((menuItem = (MenuItem)this.items.elementAt(i)).visible) {
						if ((availableHeight -= menuItem.height) < 0) {
							break;
						}
						this.lastVisible = i;
					}
				}
			}
			else if (this.cursor > this.lastVisible) {
				this.lastVisible = this.cursor;
				for (int j = this.lastVisible; j >= 0; --j) {
					final MenuItem menuItem2;
					if ((menuItem2 = (MenuItem)this.items.elementAt(j)).visible) {
						if ((availableHeight -= menuItem2.height) < 0) {
							break;
						}
						this.firstVisible = j;
					}
				}
			}
			// These flags record whether any visible item lies outside the window;
			// paintScrollButtons uses them in mode 0.
			this.canScrollUp = false;
			if (this.firstVisible > 0) {
				for (int k = this.firstVisible - 1; k >= 0; --k) {
					if (((MenuItem)this.items.elementAt(k)).visible) {
						this.canScrollUp = true;
						break;
					}
				}
			}
			this.canScrollDown = false;
			if (this.lastVisible < this.items.size() - 1) {
				for (int l = this.lastVisible + 1; l < this.items.size(); ++l) {
					if (((MenuItem)this.items.elementAt(l)).visible) {
						this.canScrollDown = true;
						break;
					}
				}
			}
		}
	}

	private boolean hasPrevious() {
		if (this.layoutMode == 2) {
			return this.scrollY < 0;
		}
		// While wrapAround is set this is always true outside mode 2; otherwise the item before
		// the cursor must exist and be visible.
		return this.wrapAround || (this.cursor > 0 && ((MenuItem)this.items.elementAt(this.cursor - 1)).visible);
	}

	private boolean hasNext() {
		if (this.layoutMode == 2) {
			// True while -scrollY is smaller than the content height that does not fit in the
			// view.
			return -this.scrollY < this.contentHeight - this.getAvailableHeight();
		}
		return this.wrapAround || (this.cursor < this.items.size() - 1 && ((MenuItem)this.items.elementAt(this.cursor + 1)).visible);
	}
}
