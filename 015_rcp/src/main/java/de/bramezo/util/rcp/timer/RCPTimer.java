/*
 * Runs a TimerTask's execute once, after timeout milliseconds, on the background thread of one
 * java.util.Timer; after cancel, schedule throws IllegalStateException.
 */
package de.bramezo.util.rcp.timer;

import de.bramezo.util.timer.TimerInterface;
import de.bramezo.util.timer.TimerTask;

import java.util.Timer;

public class RCPTimer implements TimerInterface
{
   private Timer timer = new Timer();
   
   public void schedule(final TimerTask task, long timeout)
   {
      timer.schedule(new java.util.TimerTask()
      {
         @Override
         public void run()
         {
            task.execute();
         }
      }, timeout);
   }

   public void cancel()
   {
      timer.cancel();
   }
}
