/*
 * Singleton factory: the first subclass constructed registers itself as the instance, and a second
 * construction throws. getInstance returns null until then.
 */
package de.bramezo.util.timer;

public abstract class TimerFactory
{
  private static TimerFactory instance;
  
  protected TimerFactory()
  {
    if(instance != null)
    {
      throw new RuntimeException("Duplicate initialization of " + getClass().getName());
    }
    instance = this;
  }
  
  public static TimerFactory getInstance()
  {
    return instance;
  }
  
  public abstract TimerInterface createTimer();
}
