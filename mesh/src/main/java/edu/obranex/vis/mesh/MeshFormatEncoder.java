/*
 * Abstract encoder for mesh files that adds no members to PagedFormatEncoder; its constructor only
 * forwards the format, attributes and file.
 */
package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class MeshFormatEncoder extends PagedFormatEncoder {

	//---------------------------------------------------------------------------------
	// MeshFormatEncoder protected constructors and destructors
	//---------------------------------------------------------------------------------
	protected MeshFormatEncoder(Format format, FormatAttributes formatAttributes, File file)
			throws FileNotFoundException
	{
		// A FileNotFoundException raised up the chain reaches the caller.
		super(format, formatAttributes, file);
	} // end MeshFormatEncoder

} // end MeshFormatEncoder
