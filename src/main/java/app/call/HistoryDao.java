/*
 * Deletes call-history rows by entry id and builds the country picker list from a raw text
 * resource. loadCountries turns each tab-separated line into a CountryItem. Its display name and
 * flag bitmap are found by resource name at run time, so every listed code needs a matching string
 * resource and raw resource.
 */
package app.call;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.voipmost.kkmeet.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class HistoryDao {
    /**
     * Kind of history entry by mode - 1 (see CallHistoryProvider.load): 0 skip, 1 SMS, 2 IM,
     * 3 and 4 video call, 5 audio call.
     */
    static final int[] mediaTypeMap = {0, 5, 3, 4, 1, 2, 0};

    private String tableName;
    public AppContext context;

    public HistoryDao(AppContext context) {
        tableName = "history";
        this.context = context;
    }

    public HistoryDao() {
    }

    public final void deleteHistory(CallEntry callEntry) {
        DatabaseSession session = new DatabaseSession();
        session.open(context);
        String strFilter = "id" + " = '" + (long) callEntry.id + "'";
        session.database.delete("history", strFilter, null);
        session.database.close();
        session.helper.close();
    }

    public static ArrayList loadCountries(FormViews formViews) {
        ArrayList arrayList = new ArrayList();
        Resources resources = formViews.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.countries);
        String package_name = formViews.getPackageName();
        StringBuffer stringBuffer = new StringBuffer();
        byte buffer[] = new byte[4096];
        try {
            int count;
            // Reads the whole resource in 4096-byte chunks; a read error is printed, and parsing
            // continues with whatever was read so far.
            while ((count = inputStream.read(buffer)) != -1) {
                stringBuffer.append(new String(buffer, 0, count));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Lines must end with \r\n and hold exactly a code and a dial code separated by one tab;
        // other lines, such as blank ones, are skipped. Example: "FR\t33" gives code FR, a name
        // from countryname_fr, dial code 33 and a flag from raw resource fr.
        String countries[] = stringBuffer.toString().split("\r\n");
        for (String country : countries) {
            String country_code_dial[] = country.split("\t");
            if (country_code_dial.length == 2) {
                CountryItem countryItem = new CountryItem();
                countryItem.code = country_code_dial[0];
                countryItem.name = resources.getString(resources.getIdentifier("countryname_" + countryItem.code.toLowerCase(), "string", package_name));
                countryItem.dialCode = country_code_dial[1];
                // "do" is a reserved word and cannot be a resource name, so that flag is stored as "dod"
                countryItem.flag = BitmapFactory.decodeResource(resources, "DO".equals(countryItem.code) ? resources.getIdentifier("dod", "raw", package_name) : resources.getIdentifier(countryItem.code.toLowerCase(), "raw", package_name));
                arrayList.add(countryItem);
            }

        }
        return arrayList;
    }
}
