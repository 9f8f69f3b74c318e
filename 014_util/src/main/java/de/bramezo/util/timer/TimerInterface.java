/*
 * Timer contract returned by TimerFactory.createTimer. Tasks go to schedule with a long argument.
 */
package de.bramezo.util.timer;

public interface TimerInterface
{
  public void schedule(TimerTask task, long ms);
  
  public void cancel();
}
