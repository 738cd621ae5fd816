/*
 * On every text change, copies the search field's full text into ContactSearchModel's static
 * searchText and asks the contact list to update.
 */
package app.call;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
	private ContactSearchModel owner;

	SearchTextWatcher(ContactSearchModel owner) {
		this.owner = owner;
	}

	public final void onTextChanged(CharSequence charsequence, int i, int j,
			int k) {
		// Reads the field's editable text rather than the callback arguments. The value is static,
		// so every model instance shares it.
		ContactSearchModel.searchText = owner.searchField
				.getEditableText().toString();
		owner.contactList.update(null, null);
	}

	public final void afterTextChanged(Editable editable) {
	}

	public final void beforeTextChanged(CharSequence charsequence, int i,
			int j, int k) {
	}
}
