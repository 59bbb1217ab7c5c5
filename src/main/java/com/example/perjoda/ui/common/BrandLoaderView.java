package com.example.perjoda.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.example.perjoda.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Brand loading indicator: the animated-vector ring + a white disc with the PERJODA
 * logo, plus an optional bold uppercase label — the whole loading state in one reusable view.
 *
 * It behaves like a regular {@code View} everywhere you'd put a {@code ProgressBar}: place
 * it in any layout, show it with {@link #setLoading}. The rules that make that safe:
 *
 * <ul>
 *   <li><b>Measures itself</b> from its own content (ring + gap + label) plus padding. Live
 *       label changes relayout through the normal path ({@code setLabel}).</li>
 *   <li><b>Delays its showing</b>: a load that finishes quickly leaves the indicator dark —
 *       no flash. Once shown it stays {@link #MIN_VISIBLE_MS} so it doesn't strobe
 *       on-off-on.</li>
 *   <li><b>Honours system animation settings</b>: the ring only spins while the ancestor
 *       chain marks it visible and not at all when animations are off.</li>
 * </ul>
 *
 * Overlay mode additionally dims the area beneath and consumes touches.
 */
public class BrandLoaderView extends View {

    /** Don't appear for loads that finish within this window. */
    private static final long SHOW_AFTER_MS  = 120L;
    /** Once shown, stay at least this long. */
    private static final long MIN_VISIBLE_MS = 350L;
    /**
     * Duration of both fades. The minimum-visible window counts from the start of the fade-in, so
     * the 180 ms fade is part of the 350 ms.
     */
    private static final long FADE_MS        = 180L;

    /** The decorated disc (white circle + shadow + logo) is the expensive part; render once
     *  per pixel size for the whole process and share it. */
    private static final Map<Integer, Bitmap> DISC_CACHE = new HashMap<>();

    private final float sizePx;
    private final float gapPx;
    private final boolean overlay;
    private final int overlayColor;
    @Nullable private String label;
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final AnimatedVectorDrawable ring;
    private final Bitmap disc;
    private final Paint discBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * Number of outstanding begin() calls. end() never takes it below zero, and hideNow() resets
     * it to 0.
     */
    private int pending = 0;

    /**
     * Held as fields so removeCallbacks() matches the exact instance that was posted; a new lambda
     * per post could not be cancelled.
     */
    private final Runnable showRunnable = this::fadeIn;
    private final Runnable hideRunnable = this::fadeOut;

    /** Plain in-layout loader without a label. */
    public BrandLoaderView(@NonNull Context context) {
        this(context, null);
    }

    public BrandLoaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, false, null);
    }

    private BrandLoaderView(Context context, @Nullable AttributeSet attrs, boolean overlay,
                            @Nullable String initialLabel) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        // Tier 0 is small, 2 is large, and any other value uses the 88 dp default. At density 2.0,
        // tier 1 gives a 176 px ring with a 28 px gap.
        int sizeTier = 1;
        String labelAttr = initialLabel;
        boolean overlayAttr = overlay;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrandLoaderView);
            // With XML attrs, label and overlay come only from the attributes. Only the
            // two-argument constructor passes attrs, and it passes overlay false with no label, so
            // nothing is overridden.
            sizeTier = a.getInt(R.styleable.BrandLoaderView_loaderSize, 1);
            labelAttr = a.getString(R.styleable.BrandLoaderView_loaderLabel);
            overlayAttr = a.getBoolean(R.styleable.BrandLoaderView_loaderOverlay, false);
            a.recycle();
        }
        int sizeDp = sizeTier == 0 ? 46 : sizeTier == 2 ? 120 : 88;
        this.sizePx    = sizeDp * density;
        this.gapPx     = (sizeTier == 0 ? 8 : 14) * density;
        this.overlay   = overlayAttr;
        // An empty label counts as none, so no gap or text height is reserved. Locale.ROOT keeps
        // uppercasing independent of the device language.
        this.label     = labelAttr != null && !labelAttr.isEmpty()
                ? labelAttr.toUpperCase(Locale.ROOT) : null;

        // Over content the loader sits on the page bg at reduced alpha (a light veil).
        overlayColor = ColorUtils.setAlphaComponent(
                context.getColor(R.color.perjoda_bg), 140);

        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sizeTier == 0 ? 11f : 12f, getResources().getDisplayMetrics()));
        labelPaint.setLetterSpacing(0.08f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(context.getColor(R.color.perjoda_muted));

        // Mutated so this view's animation state isn't shared with other users of the drawable.
        ring = (AnimatedVectorDrawable)
                context.getDrawable(R.drawable.brand_loader_ring).mutate();
        // Routes the drawable's invalidation and scheduling to this view; verifyDrawable() must
        // accept the ring for frames to redraw.
        ring.setCallback(this);

        // The bitmap may be shared with every other loader of the same rounded pixel size, so this
        // view only draws it.
        disc = discBitmap(context, sizePx, density);

        if (this.overlay) {
            setElevation(16 * density); // above the content it covers
            setOutlineProvider(null);   // no shadow halo — it's a veil, not a card
            setBackgroundColor(overlayColor);
        }
        // Outside the layout editor the loader starts hidden and appears only through the show
        // delay. In the editor it stays visible for preview.
        if (!isInEditMode()) super.setVisibility(GONE);
    }

    /**
     * Brand loader overlaying a whole screen. Starts {@link View#GONE}; drive it with
     * {@link #begin()}/{@link #end()} or {@link #setLoading(boolean)}.
     */
    public static BrandLoaderView overlay(Context context, @Nullable String label) {
        return new BrandLoaderView(context, null, true, label);
    }

    /**
     * Attach a screen-covering loader to an Activity's content root, optionally fitted below
     * a header view so the header stays tappable. {@code below} is the header view (its
     * bottom edge tracks layout changes); pass null for a full-screen cover.
     */
    public static BrandLoaderView attach(Activity activity, @Nullable View below, @Nullable String label) {
        // The layout params are FrameLayout's, matching the content root. MATCH_PARENT makes the
        // veil cover the whole root until a top margin is fitted.
        ViewGroup content = activity.findViewById(android.R.id.content);
        BrandLoaderView loader = overlay(activity, label);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(loader, lp);
        if (below != null) {
            // Reassigns params only when the header's bottom edge moved. An unconditional
            // setLayoutParams from a layout listener would request a new layout on every pass.
            final Runnable fit = () -> {
                int top = below.getBottom();
                if (lp.topMargin != top) {
                    lp.topMargin = top;
                    loader.setLayoutParams(lp);
                }
            };
            below.addOnLayoutChangeListener((v, l, t, r, b,
                                             ol, ot, or, ob) -> fit.run());
            // The listener fires only on later layout changes. This post fits the margin once the
            // header has its first bottom edge, which reads 0 before layout.
            below.post(fit);
        }
        return loader;
    }

    /**
     * Full-screen overlay loader attached to the {@link android.view.Window} decor view — above
     * whatever the page renders. Caller holds the instance and drives it with begin()/end().
     */
    public static BrandLoaderView attachToScreen(Activity activity, @Nullable String label) {
        // Added as the decor's last child, so it draws above the page content.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        BrandLoaderView loader = overlay(activity, label);
        decor.addView(loader, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return loader;
    }

    /** Change the label (uppercased for display); no-op when unchanged. */
    public void setLabel(@Nullable String text) {
        String next = text != null && !text.isEmpty() ? text.toUpperCase(Locale.ROOT) : null;
        // Returning early skips a needless relayout. A change must relayout, since measured width
        // and height depend on the label.
        if (Objects.equals(next, label)) return;
        label = next;
        requestLayout();
        invalidate();
    }

    private boolean wantLoading = false;
    private long shownAt = 0L;

    /**
     * Show/hide with the delay + minimum-visibility rules. Callers set the <em>desired</em>
     * state and forget it.
     */
    public void setLoading(boolean loading) {
        // A repeated request changes nothing, so repeated setLoading(true) calls do not keep
        // restarting the show delay.
        if (loading == wantLoading) return;
        wantLoading = loading;
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        if (loading) {
            // VISIBLE also covers a fade-out still running, because visibility only drops to GONE
            // in that fade's end action.
            if (getVisibility() == VISIBLE) {
                // Already shown: cancel any in-flight fade and stay solid rather than re-dipping.
                animate().cancel();
                setAlpha(1f);
            } else {
                // A setLoading(false) within these 120 ms removes this runnable, so a quick load
                // never shows the loader.
                postDelayed(showRunnable, SHOW_AFTER_MS);
            }
        } else if (getVisibility() == VISIBLE) {
            // Shown 100 ms ago gives 250, so the hide waits 250 ms. Shown 500 ms ago gives -150,
            // clamped to an immediate hide.
            long left = MIN_VISIBLE_MS - (System.currentTimeMillis() - shownAt);
            postDelayed(hideRunnable, Math.max(0L, left));
        }
    }

    /** Synchronously hide and drop any in-flight show/hide. Cancels the running fade too, so
     *  a fade-out can't latch GONE later; clears pending so a stray end() can't re-show. */
    public void hideNow() {
        wantLoading = false;
        pending = 0;
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        animate().cancel();
        setAlpha(1f);
        if (getVisibility() != GONE) {
            super.setVisibility(GONE);
            setClickable(false);
        }
    }

    /** Request the loader; nests with end(). */
    public void begin() {
        // Nested requests keep the loader up. Two begin() calls and one end() still leave it
        // showing.
        pending++;
        setLoading(true);
    }

    /** Release one begin(); hides when the last request drains. */
    public void end() {
        // An extra end() at zero is ignored for counting. It only re-requests the hidden state,
        // which is a no-op if already hidden.
        if (pending > 0) pending--;
        if (pending == 0) setLoading(false);
    }

    private void fadeIn() {
        // Checked again because the desired state may have changed between posting and running.
        if (!wantLoading) return;
        shownAt = System.currentTimeMillis();
        // Alpha is zeroed before VISIBLE, so the first frame is transparent rather than a
        // full-opacity flash.
        setAlpha(0f);
        super.setVisibility(VISIBLE);
        // Only the overlay consumes touches. An in-layout loader lets taps reach whatever is
        // beside it.
        setClickable(overlay);
        // withEndAction(null) leaves this fade-in with no end action of its own.
        animate().alpha(1f).setDuration(FADE_MS).withEndAction(null).start();
    }

    private void fadeOut() {
        if (wantLoading) return; // a show request arrived during the hide delay
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            // Checked again at fade end because a show request can arrive during the fade. In that
            // case setLoading() has already restored full alpha.
            if (!wantLoading) {
                super.setVisibility(GONE);
                setClickable(false);
            }
        }).start();
    }

    /** Aggregated visibility covers every ancestor: a hidden spinner pauses its animation
     *  instead of invalidating an offscreen view. */
    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) startAnimators(); else stopAnimators();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        stopAnimators();
    }

    private void startAnimators() {
        // The animator-scale setting is read on each start, so a change takes effect at the next
        // visibility change.
        if (ring.isRunning() || animationsOff()) return; // off → idle, never spins
        ring.start();
        invalidate();
    }

    private void stopAnimators() {
        if (ring.isRunning()) ring.stop();
    }

    @Override protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == ring || super.verifyDrawable(who);
    }

    /** System animator-duration scale 0 = reduced motion: honour it (the indicator still
     *  shows, just doesn't spin). */
    private boolean animationsOff() {
        // A missing setting reads as 1. Only exactly 0 counts as off; any other scale still spins.
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /** Self-measure from the content: padding plus the widest of ring/label, and ring + gap +
     *  label height. */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float labelW = label != null ? labelPaint.measureText(label) : 0f;
        // Width is the wider of ring and label, plus padding. A 176 px ring, a 210 px label and 16
        // px padding each side give 242.
        int w = (int) Math.ceil(Math.max(sizePx, labelW)) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(contentHeight()) + getPaddingTop() + getPaddingBottom();
        // resolveSize() honours EXACTLY specs and caps the size at AT_MOST limits.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float contentHeight() {
        if (label == null) return sizePx;
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Text height runs from ascent to descent. For example 176 + 28 + 32 gives 236 px of
        // content.
        return sizePx + gapPx + (fm.descent - fm.ascent);
    }

    @Override protected void onDraw(@NonNull Canvas canvas) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // The content block (ring + gap + label) centres inside the padded area.
        float available = (getHeight() - getPaddingTop() - getPaddingBottom()) - contentHeight();
        // With height 400, no padding and 236 px of content, available is 164 and ringCy is 82 +
        // 88 = 170. A view smaller than its content gives a negative value, and the content
        // overflows equally top and bottom.
        float ringCy = getPaddingTop() + available / 2f + sizePx / 2f;

        // Spinning ring, on integer bounds.
        ring.setBounds(Math.round(cx - sizePx / 2f), Math.round(ringCy - sizePx / 2f),
                Math.round(cx + sizePx / 2f), Math.round(ringCy + sizePx / 2f));
        ring.draw(canvas);

        // White disc + shadow + logo, cached per size and blitted centred.
        if (disc != null) {
            // Drawn after the ring so the disc covers the ring's centre.
            canvas.drawBitmap(disc, cx - disc.getWidth() / 2f, ringCy - disc.getHeight() / 2f,
                    discBitmapPaint);
        }

        if (label != null) {
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            // ascent is negative, so subtracting it moves from the text's top edge (ring bottom
            // plus gap) down to the baseline.
            float baseline = ringCy + sizePx / 2f + gapPx - fm.ascent;
            canvas.drawText(label, cx, baseline, labelPaint);
        }
    }

    /** Renders the white disc with its drop shadow and the logo clipped inside it, cached
     *  per ring size. */
    private static Bitmap discBitmap(Context context, float ringPx, float density) {
        // Keyed by rounded pixels, so different densities that give the same ring size share one
        // bitmap.
        int key = Math.round(ringPx);
        Bitmap cached = DISC_CACHE.get(key);
        if (cached != null) return cached;

        float radius = 0.37f * ringPx;
        // Density cancels, leaving 7 px of blur per 88 px of ring. A 176 px ring gives radius
        // 65.12, shadow 14 and offset 4 at density 2, so dim = ceil(83.12 × 2) = 167.
        float shadowRadius = 7 * density * ringPx / (88 * density);
        float shadowDy = density * 2;

        // Big enough for the disc plus its shadow on every side.
        int dim = (int) Math.ceil((shadowRadius + shadowDy + radius) * 2);
        Bitmap out = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float c = dim / 2f;

        Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        disc.setColor(Color.WHITE);
        disc.setShadowLayer(shadowRadius, 0, shadowDy, Color.argb(36, 20, 33, 59));
        canvas.drawCircle(c, c, radius, disc);

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes at half width and height (a quarter of the pixels); the matrix below scales the
        // result to the disc anyway.
        o.inSampleSize = 2;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.perjoda_logo, o);
        if (logo != null) {
            // Longer logo side spans 1.7 × the disc radius, centred, clipped to the disc.
            float scale = 1.7f * radius / Math.max(logo.getWidth(), logo.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            // Scales first, then moves the scaled logo's centre onto the bitmap centre.
            m.postTranslate(c - logo.getWidth() * scale / 2f, c - logo.getHeight() * scale / 2f);
            Path discShape = new Path();
            discShape.addCircle(c, c, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(discShape);
            canvas.drawBitmap(logo, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            canvas.restore();
            // Only the composed bitmap is kept; the decoded logo is no longer needed.
            logo.recycle();
        }
        DISC_CACHE.put(key, out);
        return out;
    }
}
