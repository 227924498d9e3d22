// Stand-in for androidx.fragment.app.FragmentActivity (not served by the registries here): only the
// members this app calls. Fragments live in the platform FragmentManager (see Fragment.Host), which
// already forwards the lifecycle, the options menu and activity results to them.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: their hosts would come back without a Fragment.
        if (savedInstanceState != null)
            savedInstanceState.remove("android:fragments");
        super.onCreate(savedInstanceState);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
