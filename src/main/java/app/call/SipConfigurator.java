/*
 * Copies stored app preferences into a PortSip SDK instance. attachContext must run first, because
 * it stores the AppContext and opens the private "setting" preferences that every getter and apply
 * step reads. applySdkSettings pushes the whole media and forwarding setup in one pass, clearing
 * the codec lists before adding back the enabled ones. onSettingChanged takes the resource id of a
 * changed preference and repeats only the SDK calls tied to that key. Preference keys come from
 * string resources, so a value is looked up by the resource's text, not by the numeric id.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;

import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import java.util.regex.Pattern;

public final class SipConfigurator extends BaseService implements SettingsStore
{
	private SharedPreferences preferences;
	private AppContext context;
	/**
	 * SDK handle given at construction and shared by every apply path below.
	 */
	private PortSipSdk sdk;

	public SipConfigurator(PortSipSdk portsipsdk)
	{
		sdk = portsipsdk;
	}

	@Override
	public final boolean attachContext(AppContext main)
	{
		context = main;
		// Until this runs, preferences is null and any getter or apply call throws
		// NullPointerException.
		preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return true;
	}

	@Override
	public final boolean detachContext()
	{
		// Only the context is cleared, so any method that resolves a key through it needs
		// attachContext again before use.
		context = null;
		return true;
	}

    @Override
    public final boolean getBooleanSetting(int id, boolean defval)
    {
        // The resource id is turned into the preference key text, and a null key falls back to the
        // default.
        String idstr = context.getResources().getString(id);
        if(idstr == null)
            return defval;
        return preferences.getBoolean(idstr, defval);
    }

    @Override
    public final int getIntSetting(int id, int defval)
    {
        String idstr = context.getResources().getString(id);
        if(idstr == null)
            return defval;
        // Integer settings are stored as strings, so the default is turned into text and parsed
        // back; for example, a stored "abc" throws NumberFormatException and defval is returned.
        String value = preferences.getString(idstr, String.valueOf(defval));
        try{
            return Integer.parseInt(value);
        }catch(NumberFormatException ex){
            return defval;
        }
    }

    @Override
    public final String getStringSetting(String idstr, String defval)
    {
        // Unlike the int and boolean getters, this takes the raw key text instead of a resource
        // id.
        return preferences.getString(idstr, defval);
    }

    @Override
    public final String getForwardCallTarget(String defVal) {
        String idstr = context.getResources().getString(R.string.prefrence_froward_callto);
        if(idstr == null)
            return defVal;

        return preferences.getString(idstr, defVal);
    }

    @Override
    public final void putStringSetting(String key, String value) {
        // commit writes to storage on the calling thread before returning.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

	@Override
	public final void applySdkSettings()
	{
		// The audio list is cleared first so that codecs switched off since the last call do not
		// stay registered.
		sdk.clearAudioCodec();

        // Audio ports run from the base to base+5000, and video starts two above that; with the
        // default base 10000, audio gets 10000–15000 and video gets 15002–20002.
        int rtpport_min = getIntSetting(R.string.prefrence_rtpport_range, 10000);
        int rtpport_max = rtpport_min + 5000;
		int videoport_min = rtpport_min + 5002;
        int videoport_max = videoport_min + 5000;

        sdk.setRtpPortRange(rtpport_min, rtpport_max, videoport_min, videoport_max);

        // Audio codecs by RTP payload type
        String idstr = context.getResources().getString(R.string.MEDIA_G729);
        // These first three audio keys count as enabled when unset, and all later audio keys count
        // as disabled; each key repeats the same null-or-stored test.
        if(idstr == null ? true : preferences.getBoolean(idstr, true))
            sdk.addAudioCodec(18);

        idstr = context.getResources().getString(R.string.MEDIA_PCMA);
        if(idstr == null ? true : preferences.getBoolean(idstr, true))
            sdk.addAudioCodec(8);

        idstr = context.getResources().getString(R.string.MEDIA_PCMU);
        if(idstr == null ? true : preferences.getBoolean(idstr, true))
            sdk.addAudioCodec(0);

        idstr = context.getResources().getString(R.string.MEDIA_GSM);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addAudioCodec(3);

        idstr = context.getResources().getString(R.string.MEDIA_G722);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addAudioCodec(9);
		
		idstr = context.getResources().getString(R.string.MEDIA_ILBC);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addAudioCodec(97);

        idstr = context.getResources().getString(R.string.MEDIA_AMR);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
			sdk.addAudioCodec(98);

        idstr = context.getResources().getString(R.string.MEDIA_AMRWB);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
			sdk.addAudioCodec(99);

        idstr = context.getResources().getString(R.string.MEDIA_SPEEX);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
			sdk.addAudioCodec(100);

		idstr = context.getResources().getString(R.string.MEDIA_OPUS);
		if(idstr == null ? false : preferences.getBoolean(idstr, false))
			sdk.addAudioCodec(105);

		idstr = context.getResources().getString(R.string.MEDIA_SPEEXWB);
		if(idstr == null ? false : preferences.getBoolean(idstr, false))
			sdk.addAudioCodec(102);

        // enableAEC, enableANS and enableAGC take an int flag, so each boolean becomes 1 or 0,
        // while enableVAD and enableCNG take the boolean directly.
        sdk.enableVAD(getBooleanSetting(R.string.prefrence_vad, false));
        sdk.enableAEC(getBooleanSetting(R.string.prefrence_aec, false) ? 1 : 0);
        sdk.enableCNG(getBooleanSetting(R.string.prefrence_cng, false));
        sdk.enableANS(getBooleanSetting(R.string.prefrence_noise_reduction, false) ? 1 : 0);
        sdk.enableAGC(getBooleanSetting(R.string.prefrence_agc, false) ? 1 : 0);
        sdk.setVideoNackStatus(true);
        // The video list is cleared the same way before the enabled video codecs are added back.
        sdk.clearVideoCodec();
        // Video codecs by RTP payload type
        idstr = context.getResources().getString(R.string.MEDIA_H263);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addVideoCodec(34);

        idstr = context.getResources().getString(R.string.MEDIA_H26398);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addVideoCodec(115);

        idstr = context.getResources().getString(R.string.MEDIA_H264);
        // This is the only video key that defaults to enabled, so with no stored choices exactly
        // one video codec is added.
        if(idstr == null ? true : preferences.getBoolean(idstr, true))
            sdk.addVideoCodec(125);

        idstr = context.getResources().getString(R.string.MEDIA_VP8);
        if(idstr == null ? false : preferences.getBoolean(idstr, false))
            sdk.addVideoCodec(120);

        // The defaults are bitrate 512 and frame rate 10, and -1 is passed as the first argument
        // both here and in onSettingChanged.
        int videoBitrate = getIntSetting(R.string.prefrence_video_bitrate, 512);
        sdk.setVideoBitrate(-1, videoBitrate);

        int videoFrameRate = getIntSetting(R.string.prefrence_video_fps, 10);
        sdk.setVideoFrameRate(-1, videoFrameRate);

        int videoWidth = 352;
        int videoHeight = 288;
        // The resolution index maps to a fixed size, and the default 2 gives 352x288; any index
        // outside 1–7, such as 0 or 9, matches no case and keeps the 352x288 starting values.
        int resolution = getIntSetting(R.string.prefrence_video_resolution, 2);
        switch (resolution){
            case 1:
                videoWidth = 176;
                videoHeight = 144;
                break;
            case 2:
                videoWidth = 352;
                videoHeight = 288;
                break;
            case 3:
                videoWidth = 640;
                videoHeight = 480;
                break;
            case 4:
                videoWidth = 800;
                videoHeight = 600;
                break;
            case 5:
                videoWidth = 1024;
                videoHeight = 768;
                break;
            case 6:
                videoWidth = 1280;
                videoHeight = 720;
                break;
            case 7:
                videoWidth = 320;
                videoHeight = 240;
                break;
        }
        sdk.setVideoResolution(videoWidth, videoHeight);

        // forwardTo stays null when forwarding is off and becomes "" when it is on but the target
        // key is missing, so both cases reach disableCallForward; with forwarding on and target
        // "200", forwarding is enabled to "200".
        String forwardTo = null;

        idstr = context.getResources().getString(R.string.prefrence_froward_call);
        if(idstr == null ? false : preferences.getBoolean(idstr, false)) {

            forwardTo = "";
            idstr = context.getResources().getString(R.string.prefrence_froward_callto);
            if (idstr != null)
                forwardTo = preferences.getString(idstr, "");
        }

        if(forwardTo == null || "".equals(forwardTo))
            sdk.disableCallForward();
        else {
            // Here forwarding is always enabled with redirect set to false, and the target is not
            // pattern-checked.
            boolean redirect = false;
            sdk.enableCallForward(redirect, forwardTo);
        }
	}
	
	@Override
	public final void onSettingChanged(int id)
	{
		// Each case refreshes only the SDK state tied to the changed key; prefrence_allowcall and
		// any id not listed change nothing.
		switch(id)
        {
		case R.string.prefrence_allowcall:
			break;
		case R.string.prefrence_vad:
			{
                String idstr = context.getResources().getString(id);
				// The stored value is read directly instead of through getBooleanSetting, with the
				// same false default used in applySdkSettings.
				sdk.enableVAD(idstr == null ? false : preferences.getBoolean(idstr, false));
			}
			break;
		case R.string.prefrence_aec:
			{
                String idstr = context.getResources().getString(id);
                sdk.enableAEC((idstr == null ? false : preferences.getBoolean(idstr, false)) ? 1 : 0);
			}
            break;
		case R.string.prefrence_cng:
			{
                String idstr = context.getResources().getString(id);
                sdk.enableCNG(idstr == null ? false : preferences.getBoolean(idstr, false));
			}
            break;
		case R.string.prefrence_noise_reduction:
			{
                String idstr = context.getResources().getString(id);
                sdk.enableANS((idstr == null ? false : preferences.getBoolean(idstr, false)) ? 1 : 0);
			}
            break;
		case R.string.prefrence_agc:
			{
                String idstr = context.getResources().getString(id);
                sdk.enableAGC((idstr == null ? false : preferences.getBoolean(idstr, false)) ? 1 : 0);
			}
            break;
		case R.string.prefrence_video_bitrate:
            // These use the same defaults as applySdkSettings, so both paths agree when the key is
            // unset.
            sdk.setVideoBitrate(-1, getIntSetting(R.string.prefrence_video_bitrate, 512));
            break;
		case R.string.prefrence_video_fps:
            sdk.setVideoFrameRate(-1, getIntSetting(R.string.prefrence_video_fps, 10));
            break;
        // This repeats the index-to-size table in applySdkSettings, and the two must be edited
        // together to stay consistent.
        case R.string.prefrence_video_resolution:
            {
                int videoWidth = 352;
                int videoHeight = 288;
                int resolution = getIntSetting(R.string.prefrence_video_resolution, 2);
                switch (resolution){
                    case 1:
                        videoWidth = 176;
                        videoHeight = 144;
                        break;
                    case 2:
                        videoWidth = 352;
                        videoHeight = 288;
                        break;
                    case 3:
                        videoWidth = 640;
                        videoHeight = 480;
                        break;
                    case 4:
                        videoWidth = 800;
                        videoHeight = 600;
                        break;
                    case 5:
                        videoWidth = 1024;
                        videoHeight = 768;
                        break;
                    case 6:
                        videoWidth = 1280;
                        videoHeight = 720;
                        break;
                    case 7:
                        videoWidth = 320;
                        videoHeight = 240;
                        break;
                }
                sdk.setVideoResolution(videoWidth, videoHeight);
            }
            break;
        // Either forwarding key re-reads both values, because forwarding depends on the switch and
        // the target together.
        case R.string.prefrence_froward_call:
		case R.string.prefrence_froward_callto:
            {
                String froward_call = context.getResources().getString(R.string.prefrence_froward_call);
                Boolean froward_calls = froward_call == null ? false : preferences.getBoolean(froward_call, false);

                String forward_callto = context.getResources().getString(R.string.prefrence_froward_callto);
                String forward_callto_target = forward_callto == null ? "" : preferences.getString(forward_callto, "");

                // Forwarding is turned off when the switch is off or the target is empty.
                if(!froward_calls || (forward_callto_target == null || "".equals(forward_callto_target))){
                    sdk.disableCallForward();

                }
                else
                {
                    boolean redirect = false;

                    if (forward_callto_target != null && (Pattern.matches("(^(sip+(s)?+:))?(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", forward_callto_target) ||
                            Pattern.matches("(^(sip+(s)?+:))?(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*", forward_callto_target)))
                        sdk.enableCallForward(redirect, forward_callto_target);
                    else
                        sdk.disableCallForward();
                }
            }
            break;
        // A DTMF type change re-applies every setting through applySdkSettings, which includes
        // clearing and re-adding the codecs.
        case R.string.prefrence_dtmf_type:
            this.applySdkSettings();
            break;
        case R.string.prefrence_rtpport_range:
            {
                // This uses the same port arithmetic as applySdkSettings; for example, base 20000
                // gives audio 20000–25000 and video 25002–30002.
                int rtpport_min = getIntSetting(R.string.prefrence_rtpport_range, 10000);
                int rtpport_max = rtpport_min + 5000;
                int videoport_min = rtpport_min + 5002;
                int videoport_max = videoport_min + 5000;

                sdk.setRtpPortRange(rtpport_min, rtpport_max, videoport_min, videoport_max);
            }
            break;
        case R.string.prefrence_srtp:
            // The policy is read as an int with default 0 and passed through as is;
            // applySdkSettings never sets it, so within this class it is applied only when this
            // key changes.
            sdk.setSrtpPolicy(getIntSetting(R.string.prefrence_srtp, 0));
            break;
		}
	}
}
