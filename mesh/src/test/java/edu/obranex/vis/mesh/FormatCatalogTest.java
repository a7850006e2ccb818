/*
 * Tests FormatCatalog, a static registry that finds formats by name, by file extension and by
 * path, and asks them whether they can encode a mesh. Tests that change the registry restore it in
 * finally blocks, because that state is shared by every test in the run.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FormatCatalogTest {

  @Test
  public void findsEachFormatByNameAndByExtension() {
    // Each row is a format name followed by the extensions that format must claim.
    String[][] formats = {
      {"VOL", "vol", "volb", "volc", "vols"}, {"MESH", "msh", "mesh"}, {"AVS", "fld"}, {"VTM", "vtm"}};
    for (String[] entry : formats) {
      // Lookup by the lower-case name must succeed, and get also accepts a path, returning the
      // same instance as find.
      Format format = FormatCatalog.get(entry[0].toLowerCase());
      assertEquals(entry[0], format.getFormatAttributes().getName());
      for (int i = 1; i < entry.length; i++) {
        assertSame(format, FormatCatalog.find("data." + entry[i]));
        assertSame(format, FormatCatalog.get("data." + entry[i]));
      }
    }
    assertNull(FormatCatalog.get("data.txt"));
  }

  @Test
  public void formatsRefuseAStorageOrderTheirFilesCannotKeep() {
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.FLOAT_TYPE)}),
      new StructuredMeshAttributes(new GridDimensionAttributes[] {new GridDimensionAttributes("x", 3),
        new GridDimensionAttributes("y", 4), new GridDimensionAttributes("z", 5)}));
    String[] names = {"AVS", "MESH", "VTM", "VOL"};
    for (String name : names)
      assertTrue(name, FormatCatalog.get(name).canEncode(mesh));
    // Permuting the storage order of the grid dimensions to {2, 0, 1} must make every format
    // refuse the mesh it accepted above.
    mesh.getMeshAttributes().getStorageLayout().setGridDimensionOrder(new int[] {2, 0, 1});
    for (String name : names)
      assertFalse(name, FormatCatalog.get(name).canEncode(mesh));
  }

  @Test
  public void formatsCanBeRemovedAndAddedAgain() {
    Format vtm = FormatCatalog.get("VTM");
    // Removing by the lower-case name takes the format out of both name and extension lookup; the
    // finally block puts it back so later tests still find VTM.
    FormatCatalog.remove("vtm");
    try {
      assertNull(FormatCatalog.get("VTM"));
      assertNull(FormatCatalog.find("data.vtm"));
    } finally {
      FormatCatalog.add(vtm);
    }
    assertSame(vtm, FormatCatalog.find("data.vtm"));
  }

  @Test
  public void aFormatWithoutExtensionsOrCompressionsIsPassedOverAndCompares() {
    class Bare extends FormatAttributes {
      Bare() { super("BARE", "test"); }
      public Object clone() { return new Bare(); }
    }
    // The instance initializer sets the inherited attributes field, which is what the catalog
    // reads when the format is added.
    Format bare = new Format() {
      { attributes = new Bare(); }
      public boolean canEncode(Object object) { return false; }
      public FormatEncoder createEncoder(File file) { return null; }
      public FormatDecoder createDecoder(File file) { return null; }
    };
    FormatCatalog.add(bare);
    try {
      // The bare format has no extensions, so find must pass over it and still return null.
      assertNull(FormatCatalog.find("data.txt"));
    } finally {
      FormatCatalog.remove(bare);
    }
    // Two separate Bare instances must compare equal, so FormatAttributes equality goes by content
    // rather than identity.
    assertEquals(new Bare(), new Bare());
  }
}
