/*
 * Moves one comment between components as a Parcelable. writeToParcel flattens the four fields,
 * and CREATOR rebuilds them through the constructor in the same order.
 */
package elritec.apps.oneminute.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a post.
 */
public class CommentItem implements Parcelable {

    public String id;
    public String userId;
    public String text;
    public long createdAtMillis;

    public CommentItem(String id, String userId, String text, long createdAtMillis) {
        this.id = id;
        this.userId = userId;
        this.text = text;
        this.createdAtMillis = createdAtMillis;
    }

    @Override
    public int describeContents() {
        // The fields hold no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match CREATOR's read order.
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(text);
        dest.writeLong(createdAtMillis);
    }

    public static final Parcelable.Creator<CommentItem> CREATOR = new Parcelable.Creator<CommentItem>() {
        @Override
        public CommentItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads run in the order id, userId,
            // text, createdAtMillis, which matches the writes.
            return new CommentItem(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readLong());
        }

        @Override
        public CommentItem[] newArray(int size) {
            return new CommentItem[size];
        }
    };
}
