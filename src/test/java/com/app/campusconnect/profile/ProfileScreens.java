package com.app.campusconnect.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.testutil.StandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared steps of the profile-area tests: a signed-in user, the profile opened as its callers
 * open it, waiting with the clock running, and answering an image pick.
 */
final class ProfileScreens {

    private ProfileScreens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a new student up and in (the session is saved as the app's login saves it). */
    static StandIn.User signedIn(String email, String name) {
        StandIn.signUp(email, "secret123", name, "student");
        return StandIn.signIn(app(), email, "secret123");
    }

    /** Opens the profile with one extra, as a post's author tap (user_id) or a link (username) does. */
    static UserProfileActivity openProfile(String key, String value) {
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra(key, value);
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        until(() -> a.findViewById(com.app.campusconnect.R.id.contentCard).isShown());
        return a;
    }

    /** Waits for the condition while main-looper time runs (debounces, animations, layout). */
    static void until(BooleanSupplier condition) {
        StandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int count(Activity a, int recyclerId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(recyclerId)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The text of view textId in the row at position of the list. */
    static String rowText(Activity a, int recyclerId, int position, int textId) {
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(recyclerId)).findViewHolderForAdapterPosition(position);
        return h == null ? null : ((TextView) h.itemView.findViewById(textId)).getText().toString();
    }

    /** Answers the activity's pending image picker with a small PNG file. */
    static void pickImage(Activity a) {
        try {
            File file = new File(a.getCacheDir(), "picked.png");
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
            ShadowActivity shadow = shadowOf(a);
            Intent request = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
