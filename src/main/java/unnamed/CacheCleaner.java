/*
 * Watchdog thread that starts itself when constructed and, while the dispatcher's running flag
 * stays set, wakes every half waitMillis and calls restartWorker when the queue is non-empty and
 * the current dispatch began more than waitMillis ago.
 */
package unnamed;

public class CacheCleaner extends Thread
{

    public EventDispatcher dispatcher;
    public CacheCleaner(EventDispatcher dispatcher)
    {
        this.dispatcher=dispatcher;
        start();
    }
    public void run()
    {
        for(;dispatcher.running;)
        {
            synchronized(dispatcher.queue)
            {
                if(dispatcher.queue.size() >0 && dispatcher.dispatchStart>0
                    && System.currentTimeMillis()-dispatcher.dispatchStart > dispatcher.waitMillis)
                {
                    dispatcher.restartWorker();
                }
            }
            try
            {
                Thread.sleep(dispatcher.waitMillis/2);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
