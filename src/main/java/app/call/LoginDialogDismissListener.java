/*
 * Click listener that dismisses the dialog it is attached to, whichever button id is pressed.
 */
package app.call;

import android.content.DialogInterface;

import com.ellazo.ui.PortActivityLogin;

public final class LoginDialogDismissListener implements DialogInterface.OnClickListener {
    private PortActivityLogin activity;

    public LoginDialogDismissListener(PortActivityLogin activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
    }
}
