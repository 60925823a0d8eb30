package com.mibedor.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Static holder of per-store verification keys; lookups by store name return null for unregistered
 * stores.
 */
public final class IabConfiguration {
    public final static String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    // Store name mapped to the public key used to verify its purchases
    public static Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();

    static {
        // Registers the Google Play key under the "com.google.play" store name.
        STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);
    }
}
