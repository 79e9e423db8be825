package com.dornetec.sandwiches.utils;

import android.content.Context;

public class PromoAppHelper {

    PromoAppLoaderTask loaderTask = new PromoAppLoaderTask();
    private Context context;

    /**
     * The loader task needs an Activity, so the context must be one.
     */
    public PromoAppHelper(Context context) {
        this.context = context;
    }

    /**
     * An AsyncTask can be executed only once, so a second call throws IllegalStateException.
     */
    public void startLoadingCrossPromo() {
        loaderTask.execute(context);
    }
}
