/*
 * Checks the three connectors end to end over HTTP: each test queues canned replies on a local
 * MockWebServer, which serves them in order, drives a connector, and then reads back both what the
 * connector reported through Recorder and what it sent, via take(), to compare paths, headers and
 * multipart or JSON bodies. JUnit builds a new instance per test method, so every test starts with
 * its own server, recorder and temporary image.
 */
package com.example.decode.shakereport.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.decode.shakereport.connectors.connectorsImpl.AsanaConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.BaseConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.JiraConnector;
import com.example.decode.shakereport.connectors.connectorsImpl.SlackConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The connectors against a local server; slack.com's OAuth exchange reaches SlackCom.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectorsTest {

    /**
     * Started in setUp and shut down in tearDown; it picks a port on each start, so each
     * connector's base URL comes from server.url().
     */
    private final MockWebServer server = new MockWebServer();
    private final Recorder recorder = new Recorder();
    /**
     * Holds the ASCII text IMAGE-BYTES, which makes the file part easy to find in an upload body.
     */
    private File image;

    @Before
    public void setUp() throws Exception {
        server.start();
        // createTempFile adds a unique part to the name, which the Slack test then expects
        // verbatim in the filename field.
        image = File.createTempFile("shot", ".jpeg");
        Files.write(image.toPath(), "IMAGE-BYTES".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void slackWithTokenUploadsTheImage() throws Exception {
        server.enqueue(json("{\"ok\":true}"));
        // The base URL ends in "/api/", so the upload lands on /api/files.upload, as checked
        // below.
        SlackConnector slack = new SlackConnector("xoxb-1", "#bugs", server.url("/api/").toString());
        slack.setCallback(recorder);

        slack.createTaskWithImage(image, "Crash", "It broke");

        // The callback is awaited before take(), so by then the request has already reached the
        // server.
        assertEquals("success", recorder.next());
        RecordedRequest upload = take();
        assertEquals("/api/files.upload", upload.getPath());
        String body = upload.getBody().readUtf8();
        // Each assertPart checks one form field's whole value; the file part is checked by its
        // filename and its raw bytes.
        assertPart(body, "token", "xoxb-1");
        assertPart(body, "title", "Crash");
        assertPart(body, "initial_comment", "It broke");
        assertPart(body, "channels", "#bugs");
        assertTrue(body.contains("filename=\"" + image.getName() + "\""));
        assertTrue(body.contains("IMAGE-BYTES"));
    }

    @Test
    public void slackErrorsReachTheCallback() throws Exception {
        SlackConnector slack = new SlackConnector("xoxb-1", "#bugs", server.url("/api/").toString());
        slack.setCallback(recorder);

        // An ok:false reply with an error yields failed with Slack's message, then saveToken with
        // null, in that order.
        server.enqueue(json("{\"ok\":false,\"error\":\"invalid_auth\"}"));
        slack.createTaskWithImage(image, "Crash", "It broke");
        assertEquals("failed:invalid_auth", recorder.next());
        assertEquals("saveToken:null", recorder.next());

        // An HTTP 500 reaches the plain failed() with no message, unlike the ok:false reply above.
        server.enqueue(new MockResponse().setResponseCode(500));
        slack.createTaskWithImage(image, "Crash", "It broke");
        assertEquals("failed", recorder.next());
    }

    @Test
    public void slackWithoutAnImageOrATokenSendsTheRestAndReportsTheReply() throws Exception {
        server.enqueue(json("{\"ok\":false,\"error\":\"no_file_data\"}"));
        SlackConnector slack = new SlackConnector("xoxb-1", "#bugs", server.url("/api/").toString());
        slack.setCallback(recorder);
        // createTask sends the same form without an image, and the no_file_data reply still takes
        // the error path.
        slack.createTask("Crash", "It broke");
        assertEquals("failed:no_file_data", recorder.next());
        assertEquals("saveToken:null", recorder.next());
        String body = take().getBody().readUtf8();
        assertPart(body, "initial_comment", "It broke");
        assertFalse(body.contains("name=\"file\""));

        server.enqueue(json("{\"ok\":false,\"error\":\"not_authed\"}"));
        // The OAuth constructor takes client id, secret, scope, redirect URI, room and URL; no
        // code has been exchanged yet, so the upload below has no token part.
        SlackConnector oauth = new SlackConnector("cid", "secret", "files:write", "myapp://oauth", "#bugs",
                server.url("/api/").toString());
        oauth.setCallback(recorder);
        oauth.createTaskWithImage(image, "Crash", "It broke");
        assertEquals("failed:not_authed", recorder.next());
        body = take().getBody().readUtf8();
        assertTrue(body.contains("IMAGE-BYTES"));
        assertFalse(body.contains("name=\"token\""));
    }

    @Test
    public void slackOAuthExchangesTheCodeAndUploadsWithTheNewToken() throws Exception {
        // Only the OAuth exchange goes to this server on port 443; the file upload still goes to
        // the local server.
        MockWebServer slackCom = SlackCom.start(json("{\"access_token\":\"xoxp-9\",\"scope\":\"files:write\"}"));
        try {
            SlackConnector slack = new SlackConnector("cid", "secret", "files:write", "myapp://oauth", "#bugs",
                    server.url("/api/").toString());
            slack.setCallback(recorder);
            // The URL is built from the client id and scope alone; secret and redirect URI are
            // left out.
            assertTrue(slack.isOAuth());
            assertEquals("https://slack.com/oauth/authorize?client_id=cid&scope=files:write", slack.getOAuthAuthUrl());

            // Passing the code starts the exchange, and its access_token comes back through
            // saveToken before any upload.
            slack.setOauthToken("code-1");

            assertEquals("saveToken:xoxp-9", recorder.next());
            // Client id, secret and code travel as query parameters on /api/oauth.access.
            assertEquals("/api/oauth.access?client_id=cid&client_secret=secret&code=code-1",
                    slackCom.takeRequest(5, TimeUnit.SECONDS).getPath());
            server.enqueue(json("{\"ok\":true}"));
            slack.createTaskWithImage(image.getPath(), "Crash", "It broke");
            assertEquals("success", recorder.next());
            // The token part now holds xoxp-9 from the exchange.
            assertPart(take().getBody().readUtf8(), "token", "xoxp-9");
        } finally {
            // Shut down in finally, so port 443 is freed even when an assertion fails.
            slackCom.shutdown();
        }
    }

    @Test
    public void jiraCreatesABugAndAttachesTheImageToItsKey() throws Exception {
        // Two replies served in order: the created issue, then an empty JSON array for the
        // attachment.
        server.enqueue(json("{\"id\":\"10000\",\"key\":\"BUG-1\",\"self\":\"http://jira/issue/10000\"}"));
        server.enqueue(json("[]"));
        JiraConnector jira = new JiraConnector("BUG", "alice", "pw", server.url("/rest/api/2/").toString());
        jira.setCallback(recorder);

        jira.createTaskWithImage(image, "Crash", "It broke");

        assertEquals("success", recorder.next());
        RecordedRequest create = take();
        assertEquals("/rest/api/2/issue", create.getPath());
        assertEquals(Credentials.basic("alice", "pw"), create.getHeader("Authorization"));
        // Compared as an exact string, so the body also pins Field's key order and the fixed Bug
        // issue type.
        assertEquals("{\"fields\":{\"project\":{\"key\":\"BUG\"},\"summary\":\"Crash\",\"description\":\"It broke\","
                + "\"issuetype\":{\"name\":\"Bug\"}}}", create.getBody().readUtf8());
        RecordedRequest attach = take();
        // The attachment path is built from the key BUG-1, not from the id 10000.
        assertEquals("/rest/api/2/issue/BUG-1/attachments", attach.getPath());
        // The attachment request also carries X-Atlassian-Token: nocheck next to the same
        // credentials.
        assertEquals("nocheck", attach.getHeader("X-Atlassian-Token"));
        assertEquals(Credentials.basic("alice", "pw"), attach.getHeader("Authorization"));
        assertTrue(attach.getBody().readUtf8().contains("IMAGE-BYTES"));
    }

    @Test
    public void jiraWithoutCredentialsReportsAFailedCreate() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        // The two-argument constructor takes no username or password, so no Authorization header
        // goes out.
        JiraConnector jira = new JiraConnector("BUG", server.url("/rest/api/2/").toString());
        jira.setCallback(recorder);

        jira.createTaskWithImage(image, "Crash", "It broke");

        assertEquals("failed", recorder.next());
        assertNull(take().getHeader("Authorization"));
        // Exactly one request: after the 401 on create, no attachment upload is tried.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void asanaCreatesATaskAndAttachesTheImageToItsId() throws Exception {
        server.enqueue(json("{\"data\":{\"id\":42,\"name\":\"Crash\"}}"));
        server.enqueue(json("{\"data\":{}}"));
        AsanaConnector asana = new AsanaConnector("ws-1", Collections.singletonList("p-1"), "tok",
                server.url("/api/1.0/").toString());
        asana.setCallback(recorder);

        asana.createTaskWithImage(image.getPath(), "Crash", "It broke");

        assertEquals("success", recorder.next());
        RecordedRequest create = take();
        assertEquals("/api/1.0/tasks", create.getPath());
        // The Asana token travels as a Bearer header, unlike Slack's token form field.
        assertEquals("Bearer tok", create.getHeader("Authorization"));
        assertEquals("{\"data\":{\"workspace\":\"ws-1\",\"projects\":[\"p-1\"],\"name\":\"Crash\",\"notes\":\"It broke\"}}",
                create.getBody().readUtf8());
        RecordedRequest attach = take();
        // The numeric id 42 becomes the path segment for the attachment.
        assertEquals("/api/1.0/tasks/42/attachments", attach.getPath());
        assertTrue(attach.getBody().readUtf8().contains("IMAGE-BYTES"));
    }

    @Test
    public void jiraAndAsanaWithoutAnImageReportSuccessOnTheCreate() throws Exception {
        server.enqueue(json("{\"id\":\"10000\",\"key\":\"BUG-1\"}"));
        JiraConnector jira = new JiraConnector("BUG", server.url("/rest/api/2/").toString());
        jira.setCallback(recorder);
        jira.createTask("Crash", "It broke");
        assertEquals("success", recorder.next());

        server.enqueue(json("{\"data\":{\"id\":42}}"));
        AsanaConnector asana = new AsanaConnector("ws-1", Collections.singletonList("p-1"), "tok",
                server.url("/api/1.0/").toString());
        asana.setCallback(recorder);
        asana.createTask("Crash", "It broke");
        assertEquals("success", recorder.next());
        // Both connectors share one server, so two requests means one create each and no
        // attachment call.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void constructorsRejectMissingArguments() {
        // Every case leaves out exactly one argument, so the message shows which check fired;
        // several pass the text "null" instead of null and expect the same rejection.
        String url = "http://localhost/";
        List<String> projects = Collections.singletonList("p");
        assertRejected("Token not provided.", () -> new SlackConnector(null, "#r", url));
        assertRejected("No room provided, can't send to slack.", () -> new SlackConnector("t", "null", url));
        assertRejected("Client Id not provided.", () -> new SlackConnector("null", "s", "sc", "r://", "#r", url));
        assertRejected("Client Secret not provided.", () -> new SlackConnector("c", null, "sc", "r://", "#r", url));
        assertRejected("Scope not provided.", () -> new SlackConnector("c", "s", null, "r://", "#r", url));
        assertRejected("Redirect Uri not provided.", () -> new SlackConnector("c", "s", "sc", "null", "#r", url));
        assertRejected("No room provided, can't send to slack.", () -> new SlackConnector("c", "s", "sc", "r://", null, url));
        assertRejected("No URL provided, can't send to slack.", () -> new SlackConnector("c", "s", "sc", "r://", "#r", "null"));
        assertRejected("Project Key not provided.", () -> new JiraConnector(null, url));
        assertRejected("username not provided.", () -> new JiraConnector("K", "null", "p", url));
        assertRejected("password not provided.", () -> new JiraConnector("K", "u", null, url));
        assertRejected("workspaceId not provided.", () -> new AsanaConnector("null", projects, "t", url));
        assertRejected("token not provided.", () -> new AsanaConnector("w", projects, null, url));
        assertRejected("projects not provided.", () -> new AsanaConnector("w", null, "t", url));
    }

    /**
     * Only a NullPointerException with the expected message passes; a successful construction ends
     * in fail(), whose AssertionError is not caught here, and any other exception propagates as
     * well.
     */
    private static void assertRejected(String message, Runnable construction) {
        try {
            construction.run();
            fail("accepted: " + message);
        } catch (NullPointerException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void assertPart(String body, String name, String value) {
        // Matches name="X", then any header lines such as Content-Type, a blank line, the value
        // exactly and the CRLF closing the part: name="title", CRLF, Content-Length: 5, CRLF,
        // CRLF, Crash, CRLF matches title and Crash, but a value of Crash2 would not.
        // Pattern.quote makes regex characters in the value literal.
        String part = "name=\"" + name + "\"(\r\n[^\r\n]+)*\r\n\r\n" + Pattern.quote(value) + "\r\n";
        assertTrue(name + " in " + body, Pattern.compile(part).matcher(body).find());
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private RecordedRequest take() throws InterruptedException {
        // Returns requests in arrival order, or null after 5 s, in which case the caller's next
        // call on it throws and fails the test.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** Records the callbacks in order; next() runs the main looper until one arrives. */
    static class Recorder implements BaseConnector.ServiceConnectorCallback {
        final List<String> events = new ArrayList<>();

        String next() throws InterruptedException {
            // A 5 s deadline; a missing callback makes next() return null, which then fails the
            // caller's assertEquals.
            long end = System.currentTimeMillis() + 5000;
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                // Idling the main looper runs the callbacks that were posted to it.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Events come out first in, first out, so a test reads them in the order they were
            // sent.
            return events.isEmpty() ? null : events.remove(0);
        }

        @Override
        public void success() {
            events.add("success");
        }

        @Override
        public void failed() {
            events.add("failed");
        }

        @Override
        public void failed(String responseMessage) {
            events.add("failed:" + responseMessage);
        }

        @Override
        public void saveToken(String s) {
            // A null token is recorded as the text saveToken:null through string concatenation.
            events.add("saveToken:" + s);
        }
    }
}
