package app.call;

import com.portsip.PortSipSdk;

/**
 * Holds the SDK and the flags shared by all calls: conference, loudspeaker, mute and the camera
 * orientation.
 */
public class CallController {
	public final PortSipSdk sdk;

	public boolean conference;
	public boolean conferenceHeld;
	public boolean loudspeaker;
	public boolean muted;
	public boolean landscape;

	public CallController(PortSipSdk sdk) {
		this.sdk = sdk;
	}

	/**
	 * Landscape pairs orientation 270 with device id 1, portrait 90 with device id 0.
	 */
	public void setLocalVideo(boolean landscape) {
		this.landscape = landscape;
		if (landscape) {
			sdk.setVideoOrientation(270);
			sdk.setVideoDeviceId(1);
		} else {
			sdk.setVideoOrientation(90);
			sdk.setVideoDeviceId(0);
		}
	}
}
