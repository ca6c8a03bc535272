/*
 * Runs a two-step bug report: the user first marks a screenshot loaded from the directory path
 * that ShakeStarter supplies, then enters a name and description on the wrap-up screen and sends.
 * One navigation button and the back button move between the two screens by checking which one is
 * visible. createTask adds user, device, location, time and permission details to the description
 * and passes them with the image to the shared ServiceConnector. The connector answers through
 * success, failed and saveToken, which close the progress dialog, re-arm sending, store the token
 * or finish. For Slack with OAuth, onResume sets a saved token, exchanges a received code, or
 * opens the browser and finishes.
 */
package com.example.decode.shakereport.presentation;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.decode.shakereport.R;
import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.BaseConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.SlackConnector;
import com.example.decode.shakereport.presentation.widgets.BugMarkScreen;
import com.example.decode.shakereport.presentation.widgets.WrapUpScreen;
import com.example.decode.shakereport.starter.ShakeStarter;
import com.example.decode.shakereport.util.DateUtils;
import com.example.decode.shakereport.util.FileUtils;
import com.example.decode.shakereport.util.LocationUtil;
import com.example.decode.shakereport.util.OAuthUtil;
import com.example.decode.shakereport.util.PermissionUtils;
import com.example.decode.shakereport.util.SharedPrefsUtil;

import java.io.File;

import timber.log.Timber;

public class ShakeActivity extends AppCompatActivity implements BaseConnector.ServiceConnectorCallback {

    public static String DIRECTORY_PATH = "DIRECTORY_PATH";
    private BugMarkScreen bugMarkScreen;
    private WrapUpScreen wrapUpScreen;
    private Button navigation;
    private TextView title;
    private ServiceConnector serviceConnector;
    private String directoryPath;
    private File imageFile;
    protected Dialog progressDialog;
    private boolean shouldSendTask = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        setContentView(R.layout.activity_shake_report);
        setToolbar();

        // The connector is shared through ShakeStarter, and this activity registers as its
        // callback, so the result of createTaskWithImage comes back through success or failed
        // below.
        serviceConnector = ShakeStarter.getServiceConnector();
        serviceConnector.setCallback(this);
        requestLocationPermission();
        // Without a directory path, imageFile stays null and createTask sends nothing.
        if (ShakeStarter.getDirectoryPath() != null) {
            directoryPath = ShakeStarter.getDirectoryPath();
            Timber.d("directoryPath: " + directoryPath);
            imageFile = FileUtils.loadFileFromStorage(directoryPath);
        }


        bugMarkScreen = findViewById(R.id.bugMarkScreen);
        wrapUpScreen = findViewById(R.id.wrap_up_screen);
        navigation = findViewById(R.id.navigation);
        title = findViewById(R.id.title);

        navigation.setOnClickListener(view -> navigationAction());


        // The screenshot shown for marking comes from the same path as imageFile, which createTask
        // later passes to saveScreenShot.
        bugMarkScreen.openScreenshot(directoryPath);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
        checkToolbarText();
        // The send guard is re-armed each time the screen returns and after a failed send.
        shouldSendTask = true;

        // Slack with OAuth: reuse a saved token, exchange a received OAuth code, or start authorization in the browser.
        if (serviceConnector instanceof SlackConnector && serviceConnector.isOAuth()) {
            // A stored token wins, and the early return skips both the code exchange and the
            // browser redirect.
            String token = SharedPrefsUtil.loadString(this, "O_AUTH_TOKEN");
            if (token != null) {
                serviceConnector.setToken(token);
                return;
            }
            // The code is looked up for the connector's redirect URI and handed to the connector
            // to turn into a token.
            String code = OAuthUtil.getOAuthCode(this, serviceConnector.getRedirectUri());
            if (code != null) {
                serviceConnector.setOauthToken(code);
            } else {
                if (serviceConnector != null) {
                    // The activity finishes right after launching the browser, so no report can be
                    // sent in this pass.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceConnector.getOAuthAuthUrl()));
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Once setSupportActionBar runs, the action bar is this toolbar, showing the up arrow but
        // no title; the separate title TextView is set in checkToolbarText.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void checkToolbarText() {
        // Only the visibility of bugMarkScreen decides the labels, and every other state counts as
        // wrap-up.
        if (bugMarkScreen.isVisible()) {
            title.setText("First, mark the bug");
            navigation.setText("Next");
        } else {
            title.setText("Wrap up");
            navigation.setText("Send");
        }
    }

    /**
     * The first press moves to wrap-up. On wrap-up, shouldSendTask lets only one createTask
     * through until onResume or a failure re-arms it, so repeated taps send once.
     */
    private void navigationAction() {
        Timber.d("bugMarkScreen.isVisible(): " + bugMarkScreen.isVisible());
        if (bugMarkScreen.isVisible()) {
            changeLayout();
        } else {
            Timber.d("shouldSendTask: " + shouldSendTask);
            if (shouldSendTask) {
                shouldSendTask = false;
                createTask();
            }
        }
    }

    /**
     * Swaps which of the two screens is visible and refreshes the labels, so it serves both the
     * forward move from Next and the backward move from a back press.
     */
    private void changeLayout() {
        if (bugMarkScreen.isVisible()) {
            bugMarkScreen.hideLayout();
            wrapUpScreen.showLayout();
        } else {
            bugMarkScreen.showLayout();
            wrapUpScreen.hideLayout();
        }
        checkToolbarText();
    }

    /**
     * Shows the progress dialog first, then saves the marked screenshot into imageFile before the
     * summary is built, so the image that is sent carries the marks.
     */
    public void createTask() {
        showProgressDialog();
        bugMarkScreen.saveScreenShot(imageFile);
        String taskSummary = wrapUpScreen.getTaskDescription();
        String address = LocationUtil.getAddress(this);
        // A null address drops the location line entirely, so the summary never prints "null" for
        // it.
        String location = (address == null) ? "" : ("-> User location: " + address + "\n");
        // The description is followed by a blank line and labelled sections for user and phone,
        // date and time zone, and permissions, with each entry starting with "-> ".
        taskSummary = taskSummary + "\n\nUSER AND PHONE INFORMATION:\n\n" +
                "-> Username: " + ShakeStarter.getUsername() + "\n" +
                location +
                "-> androidVersion: " + ShakeStarter.getAndroidVersion() + "\n" +
                "-> android model: " + ShakeStarter.getPhoneModel() + "\n" +
                "-> applicationVersion: " + ShakeStarter.getApplicationVersion() + "\n\n" +
                "DATE AND TIME ZONE:\n-> " + DateUtils.getCurrentTime() +"\n\n" +
                "PERMISSIONS: \n-> " + PermissionUtils.getPermissionAndItsValue(getBaseContext());
        // A send happens only when an image file exists.
        if (imageFile != null) {
            serviceConnector.createTaskWithImage(imageFile, wrapUpScreen.getTaskName(), taskSummary);
        }

    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This asks only when coarse location is not yet granted. COARS_LOCATION_CODE is the
            // request code passed back with the result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.COARS_LOCATION_CODE);
        }
    }

    @Override
    public void success() {
        Timber.d("success");
        // new Handler() binds to the calling thread's Looper, so success must run on a thread that
        // has one; after 1000 ms the dialog is hidden, shouldShake is set true and the activity
        // finishes.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            hideProgressDialog();
            ShakeStarter.shouldShake = true;
            finish();
        }, 1000);
    }

    @Override
    public void failed() {
        Timber.d("failed");
        // Besides re-arming sending, this variant overwrites the saved OAuth token with null under
        // the key that onResume reads.
        hideProgressDialog();
        shouldSendTask = true;
        SharedPrefsUtil.saveString(this, "O_AUTH_TOKEN", null);
    }

    @Override
    public void failed(String message) {
        Timber.d("failed");
        hideProgressDialog();
        shouldSendTask = true;
        // Unlike failed(), this variant shows the message as a long toast and leaves the saved
        // token untouched.
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void saveToken(String token) {
        // Uses the same O_AUTH_TOKEN key that onResume reads, so a later resume with OAuth Slack
        // sets this token instead of starting authorization again.
        SharedPrefsUtil.saveString(this, "O_AUTH_TOKEN", token);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar offers only the up arrow handled
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Timber.d("bugMarkScreen.isVisible(): " + bugMarkScreen.isVisible());
        // On the marking screen, back leaves the activity and sets ShakeStarter.shouldShake true;
        // on wrap-up, it returns to marking instead of leaving.
        if (bugMarkScreen.isVisible()) {
            super.onBackPressed();
            ShakeStarter.shouldShake = true;
        } else {
            changeLayout();
        }

    }

    protected void showProgressDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs;
        // touches outside do not dismiss it, and it is not shown once the activity is finishing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!isFinishing())
                progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        // Dismisses only a dialog that is showing, and skips dismissal while the activity is
        // finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isFinishing())
                progressDialog.dismiss();
        }
    }

}
