/*
 * Abstract encoder for paged formats; its constructor forwards the format, attributes and file to
 * FormatEncoder, and it adds no members.
 */
package edu.obranex.vis.mesh;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class PagedFormatEncoder extends FormatEncoder {

	//---------------------------------------------------------------------------------
	// PagedFormatEncoder protected constructors and finalizers
	//---------------------------------------------------------------------------------
	protected PagedFormatEncoder(Format format, FormatAttributes formatAttributes,
			File file) throws FileNotFoundException
	{
		super(format, formatAttributes, file);
	} // end PagedFormatEncoder
} // end PagedFormatEncoder
