// Stand-in for androidx.recyclerview.widget.DividerItemDecoration (not served by the registries here):
// only its orientation constant, which the app passes on as a number.
package androidx.recyclerview.widget;

public class DividerItemDecoration {
    public static final int VERTICAL = RecyclerView.VERTICAL;
}
