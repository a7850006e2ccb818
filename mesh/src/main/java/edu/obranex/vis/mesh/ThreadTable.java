package edu.obranex.vis.mesh;

import java.util.HashMap;

/**
 * <B>ThreadTable</B> provides mesh engine thread data storage.<P>
 * Note that this is not a general Hashtable in that any 'null' value put
 * into the table results in the key being removed from the table.
 * 
 */
public final class ThreadTable {
  /**
   * The HashMap is guarded by this table's lock, which get, set and clear take, and entries keep
   * their Thread keys alive until cleared.
   */
  private HashMap table = null;

  /**
   * Requests construction of the thread table.
   */
  public ThreadTable() {
    table = new HashMap();
  }

  /**
   * Gets the thread specific data.
   */
  public synchronized Object get() {
    Thread currentThread = Thread.currentThread();
    return table.get(currentThread);
  }

  /**
   * Sets the thread specific data.
   */
  public synchronized void set(Object object) {
    Thread currentThread = Thread.currentThread();
    // Storing null removes the entry so finished threads can be dropped from the table.
    if (object == null) {
      table.remove(currentThread);
    } else {
      table.put(currentThread, object);
    }
  }

  /**
   * Clears the thread table.
   */
  public synchronized void clear() {
    table.clear();
  }
}
