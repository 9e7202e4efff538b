package com.app.campusconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.testutil.StandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared steps of the Lost & Found and Complaints tests: a signed-in user, waiting with the clock
 * running, reading list rows and answering an image pick.
 */
final class ListSteps {

    private ListSteps() {
    }

    /** Signs a new student up and in (the session is saved as the app's login saves it). */
    static StandIn.User signedIn(String email, String name) {
        StandIn.signUp(email, "secret123", name, "student");
        return StandIn.signIn(RuntimeEnvironment.getApplication(), email, "secret123");
    }

    /** Waits for the condition while main-looper time runs (answers, animations, layout). */
    static void until(BooleanSupplier condition) {
        StandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The row views of the list, in order; null for a row not laid out yet. */
    static List<RecyclerView.ViewHolder> rows(Activity a, int recyclerId) {
        RecyclerView list = a.findViewById(recyclerId);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i));
        return rows;
    }

    /** The text of view textId in each row of the list. */
    static List<String> texts(Activity a, int recyclerId, int textId) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder h : rows(a, recyclerId)) {
            texts.add(h == null ? null : ((TextView) h.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Asserts that url is the public URL of a stored object of bucket holding size bytes. */
    static void assertUploaded(String bucket, String url, long size) {
        String prefix = RetrofitClient.BASE_URL + "storage/v1/object/public/" + bucket + "/";
        assertTrue(url, url.startsWith(prefix));
        assertEquals((int) size, StandIn.rows("SELECT length(data) AS n FROM storage.objects WHERE bucket = ? AND path = ?",
                bucket, url.substring(prefix.length())).get(0).get("n"));
    }

    /** Answers the activity's pending image picker with a small PNG file; returns its size. */
    static long pickImage(Activity a) {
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
}
