/*
 * start creates the single BackendServer and, on that first call only, installs a process-wide URL
 * stream handler factory that sends every http or https URL to the server's loopback port, keeping
 * only the path and query. await and follow drive Robolectric's main looper and its queue of
 * started activities, so tests can wait for replies and step into the next screen. signIn and post
 * talk to the server directly through the same redirected URLs, so they need start to have run.
 */
package com.zaltemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.UserPrefs;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test harness: starts the backend stand-in once and routes every http and https URL of the
 * app, whatever its host, to it, so the app's URLs stay as written.
 */
public final class Backend {

    /**
     * Null until the first start; setURLStreamHandlerFactory may be called only once per JVM, so
     * the synchronized null check also guards the factory.
     */
    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer start() {
        if (server == null) {
            // Integer.getInteger gives 0 when backend.port is unset or not a number.
            server = BackendServer.start(Integer.getInteger("backend.port", 0));
            try {
                // Made before the factory is set, so it keeps the JDK's own http handler.
                final URL target = new URL("http://127.0.0.1:" + server.port() + "/");
                URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol)
                        ? new URLStreamHandler() {
                            @Override
                            protected URLConnection openConnection(URL url) throws IOException {
                                // Resolving url.getFile() (path plus query) against target drops
                                // the original scheme and host, so https requests are also served
                                // over plain http by the same server.
                                return new URL(target, url.getFile()).openConnection();
                            }
                        } : null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, as the app waits for the server's answer. */
    public static void await(Callable<Boolean> condition) {
        // Ten seconds of wall time, checked before each idle, bound the loop; a condition still
        // false after that fails the test.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                // Idling runs the queued main-thread work, such as the app's reply handlers, and
                // the short sleep gives the server and network threads time in between.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only exceptions thrown by the condition land here; the timeout's AssertionError is
            // an Error and passes through unwrapped.
            throw new AssertionError(e);
        }
        // A last idle runs the work posted by the same callback that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the app started last, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the app opened no screen");
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The recorded intent is passed on, so the new activity sees the extras the app put on
            // it.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs a seed user in for a job that starts after login: the session gets the user as the
     * server hands it out, as LoginActivity stores it.
     */
    public static void signIn(String phone) {
        try {
            // Asks the server for the user behind the seed phone's token and saves the user object
            // from that reply.
            JSONObject reply = post("user/getUserByToken.html", "token", start().tokenOf(phone));
            new UserPrefs(RuntimeEnvironment.getApplication()).saveUser(reply.getJSONObject("user"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the backend as the app's requests do, and returns its JSON reply. */
    public static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // kv alternates keys and values and must have even length; values are URL-encoded,
            // keys are not.
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The host is never contacted: the handler installed by start sends only the path to the
        // local server.
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.lender.example/android/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next() return the whole body as a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
