/*
 * Listener interface with one argument-free callback, outOfSpace.
 */
package edu.obranex.vis.mesh;

import java.util.EventListener;

public interface OutOfSpaceListener extends EventListener {
	public void outOfSpace();
} // end OutOfSpaceListener
