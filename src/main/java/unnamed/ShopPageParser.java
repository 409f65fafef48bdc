/*
 * Builds one shop page description from markup events. startElement pushes each tag and joins the
 * stack into a slash path such as shop/page/items/item, then acts on that path. A page element
 * starts fresh link and item vectors, style elements set colours, link and item elements create
 * entries, and characters gathers description text. endElement reads the path before popping, so
 * it matches the closing element, and moves the vectors into arrays. reset must run before the
 * first event because it creates the stack; close hands the page to the listener and discards the
 * stack.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ShopPageParser implements MarkupHandler
{
    public Stack elementStack;
    public ElementInfo currentPage;
    public Item currentItem;
    public Vector items;
    public Vector links;
    public String currentPath;
    private StringBuffer descriptionBuffer;
    public StyleApplier listener;

    public void setListener(StyleApplier listener)
    {
        this.listener=listener;
    }
    public void startElement(String tag,Hashtable record) throws Exception
    {
        elementStack.push(tag);
        currentPath=buildPath(elementStack);
        if("shop/page".equals(currentPath))
        {
            currentPage=new ElementInfo();
            links=null;
            links=new Vector();
            items=null;
            items=new Vector();

            currentPage.url=(String)record.get("url");
            currentPage.path=(String)record.get("path");
            currentPage.name=(String)record.get("name");
        }
        else if("shop/page/stylemain".equals(currentPath))
        {
            // A missing or malformed hex value keeps the default. Where two names exist, the plain
            // one is read first and the numbered one overrides it, e.g. colorselect then
            // colorselect1.
            currentPage.mainBgColor1=parseHexColor(record,"mainbgcolor1",0xffffff);
            currentPage.mainBgColor2=parseHexColor(record,"mainbgcolor2",0xffffff);
            currentPage.selectColor1=parseHexColor(record,"colorselect",0x121212);
            currentPage.selectColor1=parseHexColor(record,"colorselect1",currentPage.selectColor1);
            currentPage.selectColor2=parseHexColor(record,"colorselect2",0x121212);
            currentPage.pathBgColor1=parseHexColor(record,"pathbgcolor",0x545353);
            currentPage.pathBgColor1=parseHexColor(record,"pathbgcolor1",currentPage.pathBgColor1);
            currentPage.pathBgColor2=parseHexColor(record,"pathbgcolor2",0x545353);
            currentPage.pathFontColor=parseHexColor(record,"pathfontcolor",0xffffff);
        }
        else if("shop/page/links/style".equals(currentPath))
        {
            currentPage.linksBgColor1=parseHexColor(record,"bgcolor",0xffffff);
            currentPage.linksBgColor1=parseHexColor(record,"bgcolor1",currentPage.linksBgColor1);
            currentPage.linksBgColor2=parseHexColor(record,"bgcolor2",0xffffff);
            currentPage.linksFontColor=parseHexColor(record,"fontcolor",0x000000);
            currentPage.linksSelectionColor=parseHexColor(record,"selectioncolor",0x2222dd);
            currentPage.linksSelectionBgColor1=parseHexColor(record,"selectionbgcolor",0xffffff);
            currentPage.linksSelectionBgColor1=parseHexColor(record,"selectionbgcolor1",currentPage.linksSelectionBgColor1);
            currentPage.linksSelectionBgColor2=parseHexColor(record,"selectionbgcolor2",0xffffff);
        }
        else if("shop/page/links/link".equals(currentPath))
        {
            // Link name and url are stored as given, possibly null.
            links.addElement(new KeyValuePair((String)record.get("name"),(String)record.get("url")));
        }
        else if("shop/page/items/item".equals(currentPath))
        {
            // A missing or non-numeric rating becomes -1.
            currentItem=new Item(null,null,null,(String)record.get("name"),
                    parseNumber(record,"rating",-1),
                    (String)record.get("thumb_url"),(String)record.get("price"),
                    (String)record.get("ft_id"),(String)record.get("shop_id"));
        }
        else if("shop/page/items/item/style".equals(currentPath))
        {
            currentItem.bgColor1=parseHexColor(record,"bgcolor",0x000000);
            currentItem.bgColor1=parseHexColor(record,"bgcolor1",currentItem.bgColor1);
            currentItem.bgColor2=parseHexColor(record,"bgcolor2",0x000000);
            currentItem.fontColor=parseHexColor(record,"fontcolor",0xffffff);
            currentItem.titleColor=parseHexColor(record,"titlecolor",0xffffff);
        }
        else if("shop/page/items/item/description".equals(currentPath))
        {
            // A fresh buffer for each description; characters fills it and endElement stores it on
            // the current item.
            descriptionBuffer=new StringBuffer();
        }
        else if("shop/page/items/item/type".equals(currentPath))
        {
            currentItem.typeId=(String)record.get("id");
            currentItem.typeDescription=(String)record.get("desc");
        }
    }
    /**
     * Integer.parseInt also throws NumberFormatException for null, so an absent key yields the
     * default too: "ff8000" gives 0xff8000, "zz" gives defaultValue.
     */
    private int parseHexColor(Hashtable record,String key,int defaultValue)
    {
        try
        {
            return Integer.parseInt((String)record.get(key),16);
        }
        catch(NumberFormatException nfe)
        {
            return defaultValue;
        }
    }
    private int parseNumber(Hashtable record,String key,int defaultValue)
    {
        try
        {
            return Integer.parseInt((String)record.get(key));
        }
        catch(NumberFormatException nfe)
        {
            return defaultValue;
        }
    }
    /**
     * The stack [shop, page, links] gives "shop/page/links"; an empty stack gives "".
     */
    private String buildPath(Stack stack)
    {
        if(stack.size()>0)
        {
            StringBuffer path=new StringBuffer((String)stack.firstElement());
            for(int i=1;i<stack.size();++i)
            {
                path.append('/').append(stack.elementAt(i));
            }
            return path.toString();
        }
        else {
            return "";
        }
    }
    public void endElement(String tag) throws Exception
    {
        // Built before the pop, so the path still ends with the closing tag.
        currentPath=buildPath(elementStack);
        // This is a separate if from the chain below, but the paths differ, so at most one branch
        // runs per element.
        if("shop/page/items".equals(currentPath))
        {
            currentPage.items=new Item[items.size()];
            items.copyInto(currentPage.items);
        }
        if("shop/page/links".equals(currentPath))
        {
            currentPage.links=new KeyValuePair[links.size()];
            links.copyInto(currentPage.links);
        }
        else if("shop/page/items/item".equals(currentPath))
        {
            items.addElement(currentItem);
            currentItem=null;
        }
        else if("shop/page/items/item/description".equals(currentPath))
        {
            currentItem.description=descriptionBuffer.toString();
            descriptionBuffer=null;
        }
        else if("shop/page".equals(currentPath))
        {
            // A page without items or links sections gets empty arrays, so these fields are not
            // left null.
            if(currentPage.items==null)
                currentPage.items=new Item[0];
            if(currentPage.links==null)
                currentPage.links=new KeyValuePair[0];
        }
        elementStack.pop();
    }
    public void reset() throws Exception
    {
        elementStack=new Stack();
        currentPath=null;
    }
    public void close() throws Exception
    {
        // Each shop/page element replaces currentPage, so only the last page parsed is passed on.
        listener.apply(currentPage);
        elementStack.removeAllElements();
        elementStack=null;
        currentPath=null;
    }
    public void characters(String text) throws Exception
    {
        // Text can arrive in several pieces, and each is appended while the path is the
        // description element.
        if("shop/page/items/item/description".equals(buildPath(elementStack)))
        {
            descriptionBuffer.append(text);
        }
    }
}
