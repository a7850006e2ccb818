package edu.obranex.vis.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MSHFormatTest {

  private static GridDimensionAttributes[] grid(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("g" + i, sizes[i]);
    return grid;
  }

  /** Sets field f of element i to i * 7 + f, in storage order. */
  private static StructuredMesh fill(StructuredMesh mesh) {
    Element element = new Element(mesh);
    int fields = mesh.getElementAttributes().getFieldCount();
    for (long i = 0; i < mesh.getElementCount(); i++) {
      for (int f = 0; f < fields; f++) element.setLong(f, i * 7 + f);
      mesh.getElementData().set(i, element);
    }
    return mesh;
  }

  private static void assertSameMesh(StructuredMesh expected, StructuredMesh actual) {
    StructuredMeshAttributes a = expected.getMeshAttributes(), b = actual.getMeshAttributes();
    assertEquals(a.toString(), b.toString());
    assertEquals(expected.getElementAttributes(), actual.getElementAttributes());
    assertEquals(a.getMeshLayout().getClass(), b.getMeshLayout().getClass());
    assertEquals(a.getStorageLayout().getClass(), b.getStorageLayout().getClass());
    if (a.getStorageLayout() instanceof ChunkedStorageLayout) {
      int[] chunks = new int[a.getGridDimensionCount()], read = new int[chunks.length];
      ((ChunkedStorageLayout) a.getStorageLayout()).getChunkSize(chunks);
      ((ChunkedStorageLayout) b.getStorageLayout()).getChunkSize(read);
      assertArrayEquals(chunks, read);
    }
    if (a.getMeshLayout() instanceof IrregularMeshLayout) {
      for (int d = 0; d < a.getGridDimensionCount(); d++) {
        double[] spacing = new double[a.getGridDimensionAttributes(d).getSize() - 1];
        double[] readSpacing = new double[spacing.length];
        ((IrregularMeshLayout) a.getMeshLayout()).getSpacing(d, spacing);
        ((IrregularMeshLayout) b.getMeshLayout()).getSpacing(d, readSpacing);
        assertArrayEquals(spacing, readSpacing, 0.0);
      }
    }
    Element x = new Element(expected), y = new Element(actual);
    int[] site = new int[a.getGridDimensionCount()];
    for (long i = 0; i < expected.getElementCount(); i++) {
      a.getStorageLayout().getGridIndex(i, site);
      expected.get(site, x);
      actual.get(site, y);
      assertEquals("element " + i, x, y);
    }
  }

  @Test
  public void dataSetsRoundTripAndAppend() throws Exception {
    FieldAttributes[] all = new FieldAttributes[9];
    for (int t = 0; t < 9; t++) all[t] = new FieldAttributes("f" + t, t);
    StructuredMeshAttributes regular = new StructuredMeshAttributes(grid(4, 3, 1));
    RegularMeshLayout layout = (RegularMeshLayout) regular.getMeshLayout();
    layout.setSpacing(0, 0.5);
    layout.setSpacing(1, 2.0);
    StructuredMesh first = fill(new StructuredMesh(new ElementAttributes(all), regular));

    MeshDimensionAttributes[] space = {
      new MeshDimensionAttributes("x"), new MeshDimensionAttributes("y"), new MeshDimensionAttributes("z")};
    StructuredMeshAttributes irregular = new StructuredMeshAttributes(space, grid(5, 4));
    new IrregularMeshLayout(irregular, new double[] {0.5, 1, 2, 4, 3, 2, 1});
    irregular.setStorageLayout(new ChunkedStorageLayout(irregular, new int[] {2, 3}));
    StructuredMesh second = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("density", FieldAttributes.FLOAT_TYPE),
      new FieldAttributes("count", FieldAttributes.INT_TYPE, 12)}), irregular));

    StructuredMesh third = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("v", FieldAttributes.DOUBLE_TYPE)}), new StructuredMeshAttributes(grid(3, 2))));

    File file = File.createTempFile("meshes", ".msh");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder("MESH", file);
    encoder.encode(first);
    encoder.encode(second);
    assertEquals(2, encoder.getDataSetCount());
    FormatCatalog.createEncoder(file.getPath()).encode(third);

    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertEquals("MESH", decoder.getFormat().getFormatAttributes().getName());
    assertEquals(3, decoder.getDataSetCount());
    assertSameMesh(first, new StructuredMesh(decoder, 0));
    assertSameMesh(second, new StructuredMesh(decoder, 1));
    assertSameMesh(third, new StructuredMesh(decoder, 2));
  }

  @Test
  public void oneEncoderWritesMeshesOfOtherTypesAndPageSizes() throws Exception {
    StructuredMesh doubles = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("d", FieldAttributes.DOUBLE_TYPE)}), new StructuredMeshAttributes(grid(5, 6)),
      new CacheAttributes(10000, 80)));
    StructuredMesh floats = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
      new FieldAttributes("f", FieldAttributes.FLOAT_TYPE)}), new StructuredMeshAttributes(grid(5, 6)),
      new CacheAttributes(10000, 40)));
    File file = File.createTempFile("pages", ".msh");
    file.deleteOnExit();
    FormatEncoder encoder = FormatCatalog.createEncoder("MESH", file);
    encoder.encode(doubles);
    encoder.encode(floats);
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertSameMesh(doubles, new StructuredMesh(decoder, 0));
    assertSameMesh(floats, new StructuredMesh(decoder, 1));
  }

  @Test
  public void manyAppendsAllReadBack() throws Exception {
    File file = File.createTempFile("appends", ".mesh");
    file.deleteOnExit();
    StructuredMesh[] meshes = new StructuredMesh[14];
    for (int n = 0; n < meshes.length; n++) {
      meshes[n] = fill(new StructuredMesh(new ElementAttributes(new FieldAttributes[] {
        new FieldAttributes("field" + n, FieldAttributes.SHORT_TYPE)}),
        new StructuredMeshAttributes(grid(2 + n % 3, 2))));
      FormatCatalog.createEncoder("MESH", file).encode(meshes[n]);
    }
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    assertTrue(decoder != null);
    assertEquals(meshes.length, decoder.getDataSetCount());
    for (int n = 0; n < meshes.length; n++) assertSameMesh(meshes[n], new StructuredMesh(decoder, n));
  }
}
