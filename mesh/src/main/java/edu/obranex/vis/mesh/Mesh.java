package edu.obranex.vis.mesh;

import java.util.HashMap;

/**
 * Holds the mesh properties and the paged element data. Every accessor tolerates elementData being
 * null and returns a neutral value or does nothing.
 */
public abstract class Mesh {
  protected HashMap properties = null; // mesh properties
  protected PagedArray elementData = null; // reference to the underlying element data

  /*
   * Constructs a mesh with no data.
   */

  protected Mesh() {
    properties = new HashMap();
    elementData = null;
  }

  /*
   * Constructs a mesh from a data set.
   * @param decoder format decoder.
   * @param datasetIndex data set index.
   * @throws IllegalArgumentException Format decoder doesn't support meshes.
   */

  protected Mesh(FormatDecoder decoder, int datasetIndex) {
    try {
      // The properties map is taken from the decoder and kept by reference, not copied.
      properties = ((MeshFormatDecoder)decoder).getProperties(datasetIndex);
    } catch(ClassCastException e) {
      throw new IllegalArgumentException("format decoder doesn't supported meshes on Mesh constructor");
    }
    // Element data is left null here; subclasses must assign it before data accessors return
    // anything but defaults.
    elementData = null;
  }

  /*
   * Destructor method, deallocates memory taken by Mesh.
   */

  protected void finalize() {
    properties = null;
    elementData = null;
  }

  /**
   * Returns the mesh properties.
   * @return mesh properties (returns a reference, not a clone).
   */

  public final HashMap getProperties() {
    return properties;
  }

  /**
   * Returns a reference to the mesh element attributes object.
   * @return Element attributes object (returns a reference, not a clone).  Returns null if no mesh is associated with the current Mesh object.
   */

  public final ElementAttributes getElementAttributes() {
    if (elementData == null)
      return null;
    return elementData.getElementAttributes();
  }

  /**
   * Returns a reference to the mesh cache attributes object.
   * @return Cache attributes object (returns a reference, not a clone).  Returns null if no mesh is associated with the current Mesh object.
   */

  public final CacheAttributes getCacheAttributes() {
    if (elementData == null)
      return null;
    return elementData.getCacheAttributes();
  }

  /**
   * Returns the size of the mesh data.
   * @return Size of mesh.  Returns 0 if no mesh is associated with the current Mesh object.
   */

  public final long getSize() {
    if (elementData == null)
      return 0;
    return elementData.getSize();
  }

  /**
   * Returns the element count of the mesh data.
   * @return Number of elements in the current mesh.
   */

  public final long getElementCount() {
    if (elementData == null)
      return 0;
    return elementData.getElementCount();
  }

  /**
   * Returns a reference to underlying mesh data.
   * @return Mesh data array (returns a reference, not a clone).  Returns null if no mesh is associated with the current Mesh object.
   */

  public final PagedArray getElementData() {
    return elementData;
  }

  /**
   * Returns a reference to mesh decoder.
   * @return Decoder object associated with the mesh (returns a reference, not a clone).  Returns null if no mesh is associated with the current Mesh object.
   */

  public final MeshFormatDecoder getDecoder() {
    if (elementData == null)
      return null;
    // The cast assumes the element data was built from a mesh decoder.
    return (MeshFormatDecoder)elementData.getDecoder();
  }

  /**
   * Returns the the data set index for the current mesh.
   * @return Data set index for the mesh.  Returns 0 if no mesh is associated with the current Mesh object.
   */

  public final int getDataSetIndex() {
    if (elementData == null)
      return 0;
    return elementData.getDataSetIndex();
  }

  /**
   * Indicates whether the cache has been locked globally.
   *@return Global lock flag value for the mesh cache.  Returns false if no mesh is associated with the current Mesh object.
   */

  public boolean isCacheGlobalLocked() {
    if (elementData == null)
      return false;
    return elementData.isCacheGlobalLocked();
  }

  /**
   * Applies or clears a global lock on the mesh cache.
   * @param lock global mesh cache lock on/off state flag.
   */

  public void cacheGlobalLock(boolean lock) {
    if (elementData == null)
      return;
    elementData.cacheGlobalLock(lock);
  }

  /**
   * Flushes the mesh cache.
   */

  public void flushCache() {
    if (elementData == null)
      return;
    elementData.flushCache();
  }

  /**
   * Clears the mesh cache.
   */

  public void clearCache() {
    if (elementData == null)
      return;
    elementData.clearCache();
  }

  /**
   * Returns an element value at a specified mesh coordinate.
   * @param coordinate mesh coordinate (must contain same number of components as mesh dimensions).
   * @param element element object to hold sampled value.
   * @return true if successful, false if otherwise.
   */

  public abstract boolean sample(double[] coordinate, Element element);
}
