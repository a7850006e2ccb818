package edu.obranex.vis.mesh;

import java.util.Iterator;

/**
 * Iterator that can fill a caller-supplied Element, to avoid allocating one per step, and can
 * write back the element last returned.
 */
public interface MeshIterator extends Iterator {

	/**
	 * Tests if there exists an element in the iteration.
	 *
	 * @return <code>true</code> if the mesh iterator has more elements and
	 *         <code>false</code> otherwise.
	 */
	
	public boolean hasNext();


	/**
	 * Gets the next element in the iteration.
	 *
	 * Get the value of the next element in the iteration and advance the 
	 * iterator.
	 *
	 * @return the value of the element <code>element</code>.
	 *
	 * @exception NoSuchElementException if there exists no element after the
	 *                                   current element.
	 */

	public Object next();
	
	
	/**
	 * Gets the next element in the iteration.
	 *
	 * Get the value of the next element in the iteration and advance the 
	 * iterator.
	 *
	 * @param element the element object that holds the value of the next 
	 *                element.
	 *
	 * @exception NoSuchElementException if there exists no element after the
	 *                                   current element.
	 *
	 */

	public void next(Element element);
	
	
	/**
	 * Sets the prior element reached using the next method.
	 *
	 * Set the value of the element that was used in the last call to the next 
	 * method to the value of <code>element</code>.
	 *
	 * @param element the element object that holds the value to which the prior 
	 *                element will be set.
	 *
	 * @exception NoSuchElementException if there exists no element before the
	 *                                   current element.
	 */
	
	public void set(Element element);

} // end MeshIterator
