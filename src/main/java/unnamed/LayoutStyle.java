package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Box-model settings for a drawn element: margins, padding, border, background, font, flags and
 * free-form string properties.
 */
public final class LayoutStyle {

	// The box fields run left, right, top, bottom, as in Padding and the style sheet: marginTop
	// holds the right margin and marginRight the top one; paddingTop is the right padding,
	// borderWidth the top one and paddingRight the bottom one; paddingBottom and spacing are the
	// vertical and horizontal gaps between children.
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int marginBottom;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public int spacing;
	public Padding border;
	public BorderBase background;
	public Scrollbar shadow;
	public Scrollbar highlight;
	public int totalWidth;
	public int totalHeight;
	public int flags;
	public int alignment = 0;
	public int borderWidth;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int fontStyle = Font.STYLE_PLAIN;
	public int fontHeight;
	public LayoutStyle parent;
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
		this(0, null, Font.STYLE_PLAIN);
	}

	public LayoutStyle(int flags, Font font, int fontStyle) {
		this(0, 0, null, null, flags, font, fontStyle);
	}

	public LayoutStyle(int margin, int padding, BorderBase background, Padding border, int flags, Font font, int fontStyle) {
		// Applies one margin and one padding value to every side; the gaps between children,
		// paddingBottom and spacing, both start at 0.
		this(margin, margin, margin, margin, padding, padding, padding, padding, 0, 0, background, border, null, null, flags, null, font, fontStyle);
	}

	/**
	 * The seventh argument, borderWidth (the top padding), sits between paddingTop and
	 * paddingRight, so arguments must follow this exact order.
	 */
	public LayoutStyle(int marginLeft, int marginTop, int marginRight, int marginBottom,
		int paddingLeft, int paddingTop, int borderWidth, int paddingRight, int paddingBottom, 
		int spacing, BorderBase background, Padding border, 
		Scrollbar shadow, Scrollbar highlight, int flags, LayoutStyle parent, Font font, int fontStyle) {
		init(marginLeft, marginTop, marginRight, marginBottom, paddingLeft, paddingTop, borderWidth, paddingRight, paddingBottom, 
				spacing, background, border, shadow, highlight, flags, parent, font, fontStyle);
	}
	
	public LayoutStyle(LayoutStyle other) {
		this(other.marginLeft, other.marginTop, other.marginRight, other.marginBottom, other.paddingLeft, other.paddingTop, 
			other.borderWidth, other.paddingRight, other.paddingBottom, 
			other.spacing, other.background, other.border, 
			other.shadow, other.highlight, other.flags, other.parent, other.font, other.fontStyle);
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
		init(other.marginLeft, other.marginTop, other.marginRight, other.marginBottom, other.paddingLeft, other.paddingTop, 
				other.borderWidth, other.paddingRight, other.paddingBottom, 
				other.spacing, other.background, other.border, 
				other.shadow, other.highlight, other.flags, other.parent, other.font, other.fontStyle);
	}
	
	private void init(int marginLeft, int marginTop, int marginRight, int marginBottom,
			int paddingLeft, int paddingTop, int borderWidth, int paddingRight, int paddingBottom, 
			int spacing, BorderBase background, Padding border, 
			Scrollbar shadow, Scrollbar highlight, 
			int flags, LayoutStyle parent, Font font, int fontStyle) {
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.marginRight = marginRight;
		this.marginBottom = marginBottom;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.borderWidth = borderWidth;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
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
		this.shadow = shadow;
		this.highlight = highlight;
		this.flags = flags;
		this.parent = parent;
		// setFont must come before updateMetrics, because updateMetrics reads font.getHeight().
		setFont(font, fontStyle);
		updateMetrics();
	}

	/**
	 * True only when every bit in mask is set; a mask of 0 always returns true.
	 */
	public boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}
	
	public void updateMetrics() {
		// totalWidth adds the left and right sides (marginTop and paddingTop are the right ones),
		// totalHeight the top and bottom sides (marginRight, borderWidth and paddingRight).
		totalWidth = marginLeft + marginTop + paddingLeft + paddingTop + border.getLeft() + border.getRight();
		totalHeight = marginRight + marginBottom + borderWidth + paddingRight + border.getTop() + border.getBottom();
		fontHeight = font.getHeight();
	}
	
	public void setFont(Font font, int fontStyle) {
		// A null font falls back to the small plain proportional font, but the fontStyle passed in
		// is still stored.
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		this.font = font;
		this.fontStyle = fontStyle;
		this.fontHeight = font.getHeight();
	}

}
