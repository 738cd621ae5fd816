/*
 * Enables the form's send button only while its compose field holds text, checking again on every
 * text change.
 */
package app.call;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Disables and enables the given button based on whether the textbox is empty.
 */
final class ButtonTextWatcher implements TextWatcher {
    private FormViews owner;
    
    ButtonTextWatcher(FormViews v) {
        owner = v;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String strNumber = null;

        Button button = owner.sendButton;
        // Reads the field itself rather than the passed CharSequence, so the check sees the
        // field's whole current content.
        strNumber = owner.composeField.getText().toString();

        // Deleting the last character leaves an empty string, which disables the button.
        button.setEnabled(strNumber != null && !"".equals(strNumber));
    }
}
