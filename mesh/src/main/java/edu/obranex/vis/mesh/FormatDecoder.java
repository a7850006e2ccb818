package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

//
// base class for a mesh format decoder
//
/**
 * A mesh FormatDecoder is an object that can read data sets in a given
 * format. It includes references to the Format that created the decoder and
 * the format attributes associated with the decoder. The format attributes
 * can be used to determine the properties of the decoder. An input file is
 * associated with the decoder, and it must exist when the decoder is created.
 **/
public abstract class FormatDecoder {
  //
  // private (instance) attributes
  //
  protected Format format = null;
  protected FormatAttributes attributes = null;
  protected File inputFile = null;
  //
  // Create representation of format decoder
  //
  /**
   * Creates a decoder object for the specified format, format attributes,
   * and input file. The format and the input file must not be null. The
   * corresponding fields accessors can be used to query the objects attached
   * to the decoder.
   *
   * @param format the format object executing the decoder.
   * @param attributes the format attributes object associated with the decoder.
   * @param input_File the input file.
   * @throws FileNotFoundException if the specified file does not exist on
   * the system.
   * @throws IllegalArgumentException if the format or the input file is null.
   **/
  protected FormatDecoder (Format format, FormatAttributes attributes,
                           File input_File) throws FileNotFoundException {
    // A missing format or file throws before any field is assigned.
    if (format == null) {
      throw new IllegalArgumentException ("null format on decoder creation");
    } else if (input_File == null) {
      throw new IllegalArgumentException ("null input file on decoder"+
                                          " creation");
    }
    // The fields are set before the existence check, so they are already filled in when
    // FileNotFoundException is thrown.
    this.format = format;
    this.attributes = attributes;
    this.inputFile = input_File;
    // A decoder cannot be built for a file that does not exist yet, unlike an encoder.
    if (input_File.exists() == false) {
      throw new FileNotFoundException ("missing input file");
    }
  }
  //
  //
  //
  protected void finalize () {
    format = null;
    attributes = null;
    inputFile = null;
  }
  //
  // Return the format attributes
  //
  /**
   * Returns the format attributes object for the format executing the decoder.
   * The format attributes object may be null.
   *
   * @return the format attributes associated with the format.
   **/
  public FormatAttributes getFormatAttributes () { return attributes; }
  //
  // Return the format
  //
  /**
   * Returns the format object that created the decoder. The format object
   * should never be null.
   *
   * @return the format that created the decoder reading the data set.
   **/
  public Format getFormat () { return format; }
  //
  // extract filename
  //
  /**
   * Returns a string corresponding to the canonical mesh input file name. If
   * the decoder is not associated with an input file, or the canonical path
   * cannot be determined, null is returned.
   *
   * @return a string representing the mesh full input file name.
   **/
  public String getFilename () {
    if (inputFile == null) {
      return null;
    }
    try {
      // Canonical resolution can fail with IOException, in which case null is returned rather than
      // a raw path.
      String str = inputFile.getCanonicalPath ();
      return new String (str);
    } catch (IOException exception) {
      return null;
    }
  }
  //
  // extract number of datasets in file
  //
  /**
   * Returns a value corresponding to the number of contiguous data sets in
   * the file.
   *
   * @return the number of mesh data sets in the file.
   **/
  public abstract int getDataSetCount ();
  //
  // Get the properties of an object without decoding the entire object
  //
  /**
   * Returns a property HashMap for the specified object. The hash map can be
   * used to check the size of the object and encode status.
   *
   * @return a mesh data set properties hash map for the specified object.
   **/
  public abstract HashMap getProperties (int dataStreamIndex);
};
