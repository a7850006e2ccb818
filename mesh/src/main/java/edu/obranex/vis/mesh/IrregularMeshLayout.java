package edu.obranex.vis.mesh;

/**
 * Spacing values for all grid dimensions are packed into one array, dimension by dimension;
 * dimension i owns getSize()-1 entries starting at spacingOffsets[i]. Example: grid sizes 3 and 4
 * give 2+3=5 spacings, offsets {0, 2}.
 */
public class IrregularMeshLayout extends StructuredMeshLayout {
  protected volatile double[] spacing = null;   // array of sequential gridlet spacing values
  protected int[] spacingOffsets = null;        // offsets of gridlet spacing values for each dimension

  /**
   * Constructs a structured mesh layout.
   * @param meshAttributes structured mesh attributes object
   */

  public IrregularMeshLayout(StructuredMeshAttributes meshAttributes) {
    super(meshAttributes); // initialize generic structured mesh layout
    int gridCount = meshAttributes.getGridDimensionCount(); // get number of grid dimensions
    int spacingCount = 0; // initialize the amount of memory required for the spacing set to zero
    for (int i = 0; i < gridCount; i++)
      spacingCount += meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension and accumulate
    spacing = new double[spacingCount]; // allocate memory for the element spacing set
    spacingOffsets = new int[gridCount]; // allocate memory for the spacing offsets
    for (int i = 0, offset = 0; i < gridCount; i++) {
      spacingOffsets[i] = offset; // store the spacing offset for this dimension
      int size = meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension
      // Each dimension spans 1.0 by default, so its extent is [0,1]. Example: size 5 gives 4
      // spacings of 0.25. A dimension of size 1 yields 1.0/0, which is infinity, but its loop
      // stores nothing.
      double dataInterval = 1.0/(size); // set the default spacing interval for this dimension
      for (int j = 0; j < size; j++)
        spacing[offset++] = dataInterval; // set the default spacing interval for each element of this dimension
    }
    // Every constructor ends here because lowExtents, highExtents and the mesh dimension extents
    // all derive from the spacing array.
    computeMeshBounds(); // compute the mesh bounds with these spacing values
  }

  /**
   * Constructs a structured mesh layout.
   * @param meshAttributes structured mesh attributes object
   * @param dataInterval element spacing value (assumed same for each element)
   * @throws IllegalArgumentException Invalid spacing.
   */

  public IrregularMeshLayout(StructuredMeshAttributes meshAttributes, double dataInterval) {
    super(meshAttributes); // initialize generic structured mesh layout
    // Only zero is rejected; a negative interval is accepted and gives a decreasing axis with a
    // negative high extent.
    if (dataInterval == 0.0)
      throw new IllegalArgumentException("zero spacing on IrregularMeshLayout constructor");
    int gridCount = meshAttributes.getGridDimensionCount(); // get number of grid dimensions
    int spacingCount = 0; // initialize the amount of memory required for the spacing set to zero
    for (int i = 0; i < gridCount; i++)
      spacingCount += meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension and accumulate
    spacing = new double[spacingCount]; // allocate memory for the element spacing set
    spacingOffsets = new int[gridCount]; // allocate memory for the spacing offsets
    for (int i = 0, offset = 0; i < gridCount; i++) {
      spacingOffsets[i] = offset; // store the spacing offset for this dimension
      int size = meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension
      for (int j = 0; j < size; j++)
        spacing[offset++] = dataInterval; // set the default spacing interval for each element of this dimension
    }
    computeMeshBounds(); // compute the mesh bounds with these spacing values
  }

  /**
   * Constructs a structured mesh layout.
   * @param meshAttributes structured mesh attributes object
   * @param dataIntervals element spacing values for each element grid dimension (assumed negative<=>decreasing)
   * @throws IllegalArgumentException Null or too small spacing list, or invalid spacings.
   */

  public IrregularMeshLayout(StructuredMeshAttributes meshAttributes, double[] dataIntervals) {
    super(meshAttributes); // initialize generic structured mesh layout
    if (dataIntervals == null)
      throw new IllegalArgumentException("null spacings list on IrregularMeshLayout constructor");
    int gridCount = meshAttributes.getGridDimensionCount(); // get number of grid dimensions
    int spacingCount = 0; // initialize the amount of memory required for the spacing set to zero
    for (int i = 0; i < gridCount; i++)
      spacingCount += meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension and accumulate
    // Extra trailing entries are ignored; only the first spacingCount values are copied.
    if (dataIntervals.length < spacingCount)
      throw new IllegalArgumentException("spacing list too small on IrregularMeshLayout constructor");
    spacing = new double[spacingCount]; // allocate memory for the element spacing set
    spacingOffsets = new int[gridCount]; // allocate memory for the spacing offsets
    for (int i = 0, offset = 0; i < gridCount; i++) {
      spacingOffsets[i] = offset; // store the spacing offset for this dimension
      // The sign of the first spacing of each dimension fixes that dimension's direction, so mixed
      // signs within one dimension are rejected, while different dimensions may differ in sign. A
      // dimension of one site has no spacings to read.
      int size = meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get number of spacing values for this dimension
      boolean sign = size == 0 || dataIntervals[offset] > 0.0; // default sign of spacing values for this dimension is positive if first value is positive
      for (int j = 0; j < size; j++) {
        double value = dataIntervals[offset]; // get a spacing value
        if (value == 0.0)
          throw new IllegalArgumentException("zero spacing on IrregularMeshLayout constructor");
        if (sign && value < 0.0 || !sign && value > 0.0)
          throw new IllegalArgumentException("spacing not strictly increasing/decreasing on IrregularMeshLayout constructor");
        spacing[offset++] = value; // copy the specified spacing value
      }
    }
    computeMeshBounds(); // compute the mesh bounds with these spacing values
  }

  /**
   * Constructs a structured mesh layout.
   * @param meshLayout structured mesh layout
   */

  public IrregularMeshLayout(IrregularMeshLayout meshLayout) {
    super(meshLayout); // initialize generic structured mesh layout
    // Copies the spacing arrays rather than sharing them, so later setSpacing calls on either
    // layout do not affect the other.
    int spacingCount = meshLayout.spacing.length; // get amount of memory in spacing set
    spacing = new double[spacingCount]; // allocate memory for the element spacing set
    for (int i = 0; i < spacingCount; i++) // copy spacing information element by element
      spacing[i] = meshLayout.spacing[i];
    int spacingOffsetCount = meshLayout.spacingOffsets.length; // get amount of memory for spacing offset set
    spacingOffsets = new int[spacingOffsetCount]; // allocate memory for the spacing offsets
    for (int i = 0; i < spacingOffsetCount; i++) // copy spacing offset information element by element
      spacingOffsets[i] = meshLayout.spacingOffsets[i];
    computeMeshBounds(); // compute the mesh bounds with these spacing values
  }

  /**
   * Destructor method, deallocates memory taken by IrregularMeshLayout.
   */

  protected void finalize() {
    spacing = null;
    spacingOffsets = null;
    super.finalize();
  }

  /**
   * Returns a copy of this IrregularMeshLayout.
   * @return IrregularMeshLayout copy.
   */

  public Object clone() {
    return new IrregularMeshLayout(this);
  }

  /**
   * Returns a compatible IrregularMeshLayout for a specified structured mesh attributes.
   * @param meshAttributes structured mesh attributes object
   * @return Compatible IrregularMeshLayout.
   */

  public Object clone(StructuredMeshAttributes meshAttributes) {
    // Builds a layout with the spacings of this layout for the new attributes.
    return new IrregularMeshLayout(meshAttributes, spacing);
  }

  /**
   * Compares this IrregularMeshLayout to the specified object.
   * @param obj object to compare
   * @return true if objects are equal, false if not.
   */

  public boolean equals(Object obj) {
    if (!super.equals(obj))
      return false; // parent objects not equal
    // Relies on super.equals to have rejected objects of other types; the cast throws
    // ClassCastException otherwise.
    IrregularMeshLayout meshLayout = (IrregularMeshLayout)obj; // cast specified object to IrregularMeshLayout object
    // Only spacing values are compared, not spacingOffsets, which follow from the attributes
    // anyway.
    int spacingCount = spacing.length; // get number of spacing values
    if (spacingCount != meshLayout.spacing.length)
      return false; // spacing counts not equal
    for (int i = 0; i < spacingCount; i++)
      if (spacing[i] != meshLayout.spacing[i])
        return false; // spacings not equal
    return true; // objects equal
  }

  /**
   * Returns the data spacings for a specified element grid dimension.
   * @param elementDimension element mesh dimension
   * @param dataIntervals double array to hold data spacing values
   */

  public void getSpacing(int elementDimension, double[] dataIntervals) {
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int i = spacingOffsets[elementDimension];
    int size = meshAttributes.getGridDimensionAttributes(elementDimension).getSize()-1; // get number of spacing values for this dimension
    // dataIntervals must hold at least getSize()-1 entries for this dimension; no length check is
    // made.
    for (int j = 0; j < size; j++)
      dataIntervals[j] = spacing[j+i]; // get the set of spacing values for this dimension
  }

  /**
   * Sets the data spacings for a specified element grid dimension.
   * @param elementDimension element mesh dimension
   * @param dataIntervals double array to hold data spacing values
   * @throws IllegalArgumentException Invalid spacings.
   */

  public void setSpacing(int elementDimension, double[] dataIntervals) {
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int offset = spacingOffsets[elementDimension];
    int size = meshAttributes.getGridDimensionAttributes(elementDimension).getSize()-1; // get number of spacing values for this dimension
    // Values are validated and written in one pass, so an exception part way through leaves
    // earlier values of this dimension already changed and the bounds not recomputed.
    boolean sign = size == 0 || dataIntervals[0] > 0.0; // default sign of spacing values for this dimension is positive if first value is positive
    for (int i = 0; i < size; i++) {
      double value = dataIntervals[i]; // get a spacing value for this dimension
      if (value == 0.0)
        throw new IllegalArgumentException("zero element spacing on dimension "+i+" of IrregularMeshLayout.setSpacing");
      if (sign && value < 0.0 || !sign && value > 0.0)
        throw new IllegalArgumentException("non-strictly increasing/decreasing element spacing on dimension "+i+" of IrregularMeshLayout.setSpacing");
      spacing[i+offset] = value; // set the specified spacing value for this element dimension
    }
    computeMeshBounds(); // compute the new mesh bounds with these spacing values
  }

  /**
   * Sets the data spacing value used for every dimension.
   * @param dataInterval element spacing value (assumed same for each element)
   * @throws IllegalArgumentException Invalid spacing.
   */

  public void setSpacing(double dataInterval) {
    if (dataInterval == 0.0)
      throw new IllegalArgumentException("zero element spacing on IrregularMeshLayout.setSpacing");
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int i = 0;
    int gridCount = meshAttributes.getGridDimensionCount(); // get number of grid dimensions
    for (int j = 0; j < gridCount; j++) {
      int size = meshAttributes.getGridDimensionAttributes(j).getSize()-1; // get number of spacing values for this dimension
      for (int k = 0; k < size; k++)
        spacing[i++] = dataInterval; // set the specified default spacing interval for each element along this dimension
    }
    computeMeshBounds(); // compute the new mesh bounds with these spacing values
  }

  /*
   * Returns the mesh coordinate for a given element grid index.
   * The specified grid index is assumed to be valid and inside the mesh (if it is not, the results are undefined).
   * @param gridIndex element grid index whose mesh coordinate is to be determined (integer array with one entry for each element grid dimension)
   * @param meshCoordinate mesh coordinate for specified element grid coordinate (double array with one entry for each mesh dimension)
   */

  public void getMeshCoordinate(int[] gridIndex, double[] meshCoordinate) { // compute the mesh coordinate for an element grid coordinate
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int gridDims = meshAttributes.getGridDimensionCount(); // get number of element grid dimensions
    int meshDims = meshAttributes.getMeshDimensionCount(); // get number of mesh dimensions
    for (int i = 0; i < gridDims; i++) { // for each element grid dimension
      double coord = 0.0;
      int offset = spacingOffsets[i];
      int index = gridIndex[i];
      // Sums the first index spacings of this dimension. Example: spacings {0.5, 1.0, 2.0} and
      // index 2 give 1.5.
      for (int j = 0; j < index; j++) // for each step along the element grid dimension
        coord += spacing[offset++]; // add the appropriate data interval for each step
      meshCoordinate[i] = coord; // set this coordinate component
    }

    // Mesh dimensions beyond the grid dimensions have zero extent, so their coordinates are always
    // 0.
    for (int i = gridDims; i < meshDims; i++)
      meshCoordinate[i] = 0.0; // set non-grid coordinate components to zero
  }

  /**
   * Returns the element grid coordinate containing a given mesh coordinate.
   * The specified mesh coordinate is assumed to be valid and inside the mesh (if it is not, the results are undefined).
   * @param meshCoordinate mesh coordinate (double array with one entry for each mesh dimension)
   * @param gridIndex element grid index containing specified mesh coordinate (int array with one entry for each grid dimension)
   * @return true if the coordinate lies within the grid extents, false if not.
   */

  public boolean getGridIndex(double[] meshCoordinate, int[] gridIndex) { // compute the element grid index that contains a mesh coordinate
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int dims = meshAttributes.getGridDimensionCount(); // get number of element grid dimensions
    for (int i = 0; i < dims; i++) {
      double coord = meshCoordinate[i]; // get mesh coordinate component for this grid dimension
      // With negative spacings highExtents is below lowExtents, and the walk below runs on the
      // mirrored coordinate and spacings.
      if (coord < Math.min(lowExtents[i], highExtents[i]) ||
          coord > Math.max(lowExtents[i], highExtents[i]))
        return false; // this coordinate is not within this grid dimension
      double sign = (highExtents[i] < lowExtents[i]) ? -1.0 : 1.0;
      coord = (coord-lowExtents[i])*sign; // translate coordinate from local to grid origin
      int offset = spacingOffsets[i];
      int size = meshAttributes.getGridDimensionAttributes(i).getSize()-1; // get amount of spacing values for this dimension
      // Walks the cells, subtracting each spacing until the remainder fits in the current cell j;
      // the nearer of its two sites is stored, the upper one on a tie. Example: spacings
      // {0.5, 0.5} and coord 0.7 leave 0.2 in cell 1, which gives site 1.
      int j = 0;
      for (; j < size; j++) {
        double separation = spacing[offset++]*sign; // get next spacing value
        if (coord < separation) {
          if (2.0*coord >= separation)
            j++; // the upper site of this cell is nearer
          break; // coordinate is within the volume delimited by this spacing
        }
        coord -= separation; // subtract this spacing value from the coordinate
      }
      gridIndex[i] = j; // store the nearest grid coordinate
    }
    return true;
  }

  /**
   * Computes the mesh bounds from the current size and spacing of the volume.  Called internally after any change in state.
   */

  protected void computeMeshBounds() { // compute the data extents inside the volume
    StructuredMeshAttributes meshAttributes = (StructuredMeshAttributes)attributes; // getting structured mesh attributes
    int offset = 0;
    int meshDims = meshAttributes.getMeshDimensionCount();
    int gridDims = meshAttributes.getGridDimensionCount();
    for (int i = 0; i < gridDims; i++) {
      GridDimensionAttributes gridDimension = meshAttributes.getGridDimensionAttributes(i);
      MeshDimensionAttributes meshDimension = meshAttributes.getMeshDimensionAttributes(i);
      double dimSize = 0.0;
      int size = gridDimension.getSize()-1; // get number of steps along this dimension
      for (int j = 0; j < size; j++)
        dimSize += spacing[offset++]; // compute the total volume size for this dimension
      // Every grid dimension starts at 0 and ends at the sum of its spacings.
      meshDimension.setExtents(0.0, dimSize); // set the size of this mesh dimension
      lowExtents[i] = 0.0;
      highExtents[i] = dimSize;
    }
    for (int i = gridDims; i < meshDims; i++) {
      MeshDimensionAttributes meshDimension = meshAttributes.getMeshDimensionAttributes(i);
      meshDimension.setExtents(0.0, 0.0); // set the size of this mesh dimension
      lowExtents[i] = 0.0;
      highExtents[i] = 0.0;
    }
  }
}
