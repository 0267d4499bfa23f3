/*
 * Receives the promotional package names that initialization reports back.
 */
package com.brinefen.sdk;

import java.util.ArrayList;

public interface SDKInitCallback {
    void onPromotionalPackages(ArrayList<String> packages);
}
