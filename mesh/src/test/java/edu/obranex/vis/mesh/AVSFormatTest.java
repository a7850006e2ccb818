/*
 * Round-trips structured meshes through the AVS field format and reads hand-written AVS files,
 * checking grid sizes, field labels, rectilinear spacings and element values. The roundTrip helper
 * writes a mesh to a temporary ".fld" file with an encoder chosen from the path, then decodes data
 * set 0 as a new mesh. Hand-written files are built with BinaryRandomAccessFile: text header
 * lines, two form feeds, then the binary values.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.obranex.vis.io.BinaryRandomAccessFile;

import java.io.File;

import org.junit.Test;

public class AVSFormatTest {

  /**
   * Names the dimensions d0, d1, ... and gives them the listed sizes in order.
   */
  private static StructuredMeshAttributes grid(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("d" + i, sizes[i]);
    return new StructuredMeshAttributes(grid);
  }

  /**
   * The encoder must report exactly one data set, and the decoder, given only the file, must
   * recognise it as AVS by itself.
   */
  private static StructuredMesh roundTrip(StructuredMesh mesh) throws Exception {
    File file = File.createTempFile("avs", ".fld");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder(file.getPath());
    encoder.encode(mesh);
    assertEquals(1, encoder.getDataSetCount());
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertEquals("AVS", decoder.getFormat().getFormatAttributes().getName());
    return new StructuredMesh(decoder, 0);
  }

  @Test
  public void uniformMeshKeepsItsAxesLabelsAndValues() throws Exception {
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("Density", FieldAttributes.INT_TYPE),
      new FieldAttributes("count", FieldAttributes.INT_TYPE)}), grid(4, 3, 2));
    Element element = new Element(mesh);
    int[] site = new int[3];
    for (site[0] = 0; site[0] < 4; site[0]++)
      for (site[1] = 0; site[1] < 3; site[1]++)
        for (site[2] = 0; site[2] < 2; site[2]++) {
          // Field 0 spells the site as a three-digit number, e.g. site (3, 2, 1) holds 321, so any
          // reordering of axes on read shows up as a wrong value; field 1 is negative or zero,
          // checking that the sign survives.
          element.setInt(0, 100 * site[0] + 10 * site[1] + site[2]);
          element.setInt(1, -site[0]);
          mesh.set(site, element);
        }
    StructuredMesh read = roundTrip(mesh);
    StructuredMeshAttributes attributes = read.getMeshAttributes();
    // A file written by this encoder reads back with its dimensions in the same order, unlike the
    // hand-written file below.
    assertEquals(4, attributes.getGridDimensionAttributes(0).getSize());
    assertEquals(3, attributes.getGridDimensionAttributes(1).getSize());
    assertEquals(2, attributes.getGridDimensionAttributes(2).getSize());
    assertEquals("Density", read.getElementAttributes().getFieldAttributes(0).getName());
    assertEquals("count", read.getElementAttributes().getFieldAttributes(1).getName());
    for (site[0] = 0; site[0] < 4; site[0]++)
      for (site[1] = 0; site[1] < 3; site[1]++)
        for (site[2] = 0; site[2] < 2; site[2]++) {
          read.get(site, element);
          assertEquals(100 * site[0] + 10 * site[1] + site[2], element.getInt(0));
          assertEquals(-site[0], element.getInt(1));
        }
  }

  @Test
  public void rectilinearMeshKeepsItsSpacings() throws Exception {
    StructuredMeshAttributes attributes = grid(3, 4);
    // The result is not kept because the layout installs itself on the attributes; the five
    // spacings split by size, two for dimension 0 (3 sites) and three for dimension 1 (4 sites).
    new IrregularMeshLayout(attributes, new double[] {0.5, 2, 1, 0.25, 3});
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.FLOAT_TYPE)}), attributes);
    Element element = new Element(mesh);
    for (long i = 0; i < 12; i++) {
      element.setFloat(0, i * 1.5f);
      mesh.getElementData().set(i, element);
    }
    StructuredMesh read = roundTrip(mesh);
    IrregularMeshLayout layout = (IrregularMeshLayout) read.getMeshAttributes().getMeshLayout();
    // getSpacing fills only size - 1 entries, so for the 3-site dimension the third slot keeps its
    // initial 0.
    double[] spacing = new double[3];
    layout.getSpacing(0, spacing);
    assertArrayEquals(new double[] {0.5, 2, 0}, spacing, 1e-6);
    layout.getSpacing(1, spacing);
    assertArrayEquals(new double[] {1, 0.25, 3}, spacing, 1e-6);
    for (long i = 0; i < 12; i++) {
      read.getElementData().get(i, element);
      assertEquals(i * 1.5f, element.getFloat(0), 0f);
    }
  }

  @Test
  public void readsAHandWrittenRectilinearXdrFileWithALongHeader() throws Exception {
    File file = File.createTempFile("hand", ".fld");
    file.deleteOnExit();
    BinaryRandomAccessFile out = new BinaryRandomAccessFile(file, "rw");
    StringBuilder comment = new StringBuilder("# ");
    // A comment line of more than 2500 characters makes the header far longer than its other
    // lines, and the decoder must still skip it.
    for (int i = 0; i < 2500; i++) comment.append('c');
    out.writeBytes("# AVS field file\n" + comment + "\nndim = 3\ndim1 = 4\ndim2 = 3\ndim3 = 2\n"
                   + "nspace = 3\nveclen = 1\nlabels = Temperature\ndata = xdr_float\n"
                   + "field = rectilinear\n\f\f");
    // One value per site of the 4 x 3 x 2 grid, each equal to its position in the file; the nine
    // floats after them are the coordinates of dim1, dim2 and dim3 in turn (4 + 3 + 2).
    for (int i = 0; i < 24; i++) out.writeFloat(i);
    out.writeFloats(new float[] {0, 1, 3, 7, 0, 0.5f, 1, 10, 12}, 9);
    out.close();

    StructuredMesh read = new StructuredMesh(FormatCatalog.createDecoder(file), 0);
    StructuredMeshAttributes attributes = read.getMeshAttributes();
    // The file's dim1 becomes dimension 2 and dim3 becomes dimension 0, so the decoder reverses
    // the axis order.
    assertEquals(2, attributes.getGridDimensionAttributes(0).getSize());
    assertEquals(4, attributes.getGridDimensionAttributes(2).getSize());
    assertEquals("Temperature", read.getElementAttributes().getFieldAttributes(0).getName());
    IrregularMeshLayout layout = (IrregularMeshLayout) attributes.getMeshLayout();
    double[] spacing = new double[3];
    layout.getSpacing(2, spacing);
    // The dim1 coordinates 0, 1, 3, 7 give the spacings 1, 2, 4.
    assertArrayEquals(new double[] {1, 2, 4}, spacing, 0.0);
    layout.getSpacing(1, spacing);
    // The dim2 coordinates 0, 0.5, 1 give only two spacings; the third slot still holds 4 from the
    // previous call.
    assertArrayEquals(new double[] {0.5, 0.5, 4}, spacing, 0.0);
    layout.getSpacing(0, spacing);
    assertEquals(2.0, spacing[0], 0.0);
    Element element = new Element(read);
    // With the axes reversed, site {1, 2, 3} is dim3 = 1, dim2 = 2, dim1 = 3, and with dim1
    // varying fastest in the file its value is 3 + 4 * (2 + 3 * 1) = 23.
    read.get(new int[] {1, 2, 3}, element);
    assertEquals(23f, element.getFloat(0), 0f);
  }

  /**
   * Neither header has a newline before the form feeds, and the second ends in a comment line; the
   * timeout turns a header reader that never stops into a failure.
   */
  @Test(timeout = 10000)
  public void headersEndingWithoutANewlineOrWithACommentRead() throws Exception {
    for (String end : new String[] {"field = uniform\f\f", "field = uniform\n# last\f\f"}) {
      File file = File.createTempFile("end", ".fld");
      file.deleteOnExit();
      BinaryRandomAccessFile out = new BinaryRandomAccessFile(file, "rw");
      out.writeBytes("# AVS field file\nndim = 1\ndim1 = 3\nnspace = 1\nveclen = 1\ndata = xdr_integer\n" + end);
      out.writeInts(new int[] {4, 5, 6}, 3);
      out.close();
      StructuredMesh read = new StructuredMesh(FormatCatalog.createDecoder(file), 0);
      Element element = new Element(read);
      // The last of the three ints written must come back at site 2.
      read.get(new int[] {2}, element);
      assertEquals(6, element.getInt(0));
    }
  }
}
