/*
 * Shows one shop item as a panel holding its thumbnail beside a vertical list. The list has a
 * title ticker, type and source lines, a wrapped description and an optional rating, all styled
 * from named styles tinted with the item's colours. The constructor builds the whole tree once.
 * initContent sizes the text column from the available width and copies the panel's sizes into
 * this item's fields, and paintContent draws the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopItemDetail extends BaseItem
{

    private VerticalList itemList;
    private ListLayout formPanel;
    private WrappedStringItem descriptionLabel;
    private StringTickerItem titleLabel;
    private ListLayout detailPanel;
    private int imageWidth;

    public ShopItemDetail(Item item)
    {
        super(null);
        setSelectable(false);

        Image img=item.getImage();
        // Only images taller than 70 pixels are scaled; the longer side is given as 70 and the
        // other as -1. A 100x200 image is asked for height 70 and a 200x100 one for width 70,
        // while a wide image at most 70 high is left as is.
        if(img.getHeight()>70)
        {
            ImageScaler s=new ImageScaler(img);
            int w,h;
            w=70;h=70;
            if(img.getHeight()>img.getWidth())
            { //portrait
               w=-1;
            }
            else
            {
                h=-1;
            }
            img=s.scale(w,h,-1,false);
            s=null;
        }
        // The item's own image is cleared; this view keeps the possibly scaled copy for the
        // thumbnail.
        item.setImage(null);
        imageWidth=img.getWidth();

        // The styles fetched by name are shared, so each one is copied before its colours are
        // set here.
        LayoutStyle style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details"));
        style.background = new ColorRect(item.bgColor1);
        detailPanel=new ListLayout(style);
        detailPanel.append(new PictureItem(img,StyleSheetLoader.getStyle("shop-details-thumb")));
        style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-title"));
        style.setFont(style.font,item.titleColor);
        titleLabel=new StringTickerItem(item.name,style);
        // This style is used as fetched, with no colour change, so it is not copied.
        style=StyleSheetLoader.getStyle("shop-details-vlist");
        itemList=new VerticalList(style);
        itemList.append(titleLabel);
        style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-form"));
        style.setFont(style.font,item.fontColor);
        formPanel=new ListLayout(style);
        style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-typedescription"));
        style.setFont(style.font,item.fontColor);
        formPanel.append(new TextItem(item.typeDescription,style));
        style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-price"));
        style.setFont(style.font,item.fontColor);
        formPanel.append(new TextItem(item.source,style));
        itemList.append(formPanel);
        style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-description"));
        style.setFont(style.font,item.fontColor);
        descriptionLabel=new WrappedStringItem(item.description,style);
        itemList.append(descriptionLabel);
        // -1 marks an item without a rating; the parser uses it when the attribute is missing or
        // not a number.
        if(item.rating!=-1)
        {
            style=new LayoutStyle(StyleSheetLoader.getStyle("shop-details-rating"));
            style.setFont(style.font,item.fontColor);
            itemList.append(
                new TextItem("Rating: "+item.rating,style));
        }
        detailPanel.append(itemList);
        // Index 1 is the item list, appended after the thumbnail at 0.
        detailPanel.setFocusIndex(1);

    }


    public String getTypeName()
    {
        return "shopitemex";
    }
    public void initContent()
    {
        int w=getContentMaxWidth();
        int h=getContentMaxHeight();
        System.out.println(toString()+"caw="+w);
        int thumbStyleWidth=StyleSheetLoader.getStyle("shop-details-thumb").totalWidth;
        int listStyleWidth=StyleSheetLoader.getStyle("shop-details-vlist").totalWidth;
        LayoutStyle detailsStyle=StyleSheetLoader.getStyle("shop-details");
        int detailsStyleWidth=detailsStyle.totalWidth;
        int gap=detailsStyle.spacing;
        // Width left for the description after the thumbnail, the three styles' widths and the
        // spacing. With w 176, image 70, thumb 4, details 6, gap 2 and list 4 it is 90, and the
        // list gets 94.
        int tw=w-imageWidth-thumbStyleWidth-detailsStyleWidth-gap-listStyleWidth;
        descriptionLabel.setMaxWidth(tw);
        itemList.setMaxWidth(tw+listStyleWidth);
        detailPanel.setMaxWidth(w);
        detailPanel.setMaxHeight(h);
        detailPanel.setMaxWidth(w);
        // Read only after the limits above are set on the panel.
        minX=detailPanel.getMinWidth();
        minY=detailPanel.getMinHeight();
        prefHeight=detailPanel.getPrefHeight();
        prefWidth=detailPanel.getPrefWidth();
        System.out.println(toString()+"prefw="+prefWidth);
        System.out.println(toString()+"minw="+minX);
        System.out.println(toString()+"TC.prefw="+itemList.getPrefWidth());
    }
    public String toString()
    {
        return titleLabel.getText()+" ";
    }
    public boolean applyFilter()
    {
        // Short-circuits: once one part reports true, the later parts are not filtered.
        return super.applyFilter()
            || itemList.applyFilter()
            || detailPanel.applyFilter();
    }

    public void paintContent(int x, int y, Graphics g)
    {
        detailPanel.paint(x,y,g);
    }

}
