/*
 * Typed match test that ListMerger.filter uses to keep matching elements.
 */
package app.call;

public interface ItemFilter<T>
{
	boolean matches(T o);
}
