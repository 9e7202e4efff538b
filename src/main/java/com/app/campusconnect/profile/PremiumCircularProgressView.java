/*
 * Draws a ring gauge on a medal: a tier-coloured pendant below, a grey full ring, a gradient arc
 * that fills clockwise from the top over a wider faint glow, and a white highlight once the fill
 * passes 5 percent. setProgress sets the tier colour and animates animatedProgress, a percentage,
 * toward the target, asking for a redraw on every frame. onDraw computes all geometry from the
 * current view size each time it runs.
 */
package com.app.campusconnect.profile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class PremiumCircularProgressView extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint glowPaint;
    private Paint shinePaint;
    private Paint medalBasePaint;
    private RectF rectF;
    
    private float progress = 0;
    /**
     * The value actually drawn, in percent of a full turn; it trails progress while the animator
     * runs.
     */
    private float animatedProgress = 0;
    private ValueAnimator animator;
    private int tierColor = Color.parseColor("#CD7F32"); // Default Bronze
    
    /**
     * The glow is 6 pixels wider than the bar, so about 3 pixels of it show on each side of the
     * main arc.
     */
    private static final float STROKE_WIDTH = 24f;
    private static final float GLOW_WIDTH = 30f;

    public PremiumCircularProgressView(Context context) {
        super(context);
        init();
    }

    public PremiumCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(STROKE_WIDTH);
        backgroundPaint.setColor(Color.parseColor("#EEEEEE"));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_WIDTH);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(GLOW_WIDTH);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);

        medalBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        medalBasePaint.setStyle(Paint.Style.FILL);

        shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shinePaint.setStyle(Paint.Style.FILL);
        shinePaint.setColor(Color.WHITE);
        shinePaint.setAlpha(120);

        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Example: in a 300 by 300 view, size is 240, left is 30 and top is 20, so the ring box
        // runs from 30,20 to 270,260 and the medal hangs from y 260.
        float size = Math.min(width, height) - 60;
        float left = (width - size) / 2f;
        float top = (height - size) / 2f - 10; // Shift up slightly for medal dangle

        // The medal is drawn before the rings so both rings paint over its upper edge where they
        // overlap.
        rectF.set(left, top, left + size, top + size);

        // 1. Draw the Medal Base (at the bottom)
        drawMedalBase(canvas, width / 2f, top + size, size / 3f);

        // 2. Draw Background Ring
        canvas.drawArc(rectF, 0, 360, false, backgroundPaint);

        // 3. Draw Progress Ring with Gradient and Glow
        int color1 = tierColor;
        // The gradient runs from full tier colour to 70 percent alpha halfway round and back to
        // full colour, so the two ends of the sweep match.
        int color2 = adjustAlpha(tierColor, 0.7f);
        
        // Create a sweep gradient for the progress
        SweepGradient gradient = new SweepGradient(width / 2f, size / 2f + top, 
                new int[]{color1, color2, color1}, null);
        
        Matrix matrix = new Matrix();
        // A SweepGradient starts at 3 o'clock; rotating it by -90 degrees about the ring centre
        // moves its start to 12 o'clock, where the arcs begin.
        matrix.postRotate(-90, width / 2f, size / 2f + top);
        gradient.setLocalMatrix(matrix);
        
        progressPaint.setShader(gradient);
        glowPaint.setShader(gradient);
        // Set after the shader; the paint alpha scales the shader's colours, so the glow draws at
        // about 80 of 255 opacity.
        glowPaint.setAlpha(80);

        // Example: animatedProgress 75 gives a 270 degree sweep, from the top clockwise round to 9
        // o'clock.
        float sweepAngle = (animatedProgress / 100f) * 360f;
        
        // Draw Glow first
        canvas.drawArc(rectF, -90, sweepAngle, false, glowPaint);
        // Draw Main Bar
        canvas.drawArc(rectF, -90, sweepAngle, false, progressPaint);

        // 4. Draw Shine Effect on the ring
        if (animatedProgress > 5) {
            // size / 2 is the radius of the stroke's centreline, so the highlight sits on the ring
            // band.
            drawShine(canvas, width / 2f, size / 2f + top, size / 2f);
        }
    }

    /**
     * With cx 150, cy 260 and radius 80, the path runs 70,250 to 230,250, down to 214,340, up to a
     * notch at 150,308, down to 86,340 and closes; the circle drawn over it has radius 40 and is
     * centred on that top edge.
     */
    private void drawMedalBase(Canvas canvas, float cx, float cy, float radius) {
        medalBasePaint.setColor(tierColor);
        
        Path path = new Path();
        // Draw a small trapezoid/triangle base
        path.moveTo(cx - radius, cy - 10);
        path.lineTo(cx + radius, cy - 10);
        path.lineTo(cx + radius * 0.8f, cy + radius);
        path.lineTo(cx, cy + radius * 0.6f);
        path.lineTo(cx - radius * 0.8f, cy + radius);
        path.close();
        
        canvas.drawPath(path, medalBasePaint);
        
        // Cord circle
        medalBasePaint.setColor(adjustAlpha(tierColor, 0.8f));
        canvas.drawCircle(cx, cy - 10, radius * 0.5f, medalBasePaint);
    }

    private void drawShine(Canvas canvas, float centerX, float centerY, float radius) {
        // save and restore keep the rotation from affecting anything drawn later on the same
        // canvas.
        canvas.save();
        // Rotate the shine to a fixed angle
        canvas.rotate(-45, centerX, centerY);
        
        // Draw a vertical oval shine at the top of the ring
        float shineWidth = 15f;
        float shineHeight = 24f;
        // The oval is 15 pixels wide and 34 tall, that is 24 plus 5 above and below, centred on
        // the top of the ring before rotation.
        RectF shineRect = new RectF(centerX - shineWidth/2, centerY - radius - shineHeight/2 - 5, 
                                   centerX + shineWidth/2, centerY - radius + shineHeight/2 + 5);
        
        canvas.drawOval(shineRect, shinePaint);
        canvas.restore();
    }

    public void setProgress(float progress, int tierColor) {
        this.tierColor = tierColor;
        this.progress = progress;
        
        // A running animation is cancelled, and the new one starts from the currently shown value,
        // so a new call continues from the ring's present fill.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(animatedProgress, progress);
        // Each frame stores the interpolated value and invalidates, leaving onDraw to turn it into
        // an arc; the new tier colour takes effect at once while only the fill animates.
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            animatedProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Only the alpha channel is scaled and red, green and blue are kept; an opaque colour at 0.7
     * gets alpha round(178.5) = 179, and at 0.8 gets 204.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
}
