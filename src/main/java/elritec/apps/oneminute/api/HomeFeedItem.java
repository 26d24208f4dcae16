/*
 * Models one feed post as public mutable fields and makes it Parcelable, so it can be passed in a
 * Parcel between Android components. The like counters are changed locally through addLike and
 * removeLike. createDummyPostForNewPost builds a placeholder post from locally stored photo files,
 * the current location name and the saved user handle. writeToParcel and CREATOR must handle the
 * same fields in the same order.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elritec.apps.oneminute.camera.ImageUploadHelper;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Preferences;

/**
 * Represents an individual post in the home feed.
 */
public class HomeFeedItem implements Parcelable {

    public String id;
    public String url;
    public String fullPhotoUrl;
    public String handle;
    public String location;
    public List<CommentItem> comments;
    public List<CommentItem> publicComments;
    public List<CommentItem> privateComments;
    public boolean followingUser;
    public int totalLikes;
    public int myLikes;
    public long userId;
    public boolean showToggle;
    public long createdAtMillis;
    public boolean hasTallPhoto;
    public boolean subscribed;
    /**
     * Set by neither the constructor nor the Parcel methods, so it is null on every new or
     * unparcelled item.
     */
    public String group_notification_id;

    /**
     * Parameter order is not field order (totalLikes, userId, then myLikes); CREATOR and
     * createDummyPostForNewPost pass arguments by position, so any reordering must be mirrored in
     * both and in writeToParcel.
     */
    public HomeFeedItem(String id, String url, String fullPhotoUrl, String handle, boolean followingUser, int totalLikes,
                        long userId, int myLikes, long createdAtMillis, String location, boolean hasTallPhoto,
                        List<CommentItem> comments, List<CommentItem> publicComments, List<CommentItem> privateComments, boolean showToggle, boolean subscribed) {
        this.id = id;
        this.url = url;
        this.fullPhotoUrl = fullPhotoUrl;
        this.handle = handle;
        this.followingUser = followingUser;
        this.totalLikes = totalLikes;
        this.userId = userId;
        this.myLikes = myLikes;
        this.createdAtMillis = createdAtMillis;
        this.location = location;
        this.hasTallPhoto = hasTallPhoto;
        this.comments = comments;
        this.publicComments = publicComments;
        this.privateComments = privateComments;
        this.showToggle = showToggle;
        this.subscribed = subscribed;
    }

    /**
     * Caps myLikes at three: at 2, a call raises myLikes to 3 and totalLikes by one and returns
     * true; at 3 it changes nothing and returns false.
     */
    public boolean addLike() {
        if(myLikes < 3) {
            ++myLikes;
            ++totalLikes;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes back a like that addLike added, as when the server did not record it.
     */
    public void removeLike() {
        // Call only after an addLike that returned true; there is no floor, so a call at myLikes 0
        // leaves it at -1.
        --myLikes;
        --totalLikes;
    }

    public int getMyLikes() {
        return myLikes;
    }

    /**
     * Both photo URIs point at fixed file names, so the post shows whatever photos are currently
     * stored under those names.
     */
    public static HomeFeedItem createDummyPostForNewPost(Context context, String dummyId) {
        String url = new ImageUploadHelper(context).getLocalFile("photo.jpg").toURI().toString();
        String fullPhotoUrl = new ImageUploadHelper(context).getLocalFile("fullphoto.jpg").toURI().toString();
        String location = CurrentLocationHelper.getInstance().getCurrentLocationName();
        long createdAtMillis = System.currentTimeMillis();
        // With no saved handle, the post gets an empty string.
        String myHandle = Preferences.getString(context, "userHandle", "");
        // The zeros are totalLikes, userId and myLikes; comment lists start empty and subscribed
        // is true.
        return new HomeFeedItem(dummyId, url, fullPhotoUrl, myHandle, false, 0, 0, 0,
                createdAtMillis, location, false, new ArrayList<CommentItem>(), new ArrayList<CommentItem>(), new ArrayList<CommentItem>(), false, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(fullPhotoUrl);
        dest.writeString(handle);
        // Booleans go in as 1 or 0 and are read back as value == 1.
        dest.writeInt(followingUser ? 1 : 0);
        dest.writeInt(totalLikes);
        dest.writeLong(userId);
        dest.writeInt(myLikes);
        dest.writeLong(createdAtMillis);
        dest.writeString(location);
        dest.writeInt(hasTallPhoto ? 1 : 0);
        // The lists go in the order comments, publicComments, privateComments, which CREATOR reads
        // in the same order.
        writeParcelableCommentList(dest, comments);
        writeParcelableCommentList(dest, publicComments);
        writeParcelableCommentList(dest, privateComments);
        dest.writeInt(showToggle ? 1 : 0);
        dest.writeInt(subscribed ? 1 : 0);
    }

    public static final Parcelable.Creator<HomeFeedItem> CREATOR = new Parcelable.Creator<HomeFeedItem>() {
        @Override
        public HomeFeedItem createFromParcel(Parcel source) {
            // The fields are read in the order writeToParcel wrote them; this relies on Java
            // evaluating arguments left to right.
            return new HomeFeedItem(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt() == 1,
                    source.readInt(),
                    source.readLong(),
                    source.readInt(),
                    source.readLong(),
                    source.readString(),
                    source.readInt() == 1,
                    new ArrayList<>(Arrays.asList(readCommentArray(source))),
                    new ArrayList<>(Arrays.asList(readCommentArray(source))),
                    new ArrayList<>(Arrays.asList(readCommentArray(source))),
                    source.readInt() == 1,
                    source.readInt() == 1
            );
        }

        @Override
        public HomeFeedItem[] newArray(int size) {
            return new HomeFeedItem[size];
        }
    };

    private static CommentItem[] readCommentArray(Parcel source) {
        // The array comes back typed Parcelable[], so copyOf re-types it to CommentItem[] for the
        // lists.
        Parcelable[] parcelableArray = source.readParcelableArray(HomeFeedItem.class.getClassLoader());
        return Arrays.copyOf(parcelableArray, parcelableArray.length, CommentItem[].class);
    }

    private static void writeParcelableCommentList(Parcel dest, List<CommentItem> list) {
        // A null list is written as an empty array, so after unparcelling the field holds an empty
        // ArrayList instead of null.
        if (list == null) {
            list = new ArrayList<>();
        }
        dest.writeParcelableArray(list.toArray(new CommentItem[0]), 0);
    }
}
