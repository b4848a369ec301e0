/*
 * Stand-in for Google Play licensing's LicenseCheckerCallback (the licence server is part of
 * Google Play, which isn't here): told the outcome of LicenseChecker.checkAccess.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
