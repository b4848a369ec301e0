/*
 * Stand-in for Google Play licensing's ServerManagedPolicy (the licence server is part of Google
 * Play, which isn't here): keeps no licence answer, so nothing it holds lets a check pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
