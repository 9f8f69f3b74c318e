/*
 * Event carrying a source, an identifier that groups one progress's events, min and max, a current
 * value and a message. Every public constructor goes through the private one, so the initializers
 * 0 and 100 are always overwritten.
 */
package de.bramezo.util.progress;

import java.util.EventObject;

public class ProgressEvent extends EventObject
{
  /**
   * Marks min and max as absent, as in update and finish events. ConsoleProgress then takes max
   * from the start event.
   */
  public static final int UNCHANGED=-1;

  private int minValue=0;
  private int maxValue=100;
  private int currentValue;
  private Object progressIdentifier;
  private String message;

  private ProgressEvent(Object progressSource, Object progressIdentifier, int min, int max, int current, String message)
  {
    super(progressSource);
    this.minValue=min;
    this.maxValue=max;
    this.currentValue= current;
    this.message=message;
    this.progressIdentifier=progressIdentifier;
  }
  
  /**
   * Finish event: no range, current 0 and an empty message.
   */
  public ProgressEvent(Object progressSource, Object progressIdentifier)
  {
    this(progressSource, progressIdentifier, UNCHANGED, UNCHANGED, 0, "");
  }
  
  /**
   * Update event: carries only the current value and message.
   */
  public ProgressEvent(Object progressSource, Object progressIdentifier, int current, String message)
  {
    this(progressSource, progressIdentifier, UNCHANGED, UNCHANGED, current, message);
  }
  
  /**
   * Start event: current begins at min.
   */
  public ProgressEvent(Object progressSource, Object progressIdentifier, int min, int max, String message)
  {
    this(progressSource, progressIdentifier, min, max, min, message);
  }

  public int getMaxValue()
  {
    return maxValue;
  }

  public int getMinValue()
  {
    return minValue;
  }

  public int getCurrentValue()
  {
    return currentValue;
  }

  public Object getProgressIdentifier()
  {
    return progressIdentifier;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message=message;
  }
}
