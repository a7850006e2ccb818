package edu.obranex.vis.mesh;

import edu.obranex.vis.lang.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PagedArray {

    /**
     * constants for flags field of Page 
     */
    private final static int
        InUse   = 1<<0,    // flag: page is currently being accessed
        Locked  = 1<<1,    // flag: page is locked in the cache
        Changed = 1<<2,    // flag: page data has changed since it was loaded
        Dirty   = 1<<4;    // flag: page was modified but not flushed to file
    
    /**
     * File prefix for swap files.
     */
    public final static String SwapFilePrefix = "swap";
    
    /**
     * inner class Page
     */
    private final class Page {
        public volatile byte    flags = 0;
        public int pageIndex = -1;
        public long firstElementIndex = 0;
        public volatile long fileOffset = -1;
        public volatile byte bytes[] = null;

        public Page(long firstElementIndex) {
            this.firstElementIndex = firstElementIndex;
        }

        protected final void finalize() {
            bytes = null;
        }
    }

    /**
     * inner class CachePage
     */
    private final class CachePage {
        public CachePage next = null;
        public CachePage prev = null;
        public Page page = null;
    }

    /** 
     * private class Prefetcher 
     * 
     * An instance of this class is run by the thread pool so that pages can
     * be loaded asynchronously when the user expects to access sequentially 
     * nearby elements.
     */
    private final class Prefetcher implements Runnable {
        private PagedArray array = null;       // array we're fetching from
        private int pageIndex = -1;            // first page to fetch
        private int nPages = 0;                // number of pages to fetch

        /** 
         * Constructor
         * @param array data to fetch from
         * @param pageIndex page to fetch
         */
        public Prefetcher(PagedArray array, int pageIndex) {
            this.array = array;
            this.pageIndex = pageIndex;
            nPages = 1;
        }

        /** 
         * Constructor
         * @param array data to fetch from
         * @param pageIndex initial page to fetch
         * @param nPages number of pages to fetch
         */
        public Prefetcher(
            PagedArray  array, 
            int         pageIndex, 
            int         nPages
        )
        {
            this.array = array;
            this.pageIndex = pageIndex;
            this.nPages = nPages;
        }

        /** 
         * Run 
         */
        public final void run() {
            // Pages already resident are skipped here, and pageIn checks again under the page
            // monitor, so overlapping prefetches do not load a page twice.
            for (int i = 0; i < nPages; ++i)
                if (array.pages[i + pageIndex].bytes == null)
                    array.pageIn(i + pageIndex);
        }
    }

    /**
     * Decoder file from which data is drawn
     */
    private PagedFormatDecoder dataDecoder = null;
    
    /**
     * Index in the decoder of the data set we represent. 
     */
    private int dataSetIndex = 0;
    
    /**
     * The array's cache attributes.
     */
    private CacheAttributes cacheAttributes = null;

    /**
     * bytes in <code>swapFile</code>
     */
    private volatile long bytesInFile = 0;

    /**
     * directory containing <code>swapFile</code> 
     */
    private volatile String swapDirectory = null;

    /**
     * the <code>File</code> object for the file-backed storage 
     */
    private volatile File swapPath = null;

    /**
     * the swap file that holds pages written out of the cache
     */
    private volatile RandomAccessFile swapFile = null;

    /**
     * full pointer to the data if it's small enough for one block
     */
    private volatile byte fullDataSet[] = null;

    /**
     * true if the field <code>fullDataSet</code> is full and changed
     */
    private volatile boolean fullDataSetChanged = false;

    /**
     * head of list of pages in the cache
     */
    private volatile CachePage cacheListHead = null;

    /**
     * tail of list of pages in the cache
     */
    private volatile CachePage cacheListTail = null;

    /**
     * head of list of free elements
     */
    private volatile CachePage cacheFree = null;

    /**
     * maximum number of pages to keep in the cache 
     */
    private volatile int maximumPagesInCache = 0;

    /**
     * cache lock on all pages
     */
    private volatile boolean cacheLockAll = false;

    /**
     * number of pages currently in the cache 
     */
    private volatile int pagesInCache = 0;

    /**
     * number of bytes in the data set
     */
    private long byteCount = 0;
    
    /**
     * Number of pages in the data set.
     */
    private int pageCount = 0;
    
    /**
     * Array of pages.
     */
    private volatile Page pages[] = null;
    
    /**
     * Thread pool used to drive asynchronous prefetching of the cache.
     */
    private ThreadPool pool;

    /**
     * Constant: number of bytes per page.
     * Set by <code>initializeCache()</code>
     */
    private int bytesPerPage = 0;
    
    /** 
     * Constant: number of elements per page; constant. 
     * Set by <code>initializeCache()</code>
     */
    private int elementsPerPage = 0;
    
    /** 
     * Flag: true if <code>elementsPerPage</code> is a power of two; constant.
     * If it is, then divides are done using <code>&gt;&gt;</code>. 
     * Set by <code>initializeCache()</code>
     */
    private boolean elementsPerPagePowerOfTwo = false;
     
    /** 
     * Power of two if <code>elementsPerPage</code>is a power of two; constant.
     * Set by <code>initializeCache()</code>
     */
    private int elementsPerPageShift = 0;
    
    /**
     * total number of elements in the set
     */
    private long elementCount = 0;
    
    /**
     * Number of pages brought into the cache.
     */
    private volatile int pageInCount = 0;
    
    /**
     * Number of pages paged out of the cache.
     */
    private volatile int pageOutCount = 0;
    
    /** 
     * size of element in bytes
     */
    private int bytesPerElement = 0;

    /** 
     * Attributes of each element in the set
     */
    protected ElementAttributes elementAttributes = null;

    /**
     * Constrcutor. Creates array of each element with the given number of 
     * fields. These fields all have the name "noname" and have no flags.
     *
     * @param  elementCount  total number of elements in the set
     * @param  fieldCount    number of fields per element 
     */
    public PagedArray(long elementCount, int fieldCount) {
        if (elementCount <= 0 || fieldCount <= 0)
            throw new IllegalArgumentException();

        FieldAttributes fields[] = new FieldAttributes[fieldCount];

        for (int i = 0; i < fieldCount; ++i)
            fields[i] = new FieldAttributes("noname", FieldAttributes.BYTE_TYPE);
        elementAttributes = new ElementAttributes(fields);
        this.elementCount = elementCount;
        bytesPerElement = elementAttributes.getSize();
        // This value is recomputed by initializeCache, which also sets bytesPerElement again.
        byteCount = elementCount * bytesPerElement;
        dataDecoder = null; 
        dataSetIndex = 0;
        cacheAttributes = new CacheAttributes();
        cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }

    /**
     * Constructor. Creates cache attributes so that pages will be brought 
     * into memory as needed and written back out to a swap file when they're
     * no longer needed. Each element has the given number of fields. These 
     * fields all have the name "noname" and have no flags.
     *
     * @param elementCount  total number of elements in the array
     * @param fieldCount  number of fields per element 
     * @param cacheAttributes        cache attributes; must not be in use
     */
    public PagedArray(
        long elementCount, 
        int fieldCount, 
        CacheAttributes cacheAttributes
    )
    {
        if (elementCount <= 0 || fieldCount <= 0)
            throw new IllegalArgumentException();
        // A CacheAttributes object can be bound to only one array at a time. This constructor,
        // like the other explicit-attribute constructors, refuses one that is already bound.
        if (cacheAttributes.isBound()) throw new IllegalArgumentException();
        FieldAttributes fields[] = new FieldAttributes[fieldCount];
        for (int i = 0; i < fieldCount; ++i)
            fields[i] = new FieldAttributes("noname", FieldAttributes.BYTE_TYPE);
        elementAttributes = new ElementAttributes(fields);
        this.elementCount = elementCount;
        dataDecoder = null;
        dataSetIndex = 0;
        this.cacheAttributes = cacheAttributes;
        this.cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }
    
    /**
     * Constructor. Creates array of each element with the given attribuets.
     *
     * @param  elementCount       total number of elements in the set
     * @param  elementAttributes  describes attributes of elements in set 
     */
    public PagedArray(
        long elementCount, ElementAttributes elementAttributes
    )
    {
        if (elementCount <= 0 || elementAttributes == null)
            throw new IllegalArgumentException();
        this.elementAttributes = elementAttributes;
        this.elementCount = elementCount;
        dataDecoder = null;
        dataSetIndex = 0;
        cacheAttributes = new CacheAttributes();
        cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }

    /**
     * Constructor. Creates cache attributes so that pages will be brought 
     * into memory as needed and written back out to a swap file when they're
     * no longer needed. Each element has the given attributes.
     *
     * @param  elementCount        total number of elements in the set
     * @param  elementAttributes   describes attributes of elements in set
     * @param  cacheAttributes        cache attributes; must not be in use
     */
    public PagedArray(
        long elementCount, 
        ElementAttributes elementAttributes, 
        CacheAttributes cacheAttributes
    )
    {
        if (elementCount <= 0 || elementAttributes == null)
            throw new IllegalArgumentException();
        if (cacheAttributes.isBound()) throw new IllegalArgumentException();
        this.elementAttributes = elementAttributes;
        this.elementCount = elementCount;
        dataDecoder = null;
        dataSetIndex = 0;
        this.cacheAttributes = cacheAttributes;
        this.cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }

    /**
     * Constructor. Creates a PagedArray to access one of the data sets in
     * the file opened in <code>decoder</code>. <code>PagedArray</code> uses
     * default cache attributes. If the decoder format doesn't support 
     * createing PagedArrays, if the data set index is invalid, or if one of
     * the parameters is null, <code>IllegalArgumentException</code> will
     * be thrown.
     *
     * @param decoder      decoder containing data to fill the set with
     * @param dataSetIndex index of data set to load data from
     * @exception IllegalArgumentException <code>FormatDecoder</code> doesn't
     *            contain needed information, contains bad information, or one
     *            or more of the paramters is null.
     */
    public PagedArray(FormatDecoder decoder, int dataSetIndex)
    {
        if (decoder == null)
            throw new IllegalArgumentException(
                "null format decoder on PagedArray constructor"
            );
        if (dataSetIndex < 0)
            throw new IllegalArgumentException(
                "data set index < 0 on PagedArray constructor"
            );
        if (dataSetIndex >= decoder.getDataSetCount())
            throw new IllegalArgumentException(
                "data set index out of range on PagedArray constructor"
            );
        // The decoder must also be a PagedFormatDecoder. A failed cast is reported as
        // IllegalArgumentException.
        try {
            dataDecoder = (PagedFormatDecoder)decoder;
        }
        catch (ClassCastException ecc) {
            throw new IllegalArgumentException(
                "format decoder doesn't supported PagedArrays on " +
                "PagedArray constructor"
            );
        }
        elementAttributes = dataDecoder.getElementAttributes(dataSetIndex);
        if (elementAttributes == null)
            throw new IllegalArgumentException(
                "no element attributes on PagedArray constructor"
            ); 
        elementCount = dataDecoder.getElementCount(dataSetIndex);
        if (elementCount <= 0)
            throw new IllegalArgumentException(
                "no elements in data set on PagedArray constructor"
            ); 
        this.dataSetIndex = dataSetIndex;
        cacheAttributes = new CacheAttributes();
        cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }

    /**
     * Constructor. Creates a PagedArray to access one of the data sets in
     * the file opened in <code>decoder</code>. <code>cacheAttributes</code>
     * must not already be in use. If the decoder format doesn't support
     * createing PagedArrays, if the data set index is invalid, or if one of
     * the parameters is null, <code>IllegalArgumentException</code> will be
     * thrown.
     *
     * @param decoder          decoder containing data to fill the set with
     * @param dataSetIndex     index of data set to load data from
     * @param cacheAttributes  cache attributes.
     * @exception IllegalArgumentException <code>FormatDecoder</code> doesn't
     *            contain needed information, contains bad information, or one
     *            or more of the paramters is null, cache attrobites already
     *            in use.
     */
    public PagedArray(
        FormatDecoder  decoder, 
        int            dataSetIndex,
        CacheAttributes    cacheAttributes
    )
    {
        if (decoder == null)
            throw new IllegalArgumentException(
                "null format decoder on PagedArray constructor"
            );
        if (cacheAttributes == null)
            throw new IllegalArgumentException(
                "null cache attributes on PagedArray constructor"
            );
        if (dataSetIndex < 0)
            throw new IllegalArgumentException(
                "data set index < 0 on PagedArray constructor"
            );
        if (dataSetIndex >= decoder.getDataSetCount())
            throw new IllegalArgumentException(
                "data set index out of range on PagedArray constructor"
            );
        try {
            dataDecoder = (PagedFormatDecoder)decoder;
        }
        catch (ClassCastException ecc) {
            throw new IllegalArgumentException(
                "format decoder doesn't supported PagedArrays on " +
                "PagedArray constructor"
            );
        }
        // This check comes after the cast, so a non-paged decoder is reported before a
        // bound-attributes error.
        if (cacheAttributes.isBound())
            throw new IllegalArgumentException(
                "cache attributes already in use on PagedArray constructor"
            );
        elementAttributes = dataDecoder.getElementAttributes(dataSetIndex);
        if (elementAttributes == null)
            throw new IllegalArgumentException(
                "no element attributes on PagedArray constructor"
            ); 
        elementCount = dataDecoder.getElementCount(dataSetIndex);
        if (elementCount <= 0)
            throw new IllegalArgumentException(
                "no elements in data set on PagedArray constructor"
            ); 
        this.dataSetIndex = dataSetIndex;
        this.cacheAttributes = cacheAttributes;
        this.cacheAttributes.bind(this);
        pool = new ThreadPool(0, 4, 1000);
        initializeCache();
    }

    /**
     * Finalizer.
     */
    protected final void finalize() {
        if (fullDataSet != null) fullDataSet = null;
        pages = null;
        CachePage next, page = cacheListHead;
        while (page != null) {
            next = page.next;
            page.next = null;
            page.prev = null;
            page = next;
        }
        cacheListHead = null;
        cacheListTail = null;
        page = cacheFree;
        while (page != null) {
            next = page.next;
            page.next = null;
            page.prev = null;
            page = next;
        }
        cacheFree = null;
        elementAttributes = null;
        dataDecoder = null;
        // Unbinding lets the same CacheAttributes object be passed to another PagedArray.
        if (cacheAttributes != null) cacheAttributes.unbind();
        cacheAttributes = null;
        if (swapFile != null) {
            // The swap file is closed and then deleted here. deleteOnExit in createSwapFile covers
            // the case where this finalizer does not run.
            try { swapFile.close(); swapPath.delete(); }
            catch (IOException ioe) {}
            swapFile = null;
            swapPath = null;
            swapDirectory = null;
        }
    }

    /**
     * Initializes caching variables. Must be called before the array is used.
     */
    private final void initializeCache() {
        bytesPerElement = elementAttributes.getSize();
        byteCount = elementCount * (long)bytesPerElement;

        // Integer division drops any leftover, so a page holds only whole elements. Example: with
        // a maximumPageSize of 4000 and 12-byte elements, that gives 333 elements, and 3996 bytes
        // per page.
        elementsPerPage = 
            cacheAttributes.maximumPageSize / bytesPerElement;
        bytesPerPage = elementsPerPage * bytesPerElement;
        int bitCount = 0, powerOfTwo = 0;
        // This loop counts the set bits in elementsPerPage and the trailing zeros below the lowest
        // set bit. Exactly one set bit means a power of two, and the zero count becomes the shift.
        // Example: 1024 has one bit and ten trailing zeros, so the shift is 10.
        for (int val = elementsPerPage; val != 0; val >>= 1)
            if ((val & 0x0001) == 1) ++bitCount;
            else if (bitCount == 0) ++powerOfTwo;
        if (bitCount == 1) {
            elementsPerPagePowerOfTwo = true;
            elementsPerPageShift = powerOfTwo;
        } else {
            elementsPerPagePowerOfTwo = false;
            elementsPerPageShift = 0;
        }
        // The page count is rounded up so the last, partial page is included. Example: 10000 bytes
        // with 3996-byte pages gives 2 full pages plus a remainder, so 3 pages.
        pageCount = (int)(byteCount / (long)bytesPerPage);
        if ((byteCount % (long)bytesPerPage) > 0) ++pageCount;
        maximumPagesInCache = cacheAttributes.maximumPagesInCache;
        if (pageCount < maximumPagesInCache) maximumPagesInCache = pageCount;
        cacheListHead = null;
        cacheListTail = null;
        cacheFree = null;
        fullDataSet = null;
        fullDataSetChanged = false;
        pages = null;

        // The whole set is held in one array when every page fits in the cache and the byte count
        // fits in an int. From then on, every accessor branches on fullDataSet != null, and pages
        // stays null.
        if (((maximumPagesInCache * bytesPerPage) >= byteCount) &&
            ((int)byteCount == byteCount))
            fullDataSet = new byte[(int)byteCount];

        if (fullDataSet == null) {
            pages = new Page[pageCount];
            // Each Page records its first element index, so accessors can compute in-page offsets
            // without a multiply.
            for (int index = pageCount - 1; index >= 0; --index) {
                pages[index] = new Page((long)index * (long)elementsPerPage);
                pages[index].pageIndex = index;
            }
        } else if (dataDecoder == null) {
            for (int index = (int)byteCount - 1; index >= 0; --index)
                fullDataSet[index] = 0;
        } else {
            try {
                dataDecoder.read(
                    dataSetIndex, 0, (int)elementCount, fullDataSet
                );
            }
            catch (IOException ioe) {
                // couldn't read from file
                cacheAttributes.outOfSpaceListener.outOfSpace();
                // A read failure during setup is reported to the out-of-space listener and then
                // ends the JVM. No exception reaches the constructor's caller.
                System.exit(1);
            }
        }

        pagesInCache = 0;
        cacheLockAll = false;
        pageInCount = 0;
        pageOutCount = 0;

        swapFile = null;
        swapPath = null;
        swapDirectory = null;
        bytesInFile = 0;
        // The swap directory must be set while swapFile is still null, because setSwapDirectory
        // rejects changes after the file exists. The file is created even when the whole set is in
        // memory.
        setSwapDirectory(cacheAttributes.swapDirectory);
        createSwapFile();
    }

    /** 
     * Attempts to make room in the cache for <code>pages</code> number of
     * frames by trimming the number of frames to <code>maximumPagesInCache 
     * - pages</code>.
     *
     * @param pages number of pages to make room for
     * @return byte array (if one created) or null 
     */
    private final byte[] makeRoom(int pages) {
        byte[] bytes = null;

        // no room needed
        if (pagesInCache + pages <= maximumPagesInCache) return bytes;

        // can't page out if the cache is globally locked
        if (cacheLockAll) return bytes;

        // need to acquire lock on the cache list
        synchronized (this) {
            // remove the appropriate number of pages
            int max = maximumPagesInCache - pages;
            // The walk starts at the tail, the oldest loaded page, and moves towards the head.
            // pageOut leaves Locked pages linked, so they are stepped over; the loop ends when
            // enough pages are out or every page has been visited.
            CachePage ce = cacheListTail;
            while (pagesInCache > max && ce != null) {
                CachePage prev = ce.prev;
                bytes = pageOut(ce);
                ce = prev;
            }
        }

        return bytes;
    }

    /**
     * Brings the page identified by <code>index</code> into 
     * the cache if it's not already there.
     *
     * @param index index of page to be brought in
     */
    private final void pageIn(int index) {
        // Room is made before the page is locked, so any byte array freed by eviction can be
        // reused for this page. If the page turns out to be resident already, that freed array is
        // simply dropped.
        byte[] bytes = makeRoom(1);
        Page page = pages[index];
        if (page.bytes != null) return;
        synchronized (page) {
            // The null check is repeated under the page monitor because a Prefetcher or another
            // caller may have loaded the page since the unlocked check.
            if (page.bytes != null) return;
            if (bytes == null) page.bytes = new byte[bytesPerPage];
            else page.bytes = bytes;
            // A page that has never been changed comes from the decoder, or is zeros when there is
            // no decoder. Once changed, its current contents live only in the swap file at
            // fileOffset.
            if ((page.flags & Changed) == 0) {
                if (dataDecoder == null) 
                    for (int i = bytesPerPage - 1; i >= 0; --i)
                        page.bytes[i] = (byte)0;
                else {
                    // The element index is computed in int arithmetic, so a data set whose first
                    // element on a page exceeds the int range would overflow here. The last page
                    // asks only for the elements that remain. The decoder reads one shared file,
                    // so each read holds the decoder.
                    int elementIndex = index * elementsPerPage;
                    try {
                        synchronized (dataDecoder) {
                            dataDecoder.read(
                                dataSetIndex, 
                                elementIndex, 
                                (int)Math.min(elementsPerPage, elementCount - elementIndex), 
                                page.bytes
                            );
                        }
                    }
                    catch (IOException ioe) {
                        // couldn't read from file
                        cacheAttributes.outOfSpaceListener.outOfSpace();
                        System.exit(1);
                    }
                }
            } else {
                try {
                    synchronized (swapFile) {
                        swapFile.seek(page.fileOffset);
                        swapFile.read(page.bytes, 0, bytesPerPage);
                    }
                }
                catch (IOException ioe) {
                    // couldn't read from file
                    cacheAttributes.outOfSpaceListener.outOfSpace();
                    System.exit(1);
                }
            }

        }
        // The list is changed under the array's monitor. The page is pushed at the head as most
        // recently loaded, and eviction in makeRoom takes from the tail. List nodes are reused
        // from cacheFree before new ones are allocated.
        synchronized (this) {
            // need to acquire lock on the cache list
            // add new element to the list
            CachePage ce;
            if (cacheFree == null) ce = new CachePage();
            else { 
                ce = cacheFree; 
                cacheFree = ce.next;
            }
            ce.page = page;
            ce.prev = null;
            ce.next = cacheListHead;
            if (cacheListHead != null) cacheListHead.prev = ce;
            cacheListHead = ce;
            if (cacheListTail == null) cacheListTail = ce;
            pagesInCache++;
            ++pageInCount;
        }
    }

    /**
     * Brings the page identified by <code>cachePage</code> out 
     * of the cache if it's not locked and returns its memory for use
     * in a different frame. 
     *
     * @param cachePage entry in the cache list
     * @return the bytes of the page that was freed or null if the
     *         page wasn't paged out
     */
    private final byte[] pageOut(CachePage cachePage) {   
        Page page = cachePage.page;    
        byte bytes[] = null;

        // A Locked page is left in place and null is returned. The page is not unlinked, so
        // pagesInCache does not drop.
        if ((page.flags & Locked) != 0) return bytes;

        synchronized (page) {
            // Dirty data must reach the swap file before bytes is cleared. Otherwise pageIn would
            // later read stale or unwritten swap data for a Changed page.
            if ((page.flags & Dirty) != 0) flushPage(page);
            bytes = page.bytes;
            page.bytes = null;
        }

        // The unlink happens outside the page monitor. Callers reach pageOut from inside
        // synchronized(this), which guards the list and pagesInCache.
        CachePage next = cachePage.next;
        if (cachePage.prev != null) cachePage.prev.next = next;
        if (next != null) next.prev = cachePage.prev;
        if (cacheListHead == cachePage) cacheListHead = next;
        if (cacheListTail == cachePage) cacheListTail = cachePage.prev;
        // The node is pushed onto the free list with its page reference cleared, so pageIn can
        // reuse it.
        cachePage.next = cacheFree;
        cachePage.prev = null;
        cachePage.page = null;
        cacheFree = cachePage;
        --pagesInCache;
        ++pageOutCount;
        return bytes;
    }

    /**
     * Flushes page out to the disk.
     *
     * @param page page to flush
     */
    private final void flushPage(Page page) {
        // Swap space is assigned to a page once, at the end of the file, and the page keeps that
        // slot for the rest of its life. Example: with 4096-byte pages, the first three pages
        // flushed get offsets 0, 4096 and 8192.
        if (page.fileOffset == -1) {
            page.fileOffset = bytesInFile;
            bytesInFile += bytesPerPage;
        }
        try {
            synchronized (swapFile) {
                swapFile.seek(page.fileOffset);
                swapFile.write(page.bytes, 0, bytesPerPage);
            }
        } catch (IOException ioe) {
            cacheAttributes.outOfSpaceListener.outOfSpace();
            System.exit(1);
        }
        // The mask with 0xff keeps the result within byte range after the int complement, so the
        // compound assignment to the byte field stores only the low flag bits.
        page.flags &= (~Dirty & 0xff);
    }

    /**
     * Flushes all array data to the disk, but doesn't clear the cache.
     */
    public final void flushCache() {
        // When the whole set is in memory there is no paging, so flushing does nothing.
        if (fullDataSet != null) return;
        synchronized (this) {
            CachePage ce = cacheListHead;
            Page page;
            while (ce != null) {
                page = ce.page;
                // Each page is flushed under its own monitor, nested inside the array monitor, so
                // a concurrent setRawBytes cannot change bytes mid-write.
                synchronized (page) {
                    // flush page, if it has unflushed changes
                    if ((page.flags & Dirty) != 0) flushPage(page);
                }
                ce = ce.next;
            }
        }
    }

    /**
     * Flushes all array data to the disk and clears the cache (dumps
     * everything that's cache into main memory). The array is set up so that
     * the data will be reloaded from the disk the next time getRange is
     * called.
     */
    public final void clearCache() {
        if (fullDataSet != null) return;
        synchronized (this) {
            CachePage next;
            CachePage ce = cacheListHead;
            while (ce != null) {
                // The next node is saved before pageOut because pageOut relinks the current node
                // into the free list. Locked pages stay cached.
                next = ce.next;
                pageOut(ce);
                ce = next;
            }
        }
    }

    /**
     * Creates the swap file.
     */
    private final void createSwapFile() {
        try {
            if (swapDirectory == null)
                swapPath = File.createTempFile(SwapFilePrefix, "");
            else
                swapPath = File.createTempFile(
                    SwapFilePrefix, "", new File(swapDirectory)
                );
            swapFile = new RandomAccessFile(swapPath, "rw");
            // The temporary file is registered for deletion when the JVM exits normally.
            swapPath.deleteOnExit();
        } catch (IOException ioe) {
            cacheAttributes.outOfSpaceListener.outOfSpace();
            System.exit(1);
        }
    }   

    /**
     * Returns the filename of the disk cache file. 
     *
     * @return filname name or null if none
     */
    final String getSwapFilename() {
        if (swapPath == null) return null;
        try {
            return swapPath.getCanonicalPath();
        }
        catch (IOException ioe) { return null; }
    }

    /** 
     * Returns the filename of the diretory containing the swap file 
     *
     * @return filename or null if none 
     */
    final String getSwapDirectory() {
        return swapDirectory;
    }

    /**
     * Changes the disk cache directory. If the file has already been created,
     * this this is an error.
     *
     * @param directory directory name 
     * @exception IllegalArgumentException file has already been created or 
     *                                     bad filename
     */
    public final synchronized void setSwapDirectory(String directory) 
        throws IllegalArgumentException
    {
        if (swapFile != null)
            throw new IllegalArgumentException(
                "cannot set swap directory after swap file " +
                "has been created"
            );
        if (directory == null || directory.length() == 0)
            swapDirectory = null;
        else {   
            // A blank or null name selects the platform default temp directory in createSwapFile.
            // A name that is not an existing directory is rejected.
            swapDirectory = new String(directory);
            try {
                if (!new File(swapDirectory).isDirectory())
                    throw new IllegalArgumentException(
                        "malformed swap directory name"
                    );
            }
            catch (Exception e) {
                throw new IllegalArgumentException(
                    "malformed swap directory name"
                );
            }
        }
    }

    /** 
     *  Returns the decoder the data in <code>this</code> comes from, or
     *  <code>null</code> if none. 
     *
     *  @return the decoder, or <code>null</code> 
     */
    public final PagedFormatDecoder getDecoder() { return dataDecoder; }
    
    /** 
     *  Returns the index in the decoder of the data set contained in
     *  <code>this</code>. 
     *
     *  @return the index 
     */
    public final int getDataSetIndex() { return dataSetIndex; }

    /**
     * Returns whether the cache is globally locked.
     *
     * @return cache locked?
     */
    public final boolean isCacheGlobalLocked() {
        return cacheLockAll;
    }

    /**                                                                 
     * Returns whether the page at the specified index is currently 
     * locked in the cache. 
     *
     * @param  index index of element 
     * @return true if page is locked 
     */              
    public final boolean isCacheLocked(long index) {
        if (fullDataSet != null) return true;
        return (pages[(int)(index / (long)elementsPerPage)].flags & Locked)
            != 0;
    }

    /**
     * Locks/unlocks <code>this</code>'s pages in the cache. If the cache is
     * locked, none of the pages will be removed from memory when they're
     * no longer used.
     *
     * @param lock lock on array cache or not
     */
    public final void cacheGlobalLock(boolean lock) {
        cacheLockAll = lock;
        if (fullDataSet != null) return;
        // Releasing the global lock trims the cache back to its limit, since the cache may have
        // grown while the lock was held.
        if (!lock) makeRoom(0);
    }
   
    /**
     * Locks/unlocks <code>this</code>'s page at the specified index 
     * in the cache. If the page is locked in the cache it won't be
     * removed from memory when it's no longer used.
     *
     * @param index index of element
     * @param lock lock on page at <code>index</code>, or not
     */
    public final void cacheLock(long index, boolean lock) {
        if (fullDataSet != null) return;
        Page page = pages[(int)(index / (long)elementsPerPage)];
        synchronized (page) {
            if (lock) page.flags |= Locked;
            else page.flags &= (~Locked & 0xff);
        }
        if (!lock) makeRoom(0);
    }

    /**
     * Locks/unlocks <code>this</code>'s pages in the cache starting with the 
     * page <code>firstIndex</code> and ending with <code>lastIndex</code>.
     * If the pages are locked in the cache, they won't be removed from
     * memory when they're no longer used.
     *
     * @param firstIndex index of first element to lock 
     * @param lastIndex index of last element to lock
     * @param lock lock on page at <code>index</code>, or not
     */
    public final void cacheLock(long firstIndex, long lastIndex, boolean lock) {
        if (fullDataSet != null) return;
        int firstPage = (int)(firstIndex / (long)elementsPerPage);
        // The range covers the pages from the first index's page to the last index's page.
        int pageCount = (int)(lastIndex / (long)elementsPerPage) - firstPage + 1;
        int p;
        Page page;
        for (int n = 0; n < pageCount; ++n) {
            p = firstPage + n;
            page = pages[p];
            synchronized (page) {
                if (lock) page.flags |= Locked;
                else page.flags &= (~Locked & 0xff);
            }
        }
        if (!lock) makeRoom(0);
    }

    /**
     * Forces the page at the specified index to be fetched from the backing
     * file and brought into memory if it is not already there. This is 
     * useful if the user expecteds to soon use array elements that are 
     * on the page.
     *
     * @param  index index of element whose page is prefetched
     */
    public final void prefetch(long index) {
        if (fullDataSet != null) return;
        int firstPage = (int)(index / (long)elementsPerPage);
        if (pages[firstPage].bytes != null) return;
        pool.addJob(new Prefetcher(this, firstPage));
    }
 
    /**
     * Forces the pages between <code>firstIndex</code> and
     * <code>lastIndex</code> to be fetched from the backing file and brought 
     * into memory if it is not already there. This is useful if the user 
     * expecteds to soon use array elements that are on the pages.
     *
     * @param firstIndex index of first element to prefetch
     * @param lastIndex index of last element to prefetch 
     */
    public final void prefetch(long firstIndex, long lastIndex) {
        if (fullDataSet != null) return;
        int firstPage = (int)(firstIndex / (long)elementsPerPage);
        // This uses the same page range as cacheLock. Each job loads only the pages whose bytes
        // are still null when it runs.
        int pageCount = (int)(lastIndex / (long)elementsPerPage) - firstPage + 1;
        pool.addJob(new Prefetcher(this, firstPage, pageCount));
    }

    /**
     * Returns the size of the data set in bytes.
     *
     * @return size 
     */
    public final long getSize() {
        return byteCount;
    }

    /**
     * Returns the number of elements in the data set.
     *
     * @return number of elements 
     */
    public final long getElementCount() {
        return elementCount;
    }

    /** 
     * Returns a structure containing the names and flags of each field
     * of each record in the data set. 
     *
     * @return element attributes
     */
    public final ElementAttributes getElementAttributes() {
        return elementAttributes;
    }

    /** 
     * Returns the cache attributes 
     *
     * @return attributes
     */
    public final CacheAttributes getCacheAttributes() {
        return cacheAttributes;
    }

    /**
     * Sets the current maximum cache size in bytes. If the data set is stored
     * in a single block, nothing happens. If the new cache size is 
     * greater than the current data set size, then the maximum number
     * of pages in the cache is set to the number of pages in the array.
     *
     * @param newSize new cache size in bytes
     */
    final void setMaximumCacheSize(long newSize) {
        if (fullDataSet != null) return;
        if (newSize <= 0) return;
        int newMax = (int)(newSize / (long)bytesPerPage);
        // The page count is rounded up so the new limit is never below newSize. It is then capped
        // at pageCount, and makeRoom(0) evicts down to the new limit at once.
        if ((newMax * bytesPerPage) < newSize) ++newMax;
        if (newMax > pageCount) newMax = pageCount;
        cacheAttributes.maximumPagesInCache = newMax;
        maximumPagesInCache = newMax;
        makeRoom(0);
    }

    /**
     * Returns the number of pages in the data set.
     *
     * @return number of pages in the data set.
     */
    final int getDataSetPageCount() { return pageCount; }    

    /**
     * Returns the current page size in bytes.
     *
     * @return current size in bytes 
     */
    final int getCurrentPageSize() { return bytesPerPage; }   

    /**
     * Returns the current page size in elements.
     *
     * @return current number of elements per page 
     */
    final int getCurrentPageElementCount() { return elementsPerPage; }

    /**
     * Returns the number of pages currently in the cache.
     *
     * @return number of pages in cache 
     */
    final int getCurrentCachePageCount() { return pagesInCache; }

    /**
     * Returns the array's cache size in bytes.
     *
     * @return cache size in bytes 
     */
    final long getCurrentCacheSize() {
        return (long)pagesInCache * (long)bytesPerPage;
    }

    /**
     * Returns the cummulative number of pages brought into the cache.
     *
     * @return page in count 
     */
    final int getCurrentPageInCount() {
        return pageInCount;
    }   
    
    /**
     * Returns the cummulative number of pages paged out of the cache.
     *
     * @return page out count 
     */
    final int getCurrentPageOutCount() {
        return pageOutCount;
    }

    /**
     * Returns whether the page at the given index is current locked 
     * into the cache. This can be set using <code>cacheLock()</code>.
     *
     * @param pageIndex index of page.
     */
    final boolean isPageLocked(int pageIndex) {
        if (fullDataSet != null) return true;
        return (pages[pageIndex].flags & Locked) != 0;
    }

    /**
     * Returns <code>true</code> if the data in the given page has been
     * modified since it has been loaded fromt the main data file.
     * @param pageIndex index of page 
     */
    final boolean isPageChanged(int pageIndex) {
        // With the whole set in memory there is only one block, so its changed flag stands for
        // every page.
        if (fullDataSet != null) return fullDataSetChanged;
        return (pages[pageIndex].flags & Changed) != 0;
    }

    /**
     * Returns <code>true</code> if the given page is currently in the
     * cache. 
     * @param pageIndex index of page.
     */
    final boolean isPageInCache(int pageIndex) {
        if (fullDataSet != null) return true;
        return pages[pageIndex].bytes != null;
    }

    /**
     * Returns an array containing indices of all the pages currently in the
     * cache or <code>null</code> if the data set is contained in a single 
     * page.
     *
     * @return indices of pages 
     */
    final synchronized int[] getCurrentPagesInCache() {
        if (fullDataSet != null) return null;
        // The array is sized and filled under the list lock, so no load or eviction runs during
        // the walk.
        int[] pages = new int[pagesInCache];
        int j = 0;
        CachePage ce = cacheListHead;
        while (ce != null) {
            pages[j++] = ce.page.pageIndex;
            ce = ce.next;
        }
        return pages;
    }

    /**
     * Returns the raw bytes for the specified element.
     *
     * @param index index of element 
     * @param buffer buffer to receive the element chunk's bytes
     */
    public final void getRawBytes(long index, byte[] buffer) {
        if (fullDataSet != null) {
            System.arraycopy(fullDataSet, 
                             (int)(index * (long)bytesPerElement),
                             buffer,
                             0,
                             bytesPerElement);
            return;
        }

        // When elementsPerPage is a power of two, a shift replaces the long division. Example: a
        // shift of 10 gives 2050 >> 10 = 2.
        int firstPage;
        if (elementsPerPagePowerOfTwo)
            firstPage = (int)(index >> elementsPerPageShift);
        else
            firstPage = (int)(index / (long)elementsPerPage);
        Page page = pages[firstPage];
        // Offset is in bytes: element index minus the page's first element index, times the
        // element size. Example: with 1024 elements per page and 4-byte elements, index 2050 lies
        // on page 2, which starts at element 2048, so the offset is (2050 - 2048) * 4 = 8.
        int offset = (int)((index - page.firstElementIndex) 
                     * (long)bytesPerElement);

        // The loop repeats until the bytes are read under the page's monitor. Another thread can
        // page this page out between pageIn returning and the lock being taken, which leaves bytes
        // null. In that case the page is loaded again.
        while (true) {
            // page not in the cache, bring it in
            if (page.bytes == null) pageIn(firstPage);

            // the page may be paged out again before we lock it; retry then
            synchronized (page) {
                page.flags |= InUse;
                byte[] bytes = page.bytes;
                // Testing for null inside the monitor is what matters. pageOut clears bytes only
                // while it holds this same monitor, so a non-null value here stays valid until the
                // block exits.
                if (page.bytes != null) {
                    switch (bytesPerElement) {
                        case 1:
                            buffer[0] = bytes[offset]; 
                            break;
                        case 2:
                            buffer[0] = bytes[offset]; 
                            buffer[1] = bytes[offset + 1]; 
                            break;
                        case 3:
                            buffer[0] = bytes[offset]; 
                            buffer[1] = bytes[offset + 1]; 
                            buffer[2] = bytes[offset + 2]; 
                            break;
                        case 4:
                            buffer[0] = bytes[offset]; 
                            buffer[1] = bytes[offset + 1]; 
                            buffer[2] = bytes[offset + 2]; 
                            buffer[3] = bytes[offset + 3]; 
                            break;
                        default:
                            System.arraycopy(bytes, 
                                             offset, 
                                             buffer, 
                                             0, 
                                             bytesPerElement);
                    }

                    // unlock memory
                    page.flags &= (~InUse & 0xff);
                    return;
                }
                
                // unlock memory
                page.flags &= (~InUse & 0xff);
            }
        }
    }

    /**
     * Returns the raw bytes for a range of elements.
     *
     * @param index index of first element in range
     * @param count count of elements in range 
     * @param buffer buffer to receive the elements' bytes
     */
    public final void getRawBytes(long index, int count, byte[] buffer) {
        if (fullDataSet != null) {
            System.arraycopy(fullDataSet, 
                             (int)(index * (long)bytesPerElement),
                             buffer,
                             0,
                             bytesPerElement * count);
            return;
        }

        int firstPage, offset;
        if (elementsPerPagePowerOfTwo) 
            firstPage = (int)(index >> elementsPerPageShift);
        else 
            firstPage = (int)(index / (long)elementsPerPage);
        // The offset here is in elements, not bytes. It is scaled by bytesPerElement at each copy.
        offset = (int)(index - 
                 (long)(firstPage * elementsPerPage));
        // number of pages covering the elements offset .. offset + count - 1
        int pageCount = (offset + count - 1) / elementsPerPage + 1;
        int p, bytesToCopy, elementCount;
        int bufferOffset = 0;
        Page page;
        for (int n = 0; n < pageCount; ++n) {
            p = firstPage + n;
            page = pages[p];
            // Each page has its own retry loop, so a page evicted mid-copy is loaded again before
            // the range moves on. The offset, count and bufferOffset values carry across pages,
            // and only the first page starts at a non-zero offset.
            while (true) {
                // page not in the cache, bring it in
                if (page.bytes == null) pageIn(p);

                // the page may be paged out again before we lock it; retry then
                synchronized (page) {
                    page.flags |= InUse;
                    if (page.bytes != null) {
                        // The copy stops at the end of this page or at the remaining count,
                        // whichever comes first. Example: with 1024 elements per page, offset 1000
                        // and count 50, the first page gives 24 elements and the next page gives
                        // 26.
                        elementCount = elementsPerPage - offset;
                        if (elementCount > count) elementCount = count;
                        bytesToCopy = elementCount * bytesPerElement;
                        System.arraycopy(page.bytes, 
                                         offset * bytesPerElement,
                                         buffer,
                                         bufferOffset,
                                         bytesToCopy);
                        bufferOffset += bytesToCopy;
                        count -= elementCount;
                        offset = 0;
                        page.flags &= (~InUse & 0xff);
                        break;
                    }
                    
                    // unlock memory
                    page.flags &= (~InUse & 0xff);
                }
            }
        }

    }

    /**
     * Sets the raw bytes for the specified element.
     *
     * @param index index of element 
     * @param buffer buffer containing the element chunk's bytes
     */
    public final void setRawBytes(long index, byte[] buffer) {
        if (fullDataSet != null) {
            System.arraycopy(buffer, 
                             0,
                             fullDataSet, 
                             (int)(index * (long)bytesPerElement),
                             bytesPerElement);
            fullDataSetChanged = true;
            return;
        }
 
        int firstPage;
        if (elementsPerPagePowerOfTwo) 
            firstPage = (int)(index >> elementsPerPageShift);
        else
            firstPage = (int)(index / (long)elementsPerPage);
        int offset = (int)(index - (long)(firstPage * elementsPerPage)) *
                     bytesPerElement;
        Page page = pages[firstPage];
        // This uses the same retry rule as getRawBytes: the write happens only when bytes is
        // non-null under the page's monitor.
        while (true) {
            // page not in the cache, bring it in
            if (page.bytes == null) pageIn(firstPage);

            // the page may be paged out again before we lock it; retry then
            synchronized (page) {
                page.flags |= InUse;
                byte bytes[] = page.bytes;
                if (bytes != null) {
                    switch (bytesPerElement) {
                        case 1:
                            bytes[offset] = buffer[0]; 
                            break;
                        case 2:
                            bytes[offset] = buffer[0]; 
                            bytes[offset + 1] = buffer[1]; 
                            break;
                        case 3:
                            bytes[offset] = buffer[0]; 
                            bytes[offset + 1] = buffer[1]; 
                            bytes[offset + 2] = buffer[2]; 
                            break;
                        case 4:
                            bytes[offset] = buffer[0]; 
                            bytes[offset + 1] = buffer[1]; 
                            bytes[offset + 2] = buffer[2]; 
                            bytes[offset + 3] = buffer[3]; 
                            break;
                        default:
                            System.arraycopy(buffer, 
                                             0, 
                                             bytes, 
                                             offset, 
                                             bytesPerElement);
                    }

                    // mark modified and unlock memory
                    page.flags |= Changed | Dirty;
                    page.flags &= (~InUse & 0xff);
                    return;
                }

                // unlock memory
                page.flags &= (~InUse & 0xff);
            }
        }

    }

    /**
     * Sets the raw bytes for the specified elements.
     *
     * @param index index of first element to set
     * @param count number of elements to set
     * @param buffer buffer containing the elements' bytes
     */
    public final void setRawBytes(long index, int count, byte[] buffer) {
        if (fullDataSet != null) {
            System.arraycopy(buffer, 
                             0,
                             fullDataSet, 
                             (int)(index * (long)bytesPerElement),
                             bytesPerElement * count);
            fullDataSetChanged = true;
            return;
        }

        int firstPage, offset;
        if (elementsPerPagePowerOfTwo) 
            firstPage = (int)(index >> elementsPerPageShift);
        else 
            firstPage = (int)(index / (long)elementsPerPage);
        offset = (int)(index - 
                 (long)(firstPage * elementsPerPage));
        // number of pages covering the elements offset .. offset + count - 1
        int pageCount = (offset + count - 1) / elementsPerPage + 1;
        int p, bytesToCopy, elementCount;
        int bufferOffset = 0;
        Page page;
        for (int n = 0; n < pageCount; ++n) {
            p = firstPage + n;
            page = pages[p];
            while (true) {
                // page not in the cache, bring it in
                if (page.bytes == null) pageIn(p);

                // the page may be paged out again before we lock it; retry then
                synchronized (page) {
                    page.flags |= InUse;
                    if (page.bytes != null) {
                        elementCount = elementsPerPage - offset;
                        if (elementCount > count) elementCount = count;
                        bytesToCopy = elementCount * bytesPerElement;
                        System.arraycopy(buffer, 
                                         bufferOffset,
                                         page.bytes, 
                                         offset * bytesPerElement,
                                         bytesToCopy);
                        bufferOffset += bytesToCopy;
                        count -= elementCount;
                        offset = 0;
                        // Every page that receives data is marked Changed and Dirty so that the
                        // write survives eviction.
                        page.flags |= Changed | Dirty;
                        page.flags &= (~InUse & 0xff);
                        break;
                    }
                    
                    // unlock memory
                    page.flags &= (~InUse & 0xff);
                }
            }
        }

    }

    /** 
     * Returns the fields of the element from <code>this</code> array
     * at <code>index</code>, setting the fields of <code>element</code>
     * to the values in the array.
     * <p>
     * <b>Note:</b> If the attributes of element differ from
     * the attributes of <code>this</code> array, this method calls
     * <code>element.setAttributes(elementAttributes)</code> before 
     * copying the data into the element.
     *
     * @param index index of the elements to get 
     * @param element structure that receives the index'th element
     */
    public final void get(long index, Element element) {
        // make sure array variables are updated 
        if (element.attrib != elementAttributes)
            element.setAttributes(elementAttributes);

        if (fullDataSet != null) {
            int offset = (int)(index * (long)bytesPerElement);
            byte bytes[] = element.bytes;
            switch (bytesPerElement) {
                case 1:
                    bytes[0] = fullDataSet[offset]; 
                    break;
                case 2:
                    bytes[0] = fullDataSet[offset]; 
                    bytes[1] = fullDataSet[offset + 1]; 
                    break;
                case 3:
                    bytes[0] = fullDataSet[offset]; 
                    bytes[1] = fullDataSet[offset + 1]; 
                    bytes[2] = fullDataSet[offset + 2]; 
                    break;
                case 4:
                    bytes[0] = fullDataSet[offset]; 
                    bytes[1] = fullDataSet[offset + 1]; 
                    bytes[2] = fullDataSet[offset + 2]; 
                    bytes[3] = fullDataSet[offset + 3]; 
                    break;
                default:
                    System.arraycopy(fullDataSet, 
                                     offset, 
                                     bytes, 
                                     0, 
                                     bytesPerElement);
            }
            return;
        }

        getRawBytes(index, element.bytes);
    }

    /** 
     * Sets the fields of the <code>index</code>'th element in the set
     * to the field values in <code>src</code>.
     *
     * @param index index of element to set 
     * @param src structure containing the new values of the elemenet
     */
    public final void set(long index, 
                          Element src) 
    {
        if (fullDataSet != null) {
            int offset = (int)(index * (long)bytesPerElement);
            byte bytes[] = src.bytes;
            switch (bytesPerElement) {
                case 1:
                    fullDataSet[offset] = bytes[0]; 
                    break;
                case 2:
                    fullDataSet[offset] = bytes[0]; 
                    fullDataSet[offset + 1] = bytes[1]; 
                    break;
                case 3:
                    fullDataSet[offset] = bytes[0]; 
                    fullDataSet[offset + 1] = bytes[1]; 
                    fullDataSet[offset + 2] = bytes[2]; 
                    break;
                case 4:
                    fullDataSet[offset] = bytes[0]; 
                    fullDataSet[offset + 1] = bytes[1]; 
                    fullDataSet[offset + 2] = bytes[2]; 
                    fullDataSet[offset + 3] = bytes[3]; 
                    break;
                default:
                    System.arraycopy(bytes, 
                                     0, 
                                     fullDataSet, 
                                     offset, 
                                     bytesPerElement);
            }
            fullDataSetChanged = true;
            return;
        }

        setRawBytes(index, src.bytes);
    }

}
