package edu.obranex.vis.mesh;

//
// data grid dimension attributes for mesh decoders/encoders
//
/**
 * This class describes the attributes of a gridded data set dimension.
 **/
public final class GridDimensionAttributes {
  //
  // private (instance) attributes
  //
  private int size = 0;
  /**
   * Size is fixed when the object is built; only the name and wrap flag can change afterwards.
   */
  private volatile boolean wrap = false;
  private volatile String name = null;
  //
  // Create a named grid dimension with name and size.
  //
  public GridDimensionAttributes (String name, int size) {
    if (name == null) {
      this.name = new String ();
    } else {
      this.name = new String (name);
    }
    // The name is set before the size check, but the exception means no object is returned to the
    // caller anyway.
    if (size <= 0) {
      throw new IllegalArgumentException ("dimension size <=0 on"+
                                          " GridDimensionAttributes"+
                                          " constructor");
    }
    this.size = size;
    this.wrap = false;
  }
  //
  // Create a named grid dimension with name, size, and wrap flag
  //
  public GridDimensionAttributes (String name, int size, boolean wrap) {
    if (name == null) {
      this.name = new String ();
    } else {
      this.name = new String (name);
    }
    if (size <= 0) {
      throw new IllegalArgumentException ("dimension size <=0 on"+
                                " GridDimensionAttributes constructor");
    }
    this.size = size;
    this.wrap = wrap;
  }
  //
  // Copy constructor
  //
  public GridDimensionAttributes (GridDimensionAttributes atts) {
    if (atts == null) {
      throw new IllegalArgumentException ("null attributes object on"+
                                " GridDimensionsAttributes constructor");
    }
    // The name is copied; size and wrap are copied as values.
    name = new String (atts.name);
    size = atts.size;
    wrap = atts.wrap;
  }
  //
  //
  //
  protected void finalize () { name = null; }
  //
  // Clone operation
  //
  public final Object clone () { return new GridDimensionAttributes (this); }
  //
  // Compare for equality
  //
  public final boolean equals (Object obj2) {
    // Name, size and wrap must all match for two dimensions to be equal.
    if (obj2 == null || obj2.getClass() != this.getClass()) {
      return false;
    }
    GridDimensionAttributes atts2 = (GridDimensionAttributes) obj2;
    if (atts2.name.equals(this.name) == false) {
      return false;
    }
    if (atts2.size != this.size) {
      return false;
    }
    if (atts2.wrap != this.wrap) {
      return false;
    }
    return true;
  }
  //
  // Hash code, equal for equal dimensions
  //
  public final int hashCode () { return name.hashCode () ^ size; }
  //
  // print dimension and size
  //
  public final String toString () {
    StringBuffer str = new StringBuffer ();
    str.append ("\"");
    str.append (name);
    str.append ("\"");
    str.append ("=");
    str.append ("(");
    // Produces text such as "x"=(64,false).
    str.append (size);
    str.append (",");
    str.append (wrap);
    str.append (")");
    return new String (str);
  }
  //
  // Get dimension name.
  //
  public final String getName () { return new String (name); }
  //
  // Set dimension name.
  //
  public final void setName (String name) {
    if (name == null) {
      this.name = new String ();
    } else {
      this.name = new String (name);
    }
  }
  //
  // Get dimension size.
  //
  public final int getSize () { return size; }
  //
  // Get the dimension wrap flag.
  //
  public final boolean getWrap () { return wrap; }
  //
  // Set the dimension wrap flag.
  //
  public final void setWrap (boolean wrap) { this.wrap = wrap; }
};
