/*
 * Fills pending wallpaper, sound and theme objects with downloaded bytes and reports each outcome
 * to a listener. The load methods record a listener and a pending object under the same url.
 * process later receives that url's bytes, headers and status and picks a branch by content type.
 * It then fills and registers the matching object, or saves a theme, and calls the listener with
 * the result or with null. Each reply goes through fireCallback or fireFailure, and both remove
 * the url's listener.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public class ContentLoader implements DataHandler
{

    /**
     * Pending objects keyed by url, waiting for their bytes; process removes the entry for the url
     * it handles.
     */
    public Hashtable pendingImages=new Hashtable();
    public Hashtable pendingAudio=new Hashtable();
    public Hashtable pendingThemes= new Hashtable();
    public Hashtable callbacks=new Hashtable();
    /**
     * Compared by containment: a received type matches when it appears anywhere inside this
     * string, as with the type lists below.
     */
    private String wallpaperMime="application/vnd.gtm.wallpaper";
    public void loadImage(Wallpaper re, String url, EventListener callback)
    {
        callbacks.put(url,callback);
        putImage(re,url);
    }
    public void loadAudio(SoundEntry re, String url, EventListener callback)
    {
        callbacks.put(url,callback);
        putAudio(re,url);
    }
    public void loadTheme(Theme re, String url, EventListener callback)
    {
        callbacks.put(url,callback);
        putTheme(re,url);
    }
    /**
     * Records only the pending object; unlike loadImage, no listener is stored.
     */
    public void putImage(Wallpaper re,String url)
    {
        pendingImages.put(url,re);
    }
    public void putAudio(SoundEntry re,String url)
    {
        pendingAudio.put(url,re);
    }
    public void putTheme(Theme re,String url)
    {
        pendingThemes.put(url,re);
    }
    /**
     * A status of 0 with both bytes and headers counts as a delivered download; anything else goes
     * to the last branch.
     */
    public void process(byte[] b, Hashtable headers, String url, int status)
    {
        if(status==0 && b!=null && headers!=null)
        {
            // Hashtable keys are case-sensitive, so each header is tried under three spellings.
            // The encryption header only steers the loop flag of images.
            String e=(String)headers.get("X-encrypted");
            if(e==null)
            {
                e=(String)headers.get("x-encrypted");
            }
            if(e==null)
            {
                e=(String)headers.get("X-Encrypted");
            }
            String cntype=(String)headers.get("Content-Type");
            if(cntype==null)
            {
                cntype=(String)headers.get("Content-type");
            }
            if(cntype==null)
            {
                cntype=(String)headers.get("content-type");
            }
            if(cntype==null)
            {
                System.err.println("No content type for url="+url);
                fireFailure(url,null);
                return;
            }
            // Trimming and lower-casing lets a header such as " Image/PNG" match the lower-case
            // type lists.
            cntype=cntype.trim().toLowerCase();
            try
            {
                if(wallpaperMime.indexOf(cntype)!=-1)
                {
                    // The pending object is removed first and then replaced by one built from the
                    // bytes; if that constructor throws, the removed object is registered instead.
                    Wallpaper re=(Wallpaper)pendingImages.remove(url);
                    try
                    {
                        re=new Wallpaper(b);
                    }
                    catch (Exception e1)
                    {
                    }
                    ResourceRegistry.addResource(re);
                    fireCallback(url,re);
                }
                else if("image/jpeg image/jpg image/png".indexOf(cntype)!=-1)
                {
                    Wallpaper re=(Wallpaper)pendingImages.remove(url);
                    if(re==null)
                    {
                        fireFailure(url,null);
                        return;
                    }

                    // Looping is turned off only when the encryption header is exactly "1"; an
                    // absent header leaves it on.
                    re.loop="1".equals(e)?false:true;
                    re.data=b;
                    ResourceRegistry.addResource(re);
                    fireCallback(url,re);

                }
                else if("audio/midi audio/sp-midi audio/amr audio/amr-wb".indexOf(cntype)!=-1)
                {
                    SoundEntry re=(SoundEntry)pendingAudio.remove(url);
                    if(re==null)
                    {
                        fireFailure(url,null);
                        return;
                    }
                    re.mimeType=cntype;

                    re.data=b;
                    ResourceRegistry.addResource(re);
                    fireCallback(url,re);
                }
                else if("application/vnd.gtm.theme application/x-tar".indexOf(cntype)!=-1)
                {
                    Theme re= (Theme) pendingThemes.remove(url);
                    if(re!=null)
                    {
                        re.data=b;
                        try
                        {
                            // A theme is not added to the registry; it is saved through
                            // SkinResources, and a failed save is reported as a failure.
                            SkinResources.saveSettings(re);
                            fireCallback(url,re);
                        }
                        catch (IOException e1)
                        {
                            fireFailure(url,null);
                        }
                    }
                    else
                    {
                        fireFailure(url,null);
                    }
                }
                else
                {
                    // a type no branch takes: the download is dropped and reported as failed
                    pendingImages.remove(url);
                    pendingAudio.remove(url);
                    pendingThemes.remove(url);
                    fireFailure(url,null);
                }
            }
            catch(RecordStoreException rse)
            {
                fireCallback(url,null);
            }
        }
        else if(status!=0 || b==null || headers==null)
        {
            pendingImages.remove(url);
            pendingAudio.remove(url);
            pendingThemes.remove(url);
            fireCallback(url,null);
        }
    }

    private void fireCallback(String url,Object result)
    {
        // The listener is removed as it is called, so each registration hears one reply.
        EventListener earg=(EventListener)callbacks.remove(url);
        earg.handle(this,result);
    }
    private void fireFailure(String url,Object result)
    {
        // Like fireCallback it removes the callback, but it also copes with none being registered.
        EventListener eventArg=(EventListener)callbacks.remove(url);
        if(eventArg!=null)
        {
            eventArg.handle(this,result);
        }
    }
}
