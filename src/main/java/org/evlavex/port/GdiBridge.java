/*
 * Renders text and a settings menu on Android for callers that expect GDI-style results, returning
 * everything as plain int arrays. The shared paint helper turns a size, weight and italic flag
 * into a configured Paint, and the metric, measuring, rendering and glyph methods all start from
 * it, so they agree on one font. Byte strings are decoded with the caller's charset name before
 * measuring or drawing. Each bitmap is allocated, read back into an int array and recycled within
 * a single call, so no state is shared between calls.
 */
package org.evlavex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.nio.charset.Charset;

public final class GdiBridge {
    /**
     * Weights of 600 and up select the bold typeface and also turn on fake bold; italic is a -0.25
     * horizontal skew. The size is clamped to at least 1, so a zero or negative request still
     * gives a usable paint.
     */
    private static Paint paint(int requestedSize, int weight, boolean italic) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface base = Typeface.DEFAULT;
        p.setTypeface(Typeface.create(base, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextSize(Math.max(1, requestedSize));
        p.setFakeBoldText(weight >= 600);
        p.setTextSkewX(italic ? -0.25f : 0f);
        return p;
    }

    private static String text(byte[] raw, String charset) {
        return new String(raw, Charset.forName(charset));
    }

    public static int[] metrics(int sizeRequest, int weight, boolean italic) {
        Paint p = paint(sizeRequest, weight, italic);
        Paint.FontMetricsInt f = p.getFontMetricsInt();
        int advance = Math.max(1, Math.round(p.measureText("0")));
        int wide = Math.max(advance, Math.round(p.measureText("W")));
        // Eleven values: full line height (bottom minus top), positive ascent, descent, the gap
        // between top and ascent, the gap between descent and bottom, the rounded width of "0" (at
        // least 1), the larger of that and the width of "W", then the weight, a zero, and the
        // requested size twice.
        return new int[] {
            f.bottom - f.top, -f.ascent, f.descent, Math.max(0, -f.top + f.ascent), Math.max(0, f.bottom - f.descent),
            advance, wide, weight, 0, sizeRequest, sizeRequest
        };
    }

    public static int[] measure(byte[] bytes, String charset, int sizeRequest, int weight, boolean italic) {
        Paint p = paint(sizeRequest, weight, italic);
        String s = text(bytes, charset);
        Paint.FontMetricsInt f = p.getFontMetricsInt();
        // The width is the advance, as GDI measures an extent, so spaces count.
        return new int[] {Math.round(p.measureText(s)), f.bottom - f.top, -f.ascent, f.descent};
    }

    /**
     * The returned array holds width*height ARGB pixels row by row; width and height must be
     * positive or bitmap creation fails.
     */
    public static int[] render(byte[] bytes, String charset, int sizeRequest, int weight, boolean italic,
            int width, int height, int x, int y, int color, int background, int opaqueMode) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // Only mode 2 fills the background; any other mode leaves the new bitmap transparent, so
        // only the glyph pixels carry color.
        if (opaqueMode == 2) c.drawColor(background);
        Paint p = paint(sizeRequest, weight, italic);
        p.setColor(color);
        // Paint ascent is negative, so the baseline sits at y plus the ascent height and y marks
        // the top of the text rather than its baseline.
        c.drawText(text(bytes, charset), x, y - p.ascent(), p);
        int[] result = new int[width * height];
        bitmap.getPixels(result, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return result;
    }

    // Result: width, height, left, top, advance, then one alpha value per pixel.
    public static int[] glyph(int codepoint, int sizeRequest, int weight, boolean italic) {
        Paint p = paint(sizeRequest, weight, italic);
        String s = new String(Character.toChars(codepoint));
        Rect bounds = new Rect();
        // Bounds are relative to the drawing origin on the baseline, so top is usually negative.
        p.getTextBounds(s, 0, s.length(), bounds);
        int left = bounds.left;
        int top = bounds.top;
        // A glyph with no ink, such as a space, has empty bounds; the clamp still yields a 1x1
        // bitmap, so the result is never shorter than six values.
        int width = Math.max(1, bounds.width()), height = Math.max(1, bounds.height());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        p.setColor(0xffffffff);
        // Shifting by the negated bounds puts the ink's top-left corner at pixel (0,0).
        c.drawText(s, -left, -top, p);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        int[] result = new int[pixels.length + 5];
        result[0] = width;
        result[1] = height;
        result[2] = left;
        result[3] = top;
        result[4] = Math.round(p.measureText(s));
        for (int i = 0; i < pixels.length; i++) {
            // The glyph is drawn in opaque white on a transparent bitmap, so the alpha byte alone
            // gives its coverage.
            result[i + 5] = pixels[i] >>> 24;
        }
        return result;
    }

    /**
     * A 2.5 px dark stroke is drawn first and the fill is drawn over it at the same centered
     * anchor, leaving an outline around each letter; swapping the order would hide the fill. A
     * fresh paint is made for the fill so the stroke style does not carry over.
     */
    private static void menuText(Canvas c, String text, float x, float y, int size, int color) {
        Paint p = paint(size, 700, false);
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f);
        p.setColor(0xff101018);
        c.drawText(text, x, y, p);
        p = paint(size, 700, false);
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(color);
        c.drawText(text, x, y, p);
    }

    /**
     * The active highlight is a band 46 px tall centered on y and spanning x 80 to 720; the label
     * baseline is placed 7 px below y.
     */
    private static void menuRow(Canvas c, String label, float center, float y, boolean active) {
        if (active) {
            Paint p = paint(20, 400, false);
            p.setColor(0x806b467c);
            c.drawRect(80, y - 23, 720, y + 23, p);
        }
        menuText(c, label, center, y + 7, 19, 0xfff2eaf7);
    }

    /**
     * Negative values mean no binding. Keyboard codes are looked up by index in the table, so 30
     * gives "A", 48 gives "B" and 44 gives "Z"; codes 59 to 68 give F1 to F10, and anything
     * unmatched is shown in hex.
     */
    private static String keyName(int raw, boolean pad) {
        if (raw < 0) return "—";
        if (pad) {
            if (raw == 524) return "A";
            if (raw == 526) return "B";
            if (raw == 525) return "X";
            if (raw == 527) return "Y";
            if (raw == 768) return "START";
            return raw >= 0 && raw <= 3 ? "AXIS " + raw : "PAD " + raw;
        }
        int[] keys = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44};
        for (int i = 0; i < keys.length; i++) if (keys[i] == raw) return String.valueOf((char)('A' + i));
        if (raw == 200) return "UP"; if (raw == 208) return "DOWN"; if (raw == 203) return "LEFT"; if (raw == 205) return "RIGHT";
        if (raw == 28) return "ENTER"; if (raw == 57) return "SPACE"; if (raw == 1) return "ESC"; if (raw == 15) return "TAB";
        if (raw >= 59 && raw <= 68) return "F" + (raw - 58);
        return String.format("DIK %02X", raw);
    }

    /**
     * State layout as read here: 0 page, 1 selected row, 2 volume percent, 3 smoothing mode, 4 FPS
     * limit as float bits, 5 player 0 to 2, 6 binding slot being captured, 7 Japanese flag, 8 to
     * 34 keyboard bindings, 35 to 61 pad bindings, 62 icon flag. The result is 800x600 ARGB
     * pixels.
     */
    public static int[] menu(int[] state) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        boolean ja = state[7] != 0;
        int page = state[0], sel = state[1];
        // Page 0 never clears the bitmap, so everything but the highlight bars and item text stays
        // transparent.
        if (page == 0) {
            String[] items = ja
                ? new String[] {"ゲームスタート", "LAN", "設定", "終了"}
                : new String[] {"Начать игру", "LAN", "Настройки", "Выход"};
            for (int i = 0; i < items.length; i++) {
                float y = 256 + i * 38;
                if (sel == i) {
                    Paint p = paint(20, 400, false); p.setColor(0xccb06c92); c.drawRect(500, y - 17, 790, y + 5, p);
                }
                menuText(c, items[i], 645, y, 19, 0xfffff4fa);
            }
        } else {
            c.drawColor(0xff17141f);
            menuText(c, ja ? "設定" : "Настройки", 400, 39, 28, 0xfff0d9ff);
            String[] tabs = {ja ? "一般" : "Общие", ja ? "キーボード" : "Клавиатура", ja ? "パッド" : "Геймпад"};
            for (int i = 0; i < tabs.length; i++) {
                // Page 4 is the capture overlay; it highlights whichever tab owns slot state[6],
                // with slots below 27 belonging to the keyboard.
                boolean active = (i == 0 && page == 1) || (i == 1 && (page == 2 || (page == 4 && state[6] < 27)))
                    || (i == 2 && (page == 3 || (page == 4 && state[6] >= 27)));
                if (active) { Paint p = paint(16, 400, false); p.setColor(0xff684a78); c.drawRect(20 + i * 260, 54, 270 + i * 260, 86, p); }
                menuText(c, tabs[i], 145 + i * 260, 77, 17, 0xffe8dff0);
            }
            if (page == 1) {
                String[] labels = ja ? new String[] {"音量", "アンチエイリアス", "FPS limit", "タッチレイアウト", "アイコン", "デフォルト", "OK", "キャンセル"}
                    : new String[] {"Громкость", "Сглаживание", "FPS limit", "Сенсорная раскладка", "Значки кнопок", "По умолчанию", "ОК", "Отмена"};
                String[] aa = ja ? new String[] {"バイリニア", "FSR 1.0", "シャープピクセル", "バイキュービック"}
                    : new String[] {"Билинейное", "FSR 1.0", "Чёткие пиксели", "Бикубическое"};
                for (int i = 0; i < labels.length; i++) {
                    float y = 137 + i * 50;
                    // Only volume, smoothing, FPS and icons get a value; other rows get an empty
                    // string and so no separator. The smoothing index is clamped to 0..3, and an
                    // FPS of exactly 0 is shown as the display rate.
                    String value = i == 0 ? Integer.toString(state[2]) : i == 1 ? aa[Math.max(0, Math.min(3, state[3]))]
                        : i == 4 ? (state[62] != 0 ? (ja ? "オン" : "Вкл.") : (ja ? "オフ" : "Выкл.")) : i == 2 ? (
                            Float.intBitsToFloat(state[4]) == 0f
                                ? (ja ? "画面レート" : "Частота дисплея")
                                : Long.toString(Math.round(Float.intBitsToFloat(state[4])))) : "";
                    menuRow(c, labels[i] + (value.isEmpty() ? "" : "  ·  " + value), 400, y, sel == i);
                    if (i == 0) {
                        Paint p = paint(10, 400, false); p.setColor(0xff57475f); c.drawRect(360, y + 17, 700, y + 23, p);
                        // The fill scales the 340 px track by the percentage, so 50 gives 170 px;
                        // values above 100 run past the track.
                        p.setColor(0xffd7a2d8); c.drawRect(360, y + 17, 360 + state[2] * 340 / 100f, y + 23, p);
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) menuText(c, (ja ? "P" : "Игрок ") + (i + 1), 345 + i * 170, 108, 17, state[5] == i ? 0xffffb9f1 : 0xffaea3b9);
                String[] labels = ja ? new String[] {"上", "下", "左", "右", "弱攻撃", "強攻撃", "ジャンプ", "魔法", "ポーズ"}
                    : new String[] {"Вверх", "Вниз", "Влево", "Вправо", "Быстрая атака", "Сильная атака", "Прыжок", "Магия", "Пауза"};
                boolean pad = page == 3 || (page == 4 && state[6] >= 27);
                int offset = pad ? 27 : 0;
                for (int i = 0; i < labels.length; i++) {
                    // Each player owns nine consecutive slots after a 27-slot device offset, so
                    // player 1, pad, row 4 reads state[8 + 27 + 9 + 4] = state[48].
                    String key = keyName(state[8 + offset + state[5] * 9 + i], pad);
                    // While capturing (page 4) no row is highlighted; the overlay marks the active
                    // state instead.
                    menuRow(c, labels[i] + "  ·  " + key, 400, 149 + i * 50, page != 4 && sel == i);
                }
                if (page == 4) {
                    Paint p = paint(20, 400, false); p.setColor(0xe0100d16); c.drawRect(70, 230, 730, 365, p);
                    menuText(c, ja ? "入力を待っています" : "Нажмите клавишу или кнопку", 400, 280, 23, 0xffffe6fa);
                    menuText(c, ja ? "X — クリア / ESC — 戻る" : "X — очистить, Esc — отмена", 400, 324, 17, 0xffc7b8d0);
                }
            }
            menuText(c, ja ? "Z — 選択 / X — 戻る / Tab — デバイス / 1–3 — プレイヤー" : "Z — выбор, X — назад, Tab — устройство, 1–3 — игрок", 400, 580, 14, 0xffafa0ba);
        }
        int[] out = new int[800 * 600]; bitmap.getPixels(out, 0, 800, 0, 0, 800, 600); bitmap.recycle(); return out;
    }
}
