/*
 * Abstract decoder for paged mesh files. The constructor hands the format, its attributes and the
 * file to PagedFormatDecoder, and each subclass adds getMeshAttributes, which returns the mesh
 * attributes for one numbered page.
 */
package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class MeshFormatDecoder extends PagedFormatDecoder {

	//---------------------------------------------------------------------------------
	// MeshFormatDecoder protected constructors and finalizers
	//---------------------------------------------------------------------------------
	protected MeshFormatDecoder(Format format, FormatAttributes formatAttributes, File file)
			throws FileNotFoundException
	{
		// All three arguments go up unchanged, and a FileNotFoundException from the superclass
		// chain reaches the caller.
		super(format, formatAttributes, file);
	} // end MeshFormatDecoder


	//---------------------------------------------------------------------------------
	// MeshFormatDecoder public methods
	//---------------------------------------------------------------------------------
	public abstract MeshAttributes getMeshAttributes(int pageNumber);
} // end MeshFormatDecoder
