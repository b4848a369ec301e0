/*
 * Stand-in for Google Play licensing's Obfuscator (the licence server is part of Google Play, which
 * isn't here): what ServerManagedPolicy would store its answers with.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
