/*
 * Stand-in for Google Play licensing's AESObfuscator (the licence server is part of Google Play,
 * which isn't here): takes the salt, package name and device id and makes no key from them.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
