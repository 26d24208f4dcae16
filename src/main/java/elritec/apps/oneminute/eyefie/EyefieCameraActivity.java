/*
 * Shows a camera preview and takes one photo when the shutter is tapped. The photo is cropped to a
 * square matching the visible preview, scaled to the eyefie diameter, rotated or mirrored upright,
 * and saved as a JPEG. Only the newest photo is kept: the eyefie folder is emptied before each
 * save, and the file name goes into shared preferences under eyefieImageFileName, where
 * EyefieShareActivity reads it. The CameraManager is created in onCreate and released in
 * onDestroy, so getBitmap depends on it still being live when the photo callback fires.
 */
package elritec.apps.oneminute.eyefie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;

import com.amplitude.api.Amplitude;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.camera.CameraManager;
import elritec.apps.oneminute.util.FileUtils;
import elritec.apps.oneminute.util.Preferences;

public class EyefieCameraActivity extends AppCompatActivity {

    private CameraManager cameraManager;

    public EyefieCameraActivity() {
    }

    public static File getEyefieFile(Context context, String fileName) {
       return FileUtils.createFolderAndFile(getEyefieFolder(context), fileName);
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so a private internal
     * folder is used instead; saving, clearing and EyefieShareActivity's loading all call this, so
     * they resolve to the same folder.
     */
    private static File getEyefieFolder(Context context) {
        // If external storage is not available this falls back to
        // app internal storage.
        File folderDir = context.getExternalFilesDir("eyefie");
        if (folderDir == null) { // Failed to get external eyefie folder dir
            folderDir = context.getDir("eyefie", MODE_PRIVATE);
        }
        return folderDir;
    }

    /**
     * Removes every file directly inside the folder and ignores whether each delete succeeded.
     */
    private static void clearEyefieFolder(Context context) {
        File eyefieFolder = getEyefieFolder(context);
        File[] oldFiles = eyefieFolder.listFiles();
        for (File oldFile : oldFiles) {
            oldFile.delete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eyefie_camera_activity);

        // Both facings are passed as acceptable, so CameraManager may open either the front or the
        // back camera.
        int[] matchingSupportedCameraFacings = new int[] {
                Camera.CameraInfo.CAMERA_FACING_FRONT,
                Camera.CameraInfo.CAMERA_FACING_BACK };
        cameraManager = new CameraManager(this, matchingSupportedCameraFacings);
        ScrollView cameraPreviewParent = (ScrollView) findViewById(R.id.camera_preview_parent);
        cameraManager.initializePreview(cameraPreviewParent);

        final View shutterButton = findViewById(R.id.shutter_button);

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the shutter blocks a second tap from starting another capture; nothing
                // here shows it again, since a finished capture moves on to the share screen.
                shutterButton.setVisibility(View.GONE);
                cameraManager.requestFocusAndTakePicture(new CameraManager.TakePictureCallback() {
                    @Override
                    public void onBeforeTakePicture() {
                    }

                    @Override
                    public void onPhotoTaken(byte[] data) {
                        // Clearing before writing leaves the new file as the only file in the
                        // folder.
                        clearEyefieFolder(EyefieCameraActivity.this);
                        // The current time in milliseconds gives each capture a name distinct from
                        // the one it replaces.
                        String eyefieFileName = "eyefie" + System.currentTimeMillis() + ".jpg";
                        File image = getEyefieFile(EyefieCameraActivity.this, eyefieFileName);
                        Bitmap bitmap = getBitmap(data);
                        saveBitmap(image, bitmap);
                        // commit writes synchronously, so the name is stored before the share
                        // screen starts and reads it.
                        Preferences.getSharedPreferencesEditor(EyefieCameraActivity.this)
                                .putString("eyefieImageFileName", eyefieFileName).commit();
                        // CLEAR_TOP with SINGLE_TOP reuses a share activity already on the back
                        // stack, finishing the activities above it, this one included, and
                        // delivers the intent to its onNewIntent.
                        startActivity(new Intent(EyefieCameraActivity.this, EyefieShareActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the camera and preview opened in onCreate; after this, getBitmap can no longer
        // be used.
        cameraManager.releaseCameraAndPreview();
        cameraManager = null;
        super.onDestroy();
    }

    /**
     * The sensor image is landscape relative to the portrait preview, so bitmap height maps to
     * preview width and bitmap width maps to preview height. Example: a 1920x1080 photo, a
     * 720x1280 preview, a 720x1000 parent, a 300 px diameter and orientation 90 give a 450 px
     * crop. The crop lands at x 735-210=525 and y 315, is scaled to 300x300, and is then rotated.
     */
    public Bitmap getBitmap(byte[] fullImageData) {
        int saveHeightPx = getResources().getDimensionPixelSize(R.dimen.eyefie_image_diameter);

        int cameraFacing = cameraManager.getCameraFacing();
        int previewWidth = cameraManager.getPreviewWidth();
        int previewHeight = cameraManager.getPreviewHeight();

        Bitmap fullBitmap = BitmapFactory.decodeByteArray(fullImageData, 0, fullImageData.length);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraManager.getCameraId(), info);

        // The diameter, in preview pixels, is scaled into photo pixels, with the multiplication
        // done first to keep integer precision: 300*1080/720 gives 450.
        int cropHeight = saveHeightPx * fullBitmap.getHeight() / previewWidth;
        int cropWidth = cropHeight; // Width and height are the same
        // Half of what the preview overflows its scrolling parent by on each side: (1280-1000)/2
        // gives 140 px vertically, and 0 px horizontally when the widths match.
        int previewCropHorizontalDiffPx = (previewWidth - findViewById(R.id.camera_preview_parent).getWidth()) / 2;
        int previewCropVerticalDiffPx = (previewHeight - findViewById(R.id.camera_preview_parent).getHeight()) / 2;

        // The crop starts from the photo's center and shifts by the scaled overflow; with
        // orientation 90 the shift is negative, and any other orientation makes it positive.
        int cropX = (((fullBitmap.getWidth() - cropWidth) / 2) +
                (int) ((info.orientation == 90 ? -1 : 1) * ((float) fullBitmap.getWidth() / previewHeight * previewCropVerticalDiffPx)));
        int cropY = (((fullBitmap.getHeight() - cropHeight) / 2) +
                (int) ((info.orientation == 90 ? -1 : 1) * ((float) fullBitmap.getHeight() / previewWidth * previewCropHorizontalDiffPx)));

        Bitmap croppedBitmap = Bitmap.createBitmap(fullBitmap, cropX, cropY, cropWidth, cropHeight);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, saveHeightPx, saveHeightPx, false);

        // Rotate the bitmap to be the right way up
        Matrix matrix = new Matrix();
        // Front-camera frames are mirrored horizontally and then turned back by 360 minus the
        // sensor orientation, so an orientation of 270 gives a rotation of 90.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postTranslate(resizedBitmap.getWidth(), 0);
            matrix.postScale(-1f, 1f);
            matrix.postRotate((360 - info.orientation) % 360);
        } else {
            // The back camera is rotated by its sensor orientation, and an orientation of 0 is
            // rotated by 90 as well.
            matrix.postRotate(info.orientation == 0 ? 90 : info.orientation);
        }

        // Filtering is on here because the rotation matrix resamples the pixels, unlike the
        // unfiltered scaling above.
        return Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
                resizedBitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the JPEG at quality 100; a failure is only printed, so the caller still stores the
     * file name and opens the share screen.
     */
    private void saveBitmap(File file, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
