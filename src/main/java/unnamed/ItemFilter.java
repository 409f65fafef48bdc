/*
 * Abstract BaseItem predicate, plus stepToward, which moves cur two thirds of the way toward fin
 * and then up to two units more (0 toward 9 gives 8).
 */
package unnamed;

public abstract class ItemFilter {

  public abstract boolean matches(BaseItem item);


  public static int stepToward(int cur, int fin) {
    cur=cur+2*(fin-cur)/3;

    if (fin<cur) {
      cur--;
    } else
    if (fin>cur) {
      cur++;
    }
    if (fin<cur) {
      cur--;
    } else
    if (fin>cur) {
      cur++;
    }

    return cur;
  }
}
