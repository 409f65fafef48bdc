package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A group of two items - upper and lower - layouted vertically.
 * Any item can be <i>null</i>.
 */
public class VerticalItemPair extends BaseItem
{

	// first child
	private BaseItem upperChild = null;
	// second child
	private BaseItem lowerChild = null;

	/**
	 * Either child may be null. The pair stacks the upper child above the lower one.
	 */
	public VerticalItemPair(BaseItem upperChild, BaseItem lowerChild)
	{
		this.upperChild = upperChild;
		this.lowerChild = lowerChild;
	}

	public void paintContent(int x, int y, Graphics g)
	{
		if (upperChild != null)
		{
			upperChild.paint(x, y, g);
			// The lower child starts below the upper child's bottom plus the spacing. For example,
			// bottom 20 and spacing 4 put it 24 lower.
			y += upperChild.getBottom() + style.verticalSpacing;
		}

		if (lowerChild != null)
		{
			lowerChild.paint(x, y, g);
		}
	}

	public void initContent()
	{
		// compute max width of both elements
		int w = 0;
		// This is read before any child is sized. The lower child only gets the height left after
		// the upper child.
		int maxH = getContentMaxHeight();

		// Flag 64 sizes both children to the widest minimum width, and flag 128 to all the
		// available width. Otherwise they get the widest preferred width.
		if (style.hasFlag(64))
		{
			// the widest minimal width of the children
			if (upperChild != null)
			{
				w = Math.max(w, upperChild.getMinWidth());
			}

			if (lowerChild != null)
			{
				w = Math.max(w, lowerChild.getMinWidth());
			}
		} else if (style.hasFlag(128))
		{
			// all the available width
			w = getContentMaxWidth();
		} else
		{
			// the widest preferred width of the children
			if (upperChild != null)
			{
				w = Math.max(w, upperChild.getPrefWidth());
			}

			if (lowerChild != null)
			{
				w = Math.max(w, lowerChild.getPrefWidth());
			}
		}

		if (upperChild != null)
		{
			// Both children get the same width, so their edges line up.
			upperChild.setMaxWidth(w);

			// compute min width for this group
			minX = Math.max(minX, upperChild.getMinWidth());
			minY += upperChild.getBottom() + style.verticalSpacing;

			// compute pref width
			prefWidth = Math.max(prefWidth, upperChild.getPrefWidth());
			prefHeight += upperChild.getBottom() + style.verticalSpacing;
		}

		if (lowerChild != null)
		{
			lowerChild.setMaxWidth(w);
			// For example, a max height of 100 with 30 used by the upper child and its spacing
			// leaves 70 for the lower child.
			lowerChild.setMaxHeight(maxH - minY);

			// compute min width for this group
			minX = Math.max(minX, lowerChild.getMinWidth());
			minY += lowerChild.getMinHeight();

			// compute pref width
			prefWidth = Math.max(prefWidth, lowerChild.getPrefWidth());
			prefHeight += lowerChild.getPrefHeight();
		} else if (upperChild != null)
		{
			// remove last spacing
			minY -= style.verticalSpacing;
			// Spacing only separates two children. With no lower child, the spacing already added
			// is taken back off.
			prefHeight -= style.verticalSpacing;
		}
	}

	public String getTypeName()
	{
		return "titleditemholder";
	}

	public void setHost(BaseScreen host)
	{
		// "forward" to children
		if (upperChild != null)
		{
			upperChild.setHost(host);
		}

		if (lowerChild != null)
		{
			lowerChild.setHost(host);
		}

		// The children receive the host before the pair itself does.
		super.setHost(host);
	}

	public boolean isSelectable()
	{
		// forward... (a pair with no lower child is not selectable)
		return lowerChild != null && lowerChild.isSelectable();
	}

	public void attach()
	{
		if (lowerChild != null)
		{
			lowerChild.attach();
		}

		super.attach();
	}

	public void detach()
	{
		if (lowerChild != null)
		{
			lowerChild.detach();
		}

		super.detach();
	}

	public boolean applyFilter()
	{
		boolean changed = false;

		// "forward" to children
		if (upperChild != null && upperChild.applyFilter())
		{
			changed = true;
		}

		if (lowerChild != null && lowerChild.applyFilter())
		{
			changed = true;
		}

		if (super.applyFilter())
		{
			changed = true;
		}

		return changed;
	}

	public boolean handleKey(int keyCode, int gameAction)
	{
		if (lowerChild != null && lowerChild.handleKey(keyCode, gameAction))
		{
			return true;
		}

		return super.handleKey(keyCode, gameAction);
	}
}
