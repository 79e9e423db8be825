/*
 * Builds a short share link for a recipe on a background thread, then opens a chooser to send it
 * by email. onPreExecute shows a progress dialog. doInBackground checks connectivity, asks the
 * shortener service for a link and returns its first response line, or null. onPostExecute
 * dismisses that same dialog, then either shows an error alert or builds the email intent. The
 * dialog field is shared state, so the dialog shown before the work must exist when the result
 * arrives.
 */
package com.dornetec.sandwiches.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.dornetec.sandwiches.R;
import com.dornetec.sandwiches.RecipeEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ShareTask extends AsyncTask<Object, Object, String> {
    private Context context;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; onPostExecute relies on onPreExecute
     * having run first.
     */
    ProgressDialog dialog;
    private RecipeEntity recipeEntity;

    public ShareTask(Context context, RecipeEntity recipeEntity) {
        this.context = context;
        this.recipeEntity = recipeEntity;
    }

    @Override
    protected String doInBackground(Object[] params) {
        URL url;
        String shortUrl = null;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected =
                    activeNetwork != null && activeNetwork.isConnected();
            // Without a connection null is returned before any request, which makes onPostExecute
            // show the error alert.
            if (!isConnected) {
                return null;
            }
            // Ask the shortener for a short link to the tracking redirect of this recipe
            url =
                    new URL(
                            "https://clck.ru/--?url=https://redirect.appmetrica.yandex.com/serve/YOUR_APPMETRICA_TRACKING_ID?recipeId="
                                    + (recipeEntity == null ? -1 : recipeEntity.getId().intValue()));
            // Pauses one second before and after the request, so a successful call takes at least
            // two seconds while the progress dialog is visible.
            TimeUnit.MILLISECONDS.sleep(1000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first response line is kept, and it is null when the response is empty.
                shortUrl = reader.readLine();
            }
            if (shortUrl != null) {
                shortUrl = shortUrl.trim();
            }
            TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException | IOException e) {
            // Failures are printed and swallowed: an interruption in the second sleep still
            // returns the link already read, while an earlier failure returns null.
            e.printStackTrace();
        }

        return shortUrl;

    }

    @Override
    protected void onPreExecute() {
        // The empty title and the true flag make this an indeterminate spinner showing only the
        // wait text.
        dialog = ProgressDialog.show(context, "",
                context.getString(R.string.please_wait), true);
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();
        if (result == null) {
            final AlertDialog alertDialog = new AlertDialog.Builder(
                    context).create();
            alertDialog.setTitle(R.string.share_error_title);
            alertDialog.setMessage(context.getString(R.string.share_error_text));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }
        // Without a recipe the generic message is used; with one, the recipe title is added to the
        // text.
        String message = context.getString(R.string.share_std_message, context.getString(R.string.app_name), result);
        if (recipeEntity != null) {
            message = context.getString(R.string.share_message, recipeEntity.getTitle(), context.getString(R.string.app_name), result);
        }
        Intent emailSenderIntent = new Intent(Intent.ACTION_SEND);

        // This is the recipient.
        emailSenderIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"share@recipes.example"});

        // Sets the email body.
        emailSenderIntent.putExtra(Intent.EXTRA_TEXT, message);

        // This MIME type makes the chooser offer apps that handle email messages.
        emailSenderIntent.setType("message/rfc822");

        // Here we show an intent asking user to pick an email client.
        context.startActivity(Intent.createChooser(emailSenderIntent,
                context.getString(R.string.share_via)));
    }

}
