package de.bramezo.util;

import java.util.Vector;

public class UndoManager
{
  private Vector m_listeners = null;
  private Vector m_undoableActions = new Vector();
  private int m_index = -1;
  private int m_maxUndos = 10;

  private static UndoManager m_instance = new UndoManager();

  private UndoManager()
  {
    super();
  }

  public static UndoManager getInstance()
  {
    return m_instance;
  }

  /**
   * Sets the maximum number of undos. Default is 10
   * @param maxUndos <p>the maximum number of undos</p>
   */
  public void setMaxUndos(int maxUndos)
  {
    m_maxUndos = maxUndos;
    clearUndos();
  }

  /**
   * Returns the maximum number of undos. Default is 10
   * @return <p>the maximum number of undos</p>
   */
  public int getMaxUndos()
  {
    return m_maxUndos;
  }

  /**
   * Removes all undoable actions from undo manager
   */
  public void clearUndos()
  {
    m_index = -1;
    m_undoableActions.removeAllElements();
    fireUndoManagerChanged();
  }

  /**
   * Registers a undoable action
   * @param action <p>the undoable action that can be redone</p>
   */
  public static void registerUndoableAction(UndoableAction action)
  {
    m_instance._registerUndoableAction(action);
  }

  private void _registerUndoableAction(UndoableAction action)
  {
    if(m_index != m_undoableActions.size()-1)
    {
      m_undoableActions.setSize(m_index + 1);
    }
    m_undoableActions.addElement(action);
    m_index = m_undoableActions.size()-1;
    while(m_maxUndos < m_undoableActions.size())
    {
      m_undoableActions.removeElementAt(0);
      m_index = m_undoableActions.size()-1;
    }
    fireUndoManagerChanged();
  }

  /**
   * Undo last undoable action
   * @return <p>the result of the undo</p>
   * @throws Exception <p>if undo throws an exception</p>
   */
  public Object undo() throws Exception
  {
    if(canUndo() == false)
    {
      return null;
    }
    Object obj = getUndoAction().undo();
    m_index--;
    fireUndoManagerChanged();
    return obj;

  }

  /**
   * Redo last undoable action
   * @return <p>the result of the redo</p>
   * @throws Exception <p>if redo throws an exception</p>
   */
  public Object redo() throws Exception
  {
    if(canRedo() == false)
    {
      return null;
    }
    UndoableAction action = getRedoAction();
    Object obj = null;
    if(m_index < m_undoableActions.size()-1) {
       obj = action.execute(false);
    }
    else {
       obj = action.redo();
    }
    if(m_index < m_undoableActions.size() - 1) {
       m_index++;
    }
    fireUndoManagerChanged();
    return obj;
  }

  /**
   * Returns description of last undoable action. If there is no
   * undoable action an empty string will be returned.
   * @return <p>the description of last undoable action</p>
   */
  public String getUndoDescription()
  {
    String desc = "";
    UndoableAction action = getUndoAction();
    if(action != null)
    {
      desc = action.getDescription();
    }
    return desc;
  }

  /**
   * Returns description of last redoable action. If there is no
   * undoable action an empty string will be returned.
   * @return <p>the description of last redoable action</p>
   */
  public String getRedoDescription()
  {
    String desc = "";
    UndoableAction action = getRedoAction();
    if(action != null)
    {
      desc = action.getDescription();
    }
    return desc;
  }

  public boolean canUndo()
  {
    UndoableAction action = getUndoAction();
    return action != null && action.canUndo();
  }

  public boolean canRedo()
  {
    UndoableAction action = getRedoAction();
    boolean canRedo = false;
    if(action != null)
    {
      canRedo = action.canRedo();
    }
    
    if(m_index != m_undoableActions.size()-1) {
       canRedo = true;
    }
    
    return action != null && canRedo;
  }

  private UndoableAction getUndoAction()
  {
    if(m_index < 0) {
       return null;
    }
    return (UndoableAction)m_undoableActions.elementAt(m_index);
  }

  private UndoableAction getRedoAction()
  {
    int index = m_index;
    if(m_index != m_undoableActions.size()-1) {
       index++;
    }
    
    if(index < 0) {
       return null;
    }
    
    return (UndoableAction)m_undoableActions.elementAt(index);
  }

  private void fireUndoManagerChanged()
  {
    if(m_listeners == null)
    {
      return;
    }
    UndoManagerEvent event = new UndoManagerEvent(this);
    for(int i = 0; i < m_listeners.size(); i++)
    {
      ((UndoManagerListener)m_listeners.elementAt(i)).undoManagerChanged(event);
    }
  }

  /**
   * Add a UndoManagerListener, which will be notified if some
   * undoable actions are added or triggered to/by undo manager.
   * @param listener <p>a undo manager listener</p>
   */
  public void addUndoManagerListener(UndoManagerListener listener)
  {
    if(m_listeners == null)
    {
      m_listeners = new Vector();
    }
    m_listeners.addElement(listener);
  }

  /**
   * Remove a UndoManagerListener.
   * @param listener <p>the undo manager listener to be removed</p>
   */
  public void removeUndoManagerListener(UndoManagerListener listener)
  {
    if(m_listeners == null)
    {
      m_listeners = new Vector();
    }
    m_listeners.removeElement(listener);
  }
}
