/*
 * Abstract decoder for files split into numbered pages. Subclasses report the element count and
 * element attributes of each page, and read copies a run of a page's elements into a byte buffer
 * the caller supplies. The constructor only forwards to FormatDecoder.
 */
package edu.obranex.vis.mesh;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class PagedFormatDecoder extends FormatDecoder {

	//---------------------------------------------------------------------------------
	// PagedFormatDecoder protected constructors and finalizers
	//---------------------------------------------------------------------------------
	protected PagedFormatDecoder(Format format, FormatAttributes formatAttributes,
			File file) throws FileNotFoundException
	{
		super(format, formatAttributes, file);
	} // end PagedFormatDecoder


	//---------------------------------------------------------------------------------
	// PagedFormatDecoder public methods
	//---------------------------------------------------------------------------------
	public abstract long getElementCount(int pageNumber);


	public abstract ElementAttributes getElementAttributes(int pageNumber);


	/**
	 * elementIndex is a long, like getElementCount, but elementCount is an int, so one call covers
	 * at most Integer.MAX_VALUE elements.
	 */
	public abstract void read(int pageNumber, long elementIndex, int elementCount,
			byte[] buf) throws IOException, EOFException;
} // end PagedFormatDecoder
