/*
 * Draws eight circular touch buttons over the game and turns touches on them into key presses sent
 * through GameActivity. It also hosts an editing mode where the same buttons can be dragged,
 * pinched to resize and restyled. Button positions are kept as fractions of the view size; they
 * are seeded from PortSettings, with computed defaults, and clamped to the safe insets whenever
 * they are drawn or hit-tested. In play mode each pointer id that lands on a button is recorded
 * with its action and native key, so a key shared by several pointers goes up only when the last
 * of them lets go. setEditing(true) snapshots the layout: DONE writes the edited values to
 * PortSettings, while cancel restores the snapshot.
 */
package org.evlavex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/** On-screen gamepad overlay with an in-app touch editor. */
final class TouchControlsView extends View {
    /**
     * Called once the editor closes, whether by DONE, by cancel or by an outside
     * setEditing(false).
     */
    interface Listener { void editorClosed(); }

    /**
     * Action ids double as indexes into KEYS, the name arrays and every per-button array. Ids 0..3
     * get arrow icons and slide between each other in play mode; higher ids are fixed buttons.
     */
    private static final int[] ACTIONS = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Per-action preference names passed to PortSettings when loading and saving position and
     * size.
     */
    private static final String[] KEYS = {"up", "down", "left", "right", "fast", "strong", "jump", "magic"};
    /**
     * Shown in the editor for the selected button, picked by the russian flag.
     */
    private static final String[] NAMES_RU = {"Вверх", "Вниз", "Влево", "Вправо", "Быстрая", "Сильная", "Прыжок", "Магия"};
    private static final String[] NAMES_EN = {"Up", "Down", "Left", "Right", "Fast", "Strong", "Jump", "Magic"};

    private final PortSettings preferences;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * owners maps pointer id to the action it holds, and ownerKeys maps the same id to the native
     * key it pressed. A direction finger that slides off every button keeps its entry, with action
     * -1 and key 0, so it can slide back on.
     */
    private final SparseIntArray owners = new SparseIntArray();
    private final SparseIntArray ownerKeys = new SparseIntArray();
    /**
     * Actions drawn highlighted; rebuilt from owners on every move.
     */
    private final Set<Integer> pressed = new HashSet<>();
    /**
     * Positions are fractions of view width and height; sizes multiply the base radius.
     */
    private final float[] positionsX = new float[ACTIONS.length];
    private final float[] positionsY = new float[ACTIONS.length];
    private final float[] sizes = new float[ACTIONS.length];
    /**
     * Copies taken by snapshot when the editor opens and copied back when it is cancelled.
     */
    private final float[] savedX = new float[ACTIONS.length];
    private final float[] savedY = new float[ACTIONS.length];
    private final float[] savedSizes = new float[ACTIONS.length];
    /**
     * Editor hit areas, recomputed by layoutEditorRects before each editor touch and draw so they
     * follow the current width.
     */
    private final RectF resetRect = new RectF();
    private final RectF cancelRect = new RectF();
    private final RectF doneRect = new RectF();
    private final RectF minusRect = new RectF();
    private final RectF plusRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final RectF mirrorRect = new RectF();
    private final RectF marginRect = new RectF();
    private final RectF labelsRect = new RectF();

    private float density;
    /**
     * Multiplies button geometry through dp() but leaves the editor toolbar alone.
     */
    private float scale = 1f;
    private float opacity = 0.65f;
    /**
     * Distance in dp from the safe edges to the default clusters. The PAD button steps it by 12
     * and wraps from 48 or more back to 12, for example 24, 36, 48, 12.
     */
    private float margin = 24f;
    private boolean leftHanded;
    private boolean labels = true;
    private boolean savedLeftHanded;
    private boolean savedLabels;
    private boolean editing;
    private boolean russian = true;
    /**
     * Safe-area insets in pixels, kept clear of buttons.
     */
    private int safeLeft, safeTop, safeRight, safeBottom;
    /**
     * The drag offset keeps the grab point under the finger so the button doesn't jump to it.
     * pinchDistance and pinchSize are the baselines taken when the second finger lands.
     */
    private float editOffsetX, editOffsetY, pinchDistance, pinchSize;
    private float savedOpacity;
    private float savedMargin;
    /**
     * editOwner is the pointer driving a drag or the slider, editSecond is the pinch pointer, and
     * editAction is the selected button; -1 means none.
     */
    private int editOwner = -1;
    private int editSecond = -1;
    private int editAction = -1;
    /**
     * Nonzero while the owner finger drags the opacity slider rather than a button.
     */
    private int editSlider;
    private Listener listener;

    /**
     * Positions are not read here; they load once the view has a size, in onSizeChanged.
     */
    TouchControlsView(Context context, PortSettings settings) {
        super(context);
        preferences = settings;
        density = getResources().getDisplayMetrics().density;
        scale = settings.controlScale();
        opacity = settings.controlAlpha();
        margin = settings.controlMargin();
        leftHanded = settings.leftHanded();
        labels = settings.controlLabels();
        setFocusable(false);
        setContentDescription("Touch controls");
    }

    void setListener(Listener value) { listener = value; }

    /**
     * Returns early when nothing changed. Otherwise it releases held keys, because buttons may
     * move out from under fingers, and reloads saved positions unless the editor holds unsaved
     * edits.
     */
    void setSafeInsets(int left, int top, int right, int bottom) {
        if (safeLeft == left && safeTop == top && safeRight == right && safeBottom == bottom) return;
        safeLeft = left; safeTop = top; safeRight = right; safeBottom = bottom;
        releaseAll();
        if (getWidth() > 0 && getHeight() > 0 && !editing) loadPositions();
        invalidate();
    }

    void cancelTouch() { releaseAll(); }

    void setRussian(boolean value) { russian = value; invalidate(); }

    void setControlScale(float value) { scale = value; invalidate(); }

    void setControlAlpha(float value) { opacity = value; invalidate(); }

    /**
     * Replaces the current positions and sizes with mirrored defaults, without saving them.
     */
    void setLeftHanded(boolean value) { leftHanded = value; resetLayout(); }

    void setLabelsVisible(boolean value) { labels = value; invalidate(); }

    /**
     * dp() includes the user control scale, while editorDp() uses density alone, so toolbar chrome
     * keeps a fixed size.
     */
    private float dp(float value) { return value * density * scale; }
    private float editorDp(float value) { return value * density; }
    /**
     * For example, with density 2, scale 1 and a size of 1.5, the radius is 28 × 2 × 1.5 = 84 px.
     */
    private float radius(int action) { return dp(28f) * sizes[action]; }

    /**
     * The direction cluster centres 3 radii in from the safe left edge plus margin, with left and
     * right at ±1.85 radii and up and down on the centre. The right cluster mirrors this, with
     * actions 4 and 5 at ±1.65 radii and 6 and 7 centred. For example, at width 1000, density 2,
     * scale 1, margin 24 and no insets: r = 56, cluster = 48 + 168 = 216, and left sits at 216 −
     * 103.6 = 112.4.
     */
    private float defaultX(int action) {
        // Before layout the width is 0, so the display width stands in.
        float w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float r = dp(28f);
        float m = editorDp(margin);
        float cluster = safeLeft + m + r * 3f;
        if (action == 2) return cluster - r * 1.85f;
        if (action == 3) return cluster + r * 1.85f;
        if (action == 0 || action == 1) return cluster;
        float right = w - safeRight - m - r * 3f;
        if (action == 4) return right - r * 1.65f;
        if (action == 5) return right + r * 1.65f;
        return right;
    }

    /**
     * All buttons share a row 3 radii above the bottom safe edge plus margin. Up and action 6 sit
     * 1.7 radii above it, down and action 7 sit 1.7 radii below, and the rest sit on it.
     */
    private float defaultY(int action) {
        float h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        float r = dp(28f);
        float c = h - safeBottom - editorDp(margin) - r * 3f;
        if (action == 0) return c - r * 1.7f;
        if (action == 1) return c + r * 1.7f;
        if (action == 2 || action == 3) return c;
        if (action == 6) return c - r * 1.7f;
        if (action == 7) return c + r * 1.7f;
        return c;
    }

    /**
     * Computes default pixel positions, mirrors x for left-handed use, and passes the resulting
     * fractions as the default argument when reading each stored value.
     */
    private void loadPositions() {
        for (int action : ACTIONS) {
            float x = defaultX(action);
            float y = defaultY(action);
            if (leftHanded) x = getWidth() - x;
            positionsX[action] = preferences.controlX(KEYS[action], x / getWidth());
            positionsY[action] = preferences.controlY(KEYS[action], y / getHeight());
            sizes[action] = preferences.controlSize(KEYS[action]);
        }
    }

    /**
     * Releases keys and reloads so the stored fractions map onto the new size. This is skipped
     * while editing so unsaved edits survive rotation.
     */
    @Override protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        releaseAll();
        if (w > 0 && h > 0 && !editing) loadPositions();
    }

    /**
     * Converts the fraction to pixels and clamps it so the whole circle stays inside the safe
     * area. When that area is narrower than the diameter, the button centres in the safe span
     * instead.
     */
    private float centerX(int action) {
        float minX = safeLeft + radius(action);
        float maxX = getWidth() - safeRight - radius(action);
        if (minX > maxX) return (safeLeft + getWidth() - safeRight) * 0.5f;
        return Math.max(minX, Math.min(maxX, positionsX[action] * getWidth()));
    }

    private float centerY(int action) {
        float minY = safeTop + radius(action);
        float maxY = getHeight() - safeBottom - radius(action);
        if (minY > maxY) return (safeTop + getHeight() - safeBottom) * 0.5f;
        return Math.max(minY, Math.min(maxY, positionsY[action] * getHeight()));
    }

    /**
     * Hit test with 7 dp of slop beyond the radius. It scans from the highest id down, so where
     * buttons overlap the higher id wins; returns -1 on a miss.
     */
    private int actionAt(float x, float y) {
        for (int i = ACTIONS.length - 1; i >= 0; --i) {
            int action = ACTIONS[i];
            float dx = x - centerX(action);
            float dy = y - centerY(action);
            float hit = radius(action) + dp(7f);
            if (dx * dx + dy * dy <= hit * hit) return action;
        }
        return -1;
    }

    /**
     * True while any pointer holds a button, so a caller keeps routing a gesture here even after
     * the finger leaves every button.
     */
    boolean handlesTouch(float x, float y) {
        return owners.size() > 0 || actionAt(x, y) >= 0;
    }

    /**
     * Linear scan of held keys. Callers delete the current pointer's entry first, so a key held by
     * two pointers goes down once and up only when the last one lets go.
     */
    private boolean keyOwned(int key) {
        for (int i = 0; i < ownerKeys.size(); ++i) if (ownerKeys.valueAt(i) == key) return true;
        return false;
    }

    /**
     * Collects distinct keys into a set so each held key gets exactly one release, then clears
     * play and editor pointer state alike.
     */
    private void releaseAll() {
        Set<Integer> released = new HashSet<>();
        for (int i = 0; i < ownerKeys.size(); ++i) released.add(ownerKeys.valueAt(i));
        for (int key : released) GameActivity.touchKey(key, false);
        owners.clear();
        ownerKeys.clear();
        pressed.clear();
        editSecond = -1;
        editOwner = -1;
        editAction = -1;
        editSlider = 0;
        invalidate();
    }

    private void snapshot() {
        System.arraycopy(positionsX, 0, savedX, 0, ACTIONS.length);
        System.arraycopy(positionsY, 0, savedY, 0, ACTIONS.length);
        System.arraycopy(sizes, 0, savedSizes, 0, ACTIONS.length);
        savedOpacity = opacity;
        savedMargin = margin;
        savedLeftHanded = leftHanded;
        savedLabels = labels;
    }

    /**
     * Ignores a repeated value. Entering releases game keys so none stay held during editing;
     * leaving this way restores the snapshot, which discards edits, and notifies the listener.
     */
    void setEditing(boolean value) {
        if (editing == value) return;
        if (value) {
            releaseAll();
            snapshot();
            editing = true;
        } else {
            System.arraycopy(savedX, 0, positionsX, 0, ACTIONS.length);
            System.arraycopy(savedY, 0, positionsY, 0, ACTIONS.length);
            System.arraycopy(savedSizes, 0, sizes, 0, ACTIONS.length);
            opacity = savedOpacity;
            margin = savedMargin;
            leftHanded = savedLeftHanded;
            labels = savedLabels;
            releaseAll();
            editing = false;
            if (listener != null) listener.editorClosed();
        }
        invalidate();
    }

    /**
     * The DONE path: it persists every button's fraction and size plus the style values, and keeps
     * the edited state rather than restoring the snapshot. Control scale isn't written because the
     * editor never changes it.
     */
    private void finishEditing() {
        for (int action : ACTIONS) {
            preferences.controlPosition(KEYS[action], positionsX[action], positionsY[action]);
            preferences.controlSize(KEYS[action], sizes[action]);
        }
        preferences.controlAlpha(opacity);
        preferences.controlMargin(margin);
        preferences.leftHanded(leftHanded);
        preferences.controlLabels(labels);
        GameActivity.onPortSetting(16, labels ? 1f : 0f);
        releaseAll();
        editing = false;
        if (listener != null) listener.editorClosed();
        invalidate();
    }

    boolean isEditing() { return editing; }

    /**
     * Overwrites positions with defaults for the current margin and handedness and resets every
     * size to 1. Nothing is saved until DONE.
     */
    private void resetLayout() {
        for (int action : ACTIONS) {
            float x = defaultX(action);
            float y = defaultY(action);
            if (leftHanded) x = getWidth() - x;
            positionsX[action] = x / getWidth();
            positionsY[action] = y / getHeight();
            sizes[action] = 1f;
        }
        invalidate();
    }

    /**
     * Row one holds reset on the left, cancel in the centre and done on the right, each 36 dp
     * high. Row two, 48 dp lower, holds mirror, margin and labels at 8 dp gaps from the left, and
     * minus and plus, each 40 dp wide, near the right. The 22 dp slider strip leaves 72 dp on the
     * right for the percent text.
     */
    private void layoutEditorRects() {
        float s = editorDp(12f);
        float top = editorDp(10f);
        resetRect.set(s, top, s + editorDp(82f), top + editorDp(36f));
        cancelRect.set(getWidth() / 2f - editorDp(48f), top, getWidth() / 2f + editorDp(48f), top + editorDp(36f));
        doneRect.set(getWidth() - s - editorDp(82f), top, getWidth() - s, top + editorDp(36f));
        float y2 = top + editorDp(48f);
        mirrorRect.set(s, y2, s + editorDp(82f), y2 + editorDp(36f));
        marginRect.set(s + editorDp(90f), y2, s + editorDp(172f), y2 + editorDp(36f));
        labelsRect.set(s + editorDp(180f), y2, s + editorDp(262f), y2 + editorDp(36f));
        minusRect.set(getWidth() - s - editorDp(164f), y2, getWidth() - s - editorDp(124f), y2 + editorDp(36f));
        plusRect.set(getWidth() - s - editorDp(116f), y2, getWidth() - s - editorDp(76f), y2 + editorDp(36f));
        alphaRect.set(s, y2 + editorDp(50f), getWidth() - s - editorDp(72f), y2 + editorDp(72f));
    }

    /**
     * Maps the finger's position along the slider to opacity; for example, the middle (t = 0.5)
     * gives 0.15 + 0.375 = 0.525.
     */
    private void updateAlpha(float x) {
        float t = (x - alphaRect.left) / alphaRect.width();
        // The slider's width spans opacity 0.15..0.9, as its knob is drawn.
        setControlAlpha(Math.max(0.15f, Math.min(0.9f, 0.15f + 0.75f * t)));
    }

    /**
     * If either pointer is gone it returns the old baseline, so the pinch ratio stays at its last
     * value instead of jumping.
     */
    private float pointerDistance(MotionEvent event, int firstId, int secondId) {
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        if (first < 0 || second < 0) return pinchDistance;
        return (float) Math.hypot(event.getX(first) - event.getX(second),
                event.getY(first) - event.getY(second));
    }

    /**
     * Consumes every event while editing. Toolbar hits are checked only for the first finger, in
     * order, before any button hit, so the toolbar wins where it overlaps a button.
     */
    private boolean editorTouch(MotionEvent event) {
        int actionType = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);
        // Recomputed here because the width may have changed since the last draw.
        layoutEditorRects();
        if (actionType == MotionEvent.ACTION_DOWN) {
            if (doneRect.contains(x, y)) { finishEditing(); return true; }
            if (cancelRect.contains(x, y)) { setEditing(false); return true; }
            if (resetRect.contains(x, y)) { resetLayout(); return true; }
            // Flipping sides rebuilds the default layout, which discards custom positions.
            if (mirrorRect.contains(x, y)) { leftHanded = !leftHanded; resetLayout(); return true; }
            if (marginRect.contains(x, y)) { margin = margin >= 48f ? 12f : margin + 12f; resetLayout(); return true; }
            if (labelsRect.contains(x, y)) { labels = !labels; invalidate(); return true; }
            // Steps the selected button by 0.1 within 0.5..2.5, for example 2.45 + 0.1 gives 2.5.
            // With nothing selected the tap is swallowed.
            if (minusRect.contains(x, y) || plusRect.contains(x, y)) {
                if (editAction >= 0) {
                    float delta = minusRect.contains(x, y) ? -0.1f : 0.1f;
                    sizes[editAction] = Math.max(0.5f, Math.min(2.5f, sizes[editAction] + delta));
                    invalidate();
                }
                return true;
            }
            // Grabbing the slider clears the button selection so the size label hides.
            if (alphaRect.contains(x, y)) {
                editOwner = pointerId; editSlider = 1; editAction = -1; updateAlpha(x); return true;
            }
            // A down on empty space leaves the previous selection in place.
            int hit = actionAt(x, y);
            if (hit >= 0) {
                editOwner = pointerId;
                editSecond = -1;
                editAction = hit;
                editOffsetX = x - centerX(hit);
                editOffsetY = y - centerY(hit);
                invalidate();
            }
            return true;
        }
        // A second finger starts a pinch only while the first is dragging a selected button. The
        // baseline is at least 20 dp, so a very close start doesn't inflate the ratio. For
        // example, from 100 px at size 1.0, spreading to 150 px gives 1.5.
        if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
            if (editOwner >= 0 && editSecond < 0 && editAction >= 0) {
                editSecond = pointerId;
                pinchDistance = Math.max(editorDp(20f), pointerDistance(event, editOwner, editSecond));
                pinchSize = sizes[editAction];
            }
            return true;
        }
        if (actionType == MotionEvent.ACTION_MOVE) {
            if (editOwner >= 0 && event.findPointerIndex(editOwner) >= 0) {
                if (editSlider != 0) {
                    updateAlpha(event.getX(event.findPointerIndex(editOwner)));
                } else if (editAction >= 0) {
                    if (editSecond >= 0 && event.findPointerIndex(editSecond) >= 0) {
                        float distance = pointerDistance(event, editOwner, editSecond);
                        // The size scales by the ratio of current to starting distance, clamped to
                        // the same 0.5..2.5 as the minus and plus buttons.
                        sizes[editAction] = Math.max(0.5f, Math.min(2.5f, pinchSize * distance / pinchDistance));
                    } else {
                        int primary = event.findPointerIndex(editOwner);
                        // Subtracting the grab offset keeps the point first touched under the
                        // finger.
                        float newX = event.getX(primary) - editOffsetX;
                        float newY = event.getY(primary) - editOffsetY;
                        float radius = radius(editAction);
                        // Clamps to the view edges only; centerX and centerY apply the safe insets
                        // later when drawing.
                        positionsX[editAction] = Math.max(radius / getWidth(), Math.min(1f - radius / getWidth(), newX / getWidth()));
                        positionsY[editAction] = Math.max(radius / getHeight(), Math.min(1f - radius / getHeight(), newY / getHeight()));
                    }
                }
                invalidate();
            }
            return true;
        }
        if (actionType == MotionEvent.ACTION_POINTER_UP) {
            // Lifting the pinch finger drops back to a drag. Lifting the owner promotes the pinch
            // finger and re-measures its offset so the button doesn't snap to it.
            if (pointerId == editSecond) editSecond = -1;
            else if (pointerId == editOwner) {
                editOwner = editSecond;
                editSecond = -1;
                if (editOwner >= 0 && editAction >= 0) {
                    int next = event.findPointerIndex(editOwner);
                    if (next >= 0) {
                        editOffsetX = event.getX(next) - centerX(editAction);
                        editOffsetY = event.getY(next) - centerY(editAction);
                    }
                }
            }
            return true;
        }
        if (actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_CANCEL) {
            // Cancel always clears the selection. A plain up of the finger that owns it ends the
            // drag, and the button stays selected for + and −.
            if (pointerId == editOwner || actionType == MotionEvent.ACTION_CANCEL) {
                editSecond = -1;
                editOwner = -1;
                if (actionType == MotionEvent.ACTION_CANCEL) editAction = -1;
                editSlider = 0;
                invalidate();
            }
            return true;
        }
        return true;
    }

    /**
     * Play mode: each pointer independently presses, slides and releases, with shared keys counted
     * through keyOwned.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (editing) return editorTouch(event);
        int actionType = event.getActionMasked();
        // A cancelled gesture brings no up events, so every held key is released here.
        if (actionType == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);

        if (actionType == MotionEvent.ACTION_DOWN || actionType == MotionEvent.ACTION_POINTER_DOWN) {
            // A first finger that misses every button returns false so the touch can go to views
            // underneath.
            int action = actionAt(x, y);
            if (action < 0) return false;
            int key = GameActivity.nativeTouchBinding(action);
            // Pressed only if no other pointer already holds this key; the entry is added
            // afterwards so keyOwned doesn't see it.
            if (!keyOwned(key)) GameActivity.touchKey(key, true);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            owners.put(pointerId, action);
            ownerKeys.put(pointerId, key);
            pressed.add(action);
            invalidate();
            return true;
        }
        if (actionType == MotionEvent.ACTION_MOVE) {
            // Only direction buttons (0..3) follow a sliding finger to another direction.
            for (int i = 0; i < event.getPointerCount(); ++i) {
                int movedId = event.getPointerId(i);
                // Skips pointers that own nothing or hold an action button. A slid-off finger has
                // -1, which is below 4, so it keeps tracking and can re-enter a direction.
                if (owners.indexOfKey(movedId) < 0 || owners.get(movedId) >= 4) continue;
                int nextAction = actionAt(event.getX(i), event.getY(i));
                // Sliding onto an action button counts as leaving all buttons.
                if (nextAction >= 4) nextAction = -1;
                // On a change of button, the old key goes up unless another pointer holds it and
                // the new one goes down unless already held. For example, sliding from left onto
                // up releases the left key and presses the up key.
                if (nextAction != owners.get(movedId)) {
                    int oldKey = ownerKeys.get(movedId);
                    owners.delete(movedId);
                    ownerKeys.delete(movedId);
                    if (oldKey != 0 && !keyOwned(oldKey)) GameActivity.touchKey(oldKey, false);
                    int key = nextAction >= 0 ? GameActivity.nativeTouchBinding(nextAction) : 0;
                    if (key != 0 && !keyOwned(key)) GameActivity.touchKey(key, true);
                    owners.put(movedId, nextAction);
                    ownerKeys.put(movedId, key);
                }
            }
            // Rebuilt from owners, skipping -1 entries, so a key still held by another pointer
            // stays highlighted.
            pressed.clear();
            for (int i = 0; i < owners.size(); ++i) if (owners.valueAt(i) >= 0) pressed.add(owners.valueAt(i));
            invalidate();
            return owners.size() > 0;
        }
        // Releases the key only when no other pointer holds it and unhighlights the action only
        // when no other pointer holds the same action. Up events from pointers that own nothing
        // fall through.
        if (actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_POINTER_UP) {
            int released = owners.get(pointerId, -1);
            if (owners.indexOfKey(pointerId) >= 0) {
                int key = ownerKeys.get(pointerId);
                owners.delete(pointerId);
                ownerKeys.delete(pointerId);
                if (key != 0 && !keyOwned(key)) GameActivity.touchKey(key, false);
                boolean stillUsed = false;
                for (int i = 0; i < owners.size(); ++i) if (owners.valueAt(i) == released) stillUsed = true;
                if (!stillUsed) pressed.remove(released);
                invalidate();
                return true;
            }
        }
        return owners.size() > 0;
    }

    /**
     * Releases before hiding so no key stays down while the overlay isn't shown.
     */
    @Override public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) releaseAll();
        super.setVisibility(visibility);
    }

    @Override protected void onDetachedFromWindow() { releaseAll(); super.onDetachedFromWindow(); }

    /**
     * Each button gets a fill whose alpha scales with opacity and is stronger when pressed, an
     * outline, an icon when labels are on or the editor is open, and in the editor a ring around
     * the selected one. For example, at opacity 0.65 an idle fill has alpha round(53.3) = 53 and a
     * pressed one 94.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int action : ACTIONS) {
            float x = centerX(action);
            float y = centerY(action);
            boolean active = pressed.contains(action);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? 0xFF8B6DB1 : 0xFF20242C);
            paint.setAlpha(Math.round((active ? 145 : 82) * opacity));
            canvas.drawCircle(x, y, radius(action), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFFE6EDF7);
            paint.setAlpha(Math.round(130 * opacity));
            canvas.drawCircle(x, y, radius(action) - dp(1f), paint);
            if (labels || editing) drawIcon(canvas, action, x, y, radius(action));
            if (editing && editAction == action) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(editorDp(2f));
                paint.setColor(0xFFE8B7FF);
                paint.setAlpha(255);
                canvas.drawCircle(x, y, radius(action) + editorDp(5f), paint);
            }
        }
        // The editor then paints a 156 dp panel with the hint, the selected button's name and
        // size, the toolbar, the slider and its percent.
        if (!editing) return;
        layoutEditorRects();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE010121A);
        canvas.drawRect(0, 0, getWidth(), editorDp(156f), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(255);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(editorDp(12f));
        canvas.drawText(russian ? "Перетаскивайте; размер — двумя пальцами" : "Drag; pinch to resize",
                editorDp(12f), editorDp(151f), paint);
        if (editAction >= 0) {
            // For example, action 6 at size 1.25 reads "Jump  125%" in English.
            String label = (russian ? NAMES_RU : NAMES_EN)[editAction] + "  "
                    + Math.round(sizes[editAction] * 100f) + "%";
            canvas.drawText(label, editorDp(280f), editorDp(126f), paint);
        }
        drawEditorButton(canvas, resetRect, russian ? "СБРОС" : "RESET");
        drawEditorButton(canvas, cancelRect, russian ? "ОТМЕНА" : "CANCEL");
        drawEditorButton(canvas, doneRect, russian ? "ГОТОВО" : "DONE");
        drawEditorButton(canvas, mirrorRect, leftHanded ? "LEFT" : "RIGHT");
        drawEditorButton(canvas, marginRect, "PAD " + Math.round(margin));
        drawEditorButton(canvas, labelsRect, labels ? "ICONS" : "NO ICON");
        drawEditorButton(canvas, minusRect, "−");
        drawEditorButton(canvas, plusRect, "+");
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF596273);
        canvas.drawRoundRect(alphaRect, editorDp(8f), editorDp(8f), paint);
        // Inverse of updateAlpha: opacity 0.15 puts the knob at the left end and 0.9 at the right.
        float knobX = alphaRect.left + alphaRect.width() * ((opacity - 0.15f) / 0.75f);
        paint.setColor(0xFFD7B7EF);
        canvas.drawCircle(knobX, alphaRect.centerY(), editorDp(11f), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(editorDp(13f));
        canvas.drawText(Math.round(opacity * 100f) + "%", getWidth() - editorDp(12f),
                alphaRect.centerY() + editorDp(5f), paint);
    }

    /**
     * The baseline sits 4 dp below the rect centre so the 11 dp text lands roughly centred
     * vertically.
     */
    private void drawEditorButton(Canvas canvas, RectF rect, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF343B49);
        paint.setAlpha(255);
        canvas.drawRoundRect(rect, editorDp(7f), editorDp(7f), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(editorDp(11f));
        canvas.drawText(text, rect.centerX(), rect.centerY() + editorDp(4f), paint);
    }

    /**
     * Stroke width follows dp() so icons track the control scale, and the icon spans 58% of the
     * radius.
     */
    private void drawIcon(Canvas canvas, int action, float x, float y, float r) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.2f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(Math.round(230 * opacity));
        float size = r * 0.58f;
        // One upward arrow is drawn for every direction and rotated about the centre: 0° for up,
        // 180° for down, −90° for left and 90° for right. save and restore keep the rotation off
        // the later draws.
        if (action <= 3) {
            float rotation = action == 0 ? 0 : action == 1 ? 180 : action == 2 ? -90 : 90;
            canvas.save();
            canvas.rotate(rotation, x, y);
            Path arrow = new Path();
            arrow.moveTo(x - size * 0.75f, y + size * 0.1f);
            arrow.lineTo(x, y - size * 0.65f);
            arrow.lineTo(x + size * 0.75f, y + size * 0.1f);
            canvas.drawPath(arrow, paint);
            canvas.drawLine(x, y - size * 0.6f, x, y + size * 0.65f, paint);
            canvas.restore();
        } else if (action == 4) {
            canvas.drawLine(x - size * 0.55f, y + size * 0.55f, x + size * 0.55f, y - size * 0.55f, paint);
            canvas.drawLine(x - size * 0.45f, y + size * 0.1f, x - size * 0.1f, y + size * 0.45f, paint);
            canvas.drawLine(x - size * 0.6f, y + size * 0.65f, x - size * 0.35f, y + size * 0.4f, paint);
        } else if (action == 5) {
            canvas.drawLine(x - size * 0.45f, y + size * 0.6f, x + size * 0.35f, y - size * 0.2f, paint);
            Path shield = new Path();
            shield.moveTo(x - size * 0.1f, y - size * 0.55f);
            shield.lineTo(x + size * 0.6f, y - size * 0.1f);
            shield.lineTo(x + size * 0.35f, y + size * 0.15f);
            shield.lineTo(x - size * 0.35f, y - size * 0.3f);
            shield.close();
            canvas.drawPath(shield, paint);
        } else if (action == 6) {
            Path jump = new Path();
            jump.moveTo(x - size * 0.65f, y);
            jump.lineTo(x, y - size * 0.65f);
            jump.lineTo(x + size * 0.65f, y);
            canvas.drawPath(jump, paint);
            canvas.drawLine(x, y - size * 0.6f, x, y + size * 0.3f, paint);
            canvas.drawLine(x - size * 0.7f, y + size * 0.65f, x + size * 0.7f, y + size * 0.65f, paint);
        } else {
            // Eight points 45° apart starting straight up, alternating 0.75 and 0.28 of size, form
            // a four-pointed star.
            Path star = new Path();
            for (int i = 0; i < 8; ++i) {
                double angle = -Math.PI / 2.0 + i * Math.PI / 4.0;
                float spread = (i & 1) == 0 ? size * 0.75f : size * 0.28f;
                float px = x + (float) Math.cos(angle) * spread;
                float py = y + (float) Math.sin(angle) * spread;
                if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
            }
            star.close();
            canvas.drawPath(star, paint);
        }
    }
}
