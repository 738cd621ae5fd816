package app.call;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * This listener fills the dial field (or the chat's receiver field) with the tapped number,
 * chosen by index into items, and puts the cursor at the end.
 */
final class NumberPickListener implements DialogInterface.OnClickListener {
    private EditText field;
    private String[] items;

    NumberPickListener(HomeActivity home, String[] items) {
        this.field = home.numberField;
        this.items = items;
    }

    NumberPickListener(FormViews chat, String[] items) {
        this.field = chat.receiverField;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = items[which];
        field.setText(number);
        field.setSelection(number.length());
    }
}
