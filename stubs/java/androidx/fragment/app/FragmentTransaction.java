// Stand-in for androidx.fragment.app.FragmentTransaction (not served by the registries here): only
// the members this app calls. commit() runs the transaction at once (and, like
// commitAllowingStateLoss, also after the activity saved its state).
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentManager manager;
    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentManager manager) {
        this.manager = manager;
        this.platform = manager.beginTransaction();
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
