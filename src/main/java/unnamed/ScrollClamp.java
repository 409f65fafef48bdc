/*
 * Moves an item's content inset one stepToward step closer to a target offset, after first
 * clamping that target so the content stays within range.
 */
package unnamed;

/**
 * ItemFilter that moves an BaseItem's content offset toward a target, clamped so the content does not scroll too far in
 * either direction.
 */
public class ScrollClamp
extends ItemFilter
{
    private int targetX;
    private int targetY;

    public ScrollClamp(int x, int y)
    {
        super();
        targetX = x;
        targetY = y;
    }

    public boolean matches(BaseItem item)
    {
        // Returns false only when both insets already equal the unclamped targets.
        if ((targetX == item.contentInsetX) && (targetY == item.contentInsetY))
        {
            return false;
        }
        else
        {
            int cx = item.getLayoutWidth(), cy = item.getLayoutHeight();
            int cw = item.getContentWidth(), ch = item.getContentHeight();
            int newTargetX = targetX, newTargetY = targetY;
            // Each axis is clamped to between content minus layout and 0, and 0 wins when that
            // difference is positive: with layout 100, content 80 and target -50, the target
            // becomes -20.
            if (newTargetY + cy < ch)
            {
                newTargetY = ch - cy;
            }
            if (newTargetY > 0)
            {
                newTargetY = 0;
            }
            if (newTargetX + cx < cw)
            {
                newTargetX = cw - cx;
            }
            if (newTargetX > 0)
            {
                newTargetX = 0;
            }
            // The clamped targets are stored in gapX and gapY before the insets are stepped.
            item.gapX = newTargetX;
            item.gapY = newTargetY;
            item.contentInsetX = stepToward(item.contentInsetX, newTargetX);
            item.contentInsetY = stepToward(item.contentInsetY, newTargetY);
            return true;
        }
    }
}
