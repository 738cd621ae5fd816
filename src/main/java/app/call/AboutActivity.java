/*
 * Shows the About screen: a title, then a line with the app name followed by the installed version
 * name read from the package manager. The activity adds itself to app.activities on create and
 * removes itself on destroy, so those two calls must stay paired.
 */
package app.call;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.voipmost.kkmeet.R;

public class AboutActivity extends BaseActivity {
    private PackageManager packageManager;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView textView = (TextView) findViewById(R.id.titlename);
        textView.setText(R.string.about_title);
        app.activities.add(this);
        packageManager = getApplication().getPackageManager();
        packageName = getApplication().getPackageName();
        TextView versionView = (TextView) findViewById(R.id.tx_version);
        // Fallback shown as "<app name> 0.0" when the package lookup throws NameNotFoundException,
        // which is swallowed.
        String version = "0.0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String app_name = getString(R.string.app_name);
        versionView.setText(app_name + " " + version);
    }

    @Override
    protected void onDestroy() {
        app.activities.remove(this);
        super.onDestroy();
    }
}
