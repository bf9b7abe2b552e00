/*
 * Sends the user to the app store chosen by AppActivity.instance.getStoreType(): type 2 builds
 * Amazon Appstore URIs, any other type builds Google Play ones. Each opener starts an ACTION_VIEW
 * intent and has a fallback when no activity handles it. On the Amazon path, showMoreApps and
 * showAskForeReview show a dialog offering the Appstore web page. On the Play path, showMoreApps
 * ignores the failure and showAskForeReview retries with the web URL.
 */
package com.dorrovo.v3x;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AskForReview {

    /**
     * Fallback for the amzn: scheme. Pressing OK tries the web page in a new task, and nothing
     * happens if no activity can open it either.
     */
    static void showAmazonNotFoundDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Amazon App Store Not Found");
        builder.setMessage("Get Appstore for Android from Amazon");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/underground"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFound) {

                    // ignore
                }
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    public static void showMoreApps(final Context context)
    {
        // store type 2: Amazon Appstore build
        if (AppActivity.instance.getStoreType() == 2)
        {
            // Searches the Amazon store for the publisher name from resources; if no activity
            // handles the amzn: link, the not-found dialog is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=" + context.getString(R.string.publisher_name)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showAmazonNotFoundDialog(context);
            }
        }
        else
        {
            try
            {
                // The Play search uses the pub: query prefix, URL-encoded as pub%3A; if no market:
                // handler exists, nothing happens.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub%3A" + context.getString(R.string.publisher_name))));
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
            }
        }
    }

    public static String getStoreLink(Context context)
    {
        String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        return (AppActivity.instance.getStoreType() == 2) ?
                "amzn://apps/android?p=" + appPackageName :
                "https://play.google.com/store/apps/details?id=" + appPackageName;
    }

    public static boolean isStoreLink(String url)
    {
        // Uses the same store choice as getStoreLink: a prefix test on the amzn: scheme for type
        // 2, a substring test for the Play host otherwise.
        return (AppActivity.instance.getStoreType() == 2) ?
                url.startsWith("amzn:") : url.contains("play.google.com");
    }

    static public void showAskForeReview(final Context context, int second)
    {
        // A second argument of 0 makes the call do nothing; any other value stores the flag and
        // opens the review page.
        if (second != 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AskForReview", Context.MODE_PRIVATE);
            boolean wasReviewed = preferences.getBoolean("wasReviewed", false);

            if (wasReviewed && second == 0)
            {
                return;
            }
            else
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("wasReviewed", true);
                // commit writes wasReviewed synchronously, so the flag is stored before the store
                // activity takes over.
                editor.commit();

                String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                if (AppActivity.instance.getStoreType() == 2)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showAmazonNotFoundDialog(context);
                    }
                }
                else
                {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // Retries with the Play web page when no market: handler exists; an
                        // ActivityNotFoundException from this second start reaches the caller.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + appPackageName)));
                    }
                }
            }
        }
    }
}
