package edu.obranex.vis.mesh;

import edu.obranex.vis.io.BinaryRandomAccessFile;
import edu.obranex.vis.lang.BinaryDataFormat;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 *
 * The VOLFormat class represents this library's own plain volume file format: one structured
 * mesh with a regular layout per file. After the text "# VOL" and a newline, in a default
 * BinaryDataFormat: the grid dimension count, then per grid dimension its name and size; the
 * mesh dimension count, then per mesh dimension its name and spacing; the field count, then per
 * field its name and type; then every element's bytes in storage order, as the mesh holds them.
 *
 */
public final class VOLFormat extends Format
  {
  /**
   * The magic text is ASCII, so MAGIC.length() is also the number of bytes read back and compared.
   */
  private final static String MAGIC = "# VOL\n";

  private final static String syntaxError = "The input file doesn't appear to be in the VOL volume format";

  private final static String closedError = "The format encoder has been asked to write to a closed file";

  /*
  * Reusable exception strings
  */
  private final static String cannotEncodeError = "Cannot encode object of this type";

  /**
   *
   * Creates a new instance of a VOLFormat object
   *
   * @see Format
   *
   */

  public VOLFormat ()
    {
    super();
    this.attributes = new VOLFormatAttributes();
    }
  /**
   *
   * Tests whether the this format can encode the specified object: a structured mesh with a
   * regular mesh layout whose storage layout is not chunked and keeps the default order
   *
   * @return  true if the format can encode the specified object
   *
   * @param object  the object to be tested for encodability
   *
   */
  public boolean canEncode (Object object)
    {
    // Every check must pass. The encoder casts to RegularMeshLayout and copies raw page bytes in
    // element index order, which needs a default, unchunked storage layout.
    if (!(object instanceof StructuredMesh)) return false;
    StructuredMeshAttributes meshAttributes = ((StructuredMesh) object).getMeshAttributes();
    if (!(meshAttributes.getMeshLayout() instanceof RegularMeshLayout)) return false;
    if (!meshAttributes.getStorageLayout().hasDefaultOrder()) return false;
    return !(meshAttributes.getStorageLayout() instanceof ChunkedStorageLayout);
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
   */
  public boolean canDecode (File file) throws FileNotFoundException
    {
    if (file == null) return false;
    if (super.canDecode(file) == false) return false;
    BinaryRandomAccessFile reader = null;
    try {
      reader = new BinaryRandomAccessFile(file, "r");
    } catch (IOException exception) {
      return false;
    }
    // A file shorter than the magic makes readFully fail, and the file is rejected.
    byte[] bytes = new byte[MAGIC.length()];
    try {
      reader.readFully(bytes);
    } catch (IOException exception) {
      bytes = null;
    }
    try {
      reader.close();
    } catch (IOException exception) { }
    // The reader is closed before the comparison, whatever the read did.
    return bytes != null && new String(bytes).compareTo(MAGIC) == 0;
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
   */
  public FormatEncoder createEncoder (File file) throws FileNotFoundException
    {
    return new VOLFormatEncoder(this, file);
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
    return new VOLFormatDecoder(this, file);
    }

  /**
   *
   * The VOLFormatDecoder class represents the format decoder for the VOL file format
   *
   */

  private final class VOLFormatDecoder extends MeshFormatDecoder
    {
    private HashMap properties = null;
    private BinaryRandomAccessFile reader = null;
    private long headerOffset = 0;
    private int elementSize = 0;

    private ElementAttributes elementAttributes = null;
    private StructuredMeshAttributes meshAttributes = null;

    private VOLFormatDecoder (VOLFormat format, File file) throws IllegalArgumentException, FileNotFoundException
      {
      // The superclass is set up before the file is opened. Any open failure is reported as
      // FileNotFoundException.
      super(format, new VOLFormatAttributes(), file);
      try {
        reader = new BinaryRandomAccessFile(file, "r");
      } catch (IOException exception) {
        throw new FileNotFoundException(file.getName());
      }
      // Both the decoder and the encoder use a default BinaryDataFormat. Changing one without the
      // other misreads every number after the magic.
      reader.setBinaryDataFormat(new BinaryDataFormat());
      try {
        byte[] magic = new byte[MAGIC.length()];
        reader.readFully(magic);
        if (new String(magic).compareTo(MAGIC) != 0) {
          throw new IllegalArgumentException(syntaxError);
        }
        // The counts come straight from the file. A negative count throws
        // NegativeArraySizeException, which the RuntimeException catch below turns into the syntax
        // error.
        GridDimensionAttributes[] gda = new GridDimensionAttributes[reader.readInt()];
        for (int index = 0; index < gda.length; index++) {
          String name = reader.readUTF();
          gda[index] = new GridDimensionAttributes(name, reader.readInt());
        }
        MeshDimensionAttributes[] mda = new MeshDimensionAttributes[reader.readInt()];
        double[] spacings = new double[mda.length];
        for (int index = 0; index < mda.length; index++) {
          mda[index] = new MeshDimensionAttributes(reader.readUTF());
          spacings[index] = reader.readDouble();
        }
        FieldAttributes[] fieldAttributes = new FieldAttributes[reader.readInt()];
        for (int index = 0; index < fieldAttributes.length; index++) {
          String name = reader.readUTF();
          fieldAttributes[index] = new FieldAttributes(name, reader.readInt());
        }
        // Element data starts right after the field table, so this position is the base of every
        // read.
        headerOffset = reader.getFilePointer();
        elementAttributes = new ElementAttributes(fieldAttributes);
        meshAttributes = new StructuredMeshAttributes(mda, gda);
        MeshInterpolator interpolator = new NearestMeshInterpolator(meshAttributes);
        StorageLayout storageLayout = new StorageLayout(meshAttributes);
        RegularMeshLayout meshLayout = new RegularMeshLayout(meshAttributes);
        // A dimension of one site has the spacing 0, which a layout refuses: it keeps the default.
        for (int index = 0; index < gda.length; index++) {
          if (spacings[index] != 0.0) meshLayout.setSpacing(index, spacings[index]);
        }
        meshAttributes.setMeshInterpolator(interpolator);
        meshAttributes.setMeshLayout(meshLayout);
        meshAttributes.setStorageLayout(storageLayout);
      } catch (IOException | RuntimeException exception) {
        try {
          reader.close();
        } catch (IOException exception1) { }
        throw new IllegalArgumentException(syntaxError);
      }
      // This is the number of bytes per element. Every read offset and length is a multiple of it.
      elementSize = elementAttributes.getSize();
      properties = new HashMap();
      }
    protected void finalize ()
      {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException exception) { }
        reader = null;
      }
      attributes = null;
      properties = null;
      elementAttributes = null;
      meshAttributes = null;
      super.finalize();
      }
    /**
     * A VOL file holds exactly one data set, so only index 0 gets an answer.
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
      return meshAttributes.getElementCount();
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
    public void read (int dataSetIndex, long startElementIndex, int elementCount, byte[] bytes) throws IOException, EOFException
      {
      if (dataSetIndex != 0) return;
      // For example, with 12-byte elements, element 100 starts 1200 bytes after the header. The
      // seek offset is a long, but elementCount * elementSize on the next line is an int, and
      // bytes must hold that many.
      reader.seek(headerOffset + startElementIndex * elementSize);
      reader.readFully(bytes, 0, elementCount * elementSize);
      }
    }  // VOLFormatDecoder

  /**
   *
   * The VOLFormatEncoder class represents the format encoder for the VOL file format
   *
   */

  private final class VOLFormatEncoder extends MeshFormatEncoder
    {
    private int dataSetCount = 0;
    private BinaryRandomAccessFile writer = null;

    private VOLFormatEncoder (VOLFormat format, File file) throws IllegalArgumentException, FileNotFoundException
      {
      super(format, new VOLFormatAttributes(), file);
      // Any existing file is deleted first, so a shorter output keeps no old trailing bytes.
      if (file.exists()) {
        file.delete();
      }
      writer = new BinaryRandomAccessFile(file, "rw");
      writer.setBinaryDataFormat(new BinaryDataFormat());
      }
    protected final void finalize ()
      {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException exception) { }
        writer = null;
      }
      attributes = null;
      super.finalize();
      }
    public final int getDataSetCount ()
      {
      return dataSetCount;
      }

    public void encode (Object datum) throws IllegalArgumentException, IOException
      {
      // writer becomes null only in finalize.
      if (writer == null) {
        throw new IOException(closedError);
      }
      if (format.canEncode(datum) == false) {
        throw new IllegalArgumentException(cannotEncodeError);
      }
      StructuredMesh descriptor = (StructuredMesh) datum;
      StructuredMeshAttributes meshAttributes = descriptor.getMeshAttributes();
      ElementAttributes elementAttributes = descriptor.getElementAttributes();
      RegularMeshLayout meshLayout = (RegularMeshLayout) meshAttributes.getMeshLayout();
      // The header fields are written in exactly the order the decoder reads them.
      writer.writeBytes(MAGIC);
      int count = meshAttributes.getGridDimensionCount();
      writer.writeInt(count);
      for (int index = 0; index < count; index++) {
        GridDimensionAttributes gridDimension = meshAttributes.getGridDimensionAttributes(index);
        writer.writeUTF(gridDimension.getName());
        writer.writeInt(gridDimension.getSize());
      }
      count = meshAttributes.getMeshDimensionCount();
      writer.writeInt(count);
      for (int index = 0; index < count; index++) {
        writer.writeUTF(meshAttributes.getMeshDimensionAttributes(index).getName());
        // The spacing is written even for a one-site dimension, where it is 0. The decoder then
        // keeps the layout's default spacing.
        writer.writeDouble(meshLayout.getSpacing(index));
      }
      count = elementAttributes.getFieldCount();
      writer.writeInt(count);
      for (int index = 0; index < count; index++) {
        writer.writeUTF(elementAttributes.getFieldAttributes(index).getName());
        writer.writeInt(elementAttributes.getFieldAttributes(index).getType());
      }
      PagedArray elementData = descriptor.getElementData();
      long elementCount = elementData.getElementCount();
      // One reusable buffer holds a page of elements.
      int datumCount = descriptor.getCacheAttributes().getCurrentPageElementCount();
      byte[] bytes = new byte[datumCount * elementAttributes.getSize()];
      for (long index = 0; index < elementCount; index += datumCount) {
        // The last page may be short. For example, 10 elements with 4 per page give 4, 4 and 2.
        int numberInPage = (int) Math.min(datumCount, elementCount - index);
        elementData.getRawBytes(index, numberInPage, bytes);
        writer.write(bytes, 0, numberInPage * elementAttributes.getSize());
      }
      // This counts encode calls. Each call appends a full header and data block.
      dataSetCount++;
      }
    }  // VOLFormatEncoder
  }  // VOLFormat
