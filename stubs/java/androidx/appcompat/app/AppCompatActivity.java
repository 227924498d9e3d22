// Stand-in for androidx.appcompat.app.AppCompatActivity (not served by the registries here): only
// the members this app calls; the action bar is the platform one of the activity's theme.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
