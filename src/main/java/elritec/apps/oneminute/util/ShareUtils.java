/*
 * Shares the app's referral link through SMS, email or a system chooser, optionally with an image
 * file. Every entry point first goes through fetchShareUrl, which resolves the link from the
 * preference cache, from the referral API, or from a fixed fallback, and then continues in a
 * listener. share continues into shareInternal, which builds one intent per target app and orders
 * them in the chooser. saveBitmapAndShare writes a bitmap to a JPEG file, then shares it, dropping
 * back to a text-only share if the file cannot be created or written.
 */
package elritec.apps.oneminute.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.Referral;

public class ShareUtils {

    /**
     * The text ends in a space. shareInternal appends the URL directly, while the SMS and email
     * paths add another space before it.
     */
    private static final String SHARE_DEFAULT_TEXT = "Get a glimpse into world at this moment. Join us ";
    private static final String SHARE_FALLBACK_URL = "http://photoshare.example/download";

    /**
     * fetchShareUrl invokes this exactly once per fetch, with the cached link, the freshly fetched
     * link, or the fallback URL.
     */
    private interface ShareUrlFetchCompletedListener {
        void onUrlObtainedOrFailed(String url);
    }

    public static void share(final Activity activity) {
        share(activity, null);
    }

    public static void share(final Activity activity, @Nullable final File fileToShare) {
        fetchShareUrl(activity, new ShareUrlFetchCompletedListener() {
            @Override
            public void onUrlObtainedOrFailed(String url) {
                shareInternal(activity, fileToShare, url);
            }
        });
    }

    public static void shareWithSms(final Activity activity, final String phoneNumber) {
        // The dialog cannot be cancelled. It covers the possible network wait and is dismissed
        // inside the callback, after the SMS intent has been started.
        final ProgressDialog progressDialog = showProgressDialog(activity);

        fetchShareUrl(activity, new ShareUrlFetchCompletedListener() {
            @Override
            public void onUrlObtainedOrFailed(String url) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // The number is passed both in the smsto URI and as the address extra, and the
                // body goes in sms_body.
                sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
                sendIntent.putExtra("address", phoneNumber);
                sendIntent.putExtra("sms_body", SHARE_DEFAULT_TEXT + " " + url);
                sendIntent.putExtra("exit_on_sent", true);
                activity.startActivity(sendIntent);
                progressDialog.dismiss();
            }
        });
    }

    public static void shareWithEmail(final Activity activity, final String emailAddress) {
        final ProgressDialog progressDialog = showProgressDialog(activity);
        fetchShareUrl(activity, new ShareUrlFetchCompletedListener() {
            @Override
            public void onUrlObtainedOrFailed(String url) {
                // Uri.fromParts builds the mailto URI from the raw address and encodes it for the
                // URI.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", emailAddress, null));
                emailIntent.putExtra(Intent.EXTRA_TEXT, SHARE_DEFAULT_TEXT + " " + url);
                activity.startActivity(emailIntent);
                progressDialog.dismiss();
            }
        });
    }

    private static void fetchShareUrl(final Context context, final ShareUrlFetchCompletedListener listener) {
        // Only the key's presence is tested, so a cached link is reused without contacting the
        // server again.
        if (Preferences.contains(context, Preferences.KEY_REFERRAL_LINK)) {
            listener.onUrlObtainedOrFailed(Preferences.getString(context, Preferences.KEY_REFERRAL_LINK, SHARE_FALLBACK_URL));
        } else {
            // The request is asynchronous, so the listener runs later, from Retrofit's callback,
            // rather than before this method returns.
            OneMinApisUtil.getApisHandler(context).getReferralLink(new Callback<Referral>() {
                @Override
                public void success(Referral referral, Response response) {
                    // Only a non-empty link is cached, so an empty response leads to a new request
                    // the next time a share starts.
                    if (!TextUtils.isEmpty(referral.getLink())) {
                        Preferences.getSharedPreferencesEditor(context).putString(Preferences.KEY_REFERRAL_LINK, referral.getLink()).commit();
                        listener.onUrlObtainedOrFailed(referral.getLink());
                    } else {
                        listener.onUrlObtainedOrFailed(SHARE_FALLBACK_URL);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    listener.onUrlObtainedOrFailed(SHARE_FALLBACK_URL);
                }
            });
        }
    }

    /**
     * Builds the share intent, then, if any app can handle it, builds one copy per app so that the
     * text, type and label can differ by app.
     */
    public static void shareInternal(final Activity activity, @Nullable final File fileToShare, final String url) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        if (fileToShare == null) {
            shareIntent.setType("text/plain");
        } else {
            // With a file, the type is widened to any MIME type and the file URI is attached as
            // the stream.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_DEFAULT_TEXT + url);
        List<ResolveInfo> resInfo = activity.getPackageManager()
                .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // When no activity matches, the plain chooser is shown for the base intent.
        if (resInfo.isEmpty()) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share about OneMinute with"));
        } else {
            //Sort apps alphabetically.
            Collections.sort(resInfo, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targetedShareIntent = new Intent(shareIntent);

                String packageName = resolveInfo.activityInfo.packageName;
                // Twitter targets get the team handle placed between the default text and the URL.
                if (packageName.startsWith("com.twitter.android")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_DEFAULT_TEXT + "@photoshareteam " + url);
                } else if (packageName.startsWith("com.facebook.katana")) {
                    // Facebook gets the bare URL as plain text only.
                    targetedShareIntent.setType("text/plain");
                    // Facebook targets lose the stream and the default text and receive only the
                    // URL as plain text.
                    targetedShareIntent.removeExtra(Intent.EXTRA_STREAM);
                    targetedShareIntent.removeExtra(Intent.EXTRA_TEXT);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, url);
                }

                targetedShareIntent.setPackage(packageName);

                String activityName = resolveInfo.activityInfo.name;
                // Setting the exact component makes each chooser entry open that specific activity
                // rather than resolving the intent again.
                targetedShareIntent.setClassName(packageName, activityName);

                final Intent finalIntent;
                // Construct LabeledIntent for Twitter to show two options.
                if (packageName.startsWith("com.twitter.android")) {
                    if (activityName.contains("Composer")) {
                        // Twitter exposes more than one share activity, so each is given its own
                        // label; this tells its composer entry apart from its direct message
                        // entry.
                        finalIntent = new LabeledIntent(targetedShareIntent, packageName, "Tweet", resolveInfo.icon);
                    } else if (activityName.contains("DM")) {
                        finalIntent = new LabeledIntent(targetedShareIntent, packageName, "Direct Message",
                                resolveInfo.icon);
                    } else {
                        finalIntent = targetedShareIntent;
                    }
                } else {
                    finalIntent = targetedShareIntent;
                }

                // Sort the targetedShareIntents so that Tweets and Facebook posts are at the top.
                if ((packageName.startsWith("com.facebook.katana")) ||
                        (packageName.startsWith("com.twitter.android") && activityName.contains("Composer"))) {
                    // Entries are added in alphabetical order, so each one inserted at the front
                    // lands before the earlier front inserts. Example: Alpha, Beta, Facebook gives
                    // the list Facebook, Alpha, Beta.
                    targetedShareIntents.add(0, finalIntent);
                } else {
                    targetedShareIntents.add(finalIntent);
                }
            }

            // Take the last item to be the "title item", and set OneMinute-specific title.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                    "Share about OneMinute with");
            // The list holds at least one intent here because resInfo is not empty. In the
            // example, Beta becomes the chooser's main target, and Facebook and Alpha are listed
            // as initial intents.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            // The result comes back to the calling activity's onActivityResult with request code
            // 100.
            activity.startActivityForResult(chooserIntent, 100);
        }
    }

    public static void saveBitmapAndShare(final Activity activity, Bitmap sharePhoto) {
        //#1 Save image to the sharable photos directory
        File userAlbumDirectory = activity.getExternalFilesDir("sharable_photos");
        // getExternalFilesDir returns null when external storage is not available.
        if (userAlbumDirectory == null) {
            // Fall back to an app directory when external storage is unavailable.
            userAlbumDirectory = activity.getDir("sharable_photos", Context.MODE_WORLD_READABLE);
        }

        File outFile = FileUtils.createFolderAndFile(userAlbumDirectory, "oneminute_share.jpg");

        // If the file cannot be created, the link is shared as text without an image.
        if (outFile == null) {
            ShareUtils.share(activity);
            return;
        }

        // Set the flag so others can read this file (e.g. Twitter app)
        outFile.setReadable(true, false);

        FileOutputStream toCache = null;
        try {
            toCache = new FileOutputStream(outFile);
            sharePhoto.compress(Bitmap.CompressFormat.JPEG, 100, toCache);

            // flush and close the stream
            toCache.flush();
            // The stream is closed before sharing, so the receiving app reads a fully written
            // file.
            toCache.close();

            //#2 Share image
            ShareUtils.share(activity, outFile);
        } catch (IOException e) {
            // On a write error the stream is closed quietly and the link is shared as text only.
            if (toCache != null) try { toCache.close(); } catch (IOException ignored) {}
            ShareUtils.share(activity);
        }
    }

    /**
     * The dialog is shown before returning and cannot be cancelled by the user, so the caller must
     * dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.share_prepare_message));
        progressDialog.show();
        return progressDialog;
    }
}
