/*
 * Holds the inputs for one photo upload as an immutable value: two photo files, a post type, a
 * public flag, an optional location, a tall-photo flag, a timestamp and an optional group
 * notification id. Instances are made through the nested Builder. Its build method checks that
 * each required property was set and then calls the private constructor, which checks the two
 * files again for null. equals and hashCode cover every property and treat the two nullable ones
 * as matching when both are null, so requests with the same values can serve as equal map keys.
 */
package elritec.apps.oneminute.camera;

import android.location.Location;
import android.support.annotation.Nullable;

import java.io.File;

final class AutoValue_ImageUploadRequest extends ImageUploadRequest {

  private final File fullSizePhoto;
  private final File photo;
  private final int postType;
  private final boolean isPublic;
  private final Location location;
  private final boolean hasTallPhoto;
  private final long timeMillis;
  private final Long groupNotificationId;

  /**
   * Private, so a request can only come from the Builder. Only location and groupNotificationId
   * may be null. A null file throws NullPointerException here even though build already reported
   * it.
   */
  private AutoValue_ImageUploadRequest(
      File fullSizePhoto,
      File photo,
      int postType,
      boolean isPublic,
      @Nullable Location location,
      boolean hasTallPhoto,
      long timeMillis,
      @Nullable Long groupNotificationId) {
    if (fullSizePhoto == null) {
      throw new NullPointerException("Null fullSizePhoto");
    }
    this.fullSizePhoto = fullSizePhoto;
    if (photo == null) {
      throw new NullPointerException("Null photo");
    }
    this.photo = photo;
    this.postType = postType;
    this.isPublic = isPublic;
    this.location = location;
    this.hasTallPhoto = hasTallPhoto;
    this.timeMillis = timeMillis;
    this.groupNotificationId = groupNotificationId;
  }

  @Override
  File fullSizePhoto() {
    return fullSizePhoto;
  }

  @Override
  File photo() {
    return photo;
  }

  @Override
  int postType() {
    return postType;
  }

  @Override
  boolean isPublic() {
    return isPublic;
  }

  @Nullable
  @Override
  Location location() {
    return location;
  }

  @Override
  boolean hasTallPhoto() {
    return hasTallPhoto;
  }

  @Override
  long timeMillis() {
    return timeMillis;
  }

  @Nullable
  @Override
  Long groupNotificationId() {
    return groupNotificationId;
  }

  @Override
  public String toString() {
    return "ImageUploadRequest{"
        + "fullSizePhoto=" + fullSizePhoto + ", "
        + "photo=" + photo + ", "
        + "postType=" + postType + ", "
        + "isPublic=" + isPublic + ", "
        + "location=" + location + ", "
        + "hasTallPhoto=" + hasTallPhoto + ", "
        + "timeMillis=" + timeMillis + ", "
        + "groupNotificationId=" + groupNotificationId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any ImageUploadRequest through its accessors rather than its fields, so the
    // other object need not be this class for the values to match.
    if (o instanceof ImageUploadRequest) {
      ImageUploadRequest that = (ImageUploadRequest) o;
      return (this.fullSizePhoto.equals(that.fullSizePhoto()))
           && (this.photo.equals(that.photo()))
           && (this.postType == that.postType())
           && (this.isPublic == that.isPublic())
           && ((this.location == null) ? (that.location() == null) : this.location.equals(that.location()))
           && (this.hasTallPhoto == that.hasTallPhoto())
           && (this.timeMillis == that.timeMillis())
           && ((this.groupNotificationId == null) ? (that.groupNotificationId() == null) : this.groupNotificationId.equals(that.groupNotificationId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before folding in each property, so the order of
    // properties affects the result. Booleans fold in 1231 or 1237, the same values as
    // Boolean.hashCode, and null optional values fold in 0.
    int h = 1;
    h *= 1000003;
    h ^= fullSizePhoto.hashCode();
    h *= 1000003;
    h ^= photo.hashCode();
    h *= 1000003;
    h ^= postType;
    h *= 1000003;
    h ^= isPublic ? 1231 : 1237;
    h *= 1000003;
    h ^= (location == null) ? 0 : location.hashCode();
    h *= 1000003;
    h ^= hasTallPhoto ? 1231 : 1237;
    h *= 1000003;
    // Folds the high 32 bits into the low ones the same way Long.hashCode does. The int cast keeps
    // only the low word. For example, 0x1_0000_0002 becomes 1 ^ 0x1_0000_0002 = 0x1_0000_0003,
    // whose low word 3 is XORed into h.
    h ^= (timeMillis >>> 32) ^ timeMillis;
    h *= 1000003;
    h ^= (groupNotificationId == null) ? 0 : groupNotificationId.hashCode();
    return h;
  }

  /**
   * Every field is boxed so that null can mean "never set". A primitive int or boolean would
   * default to 0 or false, and build could not tell a missing postType from one set to 0.
   */
  static final class Builder extends ImageUploadRequest.Builder {
    private File fullSizePhoto;
    private File photo;
    private Integer postType;
    private Boolean isPublic;
    private Location location;
    private Boolean hasTallPhoto;
    private Long timeMillis;
    private Long groupNotificationId;
    Builder() {
    }
    /**
     * Copies every property from source, so calling build on an unchanged copy yields a request
     * equal to source; setters can then change single values.
     */
    Builder(ImageUploadRequest source) {
      this.fullSizePhoto = source.fullSizePhoto();
      this.photo = source.photo();
      this.postType = source.postType();
      this.isPublic = source.isPublic();
      this.location = source.location();
      this.hasTallPhoto = source.hasTallPhoto();
      this.timeMillis = source.timeMillis();
      this.groupNotificationId = source.groupNotificationId();
    }
    @Override
    public ImageUploadRequest.Builder fullSizePhoto(File fullSizePhoto) {
      this.fullSizePhoto = fullSizePhoto;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder photo(File photo) {
      this.photo = photo;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder postType(int postType) {
      this.postType = postType;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder isPublic(boolean isPublic) {
      this.isPublic = isPublic;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder location(@Nullable Location location) {
      this.location = location;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder hasTallPhoto(boolean hasTallPhoto) {
      this.hasTallPhoto = hasTallPhoto;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder timeMillis(long timeMillis) {
      this.timeMillis = timeMillis;
      return this;
    }
    @Override
    public ImageUploadRequest.Builder groupNotificationId(@Nullable Long groupNotificationId) {
      this.groupNotificationId = groupNotificationId;
      return this;
    }
    @Override
    public ImageUploadRequest build() {
      String missing = "";
      if (this.fullSizePhoto == null) {
        missing += " fullSizePhoto";
      }
      if (this.photo == null) {
        missing += " photo";
      }
      if (this.postType == null) {
        missing += " postType";
      }
      if (this.isPublic == null) {
        missing += " isPublic";
      }
      if (this.hasTallPhoto == null) {
        missing += " hasTallPhoto";
      }
      if (this.timeMillis == null) {
        missing += " timeMillis";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed postType, isPublic, hasTallPhoto and timeMillis are unboxed here; the checks
      // above ensure none is null, so unboxing cannot throw.
      return new AutoValue_ImageUploadRequest(
          this.fullSizePhoto,
          this.photo,
          this.postType,
          this.isPublic,
          this.location,
          this.hasTallPhoto,
          this.timeMillis,
          this.groupNotificationId);
    }
  }

}
