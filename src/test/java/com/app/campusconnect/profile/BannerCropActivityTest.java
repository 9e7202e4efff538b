/*
 * Drives the banner edit flow under Robolectric. The profile's banner button starts the crop
 * screen for a result, an image is picked and cropped, and Done finishes the screen. The test then
 * checks that the returned URL matches the profile row and that the profile passes the result on.
 * A second test recreates the crop screen after a pick, as a rotation does, and checks that the
 * image survives without the picker being started again. setUp seeds the cropper's static texture
 * size by reflection and resets StandIn before each test.
 */
package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.testutil.StandIn.pickImage;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;
import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 28: a new banner, cropped and uploaded, is stored and handed back to the profile. */
@RunWith(RobolectricTestRunner.class)
public class BannerCropActivityTest {

    @Before
    public void setUp() throws Exception {
        // The JVM has no EGL for the cropper's texture-size probe: give it the size it falls back to
        // when the probe fails.
        Field maxTextureSize = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTextureSize.setAccessible(true);
        maxTextureSize.setInt(null, 2048);
        // Neither test resets StandIn itself, so both depend on this call running before each one.
        StandIn.reset();
    }

    @Test
    public void croppedBannerIsStoredAndReturnedToTheProfile() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity profile = openProfile("user_id", me.id);

        profile.findViewById(R.id.cvEditBanner).performClick();
        // This is non-null only if the profile starts the crop screen with a result request; a
        // plain start would leave it null, and reading .intent would throw.
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(BannerCropActivity.class.getName(), request.getComponent().getClassName());

        // The captured request builds the crop screen, so the screen sees the profile's extras;
        // the same request later routes the result back to the profile.
        BannerCropActivity crop = Robolectric.buildActivity(BannerCropActivity.class, request).setup().get();
        pickImage(crop);
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // Done is pressed only once the view can produce a cropped bitmap, meaning the picked
        // image has loaded and there is something to crop.
        until(() -> view.getCroppedImage() != null);
        crop.findViewById(R.id.btnDone).performClick();
        // Finishing is the signal that the result has been set.
        until(crop::isFinishing);

        ShadowActivity result = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        String url = result.getResultIntent().getStringExtra("new_banner_url");
        // The URL handed back must equal the banner_url stored for this user, which ties the
        // returned value to what was saved.
        assertEquals(url, StandIn.rows("SELECT banner_url FROM profiles WHERE id = ?", me.id).get(0).get("banner_url"));

        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, result.getResultIntent());
        // The profile's own result code becomes RESULT_OK only if it passes the crop result on to
        // its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    @Test
    public void rotationKeepsThePickedImageWithoutReopeningThePicker() {
        signedIn("asha@campus.test", "Asha Rao");
        // Built with no intent, unlike the first test, so no extras reach the screen.
        ActivityController<BannerCropActivity> controller = Robolectric.buildActivity(BannerCropActivity.class).setup();
        pickImage(controller.get());
        until(() -> ((CropImageView) controller.get().findViewById(R.id.cropImageView)).getCroppedImage() != null);

        BannerCropActivity crop = controller.recreate().get();
        // A null here means the rebuilt activity started no picker.
        assertNull(shadowOf(crop).getNextStartedActivityForResult());
        assertFalse(crop.isFinishing());
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // The new instance's view must reach a croppable image again from its restored state.
        until(() -> view.getCroppedImage() != null);
    }
}
