/*
 * Runs in the background to download the cross-promotion list, save its raw JSON in the Activity's
 * preferences under crosspromo_json for DataHelper.getPromoApps, and cache the apps that are not
 * installed in MyApplication. It then downloads a PNG for each such app into app-private storage
 * unless that file already exists. The first execute argument must be an Activity. The result is
 * true only when every step finishes, and onPostExecute just logs it.
 */
package com.dornetec.sandwiches.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.dornetec.sandwiches.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoAppLoaderTask extends AsyncTask<Object, Object, Boolean> {
    @Override
    protected Boolean doInBackground(final Object... params) {
        try {
            // getPreferences names its file after this Activity's class, so DataHelper must be
            // given an Activity of the same class to find the saved JSON.
            SharedPreferences preferences = ((Activity) params[0]).getPreferences(Context.MODE_PRIVATE);
            ConnectivityManager connectivityManager = ((ConnectivityManager) ((Activity) params[0]).getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

            // Without a network the task returns false at once, leaving the previously saved JSON
            // and images as they are.
            if (!isConnected) {
                return false;
            }

            URL url = new URL("http://promo-host.example/crosspromo/apps.json");

            BufferedInputStream is = new BufferedInputStream(url.openStream());
            byte[] jsonBytes = IOUtils.readInputStreamFully(is);

            is.close();

            // new String without a charset decodes with the platform default charset.
            String jsonString = new String(jsonBytes);


            // The text is saved before it is parsed, so text that then fails to parse below is
            // still stored.
            preferences.edit().putString("crosspromo_json", jsonString).apply();

            JSONObject obj = new JSONObject(jsonString);
            JSONArray appsJSONArray = obj.getJSONArray("apps");
            Gson gson = new Gson();
            ArrayList<PromoAppEntity> promoApplicationEntities = new ArrayList<>();

            PackageManager pm = ((Activity) params[0]).getPackageManager();
            for (int i = 0; i < appsJSONArray.length(); i++) {
                // The same mapping and installed-package filter as DataHelper.getPromoApps, run on
                // fresh data.
                PromoAppEntity app = gson.fromJson(appsJSONArray.getJSONObject(i).toString(), PromoAppEntity.class);
                boolean installed = true;
                try {
                    pm.getPackageInfo(app.getPkg(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }
                if (!installed) {
                    promoApplicationEntities.add(app);
                }

            }
            // This replaces the list that DataHelper.getPromoApps returns from its cache, and it
            // is set from this worker thread.
            MyApplication.getInstance().promoApps = promoApplicationEntities;

            for (PromoAppEntity app : promoApplicationEntities) {
                // The image lives in the app's private files directory as the package name plus
                // ".png"; a file that already exists is never fetched again.
                File file = ((Activity) params[0]).getFileStreamPath(app.getPkg() + ".png");
                if (!file.exists()) {
                    // A failed download throws, ending the loop and making the task return false;
                    // images fetched before it stay on disk.
                    downloadFile(file, "http://promo-host.example/crosspromo/" + file.getName());
                }
            }
            TimeUnit.MILLISECONDS.sleep(1000);

        } catch (Exception e) {
            // Any failure, from the Activity casts to a parse or download error, is logged and
            // reported as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        System.out.println("START LOADING CROSS PROMO");
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        // loaded cannot be null, since doInBackground returns only true or false.
        if (loaded) {
            System.out.println("CROSS PROMO ARE LOADED");
        } else {
            System.out.println("ERROR WHEN LOADING CROSS PROMO");
        }
    }

    /**
     * Copies the response to the file in 1024-byte chunks. A failed download removes the file, so
     * the next run fetches it again, and is reported to the caller. totalSize is -1 when the
     * server sends no Content-Length.
     */
    private void downloadFile(File file, String url) throws IOException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("GET");
            c.connect();
            FileOutputStream f = new FileOutputStream(file);

            // For an HTTP error status getInputStream throws IOException, so the empty file
            // created just above is removed in the catch below.
            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len = 0;
            int totalSize = c.getContentLength();
            int downloadedSize = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                f.write(buffer, 0, len);
                downloadedSize += len;
                Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalSize);
            }
            f.close();
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException but is caught first, so it is only logged
            // and the method returns normally; it is thrown before the file is created.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            throw e;
        }


    }
}
