/*
 * Computes a view height from the ratio of the saved photo's height to its width and writes it
 * into the view's layout params. setViewHeightForPhoto applies the height at once if the view is
 * already measured, and again after the next global layout pass; getPhotoHeightPx does the
 * arithmetic for both paths.
 */
package elritec.apps.oneminute.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Sizes views so their height matches the aspect ratio of the saved photos.
 */
public class PhotoHeightUtils {

    public static final int PHOTO_WIDTH_SAVE_PX = 1080;
    public final static int PHOTO_HEIGHT_SAVE_PX = 255;
    public static final int FULL_PHOTO_MIN_WIDTH_SAVE_PX = 1080;
    public static final int FULL_PHOTO_MIN_HEIGHT_SAVE_PX = 1920;
    /**
     * Confine the view's height to the saved photo's aspect ratio.
     *
     * @param view
     *     the view to confine
     * @param isFullSize
     *     true to use twice the normal height
     */
    public static void setViewHeightForPhoto(final View view, final boolean isFullSize) {

        // The listener removes itself on its first call, so it resizes the view after one layout
        // pass only and does not run again when the view is resized later.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before Jelly Bean only the older method name exists, so the API level check
                // picks the call the running platform provides.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = getPhotoHeightPx(view.getMeasuredWidth(), isFullSize);
                view.setLayoutParams(params);
            }
        });

        // A measured width of zero means the view has not been laid out yet, so only the deferred
        // listener will set the height.
        if (view.getLayoutParams() != null && view.getMeasuredWidth() != 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = getPhotoHeightPx(view.getMeasuredWidth(), isFullSize);
            view.setLayoutParams(params);
        }
    }

    public static int getPhotoHeightPx(int desiredWidth, boolean isFullSize) {
        // The ratio is truncated after scaling, then doubled for full size. Example: width 1080
        // gives 255; width 540 gives 127 (from 127.5), and full size gives 254.
        int actualHeight = (int) ((PHOTO_HEIGHT_SAVE_PX / (double) PHOTO_WIDTH_SAVE_PX) * desiredWidth);
        if (isFullSize) {
            return actualHeight * 2;
        } else {
            return actualHeight;
        }
    }
}
