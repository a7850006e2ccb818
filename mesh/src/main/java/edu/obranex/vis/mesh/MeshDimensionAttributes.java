package edu.obranex.vis.mesh;

/**
 * One named dimension with a low and a high extent. The name is never null: a null name becomes
 * the empty string. The extents are not checked for order.
 */
public final class MeshDimensionAttributes implements Cloneable {

	//------------------------------------------------------------------------------
	// MeshDimension private instance variables
	//------------------------------------------------------------------------------
	private volatile double lowExtent = 0.0;
	/**
	 * Fields are volatile so that a single read sees the latest write from another thread.
	 * setExtents still writes the low and high extents as two separate stores.
	 */
	private volatile double highExtent = 0.0;
	private volatile String name = null;


	//---------------------------------------------------------------------------------
	// MeshDimensionAttributes public constructors and finalizers
	//---------------------------------------------------------------------------------
	public MeshDimensionAttributes(String name)
	{
		if (name == null) {
			this.name = new String();
		} else {
			this.name = new String(name);
		} // end if
		lowExtent = 0.0;
		highExtent = 0.0;
	} // end MeshDimensionAttributes


	/**
	 * Copy constructor. Throws IllegalArgumentException on null. This is the only path used by
	 * clone.
	 */
	public MeshDimensionAttributes(MeshDimensionAttributes meshDimension)
	{
		if (meshDimension == null) {
			throw new IllegalArgumentException("null attributes object on MeshDimensionAttributes constructor");
		} // end if
		name = new String(meshDimension.name);
		lowExtent = meshDimension.lowExtent;
		highExtent = meshDimension.highExtent;
	} // end MeshDimensionAttributes


	protected void finalize()
	{
		name = null;
	} // end finalize


	//---------------------------------------------------------------------------------
	// MeshDimensionAttributes public methods
	//---------------------------------------------------------------------------------
	public final Object clone()
	{
		// Builds the copy without super.clone(), so no CloneNotSupportedException can occur.
		return new MeshDimensionAttributes(this);
	} // end clone


	public final boolean equals(Object obj)
	{
		// The extents are compared with !=, which means NaN is never equal and 0.0 equals -0.0.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		} // end if
		MeshDimensionAttributes meshDimension = (MeshDimensionAttributes) obj;
		if (meshDimension.name.equals(this.name) == false) {
			return false;
		} // end if
		if (meshDimension.lowExtent != this.lowExtent) {
			return false;
		} // end if
		if (meshDimension.highExtent != this.highExtent) {
			return false;
		} // end if
		return true;
	} // end equals


	public final int hashCode()
	{
		// Only the name is hashed, since equal extents may be 0.0 and -0.0.
		return name.hashCode();
	} // end hashCode


	public final String toString()
	{
		// Format example: name "x" with extents 0 and 1 prints "x"=(0.0,1.0).
		StringBuffer buf = new StringBuffer();
		buf.append("\"");
		buf.append(name);
		buf.append("\"=(");
		buf.append(lowExtent);
		buf.append(",");
		buf.append(highExtent);
		buf.append(")");
		return new String(buf);
	} // end toString


	//---------------------------------------------------------------------------------
	// MeshDimensionAttributes public accessor methods
	//---------------------------------------------------------------------------------
	public final double getLowExtent()
	{
		return lowExtent;
	} // end getLowExtent


	public final double getHighExtent()
	{
		return highExtent;
	} // end getHighExtent


	public final void setExtents(double low, double high)
	{
		this.lowExtent = low;
		this.highExtent = high;
	} // end setExtents


	public final String getName()
	{
		// Returns a fresh string, so callers cannot share the stored instance.
		return new String(name);
	} // end getName


	public final void setName(String value)
	{
		if (value == null) {
			name = new String();
		} else {
			name = new String(value);
		} // end if
	} // end setName

} // end MeshDimensionAttributes
