package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Box-model settings for a drawn element: margins, padding, border, background, font, flags and
 * free-form string properties.
 */
public final class LayoutStyle {

	// The box fields run left, right, top, bottom, as in Padding and the style sheet; verticalSpacing
	// and spacing are the vertical and horizontal gaps between children.
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingBottom;
	public int verticalSpacing;
	public int spacing;
	public Padding border;
	public BorderBase background;
	public Scrollbar verticalScrollbar;
	public Scrollbar horizontalScrollbar;
	public int totalWidth;
	public int totalHeight;
	public int flags;
	public int alignment = 0;
	public int paddingTop;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int fontColor = 0x000000;
	public int fontHeight;
	public LayoutStyle focusedStyle;
	private final Hashtable properties = new Hashtable();
	
	/**
	 * A null key returns null and is never looked up.
	 */
	public String getProperty(String key) {
		synchronized(properties) {
			if (key != null) {
				return (String) properties.get(key);
			}
		}
		return null;
	}
	
	/**
	 * A null key is silently ignored.
	 */
	public void setProperty(String key, String value) {
		synchronized(properties) {
			if (key != null) {
				properties.put(key, value);
			}
		}
	}
	
	public LayoutStyle() {
		this(0, null, 0x000000);
	}

	public LayoutStyle(int flags, Font font, int fontColor) {
		this(0, 0, null, null, flags, font, fontColor);
	}

	public LayoutStyle(int margin, int padding, BorderBase background, Padding border, int flags, Font font, int fontColor) {
		// Applies one margin and one padding value to every side; the gaps between children,
		// verticalSpacing and spacing, both start at 0.
		this(margin, margin, margin, margin, padding, padding, padding, padding, 0, 0, background, border, null, null, flags, null, font, fontColor);
	}

	/**
	 * Margins and paddings run left, right, top, bottom, so arguments must follow this exact order.
	 */
	public LayoutStyle(int marginLeft, int marginRight, int marginTop, int marginBottom,
		int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int verticalSpacing, 
		int spacing, BorderBase background, Padding border, 
		Scrollbar verticalScrollbar, Scrollbar horizontalScrollbar, int flags, LayoutStyle focusedStyle, Font font, int fontColor) {
		init(marginLeft, marginRight, marginTop, marginBottom, paddingLeft, paddingRight, paddingTop, paddingBottom, verticalSpacing, 
				spacing, background, border, verticalScrollbar, horizontalScrollbar, flags, focusedStyle, font, fontColor);
	}
	
	public LayoutStyle(LayoutStyle other) {
		this(other.marginLeft, other.marginRight, other.marginTop, other.marginBottom, other.paddingLeft, other.paddingRight, 
			other.paddingTop, other.paddingBottom, other.verticalSpacing, 
			other.spacing, other.background, other.border, 
			other.verticalScrollbar, other.horizontalScrollbar, other.flags, other.focusedStyle, other.font, other.fontColor);
		// A copy also keeps the content alignment and the free-form properties.
		alignment = other.alignment;
		synchronized(other.properties) {
			for (Enumeration keys = other.properties.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				properties.put(key, other.properties.get(key));
			}
		}
	}
	
	public void copyFrom(LayoutStyle other) {
		init(other.marginLeft, other.marginRight, other.marginTop, other.marginBottom, other.paddingLeft, other.paddingRight, 
				other.paddingTop, other.paddingBottom, other.verticalSpacing, 
				other.spacing, other.background, other.border, 
				other.verticalScrollbar, other.horizontalScrollbar, other.flags, other.focusedStyle, other.font, other.fontColor);
	}
	
	private void init(int marginLeft, int marginRight, int marginTop, int marginBottom,
			int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int verticalSpacing, 
			int spacing, BorderBase background, Padding border, 
			Scrollbar verticalScrollbar, Scrollbar horizontalScrollbar, 
			int flags, LayoutStyle focusedStyle, Font font, int fontColor) {
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.paddingTop = paddingTop;
		this.paddingBottom = paddingBottom;
		this.verticalSpacing = verticalSpacing;
		this.spacing = spacing;
		// A null background or border is replaced by a fresh default, so updateMetrics can call
		// border methods without a null check.
		if (background != null) {
			this.background = background;
		} else {
			this.background = new BorderBase();
		}
		if (border != null) {
			this.border = border;
		} else {
			this.border = new Padding();
		}
		this.verticalScrollbar = verticalScrollbar;
		this.horizontalScrollbar = horizontalScrollbar;
		this.flags = flags;
		this.focusedStyle = focusedStyle;
		// setFont must come before updateMetrics, because updateMetrics reads font.getHeight().
		setFont(font, fontColor);
		updateMetrics();
	}

	/**
	 * True only when every bit in mask is set; a mask of 0 always returns true.
	 */
	public boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}
	
	public void updateMetrics() {
		// totalWidth adds the left and right sides, totalHeight the top and bottom sides.
		totalWidth = marginLeft + marginRight + paddingLeft + paddingRight + border.getLeft() + border.getRight();
		totalHeight = marginTop + marginBottom + paddingTop + paddingBottom + border.getTop() + border.getBottom();
		fontHeight = font.getHeight();
	}
	
	public void setFont(Font font, int fontColor) {
		// A null font falls back to the small plain proportional font, but the fontColor passed in
		// is still stored.
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		this.font = font;
		this.fontColor = fontColor;
		this.fontHeight = font.getHeight();
	}

}
