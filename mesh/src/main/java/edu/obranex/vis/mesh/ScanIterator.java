package edu.obranex.vis.mesh;

import java.util.NoSuchElementException;

/**
 * <code>ScanIterator</code> implements the <code>StructuredMeshIterator</code>
 * interface to access grid sites in a structured mesh in an order
 * dictated by a grid dimension order.  A dimension stride for each
 * grid dimension may be specified to determine which grid sites along each
 * dimension are accessed.
 * <p>
 * The iterator's constructor takes as its arguments a structured mesh
 * instance, a grid dimension order array, and a grid dimension stride array.
 * The grid dimension order array specifies the order in which the
 * dimensions are to be "scanned" by the iterator.  The grid dimension
 * stride is an array of integer strides, one for each grid dimension.
 * The grid dimension strides make it possible to scan the mesh such
 * that only a subset of the elements are traversed.  Negative strides
 * make it possible to scan the mesh in the reverse direction.
 * <p>
 * A grid dimension order array has as many entries as grid dimensions,
 * each in the range 0 to the grid dimension count minus one.  For a 4D
 * mesh, lexicographic traversal is specified by the array of values
 * {0, 1, 2, 3}.
 * <p>
 * A grid dimension stride array has as many entries as grid dimensions.
 * The value of each entry represents the stride size and direction for
 * the dimension represented by the entry.  For example, the array of
 * values {1, 1, 1, 1} when used with a 4D mesh implies that the iterator
 * will traverse all of the grid sites in the mesh.  If the value of each
 * stride is -1 then the iterator will traverse the mesh in the reverse
 * direction.  If a stride value is greater than one or less than minus
 * one then the iterator will not visit all of the sites.  Zero strides
 * and strides larger in magnitude than the dimension size are rejected.
 * <p>
 * Here's an example of how to use a <code>ScanIterator</code>:
 * <pre>
 * ScanIterator i = new ScanIterator(mesh);
 * while (i.hasNext()) {
 *   Element e = (Element) i.next();
 *   System.out.println("element = " + e);
 * }
 * </pre>
 *
 * ScanIterator is not synchronized.
 *
 * @see StructuredMesh
 * @see Element
 */
public final class ScanIterator implements StructuredMeshIterator {

    /**
     * The structured mesh instance being iterated over.  The mesh
     * instance should be the same mesh instance that contains the
     * dimension specifiers and storage layout used by the iterator.
     */
    private StructuredMesh mesh = null;

    /**
     * The number of grid dimensions.
     */
    private int gridDimensionCount = 0;

    /**
     * The inverted grid dimension traversal order.  The index is
     * the dimension scan number and the value is the dimension
     * number that is scanned.
     */
    private int []inverseDimensionOrder = null;

    /**
     * The inverted grid dimension traversal strides.
     */
    private int []inverseDimensionStride = null;

    /**
     * The grid dimension sizes associated with the traversal
     * dimensions specified by the iterator.
     */
    private int []dimensions = null;

    /**
     * The index of the grid site associated with the next
     * iterator element.
     */
    private int []gridIndex = null;

    /**
     * Scratch grid index used by <code>set</code> to locate the
     * grid site last returned by <code>next</code>.
     */
    private int []tempGridIndex = null;

    /**
     * Whether another element remains in scan order.
     */
    private boolean isNext = false;

    /**
     * Create a scan iterator for the specified structured mesh instance.
     * The grid dimension order of the mesh's storage layout is used to
     * specify the grid dimension traversal order.  The grid dimension
     * stride array values are all set to one.
     *
     * @param mesh
     *      the structured mesh containing the attributes with which
     *      to construct the iterator.  The mesh instance should be
     *      the mesh instance that originated the request for this
     *      iterator.
     */
    public ScanIterator(StructuredMesh mesh) {

        this.mesh = mesh;

        StructuredMeshAttributes meshAttributes = this.mesh.getMeshAttributes();

        this.gridDimensionCount = meshAttributes.getGridDimensionCount();

        dimensions = new int [gridDimensionCount];
        inverseDimensionStride = new int [gridDimensionCount];

        for (int g=0; g < gridDimensionCount; g++) {
            GridDimensionAttributes gridDimensionAttributes =
                meshAttributes.getGridDimensionAttributes(g);
            this.dimensions[g] = gridDimensionAttributes.getSize();
            this.inverseDimensionStride[g] = 1;
        }

        int [] gridDimensionOrder = new int [gridDimensionCount];
        // The storage layout's dimension order is used as the scan order, so by default the scan
        // follows storage order.
        meshAttributes.getStorageLayout().getGridDimensionOrder(
            gridDimensionOrder);

        inverseDimensionOrder = new int [gridDimensionCount];
        invertDimensionOrder(gridDimensionOrder);
        // The order array is only needed to build its inverse.
        gridDimensionOrder = null;

        initializeGridIndex();

    }

    /**
     * Create a scan iterator for the specified structured mesh instance.
     * The specified grid dimension order array and grid dimension
     * stride array are used to initialize the iterator.
     *
     * @param mesh
     *      the structured mesh containing the attributes with which
     *      to construct the iterator.  The mesh instance should be
     *      the mesh instance that originated the request for this
     *      iterator.
     * @param gridDimensionOrder
     *      the grid dimension traversal order array specifies which
     *      grid dimension order to use.  A value of null can be
     *      specified in order to use the grid dimension order of the
     *      mesh's storage layout.
     * @param dimensionStride
     *      the grid dimension stride array specifies the stride to
     *      use for each grid dimension.  A value of null sets all
     *      strides to one.
     */
    public ScanIterator(StructuredMesh mesh,
                        int []gridDimensionOrder,
                        int []dimensionStride) {

        StructuredMeshAttributes meshAttributes;

        // **********
        // Set the mesh attributes.
        // **********

        this.mesh = mesh;
        meshAttributes = this.mesh.getMeshAttributes();
        gridDimensionCount = meshAttributes.getGridDimensionCount();

        dimensions = new int [gridDimensionCount];

        for (int g=0; g < gridDimensionCount; g++) {
            GridDimensionAttributes gridDimensionAttributes =
                meshAttributes.getGridDimensionAttributes(g);
            dimensions[g] = gridDimensionAttributes.getSize();
        }

        // **********
        // Set the grid dimension order.
        // **********

        inverseDimensionOrder = new int [gridDimensionCount];

        if (gridDimensionOrder != null) {

            for (int n=0; n < gridDimensionCount; n++) {

                // Each entry is range-checked, but duplicate entries are not rejected.
                if (gridDimensionOrder[n] < 0 || gridDimensionOrder[n] >=
                    gridDimensionCount) {
                    throw new IllegalArgumentException("dimensionOrder[" + n +
                            "] = " + gridDimensionOrder[n] + " is malformed" +
                            " on StructuredMeshIterator");
                }

                // The inversion runs again on every pass of the check loop; only the pass after
                // the last check gives the final result.
                invertDimensionOrder(gridDimensionOrder);

            }

        }
        else {
            gridDimensionOrder = new int [gridDimensionCount];
            meshAttributes.getStorageLayout().getGridDimensionOrder(
                    gridDimensionOrder);
            invertDimensionOrder(gridDimensionOrder);
            gridDimensionOrder = null;
        }

        // **********
        // Set the grid dimension stride.
        // **********

        inverseDimensionStride = new int [gridDimensionCount];

        if (dimensionStride == null) {
            for (int n=0; n < gridDimensionCount; n++) {
                inverseDimensionStride[n] = 1;
            }
        }
        else {

            for (int n=0; n < gridDimensionCount; n++) {

                // Strides are given by grid dimension, so the size limit for entry n is the size
                // of dimension n. A stride may be as large as the dimension size in either
                // direction, but not zero, which would never advance.
                if (dimensionStride[n] < -1 * dimensions[n] ||
                    dimensionStride[n] > dimensions[n] ||
                    dimensionStride[n] == 0) {
                    throw new IllegalArgumentException("dimensionStride[" +
                            n + "] = " + dimensionStride[n] + " is malformed" +
                            " on StructuredMeshIterator");
                }

                // Runs once per validated entry; only the last pass matters, and it relies on
                // inverseDimensionOrder already being set above.
                invertDimensionStride(dimensionStride);

            }

        }

        initializeGridIndex();

    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected final void finalize() {

        this.mesh = null;
        this.dimensions = null;

        this.inverseDimensionOrder = null;
        this.inverseDimensionStride = null;

        this.gridIndex = null;
        this.tempGridIndex = null;

    }

    /**
     * Initializes the grid site index and flag associated
     * with the next element in scan order based on the
     * grid dimension order array and the grid dimension
     * stride array.
     */
    private final void initializeGridIndex() {

        int n = gridDimensionCount - 1;

        // The index used by set is allocated by the first next, so before it set has no site.
        gridIndex = new int [n+1];
        tempGridIndex = null;

        for (; n >= 0; n--) {
            int dimension = inverseDimensionOrder[n];
            int dimensionStride = inverseDimensionStride[n];
            // A positive stride starts at index 0 and a negative one at the last index, so a
            // reverse scan begins at the far end.
            gridIndex[dimension] = (dimensionStride > 0) ? 0 : (dimensions[dimension] - 1);
        }

        // The iterator always starts with one element pending, since a grid always has at least
        // its starting site.
        isNext = true;

    }

    /**
     * This stores, for each grid dimension g, the position m where g appears in the order array;
     * if g is missing, its entry keeps its previous value.
     */
    private final void invertDimensionOrder(int []gridDimensionOrder) {

        int n = gridDimensionCount;

        for (int g=0; g < n; g++) {
            for (int m=0; m < gridDimensionCount; m++) {
                if (gridDimensionOrder[m] == g) {
                    inverseDimensionOrder[g] = m;
                    break;
                }
            }
        }

    }

    /**
     * This reorders the strides so that entry m holds the stride of the grid dimension scanned at
     * position m.
     */
    private final void invertDimensionStride(int []dimensionStride) {

        int n = gridDimensionCount;

        for (int m=0; m < n; m++) {
            inverseDimensionStride[m] = dimensionStride[inverseDimensionOrder[m]];
        }

    }

    public final boolean hasNext() {
        return isNext;
    }

    public final Object next() {
        Element element = new Element();
        next(element);
        return element;
    }

    /**
     * Fills the given element from the current grid site and advances
     * the grid index, stepping the last scanned dimension first and
     * carrying into earlier dimensions like an odometer.
     */
    public final void next(Element e) {

        int fastest;
        int n;

        if (!isNext) {
            throw new NoSuchElementException("end of ScanIterator reached");
        }

        // The element is read before the index advances, so the element returned always belongs to
        // the site that was current before the call. That site is kept for set.
        mesh.get(gridIndex, e);
        if (tempGridIndex == null) tempGridIndex = new int [gridDimensionCount];
        System.arraycopy(gridIndex, 0, tempGridIndex, 0, gridDimensionCount);

        // The last scanned dimension steps first; the loop stops at the first dimension that can
        // step without leaving the grid.
        for (n = fastest = gridDimensionCount - 1; n >= 0; n--) {

            int dimension = inverseDimensionOrder[n];
            int strideValue = inverseDimensionStride[n];

            int gridIndexValue = gridIndex[dimension] + strideValue;

            // Stepping stops once the index would pass the edge; with a size of 5 and a stride of
            // 2, the sites visited are 0, 2 and 4.
            if ((strideValue > 0 && gridIndexValue < dimensions[dimension]) ||
                (strideValue < 0 && gridIndexValue >= 0)) {
                gridIndex[dimension] = gridIndexValue;
                break;
            }

        }

        // Every dimension was already at its edge, so the site just read was the final one.
        if (n < 0) {
            isNext = false;
            return;
        }

        // Dimensions faster than the one that stepped are reset to their start, like odometer
        // digits rolling over.
        for (int k = fastest; k > n; k--) {
            int dimension = inverseDimensionOrder[k];
            gridIndex[dimension] = (inverseDimensionStride[k] > 0) ? 0 :
                (dimensions[dimension] - 1);
        }

    }

    public boolean nextGridIndex(int[] index) {
        if (isNext) {
            for (int n = gridDimensionCount - 1; n >= 0; n--) {
                // The index is copied in grid-dimension order, and the caller's array is left
                // alone once the scan has ended.
                index[n] = gridIndex[n];
            }
        }
        return isNext;
    }

    /**
     * Stores the given element at the grid site last returned by
     * <code>next</code>.
     */
    public void set(Element e) {

        // Before the first next there is no site to set.
        if (tempGridIndex == null) {
            throw new NoSuchElementException("attempt to set before next " +
                    "called on ScanIterator");
        }

        mesh.set(tempGridIndex, e);

    }

    public void remove() {
        throw new UnsupportedOperationException("remove not supported" +
                " on StructuredMeshIterator");
    }

}
