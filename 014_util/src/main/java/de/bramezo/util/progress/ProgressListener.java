/*
 * Callbacks for one progress: started, then updates, then finished.
 */
package de.bramezo.util.progress;

public interface ProgressListener
{
  void finished(ProgressEvent progressEvent);

  void started(ProgressEvent progressEvent);

  void update(ProgressEvent progressEvent);
}
