/*
 * Contract for a reversible operation that UndoManager stores, queries, undoes and replays through
 * redo or execute.
 */
package de.bramezo.util;

public interface UndoableAction
{
  public String getDescription();
  
  public boolean canUndo();

  public boolean canRedo();

  public Object undo() throws Exception;
  
  public Object redo() throws Exception;
  
  public Object execute(boolean register) throws Exception;
}
