/*
 * Roster screen that keeps every known contact in contacts and the displayed subset in
 * onlineContacts, whose positions match the list rows one for one. Presence, nickname, status text
 * and avatar changes find the contact by normalized key, update it, then call refreshContact to
 * hide, add or redraw its row; refreshAll and sortContacts rebuild or reorder through that same
 * path. Contacts persist as records in the "roster" record store through saveRoster and
 * loadRoster. Avatar bytes and hashes live in RecordStoreCache, scaled avatars in avatarImages,
 * and the background comes from a named wallpaper resource.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RosterScreen extends ItemListScreen
{
    /**
     * Refers to the same Command object as the inherited select command, so identity comparisons
     * cannot tell the two apart.
     */
    public static Command backCommand=ItemListScreen.selectCommand;
    private Vector contacts;
    /**
     * Indexed by contact priority, so it needs an entry for every priority a contact can hold.
     */
    public Image statusIcons[];
    private Vector onlineContacts;
    /**
     * Height each cached avatar was scaled to; a cached image is reused only while the row height
     * still matches.
     */
    public Hashtable avatarHeights=new Hashtable();
    public Hashtable avatarImages=new Hashtable();
    /**
     * Names marked by addPending and cleared by setAvatar; created on the first addPending call.
     */
    private Vector pendingAvatars;
    /**
     * Alignment for the fallback wallpaper in setWallpaper, taken from the stylesheet background
     * when that is a WallpaperImage.
     */
    public int wallpaperAlign;
    
    public RosterScreen(String title,Image icons[])
    {
        super("GoTalkMobile\u2122: " + title,StyleSheetLoader.getStyle("contact-list"));

        statusIcons=icons;

        contacts=new Vector();
        onlineContacts=new Vector();

        LayoutStyle style=StyleSheetLoader.getStyle("contact-list");
        if(style.background instanceof WallpaperImage)
            wallpaperAlign=((WallpaperImage)style.background).getAlignment();
        else wallpaperAlign=9;

        // A missing or unreadable stored wallpaper name is ignored, leaving the stylesheet's
        // background.
        try{
            byte data[]=RecordStoreCache.load(StorageKeys.rosterWallpaperKey);
            setWallpaper(new String(data));
        }
        catch(Throwable t){}
    }

    public void reset()
    {
        clear();

        contacts.removeAllElements();
        onlineContacts.removeAllElements();
    }

    public void sortContacts()
    {
        // Bubble sort on both vectors: a pair swaps whenever the earlier contact's precedes
        // returns true, and passes repeat until one makes no swap.
        boolean doMore=true;

        while(doMore)
        {
            doMore=false;
            for(int i=0;i<contacts.size()-1;i++)
            {
                Contact current=(Contact)contacts.elementAt(i);
                Contact next=(Contact)contacts.elementAt(i+1);

                if(current.precedes(next))
                {
                    contacts.setElementAt(next,i);
                    contacts.setElementAt(current,i+1);

                    doMore=true;
                }
            }
        }

        doMore=true;

        while(doMore)
        {
            doMore=false;
            for(int i=0;i<onlineContacts.size()-1;i++)
            {
                Contact current=(Contact)onlineContacts.elementAt(i);
                Contact next=(Contact)onlineContacts.elementAt(i+1);

                if(current.precedes(next))
                {
                    onlineContacts.setElementAt(next,i);
                    onlineContacts.setElementAt(current,i+1);
                    doMore=true; 
                }
            }        
        }

        // Every contact is then refreshed by position, so each row is rewritten from the contact
        // now at its place.
        for(int i=0;i<contacts.size();i++)
        {
            refreshContact(i);
        }
    }

    public void removeContact(String user)
    {
        int index = indexOfContact(user);
        int onlineIndex = indexOfOnline(user);

        // The row and its onlineContacts entry share an index, so both go together before the
        // contact itself is dropped.
        if(onlineIndex!=-1)
        {
            removeItemAt(onlineIndex);
            onlineContacts.removeElementAt(onlineIndex);            
        }

        if(index!=-1)contacts.removeElementAt(index);
    }

    public String getNickname(String key)
    {
        int idx=indexOfContact(key);

        if(idx!=-1)
        {
            Contact contact=(Contact)contacts.elementAt(idx);

            return contact.getName();
        }

        return null;
    }

    public int indexOfContact(String user)
    {
        // Matches the normalized argument against the lower-cased stored key, so the stored key's
        // case never blocks a match.
        user=Contact.normalizeName(user);

        for(int i=0;i<contacts.size();i++)
        {
            if(((Contact)contacts.elementAt(i)).key.toLowerCase().equals(user))
            {
                return i;
            }
        }

        return -1;
    }

    private int indexOfOnline(String user)
    {
        user=Contact.normalizeName(user);

        for(int i=0;i<onlineContacts.size();i++)
        {
            if(((Contact)onlineContacts.elementAt(i)).key.toLowerCase().equals(user))
                return i;
        }

        return -1;
    }

    public void addContact(String nickname,String name)
    {
        // The user name is normalized before the Contact is built. A row is added at once only
        // while offline contacts are shown; otherwise refreshContact adds it once the contact has
        // a nonzero priority.
        Contact contact=new Contact(nickname,Contact.normalizeName(name));

        if(GoTalkMobile.app.settings.showOffline)
        {
            onlineContacts.addElement(contact);
            addItem(new ContactItem(contact.getName(),null,contact.getDescription(),statusIcons[contact.getPriority()]));
        }

        contacts.addElement(contact);
    }

    public void updateNickname(String nick,String user)
    {
        // The user must be in the roster: an unknown name gives -1 and elementAt throws.
        int index = indexOfContact(user);

        ((Contact)(contacts.elementAt(index))).setName(new String(nick));
        refreshContact(index);
    }

    public void keyPressed(int key)
    {
        if ((getFocusedItem()!=null))
        {
            super.keyPressed(key);
        }
        else
        {
            // The star key opens recent chats only when no row has focus; every other case goes to
            // the inherited handling.
            if(key==Canvas.KEY_STAR)
            {
                RecentChatsList.populateChats(this);
            }
            else
            {
                super.keyPressed(key);
            }
        }

    }

    public void setStatusMessage (String user,String text)
    { 
      int index=indexOfContact(user);
      
      if(index==-1)
      { 
        return;
      }
      Contact contact=(Contact)contacts.elementAt(index);      
      // Unknown users were ignored above; the new text reaches the row through refreshContact.
      contact.setDescription(new String(text));
      refreshContact(index);
    }  

    /**
     * Keeps onlineContacts and the item list index-aligned for one contact: hides offline ones,
     * updates or creates the item, and attaches a cached or freshly scaled avatar. It and
     * refreshAll hold the screen's lock, so the reader and UI threads never add one row twice.
     */
    private synchronized void refreshContact(int index)
    {
        try{
            Contact contact=(Contact)contacts.elementAt(index);
            int onlineIndex=indexOfOnline(contact.key);

            // With offline contacts hidden, a contact at priority 0 loses its row and its
            // onlineContacts entry, and nothing more happens.
            if(!GoTalkMobile.app.settings.showOffline && contact.getPriority()==0)
            {
                if(onlineIndex!=-1)
                {
                    removeItemAt(onlineIndex);
                    onlineContacts.removeElementAt(onlineIndex);            
                }

                return;            
            }

            ContactItem item=null;

            // An existing row is updated in place; otherwise a new item is built and placed at the
            // end of this method.
            if(onlineIndex!=-1)
            {
                item = (ContactItem)getItem(onlineIndex);
                item.setName(contact.getName());
                item.setStatusAndAvatar(contact.getDescription(),statusIcons[contact.getPriority()]);
            }
            else
            {
                item=new ContactItem(contact.getName(),null,contact.getDescription(),statusIcons[contact.getPriority()]);
            }

            // The row's content height is the target size for its avatar.
            int height=
            item.getContentHeight();

            Image img=null;

            // Avatar bytes are decoded only for a new row whose contact has no cached image, or
            // when the contact reports fresh data; a decode failure leaves no image.
            if((onlineIndex==-1 && !avatarImages.containsKey(contact.key)) || contact.hasFreshData())
            {

                if(contact.getData()!=null)
                { 
                    try{
                        img=Image.createImage(contact.getData(),0,contact.getData().length);
                    }
                    catch(Throwable t){}
                }
            }

            try
            {
                // A cached image is reused only if it was scaled to this same height; a freshly
                // decoded one is scaled to the height and replaces the cache entries for this key.
                if(img==null && avatarHeights.containsKey(contact.key) &&
                   ((Integer)avatarHeights.get(contact.key)).intValue()==height &&
                   avatarImages.containsKey(contact.key))
                {
                    img=(Image)avatarImages.get(contact.key);
                }
                else if(img!=null)
                {
                    img=new ImageScaler(img).scale(-1,height,-1,true);

                    avatarImages.put(contact.key,img);
                    avatarHeights.put(contact.key,new Integer(height));
                }
            }
            catch (java.lang.IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(java.lang.OutOfMemoryError oome)
            {
                // Running out of memory while scaling leaves the row without an icon.
                img=null;
            }
            finally{
                setActiveItem(null);
            }

            item.setIcon(img);

            // New rows are appended while offline contacts are shown. Otherwise they go in at the
            // contact's position when that is within onlineContacts, and at the end when it is
            // not; e.g. index 5 with three shown contacts appends.
            if(onlineIndex==-1)
            {
                if(GoTalkMobile.app.settings.showOffline)
                {
                    onlineContacts.addElement(contact);    
                    addItem(item);
                }
                else
                {
                    if(index>onlineContacts.size()-1)
                    { 
                        onlineContacts.addElement(contact);    
                        addItem(item);
                    }
                    else
                    { 
                        onlineContacts.insertElementAt(contact,index);    
                        insertItem(item,index);
                    }
                }
            }
            else if(!GoTalkMobile.app.settings.showOffline)
            {
                // Existing rows are replaced at their onlineContacts position when offline
                // contacts are hidden, and at their contacts position when they are shown.
                setItem(item,onlineIndex);
            }
            else
            {
                setItem(item,index);
            }
        }
        catch(Throwable t){}
    }

    public String getSelectedName()
    {
        // The focused row's position indexes onlineContacts, which stays aligned with the rows;
        // the returned key is the normalized one.
        return ((Contact)onlineContacts.elementAt(getFocusIndex())).key;
    }

    public boolean setStatus(String cname,int priority)
    {
        try
        {
            int index = indexOfContact(cname);

            if (index!=-1)
            {
                Contact contact = (Contact)contacts.elementAt(index);

                if (contact==null)return true;

                if (priority!=contact.getPriority())
                {
                   // A name with a resource after '/' tracks resources separately: priority 0
                   // removes it, anything else adds it, and the contact drops to 0 only when no
                   // resource remains. When one resource goes offline while others stay, the
                   // method returns false with no priority change or refresh, e.g. "user/phone" at
                   // 0 while "desk" is still listed.
                   int offset=cname.indexOf('/');
   
                   if (offset!=-1 && cname.length()>offset+1)
                   {
                       cname=cname.substring(offset+1);
   
                       if(priority==0)
                       { 
                           contact.removeResource(cname);
                       }
                       else
                       { 
                           contact.addResource(cname);
                       }
   
                       if(contact.resourceCount==0)
                       {
                           contact.setPriority(0);
                       }
                       else
                       { 
                           if(priority==0)return false;
                           contact.setPriority(priority);
                       } 
                   }
                   else
                   {
                       // Without a resource part, or with nothing after '/', the priority is set
                       // directly.
                       contact.setPriority(priority);
                   }
                }
  
                refreshContact(index);
                return true;
            }  
        }
        catch(Throwable t)
        {
            return false;
        }
    
        // An unknown contact also yields true, while any exception yields false.
        return true;
    }

    public int getStatusCode(String name)
    {
        try
        {
            int index = indexOfContact(name);

            // -1 marks an unknown name or any failure.
            if (index==-1) return -1;

            Contact contact= (Contact)contacts.elementAt(index);

            if (contact != null) return (contact.getPriority());

            return -1;
        }
        catch(Throwable t)
        {
            return -1;
        }
    }

    public String getStatusText(String name)
    {
        try{

            int index = indexOfContact(name);

            if (index==-1) return null;

            Contact con=(Contact)contacts.elementAt(index);

            if(con == null) return null;
            else
            {
                // Without a status text, the generic name for the contact's priority is returned.
                if (con.getDescription() == null) return Contact.statusNames[con.getPriority()];
                return con.getDescription();
            }
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    public void saveRoster()
    {
        RecordStore rs=null;

        try{
            // The store is made anew, so no record of a contact removed since the last save stays.
            deleteRoster();
            rs = RecordStore.openRecordStore("roster", true);

            for (int i=0;i<contacts.size();i++)
            {
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                DataOutputStream dos=new DataOutputStream(baos);

                Contact contact=(Contact)contacts.elementAt(i);

                // Each record holds the key, then the nickname, as UTF strings, with "@" standing
                // for no nickname; loadRoster reads this layout back.
                dos.writeUTF(contact.key);

                if(contact.getName()!=null)dos.writeUTF(contact.getName());
                else dos.writeUTF("@");

                dos.close();

                byte[] data = baos.toByteArray();

                // The new store holds no records yet, so each contact is appended as record i+1.
                if(rs.getNumRecords()>=i+1)
                    rs.setRecord(i+1,data,0,data.length);
                else
                    rs.addRecord(data,0,data.length);
            }
        }
        catch (Throwable e){}
        finally{ 
            try{                
                // If the store never opened, rs is null and the resulting exception is swallowed
                // here.
                rs.closeRecordStore();
            }
            catch(Exception e){}
        }
    }

    public boolean loadRoster()
    {
        boolean result=false;

        RecordStore rs=null;

        try{
            rs = RecordStore.openRecordStore("roster", true);

            // Record IDs are read as 1 to n in order, matching how saveRoster fills a freshly
            // created store.
            for(int i=0;i<rs.getNumRecords();i++)
            {
                byte record[]=rs.getRecord(i+1);
                ByteArrayInputStream bais= new ByteArrayInputStream(record);
                DataInputStream dis= new DataInputStream(bais);

                String user=dis.readUTF();
                String nick=dis.readUTF();

                if(nick.equals("@"))nick=null;

                addContact(nick,user);

                dis.close();
            }

            // True only when every record was read; a failure partway leaves the earlier contacts
            // added and returns false.
            result=true;
        }
        catch(Throwable t){}
        finally{
            try{                
                if(rs!=null)rs.closeRecordStore();
            }
            catch(Throwable t){}
        }

        return result;
    }

    public void deleteRoster()
    {
        try{
            RecordStore.deleteRecordStore("roster");
        }
        catch(Throwable t){}
    }

    public void setTitleName(String name)
    {
        setTitle("GoTalkMobile\u2122: "+name);
    }

    public synchronized void refreshAll()
    {
        // Rows and onlineContacts are both emptied first, so refreshContact rebuilds them from
        // scratch in contacts order; offline contacts get rows only while they are shown.
        onlineContacts.removeAllElements();
        clear();

        for(int i=0;i<contacts.size();i++)
        {
            if(((Contact)contacts.elementAt(i)).getPriority()==0)
            {
                if(GoTalkMobile.app.settings.showOffline)
                refreshContact(i);
            }
            else refreshContact(i);
        }
    }

    public void setAvatar(String name,byte[] data)
    {
        // The name stops counting as pending before the update, even if that update then fails.
        if(pendingAvatars!=null)
        pendingAvatars.removeElement(name);

        try{
            int index=indexOfContact(name);
            
            // An unknown name gives index -1 here; the exception is swallowed and the contact list
            // stays as it was.
            if(data!=null)((Contact)contacts.elementAt(index)).setData(data);
            else
            {
                Contact con=(Contact)contacts.elementAt(index);
                
                // Removing an avatar also drops its cached bytes and the contact's stored hash.
                RecordStoreCache.delete(name.getBytes());
                con.setData(null);
                
                storeHash(name,null);
            }              
              
            refreshContact(index);
        }
        catch(Throwable t){}  
    }

    public boolean hasHash(int index)
    {
        if(index<0 || index>=contacts.size()) return false;

        byte[] stored=
        RecordStoreCache.load(
        (((Contact)contacts.elementAt(index)).key+"hash").getBytes());

        return stored!=null && stored.length>0;
    }

    public byte[] getAvatarData(int index)
    {
        // Only indices inside contacts load data; anything else returns null.
        if(index<0 || index>contacts.size()) return null;
        
        if(index>=0 && index<contacts.size()) 
        {
            return RecordStoreCache.load((((Contact)contacts.elementAt(index)).key).getBytes());
        }
        
        return null;
    }

    public String getHash(String name)
    {
        int index=indexOfContact(name);

        if(index==-1)return null;
        else
        {
            return ((Contact)contacts.elementAt(index)).hash;
        }
    }

    public void storeHash(String name,String hash)
    {
        // Unknown names are ignored.
        if(indexOfContact(name)==-1)return;
        ((Contact)contacts.elementAt(indexOfContact(name))).setHash(hash);
    }

    public void addPending(String name)
    {
        if(pendingAvatars==null)pendingAvatars=new Vector();
        pendingAvatars.addElement(name);
    }

    /**
     * Names whose avatar is pending count as having one even without cached bytes; otherwise this
     * depends on cached data under the name.
     */
    public boolean hasAvatar(String name)
    {
        if(pendingAvatars!=null&&pendingAvatars.contains(name))
            return true;

        if(RecordStoreCache.load(name.getBytes())==null)
            return false;

        return true;
    }
    
    public boolean isPending(String name)
    {
        return pendingAvatars!=null&&pendingAvatars.contains(name);
    }
    
    public void setWallpaper(String name)
    {
        LayoutStyle style=StyleSheetLoader.getStyle("contact-list");
        
        if(style!=null)
        {
            Wallpaper wallpaper=(Wallpaper)ResourceRegistry.findResource(name);
            
            if(wallpaper!=null)
            { 
                try
                {
                    // A wallpaper whose loop flag is off throws, and the catch leaves the current
                    // background unchanged.
                    if(!wallpaper.loop)
                    throw new IllegalArgumentException("Wallpaper is not activated.");

                    // An existing WallpaperImage's fill color carries over; otherwise the fill is
                    // 0xFFFFFF.
                    int color=0xFFFFFF;

                    if(style.background!=null && style.background instanceof WallpaperImage)
                        color=((WallpaperImage)style.background).getColor();

                    style.background=new WallpaperImage(Image.createImage(
                    wallpaper.data,0,wallpaper.data.length),
                    9,color); 
                }
                catch(Exception e){}
            }
            else if(style!=null)
            { 
                try
                { 
                    // With no registered wallpaper of this name, the alternate image uses
                    // wallpaperAlign; if that fails too, the background becomes a flat 0xDDDDDD
                    // rectangle.
                    byte[] bytes=Wallpaper.getAlternateBytes();
                    
                    int color=0xFFFFFF;

                    if(style.background!=null && style.background instanceof WallpaperImage)
                        color=((WallpaperImage)style.background).getColor();

                    style.background=new WallpaperImage(Image.createImage(bytes,
                    0,bytes.length),wallpaperAlign,color);
                }
                catch(Throwable t)
                {
                    style.background=new ColorRect(0xDDDDDD); 
                }
            } 
        }
    }
}
