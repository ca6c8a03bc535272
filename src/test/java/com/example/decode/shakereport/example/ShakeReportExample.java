/*
 * One test method runs the flow from start to end: it builds the connector from system properties,
 * hands it to ShakeStarter, feeds accelerometer events, fills the form on the report screen that
 * opens, and submits it. Every callback is printed and forwarded to the current ShakeActivity, and
 * the first one since the last reset ends awaitOutcome's wait.
 */
package com.example.decode.shakereport.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.example.decode.shakereport.R;
import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.AsanaConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.BaseConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.JiraConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.SlackConnector;
import com.example.decode.shakereport.presentation.ShakeActivity;
import com.example.decode.shakereport.starter.ShakeStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host app's part, run under Robolectric against the stand-in server (stubs/TrackerStub.java):
 * sets the library up with the connector that -Dconnector names (slack, slack-oauth, jira, asana),
 * shakes the phone, plays the tester in ShakeActivity (and, for Slack OAuth, the browser) and prints
 * what the connector's callback reported. The README gives the commands; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShakeReportExample {

    /**
     * First callback since the last reset, or null while none has come.
     */
    private String outcome;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "http://localhost:8080/");
        ServiceConnector connector;
        // The default branch covers jira and any name not listed.
        switch (System.getProperty("connector", "jira")) {
            case "slack":
                connector = new SlackConnector(System.getProperty("token", "xoxb-demo"), "#bugs", url + "api/");
                break;
            case "slack-oauth":
                connector = new SlackConnector("cid", "sec", "files:write", "myapp://oauth", "#bugs", url + "api/");
                break;
            case "asana":
                connector = new AsanaConnector("1", Arrays.asList("2"), System.getProperty("token", "atok"), url + "api/1.0/");
                break;
            default:
                connector = new JiraConnector("BUG", "alice", "pw", url + "rest/api/2/");
        }
        Application application = RuntimeEnvironment.getApplication();
        // Set on the shared ApplicationInfo before build(), so whatever the setup reads from these
        // flags already includes debuggable.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new ShakeStarter.ShakeBuilder(connector).username("example").applicationVersion("1.0").build(application);

        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the shadow sensor manager so that events can be sent
        // from it.
        shadowOf(sensorManager).addSensor(accelerometer);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Twelve readings 50 ms apart, at t = 0 to 550 ms with timestamps in nanoseconds, each of
        // magnitude sqrt(3 x 20²) ≈ 34.6 m/s², about 3.5 g.
        for (long t = 0; t < 600; t += 50) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{20f, 20f, 20f}).setTimestamp(t * 1_000_000L).build());
        }
        // The next started activity's intent, read through the host's shadow, builds the report
        // screen.
        ShakeActivity report = open(shadowOf(host).getNextStartedActivity(), connector);

        // Only a screen already finishing right after setup takes this branch; its own next
        // started activity carries the authorize URL.
        if (report.isFinishing()) {
            // Slack OAuth: the browser visits the authorize page and follows its redirect back.
            HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(report).getNextStartedActivity().getDataString()).openConnection();
            // Redirects are not followed, so the Location header, the redirect URI with its query,
            // can go to ShakeActivity instead of being fetched; reading the header sends the
            // request.
            browser.setInstanceFollowRedirects(false);
            String redirect = browser.getHeaderField("Location");
            System.out.println("browser: " + browser.getResponseCode() + " to " + redirect);
            // A fresh ShakeActivity gets the redirect as a VIEW intent, and open() points the
            // callback at it.
            report = open(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)), connector);
            awaitOutcome();
        }

        // The navigation view is clicked once before and once after the two fields are filled.
        report.findViewById(R.id.navigation).performClick();
        ((EditText) report.findViewById(R.id.taskName)).setText("Example report");
        ((EditText) report.findViewById(R.id.taskDescription)).setText("Sent by ShakeReportExample");
        report.findViewById(R.id.navigation).performClick();
        awaitOutcome();
        // Moves the main looper's clock on by one second, so tasks posted with a delay in that
        // span run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("report screen closed: " + report.isFinishing());
    }

    /** Opens ShakeActivity and listens in on the callbacks it gets from the connector. */
    private ShakeActivity open(Intent intent, ServiceConnector connector) {
        // The callback is set after setup(), so it replaces any set while the activity was being
        // created; each later open() replaces it again.
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class, intent).setup().get();
        connector.setCallback(new BaseConnector.ServiceConnectorCallback() {
            public void success() {
                report("success()");
                activity.success();
            }

            public void failed() {
                report("failed()");
                activity.failed();
            }

            public void failed(String responseMessage) {
                report("failed(\"" + responseMessage + "\")");
                activity.failed(responseMessage);
            }

            public void saveToken(String token) {
                report("saveToken(" + token + ")");
                activity.saveToken(token);
            }
        });
        return activity;
    }

    private void report(String callback) {
        System.out.println("connector callback: " + callback);
        // Only the first callback since the reset is kept: failed("x") followed by saveToken(null)
        // leaves outcome at failed("x").
        if (outcome == null) outcome = callback;
    }

    private void awaitOutcome() throws InterruptedException {
        // Cleared first, so a callback from an earlier step cannot end this wait.
        outcome = null;
        // 1000 rounds of 10 ms give about 10 s; each round idles the main looper so that posted
        // callbacks can run.
        for (int i = 0; i < 1000 && outcome == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (outcome == null) System.out.println("no callback within 10 s");
    }
}
