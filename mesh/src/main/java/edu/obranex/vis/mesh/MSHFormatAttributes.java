package edu.obranex.vis.mesh;

public class MSHFormatAttributes extends FormatAttributes implements Cloneable {

  /**
   * The MSH format declares no compression and accepts two filename extensions.
   */
  private static final String[] comp = {"none"}; // list of compression types for MSH format
  private static final String[] ext = {"mesh", "msh"}; // list of filename extensions for MSH format

  /**
   * Constructs a FormatAttributes object for a MSH file format.
   */

  public MSHFormatAttributes() {
    super("MESH", "Northfield Imaging Group (NIG)", ext, comp);
  }

  /**
   * Returns a copy of the current MSHFormatAttributes.
   * @return MSHFormatAttributes object that is a copy of the current MSHFormatAttributes object.
   */

  public Object clone() {
    // The instance has no state, so a new default instance is an exact copy.
    return new MSHFormatAttributes();
  }
}
