package edu.obranex.vis.mesh;

/**
 * <B>StructuredMeshAttributes</B> contains various <I>per-mesh</I> mesh attributes.<P>
 * @see StructuredMesh
 */
public final class StructuredMeshAttributes
  extends MeshAttributes
  implements Cloneable {

  /**
   * The number of grid dimensions in the structured mesh.
   * @serial
   */
  private int gridDimensionCount = 0;

  /**
   * The GridDimensionAttributes which determine the structured mesh
   * grid configuration. Note that the mesh configuration is specified by the
   * grid configuration and the MeshLayout<P>
   * @serial
   */
  private GridDimensionAttributes[] gridDimensions = null;

  /**
   * Cached master grid dimension sizes.
   * @serial
   */
  int[] gridMasterSizes = null;

  /**
   * Cached master grid dimension offsets.
   * @serial
   */
  int[] gridMasterOffsets = null;

  /**
   * True if these attributes are intended to be read-only.
   * @serial
   */
  boolean isAlias = false;

  /**
   * A MeshLayout instance which determines the mesh-to-grid conversion and
   * the resultant topology.
   * @serial
   */
  private volatile StructuredMeshLayout meshLayout = null;

  /**
   * A StorageLayout instance which controls the time varying element data
   * organization.
   * @serial
   */
  volatile StorageLayout storageLayout = null;

  /**
   * A MeshInterpolator instance which controls region sampling.
   * @serial
   */
  private volatile MeshInterpolator interpolator = null;

  /**
   * Requests construction of new mesh attributes of the same dimensionality
   * as the passed grid dimension attributes, with a RegularMeshLayout, a
   * StorageLayout matching the grid dimensionality, and a per-element
   * NearestMeshInterpolator.
   * @param        gridDimensions  the grid dimension attributes
   * @see NearestMeshInterpolator
   * @see RegularMeshLayout
   * @see StorageLayout
   * @see StructuredMeshLayout
   */
  public StructuredMeshAttributes(GridDimensionAttributes[] gridDimensions) {
    // createMeshDimensions runs before any field is set and performs the null and empty checks for
    // this constructor, deriving one mesh dimension per grid dimension by name.
    super(createMeshDimensions(gridDimensions));
    this.gridDimensions = gridDimensions;
    gridDimensionCount = gridDimensions.length;
    this.gridMasterSizes = new int[gridDimensionCount];
    this.gridMasterOffsets = new int[gridDimensionCount];
    for (int i = 0; i < gridDimensionCount; i++) {
      GridDimensionAttributes gridDimension = gridDimensions[i];
      if (gridDimension == null) {
        throw new IllegalArgumentException("null grid dimension " + i +
                                           " on StructuredMeshAttributes " +
                                           "constructor");
      }
      this.gridMasterSizes[i] = gridDimension.getSize();
      // Master offsets start at zero and master sizes equal the grid dimension sizes for newly
      // built attributes.
      this.gridMasterOffsets[i] = 0;
    }
    isAlias = false;
    // The layout, storage and interpolator are created last because each takes this object and may
    // read the grid dimensions and master arrays set above.
    meshLayout = new RegularMeshLayout(this);
    storageLayout = new StorageLayout(this);
    interpolator = new NearestMeshInterpolator(this);
  }

  /**
   * Requests construction of new mesh attributes of the same dimensionality
   * as the passed grid dimension attributes, with a RegularMeshLayout, a
   * StorageLayout matching the grid dimensionality, and a per-element
   * NearestMeshInterpolator.
   * @param        meshDimensions  the mesh dimension attributes
   * @param        gridDimensions  the grid dimension attributes
   * @see NearestMeshInterpolator
   * @see RegularMeshLayout
   * @see StorageLayout
   * @see StructuredMeshLayout
   */
  public StructuredMeshAttributes(MeshDimensionAttributes[] meshDimensions,
                                  GridDimensionAttributes[] gridDimensions) {
    super(meshDimensions);
    if (gridDimensions == null) {
      throw new IllegalArgumentException("null grid dimensions on " +
                                         "StructuredMeshAttributes " +
                                         "constructor");
    }
    // An empty grid would leave the layouts with no dimensions to index.
    if (gridDimensions.length == 0) {
      throw new IllegalArgumentException("empty grid dimensions on " +
                                         "StructuredMeshAttributes " +
                                         "constructor");
    }
    this.gridDimensions = gridDimensions;
    gridDimensionCount = gridDimensions.length;
    this.gridMasterSizes = new int[gridDimensionCount];
    this.gridMasterOffsets = new int[gridDimensionCount];
    for (int i = 0; i < gridDimensionCount; i++) {
      GridDimensionAttributes gridDimension = gridDimensions[i];
      if (gridDimension == null) {
        throw new IllegalArgumentException("null grid dimension " + i +
                                           " on StructuredMeshAttributes " +
                                           "constructor");
      }
      this.gridMasterSizes[i] = gridDimension.getSize();
      this.gridMasterOffsets[i] = 0;
    }
    isAlias = false;
    meshLayout = new RegularMeshLayout(this);
    storageLayout = new StorageLayout(this);
    interpolator = new NearestMeshInterpolator(this);
  }

  /**
   * Internal constructor used in deep copying other structured mesh attributes.
   */
  public StructuredMeshAttributes(StructuredMeshAttributes attributes) {
    super(attributes);
    // Grid dimensions and master arrays are copied element by element so the copy shares no arrays
    // with the source.
    gridDimensionCount = attributes.gridDimensions.length;
    gridDimensions = new GridDimensionAttributes[gridDimensionCount];
    gridMasterSizes = new int[gridDimensionCount];
    gridMasterOffsets = new int[gridDimensionCount];
    for (int i = 0; i < gridDimensionCount; i++) {
      gridDimensions[i] = new GridDimensionAttributes(attributes.gridDimensions[i]);
      gridMasterSizes[i] = attributes.gridMasterSizes[i];
      gridMasterOffsets[i] = attributes.gridMasterOffsets[i];
    }
    isAlias = attributes.isAlias;
    // Each layout and the interpolator is cloned against the new attributes so it refers to the
    // copy rather than the source.
    meshLayout = (StructuredMeshLayout) attributes.meshLayout.clone(this);
    storageLayout = (StorageLayout) attributes.storageLayout.clone(this);
    interpolator = (MeshInterpolator) attributes.interpolator.clone(this);
  }

  /**
   * Called by the garbage collector on an object when garbage collection
   * determines that there are no more references to the object.
   * @see Object#finalize
   */
  protected void finalize() {
    gridDimensions = null;
    gridMasterSizes = null;
    gridMasterOffsets = null;
    meshLayout = null;
    storageLayout = null;
    interpolator = null;
    super.finalize();
  }

  /**
   * Helper method to create MeshDimensionAttributes from passed
   * grid dimensions.
   */
  private static MeshDimensionAttributes[] createMeshDimensions(
      GridDimensionAttributes[] gridDimensions) {
    if (gridDimensions == null) {
      throw new IllegalArgumentException("null grid dimensions on " +
                                         "StructuredMeshAttributes " +
                                         "constructor");
    }
    if (gridDimensions.length == 0) {
      throw new IllegalArgumentException("empty grid dimensions on " +
                                         "StructuredMeshAttributes " +
                                         "constructor");
    }
    MeshDimensionAttributes[] meshDimensions =
      new MeshDimensionAttributes[gridDimensions.length];
    for (int i = 0; i < gridDimensions.length; i++) {
      String name = gridDimensions[i].getName();
      meshDimensions[i] = new MeshDimensionAttributes(name);
    }
    return meshDimensions;
  }

  /**
   * Returns a deep copy of the structured mesh attributes.
   * @return     the cloned structured mesh attributes.
   */
  public final Object clone() {
    return new StructuredMeshAttributes(this);
  }

  /**
   * Returns true if passed structured mesh attributes have equivalent
   * parameters.
   * @param        other  the comparative structured mesh attributes
   * @return       true if structured mesh attributes are equivalent
   * @see Object#equals
   */
  public final boolean equals(Object other) {
    if (other == null || other.getClass() != this.getClass()) {
      return false;
    }
    StructuredMeshAttributes that = (StructuredMeshAttributes) other;
    if (that.gridDimensionCount != this.gridDimensionCount) {
      return false;
    }
    // Mesh dimension counts are compared before the loop below indexes both arrays by this count.
    if (that.meshDimensionCount != this.meshDimensionCount) {
      return false;
    }
    // Grid dimensions are compared only after the counts match, so both arrays have
    // gridDimensionCount entries. The layouts come last, once the shapes are known to match.
    for (int i = 0; i < gridDimensionCount; i++) {
      if (!this.gridDimensions[i].equals(that.gridDimensions[i])) {
        return false;
      }
      if (that.gridMasterSizes[i] != this.gridMasterSizes[i]) {
        return false;
      }
      if (that.gridMasterOffsets[i] != this.gridMasterOffsets[i]) {
        return false;
      }
    }
    for (int i = 0; i < meshDimensionCount; i++) {
      if (!this.meshDimensions[i].equals(that.meshDimensions[i])) {
        return false;
      }
    }
    if (!that.meshLayout.equals(this.meshLayout)) {
      return false;
    }
    if (!that.storageLayout.equals(this.storageLayout)) {
      return false;
    }
    if (!that.interpolator.equals(this.interpolator)) {
      return false;
    }
    return true;
  }

  /**
   * Returns a string representation of the structured mesh attributes.
   * @return       the description of the structured mesh attributes
   * @see Object#toString
   */
  public final String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("(");
    buffer.append(gridDimensionCount);
    buffer.append("D grid,[");
    for (int i = 0; i < gridDimensionCount; i++) {
      buffer.append(gridDimensions[i].toString());
      if (i != gridDimensionCount - 1) {
        buffer.append(",");
      }
    }
    buffer.append("],");
    buffer.append(meshDimensionCount);
    buffer.append("D mesh,[");
    for (int i = 0; i < meshDimensionCount; i++) {
      buffer.append(meshDimensions[i].toString());
      if (i != meshDimensionCount - 1) {
        buffer.append(",");
      }
    }
    buffer.append("])");
    return buffer.toString();
  }

  /**
   * Returns the number of grid dimensions in the structured mesh, that is,
   * the dimensionality of the grid.
   * @return       the grid dimension count
   */
  public final int getGridDimensionCount() {
    return gridDimensionCount;
  }

  /**
   * Returns the number of logical elements in the structured mesh, as
   * reported by the storage layout.
   * @return     the element count
   */
  public final long getElementCount() {
    // The count comes from the storage layout, so replacing the layout can change the reported
    // element count.
    return storageLayout.getElementCount();
  }

  /**
   * Returns the grid dimension attributes for the indexed grid dimension.
   * @param        index  the index of the grid dimension
   * @return       the indexed grid dimension attributes
   * @exception    ArrayIndexOutOfBoundsException
   *                 if the index is not valid
   * @see GridDimensionAttributes
   */
  public final GridDimensionAttributes getGridDimensionAttributes(int index) {
    return gridDimensions[index];
  }

  /**
   * Returns the grid dimension attributes for the named grid dimension.
   * @param        name  the name of the grid dimension
   * @return       the named grid dimension attributes
   * @see GridDimensionAttributes
   */
  public final GridDimensionAttributes getGridDimensionAttributes(String name) {
    for (int i = 0; i < gridDimensionCount; i++) {
      if (gridDimensions[i].getName().equals(name)) {
        return gridDimensions[i];
      }
    }
    // Returns null when no dimension matches, so callers must check the result.
    return null;
  }

  /**
   * Returns the index of the named grid dimension.
   * @param        name  the name of the grid dimension
   * @return       the named grid dimension index or '-1' if no match
   */
  public final int getGridDimensionIndex(String name) {
    for (int i = 0; i < gridDimensionCount; i++) {
      if (gridDimensions[i].getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the master size of the indexed grid dimension.
   * @param        index  the index of the grid dimension
   * @return       the master size of the indexed grid dimension
   * @exception    ArrayIndexOutOfBoundsException
   *                 if the index is not valid
   */
  final int getMasterDimensionSize(int index) {
    return gridMasterSizes[index];
  }

  /**
   * Returns the master sizes of the grid dimensions.
   * @param        dimensionSizes  the array to receive the dimension sizes
   */
  final void getMasterDimensionSizes(int[] dimensionSizes) {
    // The passed array must hold at least gridDimensionCount entries.
    for (int i = 0; i < gridDimensionCount; i++) {
      dimensionSizes[i] = gridMasterSizes[i];
    }
  }

  /**
   * Returns the master offset of the indexed grid dimension.
   * @param        index  the index of the grid dimension
   * @return       the master offset of the indexed grid dimension
   * @exception    ArrayIndexOutOfBoundsException
   *                 if the index is not valid
   */
  final int getGridDimensionOffset(int index) {
    return gridMasterOffsets[index];
  }

  /**
   * Returns the master offsets of the grid dimensions.
   * @param        dimensionOffsets  the array to receive the dimension offsets
   */
  final void getGridDimensionOffsets(int[] dimensionOffsets) {
    for (int i = 0; i < gridDimensionCount; i++) {
      dimensionOffsets[i] = gridMasterOffsets[i];
    }
  }

  /**
   * Returns the mesh layout attribute, which provides the mesh-to-grid
   * conversion.
   * @return       the mesh layout mesh attribute
   * @see StructuredMeshLayout
   */
  public final StructuredMeshLayout getMeshLayout() {
    return meshLayout;
  }

  /**
   * Sets the mesh layout of the structured mesh, which controls mesh-to-grid
   * conversion. A 'null' mesh layout is ignored.
   * @param        meshLayout  the new structured mesh layout
   * @see StructuredMeshLayout
   */
  public final void setMeshLayout(StructuredMeshLayout meshLayout) {
    // Ignoring null keeps meshLayout non-null, which equals and clone rely on.
    if (meshLayout == null)
      return;
    this.meshLayout = meshLayout;
  }

  /**
   * Returns the storage layout mesh attribute, which controls the
   * time varying element data.
   * @return       the storage layout mesh attribute
   * @see StorageLayout
   */
  public final StorageLayout getStorageLayout() {
    return storageLayout;
  }

  /**
   * Sets the new storage layout attribute which controls the time varying
   * storage of the element data.
   * @param        storageLayout  the new storage layout mesh attribute
   * @exception    IllegalArgumentException
   *                 on null layout or mesh attributes already in use
   * @see StorageLayout
   */
  public final void setStorageLayout(StorageLayout storageLayout) {
    if (storageLayout == null) {
      throw new IllegalArgumentException("null storage layout");
    } else if (meshRef != null) {
      if (meshRef.get() != null) {
        throw new IllegalArgumentException("mesh attributes already " +
                                           "in use on storage layout change");
      } else {
        meshRef = null;
      }
    }
    this.storageLayout = storageLayout;
  }

  /**
   * Returns the mesh interpolator attribute, which controls region sampling.
   * @return       the mesh interpolator attribute
   * @see MeshInterpolator
   */
  public final MeshInterpolator getMeshInterpolator() {
    return interpolator;
  }

  /**
   * Sets the region sampling mesh interpolator attribute, or creates a new
   * per-element nearest mesh interpolator attribute on 'null' interpolator.
   * @param        interpolator  the new mesh interpolator attribute
   * @see          MeshInterpolator
   */
  public final void setMeshInterpolator(MeshInterpolator interpolator) {
    if (interpolator == null) {
      // Replacing null with a nearest interpolator keeps sample and clone from reaching a null
      // interpolator.
      this.interpolator = new NearestMeshInterpolator(this);
    } else {
      this.interpolator = interpolator;
    }
  }
}
