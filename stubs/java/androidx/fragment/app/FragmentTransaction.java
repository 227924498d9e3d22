// Stand-in for androidx.fragment.app.FragmentTransaction (not served by the registries here): only
// the members this app calls. commit() runs the transaction at once (and, like
// commitAllowingStateLoss, also after the activity saved its state).
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentManager manager;
    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentManager manager) {
        this.manager = manager;
        // In order: a replaced fragment is gone (view destroyed, detached) before the new one attaches its view.
        this.platform = manager.beginTransaction().setReorderingAllowed(false);
    }

    /** Removes the fragments in that container and adds this one, its view inside the container. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment.host);
        return this;
    }

    public int commit() {
        int id = platform.commitAllowingStateLoss();
        manager.executePendingTransactions();
        return id;
    }
}
