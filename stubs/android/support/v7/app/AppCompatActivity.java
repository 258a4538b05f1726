/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: only the
 * custom non-configuration instance hook that this app overrides, on the platform's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object kept across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
