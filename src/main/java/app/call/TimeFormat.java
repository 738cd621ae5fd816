package app.call;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

/**
 * Times are stored as text: the milliseconds as a decimal number, so parse(format(t)) == t.
 */
public final class TimeFormat
{
	/**
	 * null or "" (a column never written) gives 0.
	 */
	public static long parse(String text)
	{
		return TextUtils.isEmpty(text) ? 0 : Long.parseLong(text);
	}

	public static String format(long time)
	{
		return Long.toString(time);
	}

	/**
	 * Date and time for display, in the device's format.
	 */
	public static String format(Date date, Context context)
	{
		return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
}
