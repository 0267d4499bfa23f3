package com.brinefen.sdk;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.YoFiViewBuilder;
import com.brinefen.sdk.interfaces.ISDKApi;
import com.brinefen.sdk.interfaces.IViewBuilder;

/**
 * Entry point for the game: getSDK() gives the one SDK object, getViewBuilder() the builder the
 * container activities ask for their screens.
 */
public class SDKLoader {
    private static SDKLoader loader;
    private IViewBuilder viewBuilder;

    public static synchronized SDKLoader instance() {
        if (loader == null) {
            loader = new SDKLoader();
        }
        return loader;
    }

    public synchronized ISDKApi getSDK() {
        if (YoFiSdkImp.instance() == null) {
            new YoFiSdkImp();
        }
        return YoFiSdkImp.instance();
    }

    public synchronized IViewBuilder getViewBuilder() {
        if (viewBuilder == null) {
            viewBuilder = new YoFiViewBuilder();
        }
        return viewBuilder;
    }
}
