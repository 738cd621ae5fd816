/*
 * Adapts a list of CountryItems for a picker, where each row is a recycled single-line text item
 * whose text and left drawable come from the item at that position.
 */
package app.call;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the country picker: flag, name and "+" dial code.
 */
final class CountryAdapter extends BaseAdapter {
	/**
	 * Serves as the Context for inflating rows and supplies the resources the flag bitmap is drawn
	 * with.
	 */
	private FormViews owner;
	private ArrayList<CountryItem> countries;

	CountryAdapter(FormViews owner, ArrayList<CountryItem> countries) {
		this.owner = owner;
		this.countries = countries;
	}

	@Override
	public final int getCount() {
		return countries.size();
	}

	@Override
	public final Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so an id names a country only while the list stays
		// unchanged.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(owner).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		CountryItem item = countries.get(position);
		// For example, name "France" with dial code "33" gives "France +33".
		row.setText(item.name + " +" + item.dialCode);
		// A null flag clears the left drawable, so a recycled row never keeps the previous
		// country's flag.
		row.setCompoundDrawablesWithIntrinsicBounds(
				item.flag == null ? null : new BitmapDrawable(owner.getResources(), item.flag), null, null, null);
		return row;
	}
}
