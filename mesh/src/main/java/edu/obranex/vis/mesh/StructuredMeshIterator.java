package edu.obranex.vis.mesh;

/**
 * StructuredMeshIterator is implemented by iterators which can iterate
 * over a portion of a mesh, providing data as well as grid and mesh index
 * information at each step.
 * @see StructuredMesh
 */

public interface StructuredMeshIterator extends MeshIterator {

  /**
   * Returns true if the structured mesh iterator advanced to the next grid
   * index, or false if the iteration has ended. On true, the next grid index
   * is returned in the passed array.
   * @param        gridIndex  the iterated grid index
   * @return     true if the structured mesh iterator advances
   * @see        MeshIterator#isChanged
   */
  boolean nextGridIndex(int[] gridIndex);

}
