package org.evlavex.port;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** GdiBridge as the engine calls it: a glyph's alpha mask, a text's extent, and the menu frame it draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTextTest {
    @Test public void glyphHasInk() {
        int[] glyph = GdiBridge.glyph('W', 24, 400, false);
        assertTrue(glyph[0] > 1 && glyph[1] > 1 && glyph[4] > 0);
        assertEquals(glyph[0] * glyph[1] + 5, glyph.length);
        int ink = 0;
        for (int i = 5; i < glyph.length; i++) ink = Math.max(ink, glyph[i]);
        // Full ink reads as 255, not as a negative number.
        assertEquals(255, ink);
        // A text extent counts each character's advance, spaces included.
        int word = GdiBridge.measure("a".getBytes(), "US-ASCII", 24, 400, false)[0];
        assertTrue(GdiBridge.measure(" a ".getBytes(), "US-ASCII", 24, 400, false)[0] > word);
        assertTrue(GdiBridge.measure(" ".getBytes(), "US-ASCII", 24, 400, false)[0] > 0);
    }

    @Test public void menuHighlightsSelectedRow() {
        int[] state = new int[63];
        // The main menu in Russian, "LAN" (row 1) selected; rows are 38 px apart from y = 256.
        state[1] = 1;
        int[] frame = GdiBridge.menu(state);
        assertEquals(800 * 600, frame.length);
        assertEquals(0xcc, frame[(256 + 38 - 10) * 800 + 510] >>> 24);
        assertEquals(0, frame[(256 - 10) * 800 + 510]);
        // The settings page: an opaque frame, row 2 of 50 px from y = 137 highlighted.
        state[0] = 1;
        state[1] = 2;
        frame = GdiBridge.menu(state);
        int selected = frame[(137 + 100 - 18) * 800 + 90], plain = frame[(137 - 18) * 800 + 90];
        assertEquals(0xff, plain >>> 24);
        assertTrue(selected != plain);
    }
}
