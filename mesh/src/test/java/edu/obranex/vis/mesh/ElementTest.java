/*
 * Checks that Element setters convert values into each field's stored type, using elements built
 * straight from ElementAttributes with no mesh behind them.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ElementTest {

  @Test
  public void floatingSettersStoreEveryFieldType() {
    // Runs through each type constant from BYTE_TYPE to DOUBLE_TYPE; 100 and 120 fit even a signed
    // byte, so every type must store them exactly, and the untouched byte field 0 must stay 0.
    for (int type = FieldAttributes.BYTE_TYPE; type <= FieldAttributes.DOUBLE_TYPE; type++) {
      Element element = new Element(new ElementAttributes(new FieldAttributes[] {
        new FieldAttributes("a", FieldAttributes.BYTE_TYPE), new FieldAttributes("v", type)}));
      element.setFloat(1, 100f);
      assertEquals(FieldAttributes.getTypeName(type), 100f, element.getFloat(1), 0f);
      element.setDouble(1, 120.0);
      assertEquals(FieldAttributes.getTypeName(type), 120.0, element.getDouble(1), 0.0);
      assertEquals(0, element.getByte(0));
    }
  }

  @Test
  public void integerSettersNarrowAndConvert() {
    Element element = new Element(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("s", FieldAttributes.SHORT_TYPE),
      new FieldAttributes("u", FieldAttributes.UINT_TYPE),
      new FieldAttributes("f", FieldAttributes.FLOAT_TYPE)}));
    // A short keeps the low 16 bits: 70000 - 65536 = 4464.
    element.setInt(0, 70000);
    assertEquals(4464, element.getInt(0));
    // -1 stored in an unsigned int reads back through getUnsignedInt as 4294967295.
    element.setInt(1, -1);
    assertEquals(0xFFFFFFFFL, element.getUnsignedInt(1));
    element.setLong(2, 3);
    assertEquals(3.0, element.getDouble(2), 0.0);
  }
}
