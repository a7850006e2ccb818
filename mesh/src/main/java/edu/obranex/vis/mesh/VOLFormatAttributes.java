package edu.obranex.vis.mesh;

/**
 * <B>VOLFormatAttributes</B> provides format attributes specific to
 * volume VOL decoders/encoders. It provides information on the integrity
 * of current and potential VOL format data sources.<P>
 * 
 */

public final class VOLFormatAttributes
  extends FormatAttributes
  implements Cloneable {

  /**
   * The shared arrays are handed to the superclass, so every instance refers to the same extension
   * and compression lists.
   */
  private static final String[] ext = { "vol", "volb", "volc", "vols" };
  private static final String[] comp = { "none" };

  public VOLFormatAttributes() {
    super("VOL",
          "Example Visualization Lab (EVL)",
          ext,
          comp);
  }

  public Object clone() {
    // Every instance has identical fixed values, so a fresh instance serves as the copy.
    return new VOLFormatAttributes();
  }
}
