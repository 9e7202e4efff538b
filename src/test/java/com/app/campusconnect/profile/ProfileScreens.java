package com.app.campusconnect.profile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.testutil.StandIn;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the profile-area tests: the profile opened as its callers open it, and reading
 * what it shows.
 */
final class ProfileScreens {

    private ProfileScreens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the profile with one extra, as a post's author tap (user_id) or a link (username) does.
     * The screen is revealed only while its loading shimmer runs, which on a phone never stops.
     * Robolectric cuts that endless animation to two rounds and plays them as soon as the looper
     * idles, so the shimmer is held, still started, until the answers have revealed the screen.
     */
    static UserProfileActivity openProfile(String key, String value) {
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra(key, value);
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).create();
        Object shimmer = ReflectionHelpers.getField(controller.get().findViewById(com.app.campusconnect.R.id.shimmer_view_container), "mShimmerDrawable");
        ((ValueAnimator) ReflectionHelpers.getField(shimmer, "mValueAnimator")).pause();
        UserProfileActivity a = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        StandIn.until(() -> a.findViewById(com.app.campusconnect.R.id.contentCard).isShown());
        return a;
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


}
