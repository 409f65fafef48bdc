/*
 * Runs a repaint loop on its own thread that redraws the canvas while it is animating, at most
 * about every 100 ms. Between frames it waits on the canvas's animationLock, so setStopped or any
 * other notify can wake it.
 */
package unnamed;

public class AnimationThread implements Runnable {
   private final BaseScreen canvas;
   private volatile boolean stopped = false;

   public AnimationThread(BaseScreen canvas) {
      this.canvas = canvas;
   }

   public void run() {
      try {
         long currentTimeMillis = System.currentTimeMillis();

         while (true) {
            // The elapsed time since the previous timestamp includes the last wait, so a wake-up
            // after 40 ms leads to a 60 ms sleep.
            long delay = 100L - (System.currentTimeMillis() - currentTimeMillis);
            currentTimeMillis = System.currentTimeMillis();
            if (delay > 0) {
               Thread.sleep(delay);
            }

            if (stopped) return;
            
            synchronized (canvas.animationLock) {
               try {
                  if (canvas.isAnimating()) {
                     canvas.repaint();
                  }
               } catch (Exception e) {
               }
               canvas.animationLock.wait(10000);
            }
         }
      } catch (Throwable t) {
         System.out.println("Unexpected end of animation thread.");
         t.printStackTrace();
      }
   }

   public void setStopped(boolean stopped) {
      // Wakes a thread waiting on animationLock, so it sees the stop flag at once.
      synchronized (canvas.animationLock) {
         this.stopped = stopped;
         canvas.animationLock.notifyAll();
      }
   }
}
