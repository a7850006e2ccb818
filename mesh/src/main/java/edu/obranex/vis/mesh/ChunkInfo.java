package edu.obranex.vis.mesh;

/**
 * The <code>ChunkInfo</code> class is internal to the implementation
 * of the mesh package and cannot be accessed outside it.
 */


class ChunkInfo
{

  // Data members

  int multipliers[];
  /**
   * Storage index of the first element in a border chunk.
   */
  long offset;

} // end ChunkInfo
