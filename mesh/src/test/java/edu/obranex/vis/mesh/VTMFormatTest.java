/*
 * Writes a 4 x 3 x 1 mesh as VTM and reads it back, covering a dimension of size one, a
 * non-default spacing and byte, short, long and float fields. Values are written and read by
 * linear element index, and the long field name must come back cut to ten characters.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class VTMFormatTest {

  @Test
  public void meshWithAFlatAxisAndALongNameRoundTrips() throws Exception {
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", 4), new GridDimensionAttributes("y", 3),
      new GridDimensionAttributes("z", 1)});
    ((RegularMeshLayout) attributes.getMeshLayout()).setSpacing(0, 2.5);
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("b", FieldAttributes.BYTE_TYPE),
      new FieldAttributes("s", FieldAttributes.SHORT_TYPE),
      new FieldAttributes("temperature", FieldAttributes.LONG_TYPE),
      new FieldAttributes("f", FieldAttributes.FLOAT_TYPE)}), attributes);
    Element element = new Element(mesh);
    // 12 = 4 * 3 * 1 elements. The index is a long to match the linear getElementData set and get
    // calls.
    for (long i = 0; i < 12; i++) {
      // Values run from -3 to 8, testing negative bytes.
      element.setByte(0, (byte) (i - 3));
      // The largest value, 11000, still fits in a short.
      element.setShort(1, (short) (i * 1000));
      element.setLong(2, -i * 100000);
      element.setFloat(3, i / 4f);
      mesh.getElementData().set(i, element);
    }
    File file = File.createTempFile("mesh", ".vtm");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder("VTM", file);
    encoder.encode(mesh);
    assertEquals(1, encoder.getDataSetCount());

    StructuredMesh read = new StructuredMesh(FormatCatalog.createDecoder(file), 0);
    StructuredMeshAttributes readAttributes = read.getMeshAttributes();
    assertEquals(4, readAttributes.getGridDimensionAttributes(0).getSize());
    assertEquals(1, readAttributes.getGridDimensionAttributes(2).getSize());
    assertEquals(2.5, ((RegularMeshLayout) readAttributes.getMeshLayout()).getSpacing(0), 0.0);
    // The name "temperature" has eleven characters; the file returns its first ten.
    assertEquals("temperatur", read.getElementAttributes().getFieldAttributes(2).getName());
    for (long i = 0; i < 12; i++) {
      read.getElementData().get(i, element);
      // The byte, short and long values are widened to long for comparison, so the sign of each
      // stored value must be kept.
      assertEquals(i - 3, element.getByte(0));
      assertEquals(i * 1000, element.getShort(1));
      assertEquals(-i * 100000, element.getLong(2));
      // Quarters are exact in float, so the delta is 0.
      assertEquals(i / 4f, element.getFloat(3), 0f);
    }
  }
}
