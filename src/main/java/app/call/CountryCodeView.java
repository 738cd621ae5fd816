package app.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * Shows the chosen country's flag; a tap opens the country list in a popup anchored at the view
 * given by setAnchorViewID, and a pick is passed on to the item click listener.
 */
public class CountryCodeView extends ImageView implements View.OnClickListener, AdapterView.OnItemClickListener {
	private int anchorViewId;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private ListPopupWindow popup;

	public CountryCodeView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public CountryCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setAnchorViewID(int id) {
		anchorViewId = id;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(getRootView().findViewById(anchorViewId));
		popup.setAdapter(adapter);
		popup.setOnItemClickListener(this);
		popup.setModal(true);
		popup.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		itemClickListener.onItemClick(parent, view, position, id);
		popup.dismiss();
	}
}
