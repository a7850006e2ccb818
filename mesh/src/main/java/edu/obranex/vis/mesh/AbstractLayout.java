package edu.obranex.vis.mesh;

/**
 * The <code>AbstractLayout</code> class defines an interface and implements
 * common functionality for mesh data set layout optimizations.  Every
 * subclass must implement the <code>clone</code> method, according to the
 * <code>Cloneable</code> interface.  The <code>getGridIndex</code> and
 * <code>getStorageIndex</code> methods must be implemented to provide
 * mapping functionality.
 *
 * @see       StorageLayout
 * @see       ChunkedStorageLayout
 *
 */


public abstract class AbstractLayout implements Cloneable
{
  volatile protected String name = null;


  /**
   * Instantiates an empty, unbound data set layout optimization object.
   * This is the basic constructor.
   *
   */

  protected AbstractLayout()
  {
    // Starts with an empty name so equals, toString and getName never dereference null.
    name = new String();
  }


  /**
   * Instantiates an unbound duplicate of the specified data set layout
   * optimization, <code>layout</code>.  This is the copy constructor.
   *
   * @param layout	data set layout optimization attributes to copy
   *
   */

  protected AbstractLayout(AbstractLayout layout)
  {
    // Throws NullPointerException if layout is null.
    name = new String(layout.name);
  }


  /**
   * Finalizes this object when it is freed by the garbage collector.
   * All memory is return to the system.
   *
   */

  protected void finalize()
  {
    name = null;
  }


  /**
   * Indicates whether some other object is "equal to" this one.  The only
   * complete description of this functionality is specified for the
   * implementation in the <code>StorageLayout</code> class.
   *
   */

  public boolean equals(Object other)
  {
    // Requires exact class equality, so a subclass never equals its superclass even with the same
    // name.
    if (other == null || other.getClass() != this.getClass()) return false;
    AbstractLayout layout = (AbstractLayout)other;
    if (!name.equals(layout.name)) return false;
    return true;
  }


  /**
   * Returns the name of this data set layout optimization.
   *
   */

  public String toString()
  {
    // Returns a new String so callers never share the stored instance.
    return new String(name);
  }


  /**
   * Returns the name of this data set layout optimization.
   *
   */

  public final String getName()
  {
    return new String(name);
  }


  /**
   * Changes the name of this data set layout optimization to the specified
   * name, <code>s</code>.
   *
   * @param s		new name of the data set layout optimization
   *
   */

  public final void setName(String s)
  {
    // A null s throws NullPointerException, so the name can never become null here.
    name = new String(s);
  }


} // end AbstractLayout
