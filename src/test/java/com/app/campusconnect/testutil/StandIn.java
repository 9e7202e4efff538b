package com.app.campusconnect.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.app.campusconnect.api.NetworkClient;
import com.app.campusconnect.chat.ChatRepository;
import com.app.campusconnect.notification.NotificationRepository;
import com.app.campusconnect.utils.TokenManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test access to the local stand-in for the Supabase backend (stubs/supabase, started by
 * start.sh): empties its data, signs users up and in through auth/v1, and reads or seeds its
 * rows over JDBC.
 */
public final class StandIn {

    public static final String URL = "http://127.0.0.1:54321/";
    // stringtype=unspecified lets String parameters stand for uuid, timestamp and other columns.
    private static final String JDBC =
            "jdbc:postgresql://127.0.0.1:5432/campusconnect?user=campus&password=campus&stringtype=unspecified";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Gson GSON = new Gson();

    /** A user of the stand-in with its access token. */
    public static final class User {
        public final String id;
        public final String token;
        public final String name;

        User(String id, String token, String name) {
            this.id = id;
            this.token = token;
            this.name = name;
        }
    }

    private StandIn() {
    }

    /** Empties every table of the stand-in, accounts and stored files included. */
    public static void reset() {
        Object tables = rows("SELECT string_agg(format('%I.%I', schemaname, tablename), ', ') AS t FROM pg_tables"
                + " WHERE schemaname IN ('public', 'auth', 'storage')").get(0).get("t");
        exec("TRUNCATE " + tables + " RESTART IDENTITY CASCADE");
        // Process-wide singletons outlive each test's Application: each test starts with new ones,
        // and the realtime repositories of the last one close their sockets.
        ChatRepository chat = ReflectionHelpers.getStaticField(ChatRepository.class, "instance");
        if (chat != null) chat.stopRealtime();
        NotificationRepository notifications = ReflectionHelpers.getStaticField(NotificationRepository.class, "instance");
        if (notifications != null) notifications.stopListening();
        ReflectionHelpers.setStaticField(ChatRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "_instance", null);
    }

    /** Signs a new user up; the stand-in creates the profile row with name and role. */
    public static User signUp(String email, String password, String name, String role) {
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        data.addProperty("role", role);
        JsonObject body = credentials(email, password);
        body.add("data", data);
        return user(post("auth/v1/signup", body));
    }

    /** Signs in with the password and saves the session as the app's login does. */
    public static User signIn(Context ctx, String email, String password) {
        JsonObject session = post("auth/v1/token?grant_type=password", credentials(email, password));
        User u = user(session);
        String role = session.getAsJsonObject("user").getAsJsonObject("user_metadata").get("role").getAsString();
        new TokenManager(ctx).saveSession(u.token, u.id, u.name, role);
        return u;
    }

    /** Signs a new student up and in (the session is saved as the app's login saves it). */
    public static User signedIn(String email, String name) {
        signUp(email, "secret123", name, "student");
        return signIn(RuntimeEnvironment.getApplication(), email, "secret123");
    }

    /** Runs one SQL statement with ? parameters. */
    public static void exec(String sql, Object... params) {
        try (Connection c = DriverManager.getConnection(JDBC); PreparedStatement st = prepare(c, sql, params)) {
            st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Locks the table until close, so that requests of the stand-in that read it wait: a test then
     * lets them answer after later ones.
     */
    public static AutoCloseable lock(String table) {
        try {
            Connection c = DriverManager.getConnection(JDBC);
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                st.execute("LOCK TABLE " + table + " IN ACCESS EXCLUSIVE MODE");
            }
            return () -> {
                c.rollback();
                c.close();
            };
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of a query, column label to value (uuids as strings). */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(JDBC); PreparedStatement st = prepare(c, sql, params);
             ResultSet rs = st.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i), v instanceof UUID ? v.toString() : v);
                }
                out.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Waits for the condition while main-looper time runs (answers, debounces, animations, layout). */
    public static void until(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits until every call of the app's HTTP client has answered and the main looper has run the answers. */
    public static void settle() {
        waitFor(() -> NetworkClient.getClient().dispatcher().runningCallsCount() == 0
                && NetworkClient.getClient().dispatcher().queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Answers the activity's pending image picker with a small PNG file; returns its size. */
    public static long pickImage(Activity a) {
        try {
            File file = new File(a.getCacheDir(), "picked.png");
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
            ShadowActivity shadow = shadowOf(a);
            Intent request = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            return file.length();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper (where Retrofit answers arrive) until the condition holds, for up to 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 30 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ── Internals ────────────────────────────────────────────────

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement st = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
        return st;
    }

    private static JsonObject credentials(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return body;
    }

    private static User user(JsonObject session) {
        JsonObject u = session.getAsJsonObject("user");
        return new User(u.get("id").getAsString(), session.get("access_token").getAsString(),
                u.getAsJsonObject("user_metadata").get("name").getAsString());
    }

    private static JsonObject post(String path, JsonObject body) {
        Request req = new Request.Builder().url(URL + path).header("apikey", "local-anon-key")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response res = HTTP.newCall(req).execute()) {
            String text = res.body().string();
            if (!res.isSuccessful()) throw new IllegalStateException(path + " answered " + res.code() + ": " + text);
            return GSON.fromJson(text, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
