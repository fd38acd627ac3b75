package ru.telrenor.mea.medlab2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;

/**
 * Test helper: runs the API server stand-in (fresh from its data file) and the MQTT broker on
 * loopback, logs in as a user, and waits on the main looper.
 */
public final class Servers {

    public static final int API_PORT = Integer.getInteger("api.port", 18080);
    public static final int MQTT_PORT = Integer.getInteger("mqtt.port", 18830);

    /** A fresh server, so each test class starts from the data file. */
    public static void startApi() throws Exception {
        stopApi();
        new ProcessBuilder("python3", "stubs/api/api_server.py", "--port", String.valueOf(API_PORT),
                "--mqtt", "127.0.0.1:" + MQTT_PORT).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/api-server.log"))).start();
        waitForPort(API_PORT);
    }

    /** Found by its command line: Robolectric loads this class anew in each sandbox. */
    public static void stopApi() throws Exception {
        stop("api_server.py");
    }

    public static void startBroker() throws Exception {
        stopBroker();
        new ProcessBuilder("mosquitto", "-p", String.valueOf(MQTT_PORT)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/mosquitto.log"))).start();
        waitForPort(MQTT_PORT);
    }

    public static void stopBroker() {
        stop("mosquitto");
    }

    private static void stop(String program) {
        ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(program))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
    }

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

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Text of the message in the latest dialog the app built with ViewUtils.createToastDialog. */
    public static String dialogMessage() {
        return ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.message)).getText().toString();
    }

    /** Makes System.exit throw, so the app's restart paths can run inside the test JVM. */
    @SuppressWarnings("removal")
    public static void forbidExit() {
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
        System.setSecurityManager(null);
    }

    /** The token the server gives for this login and password. */
    public static String token(String login, String password) throws Exception {
        return token(login, password, null);
    }

    /** Like the app's login: the server then sends this user's pushes to that device token. */
    private static String token(String login, String password, String device) throws Exception {
        JSONObject params = new JSONObject().put("mode", "login").put("login", login).put("password", password)
                .put("device_token", device);
        return new ApiHttpClient(null).postRequest("session", params, false).data.getJSONObject("data").getString("token");
    }

    /** Saves the login and loads the data as the app does at start, through DataLoadActivity. */
    public static EventApplication loadAs(String login, String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_token", token(login, password, LoginActivity.uuid(RuntimeEnvironment.getApplication()))).commit();
        final EventApplication app = EventApplication.getInstance();
        app.setEventInfo(null);
        Robolectric.buildActivity(DataLoadActivity.class).setup();
        waitUntil(() -> app.getEventInfo() != null);
        shadowOf(app).clearNextStartedActivities();
        return app;
    }
}
