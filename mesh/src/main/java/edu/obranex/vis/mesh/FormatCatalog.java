package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

//
// mesh format catalog registration class
//
/**
 * A mesh FormatCatalog provides a central registry for a set of mesh
 * formats. The catalog provides facilities for finding and accessing format
 * types described by format attributes. A catalog lookup on the format name
 * provides the corresponding format object. The catalog also provides
 * encoders for writing data sets and decoders for reading data sets.
 **/
public final class FormatCatalog {
  //
  // private data
  //
  private static HashMap formatTable = null;
  //
  //
  //
  private static void init () {
    // The table is created lazily on first use by any public method, and the four built-in formats
    // are registered right away.
    formatTable = new HashMap ();
    // While init runs formatTable is already non-null, so the nested add calls do not call init
    // again.
    add (new VOLFormat ());
    add (new MSHFormat ());
    add (new AVSFormat ());
    add (new VTMFormat ());
  }
  //
  // Add an object format to the catalog
  //
  /**
   * Adds the format to the format catalog. Internally, the format name is
   * hashed into a table for fast lookup. No error occurs if the format name
   * is redundant. However, in this case the redundant entry will overwrite
   * the older entry. If the input format is null, nothing happens.
   *
   * @see edu.obranex.vis.mesh.FormatCatalog#remove(Format format)
   * @see edu.obranex.vis.mesh.FormatCatalog#remove(String name)
   **/
  public static void add (Format format) {
    if (formatTable == null) {
      init ();
    }
    if (format == null) {
      return;
    }
    // The key is the lower-cased format name, so names that differ only in case replace each
    // other.
    FormatAttributes atts = format.getFormatAttributes ();
    String key = atts.getName();
    key = key.toLowerCase ();
    formatTable.put (key, format);
    atts = null;
  }
  //
  // Remove an object format from the catalog
  //
  /**
   * Removes a format from the format catalog. Internally, the format name is
   * hashed into a table for fast lookup. No error occurs if the format is not
   * found in the catalog. If the input format is null, nothing happens.
   *
   * @see edu.obranex.vis.mesh.FormatCatalog#add(Format format)
   * @see edu.obranex.vis.mesh.FormatCatalog#remove(String name)
   **/
  public static void remove (Format format) {
    if (formatTable == null) {
      init ();
    }
    if (format == null) {
      return;
    }
    FormatAttributes atts = format.getFormatAttributes ();
    String key = atts.getName();
    key = key.toLowerCase ();
    formatTable.remove (key);
    atts = null;
  }
  //
  // Remove an object format from the catalog
  //
  /**
   * Removes a named format from the format catalog. Internally, the format name
   * is hashed into a table for fast lookup. No error occurs if the format is
   * not found in the catalog. If the name is null, nothing happens.
   *
   * @see edu.obranex.vis.mesh.FormatCatalog#add(Format format)
   * @see edu.obranex.vis.mesh.FormatCatalog#remove(Format format)
   **/
  public static void remove (String name) {
    if (formatTable == null) {
      init ();
    }
    if (name == null) {
      return;
    }
    // Lower-cased to match the keys stored by add.
    String key = name.toLowerCase ();
    formatTable.remove (key);
  }
  //
  // iterate over catalog
  //
  /**
   * Returns an iterator over the catalog entries. This can be used to extract
   * the format attributes for every format in the catalogs.
   **/
  public static Iterator iterator () {
    if (formatTable == null) {
      init ();
    }
    return formatTable.values().iterator();
  }
  //
  // retrieve by name
  //
  /**
   * Returns the format corresponding to the specified name. The name is case
   * insensitive. If no format has that name, the name is treated as a file
   * name and a format is searched for by its extension. If no such format
   * exists, null is returned.
   **/
  public static Format get (String name) {
    if (formatTable == null) {
      init ();
    }
    if (name == null) {
      return null;
    }
    String key = name.toLowerCase();
    // An exact name lookup comes first; only a miss falls back to the extension search in find.
    Format format = (Format) formatTable.get (key);
    //
    if (format != null) {
      return format;
    } else {
      return find (name);
    }
  }
  //
  // find by name
  //
  /**
   * Returns a format that is valid for the named file. If no such format exists,
   * null is returned.  If the name is null, no search is performed and null is
   * returned.
   **/
  public static Format find (String name) {
    if (formatTable == null) {
      init ();
    }
    if (name == null) {
      return null;
    }
    FormatAttributes atts = null;
    Format format = null;
    //
    int i = name.lastIndexOf('.');
    String s = null;
    if (i != -1) {
      s = name.substring (i+1);
    } else {
      s = name;
    }
    //
    Iterator iterator = formatTable.values().iterator();
    while (iterator.hasNext()) {
      format = (Format) iterator.next();
      atts = format.getFormatAttributes ();
      // A format with no extensions is passed over.
      if (atts.isExtension(s) == true) {
        atts = null;
        iterator = null;
        return format;
      }
    }
    atts = null;
    format = null;
    iterator = null;
    return null;
  }
  //
  // find by content
  //
  /**
   * Returns a format that is valid for the specified file. If no such format
   * exists, null is returned. An exception results in a null return as well.
   **/
  public static Format find (File file) {
    if (formatTable == null) {
      init ();
    }
    if (file == null) {
      return null;
    }
    Format format = null;
    //
    Iterator iterator = formatTable.values().iterator();
    while (iterator.hasNext()) {
      format = (Format) iterator.next();
      // The first exception from any format ends the search with null, even if a later format
      // could decode the file.
      try {
        if (format.canDecode(file) == true) {
          iterator = null;
          return format;
        }
      } catch (Exception except) {
        format = null;
        iterator = null;
        return null;
      }
    }
    format = null;
    iterator = null;
    return null;
  }
  //
  //
  //
  public static FormatEncoder createEncoder (String name)
    throws FileNotFoundException
  {
    // The single name is used both to find the format by extension and as the output file name.
    Format format = find (name);
    if (format == null) {
      return null;
    } else {
      return format.createEncoder (name);
    }
  }
  //
  //
  //
  public static FormatEncoder
    createEncoder (String formatName, String filename)
    throws FileNotFoundException
  {
    Format format = get (formatName);
    if (format == null) {
      return null;
    } else {
      return format.createEncoder (filename);
    }
  }
  //
  //
  //
  public static FormatEncoder
    createEncoder (String formatName, File output_File)
    throws FileNotFoundException
  {
    Format format = get (formatName);
    if (format == null) {
      return null;
    } else {
      return format.createEncoder (output_File);
    }
  }
  //
  //
  //
  public static FormatDecoder createDecoder (String filename)
    throws FileNotFoundException
  {
    // A null filename throws NullPointerException here, before any lookup happens.
    File file = new File (filename);
    Format format = find (file);
    if (format == null) {
      return null;
    } else {
      return format.createDecoder (file);
    }
  }
  //
  //
  //
  public static FormatDecoder createDecoder (File input_File)
    throws FileNotFoundException
  {
    Format format = find (input_File);
    if (format == null) {
      return null;
    } else {
      return format.createDecoder (input_File);
    }
  }
  //
  //
  //
  public static FormatDecoder
    createDecoder (String formatName, String filename)
    throws FileNotFoundException
  {
    Format format = get (formatName);
    if (format == null) {
      return null;
    } else {
      return format.createDecoder (filename);
    }
  }
  //
  //
  //
  public static FormatDecoder
    createDecoder (String formatName, File input_File)
    throws FileNotFoundException
  {
    Format format = get (formatName);
    if (format == null) {
      return null;
    } else {
      return format.createDecoder (input_File);
    }
  }
};
