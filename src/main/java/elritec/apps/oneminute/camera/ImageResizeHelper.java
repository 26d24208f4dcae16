/*
 * Turns a camera JPEG into two recompressed JPEGs: a thumbnail cut from the part of the frame that
 * matches the on-screen photo area, and a full photo scaled to a minimum edge. The caller passes
 * previewWidth, previewHeight and flashViewWidth so the crop, measured in preview pixels, can be
 * mapped onto the captured bitmap. Both outputs go through scaleRotateCompress, which turns the
 * image by the sensor angle and, for front cameras, mirrors it before encoding at quality 80.
 */
package elritec.apps.oneminute.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import elritec.apps.oneminute.util.PhotoHeightUtils;

public class ImageResizeHelper {
    private static final int IMAGE_COMPRESSION_RATE = 80;

    public Photos resizeImage(byte[] fullImageData, int cameraId, boolean isPhotoDoubleSized,
                              int previewWidth, int previewHeight, int flashViewWidth, int topMarginHeight) {
        Bitmap bm = BitmapFactory.decodeByteArray(fullImageData, 0, fullImageData.length);

        // crop image vertically
        int croppedHeight = Math.min(bm.getHeight() * flashViewWidth / previewWidth, bm.getHeight());
        float photoAspectRatio = (float) PhotoHeightUtils.PHOTO_HEIGHT_SAVE_PX / PhotoHeightUtils.PHOTO_WIDTH_SAVE_PX;
        // The offset along the bitmap's width is the preview's spare height above the photo area,
        // scaled from preview to bitmap pixels; the inner cast truncates it to whole preview
        // pixels before scaling.
        int topMargin = bm.getWidth() * (int) ((previewHeight - previewWidth * photoAspectRatio) / 2) / previewHeight;

        // crop image horizontally
        int boxWidth = PhotoHeightUtils.PHOTO_HEIGHT_SAVE_PX * croppedHeight / PhotoHeightUtils.PHOTO_WIDTH_SAVE_PX;
        if (isPhotoDoubleSized) {
            boxWidth *= 2;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // With a sensor mounted at 270 degrees the image runs the other way, so the offset is
        // measured from the opposite edge.
        if (info.orientation == 270) {
            topMargin = bm.getWidth() - boxWidth - topMargin;
        }

        // Precondition: topMargin plus boxWidth fits within the bitmap's width, otherwise
        // createBitmap throws.
        Bitmap croppedBitmap = Bitmap.createBitmap(bm, topMargin, bm.getHeight() - croppedHeight, boxWidth, croppedHeight);

        int saveHeight = PhotoHeightUtils.PHOTO_HEIGHT_SAVE_PX;
        if (isPhotoDoubleSized) {
            saveHeight *= 2;
        }

        Photos photos = new Photos();

        photos.thumbnailPhoto = scaleRotateCompress(croppedBitmap, saveHeight, PhotoHeightUtils.PHOTO_WIDTH_SAVE_PX, info.facing,
                info.orientation, IMAGE_COMPRESSION_RATE);

        Point fullPhotoSize = calcFullPhotoSize(bm.getWidth(), bm.getHeight());
        photos.fullPhoto = scaleRotateCompress(bm, fullPhotoSize.y, fullPhotoSize.x, info.facing, info.orientation, IMAGE_COMPRESSION_RATE);
        return photos;
    }

    /**
     * createScaledBitmap gets (saveHeightPx, saveWidthPx) as width and height because the bitmap
     * is still in sensor orientation and is rotated afterwards. Back cameras at 0 degrees are
     * still turned 90; front images are flipped horizontally and rotated by the opposite angle.
     */
    private byte[] scaleRotateCompress(Bitmap bitmap, int saveHeightPx, int saveWidthPx, int cameraFacing, int orientation, int compressionRatio) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, saveHeightPx, saveWidthPx, false);

        Matrix matrix = new Matrix();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postTranslate(scaledBitmap.getWidth(), 0);
            matrix.postScale(-1, 1);
            matrix.postRotate((360 - orientation) % 360);
        } else {
            int rotate = orientation;
            if (rotate == 0) {
                rotate = 90;
            }
            matrix.postRotate(rotate);
        }

        Bitmap rotatedScaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        rotatedScaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressionRatio, bos);
        return bos.toByteArray();
    }

    /**
     * originalWidth / originalHeight is integer division: 1920x1080 gives 1, so the else branch
     * returns x = FULL_PHOTO_MIN_HEIGHT_SAVE_PX * 1080 / 1920 and y =
     * FULL_PHOTO_MIN_HEIGHT_SAVE_PX. The caller uses y as the scaled width and x as the height,
     * which keeps the 16:9 shape.
     */
    private Point calcFullPhotoSize(int originalWidth, int originalHeight) {
        if (originalWidth / originalHeight > 1) {
            return new Point(PhotoHeightUtils.FULL_PHOTO_MIN_WIDTH_SAVE_PX,
                    PhotoHeightUtils.FULL_PHOTO_MIN_WIDTH_SAVE_PX * originalWidth / originalHeight);
        } else {
            return new Point(PhotoHeightUtils.FULL_PHOTO_MIN_HEIGHT_SAVE_PX * originalHeight / originalWidth,
                    PhotoHeightUtils.FULL_PHOTO_MIN_HEIGHT_SAVE_PX);
        }
    }

    public class Photos {
        byte[] thumbnailPhoto;
        byte[] fullPhoto;
    }
}
