package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

//
// base class for a mesh format encoder
//
/**
 * A mesh FormatEncoder is an object that can write data sets in a given
 * format. It includes references to the Format that created the encoder and
 * the format attributes associated with the encoder. The format attributes
 * can be used to determine the properties of the encoder. An output file is
 * associated with the encoder.
 **/
public abstract class FormatEncoder {
  //
  // private (instance) attributes
  //
  protected Format format = null;
  protected FormatAttributes attributes = null;
  protected File outputFile = null;
  //
  //
  //
  protected FormatEncoder (Format format, FormatAttributes attributes,
                           File output_File) throws FileNotFoundException
  {
    // Unlike the decoder, the output file does not need to exist, since it is the target for
    // writing.
    if (format == null) {
      throw new IllegalArgumentException ("null format on encoder creation");
    } else if (output_File == null) {
      throw new IllegalArgumentException ("null output file on encoder"+
                                          " creation");
    }
    this.format = format;
    this.attributes = attributes;
    this.outputFile = output_File;
  }
  //
  //
  //
  protected void finalize () {
    format = null;
    attributes = null;
    outputFile = null;
  }
  //
  // Return the format attributes
  //
  /**
   * Returns the format attributes object for the format executing the encoder.
   * The format attributes object may be null.
   *
   * @return the format attributes associated with the format.
   **/
  public FormatAttributes getFormatAttributes () { return attributes; }
  //
  // Return the format
  //
  /**
   * Returns the format object that created the encoder. The format object
   * should never be null.
   *
   * @return the format that created the encoder writing the data set.
   **/
  public Format getFormat () { return format; }
  //
  // extract filename
  //
  /**
   * Returns a string corresponding to the canonical mesh output file name. If
   * the encoder is not associated with an output file, or the canonical path
   * cannot be determined, null is returned.
   *
   * @return a string representing the mesh full output file name.
   **/
  public String getFilename () {
    if (outputFile == null) {
      return null;
    }
    try {
      // Canonical resolution can fail with IOException, in which case null is returned rather than
      // a raw path.
      String str = outputFile.getCanonicalPath ();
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
  // Encode a data set to an ouput file
  //
  /**
   * Encodes the specified mesh object to the output file of this encoder.
   *
   * @param obj the data set object to be encoded to an output file.
   * @throws IllegalArgumentException if the object cannot be encoded.
   * @throws IOException if the encoding cannot be performed.
   **/
  public abstract void encode (Object obj)
    throws IllegalArgumentException, IOException;
};
