package app.call;

import android.content.DialogInterface;

/**
 * This listener fills the dial field with the tapped number, chosen by index into items, and puts
 * the cursor at the end.
 */
final class NumberPickListener implements DialogInterface.OnClickListener {
    private HomeActivity home;
    private String[] items;

    NumberPickListener(HomeActivity home, String[] items) {
        this.home = home;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = items[which];
        home.numberField.setText(number);
        home.numberField.setSelection(number.length());
    }
}
