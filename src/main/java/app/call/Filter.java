package app.call;

/**
 * Untyped match test. It is also a (raw) ItemFilter, so it can be passed where an ItemFilter is
 * expected.
 */
@SuppressWarnings("rawtypes")
public interface Filter extends ItemFilter
{
	@Override
	boolean matches(Object o);
}
