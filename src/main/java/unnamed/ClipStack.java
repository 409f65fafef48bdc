/*
 * Saves and restores Graphics clip rectangles on one shared static stack, so nested painting can
 * narrow the clip and then put it back. Each push must be matched by a pop. Entries are reused by
 * depth rather than removed, so the Vector only grows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ClipStack {

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	private static final Vector stack = new Vector(10, 5);
	private static int depth = -1;

	public ClipStack(Graphics g) {
		save(g);
	}

	private void save(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public void restore(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static synchronized void push(Graphics g) {
		try {
			depth++;
			if (stack.size() <= depth) {
				stack.addElement(new ClipStack(g));
			} else {
				((ClipStack) stack.elementAt(depth)).save(g);
			}
		} catch (Throwable t) {
			System.out.println("Failed to push clipping.");
			t.printStackTrace();
		}
	}

	public static synchronized void pop(Graphics g) {
		try {
			if (g != null) {
				((ClipStack) stack.elementAt(depth)).restore(g);
			}
			depth--;
		} catch (Throwable t) {
			// A failed pop, such as one without a matching push, resets the stack to empty.
			depth = -1;
			stack.removeAllElements();
			System.out.println("Failed to pop clipping.");
			t.printStackTrace();
		}
	}

	public static boolean intersects(int x, int y, int width, int height, Graphics g) {
		if (g == null) {
			return false;
		}
		// Compares in clip-relative coordinates, and edges that only touch count as intersecting.
		x -= g.getClipX();
		y -= g.getClipY();
		return (x <= g.getClipWidth() && (x + width) >= 0
				&& y <= g.getClipHeight() && (y + height) >= 0);
	}

}
