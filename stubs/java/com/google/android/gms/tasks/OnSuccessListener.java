// Stand-in for com.google.android.gms.tasks.OnSuccessListener (not served by the registries here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
