// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (not served by the registries here):
// only the members this app calls; RecyclerView itself lays its rows out vertically.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {}
}
