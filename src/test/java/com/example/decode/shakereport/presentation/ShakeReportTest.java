/*
 * Drives the shake-to-report library under Robolectric in the way a host app would use it. Each
 * test builds ShakeStarter with a connector aimed at a local MockWebServer, then feeds the fake
 * accelerometer strong readings while a host activity is resumed. It then checks the saved
 * screenshot, the ShakeActivity or ShakeDialog that opens, and the HTTP requests the connector
 * sends. The helpers share the server, the application and the registered sensor. setUp clears
 * ShakeStarter's static state so no test inherits another's instance, screenshot path or shake
 * flag. Replies arrive asynchronously, so waitFor alternates real sleeps with advancing the paused
 * main looper until the expected state is reached.
 */
package com.example.decode.shakereport.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.decode.shakereport.R;
import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.connectors.SlackCom;
import com.example.decode.shakereport.connectors.connectorsImpl.JiraConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.SlackConnector;
import com.example.decode.shakereport.starter.ShakeStarter;
import com.example.decode.shakereport.util.PermissionUtils;
import com.example.decode.shakereport.util.SharedPrefsUtil;
import com.simplify.ink.InkView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The library as a host app joins it: ShakeStarter on the application, a shake in a resumed
 * activity, ShakeActivity or ShakeDialog, and a Jira connector against a local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShakeReportTest {

    /**
     * JUnit 4 creates a new test-class instance for every test, so each test gets its own server
     * with an empty reply queue and a request count of zero.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        // shakeInANonDebuggableAppDoesNothing shows that shakes are ignored without this flag, so
        // it is set for every test and cleared only in that test.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The library registers its listener only if an accelerometer exists, and shake() sends
        // its events through this same shadow sensor.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // ShakeStarter keeps one instance for the process; each test sets the library up anew.
        setStatic("mInstance", null);
        // With this field cleared, getDirectoryPath() returns null until a shake saves a
        // screenshot, and the non-debuggable test asserts exactly that.
        setStatic("directoryPath", null);
        // The tests show this static flag is false while a report is open and true again once it
        // closes. Resetting it stops one test's open report from blocking the next test's shakes.
        ShakeStarter.shouldShake = true;
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down here matters because every test calls server.start() in setUp.
        server.shutdown();
    }

    @Test
    public void setUpDeletesOldScreenshotsAndListensOnlyWhileResumed() throws Exception {
        try {
            // The builder accepts a null connector and fails only in build(), with a
            // NullPointerException carrying this exact message.
            new ShakeStarter.ShakeBuilder(null).build(app);
            fail();
        } catch (NullPointerException e) {
            assertEquals("You need to provide service connector.", e.getMessage());
        }
        // A file placed in the image directory before build() stands for a screenshot from an
        // earlier run.
        File old = new File(app.getDir(ShakeStarter.IMAGE_DIR, Context.MODE_PRIVATE), "old.jpeg");
        assertTrue(old.createNewFile());

        ShakeStarter starter = start(jira());

        // build() deleted the leftover file. The second build() returns the same instance, so the
        // library keeps one set-up per process.
        assertFalse(old.exists());
        assertEquals(starter, start(jira()));
        // Resuming a plain Activity registers exactly one sensor listener, and pausing removes it,
        // so shakes are heard only while a host activity is resumed.
        org.robolectric.android.controller.ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        host.pause();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void shakeSavesAScreenshotAndOpensTheReportOnce() {
        start(jira());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        shake();

        // The screenshot file lies directly in the private image directory, and its width equals
        // the decor view's width, so the whole window is captured.
        Bitmap screenshot = BitmapFactory.decodeFile(ShakeStarter.getDirectoryPath());
        assertEquals(app.getDir(ShakeStarter.IMAGE_DIR, Context.MODE_PRIVATE), new File(ShakeStarter.getDirectoryPath()).getParentFile());
        assertEquals(host.getWindow().getDecorView().getWidth(), screenshot.getWidth());
        assertEquals(ShakeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The first shake already started the report, so this second shake starts nothing and the
        // queue of started activities stays empty.
        shake();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void shakeInANonDebuggableAppDoesNothing() {
        // FLAG_DEBUGGABLE is cleared before build(), so the shake starts no report and no
        // screenshot path is ever set.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        start(jira());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        shake();

        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(ShakeStarter.getDirectoryPath());
    }

    @Test
    public void markingShowsTheScreenshotAndInksInTheChosenColour() throws Exception {
        ShakeActivity activity = report(jira());
        ImageView image = activity.findViewById(R.id.screenShotImage);
        InkView ink = activity.findViewById(R.id.ink);
        Bitmap screenshot = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // The bitmap shown in the image view has the same width as the screenshot file, so the
        // file is shown unscaled.
        assertEquals(BitmapFactory.decodeFile(ShakeStarter.getDirectoryPath()).getWidth(), screenshot.getWidth());
        // The image view keeps the screenshot's aspect ratio, within 1 px of rounding. For
        // example, a 1080x1920 screenshot in a view 960 px tall needs a width of 960*1080/1920 =
        // 540.
        assertEquals(image.getHeight() * screenshot.getWidth() / screenshot.getHeight(), image.getWidth(), 1);
        // The ink overlay is exactly as wide as the image view, so strokes line up with the
        // screenshot underneath.
        assertEquals(image.getWidth(), ink.getWidth());
        assertToolbar(activity, "First, mark the bug", "Next");
        // Each colour swatch changes the colour of the InkView's paint. The test reads that colour
        // by reflection after each click.
        activity.findViewById(R.id.black).performClick();
        assertEquals(Color.BLACK, inkColour(ink));
        activity.findViewById(R.id.gray).performClick();
        assertEquals(app.getColor(android.R.color.darker_gray), inkColour(ink));
        activity.findViewById(R.id.red).performClick();
        assertEquals(app.getColor(android.R.color.holo_red_dark), inkColour(ink));
        // The first state drawable of the red swatch's background is a layer list. Its layer
        // ovalInner is filled with the same holo red as the ink.
        LayerDrawable checked = (LayerDrawable) ((StateListDrawable) activity.findViewById(R.id.red).getBackground())
                .getStateDrawable(0);
        assertEquals(app.getColor(android.R.color.holo_red_dark),
                ((GradientDrawable) checked.findDrawableByLayerId(R.id.ovalInner)).getColor().getDefaultColor());

        // The stroke uses red, the last colour chosen. The reset button then clears the ink bitmap
        // completely.
        stroke(ink);
        assertTrue(inked(ink.getBitmap()));
        activity.findViewById(R.id.reset).performClick();
        assertFalse(inked(ink.getBitmap()));
    }

    @Test
    public void nextAndBackSwitchScreensAndBackFromMarkingLeaves() {
        ShakeActivity activity = report(jira());
        View wrapUp = activity.findViewById(R.id.wrap_up_screen);

        // The navigation button switches from marking to wrap-up and its label changes from Next
        // to Send. The toolbar home item switches back.
        activity.findViewById(R.id.navigation).performClick();
        assertEquals(View.VISIBLE, wrapUp.getVisibility());
        assertToolbar(activity, "Wrap up", "Send");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.GONE, wrapUp.getVisibility());
        assertToolbar(activity, "First, mark the bug", "Next");
        activity.findViewById(R.id.navigation).performClick();
        // Back from wrap-up returns to marking without leaving. shouldShake stays false while the
        // report is still open.
        activity.onBackPressed();
        assertEquals(View.GONE, wrapUp.getVisibility());
        assertFalse(ShakeStarter.shouldShake);

        // Back from the marking screen finishes the activity and turns shaking on again.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(ShakeStarter.shouldShake);
    }

    @Test
    public void sendUploadsTheMarkedScreenshotWithTheDescriptionAndCloses() throws Exception {
        // Replies are queued in the order the Jira connector needs them. First the issue-creation
        // reply carries the key BUG-1, then the attachment upload gets an empty list.
        server.enqueue(json("{\"id\":\"1\",\"key\":\"BUG-1\"}"));
        server.enqueue(json("[]"));
        ShakeActivity activity = report(jira());
        // The red stroke is drawn before sending, so the uploaded image can be checked for ink.
        stroke(activity.findViewById(R.id.ink));
        activity.findViewById(R.id.navigation).performClick();
        ((EditText) activity.findViewById(R.id.taskName)).setText("Crash");
        ((EditText) activity.findViewById(R.id.taskDescription)).setText("It broke");

        // The first click sends. The second click, made while the first send is in progress, must
        // not start another upload, which the final count of two requests confirms.
        activity.findViewById(R.id.navigation).performClick();
        activity.findViewById(R.id.navigation).performClick();

        // A progress dialog is showing while the requests are outstanding.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> server.getRequestCount() == 2);
        String create = server.takeRequest().getBody().readUtf8();
        // The issue description is the typed text followed by user and phone information, built
        // from the builder's username and applicationVersion. The doubled backslash-n is the
        // JSON-escaped newline in the body.
        assertTrue(create, create.contains("\"summary\":\"Crash\",\"description\":\"It broke\\n\\nUSER AND PHONE INFORMATION:"
                + "\\n\\n-> Username: tester\\n-> androidVersion: "));
        assertTrue(create, create.contains("-> applicationVersion: 1.2\\n\\nDATE AND TIME ZONE:\\n-> "));
        RecordedRequest attach = server.takeRequest();
        // The attachment body carries PNG data. The text PNG appears inside the PNG file
        // signature.
        assertTrue(attach.getBody().readUtf8().contains("PNG"));
        // The screenshot file itself is overwritten with the marked image, so it now contains the
        // red stroke.
        Bitmap sent = BitmapFactory.decodeFile(ShakeStarter.getDirectoryPath());
        assertTrue(inked(sent));
        // Once the upload succeeds the activity finishes and shaking is turned back on.
        waitFor(() -> activity.isFinishing());
        assertTrue(ShakeStarter.shouldShake);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void failuresHideTheProgressClearTheTokenOrShowTheMessageAndAllowARetry() throws Exception {
        ShakeActivity activity = report(jira());
        SharedPrefsUtil.saveString(activity, "O_AUTH_TOKEN", "xoxp-1");
        activity.showProgressDialog();

        // failed() without a message hides the progress dialog and removes the saved OAuth token,
        // so a rejected token is asked for again.
        activity.failed();

        assertFalse(activity.progressDialog.isShowing());
        assertNull(SharedPrefsUtil.loadString(activity, "O_AUTH_TOKEN"));
        // failed(message) shows the message as a toast.
        activity.failed("channel_not_found");
        assertEquals("channel_not_found", ShadowToast.getTextOfLatestToast());

        // Two 500 replies are queued. The first Send fails after one request and the progress
        // dialog hides. A third click is then accepted and sends a second request, which proves
        // the Send button works again after a failure.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        activity.findViewById(R.id.navigation).performClick();
        activity.findViewById(R.id.navigation).performClick();
        waitFor(() -> server.getRequestCount() == 1 && !activity.progressDialog.isShowing());
        activity.findViewById(R.id.navigation).performClick();
        waitFor(() -> server.getRequestCount() == 2);
    }

    @Test
    public void slackSignInUsesASavedTokenOrTheRedirectCodeOrOpensTheBrowser() throws Exception {
        // A Slack connector built with a token and a channel needs no sign-in, so the report stays
        // open.
        assertFalse(report(new SlackConnector("xoxb-1", "#bugs", server.url("/").toString())).isFinishing());

        setStatic("serviceConnector", slackOAuth());
        SharedPrefsUtil.saveString(app, "O_AUTH_TOKEN", "xoxp-saved");
        // With a saved user token the report opens without sign-in.
        assertFalse(Robolectric.buildActivity(ShakeActivity.class).setup().get().isFinishing());

        SharedPrefsUtil.saveString(app, "O_AUTH_TOKEN", null);
        // With neither a token nor a code, the activity finishes and opens the authorize URL,
        // built from the client id and scope, with ACTION_VIEW.
        ShakeActivity browser = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        assertTrue(browser.isFinishing());
        Intent authorize = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, authorize.getAction());
        assertEquals("https://slack.com/oauth/authorize?client_id=cid&scope=files:write", authorize.getDataString());

        // SlackCom.start returns a MockWebServer primed with this token reply. The code exchange
        // is expected to reach this server, not the test's own server.
        MockWebServer slackCom = SlackCom.start(json("{\"access_token\":\"xoxp-9\",\"scope\":\"files:write\"}"));
        try {
            // Starting the activity with the redirect URI and a code, as a browser would return
            // it, makes the activity exchange the code and save the returned token.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://oauth?code=c-1"));
            ShakeActivity signedIn = Robolectric.buildActivity(ShakeActivity.class, redirect).setup().get();
            waitFor(() -> SharedPrefsUtil.loadString(app, "O_AUTH_TOKEN") != null);
            assertEquals("xoxp-9", SharedPrefsUtil.loadString(app, "O_AUTH_TOKEN"));
            assertFalse(signedIn.isFinishing());
            // The exchange request ends with the code taken from the redirect.
            assertTrue(slackCom.takeRequest().getPath().endsWith("&code=c-1"));
        } finally {
            slackCom.shutdown();
        }
    }

    @Test
    public void dialogSendsTheMarkedImageThroughShakeStarterAndBackCancels() throws Exception {
        // These are the same two Jira replies as in the activity send test, consumed here by the
        // dialog's send.
        server.enqueue(json("{\"id\":\"1\",\"key\":\"BUG-1\"}"));
        server.enqueue(json("[]"));
        start(jira());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shake();
        File file = new File(ShakeStarter.getDirectoryPath());
        // The dialog gets the screenshot file before show(), and idling the looper lets the image
        // load into the view.
        ShakeDialog dialog = new ShakeDialog(host, ShakeStarter.getInstance());
        dialog.setImageFile(file);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) dialog.findViewById(R.id.screenShotImage)).getDrawable());
        stroke(dialog.findViewById(R.id.ink));

        // Next shows the task info layout titled Wrap up. arrowBack brings the ink view back.
        dialog.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.taskInfoLayout).getVisibility());
        assertEquals("Wrap up", ((TextView) dialog.findViewById(R.id.wrapUp)).getText().toString());
        dialog.findViewById(R.id.arrowBack).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ink).getVisibility());
        dialog.findViewById(R.id.next).performClick();
        ((EditText) dialog.findViewById(R.id.taskName)).setText("Crash");
        ((EditText) dialog.findViewById(R.id.taskDescription)).setText("It broke");
        // Send dismisses the dialog and turns shaking on at once, before the requests finish.
        dialog.findViewById(R.id.send).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(ShakeStarter.shouldShake);
        Bitmap sent = BitmapFactory.decodeFile(file.getPath());
        // The marked image written back to the same file is 1000 px wide and contains the red
        // stroke.
        assertEquals(1000, sent.getWidth());
        assertTrue(inked(sent));
        waitFor(() -> server.getRequestCount() == 2);
        String create = server.takeRequest().getBody().readUtf8();
        assertTrue(create, create.contains("\"summary\":\"Crash\",\"description\":\"It broke\\n\\nUSER AND PHONE INFORMATION:"
                + "\\n\\n-> Username: tester\\n-> androidVersion: "));
        // The attachment is posted to the issue key returned by the creation reply.
        assertTrue(server.takeRequest().getPath().endsWith("/issue/BUG-1/attachments"));

        // With shaking off, the back button of a second dialog dismisses it and turns shaking on
        // again.
        ShakeStarter.shouldShake = false;
        ShakeDialog second = new ShakeDialog(host, ShakeStarter.getInstance());
        second.show();
        second.findViewById(R.id.back).performClick();
        assertFalse(second.isShowing());
        assertTrue(ShakeStarter.shouldShake);
    }

    @Test
    public void permissionsAreListedForThisAppOnceALauncherActivityIs() {
        // This first call runs before any launcher activity is registered.
        assertEquals("", PermissionUtils.getPermissionAndItsValue(app));
        // Another package is installed that requests CAMERA and has a launcher activity. The
        // result lists INTERNET and ACCESS_COARSE_LOCATION with their grant state, but not CAMERA,
        // so only this app's own permissions are reported.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        shadowOf(app.getPackageManager()).installPackage(other);
        ComponentName launcher = new ComponentName(other.packageName, "com.example.other.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals("android.permission.INTERNET is granted? false\n"
                + "android.permission.ACCESS_COARSE_LOCATION is granted? true\n", PermissionUtils.getPermissionAndItsValue(app));
    }

    private ShakeStarter start(ServiceConnector connector) {
        // The username tester and version 1.2 reappear in the issue descriptions checked by the
        // send tests.
        return new ShakeStarter.ShakeBuilder(connector).username("tester").applicationVersion("1.2").build(app);
    }

    private JiraConnector jira() {
        // The Jira project key is BUG, and the base URL points at the local server, so created
        // issues get keys such as BUG-1.
        return new JiraConnector("BUG", server.url("/").toString());
    }

    private SlackConnector slackOAuth() {
        return new SlackConnector("cid", "secret", "files:write", "myapp://oauth", "#bugs", server.url("/").toString());
    }

    /** Sets the library up, shakes a resumed host activity and opens the report it asks for. */
    private ShakeActivity report(ServiceConnector connector) {
        start(connector);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shake();
        // The activity is built from the intent the host actually started, so it receives whatever
        // the library put in that intent.
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        // Idling runs work the activity posted during setup, such as showing the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void shake() {
        // Sends twelve readings of 20 on each axis. Each has a magnitude of sqrt(3*400), about
        // 34.6. Timestamps are in nanoseconds, 50 ms apart, so the readings span 550 ms.
        for (int i = 0; i < 12; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L)
                    .setValues(new float[]{20f, 20f, 20f})
                    .build());
        }
        // Idling runs the work the shake posted to the main thread: saving the screenshot and
        // starting the report.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void stroke(InkView ink) {
        // Draws a diagonal stroke from (10,10) to (110,110) over 220 ms: a down event, ten moves
        // each 10 px further, then an up event.
        long now = SystemClock.uptimeMillis();
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            ink.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 10, 10 + i * 10, 0));
        }
        ink.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 110, 110, 0));
    }

    /** True when some pixel is coloured by the red ink. */
    private static boolean inked(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as red ink when it is not fully transparent, its red channel is
                // over 120, and its green and blue channels are under 60. A black or gray stroke
                // would not pass.
                if (Color.alpha(pixel) > 0 && Color.red(pixel) > 120 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int inkColour(InkView ink) throws Exception {
        // Reads the field named paint by reflection, so this helper depends on that field name in
        // InkView.
        Field paint = InkView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        return ((Paint) paint.get(ink)).getColor();
    }

    private static void assertToolbar(Activity activity, String title, String navigation) {
        assertEquals(title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(navigation, ((TextView) activity.findViewById(R.id.navigation)).getText().toString());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5 s of real time. Each round sleeps 10 ms, then advances the paused main
        // looper by 100 ms so results posted by background work run. The final assert fails if the
        // condition never became true.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MockResponse json(String body) {
        // The Content-Type header marks every queued reply as JSON.
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // The field is found by name among ShakeStarter's own declared fields and set on the
        // class, since the value passed to set is null. A renamed field fails with
        // NoSuchFieldException.
        Field field = ShakeStarter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
