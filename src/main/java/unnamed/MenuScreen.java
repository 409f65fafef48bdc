/*
 * Holds a sorted list of command rows and three slots beside it: a primary back command, a
 * secondary base command and a tertiary fixed command, each the lowest sort order of its kind.
 * addCommand wraps a Command in a CommandItem, styled from the "commanditem" template when one
 * exists, and insertItem files it into the slots and the list. removeCommand takes it out and
 * refills any slot it held from the remaining rows. handleKey adds wrap-around focus on top of the
 * inherited list navigation.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class MenuScreen extends VerticalList
{
    public CommandItem secondaryItem=null;
    public CommandItem tertiaryItem=null;
    public CommandItem primaryItem=null;
   
    /**
     * Style for new rows, set only when the construction style names one under "commanditem";
     * while null, CommandItem's own constructor style applies.
     */
    private LayoutStyle commandItemTemplate;

    public MenuScreen()
    {
        super();
    }

    public MenuScreen(LayoutStyle style)
    {
        super(style);
        
        String templateName = null;
        
        if ((templateName = style.getProperty("commanditem")) != null)
        {                                                
            commandItemTemplate = StyleSheetLoader.getStyle(templateName);
        }        
    }

    public String getTypeName()
    {
        return "menu";
    }

    public void attach()
    {
        // Scroll offsets return to zero and focus moves to the first row before the inherited
        // attach, so the menu opens at its top.
        this.gapY = 0;
        this.contentInsetY = 0;

        if (getItemCount()!=0) setFocusIndex(0);
        super.attach();
    }

    public void detach()
    {
        super.detach();
    }
    
    public void addCommand(Command cmd,Image icon,BaseItem target)
    {
        if (commandItemTemplate==null) insertItem(new CommandItem(cmd, icon, target));
        else insertItem(new CommandItem(cmd,icon,target,commandItemTemplate)); 
    }

    private synchronized void insertItem(CommandItem item)
    {
        // Commands are compared by identity; a command already in any slot or row is ignored, so
        // adding it twice leaves one entry.
        if (item==null)return;

        if (primaryItem!=null && primaryItem.getCommand() == item.getCommand()) return;
        if (secondaryItem!=null && secondaryItem.getCommand() == item.getCommand()) return;
        if (tertiaryItem!=null && tertiaryItem.getCommand() == item.getCommand()) return;

        for (int i=0,size=getItemCount();i<size;i++)
        {
            if (((CommandItem)getItem(i)).getCommand()==item.getCommand())
            {
                // already in the menu
                return;
            }
        }

        // Primary and tertiary slots only point at the item: it still goes into the list below,
        // unless it also fills an empty secondary slot.
        if (item.isBackCommand()) if ((primaryItem==null) || (primaryItem.getSortOrder()>item.getSortOrder())) primaryItem = item;
        if (item.isFixed()) if ((tertiaryItem==null) || (tertiaryItem.getSortOrder () > item.getSortOrder())) tertiaryItem = item;

        // A base item filling an empty secondary slot is held there and not listed. If it sorts
        // before the current secondary, the two swap and the displaced one is listed instead; e.g.
        // a secondary at order 5 and a new base item at 3 leave 3 in the slot and list 5.
        if (item.canBeBase() && secondaryItem==null)
        {
            secondaryItem=item;
            return;
        }
        else 
        {
            if (item.canBeBase() && (secondaryItem.getSortOrder() > item.getSortOrder()))
            {
                CommandItem tmp=item;

                item=secondaryItem;
                secondaryItem=tmp;
            }
        }

        boolean alreadyInserted = false;

        // Inserts before the first row with a greater sort order, so rows of equal order keep
        // insertion order; with no greater row the item is appended.
        for (int i=0,size=getItemCount();i<size;i++)
        {
            CommandItem currentItem = (CommandItem)getItem(i);

            if(currentItem.getSortOrder() > item.getSortOrder())
            {
                insert(item,i);
                alreadyInserted=true;
                break;
            }
        }

        if (!alreadyInserted) insert(item,getItemCount());
        invalidate();
    }

    public synchronized void removeCommand(Command cmd)
    {
        // search for deletion of this item in MenuScreen item collection
        for (int i=0,size=getItemCount();i<size;i++)
        {
            // Only the first matching row is removed; the secondary item has no row while it holds
            // its slot, so removing it removes nothing here.
            if (((CommandItem)getItem(i)).getCommand()==cmd)
            {
                removeItem(i);
                break;
            }
        }

        //search for primaryItem
        if (primaryItem!=null && primaryItem.getCommand()==cmd)
        {
            primaryItem=null;

            // Refills run after the row is gone, so the removed command can't be picked as its own
            // replacement; strict less-than keeps the earliest row among equal orders.
            int minIndex=-1;
            int minOrder=Integer.MAX_VALUE;

            for (int i=0,size=getItemCount();i<size;i++)
            {
                CommandItem temp=(CommandItem)getItem(i);

                if (temp.isBackCommand() && temp.getSortOrder()<minOrder)
                {
                    minIndex=i;
                    minOrder=temp.getSortOrder();
                }
            }

            if (minIndex!=-1) primaryItem=(CommandItem)getItem(minIndex);
        }

        //search for tertiaryItem
        if (tertiaryItem!=null && tertiaryItem.getCommand()==cmd)
        {
            tertiaryItem=null;

            int minIndex=-1;
            int minOrder=Integer.MAX_VALUE;

            for (int i=0,size=getItemCount();i<size;i++)
            {
                CommandItem temp=(CommandItem)getItem(i);

                if (temp.isFixed() && temp.getSortOrder()<minOrder)
                {
                    minIndex=i;
                    minOrder=temp.getSortOrder();
                }
            }

            if(minIndex!=-1) tertiaryItem=(CommandItem)getItem(minIndex);
        }

        //search for secondaryItem
        if (secondaryItem!=null &&  secondaryItem.getCommand()==cmd)
        {
            secondaryItem=null;

            int minIndex=-1;
            int minOrder=Integer.MAX_VALUE;

            for (int i=0,size=getItemCount();i<size;i++)
            {
                CommandItem temp=(CommandItem)getItem(i);

                if(temp.canBeBase() && temp.getSortOrder()<minOrder)
                {
                    minIndex=i;
                    minOrder=temp.getSortOrder();
                }
            }

            if (minIndex!=-1)
            {
                secondaryItem=(CommandItem)getItem(minIndex);
                // The new secondary leaves the list, matching insertItem, where the secondary slot
                // holds no row.
                removeItem(minIndex);
            }
        }

        invalidate();
    }

    public CommandItem getSelectedItem()
    {
        if(getItemCount()==0) return null;
        // Null when the menu is empty or nothing has focus.
        return (focusIndex!=-1)
        ?(CommandItem)getItem(focusIndex)
        :null;
    }

    public CommandItem getSecondaryItem()
    {
        return secondaryItem;
    }

    public CommandItem getTertiaryItem()
    {
        return tertiaryItem;
    }

    public CommandItem getPrimaryItem()
    {
        return primaryItem;
    }


    /**
     * gameAction is compared with Canvas.DOWN/UP, so this also receives key directions; moving past either
     * end wraps focus around.
     */
    public boolean handleKey(int keyCode,int gameAction)
    {
        if (!super.handleKey(keyCode, gameAction))
        {
            if (gameAction==Canvas.DOWN && ((getItemCount() - 1)==focusIndex))
            {
                setFocusIndex(0);
                setFilter(null);
                gapY=contentInsetY=0;
            }
            else if(gameAction==Canvas.UP && (focusIndex==0))
            {
                setFocusIndex(getItemCount()-1);
                setFilter(null);
                if(getLayoutHeight() > getContentHeight())
                {
                    // Scrolls so the last row shows: e.g. content height 200 and layout height 350
                    // give both offsets -150.
                    gapY=contentInsetY=getContentHeight()-getLayoutHeight();
                }        
            }
            else return false;
        }
        
        return true;
    }
}
