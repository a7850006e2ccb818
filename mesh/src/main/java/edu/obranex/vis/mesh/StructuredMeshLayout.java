package edu.obranex.vis.mesh;

/**
 * StructuredMeshLayout is an abstract class for which subclasses implement
 * conversions between a structured mesh and the structured grid, including
 * mesh coordinates and topology. Structured grids are topologically similar
 * (or identical to) rectangular grids with some number of dimensions.
 * @see MeshLayout
 */

public abstract class StructuredMeshLayout
  extends MeshLayout
  implements Cloneable {

  /**
   * Creates a structured mesh layout instance and binds it to the given
   * structured mesh attributes.
   * @param       attributes  the structured mesh attributes
   */
  protected StructuredMeshLayout(StructuredMeshAttributes attributes) {
    super(attributes);
    // Registering the new layout on the attributes makes constructing a subclass enough to install
    // it.
    attributes.setMeshLayout(this);
  }

  /**
   * Creates a copy of the specified structured mesh layout instance over the
   * same structured mesh attributes, leaving their layout as it is.
   * @param       layout  the original structured mesh layout
   */
  protected StructuredMeshLayout(StructuredMeshLayout layout) {
    super(layout);
  }

  /**
   * Called by the garbage collector on an object when garbage collection
   * determines that there are no more references to the object.
   * @see Object#finalize
   */
  protected void finalize() {
    super.finalize();
  }

  /**
   * Returns a copy of the structured mesh layout.
   * @param        attributes  the structured mesh attributes
   * @return       the cloned structured mesh layout
   * @see Object#clone
   */
  public abstract Object clone(StructuredMeshAttributes attributes);

  /**
   * Given the grid index, returns the mesh coordinate.
   * @param        gridIndex  the grid indexes to be converted
   * @param        meshCoordinate  the converted mesh coordinates
   * @exception    ArrayIndexOutOfBoundsException
   *                 on invalid grid index
   */
  public abstract void getMeshCoordinate(int[] gridIndex,
                                         double[] meshCoordinate);

  /**
   * Given the mesh coordinate, returns true and the containing grid index.
   * Returns false if the mesh coordinate is outside of the mesh bounds after
   * considering the range masks.
   * @param        meshCoordinate  the mesh coordinates to be converted
   * @param        gridIndex  the converted grid indexes
   * @return       true if calculated grid index is in range
   */
  public abstract boolean getGridIndex(double[] meshCoordinate,
                                       int[] gridIndex);

  /**
   * Given the grid index and the 'odd' window size, store the grid indexes
   * of elements centered at that grid index and return the grid indexes count.
   * If the window exceeds the bounds of a non-wrapping grid dimension, the
   * window will be trimmed; wrapping dimensions wrap around.
   * @param        gridIndex  the grid index for calculate neighbors
   * @param        windowSize  the odd window dimension array
   * @param        gridIndexes  the returned indexes of window grid elements
   * @return     the number of window grid elements
   * @exception  NullPointerException
   *               on null grid index, window size or grid indexes
   */
  public int getGridIndexes(int[] gridIndex, int[] windowSize, int[] gridIndexes) {
    StructuredMeshAttributes attributes =
      (StructuredMeshAttributes) this.attributes;
    int gridDimensionCount = attributes.getGridDimensionCount();
    int[] windowStart = new int[gridDimensionCount];
    int[] windowAfter = new int[gridDimensionCount];
    int windowCount = 0;
    boolean isWrapped = false;
    for (int i = 0; i < gridDimensionCount; i++) {
      // For an odd size w the window spans w/2 on each side; size 3 around index 5 covers 4 to 6.
      int windowOffset = windowSize[i] / 2;        
      windowStart[i] = gridIndex[i] - windowOffset;
      windowAfter[i] = gridIndex[i] + windowSize[i] - 1 - windowOffset;
      GridDimensionAttributes gridDimension =
        attributes.getGridDimensionAttributes(i);
      // Only non-wrapping dimensions are clipped; wrapping dimensions keep out-of-range values
      // until the wrap pass below.
      if (gridDimension.getWrap() == false) {
        if (windowStart[i] < 0) {
          windowStart[i] = 0;
        }
        if (windowAfter[i] >= gridDimension.getSize()) {
          windowAfter[i] = gridDimension.getSize() - 1;
        }
      } else {
        isWrapped = true;
      }
    }
    // Output starts at offset 0 and windowCount counts the window entries written;
    // gridIndexes must hold (count) times gridDimensionCount ints.
    int j = 0;
    boolean isBeyondRequestedSize = false;
    int[] currentIndex = new int[gridDimensionCount];
    for (int i = 0; i < gridDimensionCount; i++) {
      currentIndex[i] = windowStart[i];
    }
    while (!isBeyondRequestedSize) {
      for (int i = 0; i < gridDimensionCount; i++) {
        gridIndexes[j++] = currentIndex[i];
      }
      windowCount++;
      // The last dimension varies fastest, as in row-major order.
      int i = gridDimensionCount - 1;
      currentIndex[i]++;
      while (currentIndex[i] > windowAfter[i]) {
        if (i == 0) {
          isBeyondRequestedSize = true;
          break;
        }
        currentIndex[i] = windowStart[i];
        i--;
        currentIndex[i]++;
      }
    }
    // With no wrapping dimension the clipped indexes are already in range.
    if (isWrapped == false) {
      return windowCount;
    }
    for (int i = 0; i < gridDimensionCount; i++) {
      GridDimensionAttributes gridDimension =
        attributes.getGridDimensionAttributes(i);
      if (gridDimension.getWrap() == true) {
        // Stepping by gridDimensionCount from offset i visits this dimension's component in each
        // stored entry.
        int index = i;
        int maxSize = gridDimension.getSize();
        for (int k = 0; k < windowCount; k++) {
          // A single add or subtract of the size is correct only while the half-window is no
          // larger than the dimension size; wider windows can still land out of range.
          if (gridIndexes[index] < 0) {
            gridIndexes[index] += maxSize;
          } else if (gridIndexes[index] >= maxSize) {
            gridIndexes[index] -= maxSize;
          }
          index += gridDimensionCount;
        }
      }
    }
    return windowCount;
  }

  /**
   * Given the mesh coordinate and the 'odd' window size, store the grid indexes
   * of elements centered at that mesh coordinate and return the grid indexes count.
   * @param        meshCoordinate  the mesh coordinate for which to calculate neighbors
   * @param        windowSize  the array of odd window dimensions
   * @param        gridIndexes  the returned indexes of window grid elements
   * @return       the number of window grid elements or '-1' if out of bounds
   * @exception    NullPointerException
   *                 on null window size or grid indexes
   */
  public int getGridIndexes(double[] meshCoordinate,
                            int[] windowSize, int[] gridIndexes) {
    int[] gridIndex = new int[((StructuredMeshAttributes)
                      attributes).getGridDimensionCount()];
    // A coordinate outside the mesh yields -1 and leaves gridIndexes untouched.
    if (!getGridIndex(meshCoordinate, gridIndex)) {
      return -1;
    }
    return getGridIndexes(gridIndex, windowSize, gridIndexes);
  }

  /**
   * Returns the distance between mesh coordinates.
   * @param        meshCoordinate  the base mesh coordinates
   * @param        otherMeshCoordinate  the comparative mesh coordinates
   * @return       the distance between mesh coordinates
   * @see #getMeshCoordinate(int[],double[])
   */
  public double meshDistance(double[] meshCoordinate,
                             double[] otherMeshCoordinate) {
    return Math.sqrt(meshDistanceSquared(meshCoordinate,
                                         otherMeshCoordinate));
  }

  /**
   * Returns the square of the distance between mesh coordinates.
   * @param        meshCoordinate  the base mesh coordinates
   * @param        otherMeshCoordinate  the comparative mesh coordinates
   * @return       the square of the distance between mesh coordinates
   * @see #getMeshCoordinate(int[],double[])
   */
  public double meshDistanceSquared(double[] meshCoordinate,
                                    double[] otherMeshCoordinate) {
    double distance = 0.0;
    double square = 0.0;
    // Only the first meshDimensionCount components are used, so both arrays must be at least that
    // long.
    int meshDimensionCount = attributes.getMeshDimensionCount();
    for (int i = 0; i < meshDimensionCount; i++) {
      distance = otherMeshCoordinate[i] - meshCoordinate[i];
      square += distance * distance;
    }
    return square;
  }

  /**
   * Returns the distance between grid indexes.
   * @param        gridIndex  the base grid indexes
   * @param        otherGridIndex  the comparative grid indexes
   * @return       the distance between grid indexes
   */
  public double gridDistance(int[] gridIndex, int[] otherGridIndex) {
    return Math.sqrt(gridDistanceSquared(gridIndex, otherGridIndex));
  }

  /**
   * Returns the square of the distance between grid indexes.
   * @param        gridIndex  the base grid indexes
   * @param        otherGridIndex  the comparative grid indexes
   * @return       the square of the distance between grid indexes
   */
  public double gridDistanceSquared(int[] gridIndex, int[] otherGridIndex) {
    StructuredMeshAttributes attributes =
      (StructuredMeshAttributes) this.attributes;
    double distance = 0.0;
    double square = 0.0;
    int gridDimensionCount = attributes.getGridDimensionCount();
    for (int i = 0; i < gridDimensionCount; i++) {
      // Plain differences ignore wrapping, so indexes at opposite ends of a wrapped dimension are
      // reported as far apart.
      distance = gridIndex[i] - otherGridIndex[i];
      square += distance * distance;
    }
    return square;
  }
}
