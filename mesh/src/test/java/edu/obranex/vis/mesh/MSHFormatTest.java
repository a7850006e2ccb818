/*
 * Round-trips structured meshes through the MESH format, where one file holds several data sets
 * and later encoders append to it. fill gives every field of every element a value derived from
 * its storage index, and assertSameMesh compares the attribute text, fields, layout and storage
 * classes, chunk sizes, spacings and every element. One test writes a file by hand with 4-byte
 * longs and then appends to it with an ordinary encoder, after which both data sets must decode.
 * Other tests mix field types, cache settings and many single-mesh appends to one file.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import edu.obranex.vis.io.BinaryRandomAccessFile;
import edu.obranex.vis.lang.BinaryDataFormat;

import org.junit.Test;

public class MSHFormatTest {

  /**
   * Names the dimensions g0, g1, ... with the listed sizes.
   */
  private static GridDimensionAttributes[] grid(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("g" + i, sizes[i]);
    return grid;
  }

  /** Sets field f of element i to i * 7 + f, in storage order. */
  private static StructuredMesh fill(StructuredMesh mesh) {
    Element element = new Element(mesh);
    int fields = mesh.getElementAttributes().getFieldCount();
    for (long i = 0; i < mesh.getElementCount(); i++) {
      // setLong converts into each field's type; for example element 3, field 1 gets 3 * 7 + 1 =
      // 22.
      for (int f = 0; f < fields; f++) element.setLong(f, i * 7 + f);
      mesh.getElementData().set(i, element);
    }
    return mesh;
  }

  private static void assertSameMesh(StructuredMesh expected, StructuredMesh actual) {
    StructuredMeshAttributes a = expected.getMeshAttributes(), b = actual.getMeshAttributes();
    // The attribute text must match before the finer checks below.
    assertEquals(a.toString(), b.toString());
    assertEquals(expected.getElementAttributes(), actual.getElementAttributes());
    assertEquals(a.getMeshLayout().getClass(), b.getMeshLayout().getClass());
    assertEquals(a.getStorageLayout().getClass(), b.getStorageLayout().getClass());
    // Chunked storage must also keep its chunk size for each dimension.
    if (a.getStorageLayout() instanceof ChunkedStorageLayout) {
      int[] chunks = new int[a.getGridDimensionCount()], read = new int[chunks.length];
      ((ChunkedStorageLayout) a.getStorageLayout()).getChunkSize(chunks);
      ((ChunkedStorageLayout) b.getStorageLayout()).getChunkSize(read);
      assertArrayEquals(chunks, read);
    }
    if (a.getMeshLayout() instanceof IrregularMeshLayout) {
      for (int d = 0; d < a.getGridDimensionCount(); d++) {
        // A dimension of n sites has n - 1 spacings.
        double[] spacing = new double[a.getGridDimensionAttributes(d).getSize() - 1];
        double[] readSpacing = new double[spacing.length];
        ((IrregularMeshLayout) a.getMeshLayout()).getSpacing(d, spacing);
        ((IrregularMeshLayout) b.getMeshLayout()).getSpacing(d, readSpacing);
        assertArrayEquals(spacing, readSpacing, 0.0);
      }
    }
    Element x = new Element(expected), y = new Element(actual);
    int[] site = new int[a.getGridDimensionCount()];
    for (long i = 0; i < expected.getElementCount(); i++) {
      // Maps each storage index of the expected mesh to a site, so both meshes are read by site
      // even if the decoded one orders its storage differently.
      a.getStorageLayout().getGridIndex(i, site);
      expected.get(site, x);
      actual.get(site, y);
      assertEquals("element " + i, x, y);
    }
  }

  @Test
  public void dataSetsRoundTripAndAppend() throws Exception {
    // One field for each type number 0 to 8, so every field type is written and read.
    FieldAttributes[] all = new FieldAttributes[9];
    for (int t = 0; t < 9; t++) all[t] = new FieldAttributes("f" + t, t);
    StructuredMeshAttributes regular = new StructuredMeshAttributes(grid(4, 3, 1));
    // New attributes start with a regular layout; its first two dimensions get the spacings 0.5
    // and 2.
    RegularMeshLayout layout = (RegularMeshLayout) regular.getMeshLayout();
    layout.setSpacing(0, 0.5);
    layout.setSpacing(1, 2.0);
    StructuredMesh first = fill(new StructuredMesh(new ElementAttributes(all), regular));

    MeshDimensionAttributes[] space = {
      new MeshDimensionAttributes("x"), new MeshDimensionAttributes("y"), new MeshDimensionAttributes("z")};
    // Three mesh dimensions x, y, z over a two-dimensional grid.
    StructuredMeshAttributes irregular = new StructuredMeshAttributes(space, grid(5, 4));
    // Seven spacings: four for the 5-site dimension and three for the 4-site dimension.
    new IrregularMeshLayout(irregular, new double[] {0.5, 1, 2, 4, 3, 2, 1});
    // Chunks of 2 by 3 sites do not divide the 5 by 4 grid evenly, so partial chunks have to
    // round-trip as well.
    irregular.setStorageLayout(new ChunkedStorageLayout(irregular, new int[] {2, 3}));
    StructuredMesh second = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("density", FieldAttributes.FLOAT_TYPE),
      new FieldAttributes("count", FieldAttributes.INT_TYPE, 12)}), irregular));

    StructuredMesh third = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.DOUBLE_TYPE)}), new StructuredMeshAttributes(grid(3, 2))));

    File file = File.createTempFile("meshes", ".msh");
    file.deleteOnExit();
    // Two meshes through one encoder count as two data sets; the third goes through a fresh
    // encoder chosen from the path, and since the decoder then sees three, that encoder appended
    // rather than overwrote.
    FormatEncoder encoder = FormatCatalog.createEncoder("MESH", file);
    encoder.encode(first);
    encoder.encode(second);
    assertEquals(2, encoder.getDataSetCount());
    FormatCatalog.createEncoder(file.getPath()).encode(third);

    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertEquals("MESH", decoder.getFormat().getFormatAttributes().getName());
    assertEquals(3, decoder.getDataSetCount());
    assertSameMesh(first, new StructuredMesh(decoder, 0));
    assertSameMesh(second, new StructuredMesh(decoder, 1));
    assertSameMesh(third, new StructuredMesh(decoder, 2));
  }

  @Test
  public void oneEncoderWritesMeshesOfOtherTypesAndPageSizes() throws Exception {
    // The two meshes differ in field type and in the second CacheAttributes argument, yet share
    // one encoder.
    StructuredMesh doubles = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("d", FieldAttributes.DOUBLE_TYPE)}), new StructuredMeshAttributes(grid(5, 6)),
      new CacheAttributes(10000, 80)));
    StructuredMesh floats = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("f", FieldAttributes.FLOAT_TYPE)}), new StructuredMeshAttributes(grid(5, 6)),
      new CacheAttributes(10000, 40)));
    File file = File.createTempFile("pages", ".msh");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder("MESH", file);
    encoder.encode(doubles);
    encoder.encode(floats);
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertSameMesh(doubles, new StructuredMesh(decoder, 0));
    assertSameMesh(floats, new StructuredMesh(decoder, 1));
  }

  /**
   * Writes one tagged record: the tag, the byte count of what follows (index and name length as
   * two 4-byte ints, plus the name), the index, the name length and the name's bytes.
   */
  private static void named(BinaryRandomAccessFile out, int tag, int index, String name) throws Exception {
    out.writeInt(tag);
    out.writeInt(8 + name.length());
    out.writeInt(index);
    out.writeInt(name.length());
    out.writeBytes(name);
  }

  @Test
  public void handWrittenFileWithFourByteLongsDecodesAndTakesAnAppend() throws Exception {
    File file = File.createTempFile("longs", ".msh");
    file.deleteOnExit();
    BinaryDataFormat format = new BinaryDataFormat();
    // Longs in this file take 4 bytes, so the decoder and the later appender must both follow the
    // file's own format.
    format.setLongSize(4);
    BinaryRandomAccessFile out = new BinaryRandomAccessFile(file, "rw");
    out.setBinaryDataFormat(format);
    // The 19-byte magic text and the five 4-byte ints put this long at byte 39; it stays 0 until
    // the table position is known.
    out.writeBytes("OBRANEX_MESHV1.1MBF");
    for (int size : new int[] {2, 4, 4, 4, 8}) out.writeInt(size);
    out.writeLong(0);
    long header = out.getFilePointer();
    // The first of these ints is a placeholder, later overwritten with the header's length.
    for (int value : new int[] {0, 100, 4, 1, 200, 4, 2, 300, 4, 2, 400, 4, 2, 600, 0}) out.writeInt(value);
    named(out, 101, 0, "v");
    named(out, 102, 0, "float");
    for (int d = 0; d < 2; d++) {
      named(out, 201, d, "g" + d);
      named(out, 301, d, "m" + d);
      for (int value : new int[] {202, 8, d, 3 - d}) out.writeInt(value);
    }
    long data = out.getFilePointer();
    // Once the data start is known, the header length data - header is written back over the
    // placeholder.
    out.seek(header);
    out.writeInt((int) (data - header));
    out.seek(data);
    for (int i = 0; i < 6; i++) out.writeFloat(i * 1.5f);
    long table = out.getFilePointer();
    // The table lists one data set by the positions of its header and its data.
    out.writeInt(1);
    out.writeLong(header);
    out.writeLong(data);
    // Byte 39 is the long written after the magic text; it now points at the table.
    out.seek(39);
    out.writeLong(table);
    out.close();

    StructuredMesh appended = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("n", FieldAttributes.LONG_TYPE)}), new StructuredMeshAttributes(grid(2, 2))));
    // An encoder chosen from the path appends a mesh with a LONG field to the hand-written file.
    FormatCatalog.createEncoder(file.getPath()).encode(appended);
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertEquals(2, decoder.getDataSetCount());
    StructuredMesh mesh = new StructuredMesh(decoder, 0);
    Element element = new Element(mesh);
    for (int i = 0; i < 6; i++) {
      mesh.getElementData().get(i, element);
      assertEquals(i * 1.5f, element.getFloat(0), 0f);
    }
    assertSameMesh(appended, new StructuredMesh(decoder, 1));
  }

  @Test
  public void manyAppendsAllReadBack() throws Exception {
    File file = File.createTempFile("appends", ".mesh");
    file.deleteOnExit();
    StructuredMesh[] meshes = new StructuredMesh[14];
    for (int n = 0; n < meshes.length; n++) {
      meshes[n] = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
        new FieldAttributes("field" + n, FieldAttributes.SHORT_TYPE)}),
        new StructuredMeshAttributes(grid(2 + n % 3, 2))));
      // Each mesh gets its own encoder on the same file, so each one appends to what the earlier
      // encoders wrote; the first dimension's size cycles through 2, 3, 4.
      FormatCatalog.createEncoder("MESH", file).encode(meshes[n]);
    }
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertTrue(decoder != null);
    assertEquals(meshes.length, decoder.getDataSetCount());
    for (int n = 0; n < meshes.length; n++) assertSameMesh(meshes[n], new StructuredMesh(decoder, n));
  }
}
