package edu.obranex.vis.mesh;

/**
 * Base class for sampling a structured mesh at grid coordinates. The attributes are required and
 * are shared, not copied.
 */
public abstract class MeshInterpolator implements Cloneable {

	//------------------------------------------------------------------------------
	// MeshInterpolator protected instance variables
	//------------------------------------------------------------------------------
	protected StructuredMeshAttributes attributes = null;
	protected volatile String name = null;


	//---------------------------------------------------------------------------------
	// MeshInterpolator protected constructors and finalizers
	//---------------------------------------------------------------------------------
	protected MeshInterpolator(StructuredMeshAttributes attributes)
	{
		// A null argument is rejected, so attributes is non-null after construction. The name
		// starts as the empty string.
		if (attributes == null) {
			throw new IllegalArgumentException("null mesh attributes on MeshInterpolator constructor");
		} // end if
		name = new String();
		this.attributes = attributes;
	} // end MeshInterpolator


	/**
	 * Only drops references.
	 */
	protected void finalize()
	{
		attributes = null;
		name = null;
	} // end finalize


	//---------------------------------------------------------------------------------
	// MeshInterpolator public methods
	//---------------------------------------------------------------------------------
	public abstract Object clone(StructuredMeshAttributes attributes);

	public boolean equals(Object obj)
	{
		// Compare the classes of the interpolators
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		} // end if

		// Coerce object to be a MeshInterpolator
		MeshInterpolator meshInterpolator = (MeshInterpolator) obj;

		// Compare MeshInterpolator parts. The attributes are not compared: they compare their
		// interpolator, so comparing them here would never end.
		if (name.equals(meshInterpolator.name) == false) {
			return false;
		} // end if
		return true;
	} // end equals


	//---------------------------------------------------------------------------------
	// MeshInterpolator public accessor methods
	//---------------------------------------------------------------------------------
	public final StructuredMeshAttributes getMeshAttributes()
	{
		return attributes;
	} // end getMeshAttributes


	public final String getName()
	{
		return new String(name);
	} // end getName


	/**
	 * Stores a copy, and null becomes the empty string, so getName never returns null.
	 */
	public final void setName(String value)
	{
		if (value == null) {
			name = new String();
		} else {
			name = new String(value);
		} // end if
	} // end setName


	//---------------------------------------------------------------------------------
	// MeshInterpolator public sampling methods
	//---------------------------------------------------------------------------------
	public abstract boolean sample(double gridCoordinate[], Element sample);
} // end MeshInterpolator
