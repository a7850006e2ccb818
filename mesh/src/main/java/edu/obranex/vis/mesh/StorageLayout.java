package edu.obranex.vis.mesh;

/**
 *   <code>StorageLayout</code> is the default layout policy for
 *   the storage of the elements of a structured mesh.
 *   <p>
 *   A storage layout maps grid indices to linear storage indices
 *   and back, according to a grid dimension order.  For alias
 *   meshes the master offsets of the mesh attributes are added
 *   to the grid indices.
 *
 *   @see StructuredMesh
 *   @see StructuredMeshAttributes
 *
 */
public class StorageLayout extends AbstractLayout implements Cloneable {

    /**
     * The number of elements in the grid, i.e., the product of the
     * grid dimension sizes.
     */
    protected long elementCount;

    /**
     * The current grid dimension order; the index is the grid
     * dimension and the value is its storage order.
     *
     * @see #getGridDimensionOrder(int[])
     */
    protected volatile int []gridDimensionOrder = null;

    /**
     * Inverse of the current grid dimension order.
     *
     * @see #getGridDimensionOrder(int[])
     */
    protected int []inverseGridDimensionOrder = null;

    /**
     * The storage index multiplier of each grid dimension for the
     * current grid dimension order.
     *
     * @see #getStorageIndex(int[])
     */
    protected long []gridDimensionMultipliers = null;

    /**
     * The associated grid attributes for the layout
     * of the associated storage.
     */
    protected StructuredMeshAttributes attributes = null;

    /**
     * The number of grid dimensions.
     */
    protected int gridDimensionCount = 0;

    /**
     * The master offset for each grid dimension.
     */
    private int []offsets = null;

    /**
     * A boolean indicating whether the storage is an alias
     * or not.
     */
    private boolean isAlias = false;

    /**
     * Allocates a new storage layout description object for the
     * specified storage attributes.  The specified mesh attributes
     * must not be null.
     *
     * @param associatedAttributes
     *      the associated structured mesh attributes that describe
     *      the layout of the associated storage.
     */
    public StorageLayout(StructuredMeshAttributes associatedAttributes) {

        super();

        if (associatedAttributes == null) {
            throw new IllegalArgumentException("null mesh attributes on" +
                    " StorageLayout constructor");
        }

        // **********
        // Set the attributes for this layout description instance.
        // **********

        attributes = associatedAttributes;
        gridDimensionCount = attributes.getGridDimensionCount();
        // For an alias mesh, the master offsets are added to every grid index before it is
        // multiplied.
        isAlias = attributes.isAlias;
        // The offsets array is shared with the attributes, not copied.
        offsets = attributes.gridMasterOffsets;

        // **********
        // Initialize the default storage index order and its inverse.
        // **********

        gridDimensionOrder = new int [gridDimensionCount];
        inverseGridDimensionOrder = new int [gridDimensionCount];
        gridDimensionMultipliers = new long [gridDimensionCount];

        // The default order is the identity, so grid dimension 0 is stored slowest.
        for (int i=0; i < gridDimensionCount; i++) {
            gridDimensionOrder[i] = i;
            inverseGridDimensionOrder[i] = i;
        }

        buildMultipliers();

    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {

        attributes = null;
        offsets = null;

        gridDimensionOrder = null;
        inverseGridDimensionOrder = null;
        gridDimensionMultipliers = null;

        super.finalize();

    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // The clone keeps this layout's grid dimension order for the same attributes.
        return clone(this.attributes);
    }

    /**
     * Creates a storage layout in this layout's grid dimension order for the given attributes.
     */
    public Object clone(StructuredMeshAttributes attributes) {
        StorageLayout layout = new StorageLayout(attributes);
        layout.setGridDimensionOrder(gridDimensionOrder);
        return layout;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {

        if (!super.equals(object)) {
            return false;
        }

        StorageLayout storageLayout = (StorageLayout) object;

        for (int g=0; g < gridDimensionCount; g++) {
            if (gridDimensionOrder[g] != storageLayout.gridDimensionOrder[g]) {
                return false;
            }
        }

        return true;

    }

    /**
     * Sets the given array to the grid index corresponding to the
     * specified storage index.  The specified storage index must be
     * valid, i.e. it must reference an element in the storage.  The
     * array reference must not be null and the array elements must
     * be allocated.
     *
     * @param storageIndex
     *      the storage index for which to compute a grid index.
     * @param gridIndex
     *      set to the grid index corresponding to the specified
     *      storage index.
     *
     * @see #getStorageIndex(int[])
     */
    public void getGridIndex(long storageIndex, int []gridIndex) {

        int originOffset = 0;
        long index = storageIndex;

        for (int k=0; k < gridDimensionCount; k++) {
            // Dimensions are peeled off from the largest multiplier down. For sizes {4, 5} in
            // identity order, the multipliers are {5, 1}, so storage index 13 becomes {2, 3}.
            int i = inverseGridDimensionOrder[originOffset++];
            // For alias meshes the master offsets are taken off again, which undoes
            // getStorageIndexQuickly.
            gridIndex[i] = (int) (index / gridDimensionMultipliers[i]);
            index -= gridIndex[i] * gridDimensionMultipliers[i];
            if (isAlias) gridIndex[i] -= offsets[i];
        }

    }

    /**
     * Convenience method to quickly get a storage index of a grid index.
     * This routine uses internally cached versions of the layout
     * attributes instead of calling <code>getGridDimensionCount()</code>
     * and perhaps some other method(s) several times.  The returned
     * result is correct only if the supplied grid site is valid (unchecked).
     *
     * @param gridIndex
     *      the grid site whose storage index is sought.
     * @return
     *      a long containing the storage index of the grid index.
     */
    public final long getStorageIndexQuickly(int []gridIndex) {

        long storageIndex = 0L;
        int gridDimensionCount = this.gridDimensionCount;
        long []gridDimensionMultipliers = this.gridDimensionMultipliers;

        // **********
        // Handle the 3D case explicitly.
        // **********

        if (gridDimensionCount == 3) {
            if (!isAlias) {
                // The int product is widened to long before it is multiplied, so each term is
                // computed in long.
                storageIndex = gridIndex[0] * gridDimensionMultipliers[0] +
                    gridIndex[1] * gridDimensionMultipliers[1] +
                    gridIndex[2] * gridDimensionMultipliers[2];
            }
            else {
                storageIndex = (offsets[0] + gridIndex[0]) *
                    gridDimensionMultipliers[0] +
                    (offsets[1] + gridIndex[1]) *
                    gridDimensionMultipliers[1] +
                    (offsets[2] + gridIndex[2]) *
                    gridDimensionMultipliers[2];
            }
            return storageIndex;
        }

        // **********
        // Use array indexing for all other cases.
        // **********

        if (!isAlias) {
            for (int g=gridDimensionCount-1; g >= 0; g--) {
                storageIndex += gridIndex[g] *
                    gridDimensionMultipliers[g];
            }
        }
        else {
            for (int g=gridDimensionCount-1; g >= 0; g--) {
                storageIndex += (offsets[g] + gridIndex[g]) *
                    gridDimensionMultipliers[g];
            }
        }

        return storageIndex;

    }

    /**
     * Convenience method to get a storage index of a grid index,
     * which calls <code>getStorageIndexQuickly()</code>.  The returned
     * result is correct only if the supplied grid site is valid
     * (unchecked).
     *
     * @param gridIndex
     *      the grid index whose storage index is sought.  The grid
     *      index must be set to a valid location.
     * @return
     *      the storage index of the grid index.
     *
     * @see #getGridIndex(long, int[])
     */
    public long getStorageIndex(int []gridIndex) {
        return getStorageIndexQuickly(gridIndex);
    }

    /**
     * Recomputes the grid dimension multipliers and the element
     * count.  This routine must be called after the grid dimension
     * order is modified.
     */
    protected void buildMultipliers() {

        // **********
        // Each multiplier is the product of the sizes of the
        // dimensions stored after the given dimension.
        // **********

        elementCount = 1L;

        for (int m=0; m < gridDimensionCount; m++) {

            long elementMultiplier = 1L;
            int j = gridDimensionOrder[m];

            for (int n=0; n < gridDimensionCount; n++) {
                // A dimension stored after j, meaning one with a larger order value, varies
                // faster. For sizes {4, 5, 6} in identity order, the multipliers are {30, 6, 1}.
                if (gridDimensionOrder[n] > j) {
                    GridDimensionAttributes gridDimensionAttributes =
                        attributes.getGridDimensionAttributes(n);
                    elementMultiplier *= gridDimensionAttributes.getSize();
                }
            }

            gridDimensionMultipliers[m] = elementMultiplier;
            GridDimensionAttributes gridDimensionAttributes =
                attributes.getGridDimensionAttributes(m);
            // The element count is the product of all sizes; a dimension of size zero makes it 0.
            elementCount *= gridDimensionAttributes.getSize();

        }

    }

    /**
     * Accesses the element storage count.
     */
    public final long getElementCount() {
        return elementCount;
    }

    /**
     * Accesses the storage order of each of the grid
     * dimensions.
     *
     * @param order
     *      set to the storage order of each of the grid
     *      dimensions.  The passed input parameter must be
     *      allocated by the caller.
     *
     */
    public final void getGridDimensionOrder(int []order) {
        for (int g=gridDimensionCount-1; g >= 0; g--) {
            order[g] = gridDimensionOrder[g];
        }
    }

    /**
     * Tells whether the grid dimensions are stored in the default
     * order 0, 1, ..., n-1, the only order a mesh file keeps.
     */
    final boolean hasDefaultOrder() {
        for (int g=0; g < gridDimensionCount; g++) {
            if (gridDimensionOrder[g] != g) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the storage order of each of the grid dimensions
     * and recomputes the multipliers.
     *
     * @param order
     *      the storage order of each of the grid dimensions.
     *      The passed input parameter must be allocated by
     *      the caller.
     *
     */
    public final void setGridDimensionOrder(int []order) {

        // The lock is on the order array itself, which is replaced only in finalize; readers such
        // as getGridDimensionOrder and buildMultipliers called elsewhere do not take this lock.
        synchronized(gridDimensionOrder) {

            for (int g=0; g < gridDimensionCount; g++) {
                gridDimensionOrder[g] = order[g];
            }

            // An order value missing from the new array leaves its inverse entry with its previous
            // value.
            for (int g=0; g < gridDimensionCount; g++) {
                for (int m=0; m < gridDimensionCount; m++) {
                    if (gridDimensionOrder[m] == g) {
                        inverseGridDimensionOrder[g] = m;
                        break;
                    }
                }
            }

            // The multipliers must be rebuilt from the new order, or storage indices would keep
            // following the old layout.
            buildMultipliers();

        }

    }

}
