package edu.obranex.vis.mesh;

/**
 * VTMFormatAttributes represents the format specific attribute settings
 * for the VTMFormat object.
 */
public final class VTMFormatAttributes extends FormatAttributes implements Cloneable {

   /**
    * File extensions and compression names passed to the base attributes.
    */
   private static String[] ext = {"vtm"};
   private static String[] comp = {"none"};

   /**
    * Constructs a VTMFormatAttributes object
    */
   public VTMFormatAttributes() {
      super("VTM","Center for Computational Visualization (CCV), University of Texas, Austin",ext,comp);
   }
   /**
    * Clonable implementation.
    */
   public Object clone() {
      // A clone holds no state of its own, so a fresh instance is equivalent.
      return new VTMFormatAttributes();
   }
}
