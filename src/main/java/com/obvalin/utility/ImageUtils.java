/*
 * Captures, picks, shrinks and saves images through a single working file named temp.jpg in an app
 * folder on external storage. The camera writes straight into temp.jpg, and a picked gallery image
 * reaches it through copyFileFromUri. The two compress methods then read it, scale it to fit
 * 918x1224, rotate it by its EXIF orientation and write a JPEG. The request codes held in the
 * instance fields have to be set, through pickImage, showDocumentTypeExpiryChooserDialog or the
 * setters, before the camera or gallery is started, because the activity matches results on them.
 * A static AsyncTask downloads a profile image, and static flags keep a second download from
 * starting while one is still running.
 */
package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class for handling the image capturing and taking from gallery. The captured image is scaled down to fit
 * within 918x1224 px, rotated according to its EXIF orientation and saved as a compressed JPEG.
 */

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * Request code the camera intent is started with. It is public and replaced by pickImage,
     * showDocumentTypeExpiryChooserDialog and setCameraRequestCode, so results coming back to the
     * activity must be matched against its value at that time.
     */
    public int cameraRequestCode = 514;
    /**
     * Request codes passed to AppManager.askUserToGrantPermission, one per action that needs a
     * permission. The constructor assigns them 2 to 5.
     */
    private int cameraPermission, readFilePermission, openGalleryPermission, saveBitmapPermission;
    /**
     * Static cache of the system camera package, shared by every instance; it stays null and is
     * searched for again on each call when no match is found.
     */
    private static String defaultCameraPackage = null;
    /**
     * Request code used by openGallery; 515 applies until pickImage or setGalleryRequestCode
     * replaces it.
     */
    private int galleryRequestCode = 515;
    private Activity activity;


    /**
     * Keeps the activity for dialogs, intents, permissions and the package manager, and fills the
     * static camera package cache the first time it is needed.
     */
    public ImageUtils(Activity activity) {
        this.activity = activity;
        cameraPermission = 2;
        readFilePermission = 3;
        openGalleryPermission = 4;
        saveBitmapPermission = 5;
        // The return value is ignored here; the call is made only for its side effect of filling
        // defaultCameraPackage, which shows a progress dialog while installed apps are scanned.
        if (defaultCameraPackage == null)
            getDefaultCameraPackage(activity);
    }

    /**
     * @param source : 0 = for custom picker dialog
     *               1 = for camera only
     *               2 = for gallery only
     */
    public void pickImage(int cameraRequestCode, int galleryRequestCode, int source) {
        // Stored before anything is started so that startCamera and openGallery, which are also
        // reached later from the dialog buttons, use the codes the caller expects.
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;

        // Any source value other than 1 or 2 falls back to the chooser dialog, so 0 and, for
        // example, 7 behave the same way.
        switch (source) {
            case 0:
                showImageChooserDialog();
                break;

            case 1:
                startCamera();
                break;

            case 2:
                openGallery();
                break;

            default:
                showImageChooserDialog();
                break;
        }
    }

    /**
     * Shows a dimmed dialog with Camera and Gallery buttons. Each button closes the dialog and
     * then calls startCamera or openGallery, which use the request codes already stored.
     */
    private void showImageChooserDialog() {
        try {
            final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_image_chooser);
            final Window window = dialog.getWindow();
            final WindowManager.LayoutParams wlp = window.getAttributes();
            // 0.6 darkens the screen behind the dialog by 60%, but only together with the
            // FLAG_DIM_BEHIND set on the next line.
            wlp.dimAmount = 0.6f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A back press or a touch outside the dialog closes it without starting anything and
            // without a callback to the caller.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            final Button btnCamera = dialog.findViewById(R.id.btnCamera);
            final Button btnGallery = dialog.findViewById(R.id.btnGallery);
            final TextView tvTitle = dialog.findViewById(com.supervisorapp.agent.R.id.tvTitle);

            btnCamera.setText(Restring.getString(activity, R.string.camera));
            btnGallery.setText(Restring.getString(activity, R.string.gallery));
            tvTitle.setText(Restring.getString(activity, R.string.pick_image_from));

            btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first so it does not stay on screen under the camera
                    // or the permission prompt.
                    dialog.dismiss();
                    startCamera();
                }
            });

            btnGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openGallery();
                }
            });

            dialog.show();

        } catch (Exception e) {
            // A failure while building the dialog, such as a view id that is missing from the
            // layout, is logged and the user sees nothing.
            Log.e(TAG, "Crashed: " + e);
        }
    }


    /**
     * Reuses the chooser layout, relabelling the second button as a document source. Only the
     * camera request code is replaced; the document picker always uses the fixed code 546.
     */
    public void showDocumentTypeExpiryChooserDialog(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
        try {
            final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_image_chooser);
            final Window window = dialog.getWindow();
            final WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.dimAmount = 0.6f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            final Button btnCamera = dialog.findViewById(R.id.btnCamera);
            final Button btnGallery = dialog.findViewById(R.id.btnGallery);
            final TextView tvTitle = dialog.findViewById(com.supervisorapp.agent.R.id.tvTitle);

            btnCamera.setText(Restring.getString(activity, R.string.camera));
            // The layout ids stay the same; only the label text differs from
            // showImageChooserDialog.
            btnGallery.setText(Restring.getString(activity, R.string.document));
            tvTitle.setText(Restring.getString(activity, R.string.pick_doc_from));

            btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    startCamera();
                }
            });

            btnGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Opens a picker for any content type instead of the image-only gallery, with
                    // no permission check first.
                    openDocumentAndImages();
                }
            });

            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, "Crashed: " + e);
        }
    }


    private void openDocumentAndImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // The result arrives at the activity under 546 whatever request codes this instance holds.
        activity.startActivityForResult(intent, 546);
    }


    /**
     * Convenience form that stores 301 as the camera code and 302 as the gallery code, then shows
     * the chooser dialog.
     */
    public void pickImage() {
        pickImage(301, 302, 0);
    }


    /**
     * Checks the permission, camera hardware, mounted storage and an activity able to take the
     * intent, in that order, returning quietly or with a snackbar at the first failure. It then
     * points the capture output at temp.jpg so compressImage can read it later.
     */
    public void startCamera() {
        Log.e(TAG, "startCamera" + cameraRequestCode);
        Log.i("activity", "==" + (activity instanceof VerificationActivity));
        // When askUserToGrantPermission returns false the capture is abandoned, and the caller has
        // to call startCamera again once the permission is granted.
        if (!AppManager.getInstance().askUserToGrantPermission(activity, Manifest.permission.CAMERA,
                Restring.getString(activity, R.string.please_grant_permission_to_access_camera), cameraPermission))
            return;

        if (!isCameraAvailable()) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.camera_feature_unavailable), 0);
            return;
        }

        // Mounted external storage is required because the photo is written into the app folder
        // under the external storage root.
        if (!isExternalStorageAvailable()) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.camera_feature_unavailable), 0);
            return;
        }

        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can handle ACTION_IMAGE_CAPTURE, starting the intent would throw, so
        // the method returns silently instead.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }

        // temp.jpg is shared with copyFileFromUri and both compress methods, so each capture
        // overwrites the previous working image.
        File directory = getDirectory(Constants.FileType.IMAGE_FILE);
        File image = new File(directory, "temp.jpg");
        if (!image.exists()) {
            try {
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On API 22 and above a content Uri from FileProvider is passed; a plain file Uri is used
        // only up to API 21. If the FileProvider call throws, the intent goes out with no
        // EXTRA_OUTPUT.
        if (Build.VERSION.SDK_INT > 21) {
            try {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.supervisorapp.agent.provider", image));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

        // Returns the cached package when there is one; otherwise it scans again.
        String defaultCameraPackageName = getDefaultCameraPackage(activity);
        if (defaultCameraPackageName != null)
            cameraIntent.setPackage(defaultCameraPackageName);

        // Pinning the intent to a found package can fail to start, so the intent is retried with
        // the package cleared and the system picks a camera app. An exception thrown by that
        // second attempt is not caught.
        try {
            activity.startActivityForResult(cameraIntent, cameraRequestCode);
        } catch (Exception e) {
            cameraIntent.setPackage(null);
            activity.startActivityForResult(cameraIntent, cameraRequestCode);
        }
    }

    /**
     * Finds the first installed system app whose label equals "Camera", ignoring case, and caches
     * its package name in the static field. The scan runs only while the cache is null, and a
     * progress dialog covers it.
     */
    private String getDefaultCameraPackage(Activity activity) {
        if (defaultCameraPackage != null)
            return defaultCameraPackage;

        // The progress dialog is shown only for a non-null activity, but the scan below always
        // uses the instance's activity field.
        if (activity != null)
            ProgressDialog.show(activity);

        try {
            List<ApplicationInfo> installedApps = this.activity.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

            for (int i = 0; i < installedApps.size(); i++) {
                int flags = installedApps.get(i).flags;
                // FLAG_SYSTEM is bit 1, so comparing the masked value with 1 keeps only apps that
                // ship with the system image.
                if ((flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    String app = installedApps.get(i).loadLabel(this.activity.getPackageManager()).toString();
                    if (app.equalsIgnoreCase("Camera")) {
                        defaultCameraPackage = installedApps.get(i).packageName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after both a normal scan and a caught exception, so the progress dialog is
        // dismissed in either case.
        ProgressDialog.dismiss();
        return defaultCameraPackage;
    }

    /**
     * It is used to get the directory to store the output files for app
     *
     * @param filetype FileType to determine the output directory
     * @return File directory
     */
    private static File getDirectory(Constants.FileType filetype) {
        // Builds a path of the form external storage root, then a fixed app folder, then the
        // directory of the file type, creating any missing folders. Returns null when anything
        // throws.
        try {
            String dirPath = Environment.getExternalStorageDirectory() + File.separator + "Supervisor App" +
                    File.separator + filetype.directory;
            File directory = new File(dirPath);
            if (!directory.exists())
                directory.mkdirs();
            return directory;
        } catch (Exception e) {
            e.printStackTrace();
            // Callers pass the result straight into new File(directory, name), so a null here is
            // not reported to them.
            return null;
        }
    }

    /**
     * Reports whether the device declares the camera feature, without checking whether the camera
     * is in use.
     */
    private boolean isCameraAvailable() {
        Log.e(TAG, "isCameraAvailable");
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state; read-only or removed states
     * return false.
     */
    private boolean isExternalStorageAvailable() {
        Log.e(TAG, "isExternalStorageAvailable");
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Streams the content behind the picked Uri into temp.jpg, replacing its previous contents, so
     * a gallery pick follows the same path through compressImage as a camera capture.
     */
    public void copyFileFromUri(Uri selectedImage) throws IOException {
        Log.e(TAG, "copyFileFromUri");
        // A null activity or Uri returns without copying, so temp.jpg keeps whatever image it held
        // before.
        if (activity == null || selectedImage == null)
            return;

        InputStream in;
        OutputStream out;
        in = activity.getContentResolver().openInputStream(selectedImage);
        try {
            File directory = getDirectory(Constants.FileType.IMAGE_FILE);
            // The nested finally blocks close the output first and then the input, even when a
            // read or write throws; the IOException still reaches the caller.
            out = new FileOutputStream(new File(directory, "temp.jpg"));
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Reads temp.jpg, decodes it with sampling, draws it onto a bitmap that fits 918x1224, rotates
     * it by EXIF orientation and saves it as a timestamped JPEG at quality 70. Returns the saved
     * path, or null when the permission is missing or any step before rotation fails.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public String compressImage() {
        // Writing to external storage needs this permission; without it the method returns null
        // and nothing is read.
        if (!AppManager.getInstance().askUserToGrantPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Restring.getString(activity, R.string.please_grant_permission_to_storage), saveBitmapPermission))
            return null;

        String filePath;
        Bitmap scaledBitmap;
        try {
            File directory = getDirectory(Constants.FileType.IMAGE_FILE);
            filePath = new File(directory, "temp.jpg").getAbsolutePath();

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated, so the size is known before the full decode.
            BitmapFactory.decodeFile(filePath, option);
            int imageH = option.outHeight;
            int imageW = option.outWidth;
            float ratioImage = (float) imageW / imageH;
            int newH = imageH;
            int newW = imageW;

            // Portrait images below the 0.75 ratio are fitted by height, wider ones by width.
            // Example: 1080x2400 has a ratio of 0.45, giving 550x1224; 4000x3000 has a ratio of
            // 1.33, giving 918x688; 3024x4032 is exactly 0.75 and gives 918x1224. Images already
            // within 918x1224 keep their size.
            if (imageH > 1224 || imageW > 918) {
                //here we check whether image is portrait or landscape.
                if (ratioImage < 0.75) {
                    newW = (int) (1224f / imageH * imageW);
                    newH = 1224;
                } else if (ratioImage > 0.75) {
                    newW = 918;
                    newH = (int) (918f / imageW * imageH);
                } else {
                    newH = 1224;
                    newW = 918;
                }
            }
            // Sampling cuts the decoded size by whole factors so the full-resolution pixels are
            // never held in memory; the canvas below scales the result the rest of the way.
            option.inSampleSize = calculateInSampleSize(option, newW, newH);
            option.inJustDecodeBounds = false;
            option.inPurgeable = true;
            option.inInputShareable = true;
            // Gives the decoder its own 16 KB scratch buffer.
            option.inTempStorage = new byte[16 * 1024];


            Bitmap realImage = BitmapFactory.decodeFile(filePath, option);
            try {
                realImage = BitmapFactory.decodeFile(filePath, option);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // After the full decode, outWidth and outHeight hold the sampled size. For 3024x4032
            // sampled by 3 that is 1008x1344, so both ratios are 918/1008, about 0.91.
            float ratioX = newW / (float) option.outWidth;
            float ratioY = newH / (float) option.outHeight;
            float middleX = newW / 2.0f;
            float middleY = newH / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // Drawing the bitmap centred on the target and scaling about that centre makes it fill
            // the canvas. Example: the 1008x1344 image is drawn at (-45, -60), and scaling by 0.91
            // around (459, 612) maps it onto 0..918 by 0..1224. If decoding returned null,
            // realImage.getWidth throws and the method returns null.
            canvas.drawBitmap(realImage, middleX - realImage.getWidth() / 2, middleY - realImage.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String newPath = null;
        try {
            // The orientation is read from temp.jpg on disk, because the scaled bitmap carries no
            // EXIF data.
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientations 6, 3 and 8 mean rotate 90, 180 and 270 degrees. A missing tag
            // (default 0) or any other value leaves the matrix as identity.
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // The copy is rotated by the matrix, so for 90 and 270 a 918x1224 bitmap comes out as
            // 1224x918. An IOException from ExifInterface skips the rotation and the unrotated
            // bitmap is saved.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Failures while saving are logged and leave newPath as null.
            newPath = saveBitmapImage(scaledBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPath;
    }


    /**
     * It is used to open gallery
     */
    public void openGallery() {
        // Launches the image picker under galleryRequestCode after the storage permission check.
        // The activity then receives the picked Uri, which copyFileFromUri can copy into temp.jpg.
        Log.e(TAG, "openGallery");
        if (!AppManager.getInstance().askUserToGrantPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Restring.getString(activity, R.string.please_grant_permission_to_storage), openGalleryPermission))
            return;

        try {
            Intent intent = new Intent().setAction(Intent.ACTION_PICK).setType("image/*");
            activity.startActivityForResult(intent, galleryRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // When no activity can handle the pick intent, the user is told no gallery is
            // available.
            Utils.snackBar(activity, Restring.getString(activity, R.string.no_gallery), 2);
        }
    }

    /**
     * to find the max possible inSampleSize for compressing the image
     *
     * @param options   BitmapFactory
     * @param reqWidth  New required width
     * @param reqHeight New required height
     * @return compression ratio
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Starts from the smaller rounded ratio between the source and target sides, then raises
        // it until the sampled pixel count is at most twice the target pixel count. Example:
        // 3024x4032 into 918x1224 gives rounded ratios of 3 and 3. Then 12,192,768 / 9 =
        // 1,354,752, which is within the cap of 2,247,264, so the result is 3.
        Log.e(TAG, "calculateInSampleSize");
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already no larger than the target keep a factor of 1, unless the pixel cap below
        // raises it.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            // Taking the smaller ratio keeps both sampled sides at or above roughly the target, so
            // the canvas scales down rather than up.
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        final float totalPixels = width * height;
        // The float pixel product avoids int overflow in the division below, although width *
        // height is computed in int first.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Each step increases the factor by 1, dividing the pixel count by the factor squared; a
        // factor of 1 is already enough for small images.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
            inSampleSize++;

        Log.e(TAG, "calculateInSampleSize==" + inSampleSize);
        return inSampleSize;
    }


    /**
     * Writes the bitmap as a JPEG at quality 70 to the given path and returns the File, or null on
     * failure. The whole image is compressed into memory first and then written in one call.
     */
    public static File convertBitmapToFile(Bitmap bitmap, String filePath) throws IOException {
        Log.e(TAG, "convertBitmapToFile");
        File file = new File(filePath);
        // The file is created, or left as it is if it already exists, before the null check, so a
        // null bitmap still leaves an empty file behind.
        file.createNewFile();

        if (bitmap == null)
            return null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The compressed bytes are built in memory so the output file is opened only once they
            // are ready; the finally block closes it even when the write fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the bitmap under a name that includes the current time and returns its absolute path,
     * or null when convertBitmapToFile fails.
     */
    private String saveBitmapImage(Bitmap bitmap) throws IOException {
        Log.e(TAG, "saveBitmapImage");
        // The pattern puts day, month and year, then hour, minute and second, with the English
        // locale keeping the digits ASCII. Two saves within the same second share a name, and the
        // later one replaces the earlier.
        SimpleDateFormat s = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.ENGLISH);
        String format = s.format(new Date());
        String fileName = "Image_" + format + ".jpg";

        File directory = getDirectory(Constants.FileType.IMAGE_FILE);
        String filePath = new File(directory, fileName).getAbsolutePath();

        // A null result covers both a null bitmap and a write that threw.
        if (convertBitmapToFile(bitmap, filePath) == null)
            return null;
        return filePath;
    }

    /**
     * Overrides the code startCamera uses, without starting anything.
     */
    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    /**
     * Overrides the code openGallery uses, without starting anything.
     */
    public void setGalleryRequestCode(int galleryRequestCode) {
        this.galleryRequestCode = galleryRequestCode;
    }


    /**
     * Callback for the profile image download. It receives the bytes returned by
     * Dependencies.getUserProfileImagePath, not a file path string.
     */
    public interface ImageDownload {
        void onSuccess(byte[] imagePath);
    }

    /**
     * Static, so a single listener is shared by all downloads; each call to
     * setCallbackFileDownload replaces the previous one.
     */
    private static ImageDownload callbackFileDownload;
    /**
     * Timeout retries used by the current download chain. imageUrlToBitmap resets it, and up to
     * three attempts are made in total.
     */
    private static int retry = 0;

    /**
     * Starts one background download unless another is still running; a call made during a
     * download is dropped. The activity argument takes no part in the download.
     */
    public static void imageUrlToBitmap(String url, Activity activity) {
        if (inProgressDownload)
            return;

        retry = 0;
        new DownloadFileAsync().execute(url);
    }

    /**
     * Set in onPreExecute and cleared only by the task in the chain that finishes without
     * retrying.
     */
    private static boolean inProgressDownload = false;

    /**
     * Downloads the body at a URL into memory. On the main thread it then hands the bytes to
     * Dependencies, notifies the callback and writes a recompressed copy to agent_image.jpg.
     */
    static class DownloadFileAsync extends AsyncTask<String, Integer, ByteArrayOutputStream> {
        /**
         * Marks a task that has handed its work to a new task, so that its own onPostExecute
         * leaves the in-progress flag and the callback to its successor.
         */
        private boolean retrying = false;

        @Override
        protected void onPreExecute() {
            Log.e("save profile image", "come");
            // Set before the background work begins, so a second imageUrlToBitmap call made during
            // the download returns at once.
            inProgressDownload = true;
            super.onPreExecute();
        }

        @Override
        protected ByteArrayOutputStream doInBackground(String... aurl) {
            // Only the first URL argument is used. The whole response is buffered in a
            // ByteArrayOutputStream, and the stream is closed by try-with-resources.
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) conexion;
                httpConn.setDoInput(true);
                httpConn.connect();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (InputStream is = conexion.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while (-1 != (len1 = is.read(buffer))) {
                        baos.write(buffer, 0, len1);
                    }
                }
                return baos;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // Attempts are counted through the static retry field. The first two timeouts
                // raise it to 1 and then 2 and start a fresh task with the same URL, and a third
                // timeout returns null.
                if (retry == 2) {
                    return null;
                } else {
                    try {
                        retry++;
                        new DownloadFileAsync().execute(aurl);
                        // Set only once the new task has been started; if execute throws, this
                        // task ends normally with a null result.
                        retrying = true;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ByteArrayOutputStream bitmap) {
            // A task that started a successor returns here, leaving inProgressDownload true until
            // the last task in the chain finishes.
            if (retrying)
                return;

            inProgressDownload = false;
            // A failed download still stores a placeholder byte array rather than nothing, and
            // listeners are notified either way.
            if (bitmap == null)
                Dependencies.saveUserProfileImage("error".getBytes());
            else
                Dependencies.saveUserProfileImage(bitmap.toByteArray());
            // The callback receives whatever Dependencies now returns for the profile image, in
            // both the success and the failure case.
            if (callbackFileDownload != null)
                callbackFileDownload.onSuccess(Dependencies.getUserProfileImagePath());

            // When decoding succeeds, the image is written again as a JPEG at quality 20 to
            // agent_image.jpg; bytes that do not decode as an image are only stored through
            // Dependencies.
            if (bitmap != null) {
                Bitmap resized = BitmapFactory.decodeByteArray(bitmap.toByteArray(), 0, bitmap.toByteArray().length);
                if (resized != null) {
                    resized.compress(Bitmap.CompressFormat.PNG, 20, bitmap);
                    convertBitmapToFileForProfileImage(resized);
                }
            }
            Log.e("save profile image", "done");
        }

    }


    /**
     * Registers the listener and calls it at once when Dependencies already holds a non-empty
     * image, so a late subscriber still gets the current image.
     */
    public static void setCallbackFileDownload(ImageDownload callbackFileDownload) {
        ImageUtils.callbackFileDownload = callbackFileDownload;
        // getUserProfileImagePath is read three times: once for the null check, once for the
        // length check and once as the callback argument.
        if (Dependencies.getUserProfileImagePath() != null && Dependencies.getUserProfileImagePath().length > 0)
            ImageUtils.callbackFileDownload.onSuccess(Dependencies.getUserProfileImagePath());
    }


    /**
     * Writes the downloaded profile image as a JPEG at quality 20 to the fixed name
     * agent_image.jpg, replacing the previous file. Every exception is ignored.
     */
    private static void convertBitmapToFileForProfileImage(Bitmap bitmap) {
        Log.e(TAG, "convertBitmapToFile");
        try {
            File directory = getDirectory(Constants.FileType.IMAGE_FILE);
            String filePath = new File(directory, "agent_image.jpg").getAbsolutePath();
            File file = new File(filePath);
            file.createNewFile();
            // As with convertBitmapToFile, the file is created before the null check, so a null
            // bitmap leaves an empty file.
            if (bitmap == null)
                return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same decode, scale and rotate steps as compressImage, reading temp.jpg. The result goes to
     * the fixed file camera_compare_image.jpg at quality 40 instead of a timestamped name, so each
     * call replaces the previous comparison image.
     */
    public String compressImageOfFaceCompare() {
        if (!AppManager.getInstance().askUserToGrantPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Restring.getString(activity, R.string.please_grant_permission_to_storage), saveBitmapPermission))
            return null;

        String filePath;
        Bitmap scaledBitmap;
        try {
            File directory = getDirectory(Constants.FileType.IMAGE_FILE);
            filePath = new File(directory, "temp.jpg").getAbsolutePath();

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, option);
            int imageH = option.outHeight;
            int imageW = option.outWidth;
            float ratioImage = (float) imageW / imageH;
            int newH = imageH;
            int newW = imageW;

            // The same fitting rule as compressImage: 1080x2400 becomes 550x1224, 4000x3000
            // becomes 918x688, and 3024x4032 becomes 918x1224.
            if (imageH > 1224 || imageW > 918) {
                //here we check whether image is portrait or landscape.
                if (ratioImage < 0.75) {
                    newW = (int) (1224f / imageH * imageW);
                    newH = 1224;
                } else if (ratioImage > 0.75) {
                    newW = 918;
                    newH = (int) (918f / imageW * imageH);
                } else {
                    newH = 1224;
                    newW = 918;
                }
            }
            option.inSampleSize = calculateInSampleSize(option, newW, newH);
            option.inJustDecodeBounds = false;
            option.inPurgeable = true;
            option.inInputShareable = true;
            option.inTempStorage = new byte[16 * 1024];


            Bitmap realImage = BitmapFactory.decodeFile(filePath, option);
            try {
                realImage = BitmapFactory.decodeFile(filePath, option);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            float ratioX = newW / (float) option.outWidth;
            float ratioY = newH / (float) option.outHeight;
            float middleX = newW / 2.0f;
            float middleY = newH / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(realImage, middleX - realImage.getWidth() / 2, middleY - realImage.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String newPath = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Returns the fixed path on success. A failure is logged and gives null.
            newPath = convertBitmapToFileForCompareImage(scaledBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPath;
    }

    /**
     * Writes the bitmap as a JPEG at quality 40 to camera_compare_image.jpg and returns the
     * absolute path, or null for a null bitmap or a failed write.
     */
    private static String convertBitmapToFileForCompareImage(Bitmap bitmap) throws IOException {
        Log.e(TAG, "convertBitmapToFile");
        String filePath;
        // The fixed name means each call replaces the file written by the previous one.
        filePath = new File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), "camera_compare_image.jpg").getAbsolutePath();
        File file = new File(filePath);
        file.createNewFile();
        if (bitmap == null)
            return null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 40 is lower than the 70 used by convertBitmapToFile, so the comparison file
            // is smaller than a timestamped image of the same size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
