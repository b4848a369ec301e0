/*
 * Stand-in for Google Play licensing's Policy (the licence server is part of Google Play, which
 * isn't here): the reasons handed to LicenseCheckerCallback.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
