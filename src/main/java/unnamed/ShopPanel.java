/*
 * Shows a shop as three stacked parts: a product list of thumbnails, a link list below it and a
 * title bar, plus the detail view of the focused product drawn at the bottom. loadShop rebuilds
 * all parts and their styles from an ElementInfo, initContent sizes them bottom-up starting from
 * the details, and paintContent draws them. Keyboard focus sits in one list at a time. handleKey
 * passes keys to the attached list and moves focus between the lists on DOWN and UP.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopPanel extends BaseItem {
  // Variables declaration
  private ListLayout productList = new ListLayout();
  private VerticalList linkList = new VerticalList();
  private WrappedStringItem titleBar = new WrappedStringItem("");
  /**
   * One ShopItemDetail per thumbnail, in the same order, so the product list's focus index selects
   * the detail to paint and filter.
   */
  private Vector productInfos = new Vector();
  // End of variables declaration

  synchronized public void loadShop(ElementInfo elem) {
    // Each style here is a new LayoutStyle built from a named stylesheet entry and then given
    // elem's colors.
    LayoutStyle s = new LayoutStyle(StyleSheetLoader.getStyle("shop-path"));
    s.setFont(s.font, elem.pathFontColor);
    s.background=new GradientFill((0), elem.pathBgColor1, elem.pathBgColor2, 0);
    titleBar.setStyle(s);
    titleBar.setText(elem.path);

    // Thumbnails and details are cleared together to keep their indexes paired.
    productList.removeAll();
    productInfos.removeAllElements();
    s = new LayoutStyle(StyleSheetLoader.getStyle("shop-items"));
    s.background=new GradientFill((0), elem.mainBgColor1, elem.mainBgColor2, 0);
    productList.setStyle(s);
    s = new LayoutStyle(StyleSheetLoader.getStyle("shop-itemthumb"));
    s.focusedStyle=new LayoutStyle(s.focusedStyle);
    s.focusedStyle.border=new BorderFrame(2, elem.selectColor1);
    s.focusedStyle.background=new GradientFill((0), elem.selectColor1, elem.selectColor2, 0);
    s.focusedStyle.updateMetrics();
    // Thumbnails are scaled to twice the font height, for example 28 pixels for a 14-pixel font.
    int thumbH=(s.font.getHeight()*2);

    ImageScaler scaler = null;
    PictureItem thumb = null;
    ShopItemDetail detail = null;
    for (int i=0; i<elem.items.length; i++) {
      scaler=new ImageScaler(elem.items[i].getImage());
      Image thmbImg=scaler.scale(-1, thumbH, -1, false);
      thumb=new PictureItem(thmbImg, s);
      thumb.setSelectable(true);
      productList.append(thumb);

      detail=new ShopItemDetail(elem.items[i]);
      productInfos.addElement(detail);
      invalidate();
    }

    s = new LayoutStyle(StyleSheetLoader.getStyle("shop-links"));
    s.background=new GradientFill((0), elem.linksBgColor1, elem.linksBgColor2, 0);
    linkList.setStyle(s);
    s = new LayoutStyle(StyleSheetLoader.getStyle("shop-linkitem"));
    s.setFont(s.font, elem.linksFontColor);
    // The link item style may have no focused style; one is created so its font and background can
    // be set below.
    if (s.focusedStyle!=null) s.focusedStyle=new LayoutStyle(s.focusedStyle);
    if (s.focusedStyle==null) s.focusedStyle=new LayoutStyle(0x80, s.font, s.fontColor);
    s.focusedStyle.setFont(s.focusedStyle.font, elem.linksSelectionColor);
    s.focusedStyle.background=new GradientFill((0), elem.linksSelectionBgColor1, elem.linksSelectionBgColor2, 0);
    ImageListItem linkItem=null;
    for (int k=0; k<elem.links.length; k++) {
      linkItem=new ImageListItem(null, elem.links[k].key, null, s);
      linkItem.setSelectable(true);
      linkList.append(linkItem);
    }
    invalidate();
  }

  public String getTypeName() {
    return "shop";
  }

  public void initContent() {
    ShopItemDetail det = null;
    // The panel claims the whole available content area as both its minimum and its preferred
    // size.
    int w = getContentMaxWidth();
    int h = getContentMaxHeight();
    prefWidth = w;
    minX = w;
    prefHeight = h;
    minY = h;
    for (int z=0; z<productInfos.size(); z++) {
      det = (ShopItemDetail) productInfos.elementAt(z);
      det.setMaxWidth(w);
    }

    // Every detail gets the height of the tallest one, so all share one band at the bottom. With h
    // 300 and details of 80 and 100, each sits at offsetY 200.
    int detMaxHeight = 0;
    for (int z=0; z<productInfos.size(); z++) {
      det = (ShopItemDetail) productInfos.elementAt(z);
      detMaxHeight = Math.max(detMaxHeight, det.getPrefHeight());
    }
    // Details sit at the bottom, the title bar right above them
    for (int z=0; z<productInfos.size(); z++) {
      det = (ShopItemDetail) productInfos.elementAt(z);
      det.setMaxWidth(w);
      det.setMaxHeight(detMaxHeight);
      det.offsetY=h-detMaxHeight;
    }

    titleBar.setMaxWidth(w);
    titleBar.offsetY=h-detMaxHeight-titleBar.getBottom();

    productList.setMaxWidth(w);
    // The product list gets the space above the title bar, and the link list gets what the product
    // list then leaves, so the link list must be sized after the product list.
    productList.setMaxHeight(h-detMaxHeight-titleBar.getBottom());

    linkList.setMaxWidth(w);
    linkList.setMaxHeight(h-detMaxHeight-titleBar.getBottom()-productList.getBottom());
  }

  public void paintContent(int offsetX, int offsetY, Graphics g) {
    if (productList.getItemCount()>0) {
      productList.paint(offsetX, offsetY, g);
    }

    if (linkList.getItemCount()>0) {
      // The product list is drawn at the top and the link list right below its bottom; neither
      // uses the offsets set for the title bar and details.
      linkList.paint(offsetX, offsetY+productList.getBottom(), g);
    }

    titleBar.paint(offsetX, offsetY+titleBar.offsetY, g);

    // Only the detail paired with the focused thumbnail is drawn.
    if (productList.getFocusIndex()!=-1) {
      BaseItem det = (BaseItem) productInfos.elementAt(productList.getFocusIndex());
      det.paint(offsetX, offsetY+det.offsetY, g);
    }
  }

  public void attach() {
    if (productList.isSelectable()) productList.attach();
    // A list without a parent takes no focus on attach when it holds one item, so the first
    // product is focused here and a single product can be loaded too.
    if (productList.isAttached() && productList.getFocusIndex()==-1) productList.setFocusIndex(0);
    // The link list is attached only when the product list is not, so it takes focus only when the
    // products could not.
    if (!productList.isAttached()) {
      if (linkList.isSelectable()) linkList.attach();
    }
    notifyChanged();
    super.attach();
  }

  public void detach() {
    productList.detach();
    linkList.detach();
    notifyChanged();
    super.detach();
  }

  public void setHost(BaseScreen p) {
    productList.setHost(p);
    linkList.setHost(p);
    super.setHost(p);
  }

  /**
   * Key events go first to the attached list; if it does not consume them, DOWN moves focus
   * from products to links and UP moves it back.
   */
  public boolean handleKey(int keyCode, int gameAction) {
    if (productList.isAttached() && productList.handleKey(keyCode, gameAction)) {
      return true;
    } else
    if (linkList.isAttached() && linkList.handleKey(keyCode, gameAction)) {
      return true;
    } else
    if (productList.isAttached() && gameAction==Canvas.DOWN && linkList.isSelectable()) {
      // DOWN moves focus to the links only after the product list has declined the key, and it
      // focuses the first link if none was focused.
      productList.detach();
      linkList.attach();
      if (linkList.getFocusIndex()==-1 && linkList.getItemCount()>0) {
        linkList.setFocusIndex(0);
      }
      notifyChanged();
      return true;
    } else
    if (linkList.isAttached() && gameAction==Canvas.UP && productList.isSelectable()) {
      productList.attach();
      linkList.detach();
      notifyChanged();
      return true;
    } else {
      return false;
    }
  }

  public boolean applyFilter() {
    boolean ok = false;
    int focusIndex=-1;
    // The focused product's detail is filtered even when the link list holds focus. The result is
    // true if any part reports true.
    if ((focusIndex=productList.getFocusIndex())!=-1) {
      ok|=((BaseItem)productInfos.elementAt(focusIndex)).applyFilter();
    }
    if (productList.isAttached()) {
      ok|=productList.applyFilter();
    }
    if (linkList.isAttached()) {
      ok|=linkList.applyFilter();
    }
    return ok;
  }

  public int getSelectedProductIndex() {
    if (!productList.isAttached()) {
      return -1;
    }
    return productList.getFocusIndex();
  }

  public int getSelectedLinkIndex() {
    if (!linkList.isAttached()) {
      return -1;
    }
    return linkList.getFocusIndex();
  }
}
