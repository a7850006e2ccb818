package edu.obranex.vis.mesh;

//
// base class for a mesh format attributes
//
/**
 * A mesh FormatAttributes object describes the properties or attributes
 * associated with a mesh data file format. Each format attribute object
 * includes a format name, a format creator, a list of file extensions and a
 * list of file compression extensions that are associated with the format.
 * For example, a format might have a single file extension of "vol" and no
 * compression extension.
 **/
public abstract class FormatAttributes implements Cloneable {
  //
  // private data
  //
  protected String name = null;
  protected String creator = null;
  protected String extensions[] = null;
  protected String compressions[] = null;
  //
  // Create a format attributes object.
  //
  /**
   * Creates a format attributes object with the specified name and creator
   * and no extensions or compressions. The name and creator must not be null.
   **/
  protected FormatAttributes (String name, String creator) {
    // The name and creator are copied with new String, so a null name or creator throws
    // NullPointerException.
    this.name = new String (name);
    this.creator = new String (creator);
    // Extensions and compressions stay null rather than empty; the count and getter methods treat
    // null as zero entries.
    this.extensions = null;
    this.compressions = null;
  }
  //
  //
  //
  protected FormatAttributes (String name, String creator,
                              String extensions[]) {
    this.name = new String (name);
    this.creator = new String (creator);
    this.extensions = null;
    this.compressions = null;
    //
    if (extensions != null) {
      // A defensive copy, so later changes to the caller's array do not reach this object; a null
      // element would throw here.
      this.extensions = new String [extensions.length];
      for (int i=0; i<extensions.length; i++) {
        this.extensions[i] = new String (extensions[i]);
      }
    }
  }
  //
  //
  //
  protected FormatAttributes (String name, String creator,
                              String extensions[], String compressions[]) {
    this.name = new String (name);
    this.creator = new String (creator);
    this.extensions = null;
    this.compressions = null;
    //
    if (extensions != null) {
      this.extensions = new String [extensions.length];
      for (int i=0; i<extensions.length; i++) {
        this.extensions[i] = new String (extensions[i]);
      }
    }
    if (compressions != null) {
      this.compressions = new String [compressions.length];
      for (int i=0; i<compressions.length; i++) {
        this.compressions[i] = new String (compressions[i]);
      }
    }
  }
  //
  //
  //
  protected FormatAttributes (FormatAttributes atts) {
    // This constructor backs the subclass clone implementations and copies each array element so
    // the copy shares no arrays with the source.
    if (atts == null) {
      throw new IllegalArgumentException ();
    }
    name = new String (atts.name);
    creator = new String (atts.creator);
    extensions = null;
    compressions = null;
    //
    if (atts.extensions != null) {
      int n = atts.extensions.length;
      extensions = new String [n];
      for (int i=0; i<n; i++) {
        extensions[i] = new String (atts.extensions[i]);
      }
    }
    if (atts.compressions != null) {
      int n = atts.compressions.length;
      compressions = new String [n];
      for (int i=0; i<n; i++) {
        compressions[i] = new String (atts.compressions[i]);
      }
    }
  }
  //
  //
  //
  protected void finalize () {
    name = null;
    creator = null;
    extensions = null;
    compressions = null;
  }
  //
  // Create a clone of the object.
  //
  /**
   * Overrides Object.clone(). Returns a copy of this object.
   **/
  public abstract Object clone ();
  //
  // Return whether this object is the same as an input object.
  //
  /**
   * Overrides Object.equals(). Returns a boolean value of True if this object
   * is considered equivalent to the specified input object.
   *
   * @param obj the input object.
   * @return true if the input object is equivalent to object type/value to this
   * object.
   **/
  public boolean equals (Object obj) {
    // Only the exact same runtime class can be equal.
    if (obj == null || obj.getClass() != this.getClass()) {
      return false;
    }
    FormatAttributes atts = (FormatAttributes) obj;
    // compare names
    if (name.equals(atts.name) == false) {
      return false;
    }
    // compare creators
    if (creator.equals(atts.creator) == false) {
      return false;
    }
    // compare extensions; a null list counts as none
    if (getExtensionCount() != atts.getExtensionCount()) {
      return false;
    }
    if (getCompressionCount() != atts.getCompressionCount()) {
      return false;
    }
    // Order matters: the same extensions listed in a different order do not compare equal.
    for (int i=0; i<getExtensionCount(); i++) {
      if (extensions[i].equals(atts.extensions[i]) == false) {
        return false;
      }
    }
    for (int i=0; i<getCompressionCount(); i++) {
      if (compressions[i].equals(atts.compressions[i]) == false) {
        return false;
      }
    }
    return true;
  }
  //
  // Return an information string describing the format attributes.
  //
  /**
   * A user-readable string describing the mesh file format to which the data
   * conforms.
   *
   * @return the mesh file format.
   **/
  public String toString () {
    StringBuffer sbrf = new StringBuffer ();
    // Produces text such as ("name","creator",["vol"],[]); a null array prints as empty brackets.
    sbrf.append ("(\"");
    sbrf.append (name);
    sbrf.append ("\",");
    sbrf.append ("\"");
    sbrf.append (creator);
    sbrf.append ("\",");
    sbrf.append ("[");
    if (extensions != null) {
      for (int i=0; i<extensions.length; i++) {
        sbrf.append ("\"");
        sbrf.append (extensions[i]);
        sbrf.append ("\"");
        if (i != extensions.length - 1) {
          sbrf.append (",");
        }
      }
    }
    sbrf.append ("]");
    sbrf.append (",");
    sbrf.append ("[");
    if (compressions != null) {
      for (int i=0; i<compressions.length; i++) {
        sbrf.append ("\"");
        sbrf.append (compressions[i]);
        sbrf.append ("\"");
        if (i != compressions.length - 1) {
          sbrf.append (",");
        }
      }
    }
    sbrf.append ("]");
    sbrf.append (")");
    return sbrf.toString ();
  };
  //
  // Return the format name.
  //
  /**
   * Returns the name string associated with this format attributes object. The
   * name identifies the file format. It should be very short.
   *
   * @return the name string for this format attributes object.
   **/
  public String getName () { return new String (name); };
  //
  // Return the format creator.
  //
  /**
   * Returns the creator string associated with this format attributes object.
   * The creator string identifies the source of the file format. It should
   * be very short.
   *
   * @return the creator string for this format attributes object.
   **/
  public String getCreator () { return new String (creator); };
  //
  // Get number of extensions
  //
  /**
   * Returns the number of extensions associated with this format attributes
   * object. Zero is returned if no extensions are defined.
   *
   * @return the number of extensions associated with this format attributes
   * object.
   **/
  public int getExtensionCount () {
    if (extensions == null) {
      return 0;
    } else {
      return extensions.length;
    }
  }
  //
  // Get extension name.
  //
  /**
   * Returns the name of the extension corresponding to the specified index. An
   * index value of zero corresponds to the first extension. Valid indexes are
   * in the range 0 to getExtensionCount()-1.
   *
   * @param index the list index for the extension.
   * @return the name of the extension.
   **/
  public String getExtension (int index) {
    if (extensions == null) {
      return null;
    } else if (index < 0  ||  index >= extensions.length) {
      return null;
    } else {
      return new String (extensions[index]);
    }
  }
  //
  // Test that a specified extension is valid.
  //
  /**
   * Returns a boolean flag is true if the named extension is one of the file
   * extensions associated with this format attribute.
   *
   * @param ext the name of the extension.
   * @return true if the named extension corresponds to this format attribute.
   **/
  public boolean isExtension (String ext) {
    if (ext == null) {
      return false;
    }
    // A format with no extensions matches none; the match is case sensitive.
    for (int i=0; i<getExtensionCount(); i++) {
      if (ext.equals(extensions[i]) == true) {
        return true;
      }
    }
    return false;
  }
  //
  // Get number of compressions.
  //
  /**
   * Returns the number of file compression extensions associated with this
   * format attributes object. Zero is returned if no compression extensions
   * are defined.
   *
   * @return the number of file compression extensions associated with this
   * format attributes object.
   **/
  public int getCompressionCount () {
    if (compressions == null) {
      return 0;
    } else {
      return compressions.length;
    }
  }
  //
  // Get compression name.
  //
  /**
   * Returns the name of the file compression extension corresponding to the
   * specified index. An index value of zero corresponds to the first extension.
   * Valid indexes are in the range 0 to getCompressionCount()-1.
   *
   * @param index the list index for the compression extension.
   * @return the string name of the compression extension.
   **/
  public String getCompression (int index) {
    if (compressions == null) {
      return null;
    } else if (index < 0  ||  index >= compressions.length) {
      return null;
    } else {
      return new String (compressions[index]);
    }
  }
};
