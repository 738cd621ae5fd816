package app.call;

public final class ListUtils
{
	public static class ListMerger extends app.call.ListMerger
	{
	}
}
