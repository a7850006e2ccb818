package edu.obranex.vis.mesh;

import java.lang.ref.WeakReference;

/**
 * Holds an ordered list of named dimensions and a weak link to the mesh that uses these
 * attributes. Subclasses build on both the array and the binding.
 */
public abstract class MeshAttributes {

	//---------------------------------------------------------------------------------
	// MeshAttributes protected instance variables
	//---------------------------------------------------------------------------------
	protected int meshDimensionCount = 0;
	/**
	 * Set once by a constructor and never reassigned except in finalize. The array passed to the
	 * first constructor is kept as given, not copied.
	 */
	protected MeshDimensionAttributes[] meshDimensions = null;
	/**
	 * Null when unbound. A weak reference is used so that these attributes do not keep their mesh
	 * reachable.
	 */
	protected WeakReference meshRef = null;


	//---------------------------------------------------------------------------------
	// MeshAttributes protected constructors and finalizers
	//---------------------------------------------------------------------------------

	/**
	 * Constructs a MeshAttributes using a provided set of mesh dimensions.
	 *
	 * @param meshDimensions the mesh dimensions.
	 *
	 * @exception IllegalArgumentException if <code>meshDimensions</code> is 
	 *                                     <code>null</code> or contains 
	 *                                     no elements.
	 */

	protected MeshAttributes(MeshDimensionAttributes[] meshDimensions)
	{
		// A null or empty array is rejected, so every constructed instance has at least one
		// dimension.
		if (meshDimensions == null) {
			throw new IllegalArgumentException("null mesh dimensions on MeshAttributes constructor");
		} // end if
		if (meshDimensions.length == 0) {
			throw new IllegalArgumentException("empty mesh dimensions on MeshAttributes constructor");
		} // end if
		// The caller's array is stored directly. Later changes the caller makes to it are seen
		// here.
		this.meshDimensions = meshDimensions;
		this.meshDimensionCount = meshDimensions.length;
	} // end MeshAttributes


	/**
	 * Constructs a MeshAttributes from another MeshAttributes.
	 *
	 * @param meshAttributes the specified mesh attributes.
	 *
	 * @exception IllegalArgumentException if <code>meshAttributes</code> is 
	 *                                     <code>null</code>.
	 */

	protected MeshAttributes(MeshAttributes meshAttributes)
	{
		if (meshAttributes == null) {
			throw new IllegalArgumentException("null mesh attributes on MeshAttributes constructor");
		} // end if
		// Copy mesh dimension attributes
		this.meshDimensionCount = meshAttributes.meshDimensionCount;
		// Deep copy. Each dimension is cloned, so renaming or resizing a dimension in the copy
		// leaves the source unchanged. The new copy starts unbound (meshRef stays null).
		this.meshDimensions = new MeshDimensionAttributes[meshDimensionCount];
		for (int i = 0; i < meshDimensionCount; i++) {
			meshDimensions[i] = new MeshDimensionAttributes(meshAttributes.meshDimensions[i]);
		} // end for
	} // end MeshAttributes


	/**
	 * Finalize.
	 *
	 * Disposes of any resources used by an instance of the class.
	 */
	
	protected void finalize()
	{
		// Only drops the array reference. Nothing outside this object is released.
		meshDimensions = null;
	} // end finalize


	//---------------------------------------------------------------------------------
	// MeshAttributes public accessor methods
	//---------------------------------------------------------------------------------

	/**
	 * Gets the number of dimensions of the mesh
	 *
	 * @return the number of dimensions in the mesh
	 */

	public final int getMeshDimensionCount()
	{
		return meshDimensionCount;
	} // end getMeshDimensionCount


	/**
	 * Gets the mesh dimension attributes for a specified dimension of the mesh.
	 *
	 * @param dimension the specified dimension.
	 *
	 * @return the attributes for <code>dimension</code>.
	 */

	public final MeshDimensionAttributes getMeshDimensionAttributes(int dimension)
	{
		// There is no range check, so a dimension outside 0..count-1 throws
		// ArrayIndexOutOfBoundsException.
		return meshDimensions[dimension];
	} // end getMeshDimensionAttributes


	/**
	 * Gets the mesh dimension attributes for a named dimension of the mesh.
	 *
	 * @param name the specified name.
	 *
	 * @return the attributes for the dimension specified by <code>name</code> or 
	 *         <code>null</code> if <code>name</code> does not specify a named
	 *         dimension of the mesh.
	 */

	public final MeshDimensionAttributes getMeshDimensionAttributes(String name)
	{
		// Must look for named dimension
		for (int i = 0; i < meshDimensionCount; i++) {
			// Matching is exact and case-sensitive, and the first match wins when names repeat. A
			// null name never matches, because getName never returns null.
			if (meshDimensions[i].getName().equals(name) == true) {
				return meshDimensions[i];
			} // end if
		} // end for
		// Named dimension was not found
		return null;
	} // end getMeshDimensionAttributes
	

	/**
	 * Gets the index of a named dimension of the mesh.
	 *
	 * @param name the name of the mesh dimension.
	 *
	 * @return the index of the dimension named by <code>name</code> or
	 *         -1 if no dimension by that name exists.
	 */

	public final int getMeshDimensionIndex(String name)
	{
		// Search the mesh dimension array for a name match
		for (int i = 0; i < meshDimensionCount; i++) {
			// Uses the same first-match rule as the lookup by name, so for a given name the index
			// and the attributes refer to the same dimension.
			if (meshDimensions[i].getName().equals(name) == true) {
				return i;
			} // end if
		} // end for
		// Dimension name was not found
		return -1;
	} // end getMeshDimensionIndex


	//---------------------------------------------------------------------------------
	// MeshAttributes package routines
	//---------------------------------------------------------------------------------

	/**
	 * Binds mesh attributes to a mesh.
	 *
	 * Sets a weak reference for <code>mesh</code> in these mesh attributes. 
	 * In this way, mesh attributes are bound to the mesh from which they are 
	 * used (ie. the mesh attributes are said to be "owned by" the mesh that 
	 * uses them).
	 *
	 * @param mesh the mesh used by the attributes.
	 *
	 * @exception IllegalArgumentException if these attributes already are bound
	 *                                     to a mesh.
	 */
	
	final void bind(Mesh mesh)
	{
		// Rebinding is allowed only when there is no previous mesh or its weak reference has
		// already been cleared. A live mesh makes the call throw.
		if (meshRef != null) {
			if (meshRef.get() != null) {
				throw new IllegalArgumentException("mesh attributes already in use on attribute bind");
			} // end if
			// Clears the stale reference before a new one is made.
			meshRef = null;
		} // end if
		// Binding to null creates a reference whose get() returns null, so the attributes still
		// count as unbound.
		meshRef = new WeakReference(mesh);
	} // end bind


	/**
	 * Frees an association between mesh attributes and a mesh.
	 */

	final void unbind()
	{
		// Unconditional. Calling it on unbound attributes does nothing.
		meshRef = null;
	} // end unbind


	/**
	 * Determines if mesh attributes are in use.
	 *
	 * @return <code>true</code> if the attributes are in use and 
	 *         <code>false</code> otherwise.
	 */
	
	final boolean isBound()
	{
		// Get the mesh reference.  If it is null then mesh attributes are
		// no longer in use (ie. have been unbound from their mesh)
		if (meshRef == null) {
			return false;
		} else {
			// The mesh reference still exists.  But, it may return null if
			// the garbage collector has marked the referenced object as
			// eligible for collection.
			Object obj;
			// A cleared reference is dropped here so that later checks see a plain null.
			if ((obj = meshRef.get()) == null) {
				meshRef = null;
				return false;
			} else {
				// Always true on this branch, because obj was found to be non-null.
				return (obj != null);
			} // end if
		} // end if
	} // end isBound


	/**
	 * Gets the mesh from which these mesh attributes are used.
	 *
	 * @return the mesh to which these mesh attributes are bound or
	 *         <code>null</code> if these attributes are not bound to a mesh.
	 */

	public final Mesh getMesh()
	{
		// Get the mesh reference.  If it is null then mesh attributes are
		// not currently associated with a mesh
		if (meshRef == null) {
			return null;
		} else {
			// The mesh reference still exists.  But, it may return null if
			// the garbage collector has marked the referenced object as
			// eligible for collection.
			Mesh mesh;
			// The result is held in a local variable so that the null check and the return use the
			// same strong reference, even if the collector clears the reference in between.
			if ((mesh = (Mesh) meshRef.get()) == null) {
				// The referenced mesh object has been reclaimed by the
				// garbage collector
				meshRef = null;
				return null;
			} // end if
			return mesh;
		} // end if
	} // end getMesh

} // end MeshAttributes
