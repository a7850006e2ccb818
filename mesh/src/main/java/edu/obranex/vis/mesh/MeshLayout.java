package edu.obranex.vis.mesh;

/**
 * Layout over mesh attributes. It keeps per-dimension extent arrays whose size matches the
 * dimension count.
 */
public abstract class MeshLayout extends AbstractLayout implements Cloneable {

	//---------------------------------------------------------------------------------
	// MeshLayout protected instance variables
	//---------------------------------------------------------------------------------
	protected MeshAttributes attributes = null;
	protected volatile double[] lowExtents = null;
	/**
	 * Volatile applies to the array references only, not to their elements.
	 */
	protected volatile double[] highExtents = null;


	//---------------------------------------------------------------------------------
	// MeshLayout protected constructors and finalizers
	//---------------------------------------------------------------------------------
	protected MeshLayout(MeshAttributes attributes)
	{
		if (attributes == null) {
			throw new IllegalArgumentException("null mesh attributes on MeshLayout constructor");
		} // end if
		this.attributes = attributes;
		int meshDimensionCount = this.attributes.getMeshDimensionCount();
		// Both arrays are sized to the dimension count and start at zero. They are not taken from
		// the dimension extents.
		this.lowExtents = new double[meshDimensionCount];
		this.highExtents = new double[meshDimensionCount];
		for (int i = 0; i < meshDimensionCount; i++) {
			lowExtents[i] = 0.0;
			highExtents[i] = 0.0;
		} // end for
	} // end MeshLayout


	protected MeshLayout(MeshLayout meshLayout)
	{
		if (meshLayout == null) {
			throw new IllegalArgumentException("null layout on MeshLayout constructor");
		} // end if
		// Shares the source's attributes but does not copy its extents. The new layout starts with
		// zeroed extents.
		this.attributes = meshLayout.attributes;
		int meshDimensionCount = this.attributes.getMeshDimensionCount();
		this.lowExtents = new double[meshDimensionCount];
		this.highExtents = new double[meshDimensionCount];
		for (int i = 0; i < meshDimensionCount; i++) {
			lowExtents[i] = 0.0;
			highExtents[i] = 0.0;
		} // end for
	} // end MeshLayout


	protected void finalize()
	{
		attributes = null;
		lowExtents = null;
		highExtents = null;
		// Runs the superclass finalizer last, after this class's fields are cleared.
		super.finalize();
	} // end finalize


	//---------------------------------------------------------------------------------
	// MeshLayout public methods
	//---------------------------------------------------------------------------------
	public boolean equals(Object obj)
	{
		// Compare AbstractLayout parts of MeshLayout
		if (super.equals(obj) == false) {
			return false;
		} // end if

		// Coerce object to be a MeshLayout
		MeshLayout meshLayout = (MeshLayout) obj;

		// Compare MeshLayout parts. Only the dimension count of the attributes is compared: the
		// attributes compare their layout, so comparing them here would never end.
		if (attributes.getMeshDimensionCount() != meshLayout.attributes.getMeshDimensionCount()) {
			return false;
		} // end if
		return true;
	} // end equals


	//---------------------------------------------------------------------------------
	// MeshLayout public accessor methods
	//---------------------------------------------------------------------------------
	public final MeshAttributes getMeshAttributes()
	{
		return attributes;
	} // end getMeshAttributes

} // end MeshLayout
