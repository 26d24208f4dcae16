/*
 * Opens one hardware camera, shows its live preview inside a scrolling container, and takes single
 * photos that it hands to a caller-supplied callback. The constructor picks the first requested
 * facing that some camera offers and keeps that camera's id. initializePreview then waits for the
 * container's first layout, because opening the camera and choosing picture and preview sizes both
 * read the container's measured size. After that, startPreview and requestFocusAndTakePicture
 * drive the open camera, and releaseCameraAndPreview detaches the preview and frees the camera.
 * The isCameraOpen flag is shared by opening, shooting and the picture callback, so a second shot
 * is ignored until the first one's data has arrived.
 */
package elritec.apps.oneminute.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.util.Logger;

public class CameraManager {
    private Activity activity;

    private Camera camera;
    private CameraPreview preview;
    /**
     * Set by initializePreview; the size selection and the preview sizing both read its width and
     * height, so they need it laid out.
     */
    private ScrollView previewParent;
    /**
     * Preview view size in pixels, filled by calcAndSetPreviewSize; zero until the first layout
     * has opened the camera.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Stays back-facing unless the constructor finds a camera for an earlier entry of the
     * preferred list.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Index passed to Camera.open; set only by isCameraAvailable, so it stays 0 when no preferred
     * facing matched.
     */
    private int cameraId;
    /**
     * True while the camera is open and no picture is in flight; takePicture clears it and the
     * picture callback sets it again.
     */
    private boolean isCameraOpen;

    public CameraManager(Activity activity, int[] preferredCameraFacing) {
        this.activity = activity;
        // Entries are tried in order and the first facing found wins; isCameraAvailable stores
        // that camera's id as a side effect. An empty array, or one with no match, leaves the
        // back-facing default.
        for (int facing : preferredCameraFacing) {
            if (isCameraAvailable(facing)) {
                cameraFacing = facing;
                break;
            }
        }
    }

    public CameraManager(Activity activity) {
        this(activity, new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT});
    }

    public void initializePreview(final ScrollView previewParent) {
        this.previewParent = previewParent;
        // Returning true consumes every touch, so the user can never scroll the container.
        previewParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Deferred to the first global layout, since before it the container's width and height
        // are still zero, and both the picture size choice and the preview sizing compare with
        // them.
        previewParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call so the camera is opened only once;
                // the older method name is used below API 16, where the newer one does not exist.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    previewParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    previewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Order matters here. The camera must be open before the preview is built with it
                // and before its preview size is read for sizing. A camera that fails to open, as
                // one held by another app, gets no preview.
                if (!safeCameraOpen()) {
                    return;
                }
                preview = new CameraPreview(activity, camera);
                // Sizing before addView means the view is added with the computed LinearLayout
                // params rather than defaults.
                calcAndSetPreviewSize();
                // The preview listens to its own texture; once the texture exists it binds the
                // camera and starts the preview itself.
                preview.setSurfaceTextureListener(preview);
                ((LinearLayout) previewParent.findViewById(R.id.inner_parent)).addView(preview);
            }
        });
    }

    /**
     * Precondition: the camera is open, as after the layout step of initializePreview. It switches
     * back to continuous focus when offered, replacing the auto mode requestFocusAndTakePicture
     * may have set, then restarts the preview that the picture callback stopped.
     */
    public void startPreview() {
        Camera.Parameters params = camera.getParameters();
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
        camera.startPreview();
    }

    /**
     * Focuses once, then shoots. Without FOCUS_MODE_AUTO it shoots at once. Continuous focus is
     * first switched to auto for a single focus pass. Any exception still leads to a picture.
     * Without a camera, as when it failed to open, nothing happens.
     */
    public void requestFocusAndTakePicture(final TakePictureCallback callback) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                takePicture(callback);
            } else {
                if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    camera.cancelAutoFocus();
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(params);
                }

                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Ending the focus pass unlocks focus before shooting; the picture is
                        // taken whether or not focus succeeded.
                        camera.cancelAutoFocus();
                        takePicture(callback);
                    }
                });
            }
        } catch (Exception e) {
            // If the exception came from takePicture on the direct path, isCameraOpen is already
            // false, so this call only logs a warning and returns.
            takePicture(callback);
            Logger.error("Error during forcing focus. taking picture anyway", e.getMessage());
        }
    }

    /**
     * Drops overlapping shots: isCameraOpen is cleared before capture and set again only in the
     * JPEG callback, so a request arriving in between is ignored with a warning.
     */
    private void takePicture(final TakePictureCallback callback) {
        synchronized (camera) {
            if (!isCameraOpen) {
                Logger.warn("Ignore take picture request, camera is not open");
                return;
            }

            isCameraOpen = false;
            callback.onBeforeTakePicture();
            // Only the JPEG callback is given; no shutter or raw callback is requested.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The preview stays stopped after each shot; startPreview must be called to
                    // show a live image again.
                    camera.stopPreview();
                    Logger.debug("Photo taken ");
                    // Reopened before the caller is notified, so onPhotoTaken may request the next
                    // shot.
                    isCameraOpen = true;
                    callback.onPhotoTaken(data);
                }
            });
        }
    }

    /**
     * Detaches the camera from the preview first, then stops, releases and clears it. Each step is
     * skipped when its object is null, so it may run repeatedly or before anything was opened.
     */
    public void releaseCameraAndPreview() {
        if (preview != null) {
            preview.setCamera(null);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Releases any previous camera, opens the chosen id, then sets display orientation and picture
     * and preview sizes; the later steps use the new camera, so the order is fixed. Any exception,
     * such as a camera in use, is logged and returns false with isCameraOpen cleared.
     */
    private boolean safeCameraOpen() {
        boolean qOpened = false;
        try {
            releaseCameraAndPreview();
            camera = Camera.open(cameraId);
            setCameraDisplayOrientation();
            configurePreviewAndPictureSize();
            isCameraOpen = camera != null;
            qOpened = isCameraOpen;
        } catch (Exception e) {
            Logger.error(activity.getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            isCameraOpen = false;
        }
        return qOpened;
    }

    /**
     * Scales the camera's preview size up so the view covers the container in both directions at
     * the same aspect ratio; a side larger than the container overflows. Example: preview 1280x720
     * becomes 720 wide by 1280 tall; in a 1200x1600 container, 1280 < 1600 gives width
     * 720*1600/1280 = 900 and height 1600, then 900 < 1200 gives height 1600*1200/900 = 2133 and
     * width 1200.
     */
    private void calcAndSetPreviewSize() {
        // Camera screen rotated 90 degrees
        if (!activity.isFinishing()) {
            previewHeight = camera.getParameters().getPreviewSize().width;
            previewWidth = camera.getParameters().getPreviewSize().height;
            if (previewHeight < previewParent.getHeight()) {
                previewWidth = previewWidth * previewParent.getHeight() / previewHeight;
                previewHeight = previewParent.getHeight();
            }

            if (previewWidth < previewParent.getWidth()) {
                previewHeight = previewHeight * previewParent.getWidth() / previewWidth;
                previewWidth = previewParent.getWidth();
            }

            preview.setMinimumHeight(previewHeight);
            preview.setMinimumWidth(previewWidth);
            preview.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));
        }
    }

    /**
     * On a match the camera's id is kept for opening it; ids need not equal the facing constants.
     */
    private boolean isCameraAvailable(int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                cameraId = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor's mounting angle so
     * the preview appears upright; front cameras are mirrored, hence their own formula. Example:
     * sensor 90, display ROTATION_90: back gives (90 - 90 + 360) % 360 = 0; front gives (90 + 90)
     * % 360 = 180, then (360 - 180) % 360 = 180.
     */
    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Chooses the picture size first, then a preview size whose aspect ratio matches it, so the
     * preview lines up with what is captured; every choice is applied in one setParameters call at
     * the end.
     */
    private void configurePreviewAndPictureSize() {
        Camera.Parameters params = camera.getParameters();

        // Find the smallest picture size which
        //  1) is big enough for the preview view
        //  2) has nearly the same aspect ratio as the preview view
        // and fall back to the largest size if it has fewer pixels than 255 * 1080
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size appropriatePicSize = null;
        int minDimension = Integer.MAX_VALUE;
        // Example with a container 1080 wide by 1920 tall: 1920x1080 passes (1080 >= 1080, 1920 >=
        // 1920, ratio difference 0) and is kept if it has the fewest pixels so far, while 1280x720
        // fails as too small.
        for (Camera.Size size : sizes) {
            // remember that screen is rotated by 90 degrees
            if (size.height >= previewParent.getWidth()
                    && size.width >= previewParent.getHeight()
                    && aspectRatioDiff(size, previewParent.getHeight(), previewParent.getWidth()) < 0.2
                    && size.width * size.height < minDimension) {
                appropriatePicSize = size;
                minDimension = size.width * size.height;
            }
        }

        // fallback to largest size if it's desired size doesn't cut it
        if (appropriatePicSize != null) {
            if (appropriatePicSize.width * appropriatePicSize.height < 275400) {
                Camera.Size originalSize = appropriatePicSize;
                appropriatePicSize = getLargest(sizes);
                Logger.warnWithRemote("Failed to get big enough camera size", toString(originalSize), "fallback to largest", toString(appropriatePicSize));
                Logger.warnWithRemote("preview view size", toSizeString(previewParent), "all available size", toString(sizes));
            }
        } else {
            appropriatePicSize = params.getPictureSize();
            Logger.warnWithRemote("Failed to get appropriate picture size, just use default ", toString(appropriatePicSize));
            if (appropriatePicSize.width * appropriatePicSize.height < 275400 || appropriatePicSize.width < 1080) {
                Camera.Size originalSize = appropriatePicSize;
                appropriatePicSize = getLargest(sizes);
                Logger.warnWithRemote("Default turns out to be not good, ", toString(originalSize), "use largest", toString(appropriatePicSize),
                        "preview view size", toSizeString(previewParent), "all available size", toString(sizes));
            }
        }
        params.setPictureSize(appropriatePicSize.width, appropriatePicSize.height);

        // Find the largest preview size which
        //  1) is less than 0.05 aspect ratio difference with picture size (crop later)
        //  2) its has max pixels (pixels are small here)
        sizes = params.getSupportedPreviewSizes();
        Camera.Size appropriateSize = null;
        int maxDimension = -1;
        // Unlike the picture loop, this keeps the largest qualifying size, and the 0.05 tolerance
        // is measured against the chosen picture size rather than the container.
        for (Camera.Size size : sizes) {
            if (size.width * size.height > maxDimension
                    && aspectRatioDiff(size, appropriatePicSize) < 0.05) {
                appropriateSize = size;
                maxDimension = size.width * size.height;
            }
        }
        // fallback to largest if we end up with a too small size
        if (appropriateSize != null) {
            if (appropriateSize.width * appropriateSize.height < 137700) {
                Camera.Size originalSize = appropriateSize;
                appropriateSize = getLargest(sizes);
                Logger.warnWithRemote("Failed to get big enough preview size", toString(originalSize), "fallback to largest", toString(appropriateSize));
                Logger.warnWithRemote("preview size", toString(appropriateSize), "all available size", toString(sizes));
            }
            params.setPreviewSize(appropriateSize.width, appropriateSize.height);
        }

        // Continuous picture focus is set when offered, as startPreview also does.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(params);
    }

    /**
     * Returns the size with the most pixels; the first one wins on ties, and an empty list gives
     * null.
     */
    private Camera.Size getLargest(List<Camera.Size> sizes) {
        int largestSize = -1;
        Camera.Size largest = null;
        for (Camera.Size s : sizes) {
            if (largestSize < s.width * s.height) {
                largest = s;
                largestSize = s.width * s.height;
            }
        }
        return largest;
    }

    private String toString(Camera.Size size) {
        return "(w: " + size.width + ", h: " + size.height + ")";
    }

    /**
     * Concatenates the sizes without separators, for log lines.
     */
    private String toString(List<Camera.Size> sizes) {
        StringBuilder builder = new StringBuilder();
        for (Camera.Size s : sizes) {
            builder.append(toString(s));
        }
        return builder.toString();
    }

    private String toSizeString(View v) {
        return "(w: " + v.getWidth() + ", h: " + v.getHeight() + ")";
    }

    /**
     * Compares width-to-height ratios as an absolute difference; e.g. 1920x1080 (1.778) against
     * 1280x960 (1.333) gives about 0.444.
     */
    private float aspectRatioDiff(Camera.Size s1, Camera.Size s2) {
        return Math.abs(((float) s1.width / s1.height) - ((float) s2.width / s2.height));
    }

    /**
     * Callers pass the container's height as width because the camera image is rotated 90 degrees
     * relative to the screen.
     */
    private float aspectRatioDiff(Camera.Size s1, int width, int height) {
        return Math.abs(((float) s1.width / s1.height) - ((float) width / height));
    }

    /**
     * onBeforeTakePicture runs synchronously before capture begins; onPhotoTaken receives the JPEG
     * bytes after the preview has been stopped.
     */
    public interface TakePictureCallback {
        void onBeforeTakePicture();
        void onPhotoTaken(byte[] imageData);
    }
}
