/*
 * A texture view that shows a camera's preview and binds the camera to its own surface texture
 * once that texture exists. When CameraManager registers the view as its own listener,
 * onSurfaceTextureAvailable attaches the camera, starts the preview and, on the first preview
 * frame, asks for one auto-focus pass. isTextureAvailable tracks whether the surface is alive, and
 * focus is requested only while it is and the device reports auto-focus.
 */
package elritec.apps.oneminute.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.IOException;

import elritec.apps.oneminute.util.Logger;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private String TAG = "phototo";
    private Camera camera;
    private boolean isTextureAvailable = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
    }

    /**
     * CameraManager sets this to null before releasing the camera, so the view drops its reference
     * to it.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Precondition: camera is non-null and the texture exists. A failure to attach the texture is
     * only logged, and the preview is started anyway.
     */
    public void updateCamera() {
        try {
            camera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            Logger.debug(TAG, "Error setting camera preview: " + e.getMessage());
        }
        camera.startPreview();
        // A one-shot callback fires on the first frame only, so focus is requested once per
        // updateCamera call, after frames are flowing.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                Logger.debug("Auto focus set :)");
                            }
                        }
                );
            }
        });
    }

    private boolean canRequestAutoFocus(Context context) {
        boolean hasAutoFocus = context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        return hasAutoFocus && isTextureAvailable;
    }

    private void autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
        if (canRequestAutoFocus(getContext())) {
            // Any running focus pass is cancelled first; a RuntimeException from autoFocus is
            // logged instead of propagating.
            camera.cancelAutoFocus();
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                Logger.error("Auto focus failed...", e);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        isTextureAvailable = true;
        updateCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        isTextureAvailable = false;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }
}
