package com.app.campusconnect.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.testutil.StandIn;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Opens the profile with one extra, as a post's author tap (user_id) or a link (username) does. */
    static UserProfileActivity openProfile(String key, String value) {
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra(key, value);
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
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
