package edu.obranex.vis.mesh;

/**
 * Has no members.
 */
class CacheAttributes$1
{
}
