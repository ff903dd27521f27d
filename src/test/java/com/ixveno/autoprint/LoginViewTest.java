/*
 * Runs the whole program on its own thread, backed by a scripted mock server and a named in-memory
 * H2 database. It then drives the Login view from the test thread by polling the JavaFX scene
 * graph for controls by id. A wrong password must leave an error message, and the right one must
 * open the store view and store the token row.
 */
package com.ixveno.autoprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as the README does and signs in through the Login view.
 */
class LoginViewTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * test's own JDBC connection sees the program's rows.
     */
    private static final String DB = "jdbc:h2:mem:ui;DB_CLOSE_DELAY=-1";

    @Test
    void signingInOpensTheStoreViewOnlyWithTheRightPassword() throws Exception {
        // Removes the keys stored directly at the user root, so values left by earlier runs are
        // gone.
        Preferences.userRoot().clear();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/api/v1/auth/login")) {
                    // Only a body that contains the JSON string "right" gets tokens; any other
                    // sign-in gets 401.
                    return request.getBody().readUtf8().contains("\"right\"")
                            ? MockServerTest.json("{\"tokens\":{\"jwt\":\"j1\",\"refreshToken\":\"r1\"},\"username\":\"kitchen\"}")
                            : new MockResponse().setResponseCode(401);
                }
                // Store lookups get an empty list; any other path gets 404.
                return request.getPath().startsWith("/api/v1/stores")
                        ? MockServerTest.json("{\"data\":[]}") : new MockResponse().setResponseCode(404);
            }
        });
        String url = server.url("").toString().replaceAll("/$", "");
        // main goes on its own thread because Application.launch returns only when the application
        // exits. Command-line arguments override the server URLs, the socket URL and the
        // datasource.
        Thread program = new Thread(() -> AutoprintApplication.main(new String[]{"--app.url=" + url,
                "--version.host=" + url, "--app.ws.url=ws://localhost:1/ws", "--spring.datasource.url=" + DB}));
        // A daemon thread does not keep the JVM alive after the test ends.
        program.setDaemon(true);
        program.start();

        Label version = await("#versionNoLabel");
        // The label shows the build version, here 1.0.0.
        assertEquals("Version: 1.0.0", onFx(version::getText));
        TextField user = await("#userNameTextField");
        TextField password = await("#passwordTextField");
        Button login = await("#loginButton");
        Label message = await("#messageLabel");

        // Controls are set and fired on the JavaFX thread through onFx; calling them from the test
        // thread is not allowed.
        onFx(() -> {
            user.setText("kitchen");
            password.setText("wrong");
            login.fire();
            return null;
        });
        // After the 401 reply, the message label must show this text.
        assertEquals("Invalid credentials.", onFx(message::getText));

        onFx(() -> {
            password.setText("right");
            login.fire();
            return null;
        });
        // nameLabel belongs to the next view, so finding it shows that the view changed.
        Label name = await("#nameLabel");
        assertEquals("kitchen", onFx(name::getText));
        // Reads the saved row with the DB URL and the "sa" user, bypassing the program.
        try (Connection db = DriverManager.getConnection(DB, "sa", "");
             ResultSet tokens = db.createStatement().executeQuery("select username, auth_token from user_tokens")) {
            assertTrue(tokens.next());
            assertEquals("kitchen", tokens.getString(1));
            assertEquals("j1", tokens.getString(2));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T await(String selector) throws Exception {
        // 300 tries at 100 ms each give roughly 30 seconds before giving up.
        for (int i = 0; i < 300; i++) {
            // On the JavaFX thread, onFx would wait on a task queued behind itself, so the lookup
            // is skipped there.
            Node node = Platform.isFxApplicationThread() ? null : onFxIfStarted(selector);
            if (node != null) {
                return (T) node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + selector + " on screen");
    }

    private static Node onFxIfStarted(String selector) throws Exception {
        try {
            // Searches every window that has a scene and returns the first node that matches the
            // CSS selector, or null.
            return onFx(() -> Window.getWindows().stream().filter(window -> window.getScene() != null)
                    .map(window -> window.getScene().lookup(selector)).filter(node -> node != null)
                    .findFirst().orElse(null));
        } catch (IllegalStateException toolkitNotStarted) {
            return null;
        }
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        // Wraps the call in a FutureTask, so its result or exception comes back to the calling
        // thread.
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // Waits at most 30 seconds; a longer run throws TimeoutException.
        return task.get(30, TimeUnit.SECONDS);
    }
}
