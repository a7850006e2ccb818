/*
 * Reads and writes structured meshes as AVS field files. Such a file holds a text header that
 * starts with "# AVS", end-of-header bytes, the raw element values and, for rectilinear fields,
 * per-axis site coordinates. canDecode and the decoder constructor both check the signature. The
 * decoder then tokenizes the header into dimensions, field count, labels, data type and field
 * kind, builds the mesh and element attributes, and serves element reads by seeking past the
 * header. The encoder writes the same layout page by page. Both sides number header dimensions in
 * reverse, so dim1 is the last grid dimension.
 */
package edu.obranex.vis.mesh;

import edu.obranex.vis.io.BinaryRandomAccessFile;
import edu.obranex.vis.lang.BinaryDataFormat;
import edu.obranex.vis.lang.Host;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;

/**
 *
 * The AVSFormat class represents the AVS volume file format
 *
 */
public final class AVSFormat extends Format
  {
  /*
  * AVS field type values
  */
  private final static int REGULAR = 0;
  /**
   * Values stored in the decoder's field_type: uniform maps to REGULAR and rectilinear to
   * IRREGULAR. Because field_type starts at 0, a header with no field line is read as uniform.
   */
  private final static int IRREGULAR = 1;

  /**
   * Byte that ends the text header. The encoder writes it twice; the decoder stops at the first
   * and skips one more byte.
   */
  private final static byte END_HEADER = 0x0c;

  /**
   * Length of the "# AVS" signature compared by canDecode and the decoder constructor.
   */
  private final static int MAGIC_LEN = 5;
  /**
   * Starting size of the decoder's header buffer, which grows whenever it fills.
   */
  private final static int TMP_HEADER_SIZE = 1024;

  /**
   * Shared message for every malformed header, bad token or failed read during decoding.
   */
  private final static String syntaxError = "The input file doesn't appear to be in the VOL volume format";

  private final static String closedError = "The format encoder has been asked to write to a closed file";

  /**
   * Raised by getPair for coord and variable header lines.
   */
  private final static String externalError = "External file references not supported";

  private final static String unsupportedError = "Unsupported field type";

  /*
  * Reusable exception strings
  */
  private final static String cannotEncodeError = "Cannot encode object of this type";

  /**
   *
   * Creates a new instance of an AVSFormat object
   *
   * @see Format
   *
   */

  public AVSFormat ()
    {
    super();
    this.attributes = new AVSFormatAttributes();
    }
  /**
   *
   * Tests whether the this format can encode the specified object
   *
   * @return  true if the format can encode the specified object
   *
   * @param object  the object to be tested for encodability
   *
   */
  public boolean canEncode (Object object)
    {
    // Accepts only a StructuredMesh; any other object fails the cast and returns false.
    StructuredMesh descriptor = null;
    try {
      descriptor = (StructuredMesh) object;
    } catch (ClassCastException exception) {
      return false;
    }
    boolean structured = true;
    StructuredMeshAttributes meshAttributes = descriptor.getMeshAttributes();
    StorageLayout storageLayout = null;
    try {
      // A successful cast means the layout is a ChunkedStorageLayout, which is rejected. A null
      // layout also passes the cast, so it is rejected too.
      storageLayout = (ChunkedStorageLayout) meshAttributes.getStorageLayout();
    }
    catch (ClassCastException exception)
      {
      structured = false;
      }
    if (structured) return false;
    // The encoder walks elements by index and writes them in that order, so only default order is
    // accepted.
    if (!meshAttributes.getStorageLayout().hasDefaultOrder()) return false;
    ElementAttributes elementAttributes = descriptor.getElementAttributes();
    // The first field's type sets the type for the whole file, since the header carries a single
    // data line.
    int type = elementAttributes.getFieldAttributes(0).getType();
    // byte, integer, float or double
    if ((type == FieldAttributes.BYTE_TYPE) || (type == FieldAttributes.INT_TYPE) ||
        (type == FieldAttributes.FLOAT_TYPE) || (type == FieldAttributes.DOUBLE_TYPE)) {
    } else return false;
    int fieldCount = elementAttributes.getFieldCount();
    // Every field must match that type; fields typed byte, byte, float are rejected at index 2.
    for (int index = 0; index < fieldCount; index++) {
      if (elementAttributes.getFieldAttributes(index).getType() == type) { } else return false;
    }
    return true;
  }
  /**
   *
   * Tests whether the this format can decode the specified file
   *
   * @return  true if the format can decode the specified file
   *
   * @param file  the file to be tested for decodability
   *
   * @exception FileNotFoundException if the specified file does not exist
   *
   */     public boolean canDecode (File file) throws FileNotFoundException
    {
    if (file == null) return false;
    // The base class check runs first, and only then is the file opened to look at its signature.
    if (super.canDecode(file) == false) return false;
    BinaryRandomAccessFile reader = null;
    try {
      reader = new BinaryRandomAccessFile(file, "r");
    } catch (IOException exception) {
      return false;
    }
    // Reads exactly five bytes, so a shorter file ends in EOFException and is reported as not
    // decodable. Every exit path closes the reader first.
    byte[] bytes = new byte[MAGIC_LEN];
    try {
      reader.readFully(bytes, 0, MAGIC_LEN);
    } catch (EOFException exception) {
      try {
        reader.close();
      } catch (IOException exception1) { }
      return false;
    } catch (IOException exception) {
      try {
        reader.close();
      } catch (IOException exception1) { }
      return false;
    }
    String string = new String(bytes);
    // The signature match is exact and case sensitive.
    if (string.compareTo("# AVS") != 0) {
      try {
        reader.close();
      } catch (IOException exception) { }
      return false;
    } else {
      try {
        reader.close();
      } catch (IOException exception) { }
      return true;
    }
    }
  /**
   *
   * Returns a format encoder specific to the format
   *
   * @return   the format encoder instance
   *
   * @param  file  the file to encode
   *
   * @exception FileNotFoundException  if the file cannot be opened for writing
   *
   */     public FormatEncoder createEncoder (File file) throws FileNotFoundException
    {
    // The encoder deletes any existing file at this path when it is constructed.
    return new AVSFormatEncoder(this, file);
    }
  /**
   *
   * Returns a format decoder specific to the format
   *
   * @return   the format decoder instance
   *
   * @param  file  the file to decode
   *
   * @exception FileNotFoundException  if the file cannot be opened for reading
   *
   */

  public FormatDecoder createDecoder (File file) throws FileNotFoundException
    {
    // The decoder parses the whole header in its constructor, so a malformed file fails here with
    // IllegalArgumentException.
    return new AVSFormatDecoder(this, file);
    }

  /**
   *
   * The AVSFormatDecoder class represents the format decoder for the AVS file format
   *
   */

  private final class AVSFormatDecoder extends MeshFormatDecoder
    {
    private HashMap properties = null;
    /**
     * Stays open for the decoder's lifetime; read and getSpacing seek it to absolute positions.
     */
    private BinaryRandomAccessFile reader = null;
    /**
     * Holds byte order and value sizes for the binary data. An xdr_ data line changes it and hands
     * it back to the reader.
     */
    private BinaryDataFormat      bdformat = null;
    private StreamTokenizer tokenizer = null;

    /**
     * Next free slot in labels, reset by each veclen line.
     */
    private int labelIndex = 0;
    /**
     * File offset of the first data byte, just past the end-of-header bytes.
     */
    private long headerOffset = 0;

    /**
     * Grid dimension count from the ndim line; dims and gda are sized by it.
     */
    private int ndim = 0;
    private int nspace = 0;
    private int veclen = 0;
    private int data_type = 0;
    private int field_type = 0;
    /**
     * Product of dims, computed once the header is parsed. getSpacing uses it to find the
     * coordinate block after the data.
     */
    private int elemCount = 0;
    /**
     * dims[i] holds the header's dim(ndim-i) value, so dim1 lands at the last index.
     */
    private int[] dims = null;
    private double[] spacings = null;

    private String[] labels = null;

    private GridDimensionAttributes[] gda = null;

    private ElementAttributes elementAttributes = null;
    private StructuredMeshAttributes meshAttributes = null;

    private MeshInterpolator interpolator = null;
    private StructuredMeshLayout meshLayout = null;

    private StorageLayout storageLayout = null;

    private int elementSize = 0;
    /**
     * Byte stride of one element in the file, taken from the element attributes' size. read
     * multiplies it by an element index to find that element's offset.
     */
    private int fileElementSize = 0;

    private AVSFormatDecoder (AVSFormat format, File file) throws IllegalArgumentException, FileNotFoundException
      {
      super(format, new AVSFormatAttributes(), file);
      try {
        reader = new BinaryRandomAccessFile(file, "r");
      } catch (IOException exception) {
        throw new FileNotFoundException(file.getName());
      }
      bdformat = new BinaryDataFormat();
      reader.setBinaryDataFormat(bdformat);
      // The signature check repeats canDecode's. The rest of the first line is then skipped up to
      // its newline, so its text never reaches the tokenizer.
      byte[] magic = new byte[MAGIC_LEN];
      try {
        reader.readFully(magic, 0, MAGIC_LEN);
        while (reader.readByte() != '\n') { }
      } catch (IOException exception) {
        try {
          reader.close();
        } catch (IOException exception1) { }
        throw new IllegalArgumentException(syntaxError);
      }
      String string = new String(magic);
      if (string.compareTo("# AVS") != 0) {
        try {
          reader.close();
        } catch (IOException exception) { }
        throw new IllegalArgumentException(syntaxError);
      }
      byte c;
      int index = 0;
      // Gathers header bytes up to the first END_HEADER. The buffer grows whenever index reaches
      // its length, so index always stays below the length and the newline stored after the loop
      // is in bounds.
      int size = TMP_HEADER_SIZE;
      byte[] bytes = new byte[size];
      try {
        while (true) {
          if ((c = reader.readByte()) != END_HEADER) {
            bytes[index] = c;
            if (++index == size) {
              bytes = increaseBuffer(size, bytes);
              size = bytes.length;
            }
          } else break;
        }
        bytes[index] = '\n'; // the end of the header ends its last line
        // The pointer is just past the first END_HEADER byte. Adding one skips the second byte the
        // encoder writes, giving the data start.
        headerOffset = reader.getFilePointer() + 1;
      } catch (IOException exception) {
        try {
          reader.close();
        } catch (IOException exception1) { }
        throw new IllegalArgumentException(syntaxError);
      }
      // Bytes past index stay zero, and zero is set as whitespace below, so they add no tokens.
      string = new String(bytes);
      tokenizer = new StreamTokenizer(new StringReader(string));
      // A '#' starts a comment to the end of the line. Since '=' and ',' count as whitespace,
      // "dim1 = 64" yields the word dim1, the number 64 and an end of line. Words start with a
      // letter or '_' and run on through digits, so dim1 and xdr_float stay single words.
      tokenizer.commentChar('#');
      tokenizer.slashSlashComments(false);
      tokenizer.slashStarComments(false);
      tokenizer.eolIsSignificant(true);
      tokenizer.lowerCaseMode(false);
      tokenizer.whitespaceChars(0,32);
      tokenizer.whitespaceChars('=','=');
      tokenizer.whitespaceChars(',',',');
      tokenizer.wordChars('a','z');
      tokenizer.wordChars('A','Z');
      tokenizer.wordChars('_','_');
      tokenizer.parseNumbers();
      try {
        // Each header line must open with a word. getPair consumes the rest of the line through
        // its end of line, which the appended newline guarantees for the last line.
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
          while (tokenizer.ttype == StreamTokenizer.TT_EOL) {
            tokenizer.nextToken();
          }
          if (tokenizer.ttype == StreamTokenizer.TT_EOF) break; // blank or comment lines at the end
          if (tokenizer.ttype != StreamTokenizer.TT_WORD) {
            throw new IllegalArgumentException(syntaxError);
          }
          // Keys match regardless of case. Values keep their case, except the data and field
          // words, which getPair lowers itself.
          getPair(tokenizer.sval.toLowerCase());
        }
	tokenizer = null;
        string = null;
      } catch (IllegalArgumentException exception) {
        try {
          reader.close();
        } catch (IOException exception1) { }
        throw exception;
      } catch (IOException exception) {
        try {
          reader.close();
        } catch (IOException exception1) { }
        throw new IllegalArgumentException(syntaxError);
      }
      // With no ndim line, ndim stays 0 and elemCount is 1.
      elemCount = 1;
      for (index = 0; index < ndim; index++) {
        elemCount *= dims[index];
      }

      // Builds one field per veclen, each named by its label ("" if the labels line gave fewer)
      // and all of data_type.
      FieldAttributes[] fieldAttributes = new FieldAttributes[veclen];
      for (index = 0; index < veclen; index++) {
        fieldAttributes[index] = new FieldAttributes(labels[index], data_type);
      }
      elementAttributes = new ElementAttributes(fieldAttributes);
      meshAttributes = new StructuredMeshAttributes(gda);
      interpolator = new NearestMeshInterpolator(meshAttributes);
      storageLayout = new StorageLayout(meshAttributes);
      fileElementSize = elementAttributes.getSize();
      // The rectilinear case needs elementAttributes and headerOffset set above, because the
      // coordinate block sits after the data.
      switch (field_type) {
        case REGULAR:
          meshLayout = new RegularMeshLayout(meshAttributes);
          break;
        case IRREGULAR:
          spacings = getSpacing();
          meshLayout = new IrregularMeshLayout(meshAttributes, spacings);
          break;
        default:
          break;
      }
      meshAttributes.setMeshInterpolator(interpolator);
      meshAttributes.setMeshLayout(meshLayout);
      meshAttributes.setStorageLayout(storageLayout);
      properties = new HashMap();
      }
    /**
     * Closes the file if it is still open and drops references to the parsed state.
     */
    protected void finalize ()
      {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException exception) { }
        reader = null;
      }
      bdformat = null;
      dims = null;
      spacings = null;
      attributes = null;
      properties = null;
      elementAttributes = null;
      meshAttributes = null;
      interpolator = null;
      meshLayout = null;
      storageLayout = null;
      super.finalize();
      }
    /**
     * Returns a copy one byte longer than size; the constructor calls it each time the header
     * buffer fills.
     */
    private byte[] increaseBuffer (int size, byte[] bytes)
      {
      int new_size = size + 1;
      byte[] new_bytes = new byte[new_size];
      System.arraycopy(bytes, 0, new_bytes, 0, size);
      return new_bytes;
      }
    /**
     * Handles one header line whose key is token. It reads the value from the shared tokenizer and
     * skips to the end of the line. Unknown keys and malformed values throw
     * IllegalArgumentException.
     */
    private void getPair (String token) throws IllegalArgumentException
      {
      int index = 0;
      if ((token.compareTo("coord") == 0) || (token.compareTo("variable") == 0)) {
        throw new IllegalArgumentException(externalError);
      } else if (token.compareTo("ndim") == 0) {
        try {
          if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
              ndim = (int) tokenizer.nval;
              // Negative counts are refused. Zero is allowed and gives empty arrays.
              if (ndim < 0) {
                throw new IllegalArgumentException(syntaxError);
              }
              dims = new int[ndim];
              gda = new GridDimensionAttributes[ndim];
                   }
          else throw new IllegalArgumentException(syntaxError);
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.startsWith("dim")) {
        try {
          if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
            // The dim number counts from the end: with ndim 3, dim1 goes to index 2 and dim3 to
            // index 0. A dim line before ndim, a number outside 1..ndim, or a negative size is a
            // syntax error.
            index = ndim - Integer.parseInt(token.substring(3));
            if ((dims == null) || (gda == null) || (index < 0) || (index >= dims.length) ||
                (index >= gda.length) || (tokenizer.nval < 0)) {
              throw new IllegalArgumentException(syntaxError);
            }
            dims[index] = (int) tokenizer.nval;
            gda[index] = new GridDimensionAttributes(token, dims[index]);
          }
          else throw new IllegalArgumentException(syntaxError);
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("nspace") == 0) {
        try {
          if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
            // nspace is stored without any range check.
            nspace = (int) tokenizer.nval;
          }
          else throw new IllegalArgumentException(syntaxError);
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("veclen") == 0) {
        try {
          if (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER) {
            veclen = (int) tokenizer.nval;
            if (veclen < 0) {
              throw new IllegalArgumentException(syntaxError);
            }
            // A veclen line restarts the labels and presets each to "", so missing labels leave
            // empty names.
            labelIndex = 0;
            labels = new String[veclen];
            for (index = 0; index < veclen; index++) {
              labels[index] = "";
            }
          }
          else throw new IllegalArgumentException(syntaxError);
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("labels") == 0) {
        try {
          // Labels must be words, must follow veclen and may not outnumber it. "labels = a b c"
          // with veclen 2 fails at c.
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) {
            if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
              if ((labels == null) || (labelIndex >= labels.length)) {
                throw new IllegalArgumentException(syntaxError);
              }
              labels[labelIndex] = tokenizer.sval;
              labelIndex++;
            } else {
              throw new IllegalArgumentException(syntaxError);
            }
            }
          }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("min_ext") == 0) {
        // Extent, data range and unit lines are accepted and their values discarded.
        try {
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("max_ext") == 0) {
        try {
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("min_data") == 0) {
        try {
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("max_data") == 0) {
        try {
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("unit") == 0) {
        try {
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        }
        catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("data") == 0) {
        try {
          // The data word is matched regardless of case. The plain types keep bdformat's current
          // settings.
          if (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
            tokenizer.sval = tokenizer.sval.toLowerCase();
            if (tokenizer.sval.compareTo("byte") == 0) {
              data_type = FieldAttributes.BYTE_TYPE;
            } else if (tokenizer.sval.compareTo("float") == 0) {
              data_type = FieldAttributes.FLOAT_TYPE;
            } else if (tokenizer.sval.compareTo("double") == 0) {
              data_type = FieldAttributes.DOUBLE_TYPE;
            } else if  (tokenizer.sval.compareTo("integer") == 0) {
              data_type = FieldAttributes.INT_TYPE;
            } else if  (tokenizer.sval.startsWith("xdr_")) {
              // The xdr_ variants switch bdformat to MBF byte order with fixed sizes: 4 for int
              // and float, 8 for double. The updated format is then handed back to the reader so
              // later reads use it.
              bdformat.setMBFByteOrder();
              if (tokenizer.sval.compareTo("xdr_float") == 0) {
                data_type = FieldAttributes.FLOAT_TYPE;
                bdformat.setFloatSize(4);
              } else if (tokenizer.sval.compareTo("xdr_double") == 0) {
                data_type = FieldAttributes.DOUBLE_TYPE;
                bdformat.setDoubleSize(8);
              } else if (tokenizer.sval.compareTo("xdr_integer") == 0) {
                data_type = FieldAttributes.INT_TYPE;
                bdformat.setIntSize(4);
              } else throw new IllegalArgumentException(syntaxError);
              reader.setBinaryDataFormat(bdformat);
            } else {
              throw new IllegalArgumentException(syntaxError);
            }
          } else {
            throw new IllegalArgumentException(syntaxError);
          }
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else if (token.compareTo("field") == 0) {
        try {
          if (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
            tokenizer.sval = tokenizer.sval.toLowerCase();
            if (tokenizer.sval.compareTo("uniform") == 0) {
              field_type = REGULAR;
            } else if (tokenizer.sval.compareTo("rectilinear") == 0) {
              field_type = IRREGULAR;
            } else {
              // Any other field kind fails with unsupportedError rather than syntaxError.
              throw new IllegalArgumentException(unsupportedError);
            }
          } else {
            throw new IllegalArgumentException(syntaxError);
          }
          while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) { }
        } catch (IOException exception) {
          throw new IllegalArgumentException(syntaxError);
        }
      } else {
        throw new IllegalArgumentException(syntaxError);
      }
      }
    /**
     * Reads the per-axis site coordinates stored after the data block and turns them into spacings
     * between neighbouring sites, with grid dimension 0 first.
     */
    private double[] getSpacing () throws IllegalArgumentException
      {
      int len = 0;
      for (int index = 0; index < ndim; index++) len += dims[index];
      // Coordinates begin right after elemCount elements. With headerOffset 200 and 24 elements of
      // 4 bytes, they start at byte 296.
      long sl_fpos = headerOffset + (long) elemCount * elementAttributes.getSize();
      float[] fspaces = new float[len];
      try {
        reader.seek(sl_fpos);
        // All len values are read as floats through the reader's binary format; a file that ends
        // early is a syntax error.
        reader.readFloats(fspaces, len);
      }
      catch (EOFException exception) {
        throw new IllegalArgumentException(syntaxError);
      }
      catch (IOException exception) {
        throw new IllegalArgumentException(syntaxError);
      }
      // The coordinate blocks run dim1 first, which is the last grid dimension.
      int spindex = 0;
      // Each axis of n sites gives n-1 spacings. For dims {2,3}, the floats are f0..f2 for grid
      // dimension 1, then f3 and f4 for grid dimension 0. The loop yields f4-f3, then f1-f0 and
      // f2-f1.
      spacings = new double[len-ndim];
      for (int dindex = 0; dindex < ndim; dindex++) {
        int fsindex = 0;
        // fsindex starts at the summed sizes of the higher grid dimensions, whose blocks precede
        // this axis in the file.
        for (int index = dindex + 1; index < ndim; index++) fsindex += dims[index];
        for (int eindex = 0; eindex < dims[dindex] - 1; eindex++) {
          spacings[spindex] = fspaces[fsindex+1] - fspaces[fsindex];
          spindex++;
          fsindex++;
          }
        }
      return spacings;
      }
    /**
     * Only one data set exists. Each per-set query below answers index 0 and returns null or 0 for
     * any other index.
     */
    public int getDataSetCount ()
      {
      return 1;
      }
    public HashMap getProperties (int dataSetIndex)
      {
      if (dataSetIndex != 0) return null;
      return properties;
      }
    public long getElementCount (int dataSetIndex)
      {
      if (dataSetIndex != 0) return 0;
      // Recomputed as a long here, unlike the int elemCount.
      long count = 1;
      for (int index = 0; index < ndim; index++) {
        count *= dims[index];
      }
      return count;
      }
    public ElementAttributes getElementAttributes (int dataSetIndex)
      {
      if (dataSetIndex != 0) return null;
      return elementAttributes;
      }
    public MeshAttributes getMeshAttributes (int dataSetIndex)
      {
      if (dataSetIndex != 0) return null;
      return meshAttributes;
      }
    /**
     * Copies elementCount elements starting at startElementIndex into bytes, converting each value
     * from the file's binary format to the host layout. A data_type matching none of the cases
     * reads nothing after the seek.
     */
    public void read (int dataSetIndex, long startElementIndex, int elementCount, byte[] bytes) throws IOException, EOFException
      {
      if (dataSetIndex != 0) return;
      // Elements lie back to back from headerOffset, each fileElementSize bytes long.
      long position = (startElementIndex * fileElementSize) + headerOffset;
      reader.seek(position);
      byte[] b;
      int size = 0;
      int index;
      int byte_index = 0;
      int buffer_index = 0;
      switch (data_type) {
        case FieldAttributes.BYTE_TYPE:
          // Byte values need no conversion and go straight into the caller's buffer.
          reader.readFully(bytes, 0, elementCount * veclen);
          break;
        case FieldAttributes.INT_TYPE:
          // The file block is read whole. Each value is then decoded by bdformat at its file width
          // and stored at its host width, so byte_index and buffer_index advance separately.
          size =  elementCount * veclen * bdformat.getIntSize();
          b = new byte[size];
          reader.readFully(b, 0, size);
          for (index = 0; index < elementCount * veclen; index++) {
            int value = bdformat.intValue(b, byte_index);
            byte_index += bdformat.getIntSize();
            Host.copyInt(value, bytes, buffer_index);
            buffer_index += Host.getStorageSize(2);
          }
          b = null;
          break;
        case FieldAttributes.FLOAT_TYPE:
          size =  elementCount * veclen * bdformat.getFloatSize();
          b = new byte[size];
          reader.readFully(b, 0, size);
          for (index = 0; index < elementCount * veclen; index++) {
            float value = bdformat.floatValue(b, byte_index);
            byte_index += bdformat.getFloatSize();
            Host.copyFloat(value, bytes, buffer_index);
            buffer_index += Host.getStorageSize(5);
          }
          b = null;
          break;
        case FieldAttributes.DOUBLE_TYPE:
          size =  elementCount * veclen * bdformat.getDoubleSize();
          b = new byte[size];
          reader.readFully(b, 0, size);
          for (index = 0; index < elementCount * veclen; index++) {
            double value = bdformat.doubleValue(b, byte_index);
            byte_index += bdformat.getDoubleSize();
            Host.copyDouble(value, bytes, buffer_index);
            buffer_index += Host.getStorageSize(6);
          }
          b = null;
          break;
      }
      }
    }  // AVSFormatDecoder

  /**
   *
   * The AVSFormatEncoder class represents the format encoder for the AVS file format
   *
   */

  private final class AVSFormatEncoder extends MeshFormatEncoder
    {
    /**
     * Incremented once by each encode call.
     */
    private int dataSetCount = 0;
    private BinaryRandomAccessFile writer = null;
    private BinaryDataFormat bdformat = null;

    private AVSFormatEncoder (AVSFormat format, File file) throws IllegalArgumentException, FileNotFoundException
      {
      super(format, new AVSFormatAttributes(), file);
      try {
        // An existing file is deleted before opening, so writing starts from an empty file.
        if (file.exists()) {
          file.delete();
        }
        writer = new BinaryRandomAccessFile(file, "rw");
      } catch (FileNotFoundException exception) {
        throw exception;
      } catch (IOException exception) {
        throw new FileNotFoundException(file.getName());
      }
      bdformat = new BinaryDataFormat();
      writer.setBinaryDataFormat(bdformat);
      }
    /**
     * Closes the writer if it is still open and drops its format.
     */
    protected final void finalize ()
      {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException exception) { }
        writer = null;
      }
      bdformat = null;
      attributes = null;
      super.finalize();
      }
    public final int getDataSetCount ()
      {
      return dataSetCount;
      }

    /**
     * Each call writes a complete AVS image at the writer's current position: header, two
     * END_HEADER bytes, element data, coordinates when the layout is irregular, and a closing
     * newline.
     */
    public void encode (Object datum) throws IllegalArgumentException, IOException
      {
      if (writer == null) {
        throw new IOException(closedError);
      }
      // canEncode guards the cast below and ensures every field shares the type named on the data
      // line.
      if (format.canEncode(datum) == false) {
        throw new IllegalArgumentException(cannotEncodeError);
      }
      StructuredMesh descriptor = (StructuredMesh) datum;
      StructuredMeshAttributes meshAttributes = descriptor.getMeshAttributes();
      ElementAttributes elementAttributes = descriptor.getElementAttributes();
      CacheAttributes cacheAttributes = descriptor.getCacheAttributes();
      writer.writeBytes("# AVS\n");
      writer.writeBytes("# Created by OBRANEX VisTools\n");
      int gridDimensionCount = meshAttributes.getGridDimensionCount();
      writer.writeBytes("ndim = " + gridDimensionCount + "\n");
      int dim;
      for ( dim = 0; dim < gridDimensionCount; dim++) {
        // Dimension lines count from the last grid dimension: with three dimensions, dim1 takes
        // grid dimension 2, matching the decoder's ndim-N index.
        writer.writeBytes("dim" + (dim+1) + " = " + meshAttributes.getGridDimensionAttributes(gridDimensionCount-1-dim).getSize() + "\n");
      }
      writer.writeBytes("nspace = " + meshAttributes.getMeshDimensionCount() + "\n");
      writer.writeBytes("veclen = " + elementAttributes.getFieldCount() + "\n");
      writer.writeBytes("labels =");
      for ( dim = 0; dim < elementAttributes.getFieldCount(); dim++) {
        writer.writeBytes(" " + elementAttributes.getFieldAttributes(dim).getName());
      }
      this.writer.write('\n');
      int type = elementAttributes.getFieldAttributes(0).getType();
      // Integers are spelled "integer", the word the decoder expects; other types use the field's
      // type name.
      if (type == FieldAttributes.INT_TYPE) {
        writer.writeBytes("data = integer\n");
      } else {
        writer.writeBytes("data = " + elementAttributes.getFieldAttributes(0).getTypeName(type) + "\n");
      }
      if (meshAttributes.getMeshLayout() instanceof IrregularMeshLayout) {
        writer.writeBytes("field = rectilinear\n");
      } else {
        writer.writeBytes("field = uniform\n");
      }
      // The decoder stops at the first of these bytes and skips the second.
      this.writer.write(END_HEADER);
      this.writer.write(END_HEADER);
      // Elements are copied one cache page at a time into a buffer reused for every page.
      int datumCount = cacheAttributes.getCurrentPageElementCount();
      int fieldCount = elementAttributes.getFieldCount();
      Element element = new Element(elementAttributes);
      PagedArray elementData = descriptor.getElementData();
      long elementCount = elementData.getElementCount();
      int pageCount = cacheAttributes.getDataSetPageCount();
      int p = 0;
      switch (type) {
        case FieldAttributes.BYTE_TYPE:
          byte[] bytes = new byte[datumCount * fieldCount];
          for (long pindex = 0; pindex < pageCount; pindex++) {
            long index = pindex * datumCount;
            // The last page may be short. With 10 elements, 4 per page and 3 pages, pages start at
            // 0, 4 and 8, and the last holds 10-8 = 2.
            int numberInPage = ((index + datumCount) < elementCount) ? datumCount : (int) (elementCount - index);
            p = 0;
            for (dim = 0; dim < numberInPage; dim++) {
              elementData.get(index++, element);
              // Values are interleaved by element: all fields of one element, then those of the
              // next.
              for (int x = 0;  x < fieldCount; x++) bytes[p++] = element.getByte(x);
            }
            this.writer.write(bytes, 0, p);
          }
          bytes = null;
          break;
        case FieldAttributes.INT_TYPE:
          int[] integers;
          integers = new int[datumCount * fieldCount];
          for (long pindex = 0; pindex < pageCount; pindex++) {
            long index = pindex * datumCount;
            int numberInPage = ((index + datumCount) < elementCount) ? datumCount : (int) (elementCount - index);
            p = 0;
            for (int kdex = 0; kdex < numberInPage; kdex++) {
              elementData.get(index++, element);
              for (dim = 0;  dim < fieldCount; dim++) integers[p++] = element.getInt(dim);
            }
            // Only the first p values are written, so a short last page emits no leftover values
            // from the page before.
            this.writer.writeInts(integers, p);
          }
          integers = null;
          break;
        case FieldAttributes.FLOAT_TYPE:
          float[] floats;
          floats = new float[datumCount * fieldCount];
          for (long pindex = 0; pindex < pageCount; pindex++) {
            long index = pindex * datumCount;
            int numberInPage = ((index + datumCount) < elementCount) ? datumCount : (int) (elementCount - index);
            p = 0;
            for (int kdex = 0; kdex < numberInPage; kdex++) {
              elementData.get(index++, element);
              for (dim = 0;  dim < fieldCount; dim++) floats[p++] = element.getFloat(dim);
            }
            this.writer.writeFloats(floats, p);
          }
          floats = null;
          break;
        case FieldAttributes.DOUBLE_TYPE:
          double[] doubles = new double[datumCount * fieldCount];
          for (long pindex = 0; pindex < pageCount; pindex++) {
            long index = pindex * datumCount;
            int numberInPage = ((index + datumCount) < elementCount) ? datumCount : (int) (elementCount - index);
            p = 0;
            for (int kdex = 0; kdex < numberInPage; kdex++) {
              elementData.get(index++, element);
              for (dim = 0;  dim < fieldCount; dim++) doubles[p++] = element.getDouble(dim);
            }
            this.writer.writeDoubles(doubles, p);
          }
          doubles = null;
          break;
      }
      if (meshAttributes.getMeshLayout() instanceof IrregularMeshLayout) {
        // Site coordinates per axis, dim1 first, from 0 by the running sum of the spacings.
        for (dim = gridDimensionCount-1; dim >= 0; dim--) {
          // Coordinates are running sums starting from 0. Spacings 0.5, 0.5, 1.0 give 0, 0.5, 1.0,
          // so the last spacing never reaches the file.
          int size = meshAttributes.getGridDimensionAttributes(dim).getSize();
          double[] spacing = new double[size];
          ((IrregularMeshLayout) meshAttributes.getMeshLayout()).getSpacing(dim, spacing);
          float[] coordinates = new float[size];
          double coordinate = 0.0;
          for (int index = 0; index < size; index++) {
            coordinates[index] = (float) coordinate;
            coordinate += spacing[index];
          }
          // Written as floats, which the decoder's getSpacing reads back with readFloats.
          this.writer.writeFloats(coordinates, size);
        }
      }
      this.writer.write('\n');
      // Counts this call as one more data set written.
      dataSetCount++;
      }
    }  // AVSFormatEncoder
  }  // AVSFormat
