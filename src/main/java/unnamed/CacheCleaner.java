package unnamed;

/**
 * Watchdog that restarts the dispatcher's worker when a queued dispatch has been running longer
 * than waitMillis.
 */
public class CacheCleaner extends Thread
{

    public EventDispatcher cache;
    public CacheCleaner(EventDispatcher cache)
    {
        this.cache=cache;
        start();
    }
    public void run()
    {
        for(;cache.running;)
        {
            synchronized(cache.queue)
            {
                // dispatchStart>0 means a dispatch is in progress; the check is made under the
                // queue lock so it does not race with the worker.
                if(cache.queue.size() >0 && cache.dispatchStart>0
                    && System.currentTimeMillis()-cache.dispatchStart > cache.waitMillis)
                {
                    cache.restartWorker();
                }
            }
            try
            {
                // Polls twice per timeout period, so a stall is caught within about
                // 1.5*waitMillis.
                Thread.sleep(cache.waitMillis/2);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
