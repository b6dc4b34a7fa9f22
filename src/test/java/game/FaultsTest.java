package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The mended slips not already covered by a job's test: the threshold read back from byte 7 is in
 * MenuJobsTest (progressIsReadBackOnTheNextStart), the hit hole scoring once and the screen 32
 * condition word are in GameJobsTest (tapping game, time-up ending).
 */
public class FaultsTest {
    Emulator e;

    @After
    public void stopGame() {
        if (e != null) e.stop();
    }

    @Test
    public void soundOnePastTheLastSlotIsIgnored() {
        e = fresh().toTitle();
        e.game.playSound(e.game.cursor, 0, 1, 1);
        e.press(SELECT).waitScreen(4);
    }

    @Test
    public void titleLogoIsCentredOnAllNineGlyphs() {
        e = fresh().toTitle();
        int width = 0;
        for (int i = 0; i < 9; i++) width += e.game.getFrameWidth(0x11001B + e.game.altDigitOrder[i]);
        assertEquals(width >> 1, e.game.animFrame3);
    }
}
