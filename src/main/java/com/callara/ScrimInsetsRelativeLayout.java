package com.callara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A custom RelativeLayout that makes a drawable "scrim" over areas that the
 * system window insets cover. This way, your main content can have a color,
 * but the insets themselves will be a different protection color.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;

    private Rect insets;
    /**
     * Reused each draw to avoid allocating a Rect per frame.
     */
    private Rect scrimBounds = new Rect(); // For efficient re-use.

    private InsetsCallback insetsCallback;

    /**
     * Callback that can be registered through setOnInsetsCallback().
     */
    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        scrim = attributes.getDrawable(0);
        attributes.recycle();

        // No drawing until fitSystemWindows supplies insets.
        setWillNotDraw(true); // Only draw when insets set
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before insets arrive or when no scrim drawable is set.
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the scrim fixed to the window edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the framework may reuse the Rect it passes in.
        this.insets = new Rect(insets);

        // Drawing is enabled only when a scrim exists, so the view stays cheap otherwise.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not also pad for them.
        return true; // Consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets an animated or state-changing scrim invalidate this view; it is
            // cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Stores a callback for the insets of this layout.
     *
     * @param listener The callback to register.
     */
    public void setOnInsetsCallback(InsetsCallback listener) {
        insetsCallback = listener;
    }
}
