/*
 * Tests mesh iterators by negating every element they visit and then checking which linear ids
 * came out negative. Each site holds its linear id plus one, so a negated site can always be told
 * apart, and negate records the visiting order as concatenated site digits. The expected ids show
 * the last grid dimension varying fastest in the linear numbering.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MeshIteratorTest {

  /** A mesh of the given sizes whose site with linear number id holds id + 1. */
  private static StructuredMesh mesh(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("d" + i, sizes[i]);
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.INT_TYPE)}), new StructuredMeshAttributes(grid));
    Element element = new Element(mesh);
    for (long id = 0; id < mesh.getElementCount(); id++) {
      // id + 1 is never 0, so negation always changes a visited value.
      element.setInt(0, (int) id + 1);
      mesh.getElementData().set(id, element);
    }
    return mesh;
  }

  /** Negates every element the iterator visits and returns the sites in visiting order. */
  private static List<String> negate(StructuredMeshIterator iterator) {
    List<String> sites = new ArrayList<String>();
    Element element = new Element();
    int[] site = new int[3];
    // nextGridIndex reports the next site before next reads it, and set writes back to the element
    // just read.
    while (iterator.nextGridIndex(site)) {
      sites.add(site[0] + "" + site[1] + "" + site[2]);
      iterator.next(element);
      element.setInt(0, -element.getInt(0));
      iterator.set(element);
    }
    assertFalse(iterator.hasNext());
    return sites;
  }

  /** The linear numbers of the negated sites. */
  private static List<Long> negated(StructuredMesh mesh) {
    List<Long> ids = new ArrayList<Long>();
    Element element = new Element(mesh);
    for (long id = 0; id < mesh.getElementCount(); id++) {
      mesh.getElementData().get(id, element);
      if (element.getInt(0) < 0) ids.add(id);
      // A site visited twice would lose its negation; the absolute-value check also catches any
      // other change.
      assertEquals(id + 1, Math.abs(element.getInt(0)));
    }
    return ids;
  }

  @Test
  public void wholeMeshScanSetsEverySite() {
    StructuredMesh mesh = mesh(3, 4, 1);
    assertEquals(12, negate(mesh.iterator()).size());
    assertEquals(12, negated(mesh).size());
  }

  @Test
  public void regionScansSetExactlyTheirSites() {
    StructuredMesh mesh = mesh(3, 4, 2);
    // The region runs from site (1, 1, 0) to (2, 3, 1) inclusive; with id = z + 2 * (y + 4 * x),
    // site (1, 1, 0) is id 10.
    assertEquals(List.of("110", "111", "120", "121", "130", "131", "210", "211", "220", "221", "230", "231"),
                 negate(mesh.iterator(new int[] {1, 1, 0}, new int[] {2, 3, 1})));
    assertEquals(List.of(10L, 11L, 12L, 13L, 14L, 15L, 18L, 19L, 20L, 21L, 22L, 23L), negated(mesh));
    mesh = mesh(3, 4, 2);
    // From (2, 2, 0) to the end of the mesh: x = 2, y 2 and 3, z 0 and 1, ids 20 to 23.
    assertEquals(4, negate(mesh.iterator(new int[] {2, 2, 0})).size());
    assertEquals(List.of(20L, 21L, 22L, 23L), negated(mesh));
  }

  @Test
  public void stridesFollowTheirDimensionsInAnyOrder() {
    StructuredMesh mesh = mesh(2, 3, 4);
    // The expected order moves dimension 1 fastest, then 0, then 2, which steps by 2 through 0 and
    // 2.
    assertEquals(List.of("000", "010", "020", "100", "110", "120", "002", "012", "022", "102", "112", "122"),
                 negate(new ScanIterator(mesh, new int[] {1, 2, 0}, new int[] {1, 1, 2})));
    assertEquals(12, negated(mesh).size());
    mesh = mesh(2, 3, 4);
    // Dimension 0 stays at 1, dimension 1 steps from 0 to 2 by 2, and dimension 2 steps down from
    // 3 to 1 by -2; with id = z + 4 * (y + 3 * x), site (1, 0, 3) is id 15.
    assertEquals(List.of("103", "123", "101", "121"),
                 negate(new RegionScanIterator(mesh, new int[] {1, 2, 0}, new int[] {1, 2, -2},
                                               new int[] {1, 0, 1}, new int[] {1, 2, 3})));
    assertEquals(List.of(13L, 15L, 21L, 23L), negated(mesh));
  }
}
