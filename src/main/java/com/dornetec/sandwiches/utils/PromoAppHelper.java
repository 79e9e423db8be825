package com.dornetec.sandwiches.utils;

import android.content.Context;

public class PromoAppHelper {

    PromoAppLoaderTask loaderTask = new PromoAppLoaderTask();

    public PromoAppHelper(Context context) {
    }

    /**
     * An AsyncTask can be executed only once, so a second call throws IllegalStateException.
     */
    public void startLoadingCrossPromo() {
        loaderTask.execute();
    }
}
