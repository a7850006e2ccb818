/*
 * Samples a structured mesh at a grid coordinate. The mesh layout of the attributes turns the
 * coordinate into an integer grid index, and the site at that index is read from the mesh the
 * attributes are bound to.
 */
package edu.obranex.vis.mesh;

public class NearestMeshInterpolator
		extends MeshInterpolator implements Cloneable {

	//---------------------------------------------------------------------------------
	// NearestMeshInterpolator public constructors and destructors
	//---------------------------------------------------------------------------------
	public NearestMeshInterpolator(StructuredMeshAttributes attributes)
	{
		super(attributes);
	} // end NearestMeshInterpolator


	//---------------------------------------------------------------------------------
	// NearestMeshInterpolator public methods
	//---------------------------------------------------------------------------------
	public final Object clone()
	{
		// The copy shares this interpolator's attributes object rather than copying it.
		return new NearestMeshInterpolator(attributes);
	} // end clone


	public Object clone(StructuredMeshAttributes attributes)
	{
		// The copy is tied to the given attributes, which the superclass constructor rejects when
		// null.
		return new NearestMeshInterpolator(attributes);
	} // end clone


	public boolean sample(double gridCoordinate[], Element sample)
	{
		// The index has one slot per grid dimension for getGridIndex to fill.
		int[] gridIndex = new int[attributes.getGridDimensionCount()];
		if (attributes.getMeshLayout().getGridIndex(gridCoordinate, gridIndex) == false) {
			// When the layout gives no index, sample returns false and leaves the element
			// unchanged.
			return false;
		}
		((StructuredMesh) attributes.getMesh()).get(gridIndex, sample);
		return true;
	} // end sample

} // end NearestMeshInterpolator
