package ru.telrenor.mea.medlab2018;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/**
 * Test helper: runs the API server stand-in (fresh from its data file) and the MQTT broker on
 * loopback, logs in as a user, and waits on the main looper.
 */
public final class Servers {

    /**
     * Overridable with -Dapi.port and -Dmqtt.port; the API server is told the broker's port, so
     * both values must match what the tests expect.
     */
    public static final int API_PORT = Integer.getInteger("api.port", 18080);
    public static final int MQTT_PORT = Integer.getInteger("mqtt.port", 18830);

    /** A fresh server, so each test class starts from the data file. */
    public static void startApi() throws Exception {
        // Stops any earlier server first, otherwise waitForPort would succeed against an old
        // process still holding the port and its changed data.
        stopApi();
        // Paths are relative, so the tests must run from the project root; logs are appended
        // across runs, not replaced.
        new ProcessBuilder("python3", "-u", "stubs/api/api_server.py", "--port", String.valueOf(API_PORT),
                "--mqtt", "127.0.0.1:" + MQTT_PORT).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/api-server.log"))).start();
        waitForPort(API_PORT);
    }

    /** Found by its command line: Robolectric loads this class anew in each sandbox. */
    public static void stopApi() throws Exception {
        stop("api_server.py");
    }

    public static void startBroker() throws Exception {
        // Same reason as in startApi: an old broker on the port would pass waitForPort.
        stopBroker();
        new ProcessBuilder("mosquitto", "-p", String.valueOf(MQTT_PORT)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/mosquitto.log"))).start();
        waitForPort(MQTT_PORT);
    }

    public static void stopBroker() {
        stop("mosquitto");
    }

    /**
     * Only child processes of this JVM whose command line contains the name are stopped; one whose
     * command line cannot be read gives "" and is kept.
     */
    private static void stop(String program) {
        ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(program))
                .forEach(p -> {
                    p.destroy();
                    // Waits for the exit, so the port is free before a restart binds it again.
                    p.onExit().join();
                });
    }

    /**
     * 100 tries with 100 ms pauses, so about 10 s plus the connect attempts.
     */
    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    /** A server of the file whose first answer breaks off halfway, as a dropped connection does; its URL. */
    public static String cutOffOnce(byte[] file, String name) throws Exception {
        // Port 0 takes any free port; the returned URL carries the one chosen.
        ServerSocket socket = new ServerSocket(0);
        Thread server = new Thread(() -> {
            for (int n = 0; ; n++) {
                try (Socket s = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads only the request headers, up to the blank line. A stream that ends
                    // first gives null, which ends the server thread.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // The chunk size always announces the whole file. For a 1000-byte file that is
                    // "3e8", but the first answer sends only 500 bytes and no final chunk before
                    // the socket closes.
                    out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(file.length) + "\r\n").getBytes());
                    out.write(file, 0, n == 0 ? file.length / 2 : file.length);
                    // Later answers complete the chunk and add the zero-size final chunk, so the
                    // retry gets the whole file.
                    out.write((n == 0 ? "" : "\r\n0\r\n\r\n").getBytes());
                } catch (Exception e) {
                    // Any error ends the thread, and no later request is answered.
                    return;
                }
            }
        });
        // A daemon thread, so the endless accept loop never keeps the JVM alive.
        server.setDaemon(true);
        server.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 100 ms, so about 60 s. Main-looper work runs before each check, and
        // background threads get the sleep.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Text of the message in the latest dialog the app built with ViewUtils.createToastDialog, else "". */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog without R.id.message also gives "".
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Makes System.exit throw, so the app's restart paths can run inside the test JVM. */
    @SuppressWarnings("removal")
    public static void forbidExit() {
        // On Java 18 and later setSecurityManager throws UnsupportedOperationException unless the
        // JVM runs with -Djava.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void allowExit() {
        // Must follow forbidExit in the same test, otherwise System.exit keeps throwing for later
        // tests in this JVM.
        System.setSecurityManager(null);
    }

    /** The token the server gives for this login and password. */
    public static String token(String login, String password) throws Exception {
        return token(login, password, null);
    }

    /** Like the app's login: the server then sends this user's pushes to that device token. */
    private static String token(String login, String password, String device) throws Exception {
        // With org.json, putting a null value removes the key, so a null device sends no
        // device_token at all.
        JSONObject params = new JSONObject().put("mode", "login").put("login", login).put("password", password)
                .put("device_token", device);
        return new ApiHttpClient(null).postRequest("session", params, false).data.getJSONObject("data").getString("token");
    }

    /** What the server stand-in recorded (GET /admin/log): notes, e-mails, votes. */
    public static JSONObject adminLog() throws Exception {
        return ApiHttpClient.getSimpleRequest("http://127.0.0.1:" + API_PORT + "/admin/log").data.getJSONObject("data");
    }

    /** An admin command of the server stand-in (GET or POST /admin/path); the data of its reply. */
    public static JSONObject admin(String method, String path, String body) throws Exception {
        // A 4xx or 5xx reply makes getInputStream throw IOException, so a refused command fails
        // the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.API_PORT + "/admin/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        }
    }

    /** Saves the login and loads the data as the app does at start, through DataLoadActivity. */
    public static EventApplication loadAs(String login, String password) throws Exception {
        // Logs in with the app's own device uuid, so the server's pushes for this user come to
        // this test app.
        return load(token(login, password, LoginActivity.uuid(RuntimeEnvironment.getApplication())));
    }

    public static EventApplication load(String token) throws Exception {
        // commit, not apply, so the token is written before DataLoadActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_token", token).commit();
        final EventApplication app = EventApplication.getInstance();
        // Without this, an event left by an earlier load would end waitUntil at once.
        app.setEventInfo(null);
        Robolectric.buildActivity(DataLoadActivity.class).setup();
        waitUntil(() -> app.getEventInfo() != null);
        // Drops the activity DataLoadActivity started, so a test's own getNextStartedActivity sees
        // only what it caused.
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    /** Opens a section as the user does: its entry on the landing screen, then the screen that starts. */
    public static SlidingMenuActivity openFromLanding(Items item) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ListView list = (ListView) landing.findViewById(R.id.listViewLanding);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // If no row holds the item, nothing is clicked and next is null.
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, 0);
            }
        }
        Intent next = shadowOf(landing).getNextStartedActivity();
        SlidingMenuActivity activity = Robolectric.buildActivity(SlidingMenuActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The first shown view under root whose text is text (any text if null) and that is a type. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is given, type must be a TextView or a subclass, or the cast throws. isShown
        // requires every ancestor to be visible too.
        if (type.isInstance(root) && root.isShown()
                && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Depth first: a parent is tested before its children, and earlier children before later
        // ones.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text (or the row holding it) in the content of the screen. */
    public static void click(SlidingMenuActivity activity, String text) {
        View view = find(activity.findViewById(R.id.content_frame), TextView.class, text);
        // Climbs to the first ancestor that takes the click. A CompoundButton counts even without
        // a listener, as performClick toggles it. The text must be shown.
        while (!(view instanceof CompoundButton) && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the fragment, given one int argument, on top of the screen's content, as the app's links do. */
    public static void putOnTop(SlidingMenuActivity activity, Fragment fragment, String key, int value) {
        Bundle args = new Bundle();
        args.putInt(key, value);
        fragment.setArguments(args);
        activity.putContentOnTop(fragment);
        // Runs the posted fragment transaction, so the fragment's view exists on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a section as LandingActivity does: SlidingMenuActivity with its start_fragment. */
    public static SlidingMenuActivity openSection(Items item) {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), SlidingMenuActivity.class)
                .putExtra(BaseArgumens.START_FRAGMENT, item.ordinal());
        SlidingMenuActivity activity = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
