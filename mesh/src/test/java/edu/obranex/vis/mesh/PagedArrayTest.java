/*
 * Tests the paged cache behind StructuredMesh with meshes of single-int elements whose values
 * equal their linear ids. One test fills a mesh far larger than its cache, then reads it back
 * before and after a flush and clear. Another locks pages and checks they survive writes, clears
 * and prefetches while other pages come and go. A third checks that reading a truncated file
 * reaches the out-of-space listener, and the last reads a written file lazily through a cache
 * whose pages do not divide the data evenly.
 */
package edu.obranex.vis.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class PagedArrayTest {

  /**
   * Absolute path of the build's target directory, passed as the third CacheAttributes argument in
   * every cached mesh here.
   */
  private static final String SWAP = new File("target").getAbsolutePath();

  private static ElementAttributes ints() {
    return new ElementAttributes(new FieldAttributes[] {new FieldAttributes("v", FieldAttributes.INT_TYPE)});
  }

  private static StructuredMeshAttributes grid(int... sizes) {
    GridDimensionAttributes[] grid = new GridDimensionAttributes[sizes.length];
    for (int i = 0; i < sizes.length; i++) grid[i] = new GridDimensionAttributes("d" + i, sizes[i]);
    return new StructuredMeshAttributes(grid);
  }

  /** Reads every site in storage order, prefetching five pages ahead at each page start. */
  private static void assertValues(StructuredMesh mesh, int[] sizes) {
    Element element = new Element(mesh);
    int perPage = mesh.getCacheAttributes().getCurrentPageElementCount();
    int[] site = new int[3];
    for (int id = 0; id < sizes[0] * sizes[1] * sizes[2]; id++) {
      site[0] = id / (sizes[1] * sizes[2]); site[1] = id / sizes[2] % sizes[1]; site[2] = id % sizes[2];
      // Runs only at the first element of each page. With 1000 elements a page the length is 6 *
      // 1000 * 4 = 24000; it is computed from a long so the product cannot overflow int.
      if (id % perPage == 0) mesh.prefetch(site, 6L * perPage * 4);
      mesh.get(site, element);
      assertEquals(id, element.getInt(0));
    }
  }

  @Test(timeout = 60000)
  public void meshLargerThanItsCacheSwapsPagesAndReadsThemBack() {
    int[] sizes = {50, 50, 80};
    // The 200 pages asserted below for 200000 four-byte ints fit a page size of 4000 bytes, or
    // 1000 elements. The cache argument is eight page sizes, far below 200 pages, so filling the
    // mesh must write pages out.
    StructuredMesh mesh = new StructuredMesh(ints(), grid(sizes), new CacheAttributes(8 * 4000, 4000, SWAP));
    Element element = new Element(mesh);
    int[] site = new int[3];
    for (int id = 0; id < 200000; id++) {
      // 4000 is 50 * 80, the count of sites for each step of the first dimension.
      site[0] = id / 4000; site[1] = id / 80 % 50; site[2] = id % 80;
      element.setInt(0, id);
      mesh.set(site, element);
    }
    CacheAttributes cache = mesh.getCacheAttributes();
    assertEquals(200, cache.getDataSetPageCount());
    assertTrue(cache.getCurrentPageOutCount() > 0);
    assertValues(mesh, sizes);
    mesh.flushCache();
    // After flush and clear no page is cached, yet page 0 still reports a change. The second read
    // must bring every page back.
    mesh.clearCache();
    assertEquals(0, cache.getCurrentCachePageCount());
    assertTrue(cache.isPageChanged(0));
    assertValues(mesh, sizes);
  }

  @Test(timeout = 20000)
  public void lockedPagesStayWhileOthersComeAndGo() throws Exception {
    // The assertions place index 250 in page 2 and 950 in page 9, so a 400-byte page holds 100
    // ints here and the mesh has 10 pages.
    StructuredMesh mesh = new StructuredMesh(ints(), grid(1000), new CacheAttributes(1200, 400, SWAP));
    CacheAttributes cache = mesh.getCacheAttributes();
    Element element = new Element(mesh);
    // Page 0 is locked before the writes, so writing every 50th index, which cycles through all
    // ten pages, must not evict it.
    mesh.cacheLock(new int[] {0}, true);
    for (int id = 0; id < 1000; id += 50) {
      mesh.set(new int[] {id}, element);
      assertTrue(cache.isPageInCache(0));
    }
    mesh.cacheLock(new int[] {250}, 40, true);
    mesh.getElementData().cacheLock(950, 960, true);
    for (int page = 1; page < 10; page++)
      assertEquals("page " + page, page == 2 || page == 9, cache.isPageLocked(page));
    // This range covers page 2 but not pages 0 or 9, so those two stay locked.
    mesh.getElementData().cacheLock(150, 350, false);
    assertFalse(cache.isPageLocked(2));
    assertTrue(cache.isPageLocked(0));

    mesh.clearCache();
    // Prefetch runs in the background, so the test polls until the page arrives and relies on its
    // timeout if it never does.
    mesh.getElementData().prefetch(950, 960);
    while (!cache.isPageInCache(9)) Thread.sleep(10);
    mesh.prefetch(new int[] {650}, 40);
    while (!cache.isPageInCache(6)) Thread.sleep(10);
    // Page 7 was never requested after the clear. Pages 0 and 9 stay cached because they are still
    // locked.
    assertFalse(cache.isPageInCache(7));
    assertTrue(cache.isPageInCache(0) && cache.isPageInCache(9));
  }

  @Test
  public void aFailedReadCallsTheOutOfSpaceListener() throws Exception {
    File file = File.createTempFile("short", ".vol");
    file.deleteOnExit();
    FormatCatalog.createEncoder("VOL", file).encode(new StructuredMesh(ints(), grid(10)));
    // The decoder is created while the file is whole; the last four bytes, one int, are cut
    // afterwards.
    FormatDecoder decoder = FormatCatalog.createDecoder(file);
    RandomAccessFile cut = new RandomAccessFile(file, "rw");
    cut.setLength(file.length() - 4);
    cut.close();
    CacheAttributes cache = new CacheAttributes(1000, 400, SWAP);
    cache.setOutOfSpaceListener(() -> { throw new IllegalStateException("out of space"); });
    try {
      // The constructor must end in the listener's exception; fail runs only if it returns
      // normally.
      new StructuredMesh(decoder, 0, cache);
      fail("the listener was not called");
    } catch (IllegalStateException expected) {
    }
  }

  @Test(timeout = 60000)
  public void meshReadLazilyFromAFileReadsItsPartialLastPage() throws Exception {
    int[] sizes = {50, 50, 80};
    StructuredMesh mesh = new StructuredMesh(ints(), grid(sizes));
    Element element = new Element(mesh);
    for (int id = 0; id < 200000; id++) {
      element.setInt(0, id);
      mesh.getElementData().set(id, element);
    }
    // Writes through the linear element index mark page 0 as changed.
    assertTrue(mesh.getCacheAttributes().isPageChanged(0));
    File file = File.createTempFile("lazy", ".fld");
    file.deleteOnExit();
    FormatCatalog.createEncoder("AVS", file).encode(mesh);
    StructuredMesh read = new StructuredMesh(FormatCatalog.createDecoder(file), 0,
                                             new CacheAttributes(8 * 4004, 4004, SWAP));
    assertEquals(200, read.getCacheAttributes().getDataSetPageCount());
    assertValues(read, sizes);
  }
}
