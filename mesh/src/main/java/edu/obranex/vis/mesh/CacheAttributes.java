package edu.obranex.vis.mesh;

import java.lang.ref.WeakReference;

/**
 * The <code>CacheAttributes</code> class represents the paged array cache
 * attributes of an underlying structured data set.
 *
 *
 */


public final class CacheAttributes implements Cloneable
{
  /**
   * Default page size is 1 MByte, so the default cache of 100 pages holds 100 MByte.
   */
  static final private int DefaultMaximumPageSize = 1024 * 1024;  // 1 MByte
  static final private int DefaultMaximumPagesInCache = 100;	// 100 MByte

  /**
   * Default handler only prints a message; it does not stop the process.
   */
  private final class OutOfSpaceHandler implements OutOfSpaceListener
  {
    public final void outOfSpace()
    {
      System.err.println("ABORT:  Out of swap space for paging the data set!");
    }
  }

  int maximumPageSize = 0;
  int maximumPagesInCache = 0;
  String swapDirectory = null;
  /**
   * Held weakly so the attributes do not keep a discarded paged array alive; a cleared reference
   * counts as unbound.
   */
  WeakReference pagedArrayRef = null;
  /**
   * Never null after construction or setOutOfSpaceListener, since null restores this default.
   */
  volatile OutOfSpaceListener outOfSpaceListener = new OutOfSpaceHandler();


  /**
   * Instantiates caching attributes using the default maximum cache size.
   * This is the basic constructor.
   *
   */

  public CacheAttributes()
  {
    maximumPagesInCache = DefaultMaximumPagesInCache;
    maximumPageSize = DefaultMaximumPageSize;
    swapDirectory = null;
  }


  /**
   * Instantiates caching attributes using the specified maximum cache size,
   * <code>maximumCacheSize</code>.  The size is in units Bytes.
   *
   * @param maximumCacheSize	maximum size of the in-core paged array cache,
   *				in units of Bytes
   *
   */

  public CacheAttributes(long maximumCacheSize)
  {
    // Page count is the cache size divided by page size, rounded down but at least one page; for
    // example 3.5 MByte with the 1 MByte page gives 3 pages, 512 KByte gives 1.
    if (maximumCacheSize <= 0)
      throw new IllegalArgumentException("non-positive maximum cache size on CacheAttributes constructor");
    maximumPageSize = DefaultMaximumPageSize;
    swapDirectory = null;
    if (maximumCacheSize <= maximumPageSize)
      maximumPagesInCache = 1;
    else
      maximumPagesInCache = (int)(maximumCacheSize / maximumPageSize);
  }


  /**
   * Instantiates caching attributes using the specified maximum cache size,
   * <code>maximumCacheSize</code>, and the specified maximum page size,
   * <code>maximumPageSize</code>.  The sizes are in units Bytes.  The
   * page size is the amount of data read from the actual data when it is
   * paged into the cache.
   *
   * @param maximumCacheSize	maximum size of the in-core paged array cache,
   *				in units of Bytes
   * @param maximumPageSize	maximum number of Bytes to read from the actual
   *				data stored at any one time
   *
   */

  public CacheAttributes(long maximumCacheSize, int maximumPageSize)
  {
    if (maximumCacheSize <= 0)
      throw new IllegalArgumentException("non-positive maximum cache size on CacheAttributes constructor");
    // Checked before dividing so the page count division can never divide by zero.
    if (maximumPageSize <= 0)
      throw new IllegalArgumentException("non-positive maximum page size on CacheAttributes constructor");
    this.maximumPageSize = maximumPageSize;
    swapDirectory = null;
    if (maximumCacheSize <= maximumPageSize)
      maximumPagesInCache = 1;
    else
      maximumPagesInCache = (int)(maximumCacheSize / maximumPageSize);
  }


  /**
   * Instantiates caching attributes using the specified maximum cache size,
   * <code>maximumCacheSize</code>, the specified maximum page size,
   * <code>maximumPageSize</code>, and the specified swap directory (where
   * the data set's actual data is stored), <code>directory</code>.  The
   * sizes are in units Bytes.  The page size is the amount of data read
   * from the actual data when it is paged into the cache.
   *
   * @param maximumCacheSize	maximum size of the in-core paged array cache,
   *				in units of Bytes
   * @param maximumPageSize	maximum number of Bytes to read from the actual
   *				data stored at any one time
   * @param directory		name of directory in which to store swap files
   *
   */

  public CacheAttributes(long maximumCacheSize, int maximumPageSize, String directory)
  {
    if (maximumCacheSize <= 0)
      throw new IllegalArgumentException("non-positive maximum cache size on CacheAttributes constructor");
    if (maximumPageSize <= 0)
      throw new IllegalArgumentException("non-positive maximum page size on CacheAttributes constructor");
    this.maximumPageSize = maximumPageSize;
    // An empty or null directory is stored as null, which toString and equals treat as no
    // directory.
    if ((directory == null) || (directory.length() == 0))
      swapDirectory = null;
    else
      swapDirectory = new String(directory);
    // Cache sizes so large that the quotient exceeds the int range wrap when cast.
    if (maximumCacheSize <= maximumPageSize)
      maximumPagesInCache = 1;
    else
      maximumPagesInCache = (int)(maximumCacheSize / maximumPageSize);
  }


  /**
   * Instantiates attributes as a duplicate of the specified cache
   * attributes, <code>attributes</code>.  This is the copy constructor.
   *
   * @param attributes		attributes to copy
   *
   */

  public CacheAttributes(CacheAttributes attributes)
  {
    if (attributes == null)
      throw new IllegalArgumentException("null attributes on CacheAttributes constructor");
    // Only the sizes and directory are copied; the binding and listener are not, so a copy starts
    // unbound with the default handler.
    maximumPageSize = attributes.maximumPageSize;
    maximumPagesInCache = attributes.maximumPagesInCache;
    if (attributes.swapDirectory == null)
      swapDirectory = null;
    else
      swapDirectory = new String(attributes.swapDirectory);
  }


  /**
   * Finalizes this object when it is freed by the garbage collector.
   *
   */

  protected void finalize()
  {
    swapDirectory = null;
    pagedArrayRef = null;
    outOfSpaceListener = null;
  }


  /**
   * Creates a duplicate (clone) of this object.
   *
   */

  public final Object clone()
  {
    return new CacheAttributes(this);
  }


  /**
   * Indicates whether some other object is "equal to" this one.  Two
   * cache attributes are equal if and only if they specify the same
   * values for the three cache attribute values.
   *
   */

  public final boolean equals(Object other)
  {
    // swapDirectory values are compared with null matching only null.
    if (other == null || other.getClass() != this.getClass()) return false;
    CacheAttributes attributes = (CacheAttributes)other;
    if (attributes.maximumPageSize != maximumPageSize) return false;
    if (attributes.maximumPagesInCache != maximumPagesInCache) return false;
    if ((attributes.swapDirectory == null) && (swapDirectory != null)) return false;
    if ((attributes.swapDirectory != null) && (!attributes.swapDirectory.equals(swapDirectory))) return false;
    return true;
  }


  /**
   * Returns a hash code that is the same for equal cache attributes.
   *
   */

  public final int hashCode()
  {
    return maximumPageSize ^ maximumPagesInCache ^ ((swapDirectory == null) ? 0 : swapDirectory.hashCode());
  }


  /**
   * Returns a string representation of these cache attributes.
   *
   */

  public final String toString()
  {
    // Reports the total cache size as page count times page size, computed in long.
    if (swapDirectory == null)
      return new String("(" + (long)maximumPagesInCache*maximumPageSize + "," + maximumPageSize + ",\"" + "" + "\")");
    else
      return new String("(" + (long)maximumPagesInCache*maximumPageSize + "," + maximumPageSize + ",\"" + swapDirectory + "\")");
  }


  /**
   * Binds this attribute set to the specified paged array, <i>array</i>.
   * An attribute set may only be bound to a single structured data set
   * view at a time.  Once bound, the values of the attributes should not
   * be changed.  If a binding is already present, an exception is thrown.
   *
   * @param array		view to be bound to the attributes
   *
   */

  final void bind(PagedArray array) throws IllegalArgumentException
  {
    // Only one paged array may be bound at a time; a binding whose array was collected still
    // blocks until isBound or getPagedArray clears it.
    if (pagedArrayRef != null)
      throw new IllegalArgumentException("cache attributes already in use on attribute bind");
    pagedArrayRef = new WeakReference(array);
  }


  /**
   * Removes the binding to the current structured data set view.  The
   * view continues to use the attributes even if they are removed.  The
   * caller must ensure that the view's attributes are not modified in
   * the process of removing the binding.
   *
   */

  final void unbind()
  {
    pagedArrayRef = null;
  }


  /**
   * Determines if this attribute set is bound to a paged array.
   *
   */

  final boolean isBound()
  {
    if (pagedArrayRef == null)
      return false;
    Object array = pagedArrayRef.get();
    // Clears the stale reference so a later bind can succeed.
    if (array == null)			// paged array has been collected
    {
      pagedArrayRef = null;
      return false;
    }
    return (array != null);
  }


  /**
   * Returns the paged array attribute has been bound to, or <code>null</code>
   * if no paged array is associated with this set of cache attributes.
   *
   */

  public final PagedArray getPagedArray()
  {
    if (pagedArrayRef == null)
      return null;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null)
    {
      pagedArrayRef = null;
      return null;
    }
    return array;
  }


  /**
   * Returns the maximum size of the paged array cache, in units of Bytes.
   * This is the product of <code>getMaximumCachePageCount</code> and
   * <code>getMaximumPageSize</code>.
   *
   */

  public final long getMaximumCacheSize()
  {
    // Multiplied in long, so 3000 pages of 1 MByte report their full size.
    return ((long)maximumPagesInCache * maximumPageSize);
  }


  /**
   * Changes the maximum allowable memory cache size to the specified number
   * of units of Bytes, <code>maximumCacheSize</code>.
   *
   * @param maximumCacheSize	maximum number of Bytes to allow the paged
   *				array cache to grow to
   *
   */

  public final void setMaximumCacheSize(long maximumCacheSize)
  {
    // As in the constructors, a size below the page size still gives one page. A zero page size
    // set earlier makes this divide by zero.
    maximumPagesInCache = (int)Math.max(1, maximumCacheSize / maximumPageSize);
    if (pagedArrayRef == null) return;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    // The bound array is updated too, so the change takes effect on a live cache.
    if (array != null) array.setMaximumCacheSize(maximumCacheSize);
  }


  /**
   * Returns the maximum number of Bytes read from the paged array at any
   * one time.
   *
   */

  public final long getMaximumPageSize()
  {
    return maximumPageSize;
  }


  /**
   * Changes the current page size to the specified number of units of
   * Bytes, <code>maximumPageSize</code>.  This specifies the maximum
   * number of contiguous Bytes read from the actual data as a single
   * page on an operating system I/O operation.
   * <p>
   * <b>Note:</b>
   * No changes are made if a paged array is already bound to this cache
   * attribute set by the paged array view itself.
   *
   * @param maximumPageSize	maximum number of Bytes read from the actual
   *				data stored at any one time
   *
   */

  public final void setMaximumPageSize(int maximumPageSize)
  {
    // Any non-null reference blocks the change, even one whose array has been collected.
    if (pagedArrayRef != null) return;
    this.maximumPageSize = maximumPageSize;
  }


  /**
   * Returns the maximum number of contiguous pages to be kept in the
   * paged array cache.
   *
   */

  public final int getMaximumCachePageCount()
  {
    return maximumPagesInCache;
  }


  /**
   * Returns the location where the paged array data is stored.  This
   * is usually a directory (path) name.
   *
   */

  public final String getSwapDirectory()
  {
    return swapDirectory;
  }


  /**
   * Changes the swap file for future page file allocations.  No changes
   * are made to existing page files.
   * <p>
   * <b>Note:</b>
   * No changes are made if a paged array is already bound to this cache
   * attribute set by the paged array view itself.
   *
   * @param directory		relative directory into which to put swap files
   *
   */

  public final void setSwapDirectory(String directory)
  {
    if (pagedArrayRef != null) return;
    // A null directory throws NullPointerException; an empty one is stored as is, unlike the
    // constructor.
    swapDirectory = new String(directory);
  }


  /**
   * Returns the name of the paged array's swap file, or <code>null</code>
   * if it does not exist.
   *
   */

  public final String getSwapFilename()
  {
    // Every query below returns 0, false or null when unbound or when the array has been
    // collected.
    if (pagedArrayRef == null) return null;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return null;
    return array.getSwapFilename();
  }


  /**
   * Returns the out-of-space handler specified by <code>setOutOfSpaceListener</code>.
   * There must be an out of space handler set for this cache so an exception
   * is never thrown when there is not room in the cache for more information.
   *
   */

  public final OutOfSpaceListener getOutOfSpaceListener()
  {
    return outOfSpaceListener;
  }


  /**
   * Changes the out-of-space handler.  There must be an out of space handler
   * set for this cache so an exception is never thrown when there is not room
   * in the cache for more information.  The only method on this listener
   * interface is <code>outOfSpace</code>, which is expected to print out some
   * appropriate message and then stop execution (exit the process).  A
   * <code>null</code> listener restores the default handler.
   *
   * @param outOfSpaceListener	new listener for the cache
   *
   */

  public final void setOutOfSpaceListener(OutOfSpaceListener outOfSpaceListener)
  {
    // Keeps the invariant that a listener is always present.
    if (outOfSpaceListener == null)
      this.outOfSpaceListener = new OutOfSpaceHandler();
    else
      this.outOfSpaceListener = outOfSpaceListener;
  }


  /**
   * Returns the number of pages used in the actual data set.  0 is
   * returned if no cache is allocated.
   *
   */

  public final int getDataSetPageCount()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getDataSetPageCount();
  }


  /**
   * Returns the actual size of a page.  This is the number of Bytes
   * copied into the cache on a page in or the number of bytes copied
   * from the cache on a page out.
   *
   */

  public final int getCurrentPageSize()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentPageSize();
  }


  /**
   * Returns the total size, in Bytes, that is allocated to hold the cache.
   *
   */

  public final long getCurrentCacheSize()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentCacheSize();
  }


  /**
   * Returns the actual maximum number of array elements in a page.
   *
   */

  public final int getCurrentPageElementCount()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentPageElementCount();
  }


  /**
   * Returns the actual current maximum number of pages in the cache.  This
   * is usually the same as <code>getMaximumCachePageCount</code>, but is
   * 0 initially and may be smaller if there was not enough memory to allocate
   * the desired cache size.
   *
   */

  public final int getCurrentCachePageCount()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentCachePageCount();
  }


  /**
   * Returns the number of page ins completed between the last two library
   * operations.
   *
   */

  public final int getCurrentPageInCount()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentPageInCount();
  }


  /**
   * Returns the number of page outs completed between the last two library
   * operations.
   *
   */

  public final int getCurrentPageOutCount()
  {
    if (pagedArrayRef == null) return 0;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return 0;
    return array.getCurrentPageOutCount();
  }


  /**
   * Determines if any of the elements within the specified page,
   * <code>page</code>, are currently locked in memory.
   *
   * @param page	page to determine if any elements are locked in memory
   *
   */

  public final boolean isPageLocked(int page)
  {
    if (pagedArrayRef == null) return false;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return false;
    return array.isPageLocked(page);
  }


  /**
   * Determines if the specified page has been changed in the cache (and
   * not yet paged out), <code>page</code>.
   *
   * @param page	page to determine if it has been changed
   *
   */

  public final boolean isPageChanged(int page)
  {
    if (pagedArrayRef == null) return false;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return false;
    return array.isPageChanged(page);
  }


  /**
   * Determines if the specified page is currently cached, <code>page</code>.
   *
   * @param page	page to determine if it is cached
   *
   */

  public final boolean isPageInCache(int page)
  {
    if (pagedArrayRef == null) return false;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return false;
    return array.isPageInCache(page);
  }


  /**
   * Returns a vector indicating the pages currently resident in the cache.
   *
   */

  public final int [] getCurrentPagesInCache()
  {
    if (pagedArrayRef == null) return null;
    PagedArray array = (PagedArray)pagedArrayRef.get();
    if (array == null) return null;
    return array.getCurrentPagesInCache();
  }


} // end CacheAttributes
