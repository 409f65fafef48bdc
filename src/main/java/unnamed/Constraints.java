package unnamed;

/**
 * Immutable edge insets together with wrap flags for each axis.
 */
public final class Constraints {

	public final int top;
	public final int left;
	public final int bottom;
	public final int right;
	public final boolean wrapX;
	public final boolean wrapY;
	
	public Constraints (int top, int left, int bottom, int right, boolean wrapX, boolean wrapY) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.wrapX = wrapX;
		this.wrapY = wrapY;
	}
	
}
