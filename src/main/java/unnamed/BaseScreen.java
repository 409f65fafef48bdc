package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows one BaseItem and keeps its commands in a MenuScreen popup instead of the
 * platform's. The left soft key runs the menu's secondary command (or opens the popup), the right
 * soft key runs the only other command or opens the popup; both label a bar at the bottom. Other
 * keys go to the popup while one is shown, else to the root item.
 */
public class BaseScreen extends Canvas {
	/**
	 * AnimationThread waits on this; paint notifies it while an item still animates.
	 */
	public final Object animationLock = new Object();
	private final MenuScreen menu;
	private BaseItem content;
	private BaseItem overlay;
	private BaseItem activeItem;
	private CommandListener listener;
	private AnimationThread animation;
	private boolean animating;

	/**
	 * menuStyle styles the command popup and the soft key bar; null takes the "menu" style.
	 */
	public BaseScreen(String title, LayoutStyle menuStyle) {
		setTitle(title);
		setFullScreenMode(true);
		menu = new MenuScreen(menuStyle != null ? menuStyle : StyleSheetLoader.getStyle("menu"));
	}

	/**
	 * The first item set is the content. A later one (a spinner, say) is shown over it until
	 * setContent(null) brings the content back alone.
	 */
	public void setContent(BaseItem item) {
		// With no content yet, any item becomes the content; passing the content again or null
		// drops the overlay.
		if (content == null || item == content) {
			content = item;
			overlay = null;
		} else {
			overlay = item;
		}
		if (item != null) {
			item.setHost(this);
		}
		repaint();
	}

	/**
	 * The item that gets the keys: the one shown over the content, else the content.
	 */
	private BaseItem getRoot() {
		BaseItem over = overlay;
		return over != null ? over : content;
	}

	public void addCommand(Command cmd) {
		addCommand(cmd, null, null);
	}

	/**
	 * item is the BaseItem the command belongs to, or null for the screen's own commands.
	 */
	public void addCommand(Command cmd, Image icon, BaseItem item) {
		menu.addCommand(cmd, icon, item);
		repaint();
	}

	public void removeCommand(Command cmd) {
		menu.removeCommand(cmd);
		repaint();
	}

	/**
	 * The listener gets the screen's own commands; an item's commands go to that item.
	 */
	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * The popup shown over the screen that takes the keys (the command menu), or null.
	 */
	public BaseItem getFocusedItem() {
		return activeItem;
	}

	/**
	 * Shows item as the popup, or closes the popup for null.
	 */
	public void setActiveItem(BaseItem item) {
		BaseItem old = activeItem;
		if (old != null && old != item) {
			old.detach();
		}
		activeItem = item;
		if (item != null) {
			item.setHost(this);
			item.attach();
		}
		repaint();
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Soft keys as in the class comment. Other keys go to the popup, or to the root item as
	 * handleKey(keyCode, gameAction); FIRE that nothing used runs the menu's fixed command.
	 */
	public void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction may throw for a key code with no game action; action then stays 0, so
			// soft keys and other keys are still handled.
			action = getGameAction(keyCode);
		} catch (Throwable t) {
		}
		BaseItem popup = activeItem;
		if (KeyCodes.isLeftSoftKey(keyCode, action)) {
			if (popup == menu) {
				runCommand(menu.getSelectedItem());
			} else if (popup == null && menu.getSecondaryItem() != null) {
				runCommand(menu.getSecondaryItem());
			} else if (popup == null && menu.getItemCount() > 0) {
				setActiveItem(menu);
			}
		} else if (KeyCodes.isRightSoftKey(keyCode, action)) {
			CommandItem single = getSingleItem();
			// Any open popup closes first, before a single command could run.
			if (popup != null) {
				setActiveItem(null);
			} else if (single != null) {
				runCommand(single);
			} else if (menu.getItemCount() > 1) {
				setActiveItem(menu);
			}
		} else if (popup != null) {
			if (popup == menu && action == FIRE) {
				runCommand(menu.getSelectedItem());
			} else {
				popup.handleKey(keyCode, action);
			}
		} else {
			BaseItem root = getRoot();
			// FIRE reaches the tertiary command only when no root item exists or the root did not
			// use the key.
			if ((root == null || !root.handleKey(keyCode, action)) && action == FIRE) {
				runCommand(menu.getTertiaryItem());
			}
		}
		repaint();
	}

	/**
	 * The menu's only listed command, or null.
	 */
	private CommandItem getSingleItem() {
		// Count and item 0 are read while holding the menu's monitor, so the cast item is the one
		// counted.
		synchronized (menu) {
			return menu.getItemCount() == 1 ? (CommandItem) menu.getItem(0) : null;
		}
	}

	/**
	 * Closes the command popup, then gives the command to the item that added it, or to the
	 * screen's listener.
	 */
	private void runCommand(CommandItem item) {
		if (item == null) {
			return;
		}
		// The popup closes before the command runs, so a popup the command opens itself stays
		// shown.
		if (activeItem == menu) {
			setActiveItem(null);
		}
		BaseItem target = item.getTarget();
		if (target != null) {
			target.fireCommand(item.getCommand());
		} else if (listener != null) {
			listener.commandAction(item.getCommand(), this);
		}
	}

	/**
	 * Clears the screen, gives the content this screen as host and the space above the soft key
	 * bar as its size, paints it, then the item over it and the popup; applyFilter then tells
	 * whether AnimationThread must paint another frame.
	 */
	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		String left = null;
		String right = null;
		BaseItem popup = activeItem;
		if (popup == menu) {
			// Label choice mirrors the branch order in keyPressed, so each label names what that
			// soft key does; change both together.
			left = StyleSheetLoader.getMessage("menu.command.list-select-command.label", "Select");
		} else if (popup == null && menu.getSecondaryItem() != null) {
			left = menu.getSecondaryItem().getText();
		} else if (popup == null && menu.getItemCount() > 0) {
			left = "Menu";
		}
		CommandItem single = getSingleItem();
		if (popup != null) {
			right = "Back";
		} else if (single != null) {
			right = single.getText();
		} else if (menu.getItemCount() > 1) {
			right = "Menu";
		}
		LayoutStyle barStyle = menu.getStyle();
		// One pixel above and below the text, drawn at areaHeight + 1: a 14-pixel font gives a
		// 16-pixel bar and leaves height - 16 for the items. No labels means no bar.
		int barHeight = (left != null || right != null) ? barStyle.fontHeight + 2 : 0;
		int areaHeight = height - barHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		boolean animate = false;
		BaseItem root = content;
		if (root != null) {
			root.setHost(this);
			root.setMaxWidth(width);
			root.setMaxHeight(areaHeight);
			// Attached once, on the first paint that finds it detached.
			if (!root.isAttached()) {
				root.attach();
			}
			root.paint(0, 0, g);
			animate |= root.applyFilter();
		}
		BaseItem over = overlay;
		if (over != null) {
			over.setMaxWidth(width);
			over.setMaxHeight(areaHeight);
			// Centred in the area above the bar: width 240 and getRight 100 put it at x = 70.
			over.paint((width - over.getRight()) / 2, (areaHeight - over.getBottom()) / 2, g);
			animate |= over.applyFilter();
		}
		if (popup != null) {
			popup.setMaxWidth(width);
			popup.setMaxHeight(areaHeight);
			// Bottom edge of the popup sits on top of the soft key bar.
			popup.paint(0, areaHeight - popup.getBottom(), g);
			animate |= popup.applyFilter();
		}
		if (barHeight > 0) {
			g.setClip(0, areaHeight, width, barHeight);
			barStyle.background.paint(0, areaHeight, width, barHeight, g);
			g.setColor(barStyle.fontColor);
			g.setFont(barStyle.font);
			if (left != null) {
				g.drawString(left, 2, areaHeight + 1, Graphics.TOP | Graphics.LEFT);
			}
			if (right != null) {
				g.drawString(right, width - 2, areaHeight + 1, Graphics.TOP | Graphics.RIGHT);
			}
		}
		// Reset every frame, so animation stops as soon as no item asks for another frame.
		animating = animate;
		if (animate) {
			synchronized (animationLock) {
				animationLock.notifyAll();
			}
		}
	}

	protected void showNotify() {
		// Each showNotify starts a fresh thread; hideNotify stops the previous one.
		animation = new AnimationThread(this);
		new Thread(animation).start();
	}

	protected void hideNotify() {
		if (animation != null) {
			animation.setStopped(true);
			animation = null;
		}
		// Wakes a waiting AnimationThread so it sees it was stopped.
		synchronized (animationLock) {
			animationLock.notifyAll();
		}
	}
}
