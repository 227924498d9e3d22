package app.util;

/** Called when an asynchronous check succeeds. */
public interface SuccessCallback {
    void onSuccess();
}
