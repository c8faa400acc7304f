/*
 * Holds one public compile-time integer constant and has no other behavior.
 */
package app.fennera.support;

public final class ResourceIdHolder
{
	public final static int alphaAttr=2130968617;
}
