// Stand-in for androidx.recyclerview.widget.DividerItemDecoration (not served by the registries
// here): only the member this app reads, the orientation constant.
package androidx.recyclerview.widget;

import android.widget.LinearLayout;

public class DividerItemDecoration {
    public static final int VERTICAL = LinearLayout.VERTICAL;
}
