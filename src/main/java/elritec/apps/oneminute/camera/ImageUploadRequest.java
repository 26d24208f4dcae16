/*
 * Holds everything one upload needs as an immutable value. ImageUploadHelper.post builds it once
 * through the Builder, and upload reads it back; the generated class supplies the storage and the
 * accessors.
 */
package elritec.apps.oneminute.camera;

import android.location.Location;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * One photo upload: both photo files, the kind of post and where and when it was taken.
 * AutoValue_ImageUploadRequest is the implementation.
 */
abstract class ImageUploadRequest {

    abstract File fullSizePhoto();

    abstract File photo();

    /**
     * Holds ImageUploadHelper's post type values: 0 onboarding, 1 global, 2 group.
     */
    abstract int postType();

    abstract boolean isPublic();

    @Nullable
    abstract Location location();

    abstract boolean hasTallPhoto();

    abstract long timeMillis();

    /**
     * Set only for group posts; null for the other types.
     */
    @Nullable
    abstract Long groupNotificationId();

    static Builder builder() {
        return new AutoValue_ImageUploadRequest.Builder();
    }

    abstract static class Builder {
        abstract Builder fullSizePhoto(File fullSizePhoto);

        abstract Builder photo(File photo);

        abstract Builder postType(int postType);

        abstract Builder isPublic(boolean isPublic);

        abstract Builder location(@Nullable Location location);

        abstract Builder hasTallPhoto(boolean hasTallPhoto);

        abstract Builder timeMillis(long timeMillis);

        abstract Builder groupNotificationId(@Nullable Long groupNotificationId);

        abstract ImageUploadRequest build();
    }
}
