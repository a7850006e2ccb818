package edu.obranex.vis.mesh;

/**
 * <code>RegularMeshLayout</code> is a layout policy for structured mesh
 * reflecting a "regular" spatial decomposition of the grid.
 * <p>
 * The attributes of a regular mesh include the low extents and high
 * extents for each mesh dimension and a number of grid sites lying within
 * those extents in the associated grid for the mesh.  The mesh partitions
 * the extents according to a uniform spatial decomposition.  Thus, there
 * is a uniform grid spacing between grid sites along each dimension of
 * the grid.  The grid spacings are independent of each other; they may or
 * may not all have the same value, depending on the programmer's intents.
 */
public class RegularMeshLayout extends StructuredMeshLayout implements Cloneable {

    /**
     * The grid-dimension spacings.
     * <p>
     * A value of null indicates that the <code>spacing</code> array has
     * not yet been built.
     *
     * @see #getSpacing(double[])
     */
    protected volatile double []spacing = null;

    /**
     * The inverse of the grid-dimension spacings.
     * <p>
     * A value of null indicates that the <code>spacing</code> array has
     * not yet been built.
     *
     * @see #getSpacing(double[])
     */
    protected volatile double []inverseSpacing = null;

    /**
     * Allocates a new uniform mesh layout description object for the
     * specified uniform mesh attributes using default uniform grid spacings
     * determined from the grid dimension attributes of the mesh.
     *
     * @param attributes
     *      the mesh attributes for the new uniform mesh layout.
     */
    public RegularMeshLayout(StructuredMeshAttributes attributes) {

        super(attributes);

        int gridDimensionCount = attributes.getGridDimensionCount();
        int meshDimensionCount = attributes.getMeshDimensionCount();

        // Both arrays are sized by mesh dimensions, so mesh dimensions beyond the grid dimensions
        // get a spacing and inverse of zero rather than being left out.
        spacing = new double [meshDimensionCount];
        inverseSpacing = new double [meshDimensionCount];

        for (int g=0; g < gridDimensionCount; g++) {

            int gridSize = attributes.getGridDimensionAttributes(g).getSize();

            // A dimension of a single site has no interval to divide, so its spacing and inverse
            // are set to zero instead of dividing by zero.
            if (gridSize == 1) {
                spacing[g] = 0.0;
                inverseSpacing[g] = 0.0;
            }
            else {
                // Default spacings map each grid dimension onto the unit interval; for a size of 5
                // the spacing is 1/4 = 0.25 and the inverse is 4, so the last site lands at 1.0.
                spacing[g] = 1.0 / (((double) gridSize) - 1.0);
                inverseSpacing[g] = ((double) gridSize) - 1.0;
            }
        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            spacing[m] = 0.0;
            inverseSpacing[m] = 0.0;
        }

        // Extents depend on the spacings, so bounds are recomputed only after every spacing entry
        // has been filled.
        computeMeshBounds();

    }

    /**
     * Allocates a new uniform mesh layout description object for the
     * specified uniform mesh attributes and using the specified uniform
     * grid spacing for all grid dimensions.  The mesh attributes must not
     * be null and the spacing must not be zero.
     *
     * @param attributes
     *      the mesh attributes for the new uniform mesh layout.
     * @param spacing
     *      the uniform grid spacing for all grid dimensions.
     *
     * @see #setSpacing(double)
     */
    public RegularMeshLayout(StructuredMeshAttributes attributes,
            double spacing) {

        super(attributes);

        // A zero spacing would make the inverse infinite, which getGridIndex multiplies by.
        if (spacing == 0.0) {
            throw new IllegalArgumentException("zero spacing not allowed" +
                    " on RegularMeshLayout constructor");
        }

        int gridDimensionCount = attributes.getGridDimensionCount();
        int meshDimensionCount = attributes.getMeshDimensionCount();

        this.spacing = new double [meshDimensionCount];
        this.inverseSpacing = new double [meshDimensionCount];

        // One inverse is computed and shared by every grid dimension; for a spacing of 0.5 it is
        // 2.0.
        double inverseSpacing = 1.0 / spacing;

        for (int g=0; g < gridDimensionCount; g++) {
            this.spacing[g] = spacing;
            this.inverseSpacing[g] = inverseSpacing;
        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            this.spacing[m] = 0.0;
            this.inverseSpacing[m] = 0.0;
        }

        computeMeshBounds();

    }

    /**
     * Allocates a new uniform mesh layout description object for the
     * specified uniform mesh attributes and using the specified uniform
     * grid spacings for <code>spacings</code> for all grid dimensions.
     * The mesh attributes must not be null and <code>spacings</code> must
     * be at least at large as the number of grid dimensions.
     *
     * @param attributes
     *      the mesh attributes for the new uniform mesh layout.
     * @param spacing
     *      array of uniform grid spacings for the new mesh layout.  There
     *      is one grid spacing per grid dimension.
     *
     * @see #setSpacing(double[])
     */
    public RegularMeshLayout(StructuredMeshAttributes attributes,
                             double []spacing) {

        super(attributes);

        if (spacing == null) {
            throw new IllegalArgumentException("null spacings list on" +
                    " RegularMeshLayout constructor");
        }

        // Only the first grid-dimension-count entries are read; extra entries are ignored and mesh
        // dimensions past the grid always get zero.
        if (spacing.length < attributes.getGridDimensionCount()) {
            throw new IllegalArgumentException("spacings list too small" +
                    " on RegularMeshLayout constructor");
        }

        int gridDimensionCount = attributes.getGridDimensionCount();
        int meshDimensionCount = attributes.getMeshDimensionCount();

        this.spacing = new double [meshDimensionCount];
        this.inverseSpacing = new double [meshDimensionCount];

        for (int g=0; g < gridDimensionCount; g++) {

            // The check runs inside the copy loop, so a zero found at dimension g throws after
            // earlier dimensions have already been written to the new arrays.
            if (spacing[g] == 0.0) {
                throw new IllegalArgumentException("zero spacing on" +
                    " RegularMeshLayout constructor");
            }

            this.spacing[g] = spacing[g];
            this.inverseSpacing[g] = 1.0 / spacing[g];

        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            this.spacing[m] = 0.0;
            this.inverseSpacing[m] = 0.0;
        }

        computeMeshBounds();

    }

    /**
     * Allocates a new uniform mesh layout description object equivalent
     * to the specified uniform mesh layout description object.  Each of
     * the attributes of the source uniform mesh layout are duplicated in
     * the new object.  The reference must not be null.
     *
     * @param ref
     *      a reference to the uniform mesh layout description object from
     *      which to duplicate the attributes of the new description object.
     */
    public RegularMeshLayout(RegularMeshLayout ref) {

        super(ref);

        // The superclass copy constructor has already set the attributes field, and the dimension
        // counts are read from it rather than from the reference layout.
        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int gridDimensionCount = a.getGridDimensionCount();
        int meshDimensionCount = a.getMeshDimensionCount();

        spacing = new double [meshDimensionCount];
        inverseSpacing = new double [meshDimensionCount];

        for (int g=0; g < gridDimensionCount; g++) {
            // Only grid dimensions are copied from the reference; the remaining mesh dimensions
            // are reset to zero below.
            this.spacing[g] = ref.spacing[g];
            this.inverseSpacing[g] = ref.inverseSpacing[g];
        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            this.spacing[m] = 0.0;
            this.inverseSpacing[m] = 0.0;
        }

        computeMeshBounds();

    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {

        spacing = null;
        inverseSpacing = null;

        super.finalize();

    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Cloning goes through the copy constructor, so the copy gets its own spacing arrays and
        // freshly computed bounds.
        return new RegularMeshLayout(this);
    }

    /**
     * Creates a layout with the spacings of this layout for the given attributes.
     */
    public Object clone(StructuredMeshAttributes attributes) {
        RegularMeshLayout layout = new RegularMeshLayout(attributes);
        layout.spacing = spacing.clone();
        layout.inverseSpacing = inverseSpacing.clone();
        layout.computeMeshBounds();
        return layout;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {

        if (!super.equals(object)) {
            return false;
        }

        // The cast relies on the superclass equality check having already rejected objects of
        // another type.
        RegularMeshLayout meshLayout = (RegularMeshLayout) object;

        int meshDimensionCount = attributes.getMeshDimensionCount();

        // Only spacings are compared; inverse spacings follow from them and are not checked.
        for (int m=0; m < meshDimensionCount; m++) {
            if (spacing[m] != meshLayout.spacing[m]) {
                return false;
            }
        }

        return true;

    }

    /**
     * Sets the given array to the grid-dimension spacings of this
     * uniform mesh layout.  The spacings array may be zero, positive,
     * or negative, depending on the index order and grid dimension
     * spacing scheme used.  The array reference must not be null and
     * the array elements must be allocated.
     */
    public void getSpacing(double []spacing) {
        // The caller's array must hold at least as many entries as mesh dimensions, not just grid
        // dimensions.
        int meshDimensionCount = attributes.getMeshDimensionCount();
        for (int m=0; m < meshDimensionCount; m++) {
            spacing[m] = this.spacing[m];
        }
    }

    /**
     * Sets the grid-dimension spacings of this uniform mesh layout
     * to those contained in the array. The array reference must not
     * be null and the array must contain at least as many entries
     * as grid dimensions.  Note that the grid dimension spacings
     * may be negative depending on the index order scheme used.
     */
    public void setSpacing(double []spacing) {

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int meshDimensionCount = a.getMeshDimensionCount();
        int gridDimensionCount = a.getGridDimensionCount();

        for (int g=0; g < gridDimensionCount; g++) {

            // A zero entry at dimension g throws after dimensions before g have already been
            // overwritten, leaving the layout partly updated and its bounds not recomputed.
            if (spacing[g] == 0.0) {
                throw new IllegalArgumentException("zero spacing on mesh" +
                        " layout setSpacings");
            }

            this.spacing[g] = spacing[g];
            // The inverse is read back from the stored field, so it always matches the value just
            // stored.
            this.inverseSpacing[g] = 1.0 / this.spacing[g];

        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            this.spacing[m] = 0.0;
            this.inverseSpacing[m] = 0.0;
        }

        computeMeshBounds();

    }

    /**
     * Sets the grid spacings of this uniform mesh layout to the
     * specified positive or negative value. The value must be
     * non-zero. Note that the grid spacing may be negative depending
     * on the index order scheme used.
     */
    public void setSpacing(double spacing) {

        if (spacing == 0.0) {
            throw new IllegalArgumentException("zero spacing on mesh" +
                    " layout setSpacing");
        }

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;
        double inverseSpacing = 1.0 / spacing;

        int meshDimensionCount = a.getMeshDimensionCount();
        int gridDimensionCount = a.getGridDimensionCount();

        for (int g=0; g < gridDimensionCount; g++) {
            this.spacing[g] = spacing;
            this.inverseSpacing[g] = inverseSpacing;
        }

        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            this.spacing[m] = 0.0;
            this.inverseSpacing[m] = 0.0;
        }

        computeMeshBounds();

    }

    /**
     * Gets the grid dimension spacing for the specified grid
     * dimension.  Note that the grid dimension spacing may be
     * negative depending on the index order scheme used.
     */
    public double getSpacing(int gridDimension) {
        return spacing[gridDimension];
    }

    /**
     * Sets the grid dimension spacing for the specified grid
     * dimension to the specified positive or negative value.
     * The value must be non-zero; a grid dimension outside the
     * grid is ignored.  Note that the grid dimension spacing may
     * be negative depending on the index order scheme used.
     */
    public void setSpacing(int gridDimension, double gridDimensionSpacing) {

        if (gridDimensionSpacing == 0.0) {
            throw new IllegalArgumentException("zero spacing on mesh" +
                    " layout setSpacing");
        }

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int gridDimensionCount = a.getGridDimensionCount();

        // An index at or beyond the grid dimension count is silently ignored, but the bounds are
        // still recomputed.
        if (gridDimension < gridDimensionCount) {
            this.spacing[gridDimension] = gridDimensionSpacing;
            this.inverseSpacing[gridDimension] = 1.0 /
                gridDimensionSpacing;
        }

        computeMeshBounds();

    }

    /**
     * Gets the coordinate of the specified grid site.
     *
     * @param gridSite
     *      the grid site whose coordinate is sought.
     * @param coordinate
     *      the (x, y, z) coordinate of the grid site to be set.
     *      The coordinate array must not be null and must be
     *      allocated before calling this method.
     *
     * @see #getGridIndex(double[], int[])
     */
    public void getMeshCoordinate(int []gridSite, double []coordinate) {

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int gridDimensionCount = a.getGridDimensionCount();
        int meshDimensionCount = a.getMeshDimensionCount();

        for (int g=0; g < gridDimensionCount; g++) {
            // Coordinates are measured from zero, matching the low extents that computeMeshBounds
            // always sets to 0.0; with a spacing of 0.25, site 3 lies at 0.75.
            coordinate[g] = ((double) gridSite[g]) * spacing[g];
        }

        // Mesh dimensions beyond the grid have no sites along them, so their coordinate is fixed
        // at zero.
        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            coordinate[m] = 0.0;
        }

    }

    /**
     * Gets the grid index of the specified coordinate.
     *
     * @param coordinate
     *      the (x, y, z) coordinate whose corresponding grid index
     *      is sought.
     * @param gridSite
     *      the grid index corresponding to the specified coordinate
     *      to be set.  The grid index array must not be null and must
     *      be allocated before calling this method.
     * @return
     *      true if a grid index is set, false if the specified
     *      coordinate implies a non-existent grid index, i.e., the
     *      coordinate lies outside of the valid mesh bounds.
     *
     * @see #getMeshCoordinate(int[], double[])
     */
    public boolean getGridIndex(double []coordinate, int []gridSite) {

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int gridDimensionCount = a.getGridDimensionCount();

        for (int g=0; g < gridDimensionCount; g++) {

            // The range check is inclusive at both ends, so a coordinate exactly on the high
            // extent maps to the last site; with a negative spacing the high extent is the lower.
            if (coordinate[g] < Math.min(lowExtents[g], highExtents[g]) || coordinate[g] >
                Math.max(lowExtents[g], highExtents[g])) {
                // Returning false part way leaves the earlier entries of gridSite already written.
                return false;
            }

            // Rounding picks the nearest site; with a low extent of 0 and an inverse of 4, a
            // coordinate of 0.6 gives round(2.4) = 2.
            gridSite[g] = (int) Math.round((coordinate[g] -
                    lowExtents[g]) * inverseSpacing[g]);

        }

        return true;

    }

    /**
     * Recomputes the mesh bounds.
     */
    protected void computeMeshBounds() {

        StructuredMeshAttributes a = (StructuredMeshAttributes) attributes;

        int meshDimensionCount = a.getMeshDimensionCount();
        int gridDimensionCount = a.getGridDimensionCount();

        for (int g=0; g < gridDimensionCount; g++) {

            GridDimensionAttributes gridDimensionAttributes =
                a.getGridDimensionAttributes(g);
            MeshDimensionAttributes meshDimensionAttributes =
                a.getMeshDimensionAttributes(g);

            // The extent spans size minus one intervals; a dimension of size 5 with spacing 0.25
            // reaches 1.0. A negative spacing gives a high extent below the low one.
            double gridSize = (double) (gridDimensionAttributes.getSize() - 1);
            double extentSize = spacing[g] * gridSize;

            // The mesh dimension attributes and the cached low and high extents are both updated
            // so that getGridIndex sees the same bounds.
            meshDimensionAttributes.setExtents(0.0, extentSize);
            lowExtents[g] = 0.0;
            highExtents[g] = extentSize;

        }

        // Mesh dimensions beyond the grid collapse to the single point 0.0.
        for (int m=gridDimensionCount; m < meshDimensionCount; m++) {
            MeshDimensionAttributes meshDimensionAttributes = a.
                getMeshDimensionAttributes(m);
            meshDimensionAttributes.setExtents(0.0, 0.0);
            lowExtents[m] = 0.0;
            highExtents[m] = 0.0;
        }

    }

}
