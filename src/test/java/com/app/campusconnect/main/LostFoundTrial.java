package com.app.campusconnect.main;

import static com.app.campusconnect.main.ListSteps.rows;
import static com.app.campusconnect.main.ListSteps.texts;
import static com.app.campusconnect.main.ListSteps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.SplashActivity;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.utils.TokenManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Scratch trial (not kept): the two-user scenario from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LostFoundTrial {

    private static LostFoundActivity fromStart() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        until(splash::isFinishing);
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        until(() -> {
            RecyclerView feed = m.findViewById(R.id.rvFeed);
            return feed.findViewHolderForAdapterPosition(1) != null
                    && feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardLostFound) != null;
        });
        ((RecyclerView) m.findViewById(R.id.rvFeed)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardLostFound).performClick();
        Intent lf = shadowOf(m).getNextStartedActivity();
        System.out.println("TRIAL feed card opened " + lf.getComponent().getClassName());
        return Robolectric.buildActivity(LostFoundActivity.class, lf).setup().get();
    }

    private static void as(String email, String name) {
        new TokenManager(RuntimeEnvironment.getApplication()).clearSession();
        StandIn.signUp(email, "secret123", name, "student");
        StandIn.signIn(RuntimeEnvironment.getApplication(), email, "secret123");
    }

    @Test
    public void twoUsers() {
        StandIn.reset();
        as("a@campus.test", "Asha Rao");
        LostFoundActivity a = fromStart();
        a.findViewById(R.id.btnReportHeader).performClick();
        CreateLostFoundActivity c = Robolectric.buildActivity(CreateLostFoundActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        c.findViewById(R.id.btnFound).performClick();
        ((EditText) c.findViewById(R.id.etTitle)).setText("Black leather wallet");
        ((EditText) c.findViewById(R.id.etLocation)).setText("Canteen");
        ((EditText) c.findViewById(R.id.etContactPhone)).setText("9876543210");
        c.findViewById(R.id.cbAllowCall).performClick();
        c.findViewById(R.id.btnSubmitHeader).performClick();
        until(c::isFinishing);
        System.out.println("TRIAL stored " + StandIn.rows("SELECT post_type, title, moderation_status, allow_call, allow_contact FROM lost_found_posts"));

        new TokenManager(RuntimeEnvironment.getApplication()).clearSession();
        StandIn.signUp("b@campus.test", "secret123", "Ravi Kumar", "student");
        StandIn.signIn(RuntimeEnvironment.getApplication(), "b@campus.test", "secret123");
        LostFoundActivity b = fromStart();
        b.findViewById(R.id.tab_found).performClick();
        until(() -> texts(b, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Black leather wallet")));
        rows(b, R.id.recyclerView).get(0).itemView.findViewById(R.id.btnContact).performClick();
        until(() -> b.getSupportFragmentManager().findFragmentByTag("ContactBottomSheet") != null
                && b.getSupportFragmentManager().findFragmentByTag("ContactBottomSheet").getView() != null);
        View sheet = b.getSupportFragmentManager().findFragmentByTag("ContactBottomSheet").requireView();
        System.out.println("TRIAL sheet call=" + sheet.findViewById(R.id.btnCall).getVisibility() + " wa=" + sheet.findViewById(R.id.btnWhatsApp).getVisibility());
        sheet.findViewById(R.id.btnCall).performClick();
        System.out.println("TRIAL dial " + shadowOf(b).getNextStartedActivity());

        new TokenManager(RuntimeEnvironment.getApplication()).clearSession();
        StandIn.signIn(RuntimeEnvironment.getApplication(), "a@campus.test", "secret123");
        LostFoundActivity a2 = fromStart();
        until(() -> texts(a2, R.id.recyclerView, R.id.tvTitle).equals(Arrays.asList("Black leather wallet")));
        rows(a2, R.id.recyclerView).get(0).itemView.findViewById(R.id.btnResolve).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        until(() -> texts(a2, R.id.recyclerView, R.id.btnResolve).equals(Arrays.asList("Resolved")));
        System.out.println("TRIAL final " + StandIn.rows("SELECT status, is_resolved, contact_count FROM lost_found_posts"));
    }
}
