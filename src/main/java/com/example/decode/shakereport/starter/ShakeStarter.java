/*
 * Turns a device shake into a bug report while the app is debuggable. One instance, built through
 * ShakeBuilder and getInstance, clears old saved images and then tracks the activity lifecycle, so
 * the seismic detector runs only while an activity is resumed and currentActivity points to it. On
 * a shake, hearShake closes the shouldShake latch, captures the window to a JPEG through
 * takeScreenshot and opens ShakeActivity. The dialog callbacks cancel and send reopen the latch,
 * and send forwards the image and the description, extended with user, device and permission
 * details, to the static ServiceConnector. Device and user fields are static, so other screens can
 * read them through the getters.
 */
package com.example.decode.shakereport.starter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.presentation.ShakeActivity;
import com.example.decode.shakereport.presentation.ShakeDialog;
import com.example.decode.shakereport.util.DateUtils;
import com.example.decode.shakereport.util.FileUtils;
import com.example.decode.shakereport.util.PermissionUtils;
import com.squareup.seismic.ShakeDetector;

import java.io.File;
import java.util.Date;

import timber.log.Timber;

public class ShakeStarter implements ShakeDialog.ShakeDialogListener, ShakeDetector.Listener {

    /**
     * Name of the private app directory that init empties on every start.
     */
    public static String IMAGE_DIR = "imageDir";

    /**
     * Collects the connector and the optional username and version; build returns the existing
     * instance if one was already created and ignores this builder.
     */
    public static class ShakeBuilder {

        private ServiceConnector serviceConnector;
        private String username;
        private String applicationVersion;

        public ShakeBuilder(ServiceConnector serviceConnector) {
            this.serviceConnector = serviceConnector;
        }

        public ShakeBuilder username(String username) {
            this.username = username;

            return this;
        }

        public ShakeBuilder applicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;

            return this;
        }

        public ShakeStarter build(Application application) {
            return ShakeStarter.getInstance(this, application);
        }
    }

    /**
     * Holds the single instance; only getInstance assigns it, and nothing here clears it.
     */
    private static ShakeStarter mInstance = null;
    private static ServiceConnector serviceConnector;
    /**
     * The activity now resumed, or null between a pause and the next resume; both the screenshot
     * and the report screen launch depend on it.
     */
    private Activity currentActivity;
    private static String username;
    private static String androidVersion;
    private static String phoneModel;
    private static String androidManufacturer;
    private static String applicationVersion;

    /**
     * Latch that stops overlapping reports: hearShake sets it false, and a failed capture, cancel
     * or send set it back to true.
     */
    public static boolean shouldShake = true;
    private ShakeDetector shakeDetector;
    private Application application;
    private String currentFileName;
    private File imageFile;
    private static String directoryPath;

    private ShakeStarter(ShakeBuilder shakeBuilder, Application application) {

        if (application == null) {
            throw new NullPointerException("application is null");
        }
        if (shakeBuilder.serviceConnector == null) {
            throw new NullPointerException("You need to provide service connector.");
        }
        this.application = application;
        ShakeStarter.serviceConnector = shakeBuilder.serviceConnector;
        username = shakeBuilder.username;
        // Writes the static field, so the value is shared by every caller of
        // getApplicationVersion.
        this.applicationVersion = shakeBuilder.applicationVersion;

        // Device details are read once here and appended later to each sent description.
        phoneModel = Build.MODEL;
        androidVersion = Build.VERSION.RELEASE;
        androidManufacturer = Build.MANUFACTURER;

        init();
    }

    /**
     * Only returns an instance already built. On a first call it passes nulls, so the constructor
     * throws NullPointerException, which means the builder overload must run first.
     */
    public static ShakeStarter getInstance() {
        if (mInstance == null) {
            mInstance = new ShakeStarter(null, null);
        }
        return mInstance;
    }


    public static ShakeStarter getInstance(ShakeBuilder shakeBuilder, Application application) {
        if (mInstance == null) {
            mInstance = new ShakeStarter(shakeBuilder, application);
        }
        return mInstance;
    }

    /**
     * Runs once from the constructor and needs application to be set before it.
     */
    void init() {

        // deleting old saved images
        ContextWrapper cw = new ContextWrapper(application);
        FileUtils.deleteRecursive(cw.getDir(IMAGE_DIR, Context.MODE_PRIVATE));


        final SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // The detector calls hearShake on this instance; only the lifecycle callbacks below start
        // and stop it.
        shakeDetector = new ShakeDetector(this);


        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

                // Starting on resume and stopping on pause keeps the sensor listener off while no
                // activity of the app is in front.
                currentActivity = activity;
                shakeDetector.start(sensorManager);
            }

            @Override
            public void onActivityPaused(Activity activity) {

                currentActivity = null;
                shakeDetector.stop();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }


    @Override
    public void hearShake() {
        Timber.d("onShake");

        Timber.d("BuildConfig.DEBUG: false");
        // The masked flag is nonzero only when the app is marked debuggable, so non-debuggable
        // builds never react to shakes.
        boolean isDebuggable =  (0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Timber.d("isDebuggable: " + isDebuggable);

        // The latch is cleared before capturing, so a second shake during the capture or while the
        // report screen is open is ignored.
        if (ShakeStarter.shouldShake && isDebuggable) {

            ShakeStarter.shouldShake = false;

            takeScreenshot(application);

            // A failed capture has reset the latch; then no report screen opens.
            if (!ShakeStarter.shouldShake) {
                Intent intent = new Intent(currentActivity, ShakeActivity.class);
                currentActivity.startActivity(intent);
            }
        }
    }


    /**
     * Saves the capture under the name kept in currentFileName and records the returned directory,
     * which getDirectoryPath exposes.
     */
    public void takeScreenshot(Context context) {

        if (currentActivity == null) {
            Timber.i("No activity attached");
            return;
        }

        Timber.d("takeScreenshot");
        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        try {

            // file name built from the current date
            currentFileName = now + ".jpeg";

            // create bitmap screen capture
            View rootView = currentActivity.getWindow().getDecorView().getRootView();
            // getDrawingCache returns the rendered view only while the cache is enabled;
            // createBitmap copies it before the cache is turned off again.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            directoryPath = FileUtils.saveToInternalStorage(bitmap, context, currentFileName);

        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();

            // Reopening the latch lets later shakes work again and tells hearShake to skip the
            // report screen.
            ShakeStarter.shouldShake = true;

        }
    }

    @Override
    public void cancel() {

        // Reopens the latch and asks Context.deleteFile to remove the file named by the last
        // capture.
        ShakeStarter.shouldShake = true;
        if(currentFileName != null){
            application.deleteFile(currentFileName);
        }
    }

    @Override
    public void send(String taskName, String taskDescription, File file) {

        // The latch reopens even when no file arrives and nothing is sent.
        ShakeStarter.shouldShake = true;
        imageFile = file;

        Timber.d("serviceConnector != null: " + (serviceConnector != null));
        Timber.d("imageFile != null: " + (imageFile != null));

        // add all information as text at the end of the description
        if(taskDescription != null){
            // Only a non-null description gets this block; a null one stays null.
            taskDescription +=  "\n\nUSER AND PHONE INFORMATION:\n\n" +
                    "-> Username: " + username +
                    "\n-> androidVersion: " + androidVersion +
                    "\n-> android model: " + phoneModel +
                    "\n-> applicationVersion: " + applicationVersion +
                    "\n\n\nDATE AND TIME ZONE:\n" +
                    "-> " + DateUtils.getCurrentTime() +
                    "\nPERMISSIONS: \n-> " +
                    PermissionUtils.getPermissionAndItsValue(application);
        }
        Timber.d("taskDescription: " + taskDescription);

        // Without an image no task is created at all.
        if (imageFile != null) {

            serviceConnector.createTaskWithImage(imageFile, taskName, taskDescription);
        }
    }

    /**
     * Replaces the builder's username for reports sent afterwards.
     */
    public static void setUsername(String setUsername) {
        username = setUsername;
    }

    public static String getUsername(){
        return username;
    }

    public static String getApplicationVersion() {
        return applicationVersion;
    }

    public static String getAndroidVersion() {
        return androidVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static String getAndroidManufacturer() {
        return androidManufacturer;
    }

    public static ServiceConnector getServiceConnector() {
        return serviceConnector;
    }

    public static String getDirectoryPath() {
        return directoryPath;
    }
}
