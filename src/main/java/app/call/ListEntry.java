package app.call;

import android.graphics.drawable.Drawable;
import android.view.View;

// An entry with an icon, a title, a subtitle and a view
public abstract class ListEntry
{
	/**
	 * Subclasses provide the icon, title, subtitle and view shown for each entry.
	 */
	public abstract Drawable getIcon();
	public abstract CharSequence getTitle();
	public abstract CharSequence getSubtitle();
	public abstract View getView();
}
