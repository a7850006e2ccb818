package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;

//
// base class for a mesh format catalog entry
//
/**
 * A mesh Format contains basic information describing the attributes of the
 * format and specifies which encoders and decoders can be used to write and
 * read data in that format. The attributes of a format are described via the
 * format attribute object. Each format attribute object includes a format
 * name, a format creator, a list of file extensions and a list of file
 * compression extensions that are associated with the format. For example,
 * a format might have a single file extension of "vol" and no compression
 * extension. To detect if a specific format can be decoded from a file, the
 * file extension is compared with the list of file extensions for the format.
 **/
public abstract class Format {
  //
  // private (instance) attributes
  //
  protected FormatAttributes attributes = null;
  //
  // Create a format object.
  //
  /**
   * Default constructor.
   **/
  protected Format () { attributes = null; }
  //
  //
  //
  protected void finalize () { attributes = null; }
  //
  // Return the format attributes object
  //
  /**
   * Returns the format attributes object for this format.
   *
   * @return the format attributes object for this format.
   * @see edu.obranex.vis.mesh.FormatAttributes
   **/
  public FormatAttributes getFormatAttributes () { return attributes; }
  //
  // test object and create encoder
  //
  public abstract boolean canEncode (Object obj);
  //
  // create an encoder
  //
  /**
   * Creates a mesh encoder for the specified file name. The file name must
   * not be null.
   *
   * @param filename the name of the file to which the data set will be written.
   * @return the mesh encoder for writing a file in this format.
   * @throws FileNotFoundException if the encoder cannot be created for the
   * file.
   * @throws IllegalArgumentException if the file name is null.
   * @see edu.obranex.vis.mesh.FormatEncoder
   **/
  public FormatEncoder createEncoder (String filename)
    throws FileNotFoundException
  {
    // Rejecting null here keeps the File constructor from being called with a null path.
    if (filename == null) {
      throw new IllegalArgumentException ("null filename on createEncoder");
    }
    // The File overload is left to subclasses, so a String and a File path both reach the same
    // encoder creation.
    return createEncoder (new File (filename));
  }
  //
  //
  //
  public abstract FormatEncoder createEncoder (File output_File)
    throws FileNotFoundException;
  //
  // create a decoder
  //
  /**
   * Creates a mesh decoder for the specified file name. The file name must
   * not be null.
   *
   * @param filename the name of the file from which data sets will be read.
   * @return the mesh decoder for reading data set files in this format.
   * @throws FileNotFoundException if the specified file does not exist on
   * the system.
   * @throws IllegalArgumentException if the file name is null.
   * @see edu.obranex.vis.mesh.FormatDecoder
   **/
  public FormatDecoder createDecoder (String filename)
    throws FileNotFoundException
  {
    if (filename == null) {
      throw new IllegalArgumentException ("null filename on createDecoder");
    }
    // The File overload is left to subclasses, so a String and a File path both reach the same
    // decoder creation.
    return createDecoder (new File (filename));
  }
  //
  //
  //
  public abstract FormatDecoder createDecoder (File input_File)
    throws FileNotFoundException;
  //
  // test file and create decoder
  //
  /**
   * Returns true if the extension of the specified file name matches one of
   * the extensions of this format, ignoring case. Returns false if the file
   * name is null, has no extension, or the extension does not match.
   *
   * @param filename the name of the mesh file to be tested.
   * @return a boolean indicator that is true if this mesh format decoder can
   * read the named data.
   * @throws FileNotFoundException may be thrown by subclasses if the named
   * input file does not exist on the system.
   **/
  public boolean canDecode (String filename) throws FileNotFoundException {
    if (filename == null) {
      return false;
    }
    // current solution is by extension only
    int i = filename.lastIndexOf('.');
    String s = null;
    if (i == -1) {
      return false;
    } else {
      s = filename.substring (i+1);
    }
    // This needs attributes to be set by the subclass; while it is still null this line throws
    // NullPointerException.
    int count = attributes.getExtensionCount();
    for (i=0; i<count; i++) {
      String ext = attributes.getExtension (i);
      // The match ignores case here, while FormatAttributes.isExtension is case sensitive.
      if (ext.equalsIgnoreCase(s)) {
        return true;
      }
    }
    return false;
  }
  //
  //
  //
  public boolean canDecode (File input_File) throws FileNotFoundException {
    // The absolute path is used, so a dot in a directory name counts when the file name itself has
    // none.
    return canDecode (input_File.getAbsolutePath());
  }
};
