// Stand-in for androidx.fragment.app.Fragment (not served by the registries here): only the members
// this app calls. A plain class hosted by a platform android.app.Fragment (Host), which the
// activity's platform FragmentManager drives: it adds the view to the container, forwards the
// lifecycle, the options menu and the results of startActivityForResult. (The platform
// Fragment.getActivity() is final and the app needs a FragmentActivity back.)
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final Host host = new Host();
    private FragmentActivity activity;

    public Fragment() {
        host.fragment = this;
    }

    /** The hosting activity while attached, else null. */
    public final FragmentActivity getActivity() { return activity; }
    public Context getContext() { return activity; }
    public void setHasOptionsMenu(boolean hasMenu) { host.setHasOptionsMenu(hasMenu); }
    public void startActivityForResult(Intent intent, int requestCode) { host.startActivityForResult(intent, requestCode); }

    public void onAttach(Context context) { onAttach((Activity) context); }
    public void onAttach(Activity activity) {}
    public void onCreate(Bundle savedInstanceState) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroyView() {}
    public void onDestroy() {}
    public void onDetach() {}
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
    public void onPrepareOptionsMenu(Menu menu) {}
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** The platform fragment that carries a Fragment in the activity. */
    public static final class Host extends android.app.Fragment {
        Fragment fragment;

        @Override public void onAttach(Context context) {
            super.onAttach(context);
            fragment.activity = (FragmentActivity) context;
            fragment.onAttach(context);
        }
        @Override public void onCreate(Bundle b) { super.onCreate(b); fragment.onCreate(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return fragment.onCreateView(i, c, b); }
        @Override public void onStart() { super.onStart(); fragment.onStart(); }
        @Override public void onResume() { super.onResume(); fragment.onResume(); }
        @Override public void onPause() { super.onPause(); fragment.onPause(); }
        @Override public void onDestroyView() { super.onDestroyView(); fragment.onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); fragment.onDestroy(); }
        @Override public void onDetach() {
            super.onDetach();
            fragment.onDetach();
            fragment.activity = null;
        }
        @Override public void onCreateOptionsMenu(Menu m, MenuInflater i) { fragment.onCreateOptionsMenu(m, i); }
        @Override public void onPrepareOptionsMenu(Menu m) { fragment.onPrepareOptionsMenu(m); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return fragment.onOptionsItemSelected(item); }
        @Override public void onActivityResult(int req, int res, Intent data) { fragment.onActivityResult(req, res, data); }
    }
}
