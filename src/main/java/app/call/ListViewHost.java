/*
 * Shows call history split into received and dialed tabs. The rb_history_received button alone
 * picks the filter everywhere. ListAdapter registers as an observer of the history list in its
 * constructor and refilters from scratch on each change, hopping to the main thread when needed.
 * onDestroy unregisters it. A tap redials the entry, a long press asks to delete it, and the
 * options menu clears only the entries of the visible tab.
 */
package app.call;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.voipmost.kkmeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class ListViewHost extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView listView;
    private ListAdapter adapter;
    /**
     * One listener is shared by every row's more button. Each row tags its button with its
     * position in getView, so the listener can tell the rows apart.
     */
    MoreClickListener moreClickListener = new MoreClickListener(this);
    ListViewHost activity;
    private CallEntry selectedItem;
    private int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the app here and removed again in onDestroy.
        app.activities.add(this);
        setContentView(R.layout.activity_history);
        // This must be set before the adapter is built, because the ListAdapter constructor takes
        // its inflater from ListViewHost.this.activity, which would still be null otherwise.
        activity = this;

        // The adapter constructor looks up the radio button, so setContentView has to run first.
        adapter = new ListAdapter();

        listView = (ListView) findViewById(R.id.screen_tab_history_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        RadioButton rb = (RadioButton) findViewById(R.id.rb_history_received);
        // Only this button gets a listener, since its checked state alone chooses between the
        // received and dialed filters.
        rb.setOnCheckedChangeListener(new HistoryCheckedListener(
                this));

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any account state other than 1 shows the login tip and dials nothing.
        if (accountManager.getState() != 1) {
            Toast
                    .makeText(getApplicationContext(), R.string.please_login_tips,
                            Toast.LENGTH_LONG).show();
            return;
        }
        selectedItem = (CallEntry) parent.getItemAtPosition(position);
        String callId = null;
        if (selectedItem != null) {
            try {
                String sipUri = selectedItem.remoteParty;
                // The entry's mediaType is passed one lower, so an entry stored with 3 is dialed
                // with 2. The callId of the returned object is forwarded to sendPendingIntent.
                callId = callManager.dialOutgoing(this.callController, selectedItem.displayName, sipUri,
                        selectedItem.mediaType - 1).callId;
                app.sendPendingIntent(callId);
            } catch (CallLimitException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.call_limit_tips, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes the adapter's filtered list for the current tab, not the full
        // history. The entry itself is handed to DeleteClickListener.
        CallEntry item = (CallEntry) adapter.getItem(position);
        selectedPosition = position;
        new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
                .setMessage(R.string.message_delete_tips).setTitle(R.string.message_delete_title)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(
                        R.string.message_positive, new DeleteClickListener(this, item)).show();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one matched by case 0 in onOptionsItemSelected.
        menu.add(0, 0, Menu.NONE, getString(R.string.string_clear_all));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            RadioButton rb = (RadioButton) findViewById(R.id.rb_history_received);
            // Clear all removes only the entries that match the visible tab's filter. The other
            // tab's entries stay.
            if (rb.isChecked()) {
                this.history.delete(new CallFilters.ReceivedFilter());
            } else {
                this.history.delete(new CallFilters.DialedFilter());
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        app.activities.remove(this);
        // Balances addObserver in the adapter constructor. Without it, the history list keeps
        // notifying an adapter whose views are gone.
        this.history.getItemList().deleteObserver(adapter);
        super.onDestroy();

    }

    /**
     * Observes the history list and replaces items with a freshly filtered list on every change,
     * using whichever tab is checked at that moment.
     */
    final class ListAdapter extends BaseAdapter implements Observer {

        private final LayoutInflater inflater;
        private final Handler handler;
        private ArrayList items;
        private ListViewHost activity;

        ListAdapter() {
            super();
            // The Handler binds to the looper of the constructing thread. That is the main thread
            // here, since the adapter is built in onCreate, so the posts in update land on the
            // main thread.
            handler = new Handler();
            inflater = LayoutInflater.from(ListViewHost.this.activity);
            activity = ListViewHost.this;
            RadioButton rb = (RadioButton) findViewById(R.id.rb_history_received);
            if (rb.isChecked()) {
                // The first fill goes through the list's own filter method, while update goes
                // through ListMerger.filter on the list's items.
                this.items = history.getItemList().filter(new CallFilters.ReceivedFilter());
            } else {
                this.items = history.getItemList().filter(new CallFilters.DialedFilter());
            }
            // From here on, every change to the history list calls update. This is balanced by
            // deleteObserver in onDestroy.
            history.getItemList().addObserver(this);
        }

        @Override
        public final int getViewTypeCount() {
            // getItemViewType maps mediaType 7 to type 2, 5 to type 1 and every other value to
            // type 0. getView only builds rows for modes 2, 3 and 4, so every row it draws is of
            // type 0.
            return 3;
        }

        @Override
        public final int getItemViewType(int position) {
            CallEntry item = (CallEntry) this.getItem(position);
            if (item != null) {
                switch (item.mediaType) {
                case 7:
                    return 2;
                case 5:
                    return 1;
                default:
                    return 0;
                }
            }
            return 0;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            // The position must lie within the current filtered list, which update can replace
            // between calls.
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is only the position, so it does not follow an entry when a refilter shifts
            // the list.
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final void update(Observable observable, Object data) {
            // The adapter's data changes on the main thread only: calls from other threads are
            // posted there.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // The posted lambda calls update again on the main thread, where the thread check
                // passes.
                this.handler.post(() -> update(observable, data));
                return;
            }
            // The observable and data arguments are ignored and the list is rebuilt from the
            // history, which is why HistoryCheckedListener can call update with two nulls.
            RadioButton rb = (RadioButton) activity.findViewById(R.id.rb_history_received);
            if (rb.isChecked()) {
                AccountList aList = activity.history.getItemList();
                CallFilters.ReceivedFilter filter = new CallFilters.ReceivedFilter();
                items = ListMerger.filter(aList.items, filter);
            } else {
                AccountList aList = activity.history.getItemList();
                CallFilters.DialedFilter filter = new CallFilters.DialedFilter();
                items = ListMerger.filter(aList.items, filter);
            }
            // Runs only on the main thread, after items has been replaced.
            notifyDataSetChanged();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            CallEntry item = (CallEntry) getItem(position);
            // No entry at this position yields no view at all.
            if (item == null)
                return null;
            // Only call modes 2, 3 and 4 inflate a fresh detail row. A recycled row is reused
            // whatever the mode.
            if (convertView == null) {
                // only these modes get a new detail row
                switch (item.mediaType) {
                case 2:
                case 3:
                case 4:
                    convertView = inflater.inflate(R.layout.history_detail_item, null);
                    break;
                default:
                    return null;
                }
            }

            String number = item.remoteParty;
            String name = item.displayName;
            // A missing or empty display name falls back to a lookup of the number in the
            // contacts.
            if (name == null || "".equals(name))
                name = ContactsManager.ContactFilter.resolveDisplayName(number, activity.contacts);
            if (item != null) {
                switch (item.mediaType) {

                case 2:
                case 3:
                case 4: {
                    TextView avType = (TextView) convertView
                            .findViewById(R.id.history_detail_avType);
                    ImageView callType = (ImageView) convertView
                            .findViewById(R.id.history_detail_call_type);
                    TextView remote = (TextView) convertView.findViewById(R.id.history_detail_remote);
                    TextView call_date = (TextView) convertView
                            .findViewById(R.id.history_detail_call_date);
                    TextView call_time = (TextView) convertView
                            .findViewById(R.id.history_detail_call_time);
                    View history_more = convertView.findViewById(R.id.history_detail_more);
                    // The tag carries the row position to moreClickListener, so it is reset each
                    // time a recycled row is bound.
                    history_more.setTag(position);
                    history_more.setOnClickListener(activity.moreClickListener);

                    call_date.setText(TimeFormat.format(new Date(item.startTime), activity));
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    // A UTC formatter prints a millisecond duration as a clock reading without a
                    // local offset. For example, 125000 ms prints as 00:02:05. Durations of 24
                    // hours or more wrap around.
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    long timeDiff = 0;
                    // Only answered incoming or outgoing calls with startTime ≤ inCallTime <
                    // endTime get a duration. For example, start 1000, inCall 3000 and end 65000
                    // give 62000 ms, shown as 00:01:02. Missed or failed calls and any
                    // inconsistent times show 00:00:00.
                    if ((item.state == CallEntry.CallState.Incoming || item.state == CallEntry.CallState.Outgoing)
                            && item.endTime > item.inCallTime && item.inCallTime >= item.startTime) {
                        timeDiff = item.endTime - item.inCallTime;
                    } else {
                        timeDiff = 0;
                    }
                    call_time.setText(timeFormat.format(timeDiff));
                    remote.setText(name);

                    // The label follows the same three modes that decide whether a row is built.
                    switch (item.mediaType) {
                    case 4:
                        avType.setText(R.string.av_avcall);
                        break;
                    case 2:
                        avType.setText(R.string.av_audio);
                        break;
                    case 3:
                        avType.setText(R.string.av_video);
                        break;
                    default:
                        break;
                    }

                    // Missed and failed calls share the fail icon and a red name, while incoming
                    // and outgoing calls get their own icons and a gray name.
                    switch (item.state) {
                    case Missed:
                        callType.setImageResource(R.drawable.history_detail_callfail);
                        remote.setTextColor(activity.getResources().getColor(R.color.text_color_red));
                        break;
                    case Failed:
                        callType.setImageResource(R.drawable.history_detail_callfail);
                        remote.setTextColor(activity.getResources().getColor(R.color.text_color_red));
                        break;
                    case Incoming:
                        callType.setImageResource(R.drawable.history_detail_callin);
                        remote.setTextColor(activity.getResources().getColor(R.color.text_color_gray));
                        break;
                    case Outgoing:
                        callType.setImageResource(R.drawable.history_detail_callout);
                        remote.setTextColor(activity.getResources().getColor(R.color.text_color_gray));
                        break;
                    default:
                        break;
                    }
                }
                    break;
                default: {
                }
                    break;
                }
            }
            // A recycled row is returned even when the entry's mode is not 2, 3 or 4, in which
            // case none of its fields are rebound.
            return convertView;
        }

    }

}
