/*
 * Starts a camera capture or a gallery pick from an Activity or a Fragment and keeps the resulting
 * uri in instance fields, which the caller reads after passing its result callbacks back in. A
 * camera launch first checks the CAMERA permission. If the permission is missing, it parks the
 * host in pendingCameraHost and asks for it; onRequestPermissionsResult then launches again once
 * the permission is granted. A capture goes to a fresh cache file shared through FileProvider.
 * onActivityResult records the gallery result or clears the capture uri when the capture is
 * cancelled. Several public names are aliases that call the same private launcher or return the
 * same field.
 */
package com.soldelix.libphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Takes a photo with the system camera (written to a PhotoProvider uri) or picks one from the
 * gallery; the screen passes its onActivityResult and onRequestPermissionsResult on, then reads
 * the uri of the request that came back.
 */
public class PhotoPicker {
    /**
     * Distinct codes passed to startActivityForResult and requestPermissions. The callbacks filter
     * only by these values, so the host screen must not use them for its own requests.
     */
    public static final int REQUEST_TAKE_PHOTO = 0x7101;
    public static final int REQUEST_PICK_PHOTO = 0x7102;
    public static final int REQUEST_CAMERA_PERMISSION = 0x7103;

    /**
     * Set before the camera starts, so it already holds the target uri when RESULT_OK comes back.
     * It is cleared only by a capture result that is not OK.
     */
    private Uri takePhotoUri;
    /**
     * Replaced by every gallery result. It is null after a cancelled pick or after a result that
     * carries no data.
     */
    private Uri pickPhotoUri;
    /**
     * Holds the Activity or Fragment waiting on the camera permission. It is consumed once by
     * onRequestPermissionsResult.
     */
    private Object pendingCameraHost;

    /**
     * One process-wide instance, created on first use through Holder. Every caller of it shares
     * the same uris and the same pending host.
     */
    public static PhotoPicker getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Gives a screen its own uris and pending host, apart from the shared instance.
     */
    public static PhotoPicker newInstance() {
        return new PhotoPicker();
    }

    /**
     * The authority handed to FileProvider: package "a.b" gives "a.b.photo.provider".
     * getUriForFile fails unless a provider with this authority is declared.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".photo.provider";
    }

    // camera

    public void openCamera(Activity activity) {
        // All four camera entry points end in launchCamera.
        launchCamera(activity);
    }

    public void openCamera(Fragment fragment) {
        launchCamera(fragment);
    }

    public void takePhoto(Activity activity) {
        launchCamera(activity);
    }

    public void open(Activity activity) {
        launchCamera(activity);
    }

    private void launchCamera(Object host) {
        // requireActivity throws if the Fragment is not attached.
        Activity activity = host instanceof Fragment ? ((Fragment) host).requireActivity() : (Activity) host;
        // Without the permission the launch is deferred, and it resumes only if the screen
        // forwards its permission result here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCameraHost = host;
            // Asking through the Fragment delivers the result to the Fragment's own callback.
            if (host instanceof Fragment) {
                ((Fragment) host).requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        // Uses the external cache when it is available and otherwise the internal cache.
        File dir = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "capture");
        dir.mkdirs();
        // The name comes from the current millis, as in IMG_<millis>.jpg, so two launches in the
        // same millisecond get the same name.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // EXTRA_OUTPUT makes the camera write the full image to this uri instead of returning it
        // in the result.
        takePhotoUri = FileProvider.getUriForFile(activity, getAuthority(activity), file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
        // Lets the camera app write the image into this app's provider uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(host, intent, REQUEST_TAKE_PHOTO);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // Ignores other request codes, and a permission result that arrives when no camera launch
        // is waiting.
        if (requestCode != REQUEST_CAMERA_PERMISSION || pendingCameraHost == null) {
            return;
        }
        Object host = pendingCameraHost;
        // Cleared before the relaunch, so a relaunch that again lacks the permission can park the
        // host anew.
        pendingCameraHost = null;
        // A denial, or an empty result from an interrupted request, drops the launch without any
        // callback.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera(host);
        }
    }

    // gallery

    public void openGallery(Activity activity) {
        // All four gallery entry points end in launchGallery.
        launchGallery(activity);
    }

    public void openGallery(Fragment fragment) {
        launchGallery(fragment);
    }

    public void openAlbum(Activity activity) {
        launchGallery(activity);
    }

    public void pickFromAlbum(Activity activity) {
        launchGallery(activity);
    }

    private void launchGallery(Object host) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(host, intent, REQUEST_PICK_PHOTO);
    }

    private void start(Object host, Intent intent, int requestCode) {
        // A Fragment host gets the result in the Fragment's onActivityResult; otherwise it goes to
        // the Activity's.
        if (host instanceof Fragment) {
            ((Fragment) host).startActivityForResult(intent, requestCode);
        } else {
            ((Activity) host).startActivityForResult(intent, requestCode);
        }
    }

    // results

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture needs no work here, because the camera wrote to the uri chosen at
        // launch.
        if (requestCode == REQUEST_PICK_PHOTO) {
            pickPhotoUri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode != Activity.RESULT_OK) {
            takePhotoUri = null;
        }
    }

    /**
     * Three aliases test for the capture code.
     */
    public boolean isTakePhotoRequest(int requestCode) {
        return requestCode == REQUEST_TAKE_PHOTO;
    }

    public boolean isCaptureRequest(int requestCode) {
        return requestCode == REQUEST_TAKE_PHOTO;
    }

    public boolean isCameraRequest(int requestCode) {
        return requestCode == REQUEST_TAKE_PHOTO;
    }

    public boolean isPickPhotoRequest(int requestCode) {
        return requestCode == REQUEST_PICK_PHOTO;
    }

    public boolean isAlbumRequest(int requestCode) {
        return requestCode == REQUEST_PICK_PHOTO;
    }

    /**
     * Capture and pick each have three getter aliases over one field.
     */
    public Uri getTakePhotoUri() {
        return takePhotoUri;
    }

    public Uri getCaptureUri() {
        return takePhotoUri;
    }

    public Uri getCameraImagePath() {
        return takePhotoUri;
    }

    public Uri getPickPhotoUri() {
        return pickPhotoUri;
    }

    public Uri getAlbumUri() {
        return pickPhotoUri;
    }

    public Uri getAlbumImagePath() {
        return pickPhotoUri;
    }

    /**
     * The readable file behind a uri this picker returned, or null when there is none.
     */
    public String getFilePath(Uri uri) {
        // Null gives null. Otherwise the path is resolved with the app context from AppProperties,
        // which may copy the content into the cache.
        return uri == null ? null : UriPathUtils.getPath(app.util.AppProperties.getInstance().getContext(), uri);
    }

    public String getPhotoInfo(Uri uri) {
        return getFilePath(uri);
    }

    /**
     * The shared instance is created when Holder is first loaded, on the first getInstance call.
     */
    private static class Holder {
        private static final PhotoPicker INSTANCE = new PhotoPicker();
    }
}
