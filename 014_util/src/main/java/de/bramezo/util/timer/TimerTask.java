/*
 * Unit of work that a TimerInterface schedules, with execute and cancel hooks.
 */
package de.bramezo.util.timer;

public interface TimerTask
{
  public void execute();
  
  public void cancel();
}
