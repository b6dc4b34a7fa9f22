package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Rules no job's test reaches: a sound past the last player slot, and the title logo's centring. */
public class SoundAndLogoTest {
    Emulator e;

    @After
    public void stopGame() {
        if (e != null) e.stop();
    }

    @Test
    public void soundOnePastTheLastSlotIsIgnored() {
        e = fresh().toTitle();
        // playerCount is one past the last player slot; the call must be ignored and the game must
        // keep running.
        e.game.playSound(e.game.playerCount, 0, 1, 1);
        e.press(SELECT).waitScreen(4);
    }

    @Test
    public void titleLogoIsCentredOnAllNineGlyphs() {
        e = fresh().toTitle();
        int width = 0;
        for (int i = 0; i < 9; i++) width += e.game.getFrameWidth(0x11001B + e.game.altDigitOrder[i]);
        // The logo offset is half the summed width of the nine glyphs, taken in altDigitOrder.
        assertEquals(width >> 1, e.game.animFrame3);
    }
}
