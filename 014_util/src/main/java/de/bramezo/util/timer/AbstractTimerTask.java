/*
 * Base task whose cancel does nothing, so subclasses implement only execute.
 */
package de.bramezo.util.timer;

public abstract class AbstractTimerTask implements TimerTask
{
  @Override
  public void cancel()
  {
  }

}
