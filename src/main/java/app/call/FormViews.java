/*
 * Runs a chat screen for one conversation: instant messages in mode 6, or SMS with a country dial
 * code in the other branches. onCreate reads the mode, remote address and optional dial code from
 * the launching intent, resolves the title, and builds the message list from the shared history,
 * which MessageAdapter observes and re-filters on each notification. Sending builds an outgoing
 * CallSession and prepends it to that history. The remoteAddress, dialCode and titleText fields
 * feed the title, sending, calls and the contact detail screen, so they must be settled in
 * onCreate before any click runs.
 */
package app.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.voipmost.kkmeet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for send, contact picking, calls and details, and as the item
 * listener of the country picker.
 */
public class FormViews extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Address of the other party; null or empty means no receiver is chosen yet, which keeps the
     * receiver entry visible and blocks sending.
     */
    String remoteAddress;
    /**
     * 6 is only a start value: onCreate always replaces it with the mapped intent extra. Branches
     * test for 6 (IM) or 5 (SMS with dial code).
     */
    int mediaType = 6;

    EditText composeField;
    EditText receiverField;
    Button sendButton;
    private ListView messageList;
    private LayoutInflater inflater;

    private Account account;

    /**
     * Domain of the default account, used to complete bare IM addresses; stays null when there is
     * no default account.
     */
    String accountDomain;
    private String accountName;
    /**
     * name@domain of the default account; saved as the local party of sent sessions and compared
     * in getView so the account name is shown instead.
     */
    private String localAddress;

    /**
     * Set by updateTitle only when the intent carried a remote address; shown as the screen title
     * and passed as the caller name for IM audio calls.
     */
    private String titleText;

    private MessageAdapter messageAdapter;

    /**
     * Built only on the SMS path without a remote address; onItemClick reads from it, and it is
     * registered only with that picker.
     */
    private CountryAdapter countryAdapter = null;
    /**
     * Preferences key under which the last picked dial code is saved and read back as the default.
     */
    private String dialCodeKey = "ios_code";
    /**
     * Prefixed to SMS titles and call numbers and stored as the label of SMS sessions; filled from
     * the intent, else preferences, else defaultCountryCode.
     */
    private String dialCode = "";

    private String defaultCountryCode = "86";//+86 China



    /**
     * Opens the chat screen for remote with raw mode 5; onCreate maps that value through
     * CallModeMapper before using it. A null activity is ignored.
     */
    static void startSmsChat(Activity activity, String remote) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("remote", remote);
        intent.putExtra("MediaType", 5);
        intent.setClass(activity, FormViews.class);
        activity.startActivity(intent);
    }

    /**
     * Like startSmsChat but with raw mode 4 and a dial code in the ioscode extra, which onCreate
     * reads only when the mapped mode is 5.
     */
    static void startChatWithCode(Activity activity, String remote, String ioscode) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("remote", remote);
        intent.putExtra("MediaType", 4);
        intent.putExtra("ioscode", ioscode);
        intent.setClass(activity, FormViews.class);
        activity.startActivity(intent);
    }

    /**
     * Order matters: mode and remote are read first, the title is resolved before the mode 6
     * domain is added, and views are wired only after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity in the app-wide list; onDestroy removes it again.
        app.activities.add(this);

        Intent intent = getIntent();

        // An intent without the extra defaults to raw 5, which is then mapped like any other
        // value.
        mediaType = CallModeMapper.map(intent.getIntExtra("MediaType", 5));
        remoteAddress = intent.getStringExtra("remote");
        // dialCode must be set before updateTitle, which prefixes it to the title in mode 5.
        if (mediaType == 5) {
            dialCode = intent.getStringExtra("ioscode");
        }

        inflater = LayoutInflater.from(this);

        // When no default account exists, local address, account name and domain all stay null.
        account = accountManager.getDefaultAccount();
        if (remoteAddress != null) {
            // Runs before the domain is added below, so the title is resolved from the address
            // exactly as the intent passed it.
            updateTitle();
        }

        if (account != null) {
            localAddress = account.name + "@" + account.domain;

            // Mode 6 appends the account domain to bare addresses here and again when sending.
            accountDomain = account.domain;
            accountName = account.displayName;

            // Falls back to the account name when no display name is set, so sent messages still
            // get a sender label.
            if (accountName == null || "".equals(accountName)) {
                accountName = account.name;
            }

            if (mediaType == 6) {
                remoteAddress  = ContactsManager.ContactFilter.addDomain(remoteAddress, accountDomain);
            }
        }

        setContentView(R.layout.activity_chat);

        findViewById(R.id.chat_select_contact).setOnClickListener(this);

        messageAdapter = new MessageAdapter();
        history.getItemList().addObserver(messageAdapter);

        messageList = (ListView) findViewById(R.id.screen_chat_listView);
        messageList.setAdapter(messageAdapter);
        // Always-scroll transcript mode with stacking from the bottom keeps the newest message,
        // last in time order, in view.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setStackFromBottom(true);

        receiverField = (EditText) findViewById(R.id.chat_receiver);
        // With no receiver yet the receiver field stays visible, asking for a phone number in mode
        // 5 and free text otherwise; with one it is hidden.
        if (remoteAddress == null || "".equals(remoteAddress)) {
            if (mediaType == 5) {
                receiverField.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                receiverField.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else {
            findViewById(R.id.layout_receiver).setVisibility(View.GONE);
        }

        composeField = (EditText) findViewById(R.id.chat_editText_compose);
        receiverField = (EditText) findViewById(R.id.chat_receiver);

        findViewById(R.id.chat_detail_message).setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.screen_chat_button_send);
        sendButton.setOnClickListener(this);

        composeField.addTextChangedListener(new ButtonTextWatcher(this));
        receiverField.setOnFocusChangeListener(new ReceiverFocusListener(this));

        // Without a receiver the header depends on mode: IM shows the To field, any other mode
        // shows the country code picker.
        if (remoteAddress == null || "".equals(remoteAddress)) {
            if (mediaType == 6) {
                ((TextView) findViewById(R.id.titlename)).setText(R.string.string_im);
                findViewById(R.id.chat_to).setVisibility(View.VISIBLE);
                findViewById(R.id.country_code).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.titlename)).setText(R.string.string_sms);
                findViewById(R.id.chat_to).setVisibility(View.GONE);
                findViewById(R.id.country_code).setVisibility(View.VISIBLE);

                // An intent-supplied dial code wins; otherwise the saved one is used, or
                // defaultCountryCode when nothing is saved.
                if (TextUtils.isEmpty(dialCode)) {
                    dialCode = prefs.getStringSetting(dialCodeKey, defaultCountryCode);
                }

                CountryCodeView countryCodeView = (CountryCodeView)
                        findViewById(R.id.country_code);

                ArrayList<CountryItem> countries = HistoryDao.loadCountries(this);

                CountryItem countryItem = null;
                // Takes the first country whose dial code equals dialCode; with no match no flag
                // is set and the picker still works.
                if (!TextUtils.isEmpty(dialCode)) {
                    for (CountryItem item : countries) {
                        if (dialCode.equals(item.dialCode)) {
                            countryItem = item;
                            break;
                        }
                    }
                }

                if (countryItem != null) {
                    countryCodeView.setImageBitmap(countryItem.flag);
                }

                // The drop-down anchors to the number layout, and picks arrive in onItemClick.
                countryCodeView.setAnchorViewID(R.id.layout_number);
                countryAdapter = new CountryAdapter(this, countries);
                countryCodeView.setAdapter(countryAdapter);
                countryCodeView.setOnItemClickListener(this);
            }

        } else {
            ((TextView) findViewById(R.id.titlename)).setText(titleText);

            // Only an IM conversation with a known remote gets the more button and the audio,
            // video and detail actions.
            if (mediaType == 6) {
                ImageView ivButtonUser = (ImageView) findViewById(R.id.btn_sure);
                ivButtonUser.setVisibility(View.VISIBLE);
                ivButtonUser.setImageResource(R.drawable.chat_more_selector);
                ivButtonUser.setOnClickListener(this);
                findViewById(R.id.chat_audio_call).setOnClickListener(this);
                findViewById(R.id.chat_video_call).setOnClickListener(this);
                findViewById(R.id.chat_detail_message).setOnClickListener(this);
            }
        }

        ((Button) findViewById(R.id.go_back)).setOnClickListener(new BackClickListener(this));
    }

    /**
     * Starts from the contact display name for remoteAddress, then looks a contact up by the bare
     * user part: a match replaces the title with the contact's name, and in mode 5 without a match
     * the dial code is prefixed.
     */
    final void updateTitle() {
        titleText = ContactsManager.ContactFilter.resolveDisplayName(remoteAddress, contacts);
        // strip the sip scheme and the domain part from the address
        String remoteAddr = remoteAddress;
        String regex = "(^(sip[s]?:))?.+(@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$)";
        if (Pattern.matches(regex, remoteAddr)) {
            remoteAddr = remoteAddr.replaceAll("(^(sip+(s)?+:))", "");
            remoteAddr = remoteAddr.replaceAll("@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", "");
        }

        Contact contact = contacts.getContactByName(remoteAddr);

        if (contact != null) {
            titleText = contact.getName();
        } else if (mediaType == 5) {
            titleText =  dialCode + titleText;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only option and the only id handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Clear entries");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                // Deletes the history entries matched by a CallSession.TypeMatcher for the current
                // mode; any mode other than 5 or 6 deletes nothing.
                if (mediaType == 6 || mediaType == 5) {
                    history.delete(new CallSession.TypeMatcher(mediaType));
                }
                break;
            default:
                break;
        }

        // The selection is reported as handled for any item id.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request code 453 ties the picker result to the matching case in onActivityResult.
            case R.id.chat_select_contact:
                Intent contactPick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPick, 453);
                break;
            case R.id.screen_chat_button_send:

                // No receiver yet: the receiver entry is shown again and nothing is sent.
                if (remoteAddress == null || "".equals(remoteAddress)) {
                    findViewById(R.id.layout_receiver).setVisibility(View.VISIBLE);
                    Toast toast = Toast.makeText(this, "Please input crrect receiver", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    findViewById(R.id.layout_receiver).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.titlename)).setText(titleText);
                    // Only account state 1 allows sending; otherwise the click ends silently and
                    // the typed text stays in the compose field.
                    boolean accReady = accountManager.getState() == 1;
                    if (!accReady) {
                        break;
                    }

                    String content = composeField.getText().toString();

                    // An empty message shows the same toast and leaves the compose field as it is.
                    if (content == null || "".equals(content) || remoteAddress == null || "".equals(remoteAddress)) {
                        Toast toast = Toast.makeText(this, "Please input crrect receiver", Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    }

                    // Cleared before sending, so the typed text is gone even if the send then
                    // fails.
                    composeField.setText("");

                    // The bare user part, found as in updateTitle, becomes the second session
                    // argument for IM and both address arguments for SMS.
                    String remoteAddr = remoteAddress;
                    String regex = "(^(sip[s]?:))?.+(@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$)";
                    if (Pattern.matches(regex, remoteAddr)) {
                        remoteAddr = remoteAddr.replaceAll("(^(sip+(s)?+:))", "");
                        remoteAddr = remoteAddr.replaceAll("@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", "");
                    }

                    if (mediaType == 6) {
                        // receiver is the address with the account domain added; the SDK call
                        // below still gets remoteAddress itself.
                        String receiver =  ContactsManager.ContactFilter.addDomain(remoteAddress, accountDomain);

                        CallSession session = new CallSession(6, receiver,
                                remoteAddr,
                                CallEntry.CallState.Outgoing);

                        // remoteUri carries the message text, which getView shows as the row
                        // content.
                        session.remoteUri = content;
                        session.localParty = localAddress;

                        // The length is the byte count of the encoded text, not its character
                        // count: under Android's default UTF-8, the one-character é gives 2.
                        session.sessionId = callController.sdk.sendOutOfDialogMessage(remoteAddress,
                                "text",
                                "plain", content.getBytes(),
                                content.getBytes().length);
                        // A message the SDK could not send is failed at once; a sent one waits for
                        // its report.
                        CallEntry.CallState failed = CallEntry.CallState.Failed;
                        if (session.sessionId < 0 && failed != session.state) {
                            session.state = failed;
                            session.setState(failed);
                        }

                        // The adapter re-sorts by start time whenever it is notified, so
                        // prepending does not set the row order; setSelection scrolls to the end.
                        history.prepend(session);
                        messageList.setSelection(messageList.getCount());
                    } else {
                        // Any non-IM mode is recorded as an SMS session, with the bare user part
                        // as both addresses and the dial code as its label.
                        CallSession session = new CallSession(5, remoteAddr,
                                remoteAddr,
                                CallEntry.CallState.Outgoing);
                        session.remoteUri = content;
                        session.localParty = localAddress;
                        session.label = dialCode;
                        // Sending is handed to smsSender with the dial code, the session and
                        // history; the session is prepended once this call returns.
                        app.component.smsSender.fetchAsync(dialCode, session, history);
                        history.prepend(session);
                        messageList.setSelection(messageList.getCount());
                    }

                }
                break;
            case R.id.btn_sure:
                // Toggles the action panel; the keyboard is hidden from both fields before the
                // panel is shown.
                View more_selector = findViewById(R.id.chat_more_selector);
                if (more_selector.getVisibility() == View.VISIBLE) {
                    more_selector.setVisibility(View.INVISIBLE);
                } else {
                    InputMethodManager imeManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imeManager.hideSoftInputFromWindow(receiverField.getWindowToken(), 0);
                    imeManager.hideSoftInputFromWindow(composeField.getWindowToken(), 0);
                    more_selector.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.chat_audio_call: {

                // checkCanCall gates every call and detail action; a false result ends the click.
                if (!checkCanCall(remoteAddress)) {
                    break;
                }

                // At the call limit no call screen opens; the user is told.
                String callId = "";

                try {
                    // In mode 5 the dial code is prefixed to both name and number, so 86 and
                    // 13800000000 dial 8613800000000; other modes pass the title as the name.
                    // Audio passes 1 as the last argument, video 3.
                    if (mediaType == 5) {
                        callId = callManager.dialOutgoing(callController, dialCode + remoteAddress,
                                dialCode + remoteAddress, 1).callId;
                    } else {
                        callId = callManager.dialOutgoing(callController, titleText,
                                remoteAddress, 1).callId;
                    }
                    // The new call's id reaches sendPendingIntent only after dialOutgoing returns
                    // without throwing.
                    app.sendPendingIntent(callId);
                } catch (CallLimitException ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.chat_video_call: {

                if (!checkCanCall(remoteAddress)) {
                    break;
                }

                String callId = "";

                try {
                    if (mediaType == 5) {
                        callId = callManager.dialOutgoing(callController, dialCode + remoteAddress,
                                dialCode + remoteAddress, 3).callId;
                    } else {
                        // Unlike the audio case, video outside mode 5 passes the address as the
                        // name too.
                        callId = callManager.dialOutgoing(callController, remoteAddress,
                                remoteAddress, 3).callId;
                    }
                    app.sendPendingIntent(callId);
                } catch (CallLimitException ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, R.string.call_limit_tips, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.chat_detail_message: {

                if (!checkCanCall(remoteAddress)) {
                    break;
                }

                // return detail contact when click the item
                String remoteAddr = remoteAddress;
                String regex = "(^(sip[s]?:))?.+(@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$)";
                if (Pattern.matches(regex, remoteAddr)) {
                    remoteAddr = remoteAddr.replaceAll("(^(sip+(s)?+:))", "");
                    remoteAddr = remoteAddr.replaceAll("@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", "");
                }

                // Looks the contact up by bare user part first, then by the full address.
                Contact contact = contacts.getContactByName(remoteAddr);
                if (contact == null) {
                    contact = contacts.getContactByName(remoteAddress);
                }

                // An unknown party opens the detail screen with its resolved name and raw address
                // as an other-type phone, _id -1 and FromChat set; a known contact is opened by
                // its id alone.
                if (contact == null) {
                    String contactDisplayName =
                            ContactsManager.ContactFilter.resolveDisplayName(remoteAddress, contacts);

                    String number = remoteAddress;

                    Intent intent = new Intent(this, ContactDetailActivity.class);
                    intent.setType("vnd.android.cursor.item/person");
                    intent.putExtra("name", contactDisplayName);
                    intent.putExtra("phone", number);
                    intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    intent.putExtra("FromChat", true);
                    intent.putExtra("_id", -1);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ContactDetailActivity.class);
                    intent.putExtra("_id", contact.id);
                    startActivity(intent);
                }


            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles only the contact pick started with request code 453; a null result data does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 453:
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                // Runs once per row the query returns; the cursor is closed after the loop, also
                // when it breaks early.
                while (cursor.moveToNext()) {
                    String contactIdString = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // An unparsable id becomes -1. A contact with no number is not among the
                    // loaded ones: nothing is filled in. A loaded contact has at least one number.
                    Contact contact = contacts.getContactById(
                            ContactsManager.IdFilter.parseIntOrDefault(contactIdString, -1));
                    if (contact == null) {
                        break;
                    }

                    AlertDialog.Builder listBuilder = new AlertDialog.Builder(this);
                    List<ContactItem> items = contact.items;
                    // Several numbers open a chooser whose listener gets the same array the dialog
                    // lists; a single number goes straight into the receiver field with the caret
                    // at its end.
                    if (items.size() > 1) {
                        String[] pick_list = new String[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            pick_list[i] = items.get(i).value;
                        }
                        listBuilder.setItems(pick_list, new NumberPickListener(this, pick_list));
                        AlertDialog listDialog = listBuilder.create();
                        listDialog.show();
                    } else {
                        String phoneNumber = items.get(0).value;
                        receiverField.setText(phoneNumber);
                        receiverField.setSelection(phoneNumber.length());
                    }
                }

                cursor.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes countryAdapter, the adapter the picker was given in onCreate.
        CountryItem data = (CountryItem) countryAdapter.getItem(position);

        CountryCodeView cv = (CountryCodeView) findViewById(R.id.country_code);

        // Saved under dialCodeKey so the next SMS chat without an intent code starts with it;
        // dialCode changes at once for later sends and calls.
        prefs.putStringSetting(dialCodeKey, data.dialCode);
        cv.setImageBitmap(data.flag);
        dialCode = data.dialCode;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations of onCreate: the adapter stops observing history and the
        // activity leaves the app-wide list.
        history.getItemList().deleteObserver(messageAdapter);
        app.activities.remove(this);
        super.onDestroy();
    }

    /**
     * Keeps history entries of this screen's mode whose remote party equals remoteAddress, with
     * both null counting as equal. Each match is also marked seen and written back to history, so
     * building the list marks the conversation read.
     */
    final class MessageFilter implements Filter {

        private FormViews owner;

        MessageFilter() {
            super();
            this.owner = FormViews.this;
        }

        @Override
        public final boolean matches(Object o) {
            CallEntry session = ((CallEntry) o);
            if (session == null) {
                return false;
            }

            if (session.mediaType != this.owner.mediaType) {
                return false;
            }

            String remote = this.owner.remoteAddress;
            String sessRemote = session.remoteParty;

            if (remote != null && sessRemote != null) {
                if (!remote.equals(sessRemote)) return false;
            } else if (remote == null && sessRemote == null) {
                // continue
            } else {
                return false;
            }

            session.seen = true;
            this.owner.history.update(session);
            return true;
        }
    }

    /**
     * Holds this conversation's messages sorted oldest first and rebuilds them each time the
     * history list notifies it.
     */
    final class MessageAdapter extends BaseAdapter implements Observer {
        /**
         * Created with the adapter in onCreate on the main thread, so posts through it run there.
         */
        private final Handler handler = new Handler();
        private final LayoutInflater inflater = LayoutInflater.from(FormViews.this);
        private ArrayList messages;
        private FormViews owner;

        MessageAdapter() {
            super();
            this.owner = FormViews.this;

            this.messages = FormViews.this.history.getItemList()
                    .filter(FormViews.this.new MessageFilter());

            // Ascending start time puts the newest message last, at the bottom of the list.
            Collections.sort(this.messages, new TimeComparator());

            FormViews.this.history.getItemList().addObserver(this);
        }

        @Override
        public final int getCount() {
            return this.messages.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.messages.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Rows are display only and cannot be selected or clicked.
         */
        @Override
        public final boolean isEnabled(int position) {
            return false;
        }

        /**
         * Inflates a new row on every call without reusing convertView; a null entry or a mode
         * other than 5 or 6 returns null.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            CallEntry entry = (CallEntry) getItem(position);

            if (entry == null) {
                return view;
            }

            switch (entry.mediaType) {
                case 5:
                case 6: {
                    final CallSession session = (CallSession) entry;
                    String content = session.remoteUri;

                    // Incoming messages use the received layout with the sender's display name;
                    // every other state uses the sent layout.
                    if (session.state == CallEntry.CallState.Incoming) {
                        view = owner.inflater.inflate(R.layout.activity_chat_item, null);

                        TextView chat_with = (TextView) view.findViewById(R.id.chat_with);
                        chat_with.setText(session.displayName);
                    } else {
                        view = owner.inflater.inflate(R.layout.activity_chat_item_send, null);

                        String sender = session.localParty;

                        // The account's own address is shown as its account name; an empty sender
                        // falls back to localAddress, which is also saved into the session through
                        // history.update.
                        if (owner.localAddress.equals(sender)) {
                            sender = owner.accountName;
                        }

                        if (sender == null || "".equals(sender)) {
                            if (sender == null || "".equals(sender)) {
                                sender = owner.localAddress;
                                session.localParty = sender;
                                owner.history.update(session);
                            }

                        }

                        TextView chat_with = (TextView) view.findViewById(R.id.chat_with);

                        sender = ContactsManager.ContactFilter.resolveDisplayName(sender, contacts);
                        chat_with.setText(sender);
                    }

                    TextView chatContent = (TextView) view.findViewById(R.id.chat_content);
                    // Failed messages show red text, all others black.
                    if (session.state != CallEntry.CallState.Failed) {
                        chatContent.setTextColor(Color.BLACK);
                    } else {
                        chatContent.setTextColor(Color.RED);
                    }
                    chatContent.setText(content == null ? "" : content);

                    TextView dateText = (TextView) view.findViewById(R.id.chat_date);
                    dateText.setText(TimeFormat.format(new Date(session.startTime), owner));
                }
                break;
            }
            return view;
        }

        /**
         * Rebuilds the list with a fresh MessageFilter and re-sorts it; notifyDataSetChanged must
         * run on the main thread, so a call from another thread is posted through the handler as
         * an AdapterNotifier.
         */
        @Override
        public final void update(Observable observable, Object data) {

            AccountList accounts = owner.history.getItemList();
            MessageFilter filter = owner.new MessageFilter();
            this.messages = ListMerger.filter(accounts.items, filter);

            Collections.sort(this.messages, new TimeComparator());

            Thread thread = Thread.currentThread();
            if (thread == Looper.getMainLooper().getThread()) {
                super.notifyDataSetChanged();
            } else {
                this.handler.post(new AdapterNotifier(this));
            }
        }
    }

    /**
     * Orders entries by ascending start time; Long.compare avoids the overflow that subtracting
     * millisecond values and casting to int could hit.
     */
    final static class TimeComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            CallEntry call1 = (CallEntry) o1;
            CallEntry call2 = (CallEntry) o2;

            return Long.compare(call1.startTime, call2.startTime);
        }
    }
}
