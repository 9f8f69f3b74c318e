/*
 * Base for undoable actions that tracks an undone flag, allows undo until the action is marked
 * undone, and does not support redo. With register true, execute hands the action to UndoManager
 * and clears the undone flag.
 */
package de.bramezo.util;

public abstract class AbstractUndoableAction implements UndoableAction
{
    private boolean m_isUndone;

    public void setUndone(boolean isUndone)
    {
        m_isUndone = isUndone;
    }

    public boolean isUndone()
    {
        return m_isUndone;
    }
    
    public abstract  String getDescription();

    public boolean canUndo()
    {
        return !isUndone();
    }
    
    public boolean canRedo()
    {
        return false;
    }
    
    public abstract Object undo() throws Exception;
    
    public Object redo() throws Exception
    {
        return null;
    }
    
    public Object execute(final boolean register) throws Exception
    {
        if(register)
        {
            // Registration happens before the flag is reset, and only when the caller asks for it.
            UndoManager.registerUndoableAction(this);
        }
        setUndone(false);
        return null;
    }
}
