/*
 * Tests sampling a structured mesh at continuous coordinates, with the default nearest-site lookup
 * and with LinearMeshInterpolator. Each mesh is filled from a known formula, so every expected
 * sample can be worked out from its coordinate. sample returns false for coordinates past the
 * mesh's high extent.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeshInterpolatorTest {

  /** A 2-D 4x3 double mesh, spacing 2, with value 10 * x + y at site (x, y). */
  private static StructuredMesh mesh(boolean linear) {
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("x", 4), new GridDimensionAttributes("y", 3)});
    // Spacing 2 in both dimensions puts x on [0, 6] and y on [0, 4].
    new RegularMeshLayout(attributes, 2.0);
    if (linear) attributes.setMeshInterpolator(new LinearMeshInterpolator(attributes));
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.DOUBLE_TYPE)}), attributes);
    Element element = new Element(mesh);
    for (int x = 0; x < 4; x++)
      for (int y = 0; y < 3; y++) {
        element.setDouble(0, 10 * x + y);
        mesh.set(new int[] {x, y}, element);
      }
    return mesh;
  }

  /**
   * Fails the test if the coordinate falls outside the mesh.
   */
  private static double sample(StructuredMesh mesh, double x, double y) {
    Element element = new Element(mesh);
    assertTrue(mesh.sample(new double[] {x, y}, element));
    return element.getDouble(0);
  }

  @Test
  public void nearestSamplingTakesTheNearestSite() {
    StructuredMesh mesh = mesh(false);
    // (3.1, 2.9) is grid position (1.55, 1.45), nearest site (2, 1), value 21; (6, 4) is the last
    // site (3, 2).
    assertEquals(21.0, sample(mesh, 3.1, 2.9), 0.0);
    assertEquals(32.0, sample(mesh, 6.0, 4.0), 0.0);
    // x = 6.1 lies past the high extent 6.
    assertFalse(mesh.sample(new double[] {6.1, 0}, new Element(mesh)));
  }

  @Test
  public void linearSamplingBlendsTheCellCorners() {
    StructuredMesh mesh = mesh(true);
    // (3, 3) is grid position (1.5, 1.5), the centre of the cell with corners 11, 12, 21, 22, so
    // the result is their mean 16.5.
    assertEquals((11 + 12 + 21 + 22) / 4.0, sample(mesh, 3.0, 3.0), 1e-12);
    // (2.5, 4) is grid position (1.25, 2): on the top row, a quarter of the way from 12 to 22,
    // giving 14.5.
    assertEquals(12 + 10 * 0.25, sample(mesh, 2.5, 4.0), 1e-12);
    assertEquals(32.0, sample(mesh, 6.0, 4.0), 1e-12);
    assertFalse(mesh.sample(new double[] {6.1, 0}, new Element(mesh)));
  }

  /** A linearly sampled double mesh on unit extents with value 10 * x + y + 100 * z at each site. */
  private static StructuredMesh unitMesh(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("d" + i, sizes[i]);
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(grid);
    attributes.setMeshInterpolator(new LinearMeshInterpolator(attributes));
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.DOUBLE_TYPE)}), attributes);
    Element element = new Element(mesh);
    int[] site = new int[sizes.length], weights = {10, 1, 100};
    for (int id = 0; id < mesh.getElementCount(); id++) {
      double value = 0;
      // Splits the linear id into a site with dimension 0 varying fastest, and sums 10, 1 and 100
      // times the site's coordinates.
      for (int i = 0, rest = id; i < sizes.length; rest /= sizes[i++]) {
        site[i] = rest % sizes[i];
        value += weights[i] * site[i];
      }
      element.setDouble(0, value);
      mesh.set(site, element);
    }
    return mesh;
  }

  @Test
  public void linearSamplingBlendsOverTheOtherDimensionsOfAOneSiteDimension() {
    StructuredMesh flat = unitMesh(4, 3, 1);
    Element element = new Element(flat);
    // On a 4 x 3 x 1 mesh over unit extents, (1, 1, 0) is site (3, 2, 0), value 32; the single
    // site of dimension 2 must not stop blending over the others.
    assertTrue(flat.sample(new double[] {1.0, 1.0, 0.0}, element));
    assertEquals(32.0, element.getDouble(0), 0.0);
    StructuredMesh column = unitMesh(1, 4);
    element = new Element(column);
    // On a 1 x 4 column, y = 0.5 is grid position 1.5, halfway between the values 1 and 2.
    assertTrue(column.sample(new double[] {0.0, 0.5}, element));
    assertEquals(1.5, element.getDouble(0), 1e-12);
  }

  @Test
  public void linearSamplingReachesTheEndOfAOneDimensionalMesh() {
    StructuredMeshAttributes attributes = new StructuredMeshAttributes(new GridDimensionAttributes[] {
      new GridDimensionAttributes("t", 5)});
    attributes.setMeshInterpolator(new LinearMeshInterpolator(attributes));
    StructuredMesh mesh = new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.FLOAT_TYPE)}), attributes);
    Element element = new Element(mesh);
    for (int t = 0; t < 5; t++) {
      element.setFloat(0, t * t);
      mesh.set(new int[] {t}, element);
    }
    // Coordinate 1.0 is the end of the unit extent, the last site t = 4, value 16.
    assertTrue(mesh.sample(new double[] {1.0}, element));
    assertEquals(16f, element.getFloat(0), 0f);
    // 0.375 is grid position 1.5, halfway between 1 and 4, giving 2.5.
    assertTrue(mesh.sample(new double[] {0.375}, element));
    assertEquals(2.5f, element.getFloat(0), 0f);
  }
}
