package edu.obranex.vis.mesh;

/**
 * <B>StructuredMesh</B> is a class which implements that part of the
 * <B>Mesh</B> interface common to structured meshes, namely paging/caching and
 * element data. It is intended that specifications for structured mesh data
 * formats be provided by deriving subclasses where the bulk of the code is in
 * the decoder.
 *
 * @see MeshIterator
 * @see StructuredMeshIterator
 */
public class StructuredMesh extends Mesh {

  /**
   * The structured mesh specific portion of the mesh attributes.
   * @serial
   */
  protected StructuredMeshAttributes meshAttributes = null;

  /**
   * The storage layout obtained from the structured mesh specific mesh attributes.
   * @serial
   */
  private StorageLayout storageLayout = null;

  /**
   * Quickly evaluate the storage layout class.
   * @serial
   */
  private boolean storageLayoutIsBaseClass = false;

  /**
   * Requests construction of the specified structured mesh with the default
   * caching attributes.
   * @param       elementAttributes  the attributes of the elements
   * @param       meshAttributes  the attributes of the mesh
   * @exception   IllegalArgumentException
   *                if the mesh attributes are already in use.
   * @see FormatAttributes
   */
  public StructuredMesh(ElementAttributes elementAttributes,
                        StructuredMeshAttributes meshAttributes) {
    super();
    // The paged array is sized from the mesh attributes before the bound check, so a rejected call
    // still allocates element storage.
    elementData = new PagedArray(meshAttributes.getElementCount(),
                                 elementAttributes);
    // Attributes may belong to only one mesh at a time; sharing them would let a later storage
    // layout change affect a mesh already built on the old one.
    if (meshAttributes.isBound()) {
      throw new IllegalArgumentException("mesh attributes already in use " +
                                         "on StructuredMesh constructor");
    }
    this.meshAttributes = meshAttributes;
    meshAttributes.bind(this);
    // The layout is captured here, so later reads of it in this mesh use this copy rather than
    // rereading the attributes.
    storageLayout = meshAttributes.storageLayout;
    // An exact class match, not instanceof, is required because a subclass may override
    // getStorageIndex, and only the base class may take the quick path in get and set.
    if (storageLayout.getClass() == StorageLayout.class) {
      storageLayoutIsBaseClass = true;
    } else {
      storageLayoutIsBaseClass = false;
    }
  }

  /**
   * Requests construction of the specified structured mesh with the specified
   * caching attributes.
   * @param       elementAttributes  the attributes of the elements
   * @param       meshAttributes  the attributes of the mesh
   * @param       cacheAttributes  the caching attributes or 'null'
   * @exception   IllegalArgumentException
   *                if the mesh attributes are already in use.
   * @see FormatAttributes
   * @see CacheAttributes
   */
  public StructuredMesh(ElementAttributes elementAttributes,
                        StructuredMeshAttributes meshAttributes,
                        CacheAttributes cacheAttributes) {
    super();
    elementData = new PagedArray(meshAttributes.getElementCount(),
                                 elementAttributes, cacheAttributes);
    if (meshAttributes.isBound()) {
      throw new IllegalArgumentException("mesh attributes already in use " +
                                         "on StructuredMesh constructor");
    }
    this.meshAttributes = meshAttributes;
    meshAttributes.bind(this);
    storageLayout = meshAttributes.storageLayout;
    if (storageLayout.getClass() == StorageLayout.class) {
      storageLayoutIsBaseClass = true;
    } else {
      storageLayoutIsBaseClass = false;
    }
  }

  /**
   * Requests loading an existing mesh the specified dataset and mesh number
   * with the default caching attributes.
   * @param       decoder  the format decoder supplying the data
   * @param       datasetNumber  the number of the mesh to be loaded
   * @exception   IllegalArgumentException
   *                if decoder's data isn't a structured mesh
   * @see MeshFormatDecoder
   */
  public StructuredMesh(FormatDecoder decoder, int datasetNumber) {
    // The superclass is built from the decoder first; the cast below then rejects decoders that
    // are not MeshFormatDecoders or that return non-structured attributes.
    super(decoder, datasetNumber);
    try {
      meshAttributes = (StructuredMeshAttributes)
                       ((MeshFormatDecoder) decoder).getMeshAttributes(datasetNumber);
    } catch (ClassCastException e) {
      throw new IllegalArgumentException("decoder's data isn't a structured " +
                                         "mesh on StructuredMesh constructor");
    }
    // Unlike the attribute-based constructors, there is no isBound check here, so the decoder must
    // hand out attributes not already bound.
    meshAttributes.bind(this);
    storageLayout = meshAttributes.storageLayout;
    if (storageLayout.getClass() == StorageLayout.class) {
      storageLayoutIsBaseClass = true;
    } else {
      storageLayoutIsBaseClass = false;
    }
    // Element data is created last, after the attributes are bound and the layout flag is set.
    elementData = new PagedArray(decoder, datasetNumber);
  }

  /**
   * Requests loading an existing mesh the specified dataset and mesh number
   * with the given caching attributes.
   * @param       decoder  the format decoder supplying the data
   * @param       datasetNumber  the number of the mesh to be loaded
   * @param       cacheAttributes  the caching attributes or 'null'
   * @exception   IllegalArgumentException
   *                if decoder's data isn't a structured mesh
   * @see MeshFormatDecoder
   * @see CacheAttributes
   */
  public StructuredMesh(FormatDecoder decoder, int datasetNumber,
                        CacheAttributes cacheAttributes) {
    super(decoder, datasetNumber);
    try {
      meshAttributes = (StructuredMeshAttributes)
                       ((MeshFormatDecoder) decoder).getMeshAttributes(datasetNumber);
    } catch (ClassCastException e) {
      throw new IllegalArgumentException("decoder's data isn't a structured " +
                                         "mesh on StructuredMesh constructor");
    }
    // Unlike the attribute-based constructors, there is no isBound check here, so the decoder must
    // hand out attributes not already bound.
    meshAttributes.bind(this);
    storageLayout = meshAttributes.storageLayout;
    if (storageLayout.getClass() == StorageLayout.class) {
      storageLayoutIsBaseClass = true;
    } else {
      storageLayoutIsBaseClass = false;
    }
    elementData = new PagedArray(decoder, datasetNumber, cacheAttributes);
  }

  /**
   * Called by the garbage collector on an object when garbage collection
   * determines that there are no more references to the object.
   */
  protected void finalize() {
    // Unbinding releases the attributes so they can be bound to another mesh or have their storage
    // layout replaced.
    if (meshAttributes != null) {
      meshAttributes.unbind();
    }
    meshAttributes = null;
    storageLayout = null;
    super.finalize();
  }

  /**
   * Returns the internal structured mesh attributes of the structured mesh.
   * @return     the structured mesh attributes
   */
  public final StructuredMeshAttributes getMeshAttributes() {
    return meshAttributes;
  }

  /**
   * Returns true if the element data for the given grid index is cache
   * locked. The grid index must be in bounds.
   * @param        gridIndex  the grid index of data to check
   * @return       true if element data locked in cache
   * @exception    IllegalArgumentException
   *                 if gridIndex is invalid
   */
  public final boolean isCacheLocked(int[] gridIndex) {
    // These cache methods read the layout from the attributes each call, while get and set use the
    // layout captured at construction.
    return elementData.isCacheLocked(meshAttributes.storageLayout.getStorageIndex(gridIndex));
  }

  /**
   * Cache locks the element data for the given grid index. The grid index
   * must be in bounds.
   * @param        gridIndex  the grid index of data to cache lock
   * @param        cacheLock  true if element data to be cache locked
   * @exception    IllegalArgumentException
   *                 if gridIndex is invalid
   */
  public final void cacheLock(int[] gridIndex, boolean cacheLock) {
    elementData.cacheLock(meshAttributes.storageLayout.getStorageIndex(gridIndex),
                          cacheLock);
  }

  /**
   * Cache locks a limited amount of the element data for the given grid index.
   * The grid index must be in bounds.
   * @param        gridIndex  the grid index of data to cache lock
   * @param        byteLimit  the buffer limit of data to cache lock
   * @param        cacheLock  true if element data to be cache locked
   * @exception    IllegalArgumentException
   *                 if gridIndex is invalid
   */
  public final void cacheLock(int[] gridIndex, long byteLimit,
                              boolean cacheLock) {
    long index = meshAttributes.storageLayout.getStorageIndex(gridIndex);
    elementData.cacheLock(index, lastIndex(index, byteLimit), cacheLock);
  }

  /**
   * Requests the element data for the given grid index, to be prefetched
   * into the cache. The grid index must be in bounds.
   * @param        gridIndex  the grid index of data to prefetch
   * @exception    IllegalArgumentException
   *                 if gridIndex is invalid
   */
  public final void prefetch(int[] gridIndex) {
    elementData.prefetch(meshAttributes.storageLayout.getStorageIndex(gridIndex));
  }

  /**
   * Requests a limited amount of the element data for the given grid index,
   * to be prefetched into the cache. The grid index must be in bounds.
   * @param        gridIndex  the grid index of data to prefetch
   * @param        byteLimit  the buffer limit of data to prefetch
   * @exception    IllegalArgumentException
   *                 if gridIndex is invalid
   */
  public final void prefetch(int[] gridIndex, long byteLimit) {
    long index = meshAttributes.storageLayout.getStorageIndex(gridIndex);
    elementData.prefetch(index, lastIndex(index, byteLimit));
  }

  /**
   * Returns the storage index of the last element that byteLimit bytes cover from the element at
   * the given storage index, within the mesh.
   */
  private long lastIndex(long index, long byteLimit) {
    long count = Math.max(1, byteLimit / getElementAttributes().getSize());
    return Math.min(index + count, getElementCount()) - 1;
  }

  /**
   * Fetches element data at the specified grid index.
   * @param        gridIndex  the grid index of data to fetch
   * @param        element  the element receiving the data
   */
  public final void get(int[] gridIndex, Element element) {
    // The quick path is taken only when the layout is exactly the base StorageLayout class, as
    // decided in the constructor.
    if (storageLayoutIsBaseClass) {
      elementData.get(storageLayout.getStorageIndexQuickly(gridIndex), element);
    } else {
      elementData.get(storageLayout.getStorageIndex(gridIndex), element);
    }
  }

  /**
   * Copies element data provided to the specified grid index.
   * @param        gridIndex  the grid index of data to store
   * @param        element  the element providing the data
   */
  public final void set(int[] gridIndex, Element element) {
    if (storageLayoutIsBaseClass) {
      elementData.set(storageLayout.getStorageIndexQuickly(gridIndex), element);
    } else {
      elementData.set(storageLayout.getStorageIndex(gridIndex), element);
    }
  }

  /**
   * Fetches the element data sampled at the specified mesh coordinate using
   * the mesh interpolator attribute to perform region sampling and the element
   * sampler attribute for element interpolation. The mesh coordinate must be
   * in bounds and the mesh dimensions must match the element sampler
   * dimensions. Note that resultant data type is determined by the element
   * sampler.
   * @param        meshCoordinate  the coordinate of data to sample
   * @param        element  the sampled element
   */
  public final boolean sample(double[] meshCoordinate, Element element) {
    // The interpolator is read on every call, so setMeshInterpolator takes effect on existing
    // meshes immediately.
    return meshAttributes.getMeshInterpolator().sample(meshCoordinate,
                                                       element);
  }

  /**
   * Returns a structured mesh scan iterator over all of the structured mesh
   * with the ability to skip elements on a per dimension basis.
   * @return     a StructuredMeshIterator over all the structured mesh
   * @exception  IllegalArgumentException
   *                if the iterator creation fails
   * @see ScanIterator
   */
  public final StructuredMeshIterator iterator() {
    return new ScanIterator(this);
  }

  /**
   * Returns a structured mesh scan iterator over a portion of the structured
   * mesh, starting at the specified grid index, with the ability to skip 
   * elements on a per dimension basis.
   * @param        start  the starting grid index of the iteration
   * @return     a StructuredMeshIterator over the specified structured mesh
   *               portion
   * @exception  IllegalArgumentException
   *               if the iterator creation fails
   * @see RegionScanIterator
   */
  public final StructuredMeshIterator iterator(int[] start) {
    // The region runs from start to the last site of each dimension.
    int[] end = new int[meshAttributes.getGridDimensionCount()];
    for (int i = 0; i < end.length; i++) {
      end[i] = meshAttributes.getGridDimensionAttributes(i).getSize() - 1;
    }
    return new RegionScanIterator(this, start, end);
  }

  /**
   * Returns a structured mesh scan iterator over a portion of the structured
   * mesh, starting and ending at the specified grid indexes, with the ability
   * to skip elements on a per dimension basis.
   * @param        start  the starting grid index of the iteration
   * @param        end  the ending grid index iterator
   * @return     a StructuredMeshIterator over the specified structured mesh
   *               portion
   * @exception  IllegalArgumentException
   *               if the iterator creation fails
   * @see RegionScanIterator
   */
  public final StructuredMeshIterator iterator(int[] start, int[] end) {
    return new RegionScanIterator(this, start, end);
  }
}
