package edu.obranex.vis.mesh;

/**
 * The <code>AVSFormatAttributes</code> class represents the format file
 * attributes and requirements of the Advanced Visual System file format.
 * Files in this format use the <code>fld</code> extension and no
 * compression.
 *
 * @see	     FormatAttributes
 *
 */


public final  class AVSFormatAttributes  extends FormatAttributes implements Cloneable
{
  /**
   * Single extension and single compression entry; both arrays are shared by every instance
   * through the superclass constructor.
   */
  static private final String [] ext = { "fld" };
  static private final String [] comp = { "none" };


  /**
   * Instantiates an unbound format attributes object.  This is a constructor,
   * no parameter version.
   *
   */

  public AVSFormatAttributes()
  {
    super("AVS","Advanced Visual Systems",ext,comp);
  }


  /**
   * Creates a duplicate (clone) of this object.
   *
   */

  public Object clone()
  {
    // Every instance carries the same fixed values, so a fresh object is an exact duplicate.
    return new AVSFormatAttributes();
  }


}	// end AVSFormatAttributes
