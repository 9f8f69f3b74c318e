/*
 * Renders progress as a ten-cell star bar plus the event message, logged at info level. started
 * stores the range under the event identifier. update draws the event's current value against that
 * stored max. finished draws the stored max, a full bar, then drops the entry.
 */
package de.bramezo.util.progress;

import de.bramezo.log.Log;

import java.util.HashMap;
import java.util.Map;

public class ConsoleProgress implements ProgressListener
{
  private static final Log LOG=Log.getLogger(ConsoleProgress.class);

  private Map<Object, CProgress> progresses=new HashMap<Object, CProgress>();

  @Override
  public void finished(ProgressEvent event)
  {
    // Requires a prior started call with the same identifier, because the map lookup supplies max.
    formatProgress(event, progresses.get(event.getProgressIdentifier()).max);
    progresses.remove(event.getProgressIdentifier());
  }

  @Override
  public void started(ProgressEvent event)
  {
    CProgress progress=new CProgress();
    progress.min=event.getMinValue();
    progress.max=event.getMaxValue();
    progresses.put(event.getProgressIdentifier(), progress);
    formatProgress(event, event.getCurrentValue());
  }

  @Override
  public void update(ProgressEvent event)
  {
    formatProgress(event, event.getCurrentValue());
  }

  private void formatProgress(ProgressEvent event, int value)
  {
    // The int cast applies before dividing by 10. Example: max 200, value 50 gives 100/200*50 =
    // 25, then 25/10 = 2 stars. min is ignored.
    int intvalue=(int) (100d / progresses.get(event.getProgressIdentifier()).max * value) / 10;

    StringBuilder sb=new StringBuilder();
    sb.append("[");
    for (int i=0; i < 10; i++)
    {
      if (i < intvalue)
      {
        sb.append('*');
      }
      else
      {
        sb.append(' ');
      }
    }
    sb.append("] ");
    sb.append(event.getMessage());
    LOG.info(sb.toString());
  }
}
