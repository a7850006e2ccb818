/*
 * Tests how regular and irregular layouts map mesh coordinates to nearest grid sites and back,
 * including negative spacings, windows of neighbouring sites with clipping or wrapping, and the
 * copying, equality and hashing of mesh attributes. The site helper fails the test when a
 * coordinate falls outside the mesh. New attributes start with a regular layout, and constructing
 * an IrregularMeshLayout on attributes installs it on them.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MeshLayoutTest {

  private static StructuredMeshAttributes grid(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("d" + i, sizes[i]);
    return new StructuredMeshAttributes(grid);
  }

  private static int[] site(StructuredMeshLayout layout, double... coordinate) {
    int[] site = new int[coordinate.length];
    assertTrue(layout.getGridIndex(coordinate, site));
    return site;
  }

  @Test
  public void regularCoordinatesMapToNearestSitesAndBack() {
    StructuredMeshAttributes attributes = grid(5, 1);
    RegularMeshLayout layout = (RegularMeshLayout) attributes.getMeshLayout();
    layout.setSpacing(0, 2.0);
    // With spacing 2, 4.9 is grid position 2.45, which rounds to 2, and 5.0 is exactly 2.5, which
    // goes to 3.
    assertArrayEquals(new int[] {2, 0}, site(layout, 4.9, 0.0));
    assertArrayEquals(new int[] {3, 0}, site(layout, 5.0, 0.0));
    assertArrayEquals(new int[] {4, 0}, site(layout, 8.0, 0.0));
    // Site 4 is at 8, the high extent, so 8.1 lies outside.
    assertFalse(layout.getGridIndex(new double[] {8.1, 0.0}, new int[2]));
    double[] coordinate = new double[2];
    layout.getMeshCoordinate(new int[] {3, 0}, coordinate);
    assertArrayEquals(new double[] {6.0, 0.0}, coordinate, 0.0);
  }

  @Test
  public void irregularCoordinatesMapToNearestSitesAndBack() {
    StructuredMeshAttributes attributes = grid(4, 1);
    // Spacings 0.5, 1, 2 place the four sites at 0, 0.5, 1.5 and 3.5.
    IrregularMeshLayout layout = new IrregularMeshLayout(attributes, new double[] {0.5, 1, 2});
    assertSame(layout, attributes.getMeshLayout());
    assertArrayEquals(new int[] {2, 0}, site(layout, 1.5, 0));
    // 3.4 is 1.9 from site 2 but 0.1 from site 3; 0.3 is nearer 0.5 than 0, and 0.2 is nearer 0.
    assertArrayEquals(new int[] {3, 0}, site(layout, 3.4, 0));
    assertArrayEquals(new int[] {1, 0}, site(layout, 0.3, 0));
    assertArrayEquals(new int[] {0, 0}, site(layout, 0.2, 0));
    assertArrayEquals(new int[] {3, 0}, site(layout, 3.5, 0));
    double[] coordinate = new double[2];
    layout.getMeshCoordinate(new int[] {2, 0}, coordinate);
    assertEquals(1.5, coordinate[0], 0.0);
    // Dimension 1 has one site and so takes no spacings; setting them must leave dimension 0's
    // high extent at 3.5.
    layout.setSpacing(1, new double[0]);
    assertEquals(3.5, attributes.getMeshDimensionAttributes(0).getHighExtent(), 0.0);

    // Without spacings the sites spread over [0, 1], so 0.25 on a 5-site dimension is site 1 and
    // (1, 1) is the last site (4, 2).
    IrregularMeshLayout unit = new IrregularMeshLayout(grid(5, 3));
    assertArrayEquals(new int[] {1, 0}, site(unit, 0.25, 0));
    assertArrayEquals(new int[] {4, 2}, site(unit, 1.0, 1.0));
  }

  @Test
  public void negativeSpacingsMapEverySiteBackAndSampleIt() {
    StructuredMeshAttributes regular = grid(5);
    // A negative spacing makes coordinates fall as the site index grows; each site's own
    // coordinate must still map back to it and sample its value 10 + g.
    new RegularMeshLayout(regular, -0.25);
    StructuredMeshAttributes irregular = grid(5);
    new IrregularMeshLayout(irregular, new double[] {-0.5, -1, -2, -1});
    for (StructuredMeshAttributes attributes : new StructuredMeshAttributes[] {regular, irregular}) {
      StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
        new FieldAttributes("v", FieldAttributes.INT_TYPE)}), attributes);
      Element element = new Element(mesh);
      double[] coordinate = new double[1];
      for (int g = 0; g < 5; g++) {
        element.setInt(0, 10 + g);
        mesh.set(new int[] {g}, element);
      }
      for (int g = 0; g < 5; g++) {
        attributes.getMeshLayout().getMeshCoordinate(new int[] {g}, coordinate);
        assertArrayEquals(new int[] {g}, site(attributes.getMeshLayout(), coordinate));
        assertTrue(mesh.sample(coordinate, element));
        assertEquals(10 + g, element.getInt(0));
      }
    }
  }

  @Test
  public void windowsHoldTheirSitesClippedOrWrapped() {
    StructuredMeshAttributes attributes = grid(5, 4);
    StructuredMeshLayout layout = attributes.getMeshLayout();
    int[] indexes = new int[18];
    // A 3 by 3 window around (2, 1) holds 9 sites, written as (x, y) pairs with y varying fastest.
    assertEquals(9, layout.getGridIndexes(new int[] {2, 1}, new int[] {3, 3}, indexes));
    assertArrayEquals(new int[] {1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 2, 2, 3, 0, 3, 1, 3, 2}, indexes);
    // Around (0, 0) the window is clipped to x and y in 0..1, leaving 4 sites.
    assertEquals(4, layout.getGridIndexes(new int[] {0, 0}, new int[] {3, 3}, indexes));
    assertArrayEquals(new int[] {0, 0, 0, 1, 1, 0, 1, 1}, Arrays.copyOf(indexes, 8));
    attributes.getGridDimensionAttributes(1).setWrap(true);
    // With dimension 1 wrapping over 4 sites, y = -1 becomes 3, so y runs 3, 0, 1 while x is still
    // clipped, giving 6 sites.
    assertEquals(6, layout.getGridIndexes(new int[] {0, 0}, new int[] {3, 3}, indexes));
    assertArrayEquals(new int[] {0, 3, 0, 0, 0, 1, 1, 3, 1, 0, 1, 1}, Arrays.copyOf(indexes, 12));
  }

  @Test
  public void copiedAttributesKeepTheLayoutAndCompare() {
    StructuredMeshAttributes regular = grid(5, 3, 1);
    ((RegularMeshLayout) regular.getMeshLayout()).setSpacing(2.0);
    StructuredMeshAttributes irregular = grid(3, 2);
    // The first two spacings, 1 and 3, belong to the 3-site dimension 0 (high extent 4), and the
    // last to dimension 1.
    IrregularMeshLayout layout = new IrregularMeshLayout(irregular, new double[] {1, 3, 0.5});
    irregular.setMeshInterpolator(new LinearMeshInterpolator(irregular));
    for (StructuredMeshAttributes original : new StructuredMeshAttributes[] {regular, irregular}) {
      StructuredMeshLayout live = original.getMeshLayout();
      String shape = original.toString();
      StructuredMeshAttributes copy = new StructuredMeshAttributes(original);
      // Copying must leave the original's layout object in place, while the copy compares equal,
      // layout included, and can carry a new mesh.
      assertSame(live, original.getMeshLayout());
      assertEquals(shape, copy.toString());
      assertEquals(original, copy);
      assertEquals(original.getMeshLayout(), copy.getMeshLayout());
      new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
        new FieldAttributes("v", FieldAttributes.FLOAT_TYPE)}), copy);
    }
    assertEquals(8.0, regular.getMeshDimensionAttributes(0).getHighExtent(), 0.0);
    assertEquals(4.0, irregular.getMeshDimensionAttributes(0).getHighExtent(), 0.0);
    // Cloning the layout must not replace the one installed on the attributes.
    layout.clone();
    assertSame(layout, irregular.getMeshLayout());
    // Fresh attributes of the same sizes have not had their spacing set to 2, so they differ from
    // the regular set.
    assertNotEquals(regular, new StructuredMeshAttributes(grid(5, 3, 1)));
  }

  @Test
  public void equalDimensionsAndFieldsHashAlike() {
    // The copies' dimension attributes must hash and compare equal to the originals', so the ten
    // additions leave five distinct entries.
    StructuredMeshAttributes attributes = grid(5, 3), copy = new StructuredMeshAttributes(attributes);
    HashSet<Object> set = new HashSet<>();
    for (int i = 0; i < 2; i++) {
      set.add(attributes.getGridDimensionAttributes(i));
      set.add(copy.getGridDimensionAttributes(i));
      set.add(attributes.getMeshDimensionAttributes(i));
      set.add(copy.getMeshDimensionAttributes(i));
    }
    set.add(new FieldAttributes("v", FieldAttributes.FLOAT_TYPE));
    set.add(new FieldAttributes("v", FieldAttributes.FLOAT_TYPE, 0.0, 1.0));
    assertEquals(5, set.size());
  }

  @Test
  public void irregularLayoutsWithOtherSpacingCountsDiffer() {
    IrregularMeshLayout three = new IrregularMeshLayout(grid(3), new double[] {1, 1});
    IrregularMeshLayout four = new IrregularMeshLayout(grid(4), new double[] {1, 1, 1});
    // Layouts with two and three spacings must be unequal whichever side equals is called on.
    assertNotEquals(three, four);
    assertNotEquals(four, three);
  }
}
