/*
 * Drives the game through the Emulator harness to test the home game, the mini-games, their
 * results, pausing, the endings and the high-score code. Each test starts a fresh MIDlet with no
 * saved record and walks the menus by key presses. Several tests then write canvas fields directly
 * (stage, day count, stamina, scores) to force a state quickly. They wait for a screen id and
 * check canvas fields, message texts and bytes of the saved record. The pattern
 * press-then-waitScreen keeps each key from reaching a screen before its input is live.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Home game, mini-games, results, pause, endings and the high-score code. */
public class GameJobsTest {
    /**
     * Emulator of the running test, or null when no MIDlet was started.
     */
    Emulator e;

    @After
    public void stopGame() {
        // Sets the MIDlet state to 0 and pauses, so one test's frame loop does not keep running
        // while the next test starts its own MIDlet.
        if (e != null) e.stop();
    }

    /** Waits up to the given seconds for the screen to be reached, with any input live. */
    void waitLong(int screenId, int seconds) {
        // waitScreen alone gives up after 20 seconds, so the longer wait on the bare screen id
        // comes first; mini-games can run 90 or 120 seconds before their result screen.
        e.until(() -> e.game.screenId == screenId, seconds).waitScreen(screenId);
    }

    /** From a new game's map, with the stage the locks test for, through a mini-game's first-time help. */
    Emulator playMiniGame(int stage, int mapKey, int helpPages) {
        e = fresh().toTitle().newGameToHome().homeToMap();
        // Written after the map is reached, so the entry's lock check reads this stage when SELECT
        // is pressed.
        e.game.stage = (byte) stage;
        e.press(mapKey, SELECT).waitScreen(43);
        // With helpPages 3, mapKey and SELECT reach the first page and two more SELECTs stay on
        // screen 43; the final SELECT below leaves help unchecked, so callers follow it with
        // waitGame.
        for (int i = 1; i < helpPages; i++) e.press(SELECT).waitScreen(43);
        return e.press(SELECT);
    }

    @Test
    public void homeActionUsesAnItemAndFillsTheGauge() {
        e = fresh().toTitle().newGameToHome().press(LEFT, SELECT);
        // Item use is tried only once the canvas shows direction 1 and no sequence is playing
        // (-1).
        GameScreen g = e.until(() -> e.game.direction == 1 && e.game.sequence == -1).game;
        int counter = g.counter;
        e.hold(SELECT, 150);
        assertEquals(1, g.item1Count);
        // One SELECT uses one item and raises the counter by more than 40.
        assertTrue(g.counter > counter + 40);
        e.press(RIGHT).until(() -> g.sequence == -1).hold(SELECT, 150);
        assertEquals(0, e.game.item2Count);
    }

    @Test
    public void homeStageUpShowsTheNextGoalAndSavesTheStage() throws Exception {
        e = fresh().toTitle().newGameToHome();
        // Day count 61 brings the stage-up screen 38 within 10 seconds; byte 88 of the record then
        // holds stage 1.
        e.game.dayCount = 61;
        waitLong(38, 10);
        e.press(SELECT).waitScreen(39);
        assertEquals("240", e.game.messages[0].toString());
        e.press(SELECT).waitGame(6);
        assertEquals(1, record()[88]);
    }

    @Test
    public void catchGameCostsStaminaForBadRowsAndEndsAtZero() throws Exception {
        playMiniGame(0, RIGHT, 2).waitGame(4);
        // Entering the catch game (mode 4) sets bit 4 of record byte 19.
        assertTrue((record()[19] & 1 << 4) != 0);
        waitLong(26, 90);
        assertTrue(e.game.stamina <= 0);
        // Integer division and multiplication by 10 return the same value only for a multiple of
        // 10: 130 stays 130, 135 would become 130.
        assertEquals(e.game.candidateA, e.game.candidateA / 10 * 10);
    }

    @Test
    public void tappingGameScoresAHitOnceAndEndsOnMisses() {
        playMiniGame(1, LEFT, 2).waitGame(5);
        // Holes 0 to 5 are hit by these keys in order.
        int[] keys = {'1', '3', RIGHT, LEFT, '7', '9'};
        long end = System.currentTimeMillis() + 30000;
        int hole = -1;
        while (hole < 0 && System.currentTimeMillis() < end) {
            for (int h = 0; h < 6; h++) {
                // Four entries per hole, with the kind at offset 2: hole 3 reads index 14 and is
                // hit with LEFT.
                int kind = e.game.bulletPos[(h << 2) + 2];
                if (kind == 0 || kind == 1) hole = h;
            }
            sleep(20);
        }
        assertTrue(hole >= 0);
        int score = e.game.savedState;
        e.press(keys[hole], keys[hole]);
        // The second press of the same key adds nothing, so a hit scores 10 once.
        assertEquals(score + 10, e.game.savedState);
        waitLong(26, 90);
        assertEquals(e.game.savedState, e.game.candidateB);
    }

    @Test
    public void runGameScoresTheDistance() {
        // The first frame on the ground after the fall at the start is marked as a landing.
        assertEquals(1, playMiniGame(2, UP, 3).until(() -> e.game.jumpState != 0).game.jumpState);
        waitLong(26, 120);
        assertTrue(e.game.candidateC > 0);
    }

    @Test
    public void lockedAndTiredEntriesRefuseTheGame() {
        // LEFT then SELECT on the map reaches a locked entry, screen 28, showing "120".
        e = fresh().toTitle().newGameToHome().homeToMap().press(LEFT, SELECT).waitScreen(28);
        assertEquals("120", e.game.messages[0].toString());
        e.press(SELECT).waitScreen(8);
        e.game.stamina = 0;
        // With stamina 0 the entry shows screen 42 instead of starting the game.
        e.press(RIGHT, RIGHT, SELECT).waitScreen(42).press(SELECT).waitScreen(8);
    }

    @Test
    public void resultsRecordRewardsAndRetry() throws Exception {
        playMiniGame(0, RIGHT, 2).waitGame(4);
        e.game.item1Count = 98;
        e.game.candidateA = 1000;
        e.game.stamina = 0;
        waitLong(26, 10);
        e.press(SELECT).waitScreen(27).press(SELECT).waitScreen(20).press(SELECT).waitScreen(40);
        // The score 1000 lands as a little-endian int at record offset 59.
        assertEquals(1000, intAt(record(), 59));
        e.press(SELECT).waitScreen(41).press(SELECT).waitGame(4);
        // Retry from screen 41 restarts mode 4 with label index 1 and stamina back at its start
        // value.
        assertEquals(1, e.game.labelIndex);
        assertEquals(e.game.startStamina, e.game.stamina);
        e.game.candidateA = 1000;
        e.game.stamina = 0;
        waitLong(26, 10);
        e.press(SELECT).waitScreen(40).press(SELECT).waitScreen(41).press(SOFT2).waitScreen(8);
        // Starting at 98, two results leave 99 items, also saved at offset 51.
        assertEquals(99, e.game.item1Count);
        assertEquals(99, intAt(record(), 51));
    }

    @Test
    public void pauseResumesQuitsAndExitReturnsToTheGame() {
        playMiniGame(0, RIGHT, 2).waitGame(4);
        // On pause screen 24, SELECT resumes, DOWN DOWN SELECT opens screen 10 whose SOFT2
        // returns, and UP SELECT quits to the map.
        e.press(SOFT2).waitScreen(24).press(SELECT).waitGame(4);
        e.press(SOFT2).waitScreen(24).press(DOWN, DOWN, SELECT).waitScreen(10).press(SOFT2).waitGame(4);
        e.press(SOFT2).waitScreen(24).press(UP, SELECT).waitScreen(8);
        e.press(LEFT, SELECT).waitGame(6).press(SOFT2).waitScreen(33).press(SOFT2).waitGame(6);
        // Showing another Displayable hides the canvas; showing it again lands on screen 33.
        e.midlet.display.setCurrent(new Form("away"));
        sleep(500);
        assertTrue(e.game.hidden);
        e.midlet.display.setCurrent(e.game);
        waitLong(33, 20);
    }

    @Test
    public void timeUpEndingShowsTheScoreAndTheHighScoreCode() throws Exception {
        e = fresh().toTitle().newGameToHome();
        e.game.stage = 2;
        e.game.codeThreshold = 0;
        e.game.dayCount = 301;
        waitLong(30, 60);
        e.press(SELECT).waitScreen(31);
        // Score is (12 - bonus) * 128 + (128 - energy) * 3; bonus 2 and energy 28 give 1280 + 300
        // = 1580.
        assertEquals(String.valueOf((12 - e.game.bonus) * 128 + (128 - e.game.energy) * 3), e.game.messages[0].toString());
        e.game.energy = 0;
        e.press(SELECT).waitScreen(32);
        assertEquals(e.game.getMessage(65558).toString(), e.game.messages[2].toString());
        e.press(SELECT).waitScreen(20).press(SELECT).waitScreen(21);
        // '2' gives A, RIGHT moves on, and '2' twice gives B.
        e.press('2', RIGHT, '2', '2', SELECT).waitScreen(22);
        assertEquals("AB", new String(e.game.nameBuf));
        assertEquals(e.game.buildCode(e.game.nameBuf, e.game.grandTotal, 64011786).toString(), e.game.messages[1].toString());
        assertEquals(1, record()[99]);
        e.press(SELECT).waitScreen(1);
        assertEquals(1, record()[100]);
    }

    @Test
    public void starvationEndingRestartsTheGame() throws Exception {
        e = fresh().toTitle().newGameToHome();
        // A day count of -30 leads to starvation screen 36; after screen 37 the game restarts at
        // screen 1 with record byte 100 set to 1.
        e.game.dayCount = -30;
        waitLong(36, 60);
        e.press(SELECT).waitScreen(37).press(SELECT).waitScreen(1);
        assertEquals(1, record()[100]);
    }
}
