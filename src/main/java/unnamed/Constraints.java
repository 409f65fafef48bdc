/*
 * Keeps outer and layout sizes apart, next to flags for which scrollbars are shown; every field is
 * final and set only by the constructor.
 */
package unnamed;

/**
 * Immutable layout result kept in BaseItem's layout cache: sizes and shown scrollbars.
 */
public final class Constraints {

	public final int outerWidth;
	public final int outerHeight;
	public final int layoutWidth;
	public final int layoutHeight;
	public final boolean vScrollbarShown;
	public final boolean hScrollbarShown;
	
	public Constraints (int outerWidth, int outerHeight, int layoutWidth, int layoutHeight, boolean vScrollbarShown, boolean hScrollbarShown) {
		this.outerWidth = outerWidth;
		this.outerHeight = outerHeight;
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		this.vScrollbarShown = vScrollbarShown;
		this.hScrollbarShown = hScrollbarShown;
	}
	
}
