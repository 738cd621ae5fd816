/*
 * Click handler that opens ContactDetailActivity for one contact record, passing the record's id
 * as the "_id" extra that the activity looks up.
 */
package app.call;

import android.content.Intent;
import android.view.View;

final class ContactDetailOpener implements View.OnClickListener {

	private ContactRecord contact;
	private ContactSearchModel.ContactAdapterItem owner;

	ContactDetailOpener(ContactSearchModel.ContactAdapterItem adapteritem, ContactRecord prec) {
		owner = adapteritem;
		contact = prec;
	}

	public final void onClick(View view) {
		Intent intent = new Intent(owner.context, ContactDetailActivity.class);
		intent.putExtra("_id", contact.id);
		owner.owner.startActivity(intent);
	}
}
