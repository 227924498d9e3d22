// Stand-in for com.android.billingclient.api.SkuDetails (not served by the registries here): only the
// members this app calls. The app has no billing client here, so it never loads any product and
// nothing is ever purchased: no SkuDetails is ever made.
package com.android.billingclient.api;

public class SkuDetails {
    public String getSku() { return ""; }
    public String getPrice() { return ""; }
}
