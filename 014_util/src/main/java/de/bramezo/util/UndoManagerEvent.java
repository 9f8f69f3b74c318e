package de.bramezo.util;

public class UndoManagerEvent
{
  private Object m_source;
  
  public UndoManagerEvent(UndoManager source)
  {
    super();
    m_source = source;
  }

  /**
   * Returns the sender of this event, the {@link UndoManager}
   * @return <p>the sender of this event</p>
   */
  public Object getSource()
  {
    return m_source;
  }
}
