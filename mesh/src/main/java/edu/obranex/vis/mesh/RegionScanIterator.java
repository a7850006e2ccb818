package edu.obranex.vis.mesh;

import java.util.NoSuchElementException;

/**
 * RegionScanIterator is an iterator over a rectangular region of a 
 * structured mesh.
 */

public final class RegionScanIterator implements StructuredMeshIterator {

//------------------------------------------------------------------------------
// Private instance variables
//------------------------------------------------------------------------------

	private StructuredMesh mesh    = null;

	/**
	 * Each of the index arrays below has exactly this many entries.
	 */
	private int gridDimensionCount = 0;

	/**
	 * Entry i is the mesh dimension visited at loop depth i. The last entry changes fastest.
	 */
	private int[] inverseDimensionOrder  = null;
	/**
	 * Entry i is the step for loop depth i. A negative step walks from end to start.
	 */
	private int[] inverseDimensionStride = null;
	/**
	 * The caller's arrays are kept without copying. Both bounds are inclusive.
	 */
	private int[] start_region    = null;
	private int[] end_region      = null;

	private int[] gridIndex    = null;
	/**
	 * Scratch index used only by set, so that the forward position in gridIndex is left untouched.
	 */
	private int[] tempGridIndex    = null;

	private boolean isNext = false;

//------------------------------------------------------------------------------
// RegionScanIterator public constructors and finalizers
//------------------------------------------------------------------------------

	/**
	 * Constructs a MeshIterator for a structured mesh using a specified 
	 * order of traversal and specified stride increments in each
	 * dimension.  This class cannot be subclassed.
	 *
	 * @param mesh the mesh over which the iterator traverses.
	 * @param dimensionOrder an array whose values indicate the order
	 *                       grid dimensions are traversed.
	 * @param dimensionStride an array whose values indicate the increment 
	 *                        in each grid dimension.
	 * @param start an array that specifies the starting grid index of the iterator.
	 * @param end an array that specifies the ending grid index of the iterator.
	 * 
	 * @exception IllegalArgumentException when
	 *		<li>   the dimension of <code>start</code> does not match the grid dimension of the mesh. </li>
	 *		<li>   the dimension of <code>end</code> does not match the grid dimension of the mesh. </li>
	 *		<li>   a value of <code>dimensionOrder</code> is not a grid dimension of the mesh. </li>
	 *		<li>   the stride is specified beyond the region bounded by <code>start</code> and <code>end</code> in some dimension. </li>
	 *		<li>   the stride in some dimension is equal to zero. </li>
	 */

		public RegionScanIterator(StructuredMesh mesh, int[] dimensionOrder,
		           int[] dimensionStride, int[] start, int[] end)
	{
		// Initialize attributes
		this.mesh = mesh;
		// A null mesh throws NullPointerException here, before any other check.
		StructuredMeshAttributes meshAttributes = this.mesh.getMeshAttributes();
		this.gridDimensionCount = meshAttributes.getGridDimensionCount();

		// Both bounds must have exactly one entry per grid dimension.
		if (start.length > gridDimensionCount) {
			throw new IllegalArgumentException("  startRegion is defined for too many dimensions");
		} // end if
		if (end.length > gridDimensionCount) {
			throw new IllegalArgumentException("  endRegion is defined for too many dimensions");
		} // end if
		if (start.length < gridDimensionCount) {
			throw new IllegalArgumentException("  startRegion is defined for too few dimensions");
		} // end if
		if (end.length < gridDimensionCount) {
			throw new IllegalArgumentException("  endRegion is defined for too few dimensions");
		} // end if

		for (int i = 0; i < gridDimensionCount; i++) {
			this.inverseDimensionOrder = new int[gridDimensionCount];
		} // end for

		// dimensionOrder
		if (dimensionOrder != null) {
			// Setup dimension order
			for (int i = 0; i < gridDimensionCount; i++) {
				// Each entry must be in range. Duplicates are not detected: a dimension missing
				// from the order keeps its default inverse entry of 0.
				if ((dimensionOrder[i] < 0) || (dimensionOrder[i] >= gridDimensionCount)) {
					throw new IllegalArgumentException("dimensionOrder[" + i +
									   "] = " + dimensionOrder[i] +
									   " is malformed on StructuredMeshIterator");
				} // end if
				// Repeated on every pass, so it runs with entries not yet checked. The final pass
				// uses the fully checked array.
				invertDimensionOrder(dimensionOrder);
			} // end for
		} else {
			// Use mesh's storage order
			int[] storageOrder = new int[gridDimensionCount];
			// A null order means the mesh's own storage order is used.
			meshAttributes.getStorageLayout().getGridDimensionOrder(storageOrder);
			invertDimensionOrder(storageOrder);
		} // end if

		// dimensionStride
		inverseDimensionStride = new int[gridDimensionCount];
		if (dimensionStride == null) {
			// Use default of iterate by one element
			for (int i = 0; i < gridDimensionCount; i++) {
				inverseDimensionStride[i] = 1;
			} // end for
		} else {
			// Setup dimension increments
			for (int i = 0; i < gridDimensionCount; i++) {
				// Strides are given by grid dimension. The absolute step may not exceed the
				// end - start + 1 sites of its dimension. For example, with start 2 and end 5 the
				// valid steps are -4..4 but not 0.
				if ((dimensionStride[i] < -1 * (end[i] - start[i] + 1)) ||
					(dimensionStride[i] > end[i] - start[i] + 1) ||
					(dimensionStride[i] == 0)) {
					throw new IllegalArgumentException("dimensionStride[" + i +
								   "] = " + dimensionStride[i] +
								   " is malformed on StructuredMeshIterator");
				} // end if
				invertDimensionStride(dimensionStride);
			} // end for
		} // end if

		this.start_region = start;
		this.end_region   = end;

		// Must run last, because it reads the order, strides and bounds.
		initializeGridIndex();
	} // end RegionScanIterator


	/**
	 * Constructs a MeshIterator for a structured mesh that traverses the
	 * region in the mesh's storage order with a stride of one.
	 *
	 * @param mesh the mesh iterated by the iterator.
	 * @param start an array that specifies the starting grid index of the iterator.
	 * @param end an array that specifies the ending grid index of the iterator.
	 * 
	 */

		public RegionScanIterator(StructuredMesh mesh, int[] start, int[] end)

	{
			
				// Same checks as the full constructor, with unit strides and storage order.
				this.mesh = mesh;
				StructuredMeshAttributes meshAttributes = this.mesh.getMeshAttributes();
				this.gridDimensionCount = meshAttributes.getGridDimensionCount();

				if (start.length > gridDimensionCount) {
					throw new IllegalArgumentException("  startRegion is defined for too many dimensions");
				}
				if (end.length > gridDimensionCount) {
					throw new IllegalArgumentException("  endRegion is defined for too many dimensions");
				}
				if (start.length < gridDimensionCount) {
					throw new IllegalArgumentException("  startRegion is defined for too few dimensions");
				}
				if (end.length < gridDimensionCount) {
					throw new IllegalArgumentException("  endRegion is defined for too few dimensions");
				}

				// Use mesh's storage order
				inverseDimensionStride = new int[gridDimensionCount];
				for (int i = 0; i < gridDimensionCount; i++) {
					inverseDimensionStride[i] = 1;
				}

				int[] dimensionOrder = new int[gridDimensionCount];
				meshAttributes.getStorageLayout().getGridDimensionOrder(dimensionOrder);
				// Must be allocated before invertDimensionOrder, which writes into it.
				inverseDimensionOrder = new int[gridDimensionCount];
				invertDimensionOrder(dimensionOrder);

				this.start_region = start;
				this.end_region = end;
				initializeGridIndex();
				
	} // end RegionScanIterator



	protected final void finalize()
	{
		mesh = null;
		inverseDimensionOrder = null;
		inverseDimensionStride = null;
		gridIndex = null;
		tempGridIndex = null;
	} // end finalize


//------------------------------------------------------------------------------
// RegionScanIterator private routines
//------------------------------------------------------------------------------

	/**
	 * Initializes the index of the first grid coordinate of an iterator
	 * based on the order in which the iterator traverses grid 
	 * dimensions and the traversal increment in each dimension.
	 */

	private final void initializeGridIndex()
	{
		int lastDim = gridDimensionCount - 1;

		// Initialize grid index; the index used by set is allocated by the first next
		gridIndex = new int[lastDim + 1];
		tempGridIndex = null;

		// A positive step starts at start, a negative step at end. So start 2, end 5, step -1
		// begins at 5.
		for (int i = lastDim; i >= 0; i--) {
			int dimension = inverseDimensionOrder[i];
			int dimensionStride    = inverseDimensionStride[i];
			gridIndex[dimension] = (dimensionStride > 0) ?
					       start_region[dimension] : end_region[dimension];
		} // end for

		// An iterator is never empty at creation. Even if start > end, the first next still
		// returns one element.
		isNext = true;
	} // end initializeGridIndex

	/**
	 * Fills entry i with the position j where dimensionOrder[j] == i. For example, order {2,0,1}
	 * gives {1,2,0}. If no entry equals i, the earlier value stays.
	 */
	private final void invertDimensionOrder(int[] dimensionOrder)
	{
		int cnt = gridDimensionCount;
		for (int i=0; i<cnt; i++) {
		    for (int j=0; j<cnt; j++) {
			if (dimensionOrder[j] == i) {
			   inverseDimensionOrder[i] = j;
			   break;
			}
		    }
		}
	}


	/**
	 * Maps each stride to its depth through the inverse order: entry i holds the stride of the
	 * grid dimension visited at depth i.
	 */
	private final void invertDimensionStride(int[] dimensionStride)
	{
		int cnt = gridDimensionCount;
		for (int i=0; i<cnt; i++) {
		    inverseDimensionStride[i] = dimensionStride[inverseDimensionOrder[i]];
		}
	}

//------------------------------------------------------------------------------
// RegionScanIterator public methods
//------------------------------------------------------------------------------

	/**
	 * Tests if there exists a grid element in the iteration.
	 *
	 * @return <code>true</code> if the iterator has more elements and
	 *         <code>false</code> otherwise.
	 */

	public final boolean hasNext()
	{
		return isNext;
	} // end hasNext

	public final Object next()
	{
		Element element = new Element();
		next(element);
		return element;
	} // end next


	/**
	 * Gets the next element in the iteration.
	 *
	 * Gets the next element in the iteration and advance the iterator to next
	 * element.
	 *
	 * @param element the element object that holds the value of the next 
	 *                grid element.
	 *
	 * @exception NoSuchElementException if there exists no element after the
	 *                                   current element of the iteration .
	 */

	public final void next(Element element)
	{
		if (isNext) {
			// Reads the current index before advancing, so the element returned is the one at the
			// position before the step. That position is kept for set.
			mesh.get(gridIndex, element);
			if (tempGridIndex == null) tempGridIndex = new int[gridDimensionCount];
			System.arraycopy(gridIndex, 0, tempGridIndex, 0, gridDimensionCount);
			int lastDim = gridDimensionCount - 1;
			int i = lastDim;
			do {
				int dimension          = inverseDimensionOrder[i];
				int dimensionStride    = inverseDimensionStride[i];
				int nextIndex = gridIndex[dimension] + dimensionStride;
				// Advances the deepest level that can still move and resets every deeper level to
				// its start. This is an odometer with an inclusive bound.
				if ((dimensionStride > 0 && nextIndex <= end_region[dimension]) ||
				    (dimensionStride < 0 && nextIndex >= start_region[dimension])) {
					gridIndex[dimension] = nextIndex;

					// Reset index back to the its starting point in each
					// smaller dimension
					for (int j = lastDim; j > i; j--) {
						dimension = inverseDimensionOrder[j];
						gridIndex[dimension] =
								(inverseDimensionStride[j] > 0) ?
								start_region[dimension] :
								end_region[dimension];
					} // end for
					break;
				} // end if
			} while (--i >= 0);

			// Check if no more elements
			if (i < 0) {
				isNext = false;
			} // end if
		} else {
			throw new NoSuchElementException("end of RegionScanIterator reached");
		}// end if
	} // end next



	/**
	 * Copies the position the next call to next will read, without advancing. The caller's array
	 * must hold gridDimensionCount entries.
	 */
	public boolean nextGridIndex(int[] gridIndex)
	{
		if (isNext) {
			for (int i = gridDimensionCount-1; i >= 0; i--) {
				gridIndex[i] = this.gridIndex[i];
			}
		}
		return isNext;
	} // end nextGridIndex


	/**
	 * Sets the prior element reached using the next method.
	 *
	 * Set the value of the element that was used in the last call to the next 
	 * method to the value of <code>element</code>.
	 *
	 * @param element the element object that holds the value to which the prior 
	 *                grid element will be set.
	 *
	 * @exception NoSuchElementException if there exists no element before the 
	 *                                   current element of the iteration.
	 */

	public void set(Element element)
	{
		// Check if no previous element
		if (tempGridIndex == null) {
			throw new NoSuchElementException("attempt to set before next called on RegionScanIterator");
		} // end if

		// Store the element at the index last returned by next
		mesh.set(tempGridIndex, element);
	} // end set


	/**
	 * Removes the current element in the iteration.
	 * 
	 * <i>Note that this iterator does not support the remove method.</i>
	 *
	 * @exception UnsupportedOperationException if called.  This iterator 
	 *                                          does not support the remove method.
	 */

	public void remove()
	{
		// Removal is never supported. Grid elements have fixed positions.
		throw new UnsupportedOperationException("remove not supported on StructuredMeshIterator");
	} // end remove

} // end RegionScanIterator
