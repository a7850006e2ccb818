/*
 * Writes a small mesh as VOL through FormatCatalog and reads it back, checking the grid and mesh
 * dimensions, the regular spacing, the field attributes and every element value. A second test
 * writes a file with a .vol name but other content and checks that the VOL format refuses it and
 * the catalog returns no decoder.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class VOLFormatTest {

  @Test
  public void meshRoundTripsThroughTheCatalog() throws Exception {
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", 4), new GridDimensionAttributes("y", 3),
      new GridDimensionAttributes("z", 2)});
    // The new layout is not stored in a variable; the spacing of 2.0 along y is checked later
    // through the read attributes' mesh layout.
    new RegularMeshLayout(attributes, new double[] {0.5, 2.0, 1.0});
    ElementAttributes fields = new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("count", FieldAttributes.INT_TYPE),
      new FieldAttributes("weight", FieldAttributes.DOUBLE_TYPE)});
    StructuredMesh mesh = new StructuredMesh(fields, attributes);
    Element element = new Element(mesh);
    int[] site = new int[3];
    for (int i = 0; i < 24; i++) {
      // Row-major site over 4 x 3 x 2, where 6 = 3 * 2; i = 23 gives {3, 2, 1}.
      site[0] = i / 6; site[1] = i / 2 % 3; site[2] = i % 2;
      // i - 5 runs from -5 to 18, so negative ints must also survive the round trip.
      element.setInt(0, i - 5);
      element.setDouble(1, i * 0.25);
      mesh.set(site, element);
    }
    File file = File.createTempFile("mesh", ".vol");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder("VOL", file);
    encoder.encode(mesh);
    assertEquals(1, encoder.getDataSetCount());

    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    // The decoder is chosen by FormatCatalog from the file, and must report itself as VOL.
    assertEquals("VOL", decoder.getFormat().getFormatAttributes().getName());
    StructuredMesh read = new StructuredMesh(decoder, 0);
    StructuredMeshAttributes readAttributes = read.getMeshAttributes();
    for (int d = 0; d < 3; d++) {
      assertEquals(attributes.getGridDimensionAttributes(d), readAttributes.getGridDimensionAttributes(d));
      assertEquals(attributes.getMeshDimensionAttributes(d), readAttributes.getMeshDimensionAttributes(d));
    }
    assertEquals(2.0, ((RegularMeshLayout) readAttributes.getMeshLayout()).getSpacing(1), 0.0);
    assertEquals(fields, read.getElementAttributes());
    Element other = new Element(read);
    for (int i = 0; i < 24; i++) {
      site[0] = i / 6; site[1] = i / 2 % 3; site[2] = i % 2;
      read.get(site, other);
      assertEquals(i - 5, other.getInt(0));
      // A delta of 0 is used because multiples of 0.25 are exact in binary.
      assertEquals(i * 0.25, other.getDouble(1), 0.0);
    }
  }

  @Test
  public void aVolFileWithoutTheTagIsNotDecoded() throws Exception {
    File file = File.createTempFile("plain", ".vol");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write("not a volume\n".getBytes("US-ASCII"));
    out.close();
    // The file holds only a plain text line, so the VOL check must fail and the catalog must
    // return null instead of a decoder.
    assertFalse(FormatCatalog.get("VOL").canDecode(file));
    assertNull(FormatCatalog.createDecoder(file));
  }
}
