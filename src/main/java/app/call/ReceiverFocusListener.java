package app.call;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Takes the typed receiver as the chat's remote address, with the account domain added in IM
 * mode. It commits on focus loss and on every edit, since tapping send or picking a contact
 * does not move the focus.
 */
final class ReceiverFocusListener implements View.OnFocusChangeListener, TextWatcher {
	private FormViews activity;

	ReceiverFocusListener(FormViews activity) {
		this.activity = activity;
		activity.receiverField.addTextChangedListener(this);
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			commit();
		}
	}

	@Override
	public final void afterTextChanged(Editable s) {
		commit();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void commit() {
		String text = activity.receiverField.getText().toString();
		if (!"".equals(text)) {
			activity.remoteAddress = activity.mediaType == 6
					? ContactsManager.ContactFilter.addDomain(text, activity.accountDomain) : text;
			activity.updateTitle();
		}
	}
}
