/*
 * Static front end that builds the matching ProgressEvent for start, update and finish and passes
 * it to one global listener. setDefaultListener must be called before any progress method, because
 * each one calls the listener directly.
 */
package de.bramezo.util.progress;

public class ProgressUtilities
{
  /**
   * Shared by all callers. Replacing it mid-progress sends later events to the new listener.
   */
  private static ProgressListener defaultListener;

  public static ProgressListener getDefaultListener()
  {
    return defaultListener;
  }

  public static void setDefaultListener(ProgressListener defaultListener)
  {
    ProgressUtilities.defaultListener= defaultListener;
  }

  public static void progressStarted(Object source, Object identifier, int min, int max, String message)
  {
    ProgressEvent pevent=new ProgressEvent(source, identifier, min, max, message);
    defaultListener.started(pevent);
  }

  public static void progressUpdate(Object source, Object identifier, int current, String message)
  {
    ProgressEvent pevent=new ProgressEvent(source, identifier, current, message);
    defaultListener.update(pevent);
  }

  public static void progressUpdate(Object source, Object identifier, int current)
  {
    ProgressEvent pevent=new ProgressEvent(source, identifier, current, null);
    defaultListener.update(pevent);
  }

  public static void progressFinished(Object source, Object identifier)
  {
    ProgressEvent pevent=new ProgressEvent(source, identifier);
    defaultListener.finished(pevent);
  }
}
