/*
 * Exercises the in-call screen, the AvCallFragment that MainActivity shows in R.id.content,
 * against real SIP calls to Peer users. dial() places a call through the call manager and waits
 * until the peer has answered, and screen() flushes pending fragment transactions before returning
 * the shown fragment. Button effects are checked in two places: in what the peer reports and in
 * the SDK's per-session fields (held, mutedOutgoingAudio, recordFile, rtpDtmf, sendingVideo), plus
 * the SDK-wide fields for conference, loudspeaker and video. The tests cover hold, DTMF and
 * hang-up logging; two lines with switching, proximity, per-call mute and record, and conferences;
 * and speaker, video mode, recording path, add-call and transfer.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.ui.MainActivity;
import com.ellazo.ui.PortTabActivity;
import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Job 8: a call controlled from MainActivity's AvCallFragment. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	/**
	 * The keys in screen order; clicking them all gives "123456789*0#".
	 */
	private static final int[] PAD = { R.id.dtmf_number1, R.id.dtmf_number2, R.id.dtmf_number3, R.id.dtmf_number4,
			R.id.dtmf_number5, R.id.dtmf_number6, R.id.dtmf_number7, R.id.dtmf_number8, R.id.dtmf_number9,
			R.id.dtmf_numberstar, R.id.dtmf_number0, R.id.dtmf_numbersharp };

	@After
	public void tearDown() {
		// Each test closes its own peers in a finally block; this only destroys the service.
		Host.stopService();
	}

	@Test
	public void callHeldDialledAndHungUpFromCallScreen() throws Exception {
		SipEngine engine = Host.login("ctl1");
		// Stored in the config before the call is dialled, so the key press below reaches the peer
		// as a "dtmf" message.
		engine.sipConfig.putStringSetting("prefrence_dtmf_type", "1"); // SIP INFO
		Peer peer = new Peer("ctl2");
		try {
			CallSession2 call = dial(engine, peer, false);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			View screen = screen(main).getView();

			// Each click toggles the hold state, which the peer reports as true and then false.
			screen.findViewById(R.id.rb_hold_unhold_btn).performClick();
			assertEquals("hold true", peer.expect("hold"));
			screen.findViewById(R.id.rb_hold_unhold_btn).performClick();
			assertEquals("hold false", peer.expect("hold"));

			View pad = openPad(screen);
			pad.findViewById(R.id.dtmf_number5).performClick();
			assertEquals("dtmf 5", peer.expect("dtmf"));
			// The pad also echoes the pressed digits in its message field.
			assertEquals("5", ((TextView) pad.findViewById(R.id.dtmfmessage)).getText().toString());

			int logged = engine.history.getItems().size();
			screen.findViewById(R.id.avcall_hanup).performClick();
			peer.expect("closed");
			Host.waitFor(main::isFinishing, 5000);
			assertEquals(logged + 1, engine.history.getItems().size());
			// Hanging up logs exactly one entry, newest first, and that entry is the call's own
			// CallInfo object.
			assertSame(call.callInfo, engine.history.getItems().get(0));
			assertEquals(0, engine.callManager.getCallCount());
		} finally {
			peer.close();
		}
	}

	@Test
	public void twoCallsLinesConferenceAndProximity() throws Exception {
		SipEngine engine = Host.login("ctl5");
		PortSipSdk sdk = engine.sdk;
		Peer a = new Peer("ctl6");
		Peer b = new Peer("ctl7");
		try {
			CallSession2 one = dial(engine, a, false);
			CallSession2 two = dial(engine, b, false);
			SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
			// The sensor is added before MainActivity is built so that the activity can find it
			// during setup.
			Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
			shadowOf(sensors).addSensor(proximity);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertSame(one, screen(main).callSession);

			// proximity: near shows the dial pad fragment, far the call screen again
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
			Host.waitFor(() -> current(main) instanceof DialpadFragment, 5000);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 8f }).build());
			Host.waitFor(() -> current(main) instanceof AvCallFragment, 5000);

			// line rows show both parties and the time; line two switches to its call, holding line one
			AvCallFragment shown = screen(main);
			// Line two's row fills in after the screen shows, so the test polls for it.
			Host.waitFor(() -> "ctl7".contentEquals(shown.lineTwoUri.getText())
					&& shown.lineTwo.getVisibility() == View.VISIBLE, 5000);
			assertEquals("ctl6", shown.lineOneUri.getText().toString());
			assertTrue(shown.lineOneTime.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
			// Switching to line two makes its call the shown one and puts line one on hold, which
			// peer a reports.
			shown.getView().findViewById(R.id.avcall_line_two).performClick();
			Host.waitFor(() -> screen(main).callSession == two, 5000);
			assertEquals("hold true", a.expect("hold"));
			assertTrue(sdk.sessions.get(one.sessionId).held);
			assertFalse(sdk.sessions.get(two.sessionId).held);

			// mute and record reach only the shown call and stay with it
			View screen = screen(main).getView();
			screen.findViewById(R.id.rb_mic_on_off).performClick();
			screen.findViewById(R.id.rb_record_on_off).performClick();
			assertTrue(sdk.sessions.get(two.sessionId).mutedOutgoingAudio);
			assertNotNull(sdk.sessions.get(two.sessionId).recordFile);
			assertFalse(sdk.sessions.get(one.sessionId).mutedOutgoingAudio);
			assertNull(sdk.sessions.get(one.sessionId).recordFile);
			// Mute and record were turned on for call two only, so the checkboxes return unchecked
			// when call one is shown again.
			screen.findViewById(R.id.avcall_line_one).performClick();
			Host.waitFor(() -> screen(main).callSession == one, 5000);
			assertTrue(sdk.sessions.get(two.sessionId).held);
			assertFalse(sdk.sessions.get(one.sessionId).held);
			screen = screen(main).getView();
			assertFalse(((CheckBox) screen.findViewById(R.id.rb_mic_on_off)).isChecked());
			assertFalse(((CheckBox) screen.findViewById(R.id.rb_record_on_off)).isChecked());

			// conference (686145): both joined and resumed, recording stopped
			screen.findViewById(R.id.rb_conference_make_btn).performClick();
			Host.waitFor(() -> engine.callController.conference, 5000);
			assertEquals("hold false", b.expect("hold"));
			for (CallSession2 call : List.of(one, two)) {
				PortSipSdk.Session s = sdk.sessions.get(call.sessionId);
				assertTrue(sdk.conference && s.inConference && !s.held);
				assertNull(s.recordFile);
			}
			// mute, DTMF (RFC 2833 by default: 0-9 * # as 0-9 10 11) and hold reach every call
			screen = screen(main).getView();
			// Mute is set before the pad opens, and hold is set after the digits are sent; each
			// action must reach both calls in the conference.
			screen.findViewById(R.id.rb_mic_on_off).performClick();
			View pad = openPad(screen);
			for (int key : PAD) {
				pad.findViewById(key).performClick();
			}
			assertEquals("123456789*0#", ((TextView) pad.findViewById(R.id.dtmfmessage)).getText().toString());
			screen.findViewById(R.id.rb_hold_unhold_btn).performClick();
			assertTrue(engine.callController.conferenceHeld);
			for (CallSession2 call : List.of(one, two)) {
				PortSipSdk.Session s = sdk.sessions.get(call.sessionId);
				assertTrue(s.mutedOutgoingAudio && s.held);
				// The order follows PAD: 1 to 9, then * as 10, 0, and # as 11.
				assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11), s.rtpDtmf);
			}

			// end the conference (686146): the shown call resumes, the other stays held
			screen.findViewById(R.id.rb_conference_make_btn).performClick();
			Host.waitFor(() -> !engine.callController.conference, 5000);
			assertFalse(sdk.conference || engine.callController.conferenceHeld);
			assertFalse(sdk.sessions.get(one.sessionId).inConference || sdk.sessions.get(one.sessionId).held);
			assertTrue(sdk.sessions.get(two.sessionId).held);

			// hanging up one of two calls in a new conference ends it; the other call keeps the screen
			screen(main).getView().findViewById(R.id.rb_conference_make_btn).performClick();
			Host.waitFor(() -> engine.callController.conference, 5000);
			int logged = engine.history.getItems().size();
			// Hangs up call one, which is shown, ending the new conference; call two takes the
			// screen, unheld, and keeps the mute set during the earlier conference.
			screen(main).getView().findViewById(R.id.avcall_hanup).performClick();
			a.expect("closed");
			Host.waitFor(() -> screen(main).callSession == two, 5000);
			assertFalse(main.isFinishing() || engine.callController.conference || sdk.conference);
			assertFalse(sdk.sessions.get(two.sessionId).held);
			assertTrue(((CheckBox) screen(main).getView().findViewById(R.id.rb_mic_on_off)).isChecked());

			// the last call ends from the far side after a repeated state 7: written once, screen closes
			two.setState(7, "closed");
			b.sdk.hangUp(b.session);
			Host.waitFor(() -> engine.callManager.getCallCount() == 0 && main.isFinishing(), 10000);
			assertEquals(logged + 2, engine.history.getItems().size());
			// The newest entry must be call two's own CallInfo object.
			assertSame(two.callInfo, engine.history.getItems().get(0));
		} finally {
			a.close();
			b.close();
		}
	}

	@Test
	public void speakerVideoRecordAddCallAndTransfer() throws Exception {
		SipEngine engine = Host.login("ctlx1");
		PortSipSdk sdk = engine.sdk;
		Peer peer = new Peer("ctlx2");
		try {
			CallSession2 call = dial(engine, peer, true);
			PortSipSdk.Session s = sdk.sessions.get(call.sessionId);
			ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = first.get();
			View screen = screen(main).getView();

			// the local preview's right edge meets the screen's
			View preview = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews().stream()
					.filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
					.findFirst().get();
			WindowManager.LayoutParams at = (WindowManager.LayoutParams) preview.getLayoutParams();
			// The window's x plus its width must equal the display width.
			assertEquals(main.getWindowManager().getDefaultDisplay().getWidth(), at.x + at.width);

			// speaker: an outgoing call starts without it; the button turns it on and off
			assertFalse(sdk.loudspeaker || call.loudspeaker);
			screen.findViewById(R.id.rb_speaker_on_off).performClick();
			// Each click must change both the SDK's loudspeaker flag and the call's own flag.
			assertTrue(sdk.loudspeaker && call.loudspeaker);
			screen.findViewById(R.id.rb_speaker_on_off).performClick();
			assertFalse(sdk.loudspeaker || call.loudspeaker);

			// video selector: 2 stops sending, 0 sends landscape (270, camera 1), 1 portrait (90, camera 0)
			assertTrue(call.videoEnabled && s.sendingVideo);
			pickVideo(screen, 2);
			assertFalse(s.sendingVideo || call.sendingVideo);
			pickVideo(screen, 0);
			// Both the session and the call record that video is being sent, and the controller
			// records the orientation.
			assertTrue(s.sendingVideo && call.sendingVideo && engine.callController.landscape);
			assertEquals(List.of(270, 1), List.of(sdk.videoOrientation, sdk.videoDeviceId));
			pickVideo(screen, 1);
			assertTrue(s.sendingVideo && !engine.callController.landscape);
			assertEquals(List.of(90, 0), List.of(sdk.videoOrientation, sdk.videoDeviceId));

			// record: nothing without a storage folder; with one, into its "record" folder
			View record = screen.findViewById(R.id.rb_record_on_off);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
			// With no storage mounted the click leaves recording off and sets no file.
			record.performClick();
			assertFalse(call.recordingOn);
			assertNull(s.recordFile);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			record.performClick();
			// After the failed attempt, two clicks are needed before recording is on, and a third
			// click stops it and clears the file.
			record.performClick();
			assertTrue(call.recordingOn);
			// The file path is the app's "record" external files folder followed by "/record".
			assertEquals(main.getExternalFilesDir("record").getAbsolutePath() + "/record", s.recordFile);
			record.performClick();
			assertFalse(call.recordingOn);
			assertNull(s.recordFile);

			// add-call (the conference button with one call) enables calls and opens the tabs
			screen.findViewById(R.id.rb_conference_make_btn).performClick();
			assertTrue(engine.callManager.isEnabled() && main.isFinishing());
			assertEquals(PortTabActivity.class.getName(),
					shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

			// transfer sets the current call, disables further calls and opens the tabs
			first.pause().stop().destroy();
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			screen(main).getView().findViewById(R.id.rb_transfer_btn).performClick();
			assertSame(call, engine.callManager.getActiveCall());
			assertTrue(!engine.callManager.isEnabled() && main.isFinishing());
			assertEquals(PortTabActivity.class.getName(),
					shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			peer.close();
		}
	}

	/** The app dials the peer (as the dial pad does) and the peer answers. */
	private static CallSession2 dial(SipEngine engine, Peer peer, boolean video) throws Exception {
		// The last argument is 2 for a video call and 1 for an audio call; answerCall must return
		// 0 before the state is polled.
		CallSession2 call = engine.callManager.dialOutgoing(engine.callController, peer.user, peer.user, video ? 2 : 1);
		peer.expect("incoming");
		assertEquals(0, peer.sdk.answerCall(peer.session, video));
		Host.waitFor(() -> call.state == 6, 10000);
		return call;
	}

	private static Fragment current(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.content);
	}

	private static AvCallFragment screen(MainActivity main) {
		// Applies any queued fragment change, such as a line switch, so that the fragment returned
		// is the one on screen.
		main.getFragmentManager().executePendingTransactions();
		return (AvCallFragment) current(main);
	}

	/** Opens the video selector and picks the given item of R.array.video_selector. */
	private static void pickVideo(View screen, int item) {
		screen.findViewById(R.id.rb_audio_video_btn).performClick();
		// The selector is the content of the latest popup window; the item's position is passed as
		// its id as well.
		ListView list = shadowOf(Host.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.avcall_video_selector);
		list.performItemClick(null, item, item);
	}

	private static View openPad(View screen) {
		screen.findViewById(R.id.rb_dialpad_on_off).performClick();
		// Returns the popup that the dial pad button opened.
		return shadowOf(Host.app()).getLatestPopupWindow().getContentView();
	}
}
