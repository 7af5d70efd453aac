/*
 * Stand-in for the MSA OAID device service's library loader (com.bun.miitmdid). Not part of the
 * SDK's jar: the game bundles the real library.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
