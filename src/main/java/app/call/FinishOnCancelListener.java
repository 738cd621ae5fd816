/*
 * Finishes the owning contact detail activity, then dismisses the dialog, whenever that dialog is
 * cancelled.
 */
package app.call;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
	private ContactDetailActivity activity;

	FinishOnCancelListener(ContactDetailActivity ownerActivity)
	{
		activity = ownerActivity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.finish();

		dialog.dismiss();
	}
}
