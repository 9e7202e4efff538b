package com.app.campusconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.utils.TokenManager;

/**
 * Splash screen. It runs a five-phase intro animation of about 1 s on the glow, logo and text,
 * then opens MainActivity and finishes itself.
 */
public class SplashActivity extends AppCompatActivity {

    // ── Easing instances ──────────────────────────────────────────────────────

    // Slight overshoot for scale-ups so elements land with a small bounce.
    private final OvershootInterpolator POP = new OvershootInterpolator(1.1f);

    // Accelerating curve for the glow's exit fade.
    private final AccelerateInterpolator EXIT = new AccelerateInterpolator(2.2f);

    // Decelerating curves for entrances.
    private final DecelerateInterpolator DECEL_RICH = new DecelerateInterpolator(3.5f);
    private final DecelerateInterpolator DECEL_SOFT = new DecelerateInterpolator(2.0f);

    // Sharp acceleration for exits.
    private final AccelerateInterpolator ACCEL_SHARP = new AccelerateInterpolator(3.0f);

    // Ease-in-out for glow breathe and micro-pulse.
    private final AccelerateDecelerateInterpolator EASE =
            new AccelerateDecelerateInterpolator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain logo, app_name_text and glow_effect. Each is dereferenced below
        // without a null check.
        setContentView(R.layout.activity_splash);

        new TokenManager(this);

        // ── View references ───────────────────────────────────────────────────
        View logo = findViewById(R.id.logo);
        View text = findViewById(R.id.app_name_text);
        View glow = findViewById(R.id.glow_effect);

        // ── GPU hardware layers ───────────────────────────────────────────────
        // Set only while animating; cleared when the exit phase ends.
        logo.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        text.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        glow.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // ── Initial states ────────────────────────────────────────────────────
        // Logo starts invisible, collapsed, tilted -8° and 6px below its place.
        logo.setAlpha(0f);
        logo.setScaleX(0f);
        logo.setScaleY(0f);
        logo.setRotation(-8f);
        logo.setTranslationY(6f);

        // Text starts invisible, shrunk, 22px lower and 6px to the left.
        text.setAlpha(0f);
        text.setScaleX(0.78f);
        text.setScaleY(0.78f);
        text.setTranslationY(22f);
        text.setTranslationX(-6f);

        // Glow starts invisible at 30 % scale and tilted 15°.
        glow.setAlpha(0f);
        glow.setScaleX(0.3f);
        glow.setScaleY(0.3f);
        glow.setRotation(15f);

        // ── Phase 1 — Glow Bloom (160 ms) ─────────────────────────────────────
        // Glow fades in to 0.18, scales up to 0.85 and rotates back to 0°.
        ObjectAnimator p1GlowA = ObjectAnimator.ofFloat(glow, View.ALPHA, 0f, 0.18f);
        // Each phase's start values repeat the previous phase's end values, for example glow alpha
        // 0.18 and scale 0.85 here. Changing an end value means changing the matching start value
        // in the next phase.
        ObjectAnimator p1GlowSX = ObjectAnimator.ofFloat(glow, View.SCALE_X, 0.3f, 0.85f);
        ObjectAnimator p1GlowSY = ObjectAnimator.ofFloat(glow, View.SCALE_Y, 0.3f, 0.85f);
        ObjectAnimator p1GlowRot = ObjectAnimator.ofFloat(glow, View.ROTATION, 15f, 0f);

        p1GlowA.setInterpolator(DECEL_RICH);
        p1GlowSX.setInterpolator(DECEL_RICH);
        p1GlowSY.setInterpolator(DECEL_RICH);
        p1GlowRot.setInterpolator(DECEL_RICH);

        AnimatorSet phase1 = new AnimatorSet();
        phase1.playTogether(p1GlowA, p1GlowSX, p1GlowSY, p1GlowRot);
        // setDuration on an AnimatorSet applies to every child animator and overrides their own
        // durations. Start delays are kept.
        phase1.setDuration(160);

        // ── Phase 2 — Logo Reveal (300 ms total) ──────────────────────────────
        //
        // Alpha        0 → 1   (DECEL_SOFT — gentle fade-in)
        // Scale X      0 → 1.0 (POP — subtle bounce)
        // Scale Y      0 → 1.0 (POP)
        // Rotation   −8 → 0°   (DECEL_RICH)
        // T Y           6 → 0  (DECEL_RICH)
        ObjectAnimator p2LogoA = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        ObjectAnimator p2LogoSX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0f, 1f);
        ObjectAnimator p2LogoSY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0f, 1f);
        ObjectAnimator p2LogoRot = ObjectAnimator.ofFloat(logo, View.ROTATION, -8f, 0f);
        ObjectAnimator p2LogoY = ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, 6f, 0f);

        p2LogoA.setInterpolator(DECEL_SOFT);
        // The overshoot takes the scale slightly past 1.0 before it settles. Phase 3's pulse then
        // starts from exactly 1.0.
        p2LogoSX.setInterpolator(POP);
        p2LogoSY.setInterpolator(POP);
        p2LogoRot.setInterpolator(DECEL_RICH);
        p2LogoY.setInterpolator(DECEL_RICH);

        // Glow brightens from 0.18 to 0.30 and grows from 0.85 to 1.18 while
        // the logo lands.
        ObjectAnimator p2GlowA = ObjectAnimator.ofFloat(glow, View.ALPHA, 0.18f, 0.30f);
        // Phase 3 leaves the glow alone, so these 1.18 and 0.30 end values carry over to phase 4
        // and into the start of phase 5.
        ObjectAnimator p2GlowSX = ObjectAnimator.ofFloat(glow, View.SCALE_X, 0.85f, 1.18f);
        ObjectAnimator p2GlowSY = ObjectAnimator.ofFloat(glow, View.SCALE_Y, 0.85f, 1.18f);

        p2GlowA.setInterpolator(EASE);
        p2GlowSX.setInterpolator(EASE);
        p2GlowSY.setInterpolator(EASE);

        AnimatorSet phase2 = new AnimatorSet();
        phase2.playTogether(
                p2LogoA, p2LogoSX, p2LogoSY, p2LogoRot, p2LogoY,
                p2GlowA, p2GlowSX, p2GlowSY);
        phase2.setDuration(300);

        // ── Phase 3 — Text Entrance (130 ms) ──────────────────────────────────
        // Text fades in, rises and moves from -6px to 0. POP on scale gives the
        // text the same gentle bounce as the logo.
        ObjectAnimator p3TextA = ObjectAnimator.ofFloat(text, View.ALPHA, 0f, 1f);
        ObjectAnimator p3TextSX = ObjectAnimator.ofFloat(text, View.SCALE_X, 0.78f, 1f);
        ObjectAnimator p3TextSY = ObjectAnimator.ofFloat(text, View.SCALE_Y, 0.78f, 1f);
        ObjectAnimator p3TextY = ObjectAnimator.ofFloat(text, View.TRANSLATION_Y, 22f, 0f);
        ObjectAnimator p3TextX = ObjectAnimator.ofFloat(text, View.TRANSLATION_X, -6f, 0f);

        p3TextA.setInterpolator(DECEL_SOFT);
        p3TextSX.setInterpolator(POP);
        p3TextSY.setInterpolator(POP);
        p3TextY.setInterpolator(DECEL_RICH);
        p3TextX.setInterpolator(DECEL_RICH);

        // Logo micro-pulse: 1.0 → 1.035× → 1.0 while the text enters.
        ObjectAnimator p3LogoPulseX =
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.035f, 1f);
        // The pulse starts and ends at 1.0, matching the logo scale after phase 2 and the start of
        // phase 5's exit scale.
        ObjectAnimator p3LogoPulseY =
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.035f, 1f);
        p3LogoPulseX.setInterpolator(EASE);
        p3LogoPulseY.setInterpolator(EASE);

        AnimatorSet phase3 = new AnimatorSet();
        phase3.playTogether(
                p3TextA, p3TextSX, p3TextSY, p3TextY, p3TextX,
                p3LogoPulseX, p3LogoPulseY);
        phase3.setDuration(130);

        // ── Phase 4 — Pulse Hold (150 ms) ─────────────────────────────────────
        // Glow breathes: scale dips to 1.06× and alpha to 0.22, then both
        // return to 1.18× and 0.30.
        ObjectAnimator p4GlowBreatheSX =
                ObjectAnimator.ofFloat(glow, View.SCALE_X, 1.18f, 1.06f, 1.18f);
        // With three values, the dip is the middle keyframe. EASE is symmetric, so the dip lands
        // at about 75 ms and the glow is back at 1.18 and 0.30 at 150 ms.
        ObjectAnimator p4GlowBreatheSY =
                ObjectAnimator.ofFloat(glow, View.SCALE_Y, 1.18f, 1.06f, 1.18f);
        ObjectAnimator p4GlowBreatheA =
                ObjectAnimator.ofFloat(glow, View.ALPHA, 0.30f, 0.22f, 0.30f);

        p4GlowBreatheSX.setInterpolator(EASE);
        p4GlowBreatheSY.setInterpolator(EASE);
        p4GlowBreatheA.setInterpolator(EASE);

        AnimatorSet phase4 = new AnimatorSet();
        phase4.playTogether(p4GlowBreatheSX, p4GlowBreatheSY, p4GlowBreatheA);
        phase4.setDuration(150);

        // ── Phase 5 — Synchronized Exit (260 ms) ──────────────────────────────
        //
        //   Logo  ─────────────────────────────────────  0–260 ms
        //   Text  ──────────  18ms delay  ──────────     18–278 ms
        //   Glow  ────────────────────────────────────   0–260 ms
        //
        // Everything shrinks and fades out; the text follows 18 ms after the
        // logo.

        // Logo — baseline exit
        ObjectAnimator p5LogoA = ObjectAnimator.ofFloat(logo, View.ALPHA, 1f, 0f);
        ObjectAnimator p5LogoSX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 0.48f);
        ObjectAnimator p5LogoSY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 0.48f);
        ObjectAnimator p5LogoY = ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, 0f, -5f);

        p5LogoA.setInterpolator(ACCEL_SHARP);
        p5LogoSX.setInterpolator(ACCEL_SHARP);
        p5LogoSY.setInterpolator(ACCEL_SHARP);
        p5LogoY.setInterpolator(ACCEL_SHARP);

        // Text — 18 ms stagger, starts from its resting position
        ObjectAnimator p5TextA = ObjectAnimator.ofFloat(text, View.ALPHA, 1f, 0f);
        ObjectAnimator p5TextSX = ObjectAnimator.ofFloat(text, View.SCALE_X, 1f, 0.64f);
        ObjectAnimator p5TextSY = ObjectAnimator.ofFloat(text, View.SCALE_Y, 1f, 0.64f);
        // The text sinks 3px while the logo rises 5px, so the two separate as they shrink.
        ObjectAnimator p5TextY = ObjectAnimator.ofFloat(text, View.TRANSLATION_Y, 0f, 3f);

        p5TextA.setInterpolator(ACCEL_SHARP);
        p5TextSX.setInterpolator(ACCEL_SHARP);
        p5TextSY.setInterpolator(ACCEL_SHARP);
        p5TextY.setInterpolator(ACCEL_SHARP);

        // The set's 260 ms duration does not override this delay, so the text exits from 18 to 278
        // ms. That makes phase 5 about 278 ms long and the whole intro about 160 + 300 + 130 + 150
        // + 278 = 1018 ms.
        p5TextA.setStartDelay(18);
        p5TextSX.setStartDelay(18);
        p5TextSY.setStartDelay(18);
        p5TextY.setStartDelay(18);

        // Glow — collapses from its Phase 4 end state
        ObjectAnimator p5GlowA = ObjectAnimator.ofFloat(glow, View.ALPHA, 0.30f, 0f);
        ObjectAnimator p5GlowSX = ObjectAnimator.ofFloat(glow, View.SCALE_X, 1.18f, 0.20f);
        ObjectAnimator p5GlowSY = ObjectAnimator.ofFloat(glow, View.SCALE_Y, 1.18f, 0.20f);

        // Glow alpha uses a gentler acceleration (2.2) than its scale (3.0), so it fades a little
        // earlier than it collapses.
        p5GlowA.setInterpolator(EXIT);
        p5GlowSX.setInterpolator(ACCEL_SHARP);
        p5GlowSY.setInterpolator(ACCEL_SHARP);

        AnimatorSet phase5 = new AnimatorSet();
        phase5.playTogether(
                p5LogoA, p5LogoSX, p5LogoSY, p5LogoY,
                p5TextA, p5TextSX, p5TextSY, p5TextY,
                p5GlowA, p5GlowSX, p5GlowSY);
        phase5.setDuration(260);

        // ── Chain phases via listeners ─────────────────────────────────────────
        // Each phase starts the next one in its onAnimationEnd callback, so
        // phases run sequentially while each phase's animations run in parallel.

        phase1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires when a phase is cancelled, so cancelling any phase
                // still starts the next one.
                phase2.start();
            }
        });

        phase2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                phase3.start();
            }
        });

        phase3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                phase4.start();
            }
        });

        phase4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                phase5.start();
            }
        });

        phase5.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Release GPU layers before leaving the splash screen.
                logo.setLayerType(View.LAYER_TYPE_NONE, null);
                text.setLayerType(View.LAYER_TYPE_NONE, null);
                glow.setLayerType(View.LAYER_TYPE_NONE, null);

                // The chain outlives a splash closed by Back or destroyed by a rotation; only the
                // splash still shown opens the feed.
                if (isFinishing() || isDestroyed()) return;

                Intent intent = new Intent(SplashActivity.this, MainActivity.class);

                startActivity(intent);
                // Replaces the default activity transition with a fade. It must follow
                // startActivity directly.
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                // Because cancelling also ends a phase, this is reached even if the chain is
                // cancelled. The splash is finished so Back from MainActivity does not return
                // here.
                finish();
            }
        });

        // ── Start ─────────────────────────────────────────────────────────────
        // The listener chain runs the remaining phases in order.
        phase1.start();
    }
}
