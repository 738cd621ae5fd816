package app.call;

import android.graphics.Bitmap;

/**
 * One line of raw/countries: ISO code, country name, dial code and flag (null when missing).
 */
public class CountryItem {
	public String code;
	public String name;
	public String dialCode;
	public Bitmap flag;
}
