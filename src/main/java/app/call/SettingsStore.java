package app.call;

/**
 * The app's settings (the "setting" preferences) and their transfer to the SIP SDK.
 */
public interface SettingsStore
{
	boolean attachContext(AppContext context);

	boolean detachContext();

	boolean getBooleanSetting(int id, boolean defval);

	int getIntSetting(int id, int defval);

	String getStringSetting(String key, String defval);

	String getForwardCallTarget(String defval);

	void putStringSetting(String key, String value);

	void applySdkSettings();

	void onSettingChanged(int id);
}
