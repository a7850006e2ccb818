package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChunkedStorageLayoutTest {

  @Test
  public void unequalChunksInAnotherOrderMapEverySiteOnce() {
    int[] sizes = {5, 7, 6};
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", sizes[0]), new GridDimensionAttributes("y", sizes[1]),
      new GridDimensionAttributes("z", sizes[2])});
    ChunkedStorageLayout layout = new ChunkedStorageLayout(attributes, new int[] {2, 4, 3});
    layout.setGridDimensionOrder(new int[] {2, 0, 1});
    attributes.setStorageLayout(layout);
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("id", FieldAttributes.INT_TYPE)}), attributes);
    Element element = new Element(mesh);
    boolean[] used = new boolean[5 * 7 * 6];
    int[] site = new int[3], back = new int[3];
    for (int id = 0; id < used.length; id++) {
      site[0] = id / 42; site[1] = id / 6 % 7; site[2] = id % 6;
      long index = layout.getStorageIndex(site);
      assertFalse("storage index " + index + " used twice", used[(int) index]);
      used[(int) index] = true;
      layout.getGridIndex(index, back);
      assertArrayEquals(site, back);
      element.setInt(0, id);
      mesh.set(site, element);
    }
    for (int id = 0; id < used.length; id++) {
      site[0] = id / 42; site[1] = id / 6 % 7; site[2] = id % 6;
      mesh.get(site, element);
      assertEquals(id, element.getInt(0));
    }
  }
}
