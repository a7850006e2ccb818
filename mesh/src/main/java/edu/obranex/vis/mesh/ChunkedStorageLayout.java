package edu.obranex.vis.mesh;

/**
 * The <code>ChunkedStorageLayout</code> class represents the
 * attributes and layout of a mesh data set optimized using chunking.
 */


public class ChunkedStorageLayout extends StorageLayout
{


  // Data members

  static protected int defaultChunkSize = 32;

  /**
   * Elements per chunk along each dimension, indexed by grid dimension.
   */
  protected int chunksize[]             = null;
  protected boolean chunksizePowerOfTwo[] = null;
  protected int chunksizeShift[]        = null;
  protected int chunksizeMask[]         = null;
  protected long bodyDimensionMultipliers[] = null;
  protected long chunkDimensionMultipliers[] = null;
  /**
   * One entry per chunk; only border chunks have entries, body chunks are null.
   */
  protected ChunkInfo chunkTable[]      = null;
  protected int numberOfChunks;
  /**
   * Deduplicated multiplier arrays shared between chunk table entries.
   */
  protected int multipliersTable[][]    = null;
  protected int multipliersTableSize;
  protected int multipliersTableNext;
  protected int borderStartGridIndex[]  = null;
  /**
   * Storage index where border chunks begin; all body elements lie below it.
   */
  private long borderStartStorageIndex;


  /**
   * Instantiates chunked data layout attributes using default chunk sizes
   * for the specified grid attributes, <code>attributes</code>.  This is a
   * constructor, default version.
   *
   * @param attributes	grid attributes of the data layout
   *
   */

  public ChunkedStorageLayout(StructuredMeshAttributes attributes)
  {
    super(attributes);

    chunksize = new int[gridDimensionCount];
    for (int i=0; i < gridDimensionCount; i++)
      chunksize[i] = ChunkedStorageLayout.defaultChunkSize;

    // Must follow filling chunksize, since the multipliers are all derived from it.
    buildMultipliers();
  }


  /**
   * Instantiates chunked data layout attributes for the specified grid
   * attributes, <code>attributes</code>, using the chunk sizes specified
   * in the array, <code>chunkSizes</code>.  The <code>chunkSizes</code>
   * array must have one entry for each dimension.
   *
   * @param attributes	grid attributes of the data layout
   * @param chunkSizes	sizes of each chunk; for example,
   *			<i>[ 10 20 30 ]</i> specifies that there are 10
   *			elements along dimension 0 in one chunk
   *
   */

  public ChunkedStorageLayout(StructuredMeshAttributes attributes, int[] chunkSizes)
  {
    super(attributes);

    chunksize = new int[gridDimensionCount];
    // chunkSizes must have at least gridDimensionCount entries and no zero entries, or mapping
    // divides by zero.
    for (int i=0; i < gridDimensionCount; i++)
      chunksize[i] = chunkSizes[i];

    buildMultipliers();
  }


  /**
   * Free memory when the garbage collector frees this object. All memory
   * is return to the system.
   *
   */
  protected void finalize()
  {
    int i;

    if (multipliersTable != null)
      for (i = 0; i < multipliersTableSize; i++)
        if (multipliersTable[i] != null)
          multipliersTable[i] = null;

    chunksize               = null;
    chunksizePowerOfTwo     = null;
    chunksizeShift          = null;
    chunksizeMask           = null;
    borderStartGridIndex    = null;
    bodyDimensionMultipliers = null;
    chunkTable              = null;
    multipliersTable        = null;
    super.finalize();
  }


  /**
   * Creates a duplicate (clone) of this object.
   *
   */

  public Object clone()
  {
    // Rebuilds every derived table from the grid attributes, chunk sizes and grid dimension order
    // rather than copying them.
    return clone(attributes);
  }


  /**
   * Creates a duplicate (clone) of this object for the specified set of
   * grid attributes, <code>attributes</code>.
   *
   * @param attributes	grid attributes for the duplicate
   *
   */

  public Object clone(StructuredMeshAttributes attributes)
  {
    ChunkedStorageLayout layout = new ChunkedStorageLayout(attributes,chunksize);
    layout.setGridDimensionOrder(gridDimensionOrder);
    return layout;
  }


  /**
   * Indicates whether some other object is "equal to" this one.  Two
   * layout optimization objects are equal if and only if the superclass
   * considers them equal and they specify the same chunk sizes.
   *
   */

  public boolean equals(Object other)
  {
    int i;

    // The cast is valid because the superclass check requires matching classes.
    if (!super.equals(other)) return false;
    ChunkedStorageLayout layout = (ChunkedStorageLayout)other;
    for (i=0; i < gridDimensionCount; i++)
      if (chunksize[i] != layout.chunksize[i]) return false;
    return true;
  }


  /**
   * Converts the index of an element from its location in a linearized array,
   * <code>storageIndex</code>, into corresponding location in the grid,
   * <code>gridIndex</code>.  This method should only be called
   * internally.
   *
   * @param storageIndex	location in the linearized array
   * @param gridIndex		location in the grid
   *
   */

  public void getGridIndex(long storageIndex, int[] gridIndex)
  {
    int i,j,dim;
    long remainder,rest,multiplier;
    int index;
    int gridDimensionCount = this.gridDimensionCount;
    int chunk,chunkGridIndex;

    // Body chunks are full chunk-sized blocks mapped arithmetically; anything at or beyond the
    // border start is found through the chunk table. Inside a chunk the elements follow the grid
    // dimension order, while the body chunks follow the grid dimensions themselves.
    if (storageIndex < borderStartStorageIndex)	// regular chunk, non-border
    {
      i = 0;
      rest = storageIndex;
      remainder = storageIndex % bodyDimensionMultipliers[gridDimensionCount-1];
      for (j=0; j < gridDimensionCount; j++)
      {
        dim = inverseGridDimensionOrder[i];
        i++;
        multiplier = gridDimensionMultipliers[dim];
        index = (int)(remainder / multiplier);
        gridIndex[dim] = index;
        remainder -= (index * multiplier);
      }
      for (j=0; j < gridDimensionCount; j++)
      {
        gridIndex[j] += (int)(chunksize[j] * (rest / bodyDimensionMultipliers[j]));
        rest %= bodyDimensionMultipliers[j];
      }
    }
    else	// search chunk table
    {
      ChunkInfo info = new ChunkInfo();
      info.offset = borderStartStorageIndex;
      chunk = 0;
      // Picks the last border chunk whose offset does not exceed the index, which relies on
      // offsets increasing with chunk number.
      for (i=0; i < chunkTable.length; i++)
        if ((chunkTable[i] != null) && (chunkTable[i].offset <= storageIndex))
        {
          info = chunkTable[i];
          chunk = i;
        }

      // big chunk stuff
      i = 0;
      remainder = chunk;
      for (j=0; j < gridDimensionCount; j++)
      {
        dim = inverseGridDimensionOrder[i];
        i++;
        multiplier = chunkDimensionMultipliers[dim];
        chunkGridIndex = (int)(remainder / multiplier);
        gridIndex[dim] = chunkGridIndex * chunksize[dim];
        remainder -= (chunkGridIndex * multiplier);
      }

      // small chunk stuff
      rest = storageIndex - info.offset;
      j = 0;
      for (i=0; i < gridDimensionCount; i++)
      {
        dim = inverseGridDimensionOrder[j];
        j++;
        multiplier = info.multipliers[dim];
        gridIndex[dim] += (int)(rest / multiplier);
        rest %= (int)multiplier;
      }
    }
  }


  /**
   * Converts the index of an element from its location in the grid,
   * <code>gridIndex</code>, into a corresponding location in a linearized
   * array.  This method should only be called internally.
   *
   * @param gridIndex	location in the grid
   *
   */

  public long getStorageIndex(int[] gridIndex)
  {
    int chunk, i, j;
    long coord;
    long chunkCount;

    int gridDimensionCount = this.gridDimensionCount;
    long storageIndex = 0;

    for (i=gridDimensionCount-1; i >= 0; i--)	// foreach dimension
    {
      coord = gridIndex[i];
      // Every coordinate inside the body adds its in-chunk and chunk-count terms; the first one on
      // the border replaces the whole sum with the border chunk mapping and stops.
      if (coord < borderStartGridIndex[i])
      {
        // For a chunk size of 32, the mask is 31 and the shift 5, so coordinate 70 gives 6 within
        // the chunk and 2 whole chunks.
        if (chunksizePowerOfTwo[i])
          storageIndex += ((coord & chunksizeMask[i]) * gridDimensionMultipliers[i]) +
                          ((coord >> chunksizeShift[i]) * bodyDimensionMultipliers[i]);
        else
        {
          chunkCount = coord / chunksize[i];
          storageIndex += ((coord - (chunkCount * chunksize[i])) * gridDimensionMultipliers[i]) +
                          (chunkCount * bodyDimensionMultipliers[i]);
        }
      }
      else
      {
        chunk = 0;
        for (j=0; j < gridDimensionCount; j++)
          chunk += ((gridIndex[j]/chunksize[j]) * chunkDimensionMultipliers[j]);
        storageIndex = chunkTable[chunk].offset;
        int[] mult  = chunkTable[chunk].multipliers;
        for (j=0; j < gridDimensionCount; j++)
          storageIndex += ((gridIndex[j] % chunksize[j]) * mult[j]);
        break;
      }
    }

    return storageIndex;
  }


  /**
   * Creates the attribute data members that contain the set of multiplier
   * values needed to map a dimensional multi-dimensional index into an index
   * on a linear array or some other sequential form.  <code>getGridIndex</code>
   * and <code>getStorageIndex</code> are defined using the multipliers.
   *
   */

  protected void buildMultipliers()
  {
    int i,j;
    int size[];
    long prod,chunkProd;				// 64-bit values
    int order,b;
    int dim;
    long remainder,multiplier;
    int chunkgrid[];					// a chunk's grid index
    int multiply[];						// contents of chunkTable
    long storageOffset;					// current storage offset
    int chunkSize;						// actual chunk size
    boolean firstBlank;					// chunk lies on the border
    int lastOne,lastZero,temp;

    if (chunksize == null) return;	// optimization attributes do nothing in this case
    size = new int[gridDimensionCount];
    for (i=0; i < gridDimensionCount; i++)
      size[i] = attributes.getGridDimensionAttributes(i).getSize();

    elementCount = 1;
    numberOfChunks = 1;
    chunkDimensionMultipliers = new long[gridDimensionCount];		// allocate the arrays
    for (i=0; i < gridDimensionCount; i++)
    {
      prod = 1;
      chunkProd = 1;
      order = gridDimensionOrder[i];
      for (j=0; j < gridDimensionCount; j++)
        if (gridDimensionOrder[j] > order)
        {
          prod *= chunksize[j];
          // Chunk counts round up so a partial chunk at the end of a dimension counts as one; a
          // size of 100 with chunks of 32 gives 4.
          chunkProd *= Math.ceil((double)size[j] / (double)chunksize[j]);
        }
      gridDimensionMultipliers[i] = prod;
      chunkDimensionMultipliers[i] = chunkProd;
      elementCount *= size[i];
      numberOfChunks *= Math.ceil((double)size[i] / (double)chunksize[i]);
    }

    // set all the multipliers for the equivalent storage layout that defines
    //   a single big chunk
    bodyDimensionMultipliers = new long[gridDimensionCount];
    // The innermost multiplier is the element count of one full chunk.
    bodyDimensionMultipliers[gridDimensionCount-1] = 1;
    for (i=0; i < gridDimensionCount; i++)
      bodyDimensionMultipliers[gridDimensionCount-1] *= chunksize[i];	// set smallest
    for (i=gridDimensionCount-2; i >= 0; i--)
      bodyDimensionMultipliers[i] =
        bodyDimensionMultipliers[i+1] * (size[i+1] / chunksize[i+1]); // other multipliers

    // compute the border definition
    borderStartGridIndex = new int[gridDimensionCount];
    storageOffset = 1;
    for (i=0; i < gridDimensionCount; i++)
      storageOffset *= (borderStartGridIndex[i] =
                          (size[i] / chunksize[i]) * chunksize[i]);
    borderStartStorageIndex = storageOffset;

    // build the partial multipliers tables
    multipliersTableSize = (int)(Math.pow(2,(double)gridDimensionCount)-1);
    multipliersTable = new int[multipliersTableSize][];
    multipliersTableNext = 0;
    for (i = multipliersTableSize-1; i >= 0; i--)
      multipliersTable[i] = null;

    // create the chunk table
    chunkTable = new ChunkInfo[numberOfChunks];
    chunkgrid = new int[gridDimensionCount];
    multiply = new int[gridDimensionCount];
    for (b=0; b < numberOfChunks; b++)
    {
      i = 0;
      remainder = b;
      firstBlank = false;
      for (j=0; j < gridDimensionCount; j++)
      {
        dim = inverseGridDimensionOrder[i];
        i++;
        multiplier = chunkDimensionMultipliers[dim];
        chunkgrid[dim] = (int)(remainder / multiplier);
        remainder -= (chunkgrid[dim] * multiplier);
      }
      for (i=0; i < gridDimensionCount; i++)
      {
        prod = 1;
        order = gridDimensionOrder[i];
        for (j=0; j < gridDimensionCount; j++)
        {
          // A chunk is a border chunk if any of its chunk coordinates reaches the border.
          if (chunkgrid[j] >= (borderStartGridIndex[j] / chunksize[j]))
            firstBlank = true;
          if (gridDimensionOrder[j] > order) 
            if (chunkgrid[j] >= (borderStartGridIndex[j] / chunksize[j])) 
              prod *= size[j] - (chunkgrid[j] * chunksize[j]);
            else 
              prod *= chunksize[j];
        }
        multiply[i] = (int)prod;
      }
      if (firstBlank)
      {
        chunkTable[b] = new ChunkInfo();
        chunkTable[b].multipliers = addTable(multiply);
        chunkTable[b].offset = storageOffset;
        chunkSize = 1;
        for (j=0; j < gridDimensionCount; j++)
          if (chunkgrid[j] >= (borderStartGridIndex[j] / chunksize[j]))
            chunkSize *= (size[j] - (chunkgrid[j] * chunksize[j]));
          else
            chunkSize *= chunksize[j];
        // Border chunks are packed one after another past the body, in chunk number order.
        storageOffset += chunkSize;
      }
      else
        chunkTable[b] = null;
    }

    // try to optimize out div op for power-of-two special case
    chunkgrid = null;
    multiply = null;
    chunksizePowerOfTwo = new boolean[gridDimensionCount];
    chunksizeShift = new int[gridDimensionCount];
    chunksizeMask = new int[gridDimensionCount];
    for (i=0; i < gridDimensionCount; i++)
    {
      lastOne = 0;
      lastZero = 0;
      temp = chunksize[i];
      while (temp != 0)
      {
        // Counts set bits and the zeros below the lowest one; exactly one set bit means a power of
        // two and lastZero is its exponent.
        if ((temp & 1) == 1) lastOne++;
        else if (lastOne == 0) lastZero++;
        temp >>= 1;
      }
      if (lastOne == 1)
      {
        chunksizePowerOfTwo[i] = true;
        chunksizeShift[i] = lastZero;
        // A mask of the low lastZero bits; 8 gives shift 3 and mask 7.
        chunksizeMask[i] = ~(0xffffffff << lastZero);
      }
      else
      {
        chunksizePowerOfTwo[i] = false;
        chunksizeShift[i] = 0;
        chunksizeMask[i] = 0;
      }
    }
  }


  /**
   * Returns the entry of the multiplier table equal to the specified
   * multipliers, <code>m</code>, adding a copy of them if no such entry
   * exists yet.
   *
   * @param m		multipliers to look up or add to the multiplier table
   *
   */

  private int[] addTable(int[] m)
  {
    int i,j;
    int[] t;

    for (i=0; i < multipliersTableNext; i++)
    {
      t = multipliersTable[i];
      // Slots fill from the front, so the first null ends the search.
      if (t == null) break;
      for (j=0; j < gridDimensionCount; j++)
        if (t[j] != m[j]) break;
      if (j == gridDimensionCount) return t;
    }

    t = new int[gridDimensionCount];
    for (i=0; i < gridDimensionCount; i++)
      t[i] = m[i];
    // Holds a copy because the caller reuses m for each chunk.
    multipliersTable[multipliersTableNext++] = t;
    return t;
  }


  /**
   * Returns the current chunk size in the array specified by <code>sizes</code>.
   *
   * @param sizes	array to hold the chunk size
   *
   */

  public void getChunkSize(int[] sizes)
  {
    for (int i=0; i < gridDimensionCount; i++) sizes[i] = chunksize[i];
  }


} // end ChunkedStorageLayout
