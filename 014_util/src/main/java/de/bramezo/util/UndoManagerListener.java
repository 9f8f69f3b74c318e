/*
 * Callback that UndoManager invokes after its history or position changes.
 */
package de.bramezo.util;

public interface UndoManagerListener
{
  public void undoManagerChanged(UndoManagerEvent event);
}
