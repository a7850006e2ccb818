/*
 * Checks that storage layouts map a 5 x 7 x 6 grid onto storage indexes one to one and back. The
 * plain layout and a chunked layout with uneven chunks are each put through mapsEverySiteOnce
 * after their dimension order is changed. That helper also checks that clones and copies compare
 * equal, and that a mesh using the layout returns each written value. A further test uses a grid
 * of 4 * 50000 * 50000 = 10^10 sites, beyond 2^31, to check that two chunked indexes differ and
 * both convert back to their sites.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StorageLayoutTest {

  private static StructuredMeshAttributes grid() {
    return new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", 5), new GridDimensionAttributes("y", 7),
      new GridDimensionAttributes("z", 6)});
  }

  @Test
  public void plainLayoutInAnotherOrderMapsEverySiteOnce() {
    StructuredMeshAttributes attributes = grid();
    mapsEverySiteOnce(attributes, new StorageLayout(attributes));
  }

  @Test
  public void unequalChunksInAnotherOrderMapEverySiteOnce() {
    StructuredMeshAttributes attributes = grid();
    // Chunk sizes 2 and 4 do not divide 5 and 7, so the last chunks along x and y are partial.
    mapsEverySiteOnce(attributes, new ChunkedStorageLayout(attributes, new int[] {2, 4, 3}));
  }

  @Test
  public void chunkedLayoutBeyondTwoToTheThirtyFirstKeepsSitesApart() {
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", 4), new GridDimensionAttributes("y", 50000),
      new GridDimensionAttributes("z", 50000)});
    // Storage indexes here are long and reach beyond the int range, since the grid holds more than
    // 2^31 sites.
    StorageLayout layout = new ChunkedStorageLayout(attributes, new int[] {2, 50, 50});
    int[] first = {2, 0, 0}, second = {1, 7054, 304}, back = new int[3];
    long index = layout.getStorageIndex(first);
    assertNotEquals(index, layout.getStorageIndex(second));
    layout.getGridIndex(index, back);
    assertArrayEquals(first, back);
    layout.getGridIndex(layout.getStorageIndex(second), back);
    assertArrayEquals(second, back);
  }

  private static void mapsEverySiteOnce(StructuredMeshAttributes attributes, StorageLayout layout) {
    // The order is set before the layout joins the attributes and before the mesh is built, so the
    // mesh stores data in this order.
    layout.setGridDimensionOrder(new int[] {2, 0, 1});
    attributes.setStorageLayout(layout);
    assertEquals(layout, layout.clone());
    assertEquals(attributes, new StructuredMeshAttributes(attributes));
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("id", FieldAttributes.INT_TYPE)}), attributes);
    Element element = new Element(mesh);
    // 210 slots, one per site. Casting an index to int is valid only while it stays below 210; a
    // larger index fails with an array bounds error.
    boolean[] used = new boolean[5 * 7 * 6];
    int[] site = new int[3], back = new int[3];
    for (int id = 0; id < used.length; id++) {
      // Row-major decomposition with 42 = 7 * 6; for example id 50 gives {1, 8 % 7, 50 % 6} = {1,
      // 1, 2}.
      site[0] = id / 42; site[1] = id / 6 % 7; site[2] = id % 6;
      long index = layout.getStorageIndex(site);
      assertFalse("storage index " + index + " used twice", used[(int) index]);
      used[(int) index] = true;
      layout.getGridIndex(index, back);
      assertArrayEquals(site, back);
      element.setInt(0, id);
      mesh.set(site, element);
    }
    // Reading happens only after every site has been written, so two sites sharing storage would
    // show as a wrong value.
    for (int id = 0; id < used.length; id++) {
      site[0] = id / 42; site[1] = id / 6 % 7; site[2] = id % 6;
      mesh.get(site, element);
      assertEquals(id, element.getInt(0));
    }
  }
}
