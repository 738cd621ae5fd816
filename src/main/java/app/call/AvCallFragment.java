/*
 * Runs the in-call screen for one call session. onCreateView picks the call in progress from the
 * call manager, or else the live call, and builds a two-page control pager whose checkboxes drive
 * mute, speaker, hold, recording, transfer, conference, video mode and a DTMF pad. onViewCreated
 * and onResume bind the shared video surfaces to the SDK. onResume also takes a wake lock for
 * video or conference calls, starts a one-second timer that redraws the call lines, and registers
 * the fragment as an observer of the session; onPause and onDestroyView undo most of this. The
 * local preview sits in its own window added through the WindowManager, and it moves as the
 * control bars are hidden or shown.
 */
package app.call;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortTabActivity;
import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

public final class AvCallFragment extends Fragment implements OnCheckedChangeListener, OnClickListener,
        OnItemClickListener, PagerView.PageChangeListener, Observer {

    //--------------------------------------------------------------
    // ATTRIBUTES
    //--------------------------------------------------------------

    private static boolean controlsShown = true;

    /**
     * Created once, on the first onResume where a PowerManager is available, and reused
     * afterwards; onResume acquires or releases it depending on the call type, and onPause always
     * releases it.
     */
    private WakeLock wakeLock;

    private int pendingState = 0;

    // application object
    private PortApplication app = null;
    // parent activity
    private Activity activity = null;
    // device's window manager
    WindowManager windowManager;
    // SDK object
    PortSipSdk sdk;
    // call controller
    private CallController callController = null;
    // provides access to configuration settings
    private SipConfigurator settings;
    // provides access to the call components
    private SipEngine components;
    /**
     * Null until the dial pad popup is first opened; it then points at the popup's text view, and
     * every sent digit is appended to it.
     */
    private TextView dtmfView;

    // layout parameters for local video overlay
    private LayoutParams localVideoParams;
    /**
     * onResume enables it and onPause disables it, each only when canDetectOrientation() is true,
     * so the two calls stay paired.
     */
    private OrientationHelper orientationHelper;
    /**
     * The second call row; RefreshRunnable shows it only while the call list holds at least two
     * calls and hides it (GONE) otherwise.
     */
    RelativeLayout lineTwo;
    private RelativeLayout lineOne;
    TextView lineOneUri;
    TextView lineOneTime;
    TextView lineTwoUri;
    TextView lineTwoTime;

    // REFRESH TASK
    // timer to refresh call duration etc
    private RefreshTask refreshTask = null;
    // the selected line
    int selectedLine = -1;

    boolean conferenceActive = false;
    // the dtmf type
    private int dtmfType = 1;
    // plays a sound when sending dtmf
    private boolean dtmfBackTone = true;
    /**
     * Holds the remote video surface; onViewCreated adds the surface to it and onDestroyView takes
     * it out again.
     */
    private LinearLayout remoteVideoContainer = null;
    /**
     * The application's previewSurface. An Android view can have only one parent, so onDestroyView
     * removes it from the container before the next view can add the same surface again.
     */
    SurfaceView remoteVideo = null;
    /**
     * The application's overlaySurface. It is shown inside localVideoView, which is a separate
     * window added through the WindowManager rather than a child of this fragment's layout.
     */
    private SurfaceView localVideo = null;
    /**
     * Non-null while the preview window is added. showLocalVideoWindow returns early when it is
     * set, and removeLocalVideoWindow clears it once the window is removed.
     */
    private LinearLayout localVideoView;
    private ImageButton moreButton = null;

    /**
     * Holds two pages: page 0 has the video, mic, speaker and dial pad buttons, and page 1 has the
     * hold, conference, transfer and record buttons.
     */
    private PagerView pager;
    private ArrayList<View> pageViews;

    /**
     * Every bar animation moves in units of the view's own height: the top bar enters from one
     * height above (-1 to 0), and the bottom bar enters from one height below (1 to 0). Hiding
     * runs the reverse; toggleControls sets each duration to 200 ms.
     */
    private TranslateAnimation topBarShow = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    private TranslateAnimation topBarHide = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
    private TranslateAnimation bottomBarShow = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    private TranslateAnimation bottomBarHide = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

    /**
     * Replaced each time the video selector or the dial pad is opened; onItemClick dismisses
     * whichever popup is current.
     */
    private SelectorPopup selectorPopup;

    private ViewPagerAdapter pagerAdapter;

    /**
     * May be null when the manager has neither a call in progress nor a live call, so most
     * handlers test it first.
     */
    CallSession2 callSession;
    CallManager callManager;

    /**
     * Reads all collaborators from the application's component object, picks the session to show,
     * loads the DTMF settings and wires every control to this fragment. The view is inflated with
     * a null parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // get the activity and application
        activity = getActivity();
        // The cast requires the application object to be a PortApplication.
        app = (PortApplication) activity.getApplicationContext();
        components = app.component;
        callManager = components.callManager;
        // A call in progress is preferred over any other live call. callSession may still be
        // null, so most uses below check it.
        callSession = callManager.getCallInProgress();
        if (callSession == null)
            callSession = callManager.getLiveCall();
        // get the SDK object
        sdk = components.sdk;

        // get the device's window manager
        windowManager = getActivity().getWindowManager();

        // get the call controller
        callController = components.callController;
        // get the settings
        settings = components.sipConfig;

        // inflate the layout
        View view = inflater.inflate(R.layout.activity_avcall,
                null);

        // get the dtmf type
        if (settings.getIntSetting(R.string.prefrence_dtmf_type, 0) == 0) {
            // Any nonzero setting is mapped to 1, so dtmfType is only ever 0 or 1; a stored 3, for
            // example, becomes 1.
            dtmfType = 0;
        } else {
            dtmfType = 1;
        }

        // get the dtmf backtone flag
        dtmfBackTone = settings.getBooleanSetting(R.string.prefrence_dtmf_backtone, false);

        orientationHelper = new OrientationHelper(this,
                getActivity());

        lineOne = (RelativeLayout) view.findViewById(R.id.avcall_line_one);
        lineTwo = (RelativeLayout) view.findViewById(R.id.avcall_line_two);
        // In a conference the two call rows get no click listener, so tapping them cannot switch
        // calls. Otherwise onClick posts message 686144 for the row's call.
        if (callController.conference) {
            lineOne.setOnClickListener(null);
            lineTwo.setOnClickListener(null);
        } else {
            lineOne.setOnClickListener(this);
            lineTwo.setOnClickListener(this);
        }
        lineOneUri = (TextView) view.findViewById(R.id.avcall_line_oneuri);
        lineOneTime = (TextView) view.findViewById(R.id.avcall_line_onetime);
        lineTwoUri = (TextView) view.findViewById(R.id.avcall_line_twouri);
        lineTwoTime = (TextView) view.findViewById(R.id.avcall_line_twotime);

        pager = (PagerView) view.findViewById(R.id.vPager);
        // Page order matters: every button lookup below uses index 0 for the first layout and
        // index 1 for the second.
        pageViews = new ArrayList<View>();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        pageViews.add(layoutInflater.inflate(R.layout.viewpager_item_first, null));
        pageViews.add(layoutInflater.inflate(R.layout.viewpager_item_sencond, null));

        CheckBox videoButton = (CheckBox) pageViews.get(0).findViewById(R.id.rb_audio_video_btn);

        // The video button gets a listener only when the session has video enabled. An audio call
        // leaves it disabled with no listener, so onCheckedChanged never sees it.
        if (callSession != null && callSession.videoEnabled) {
            videoButton.setEnabled(true);
            videoButton.setButtonDrawable(R.drawable.calling_video_selector);
            videoButton.setOnCheckedChangeListener(this);
        } else {
            videoButton.setButtonDrawable(R.drawable.calling_video_selector_disable);
            videoButton.setEnabled(false);
        }

        CheckBox micButton = (CheckBox) pageViews.get(0).findViewById(R.id.rb_mic_on_off);
        // Each initial checked state is set before the listener is attached, so restoring the
        // session's state does not count as a user toggle or resend a command to the SDK.
        micButton.setChecked(callSession != null && callSession.muted);
        micButton.setOnCheckedChangeListener(this);

        CheckBox speakerButton = (CheckBox) pageViews.get(0).findViewById(R.id.rb_speaker_on_off);
        speakerButton.setChecked(callSession != null && callSession.loudspeaker);
        speakerButton.setOnCheckedChangeListener(this);

        CheckBox dialpadButton = (CheckBox) pageViews.get(0).findViewById(R.id.rb_dialpad_on_off);
        dialpadButton.setOnCheckedChangeListener(this);

        CheckBox holdButton = (CheckBox) pageViews.get(1).findViewById(R.id.rb_hold_unhold_btn);
        holdButton.setChecked(callSession != null && callSession.onHold);
        holdButton.setOnCheckedChangeListener(this);

        CheckBox conferenceButton = (CheckBox) pageViews.get(1).findViewById(R.id.rb_conference_make_btn);
        conferenceButton.setOnCheckedChangeListener(this);

        CheckBox transferButton = (CheckBox) pageViews.get(1).findViewById(R.id.rb_transfer_btn);
        transferButton.setOnCheckedChangeListener(this);

        CheckBox recordButton = (CheckBox) pageViews.get(1).findViewById(R.id.rb_record_on_off);
        recordButton.setChecked(callSession != null && callSession.recordingOn);
        recordButton.setOnCheckedChangeListener(this);

        pagerAdapter = new ViewPagerAdapter(pageViews);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // The pager always opens on the first page of buttons.
        pager.setCurrentItem(0);

        view.findViewById(R.id.avcall_hanup).setOnClickListener(this);
        view.findViewById(R.id.avcall_content).setOnClickListener(this);

        // Chooses the conference icon from the current conference flag and call count; see
        // updateConferenceButton.
        updateConferenceButton();
        return view;
    }

    /**
     * Binds the video surfaces after the layout exists: it adds the remote surface, adds the local
     * preview for video sessions, and sets the camera orientation and device from the controller's
     * landscape flag.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // get the remote video container
        remoteVideoContainer = (LinearLayout) v
                .findViewById(R.id.avcall_remote_video);

        // get the local and remote video surface objects
        localVideo = app.overlaySurface;
        remoteVideo = app.previewSurface;
        remoteVideoContainer.addView(remoteVideo);

        // The local preview window and the remote dock are shown only for sessions with video
        // enabled.
        if (callSession != null && callSession.videoEnabled) {
            showLocalVideoWindow();
            // show the remote video dock by default
            remoteVideoContainer.setVisibility(View.VISIBLE);
        }

        // Copies the controller's flag into the shared static. Landscape selects orientation 270
        // with device id 1; otherwise orientation 90 with device id 0 is used.
        AvCallFragment.isLandscape = callController.landscape;

        if (AvCallFragment.isLandscape) {
            sdk.setVideoOrientation(270);

            sdk.setVideoDeviceId(1);
        } else {
            sdk.setVideoOrientation(90);

            sdk.setVideoDeviceId(0);
        }
        // determine if this is a video call or not
        if (callSession != null && callSession.sessionId != -1L && callSession.videoEnabled) {
            // define the video renderers
            sdk.enableVideoDecoderCallback(true);

            // In a conference all video goes to one conference window; otherwise the surface is
            // bound to this session's id. Sessions whose id is -1L skip this binding entirely.
            if (callController.conference) {
                callController.sdk.setConferenceVideoWindow(remoteVideo);
            } else {
                // set the video window for the session
                sdk.setRemoteVideoWindow(callSession.sessionId, remoteVideo);
            }
        } else {
            // Reached for audio-only sessions, for a null session, or when the session id is -1L;
            // local video display is switched off.
            sdk.displayLocalVideo(false);
        }
    }

    /**
     * Static, so every instance shares it. onViewCreated sets it from the controller, and the
     * video selector sets it true for item 0 and false for item 1.
     */
    static boolean isLandscape = true;

    @Override
    public void onDestroyView() {
        // Order matters: the remote surface is detached and the preview window removed before the
        // view is torn down. The observer is dropped so update() stops touching this fragment.
        remoteVideoContainer.removeView(remoteVideo);
        removeLocalVideoWindow();
        super.onDestroyView();
        if (callSession != null)
            callSession.deleteObserver(this);
    }

    @Override
    public void onResume() {

        // Checked on every resume, because another call may have become the call in progress while
        // this fragment was in the background.
        CallSession2 callInProgress = callManager.getCallInProgress();
        // If a call in progress other than the displayed one exists, message 686144 is posted
        // with its session id, and the rest of resume is skipped. No wake lock, refresh timer or
        // observer is set up in that case. The (int) cast keeps only the low 32 bits of the id.
        if (callInProgress != null && callSession != null && callInProgress.sessionId != callSession.sessionId) {
            final MainActivity activity = (MainActivity) getActivity();
            Message message = new Message();
            message.what = 686144;
            message.arg1 = (int) callInProgress.sessionId;
            activity.callUiHelper.sendMessage(message);
        } else {
            // A conference gets its conference window and local display on. A video session gets
            // local display, a remote window and outgoing video. Any other case turns local
            // display off.
            if (callController.conference) {
                callController.sdk.setConferenceVideoWindow(remoteVideo);
                sdk.displayLocalVideo(true);
            } else if (callSession != null &&
                    callSession.sessionId != -1L && callSession.videoEnabled) {
                // define the video renderers
                sdk.displayLocalVideo(true);

                // set the video window for the session
                sdk.setRemoteVideoWindow(callSession.sessionId, remoteVideo);
                sdk.sendVideo(callSession.sessionId, true);
            } else {
                sdk.displayLocalVideo(false);
            }

            // acquire a lock to prevent the phone from going to sleep
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(getActivity().POWER_SERVICE);
            // The wake lock is created only when none exists yet, so repeated resumes reuse the
            // same lock.
            if (powerManager != null && wakeLock == null) {
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness,
                // ACQUIRE_CAUSES_WAKEUP turns it on when acquired, and ON_AFTER_RELEASE lets it
                // stay on a little after release. The activity's canonical class name is used as
                // the lock tag.
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        MainActivity.class.getCanonicalName());
            }

            if (wakeLock != null) {
                // Only conference and video calls keep the screen awake. For audio calls a lock
                // held from an earlier resume is released here.
                if (callController.conference ||
                        (callSession != null && callSession.videoEnabled)) {
                    // acquire the wake lock if not already acquired
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    // release the wake lock if held
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }

            if (orientationHelper != null) {
                if (orientationHelper.canDetectOrientation()) {
                    orientationHelper.enable();
                }
            }

            // A new timer is started only when none is running; onPause cancels the task and
            // clears the field, so each resume starts at most one. It first fires after 0 ms and
            // then every 1000 ms.
            if (refreshTask == null) {
                RefreshTimer timer = new RefreshTimer();
                refreshTask = new RefreshTask();
                timer.schedule(refreshTask, 0, 1000);
            }

            // Posting to the surface's queue runs InitVideoTask later on the UI thread, after the
            // rest of resume has finished.
            remoteVideo.post(new InitVideoTask(this));
            // controlsShown is static and shared. Forcing it to true makes the following toggle
            // hide the bars for a video call. For an audio call with a visible top bar,
            // toggleControls only sets it to false and keeps the bars.
            controlsShown = true;
            toggleControls(getView());
            // Registered only on the path that shows this session; onDestroyView removes it again.
            if (callSession != null)
                callSession.addObserver(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // release the wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            // Released whatever the call type, so an audio call never keeps the screen awake in
            // the background.
            wakeLock.release();
        }

        // cancel the refresh task
        if (refreshTask != null) {
            refreshTask.cancel();
            // Clearing the field lets the next onResume schedule a fresh timer.
            refreshTask = null;
        }
        if (orientationHelper != null) {
            if (orientationHelper.canDetectOrientation()) {
                orientationHelper.disable();
            }
        }

        // Local display is turned off only for video sessions with a real id, which matches the
        // cases in which onResume turned it on for a non-conference call.
        if (callSession != null && callSession.videoEnabled &&
                callSession.sessionId != -1L) {
            sdk.displayLocalVideo(false);

        }

        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The resolution setting is used only for its aspect ratio. The preview is 90 dp wide, its
     * right edge sits at the screen's right edge, and its height follows that ratio.
     */
    private void showLocalVideoWindow() {

        // set the dimensions for the overlay view
        float localVideoWidth = 0f;
        float localVideoHeight = 0f;
        // Setting 2 is the default and gives 352x288. Values 1 to 7 each map to a fixed size, for
        // example 3 gives 640x480, which is a ratio of 0.75.
        int resId = settings.getIntSetting(R.string.prefrence_video_resolution, 2);
        switch (resId) {

            case 1:
                localVideoWidth = 176f;
                localVideoHeight = 144f;
                break;

            case 2:
                localVideoWidth = 352f;
                localVideoHeight = 288f;
                break;

            case 3:
                localVideoWidth = 640f;
                localVideoHeight = 480f;

                break;
            case 4:

                localVideoWidth = 800f;
                localVideoHeight = 600f;

                break;
            case 5:

                localVideoWidth = 1024f;
                localVideoHeight = 768f;
                break;
            case 6:
                localVideoWidth = 1280f;
                localVideoHeight = 720f;
                break;
            case 7:
                localVideoWidth = 320f;
                localVideoHeight = 240f;
                break;
            // Any value outside 1 to 7 falls back to the same 352x288 size as setting 2.
            default:

                localVideoWidth = 352f;
                localVideoHeight = 288f;
        }

        // add the local video preview
        localVideoParams = new LayoutParams();
        // TYPE_PHONE puts the preview in its own window above the activity. FLAG_NOT_FOCUSABLE
        // keeps key input on the activity window. LEFT|TOP makes x and y offsets from the top-left
        // corner.
        localVideoParams.type = LayoutParams.TYPE_PHONE;
        localVideoParams.format = PixelFormat.RGBA_8888;
        localVideoParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        localVideoParams.gravity = Gravity.LEFT | Gravity.TOP;
        localVideoParams.y = 0;

        // compute the size of the local video preview
        localVideoParams.width = (int) (90f
                * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        // the preview's right edge meets the screen's
        localVideoParams.x = windowManager.getDefaultDisplay().getWidth() - localVideoParams.width;

        // Example: at density 2.0 the width is (int)(180 + 0.5) = 180 px. With 352x288 the height
        // is (int)(180 * 0.818...) = 147 px, and on a 1080 px wide screen x is 1080 - 180 = 900.
        localVideoParams.height = (int) (localVideoParams.width * (localVideoHeight / localVideoWidth));

        // inflate the local video view
        LayoutInflater li = getActivity().getLayoutInflater();

        // The new parameters are built before this check, but when a window already exists they
        // are not applied; the existing window keeps its earlier layout.
        if (localVideoView != null) {
            return;
        }

        localVideoView = (LinearLayout) li.inflate(R.layout.view_localvideo, null);
        // The window is added first and the shared surface is then placed inside it;
        // removeLocalVideoWindow undoes these steps in reverse order.
        windowManager.addView(localVideoView, localVideoParams);
        localVideoView.addView(localVideo);
    }

    /**
     * The UI is refreshed only when the notification carries a Rect and both the session and the
     * remote surface exist. The work is handed to the UI thread because the notification may
     * arrive on any thread.
     */
    @Override
    public void update(Observable observable, Object data) {
        if ((data instanceof Rect) || callSession == null) {

            // refresh the UI if remote and local videos are shown
            if (remoteVideo != null && callSession != null) {
                getActivity().runOnUiThread(new UpdateRunnable(this));
            }
        }
    }

    /**
     * Handles every checkbox on both pages. The method is synchronized on the fragment.
     * Non-conference branches use callSession without a null check.
     */
    @Override
    public synchronized void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // action proper to button
        switch (view.getId()) {
            case R.id.rb_audio_video_btn:
                // The selector lists R.array.video_selector, and onItemClick acts on positions 0,
                // 1 and 2 of that list.
                if (callSession.videoEnabled) {
                    selectorPopup = new SelectorPopup(view);
                    View mview = View.inflate(getActivity(), R.layout.view_video_selector, null);
                    ListView mlistview = (ListView) mview.findViewById(R.id.avcall_video_selector);
                    String[] chars = getResources().getStringArray(R.array.video_selector);
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, chars);
                    mlistview.setAdapter(arrayAdapter);
                    mlistview.setOnItemClickListener(this);
                    updateVideoButton();
                    selectorPopup.contentView = mview;
                    selectorPopup.popupWindow.setContentView(mview);
                    selectorPopup.show();
                }
                break;
            case R.id.rb_speaker_on_off:
                // Both branches do the same thing: the new state is stored on the controller in a
                // conference, or on the session otherwise, and then passed to
                // setLoudspeakerStatus.
                if (isChecked == false) {
                    if (callController.conference) {
                        callController.loudspeaker = isChecked;
                        callController.sdk.setLoudspeakerStatus(callController.loudspeaker);
                    } else {
                        callSession.loudspeaker = isChecked;
                        callSession.engine.sdk.setLoudspeakerStatus(isChecked);
                    }

                } else {
                    if (callController.conference) {
                        callController.loudspeaker = isChecked;
                        callController.sdk.setLoudspeakerStatus(callController.loudspeaker);
                    } else {
                        callSession.loudspeaker = isChecked;
                        callSession.engine.sdk.setLoudspeakerStatus(isChecked);
                    }
                }

                break;
            case R.id.rb_hold_unhold_btn:
                // Holding a conference sets conferenceHeld and holds the calls through
                // holdOthers(null). Unholding calls startPending() before the flag is cleared.
                // Outside a conference only this session is held or resumed.
                if (isChecked) {
                    if (callController.conference) {
                        callController.conferenceHeld = true;
                        callManager.holdOthers(null);
                    } else {
                        callSession.hold();
                    }
                } else {
                    if (callController.conference) {
                        callManager.startPending();
                        callController.conferenceHeld = false;
                    } else {
                        callSession.unhold();
                    }
                }
                break;
            case R.id.rb_transfer_btn:
                // The session is made the active call first. If setEnabled(false) returns true,
                // the tab activity is started and the hosting activity finishes; otherwise the
                // screen stays as it is.
                callManager.setActiveCall(callSession);
                if (callManager.setEnabled(false)) {
                    startActivity(new Intent(getActivity(), PortTabActivity.class));
                    getActivity().finish();
                }
                break;
            case R.id.rb_record_on_off:
                if (isChecked) {
                    // Recordings go to the app's "record" external files directory.
                    // getExternalFilesDir returns null when external storage is unavailable, and
                    // then nothing is recorded.
                    File dir = getActivity().getExternalFilesDir("record");
                    if (dir != null) {
                        CallSession2 call = callSession;
                        String recordFilePath = dir.getAbsolutePath();
                        if (recordFilePath == null || recordFilePath.length() <= 0) {
                            return;
                        }
                        //start recording
                        if (!call.recordingOn && call.sessionId != -1L) {
                            // Recording starts only when it is not already on and the session id
                            // is not -1L; recordingOn is set right after startRecord so a second
                            // check does not start it twice.
                            CallController engine = call.engine;
                            long sessionId = call.sessionId;
                            if (recordFilePath != null && recordFilePath.length() > 0) {
                                engine.sdk.startRecord(sessionId, recordFilePath, "record", true, 2, 3, 125, 3);
                            }
                            call.recordingOn = true;
                        }
                    }
                } else {
                    //stop recording
                    CallSession2 call = callSession;
                    // stopRecord is called only when recordingOn was set, so unchecking while not
                    // recording sends nothing to the SDK.
                    if (call.recordingOn) {
                        call.recordingOn = false;
                        CallController engine = call.engine;
                        long sessionId = call.sessionId;
                        engine.sdk.stopRecord(sessionId);
                    }
                }
                break;
            case R.id.rb_conference_make_btn:
                // The three cases match the icons chosen by updateConferenceButton. In a
                // conference, message 686146 is posted; with more than one call, 686145 is posted.
                // With a single call, setEnabled(true) is tried and on success the tab activity
                // opens and this activity finishes. The return skips the icon update because the
                // screen is closing.
                if (callController.conference) {
                    ((MainActivity) getActivity()).callUiHelper.sendEmptyMessage(686146);
                } else if (callManager.getCallCount() > 1) {
                    ((MainActivity) getActivity()).callUiHelper.sendEmptyMessage(686145);
                } else {
                    if (callManager.setEnabled(true)) {
                        startActivity(new Intent(getActivity(), PortTabActivity.class));
                        getActivity().finish();
                        return;
                    }
                }
                updateConferenceButton();
                break;
            case R.id.rb_mic_on_off:
                // In conference the mute state is kept on the controller and applied through
                // callManager. Otherwise it is stored in call.muted and passed as the third
                // muteSession flag.
                if (callController.conference) {
                    callController.muted = isChecked;
                    callManager.setMuted(isChecked);
                } else {
                    CallSession2 call = callSession;
                    call.muted = isChecked;
                    CallController engine = call.engine;
                    long sessionId = call.sessionId;
                    boolean muteMic = call.muted;
                    engine.sdk.muteSession(sessionId,
                            false, muteMic, false, false);
                }
                break;
            case R.id.rb_dialpad_on_off:
                // Builds a fresh DTMF pad popup on each toggle. All twelve keys route to onClick,
                // which sends the digit and writes it into dtmfView.
                selectorPopup = new SelectorPopup(view);
                View muView = View.inflate(getActivity(), R.layout.view_dtmf, null);
                selectorPopup.contentView = muView;
                selectorPopup.popupWindow.setContentView(muView);
                muView.findViewById(R.id.dtmf_number0).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number1).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number2).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number3).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number4).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number5).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number6).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number7).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number8).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number9).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_number0).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_numbersharp).setOnClickListener(this);
                muView.findViewById(R.id.dtmf_numberstar).setOnClickListener(this);

                dtmfView = (TextView) muView.findViewById(R.id.dtmfmessage);
                selectorPopup.show();
                break;

        }
    }

    /**
     * Called after the video selector opens and after each choice in it; it sets the video
     * button's drawable.
     */
    private void updateVideoButton() {
        CheckBox mVideoButton = (CheckBox) pageViews.get(0).findViewById(R.id.rb_audio_video_btn);
        if (callController.conference) {
            mVideoButton
                    .setButtonDrawable(R.drawable.calling_video_selector);
        } else if (callSession != null && !callSession.videoEnabled) {
            mVideoButton
                    .setButtonDrawable(R.drawable.calling_audio_selector);
        }
        mVideoButton
                .setButtonDrawable(R.drawable.calling_video_selector);
    }

    /**
     * Three icons: the un-conference icon while a conference is active, the conference icon when
     * more than one call exists, and the add icon for a single call.
     */
    private void updateConferenceButton() {
        CheckBox conferenceButton = (CheckBox) pageViews.get(1).findViewById(R.id.rb_conference_make_btn);
        if (callController.conference) {
            conferenceButton
                    .setButtonDrawable(R.drawable.calling_unconfrence_selector);
        } else {
            if (callManager.getCallCount() > 1) {
                conferenceButton
                        .setButtonDrawable(R.drawable.calling_confrence_selector);

            } else {
                conferenceButton
                        .setButtonDrawable(R.drawable.calling_button_add);

            }
        }
    }


    /**
     * Slides both bars out or in and moves the local preview window so it is not covered by the
     * top bar. controlsShown is flipped at the end of each call that reaches the animations.
     */
    private void toggleControls(View view) {
        View mControlBottomView = view
                .findViewById(R.id.avcall_bottombar);

        View mControlTopView = view
                .findViewById(R.id.avcall_topbar);

        topBarShow.setDuration(200);
        topBarHide.setDuration(200);
        bottomBarShow.setDuration(200);
        bottomBarHide.setDuration(200);
        bottomBarHide.setRepeatCount(0);
        bottomBarShow.setRepeatCount(0);

        // For a session without video, a visible top bar is left showing. The flag is set to false
        // and the method returns early, so audio calls keep their controls on every tap.
        if (callSession != null) {
            if (!callSession.videoEnabled) {
                if (mControlTopView.getVisibility() == View.VISIBLE) {
                    controlsShown = false;
                    return;
                }
            }
        }
        if (controlsShown) {
            mControlBottomView.startAnimation(bottomBarHide);
            mControlBottomView.setVisibility(View.INVISIBLE);
            mControlTopView.startAnimation(topBarHide);
            mControlTopView.setVisibility(View.INVISIBLE);
            if (localVideoView != null && localVideoParams != null) {
                // With the bars hidden, the preview moves to 5 px from the top of the screen.
                localVideoParams.y = 5;
                windowManager.updateViewLayout(localVideoView,
                        localVideoParams);
            }

        } else {
            mControlBottomView.startAnimation(bottomBarShow);
            mControlBottomView.setVisibility(View.VISIBLE);
            mControlTopView.startAnimation(topBarShow);
            mControlTopView.setVisibility(View.VISIBLE);
            if (localVideoView != null && localVideoParams != null) {
                // With the bars shown, the preview moves just below the top bar: a 120 px bar puts
                // it at y = 130. getHeight() is 0 if the bar has not been laid out yet.
                localVideoParams.y = mControlTopView.getHeight() + 10;

                windowManager.updateViewLayout(localVideoView,
                        localVideoParams);
            }
        }
        controlsShown = !controlsShown;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Declines the shown session. The call count is read after decline(); when at most one
            // call remains, any conference is destroyed and conferenceHeld is cleared.
            case R.id.avcall_hanup:
                if (callSession != null) {
                    callSession.decline();

                    if (callManager.getCallCount() <= 1) {
                        if (callController.conference) {
                            callController.sdk.destroyConference();

                            callController.conference = false;
                        }

                        callController.conferenceHeld = false;
                    }
                }
                break;
            case R.id.avcall_content:
                toggleControls(getView());
                break;
            // All twelve pad keys share one path; appendDtmfDigit turns the view id into its
            // character.
            case R.id.dtmf_number1:
            case R.id.dtmf_number2:
            case R.id.dtmf_number3:
            case R.id.dtmf_number4:
            case R.id.dtmf_number5:
            case R.id.dtmf_number6:
            case R.id.dtmf_number7:
            case R.id.dtmf_number8:
            case R.id.dtmf_number9:
            case R.id.dtmf_numberstar:
            case R.id.dtmf_number0:
            case R.id.dtmf_numbersharp:
                appendDtmfDigit(view.getId());
                break;
            // Posts message 686144 with the first call's session id, the same message onResume
            // uses to switch to another call. The id is truncated to int in the same way.
            case R.id.avcall_line_one: {

                final MainActivity activity = (MainActivity) getActivity();
                Message message = new Message();
                message.what = 686144;
                CallSession2 callSession = callManager.getCalls().items.get(0);
                message.arg1 = (int) callSession.sessionId;
                activity.callUiHelper.sendMessage(message);
            }

            break;
            // Uses the second call in the list; this row is visible only when RefreshRunnable has
            // seen at least two calls.
            case R.id.avcall_line_two: {
                final MainActivity activity = (MainActivity) getActivity();
                Message message = new Message();
                message.what = 686144;
                CallSession2 callSession = callManager.getCalls().items.get(1);
                message.arg1 = (int) callSession.sessionId;
                activity.callUiHelper.sendMessage(message);
            }
            break;

        }
    }

    /**
     * Handles the video selector. Position 0 sends video in landscape and position 1 in portrait,
     * each adding the preview window if the surface is detached. Position 2 stops sending, but
     * only while video is being sent. Every choice then refreshes the button and closes the popup.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        switch (i) {
            case 0:

                if (callSession != null) {
                    if (callSession.videoEnabled) {

                        callSession.engine.sdk.sendVideo(callSession.sessionId, true);
                        callSession.sendingVideo = true;

                        // The preview window is added only when the shared surface has no parent,
                        // so repeated choices do not add a second window.
                        if (localVideo.getParent() == null) {
                            showLocalVideoWindow();
                        }

                        // Items 0 and 1 differ only in the orientation flag passed to
                        // setLocalVideo; both turn local display on.
                        callController.sdk.displayLocalVideo(true);

                        AvCallFragment.isLandscape = true;
                        callController
                                .setLocalVideo(AvCallFragment.isLandscape);
                    }
                }
                break;
            case 1:
                if (callSession != null) {
                    if (callSession.videoEnabled) {

                        callSession.engine.sdk.sendVideo(callSession.sessionId, true);
                        callSession.sendingVideo = true;

                        callController.sdk.displayLocalVideo(true);
                        if (localVideo.getParent() == null) {
                            showLocalVideoWindow();
                        }

                        AvCallFragment.isLandscape = false;
                        callController
                                .setLocalVideo(AvCallFragment.isLandscape);
                    }
                }
                break;
            case 2:

                if (callSession != null) {
                    // Stopping also removes the preview window, so choosing 0 or 1 afterwards adds
                    // it again.
                    if (callSession.videoEnabled && callSession.sendingVideo) {

                        callSession.engine.sdk.sendVideo(callSession.sessionId, false);
                        callSession.sendingVideo = false;
                        callController.sdk.displayLocalVideo(false);
                        removeLocalVideoWindow();
                    }
                }
                break;
        }
        updateVideoButton();
        selectorPopup.popupWindow.dismiss();
    }

    /**
     * The surface's parent tells whether the window is present. The window is removed, the surface
     * is detached, and the field is cleared so showLocalVideoWindow can build a new window later.
     */
    private void removeLocalVideoWindow() {
        if (localVideo.getParent() != null) {
            windowManager.removeView(localVideoView);
            localVideoView.removeAllViews();
            localVideoView = null;
        }
    }

    /**
     * Page 0 shows the pager2 indicator and page 1 shows pager1; any other position keeps the
     * pager2 default. The indicator is looked up in the activity and skipped when it is not found.
     */
    @Override
    public void onPageSelected(int position) {
        int index = R.drawable.calling_button_pager2;

        switch (position) {
            case 0:
                index = R.drawable.calling_button_pager2;
                break;
            case 1:
                index = R.drawable.calling_button_pager1;
                break;
        }
        ImageView mImageView = (ImageView) getActivity().findViewById(R.id.avcall_pager_indicate);

        if (mImageView != null) {
            mImageView.setImageDrawable(getResources().getDrawable(index));
        }
    }

    /**
     * Runs on the timer's thread and only posts work: the UI update happens in RefreshRunnable on
     * the UI thread, and nothing is posted while no session exists.
     */
    final class RefreshTask extends TimerTask {

        @Override
        public final void run() {
            if (callSession != null)
                getActivity().runOnUiThread(
                        new RefreshRunnable(this));
        }
    }

    /**
     * Runs on the UI thread: line one shows the first call, line two the second one when there
     * are two. Each shows the party and, once connected, the time since the call connected.
     */
    final class RefreshRunnable implements Runnable {

        /**
         * The task argument is not kept.
         */
        RefreshRunnable(RefreshTask task) {
        }

        @Override
        public final void run() {
            // The raw list from the call manager; only its first two entries are drawn.
            List calls = callManager.getCalls().items;
            if (calls.size() > 0) {
                showLine((CallSession2) calls.get(0), lineOneUri, lineOneTime);
            }
            if (calls.size() > 1) {
                lineTwo.setVisibility(View.VISIBLE);
                showLine((CallSession2) calls.get(1), lineTwoUri, lineTwoTime);
            } else {
                lineTwo.setVisibility(View.GONE);
            }
        }

        private void showLine(CallSession2 call, TextView uri, TextView time) {
            // The contact name is shown when it is non-empty; otherwise the number is used.
            uri.setText(call.contactName != null && call.contactName.length() > 0 ? call.contactName : call.number);
            long connected = call.callInfo.inCallTime;
            // Elapsed time is shown only when state equals 6 and inCallTime is positive. Example:
            // 3725 s gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so it shows
            // 01:02:05. Hours do not wrap, so 90000 s shows 25:00:00.
            if (call.state == 6 && connected > 0) {
                long seconds = (System.currentTimeMillis() - connected) / 1000;
                time.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            } else {
                time.setText("");
            }
        }
    }

    /**
     * Serves the fixed list of pre-inflated page views. instantiateItem adds the view at child
     * index 0 and returns the view itself as the page key, so isViewFromObject only needs an
     * identity check.
     */
    public final class ViewPagerAdapter extends PagerAdapterBase {

        private AvCallFragment owner;
        private ArrayList views;

        public ViewPagerAdapter(List<View> views) {
            super();
            this.owner = AvCallFragment.this;
            // The cast requires the caller to pass an ArrayList; onCreateView passes pageViews.
            this.views = (ArrayList) views;
        }

        @Override
        public final void destroyItem(PagerView pager, int position) {
            pager.removeView((View) this.views.get(position));
        }

        @Override
        public final int getCount() {
            return this.views.size();
        }

        @Override
        public final Object instantiateItem(PagerView pager, int position) {
            pager.addView((View) this.views.get(position), 0);
            return this.views.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // sends the dtmf digit of the pressed button
    private void appendDtmfDigit(int id) {
        // Maps a pad key's id to its character; an unknown id keeps the '0' default. In a
        // conference, each non-null session in the call list gets the digit; otherwise only the
        // shown session does. The digit is appended to the pad's text view in both cases, even
        // when no session received it.
        int c = '0';
        switch (id) {
            case R.id.dtmf_number1:
                c = '1';
                break;
            case R.id.dtmf_number2:
                c = '2';
                break;
            case R.id.dtmf_number3:
                c = '3';
                break;
            case R.id.dtmf_number4:
                c = '4';
                break;
            case R.id.dtmf_number5:
                c = '5';
                break;
            case R.id.dtmf_number6:
                c = '6';
                break;
            case R.id.dtmf_number7:
                c = '7';
                break;
            case R.id.dtmf_number8:
                c = '8';
                break;
            case R.id.dtmf_number9:
                c = '9';
                break;
            case R.id.dtmf_numberstar:
                c = '*';
                break;
            case R.id.dtmf_number0:
                c = '0';
                break;
            case R.id.dtmf_numbersharp:
                c = '#';
                break;
        }

        if (callController.conference) {
            ArrayList<CallSession2> sessions = callManager.getCalls().items;
            // Each session in the list receives the same digit, using the same DTMF type and
            // back-tone flag.
            for (CallSession2 session : sessions) {
                if (session != null)
                    session.sendDigit(dtmfType, (char) c, dtmfBackTone);
            }

            // append the digit to the dtmf message view
            if (dtmfView != null) {
                dtmfView.append(String.valueOf((char) c));
            }

        } else {
            if (callSession != null)
                callSession.sendDigit(dtmfType, (char) c, dtmfBackTone);

            // append the digit to the dtmf message view
            if (dtmfView != null) {
                dtmfView.append(String.valueOf((char) c));
            }
        }
    }
}
