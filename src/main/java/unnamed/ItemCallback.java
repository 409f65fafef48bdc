/*
 * Receives BaseItem instances one at a time through onItem.
 */
package unnamed;

public interface ItemCallback {
  public void onItem(BaseItem item);
}
