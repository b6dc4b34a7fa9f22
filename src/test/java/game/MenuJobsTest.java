/*
 * Tests the menu flow from start-up through options, new game, name entry, continue, map, status,
 * about, help, exit and saving. fresh() deletes the file record stores first; start() keeps the
 * record, so a test that restarts calls stop on the first Emulator, then start. Each test presses
 * keys, waits for screen ids, and compares canvas fields, message texts and record bytes. @After
 * stops whatever MIDlet the test left running.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Start-up, options, new game, name entry, continue, map, status, about, help, exit and saving. */
public class MenuJobsTest {
    /**
     * Set to null by a test that has already ended the MIDlet itself.
     */
    Emulator e;

    @After
    public void stopGame() {
        if (e != null) e.stop();
    }

    @Test
    public void startUpShowsTwoSplashPicturesThenTheLanguageScreen() {
        e = fresh().waitScreen(1);
        long shown = System.currentTimeMillis();
        e.waitScreen(15);
        assertEquals(7, e.game.loadFlags);
        // The two splash pictures on screen 1 keep the language screen away for at least 4000 ms,
        // and all three load flags (7) are set by then.
        assertTrue(System.currentTimeMillis() - shown >= 4000);
    }

    @Test
    public void languageWrapsAndIsStoredOnSelect() throws Exception {
        e = fresh().waitScreen(15).press(LEFT);
        // LEFT from the start value wraps to 4; three RIGHT presses from 4 give 2, so after 4 the
        // language returns to 0.
        assertEquals(4, e.game.language);
        e.press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, e.game.language);
        // Choosing a language saves nothing until SELECT, which stores it in record byte 6,
        // mirrors it in page and changes the message texts.
        assertNull(record());
        String english = e.game.getMessage(23).toString();
        e.press(SELECT).waitScreen(13);
        assertEquals(2, record()[6]);
        assertEquals(2, e.game.page);
        assertNotEquals(english, e.game.getMessage(23).toString());
    }

    @Test
    public void soundBackSwitchesItOffAndGoesToTheTitle() throws Exception {
        // SOFT2 on the sound screen 13 sets sound level 0, saved in record byte 5, and goes to the
        // title.
        e = fresh().waitScreen(15).press(SELECT).waitScreen(13).press(SOFT2).waitGame(9);
        assertEquals(0, e.game.soundLevel);
        assertEquals(0, record()[5]);
    }

    @Test
    public void titleWithoutSaveStartsANewGame() {
        e = fresh().toTitle().press(SELECT).waitScreen(4);
        // Without a save, title SELECT goes straight to screen 4 and marks a new game.
        assertEquals(1, e.game.newGame);
    }

    @Test
    public void newGameRaisesAPetAndSavesIt() throws Exception {
        e = fresh().toTitle().press(SELECT).waitScreen(4).press('*').waitScreen(6).press('*').waitScreen(7);
        // SOFT2 on screen 7 goes back to 6 and shows message 0x20003.
        e.press(SOFT2).waitScreen(6);
        assertEquals(e.game.getMessage(0x20003).toString(), e.game.messages[0].toString());
        e.press('*').waitScreen(7).press(SELECT).waitScreen(19).press(SELECT).waitScreen(34);
        e.press(SELECT).waitScreen(34).press(SELECT).waitScreen(39).press(SELECT).waitScreen(43);
        byte[] saved = record();
        // After the first help screen the record holds 0x40 at offset 19, stage 0 at byte 100, 120
        // at offset 27 and 64 at offset 43.
        assertEquals(0x40, intAt(saved, 19));
        assertEquals(0, saved[100]);
        assertEquals(120, intAt(saved, 27));
        assertEquals(64, intAt(saved, 43));
        // Bytes 90 to 96 hold the seven icon parts in order.
        for (int i = 0; i < 7; i++) assertEquals(new byte[] {e.game.iconPart0, e.game.iconPart1, e.game.iconPart2,
                e.game.iconPart3, e.game.iconPart4, e.game.iconPart5, e.game.iconPart6}[i], saved[90 + i]);
        e.press(SELECT).waitScreen(43).press(SELECT).waitGame(6);
        assertEquals(0, e.game.alpha);
    }

    @Test
    public void nameEntryTakesMultiTapCaretAndAlphabetKeys() {
        e = fresh().toTitle().press(SELECT).waitScreen(4).press('*').waitScreen(6).press('*').waitScreen(7);
        e.press(SELECT).waitScreen(19).press('2', '2', '3', UP).press(RIGHT, '0', DOWN);
        // '2' twice gives B and '3' gives C; UP and DOWN step the letter in a place.
        assertEquals("BC", e.game.input.toString().substring(0, 2));
        assertEquals('A', e.game.input.charAt(2));
        e.press(LEFT, LEFT);
        for (int i = 0; i < 8; i++) e.press('0', RIGHT);
        // '0' then RIGHT eight times leaves all eight places blank.
        assertEquals("        ", e.game.input.toString());
        e.press(SELECT);
        Emulator.sleep(500);
        // SELECT on an all-blank name stays on screen 19.
        assertEquals(19, e.game.screenId);
        e.press(LEFT, LEFT, '5', '5', '5').press(SELECT).waitScreen(34);
        assertEquals(6, e.game.nameLength);
        assertEquals("L", new String(e.game.playerName, 5, 1));
    }

    @Test
    public void continueOpensTheMapOrTheNewGameConfirm() {
        e = fresh().toTitle().newGameToHome();
        e.stop();
        // The earlier run's record makes title SELECT open continue screen 5, whose SELECT opens
        // the map in mode 6.
        e = start().toTitle().press(SELECT).waitScreen(5).press(SELECT).waitScreen(8);
        assertEquals(6, e.game.gameMode);
        e.stop();
        // DOWN SELECT on screen 5 opens new-game confirm screen 16, and SOFT2 goes back.
        e = start().toTitle().press(SELECT).waitScreen(5).press(DOWN, SELECT).waitScreen(16);
        e.press(SOFT2).waitScreen(5);
    }

    @Test
    public void mapMovesOpensEntriesAndLocksTheLaterGames() {
        e = fresh().toTitle().newGameToHome().homeToMap().press(UP);
        // The game mode follows the map cursor: UP gives 2, DOWN LEFT gives 5, RIGHT RIGHT gives
        // 4.
        assertEquals(2, e.game.gameMode);
        e.press(SELECT).waitScreen(28).press(SELECT).waitScreen(8).press(DOWN, LEFT).waitScreen(8);
        assertEquals(5, e.game.gameMode);
        e.press(SELECT).waitScreen(28).press(SELECT).waitScreen(8).press(RIGHT, RIGHT);
        assertEquals(4, e.game.gameMode);
        e.press(SOFT2).waitScreen(43);
        // SOFT2 on the map opens help with message 0x40000.
        assertEquals(0x40000, e.game.helpMessage);
        e.press(SOFT2).waitScreen(8).press(LEFT, SELECT).waitGame(6);
    }

    @Test
    public void statusShowsTheCounterThenTheHighScoreTable() {
        e = fresh().toTitle().newGameToHome().homeToMap().press(DOWN, SELECT).waitScreen(25);
        // Status screen 25 shows "60" and, in slot 4, message 65558; SELECT opens high-score
        // screen 20.
        assertEquals("60", e.game.messages[2].toString());
        assertEquals(e.game.getMessage(65558).toString(), e.game.messages[4].toString());
        e.press(SELECT).waitScreen(20).press(SOFT2).waitScreen(8);
    }

    @Test
    public void aboutShowsTheVersion() {
        e = fresh().toTitle().newGameToHome().homeToMap().press(LEFT, UP, SELECT).waitScreen(9);
        assertEquals("1.37", e.game.messages[1].toString());
        // SELECT on about screen 9 stays put; only SOFT2 returns to the map.
        e.press(SELECT);
        Emulator.sleep(300);
        assertEquals(9, e.game.screenId);
        e.press(SOFT2).waitScreen(8);
    }

    @Test
    public void helpPagesStepToTheLastAndBackToTheMap() {
        e = fresh().toTitle().newGameToHome().homeToMap().press(UP, SOFT2).waitScreen(43);
        // Help runs three pages, 0x40002 to 0x40004, and SELECT after the last returns to the map.
        assertEquals(e.game.getMessage(0x40002).toString(), e.game.messages[0].toString());
        e.press(SELECT).waitScreen(43).press(SELECT).waitScreen(43);
        assertEquals(e.game.getMessage(0x40004).toString(), e.game.messages[0].toString());
        e.press(SELECT).waitScreen(8);
    }

    @Test
    public void exitBackReturnsAndSelectEndsTheMidlet() throws Exception {
        e = fresh().toTitle().newGameToHome().homeToMap().press(DOWN, LEFT, SELECT).waitScreen(10);
        e.press(SOFT2).waitScreen(8).press(SELECT).waitScreen(10).press(SELECT);
        Emulator.sleep(500);
        assertEquals(0, e.midlet.state);
        // Already ended by SELECT on exit screen 10, so @After must not stop it again.
        e = null;
    }

    @Test
    public void progressIsReadBackOnTheNextStart() throws Exception {
        e = fresh().waitScreen(15).press(RIGHT, SELECT).waitScreen(13).press(SOFT2).waitGame(9).newGameToHome();
        e.homeToMap();
        e.stop();
        e = start().waitScreen(15);
        // RIGHT on the language screen and SOFT2 on sound are read back from the record after
        // restart.
        assertEquals(1, e.game.language);
        assertEquals(0, e.game.soundLevel);
        e.press(SELECT).waitScreen(13).press(SOFT2).waitGame(9).press(SELECT).waitScreen(5);
        assertEquals(4000, e.game.codeThreshold);
        assertEquals(0x40, e.game.helpSeen);
        assertEquals(120, e.game.timeLimit);
        assertEquals(0, e.game.newGame);
    }
}
