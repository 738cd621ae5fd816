/*
 * A dial pad screen. Keys insert characters at the cursor of numberField, and the audio and video
 * buttons dial the typed number. While a current call exists, those two buttons are replaced by a
 * transfer button that refers the call to the typed number. Between onResume and onPause the
 * screen observes the account manager and the current call, and each notification re-evaluates
 * transfer mode on the UI thread through UiUpdater. A system contact picker can fill the field,
 * with a chooser dialog when the contact has several numbers.
 */
package app.call;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellazo.ui.MainActivity;
import com.voipmost.kkmeet.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HomeActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, Observer, TextWatcher {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_CONTACT = 421;
    EditText numberField;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home);
        // Registered here and removed in onDestroy.
        app.activities.add(this);
        findViewById(R.id.home_audio_call).setOnClickListener(this);
        findViewById(R.id.home_video_call).setOnClickListener(this);
        findViewById(R.id.home_transfer_call).setOnClickListener(this);
        findViewById(R.id.home_delete_number).setOnClickListener(this);
        // Only this view gets the long-click listener, so onLongClick always means clearing the
        // field.
        findViewById(R.id.home_delete_number).setOnLongClickListener(this);
        findViewById(R.id.home_select_contact).setOnClickListener(this);
        findViewById(R.id.home_number0).setOnClickListener(this);
        findViewById(R.id.home_number1).setOnClickListener(this);
        findViewById(R.id.home_number2).setOnClickListener(this);
        findViewById(R.id.home_number3).setOnClickListener(this);
        findViewById(R.id.home_number4).setOnClickListener(this);
        findViewById(R.id.home_number5).setOnClickListener(this);
        findViewById(R.id.home_number6).setOnClickListener(this);
        findViewById(R.id.home_number7).setOnClickListener(this);
        findViewById(R.id.home_number8).setOnClickListener(this);
        findViewById(R.id.home_number9).setOnClickListener(this);
        findViewById(R.id.home_numberstar).setOnClickListener(this);
        findViewById(R.id.home_numbersharp).setOnClickListener(this);
        numberField = (EditText) findViewById(R.id.home_edit_remoteuri);
        // The watcher swaps the delete and contact buttons as the field becomes empty or
        // non-empty.
        numberField.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActiveCall session = callManager.getActiveCall();
        // With a current call, the pad shows transfer and observes that call, so its state changes
        // reach update.
        if (callManager != null && callManager.getActiveCall() != null) {
            showTransferMode(true);
            session.addObserver(this);
        } else {
            showTransferMode(false);
        }
        // Runs the state check at once: a current call already in state 7 or higher turns transfer
        // mode back off.
        runOnUiThread(new UiUpdater(this));
        accountManager.addObserver(this);

        // onTextChanged fires only on edits, so the button visibility is restored here for text
        // kept across pauses.
        if (numberField.getText().length() > 0) {
            findViewById(R.id.home_select_contact).setVisibility(View.GONE);
            findViewById(R.id.home_delete_number).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.home_delete_number).setVisibility(View.GONE);
            findViewById(R.id.home_select_contact).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        accountManager.deleteObserver(this);
        // onResume observes the current call again.
        ActiveCall session = callManager.getActiveCall();
        if (session != null) {
            session.deleteObserver(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        EditText num;
        int idx;
        StringBuffer sb;
        String remoteUri;

        switch (v.getId()) {
        case R.id.home_number0:
            // Each key inserts at the cursor rather than at the end of the field.
            appendDigit("0");
            break;
        case R.id.home_number1:
            appendDigit("1");
            break;
        case R.id.home_number2:
            appendDigit("2");
            break;
        case R.id.home_number3:
            appendDigit("3");
            break;
        case R.id.home_number4:
            appendDigit("4");
            break;
        case R.id.home_number5:
            appendDigit("5");
            break;
        case R.id.home_number6:
            appendDigit("6");
            break;
        case R.id.home_number7:
            appendDigit("7");
            break;
        case R.id.home_number8:
            appendDigit("8");
            break;
        case R.id.home_number9:
            appendDigit("9");
            break;
        case R.id.home_numberstar:
            appendDigit("*");
            break;
        case R.id.home_numbersharp:
            appendDigit("#");
            break;
        case R.id.home_audio_call:
            String callId = null;
            remoteUri = (numberField.getText().toString());
            // an empty field is filled with the latest history entry
            if ((remoteUri == null || "".equals(remoteUri)) && history.getItems().size() > 0) {
                remoteUri = ((CallEntry) history.getItems().get(0)).remoteParty;
                numberField.setText(remoteUri);
                // No call is placed on this tap; a second tap dials the filled-in number.
                break;
            }
            // Dialing happens only when checkCanCall accepts the number.
            if (checkCanCall(remoteUri)) {
                try {
                    String displayName = ContactsManager.ContactFilter.resolveDisplayName(remoteUri, contacts);
                    // The callId of the dialed call is passed on to app.sendPendingIntent.
                    callId = callManager.dialOutgoing(callController, displayName, remoteUri, 1).callId;
                    app.sendPendingIntent(callId);
                } catch (CallLimitException e) {
                    // At the call limit no call screen opens; the user is told.
                    e.printStackTrace();
                    Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
                }
            }
            break;
        // The flow is the same as the audio call, except that dialOutgoing receives 3 instead of 1.
        case R.id.home_video_call:
            callId = null;
            remoteUri = (numberField.getText().toString());
            if ((remoteUri == null || "".equals(remoteUri)) && history.getItems().size() > 0) {
                remoteUri = ((CallEntry) history.getItems().get(0)).remoteParty;
                numberField.setText(remoteUri);
                break;
            }
            if (checkCanCall(remoteUri)) {
                try {
                    String displayname = ContactsManager.ContactFilter.resolveDisplayName(remoteUri, contacts);
                    callId = callManager.dialOutgoing(callController, displayname, remoteUri, 3).callId;
                    app.sendPendingIntent(callId);
                } catch (CallLimitException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.home_transfer_call:
            remoteUri = numberField.getText().toString();
            if (checkCanCall(remoteUri)) {
                ActiveCall currentCall = callManager.getActiveCall();
                if (currentCall != null) {
                    // Observation stops before the refer, so this screen gets no further updates
                    // from the call being handed over.
                    currentCall.deleteObserver(this);
                    CallController engine = currentCall.engine;
                    long sessionId = currentCall.sessionId;
                    // The refer is sent only when the call has a session id; -1 means none was
                    // assigned.
                    if (sessionId != -1L) {
                        engine.sdk.refer(sessionId, remoteUri);
                    }
                }
                // The current call is cleared even when no refer was sent or there was no current
                // call.
                callManager.setActiveCall(null);
                // If other calls remain, MainActivity opens; otherwise the pad returns to dial
                // mode.
                if (callManager.getCallCount() > 0) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    showTransferMode(false);
                }
            }
            break;
        case R.id.home_delete_number:
            num = numberField;
            String txt = (num.getText().toString());
            // Deletes the character before the cursor, and a cursor at 0 deletes nothing. For
            // example, with "123" and the cursor at 2, the result is "13" with the cursor at 1.
            if ((idx = num.getSelectionStart()) > 0) {
                sb = new StringBuffer(txt);
                sb.delete(idx - 1, idx);
                numberField.setText(sb.toString());
                numberField.setSelection(idx - 1);
            }
            break;
        case R.id.home_select_contact:
            // The picker returns a contact URI, which is handled in onActivityResult under
            // PICK_CONTACT.
            intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
            break;
        }
    }

    /**
     * Inserts at the cursor and moves the cursor just past the new character. For example, "12"
     * with the cursor at 1 plus "5" gives "152" with the cursor at 2.
     */
    private void appendDigit(String digit) {
        int idx = numberField.getSelectionStart();
        StringBuffer sb = new StringBuffer(numberField.getText().toString());
        sb.insert(idx, digit);
        numberField.setText(sb.toString());
        numberField.setSelection(idx + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case PICK_CONTACT:
            // A cancelled picker gives no data, and nothing changes.
            if (data == null) {
                return;
            }
            Uri numberUri = data.getData();
            ContentResolver cr = getContentResolver();
            Cursor names = cr.query(numberUri, null, null, null, null);
            // Each row is looked up by its _id, and an unparsable id becomes -1. The method
            // closes the cursor and returns at the first row whose contact is not found.
            while (true) {
                Cursor cursor = names;
                if (!cursor.moveToNext()) {
                    break;
                }
                String string = cursor.getString(cursor.getColumnIndex("_id"));
                Contact c = contacts.getContactById(ContactsManager.IdFilter.parseIntOrDefault(string, -1));
                if (c == null) {
                    names.close();
                    return;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                List items = c.items;
                // With several numbers a dialog lists them, and NumberPickListener writes the
                // tapped one into numberField.
                if (items.size() > 1) {
                    String[] numbers = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        numbers[i] = ((ContactItem) items.get(i)).value;
                    }
                    b.setItems(numbers, new NumberPickListener(this, numbers));
                    b.create().show();
                } else {
                    // A single number is written directly, with the cursor placed at its end.
                    String number = ((ContactItem) items.get(0)).value;
                    numberField.setText(number);
                    numberField.setSelection(number.length());
                }
            }
            names.close();
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The state is read from whatever call is current now, not from the observable that sent
        // the notification.
        ActiveCall session = callManager.getActiveCall();
        if (session != null) {
            // states 7 and 8 stop observing the call and leave transfer mode
            switch (session.state) {
            case 7:
            case 8:
                session.deleteObserver(this);
                break;
            }
        }
        // The UI refresh, which leaves transfer mode for states 7 and 8, runs on every
        // notification, whatever the call state.
        runOnUiThread(new UiUpdater(this));
    }

    /**
     * Shows the pad in transfer mode while a current call below state 7 exists; run on the UI
     * thread, since notifications come from other threads.
     */
    static final class UiUpdater implements Runnable {
        /**
         * The activity whose callManager is read and whose buttons are toggled.
         */
        private final HomeActivity home;

        UiUpdater(HomeActivity home) {
            this.home = home;
        }

        @Override
        public final void run() {
            ActiveCall session = home.callManager.getActiveCall();
            // Transfer mode needs both a current call and a state below 7.
            home.showTransferMode(session != null && session.state < 7);
        }
    }

    /**
     * The transfer button and the two call buttons are never visible at the same time.
     */
    private void showTransferMode(boolean active) {
        if (active) {
            findViewById(R.id.home_audio_call).setVisibility(View.GONE);
            findViewById(R.id.home_video_call).setVisibility(View.GONE);
            findViewById(R.id.home_transfer_call).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.home_audio_call).setVisibility(View.VISIBLE);
            findViewById(R.id.home_video_call).setVisibility(View.VISIBLE);
            findViewById(R.id.home_transfer_call).setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes the long press, so the normal click does not also delete one
     * character.
     */
    @Override
    public boolean onLongClick(View v) {
        numberField.setText("");
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the delete button while there is text and the contact picker button while the
        // field is empty.
        if(s.length()>0){
            findViewById(R.id.home_select_contact).setVisibility(View.GONE);
            findViewById(R.id.home_delete_number).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.home_delete_number).setVisibility(View.GONE);
            findViewById(R.id.home_select_contact).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        app.activities.remove(this);
        super.onDestroy();
    }
}
