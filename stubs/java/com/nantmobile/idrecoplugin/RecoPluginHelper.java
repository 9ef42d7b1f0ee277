package com.nantmobile.idrecoplugin;

import android.content.Context;

/**
 * Stand-in for the native recognition plug-in's Java helper (not served by any registry): one
 * instance that keeps the context the camera hands it.
 */
public final class RecoPluginHelper {

    private static final RecoPluginHelper INSTANCE = new RecoPluginHelper();

    private Context context;

    public static RecoPluginHelper getRecoPluginHelper() {
        return INSTANCE;
    }

    public void setContext(final Context context) {
        this.context = context;
    }
}
