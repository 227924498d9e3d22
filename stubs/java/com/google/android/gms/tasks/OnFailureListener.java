// Stand-in for com.google.android.gms.tasks.OnFailureListener (not served by the registries here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
