/*
 * Builds themed Android views in code. The constructor reads colours and a title font once from a
 * theme JSON object, falling back to built-in values for anything missing or unreadable. The
 * factory methods then combine those fields with dp() to size and style new cards, labels,
 * buttons, button rows, foldable headings, switch-like rows, choice tiles, a progress bar and
 * dialogs. edgeToEdge() pads a root view by the system-bar insets. Buttons are instances of the
 * inner ActionButton, whose onDraw paints a pulsing outline once attention() has set its effect,
 * and adds a sheen and sparkles in warning mode.
 */
package org.evlavex.port.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ui {
    /**
     * Button roles passed to button(). ActionButton also compares its effect against PRIMARY and
     * QUIET, so 0 means no effect, 1 a pulse in the accent colour, and 2 the WARNING-coloured
     * effect.
     */
    static final int PRIMARY = 0;
    static final int SECONDARY = 1;
    static final int QUIET = 2;
    static final int WARNING = 0xffffd166;

    /**
     * Receives the new state: the flipped value from a toggle row, or the requested expansion from
     * a fold heading.
     */
    interface BoolSink { void set(boolean value); }
    final Activity activity;

    /**
     * Colours are resolved once at construction, so a theme change needs a new Ui. background
     * keeps every gradient stop in order, top to bottom.
     */
    final int
        background[], card, cardStroke, cell, accent, accentDark, primaryFill,
        text, muted, error, good;
    final Typeface titleFont, bold, regular;

    Ui(Activity activity) {
        this.activity = activity;
        JSONObject theme = Spec.get(activity).theme;
        JSONArray colours = theme.optJSONArray("background");
        // The three built-in stops are used only when the theme has no background array or an
        // empty one. A present array keeps its length, and an entry that is unreadable falls back
        // on its own to the middle default.
        background = colours != null && colours.length() > 0
            ? new int[colours.length()] : new int[] { 0xff141a22, 0xff0b0f14, 0xff030405 };
        if (colours != null && colours.length() > 0)
            for (int i = 0; i < background.length; i++) {
                background[i] = parse(colours.optString(i), 0xff0b0f14);
            }
        card = colour(theme, "card", 0xeb181b22);
        cardStroke = colour(theme, "cardStroke", 0x40ffffff);
        cell = colour(theme, "cell", 0xff262a33);
        accent = colour(theme, "accent", 0xffe8742a);
        accentDark = colour(theme, "accentDark", 0xff9a4a16);
        primaryFill = colour(theme, "primaryFill", 0xff3a2414);
        text = colour(theme, "text", 0xfff2f4f7);
        muted = colour(theme, "muted", 0xffa7afbc);
        error = colour(theme, "error", 0xffff8c7a);
        good = colour(theme, "good", 0xff9fd59a);
        titleFont = font(theme.optString("titleFont", "sans-serif-medium"));
        bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
    }
    /**
     * A missing key becomes an empty string, which parse() maps to the default, just as it does
     * for any text Color.parseColor rejects.
     */
    private static int colour(JSONObject theme, String key, int defaultValue) {
        return parse(theme.optString(key, ""), defaultValue);
    }
    static int parse(String value, int defaultValue) {
        try {
            return value.isEmpty() ? defaultValue : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
    /**
     * Only a single suffix is honoured. For example, "serif-bold" loses its 5 characters and
     * becomes "serif" with BOLD, and "serif-italic" loses 7 and becomes ITALIC. Any other name is
     * passed through with NORMAL.
     */
    static Typeface font(String requested) {
        int style = Typeface.NORMAL;
        if (requested.endsWith("-bold")) {
            requested = requested.substring(0, requested.length() - 5);
            style = Typeface.BOLD;
        } else if (requested.endsWith("-italic")) {
            requested = requested.substring(0, requested.length() - 7);
            style = Typeface.ITALIC;
        }

        return Typeface.create(requested, style);
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(16) is 44 and dp(1.5f) is 4.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    /**
     * 720dp of current width is the threshold at which buttons() lays out any number of items side
     * by side.
     */
    boolean wide() {
        return activity.getResources().getConfiguration().screenWidthDp >= 720;
    }
    Drawable backdrop() {
        // A single stop is repeated so the gradient still gets two colours, which gives a flat
        // fill.
        return background.length == 1
            ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { background[0], background[0] })
            : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
    }

    void edgeToEdge(View root) {
        // The window is reconfigured only below API 35. API 30 and up use
        // setDecorFitsSystemWindows, while older releases use the legacy layout flags so content
        // draws under the bars.
        if (Build.VERSION.SDK_INT < 35) {
            if (Build.VERSION.SDK_INT >= 30)
                activity.getWindow().setDecorFitsSystemWindows(false);
            else root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT < 35) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        // The padding is captured once, before the listener exists. Each inset pass then adds the
        // insets to this base, so repeated dispatches replace the extra padding instead of
        // stacking it.
        int left = root.getPaddingLeft(), top = root.getPaddingTop(),
            right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] inset = edges(insets);
            v.setPadding(left + inset[0], top + inset[1], right + inset[2], bottom + inset[3]);
            return insets;
        });
        // Forces a dispatch so the padding is applied even if insets were already delivered to the
        // window.
        root.requestApplyInsets();
    }
    /**
     * Returns left, top, right and bottom, in the order edgeToEdge() adds them. From API 30 the
     * display cutout is merged with the system bars, so content also clears a notch.
     */
    private static int[] edges(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            return new int[] { i.left, i.top, i.right, i.bottom };
        }
        return new int[] {
            insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom() };
    }

    /**
     * With a null parent the section is only given its layout params. The caller adds it later and
     * still gets the 12dp top margin.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(16), dp(10), dp(16), dp(14));
        GradientDrawable rectangle = new GradientDrawable();
        rectangle.setColor(card); rectangle.setCornerRadius(dp(16));
        rectangle.setStroke(dp(1), cardStroke);
        section.setBackground(rectangle);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.setMargins(0, dp(12), 0, 0);
        if (parent != null) { parent.addView(section, layout); } else section.setLayoutParams(layout);
        return section;
    }
    TextView label(String value, float size, int colour) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(colour);
        view.setTypeface(regular); view.setLineSpacing(dp(1), 1.05f);
        view.setPadding(0, dp(3), 0, dp(2));
        return view;
    }
    TextView heading(String value) {
        // Upper-casing uses the default locale, so the result follows the device language's case
        // rules.
        TextView view = label(value.toUpperCase(Locale.getDefault()), 12f, accent);
        view.setTypeface(bold); view.setLetterSpacing(.08f);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }
    /**
     * The role decides size, colour and fill. PRIMARY is 19sp, 54dp tall, accent text, primaryFill
     * and a 2dp accentDark stroke. SECONDARY is 15sp, 46dp tall and sits on cell. QUIET has a
     * transparent fill and muted text.
     */
    TextView button(String caption, int role, Runnable action) {
        TextView button = new ActionButton();
        button.setText(caption); button.setTag(caption); button.setGravity(Gravity.CENTER);
        button.setTextSize(role == PRIMARY ? 19 : 15); button.setTypeface(bold);
        button.setTextColor(role == PRIMARY ? accent : role == SECONDARY ? text : muted);
        button.setMinHeight(dp(role == PRIMARY ? 54 : 46));
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(role == PRIMARY ? 14 : 12));
        fill.setColor(role == PRIMARY ? primaryFill : role == SECONDARY ? cell : Color.TRANSPARENT);
        if (role == PRIMARY) fill.setStroke(dp(2), accentDark);
        GradientDrawable mask = new GradientDrawable();
        // The ripple is bounded by a 14dp rounded mask for every role, so it stays inside the
        // button's shape.
        mask.setCornerRadius(dp(14)); mask.setColor(0xffffffff);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), fill, mask));
        button.setFocusable(true); button.setOnClickListener(clicked -> action.run());
        return button;
    }
    /** Starts the pulsing outline; with {@code error} set it also uses the warning colour and a moving sheen. */
    void attention(TextView button, boolean error) {
        ((ActionButton) button).effect = error ? 2 : 1;
        if (error) button.setTextColor(text);
        button.invalidate();
    }

    LinearLayout buttons(TextView... items) {
        LinearLayout rail = new LinearLayout(activity);
        // For example, two items always sit side by side, while three items stack vertically
        // unless the screen is at least 720dp wide. A single item always fills the width.
        boolean horizontal = items.length > 1 && (wide() || items.length == 2);
        rail.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < items.length; i++) {
            // Horizontal items get zero width and equal weight, so they share the row evenly. Gaps
            // of 8dp go only between items.
            LinearLayout.LayoutParams layout = horizontal
                ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (i > 0) { if (horizontal) layout.leftMargin = dp(8); else layout.topMargin = dp(8); }
            rail.addView(items[i], layout);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(10); rail.setLayoutParams(layout); return rail;
    }
    View foldHeading(String title, String summary, int summaryColour, boolean expanded,
                     BoolSink toggle) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(48));
        row.setTag("fold:" + title);
        // The down triangle marks an expanded section and the right triangle a collapsed one.
        row.addView(heading((expanded ? "\u25BE " : "\u25B8 ") + title));
        if (summary != null && !summary.isEmpty()) {
            TextView state = label(summary, 13f, summaryColour);
            state.setTypeface(bold, Typeface.BOLD); state.setGravity(Gravity.END);
            state.setPadding(dp(8), 0, 0, 0);
            row.addView(state, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        // The row does not redraw itself. It passes the opposite of the captured state, so the
        // caller must rebuild the heading, and a second click before that sends the same value
        // again.
        row.setFocusable(true); row.setOnClickListener(clicked -> toggle.set(!expanded));
        return row;
    }
    View toggle(String title, String description, boolean initial, BoolSink action) {
        LinearLayout row = new LinearLayout(activity); row.setTag(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6)); row.setMinimumHeight(dp(48));
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
        // The text views are hidden from accessibility because the row's content description
        // already speaks the title and description together.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        labels.addView(label(title, 15f, text));
        if (description != null && !description.isEmpty()) labels.addView(label(description, 12f, muted));
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A one-element array gives the click listener, onDraw and the accessibility delegate a
        // shared state they can change from inside lambdas.
        boolean[] on = { initial };
        View control = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                // Draws a pill track with radius half the height and a thumb sitting at the right
                // end when on. With a height of 60px, r is 30 and the thumb radius is 23.4.
                float w = getWidth(), h = getHeight(), r = h / 2;
                paint.setColor(on[0] ? accentDark : 0xff555a63); canvas
                    .drawRoundRect(0, 0, w, h, r, r, paint);
                paint.setColor(on[0] ? accent : 0xffd7dae0); canvas
                    .drawCircle(on[0] ? w - r : r, r, r * .78f, paint);
            }
        };
        control.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(52), dp(30));
        size.leftMargin = dp(12); row.addView(control, size);
        row.setFocusable(true); row.setContentDescription(description == null
            || description.isEmpty() ? title : title + "\n" + description);
        // Reports the row to accessibility services as a checkable Switch whose checked state
        // comes from on[0].
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName()); info.setCheckable(true);
                info.setChecked(on[0]);
            }
            @Override public void onInitializeAccessibilityEvent(View host,
                    AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(Switch.class.getName()); event.setChecked(on[0]);
            }
        });
        row.setOnClickListener(clicked -> {
            // Flips the state, hands the new value to the action, redraws the thumb, and announces
            // the change so screen readers re-read the checked state.
            action.set(on[0] = !on[0]); control.invalidate();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
        return row;
    }
    View choice(String title, String description, boolean selected, boolean enabled,
                Runnable action) {
        // Clickability depends only on a non-null action. enabled changes just the text colour and
        // the alpha to .55, and selected adds a 2dp accent border.
        LinearLayout option = new LinearLayout(activity);
        option.setOrientation(LinearLayout.VERTICAL);
        option.setTag(title);
        option.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(12)); frame.setColor(cell);
        if (selected) frame.setStroke(dp(2), accent);
        option.setBackground(frame);
        option.addView(label(title, 15f, enabled ? text : muted));
        if (description != null && !description.isEmpty()) option.addView(label(description, 12f, muted));
        option.setAlpha(enabled ? 1f : .55f);
        if (action != null) { option.setFocusable(true); option.setOnClickListener(clicked -> action.run()); }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(8); option.setLayoutParams(layout);
        return option;
    }
    ProgressBar progress() {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The scale is per mille, so setProgress(250) reveals a quarter. The ClipDrawable shows
        // the filled layer in proportion to its level, and the two layer ids let ProgressBar find
        // the groove and the fill.
        bar.setMax(1000);
        GradientDrawable groove = new GradientDrawable();
        GradientDrawable filled = new GradientDrawable();
        groove.setColor(cell); groove.setCornerRadius(dp(4));
        filled.setColor(accent); filled.setCornerRadius(dp(4));
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
            groove, new ClipDrawable(filled, Gravity.START, ClipDrawable.HORIZONTAL) });
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(drawable);
        bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        return bar;
    }
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
    }
    AlertDialog show(AlertDialog.Builder builder) {
        // Dialog buttons exist only after show(), so they are tinted here. A button that was not
        // configured may come back null and is skipped.
        AlertDialog dialog = builder.show();
        for (int which : new int[] {
                AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE }) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accent);
        }
        return dialog;
    }
    /**
     * Disabled views are dimmed to .42 alpha, more than the .55 used by disabled choice tiles.
     */
    static void enable(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1f : .42f); }

    private final class ActionButton extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path(); private final Matrix scanner = new Matrix();
        /**
         * An 80dp-wide band that runs from transparent through a faint highlight back to
         * transparent, slid across the button by the scanner matrix.
         */
        private final LinearGradient scan = new LinearGradient(0, 0, dp(80),
            0, new int[] { 0x00ffe8a3, 0x28fff3cf, 0x00ffe8a3 }, null,
            Shader.TileMode.CLAMP);
        int effect;

        ActionButton() { super(activity); }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The clip path is rebuilt on every size change so the effect stays inside the 14dp
            // corners.
            clip.reset(); clip.addRoundRect(0, 0, width, height, dp(14), dp(14), Path.Direction.CW);
        }
        @Override public void onWindowFocusChanged(boolean hasFocus) {
            // The redraw loop stops while the window lacks focus or is hidden. These invalidations
            // restart it when focus or visibility returns.
            super.onWindowFocusChanged(hasFocus); invalidate();
        }
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility); invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            if (effect != PRIMARY && isEnabled()) {
                // When the system turns animations off, the phase is fixed at .25, which gives a
                // steady mid glow.
                boolean animated = Build.VERSION.SDK_INT >= 26
                    ? ValueAnimator.areAnimatorsEnabled()
                    : Settings.Global.getFloat(activity.getContentResolver(),
                        "animator_duration_scale", 1f) > 0f;
                // One cycle takes 3.6 seconds. glow runs from 0 to 1 and back. At phase .5, glow
                // is 1, so the fill alpha is 34 and the outline alpha is 130, against 12 and 45 at
                // phase 0.
                float phase = animated ? (float) (SystemClock.uptimeMillis() % 3600L) / 3600f : .25f;
                float glow = (float) (.5 - Math.cos(phase * Math.PI * 2) * .5);
                float inset = dp(1); int saved = canvas.save(); canvas.clipPath(clip);
                // setColor also sets alpha, so each setAlpha that follows overrides it for that
                // layer only.
                paint.setColor(effect == QUIET ? WARNING : accent);
                paint.setAlpha((int) (12 + glow * 22));
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setAlpha((int) (45 + glow * 85));
                canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                    dp(13), dp(13), paint);
                // The shared Paint is returned to FILL here, and its shader is cleared after the
                // sheen, so later layers and frames start from a known state.
                paint.setStyle(Paint.Style.FILL);
                if (effect == QUIET) {
                    // The band travels from 80dp left of the button to 80dp past its right edge as
                    // the phase goes from 0 to 1.
                    scanner.setTranslate(-dp(80) + (getWidth() + dp(160)) * phase, 0);
                    scan.setLocalMatrix(scanner); paint.setShader(scan); paint.setAlpha(255);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint); paint.setShader(null);
                    paint.setColor(0xffffe8a3);
                    // Six sparkles, each offset by a sixth of the cycle, rise from 95% to 10% of
                    // the height. Size and alpha peak halfway up through sin. Index 2, for
                    // example, sits at .08 + .346 = .426 of the width. Even indices also get a
                    // cross 4 × size long.
                    for (int index = 0; index < 6; index++) {
                        float progress = (index / 6f + phase) % 1f;
                        float x = getWidth() * (.08f + (index * .173f) % .84f);
                        float y = getHeight() * (.95f - progress * .85f);
                        float size = dp(1.5f) * (float) Math.sin(progress * Math.PI);
                        paint.setAlpha((int) (190 * Math.sin(progress * Math.PI)));
                        canvas.drawCircle(x, y, size, paint);
                        if (index % 2 == 0) { paint.setStrokeWidth(dp(1));
                            canvas.drawLine(x - size * 2, y, x + size * 2, y, paint);
                            canvas.drawLine(x, y - size * 2, x, y + size * 2, paint); }
                    }
                }
                canvas.restoreToCount(saved);
                // About 30 frames a second are requested, but only while the button is animated,
                // focused, visible and shown. Otherwise the loop stops until a callback above
                // invalidates again.
                if (animated && hasWindowFocus() && getWindowVisibility() == View.VISIBLE
                        && isShown()) postInvalidateDelayed(33);
            }
            // The text is drawn last so it sits above the glow and the sheen.
            super.onDraw(canvas);
        }
    }
}
