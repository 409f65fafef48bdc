/*
 * Immutable rectangle with an origin and a size; offset and intersect return new instances. The
 * no-argument form sets every field to Integer.MAX_VALUE / 2, and intersect returns that form when
 * the spans do not overlap.
 */
package unnamed;

public final class Rect {

    public final int x;
    public final int y;
    public final int width;
    public final int height;
    
    public Rect() {
        x = Integer.MAX_VALUE / 2;
        y = Integer.MAX_VALUE / 2;
        width = Integer.MAX_VALUE / 2;
        height = Integer.MAX_VALUE / 2;
    }
    
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public Rect(int width, int height) {
        this(0, 0, width, height);
    }
    
    public Rect(Rect r, int x, int y) {
        this(r.x + x, r.y + y, r.width, r.height);
    }
    
    public Rect offset(int x, int y) {
        return new Rect(this, x, y);
    }

    public Rect intersect(Rect other) {
        int left = Math.max(x, other.x);
        int right = Math.min(x + width, other.x + other.width);
        
        // Zero width still counts as overlap. For example, x 0..10 and 10..20 give left 10, right
        // 10 and width 0.
        if ((right - left) < 0) {
            return new Rect();
        }
        
        int top = Math.max(y, other.y);
        int bottom = Math.min(y + height, other.y + other.height);
        
        if ((bottom - top) < 0) {
            return new Rect();
        }
        
        return new Rect(left, top, right - left, bottom - top);
    }
    
    public boolean contains(Rect other) {
        // Edges may coincide, so any rectangle contains itself; the other one must lie wholly
        // inside.
        return (other.x >= this.x &&
                other.y >= this.y &&
                (other.x + other.width) <= this.x + this.width &&
                (other.y + other.height) <= this.y + this.height);
    }
    
}
