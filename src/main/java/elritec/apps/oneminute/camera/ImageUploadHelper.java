/*
 * Turns a captured pair of photos into an uploaded post. Each public method fixes the post type,
 * visibility, tall flag, group notification id and comment. post then writes the thumbnail and
 * full photo to fixed files, drops Picasso's cached copies of them, and builds an
 * ImageUploadRequest with the last known location and the current time. upload adds the stored
 * last notification id for global posts, the place name and the camera-open time, and sends
 * everything through the posts API. The Retrofit callback turns the answer into an event on the
 * default EventBus.
 */
package elritec.apps.oneminute.camera;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.ServerError;
import elritec.apps.oneminute.events.NewPostSaveFailureEvent;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.FileUtils;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Saves the two photos of a post to local files and uploads them. Called from a background
 * thread; the files exist when a post method returns, the upload itself finishes later and is
 * reported through NewPostSavedEvent or NewPostSaveFailureEvent.
 */
public class ImageUploadHelper {

    /**
     * Post types as NewPostSavedEvent reads them: 0 onboarding, 1 global, anything else (group)
     * is neither.
     */
    private static final int POST_TYPE_ONBOARDING = 0;
    private static final int POST_TYPE_GLOBAL = 1;
    private static final int POST_TYPE_GROUP = 2;

    /** ServerError tag the server sends when the notification the post answers has expired. */
    private static final String ERROR_TAG_EXPIRED = "expired";

    /**
     * The names are fixed, so each post overwrites the files of the one before; that is why post
     * invalidates Picasso's cache for them.
     */
    private static final String PHOTO_FILE_NAME = "photo.jpg";
    private static final String FULL_PHOTO_FILE_NAME = "fullphoto.jpg";

    private final Context context;

    public ImageUploadHelper(Context context) {
        // The upload outlives the activity that started it.
        this.context = context.getApplicationContext();
    }

    /**
     * The same app-private folder for every instance, so the feed's placeholder finds the files
     * written for the last post.
     */
    public File getLocalFile(String fileName) {
        // getDir creates the posts folder when it is absent. If createFolderAndFile returns null,
        // saveFile returns false and the post ends with an UNKNOWN failure.
        return FileUtils.createFolderAndFile(context.getDir("posts", Context.MODE_PRIVATE), fileName);
    }

    public void postImageForOnboarding(ImageResizeHelper.Photos photos) {
        // Onboarding posts are always public and never tall, with no group id and no comment.
        post(photos, POST_TYPE_ONBOARDING, true, false, null, null);
    }

    public void postImageGroup(ImageResizeHelper.Photos photos, boolean hasTallPhoto, boolean isPublic,
                               long groupNotificationId) {
        // A group post sends no comment, and upload adds no last notification id for it, only this
        // group id.
        post(photos, POST_TYPE_GROUP, isPublic, hasTallPhoto, groupNotificationId, null);
    }

    public void postImageGlobal(ImageResizeHelper.Photos photos, String comment, boolean hasTallPhoto) {
        // Global posts are always public; upload sends an empty comment as null.
        post(photos, POST_TYPE_GLOBAL, true, hasTallPhoto, null, comment);
    }

    private void post(ImageResizeHelper.Photos photos, int postType, boolean isPublic,
                      boolean hasTallPhoto, Long groupNotificationId, String comment) {
        File photo = getLocalFile(PHOTO_FILE_NAME);
        File fullSizePhoto = getLocalFile(FULL_PHOTO_FILE_NAME);
        // The || stops at the first failed write, so a failed thumbnail skips the full photo.
        // Either failure posts an UNKNOWN event, and nothing is uploaded.
        if (!saveFile(photo, photos.thumbnailPhoto) || !saveFile(fullSizePhoto, photos.fullPhoto)) {
            EventBus.getDefault().post(new NewPostSaveFailureEvent(
                    NewPostSaveFailureEvent.FailureCause.UNKNOWN, context.getString(R.string.generic_error)));
            return;
        }
        // The file names never change, so Picasso's cached images of the previous post are dropped.
        Picasso.with(context).invalidate(photo);
        Picasso.with(context).invalidate(fullSizePhoto);

        // The location and the time are taken here, when the files are saved; the location may be
        // null.
        ImageUploadRequest request = ImageUploadRequest.builder()
                .fullSizePhoto(fullSizePhoto)
                .photo(photo)
                .postType(postType)
                .isPublic(isPublic)
                .location(CurrentLocationHelper.getInstance().getLastKnownLocation())
                .hasTallPhoto(hasTallPhoto)
                .timeMillis(System.currentTimeMillis())
                .groupNotificationId(groupNotificationId)
                .build();
        upload(request, comment);
    }

    /**
     * Returns false for a null file or for an IOException while opening or writing. A failed close
     * is only logged, so true can still come back with a close error in the log.
     */
    private boolean saveFile(File file, byte[] data) {
        if (file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.error("Failed to save photo " + file.getName(), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("Failed to close photo " + file.getName(), e);
                }
            }
        }
    }

    private void upload(final ImageUploadRequest request, String comment) {
        // Only a global post answers the last notification; group posts name their own request.
        Long notificationId = null;
        // contains is checked first so that a missing key sends null rather than the default 0.
        if (request.postType() == POST_TYPE_GLOBAL && Preferences.contains(context, "lastNotificationId")) {
            notificationId = Preferences.getLong(context, "lastNotificationId", 0);
        }
        Location location = request.location();
        String locationName = CurrentLocationHelper.getInstance().getCurrentLocationName(location);
        // These are boxed, so without a location null goes out for both values rather than 0.
        Double latitude = location != null ? location.getLatitude() : null;
        Double longitude = location != null ? location.getLongitude() : null;

        // The onboarding flag is derived from the post type. cameraOpenMillis is read from
        // preferences at send time and defaults to 0.
        OneMinApisUtil.getApisHandler(context).posts(
                new TypedFile("image/jpeg", request.fullSizePhoto()),
                new TypedFile("image/jpeg", request.photo()),
                notificationId,
                request.groupNotificationId(),
                request.postType() == POST_TYPE_ONBOARDING,
                locationName,
                latitude,
                longitude,
                request.hasTallPhoto(),
                request.timeMillis(),
                Preferences.getLong(context, "cameraOpenMillis", 0),
                request.isPublic(),
                TextUtils.isEmpty(comment) ? null : comment,
                new Callback<HomeFeedItem>() {
                    @Override
                    public void success(HomeFeedItem post, Response response) {
                        // The post type travels with the saved post so that subscribers can tell
                        // onboarding, global and group posts apart.
                        EventBus.getDefault().post(new NewPostSavedEvent(post, request.postType()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error("Failed to upload post", error);
                        ServerError serverError = null;
                        try {
                            serverError = (ServerError) error.getBodyAs(ServerError.class);
                        } catch (RuntimeException e) {
                            // The body is not a ServerError; the failure is reported as unknown.
                        }
                        // A body with tag "expired" and no message gives EXPIRED and
                        // post_expired_message. Another tag with a message gives UNKNOWN and that
                        // message. An unparsable body gives UNKNOWN and post_failed_message.
                        boolean expired = serverError != null && ERROR_TAG_EXPIRED.equals(serverError.tag);
                        EventBus.getDefault().post(new NewPostSaveFailureEvent(
                                expired ? NewPostSaveFailureEvent.FailureCause.EXPIRED
                                        : NewPostSaveFailureEvent.FailureCause.UNKNOWN,
                                serverError != null && serverError.message != null ? serverError.message
                                        : context.getString(expired ? R.string.post_expired_message
                                                : R.string.post_failed_message)));
                    }
                });
    }
}
