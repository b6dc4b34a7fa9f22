package game;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts GameMidlet in MicroEmulator (headless, record stores in files under a
 * fresh user.home), presses keys through the emulator's display and reads the canvas fields.
 */
public class Emulator {
    /**
     * Negative codes are the arrow, select and soft keys; digit and '*' keys are sent as their
     * character codes, as in press('*').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public GameMidlet midlet;
    public GameScreen game;

    /** Starts the MIDlet with no saved record. */
    public static Emulator fresh() {
        // With "--rms file" the record stores live as files under this directory, so removing it
        // leaves no saved record.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) {
            // Children go first, since File.delete does not remove a directory that still has
            // entries.
            for (java.io.File c : children) delete(c);
        }
        f.delete();
    }

    /** Ends the MIDlet the way exit does: the frame loop stops and the MIDlet is destroyed. */
    public void stop() {
        midlet.state = 0;
        // The wait lets the frame loop see the state change before the next test starts another
        // MIDlet.
        sleep(300);
    }

    /** Starts the MIDlet as the host does, keeping the saved record of an earlier run. */
    public static Emulator start() {
        // Kept so that a GameMidlet left over from an earlier run is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "game.GameMidlet"});
        Emulator e = new Emulator();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until a GameMidlet other than the earlier one is
        // current.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) || MIDletBridge.getCurrentMIDlet() == before) {
            sleep(20);
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
        }
        e.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        e.game = e.midlet.gameCanvas;
        return e;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Rethrown unchecked so a test stops instead of running on after a shortened wait.
            throw new RuntimeException(ex);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the screen id is reached and, on a menu screen, until its input is live. */
    public Emulator waitScreen(int screenId) {
        long end = System.currentTimeMillis() + 20000;
        // Checked twice, a frame apart: a screen set from the game keeps the game's timer until
        // its first menu frame.
        for (int seen = 0; seen < 2; seen = screenLive(screenId) ? seen + 1 : 0) {
            sleep(60);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + screenId + " not reached; at " + game.screenId + " -> " + game.targetScreen
                        + " loadFlags " + game.loadFlags + " timer " + game.screenTimer + " shown " + game.isShown());
        }
        return this;
    }

    /**
     * Screen 0 is the game and needs no menu check; other screens count as live in transition
     * phase 1 or once their timer reaches 12.
     */
    boolean screenLive(int screenId) {
        return game.screenId == screenId && game.targetScreen == screenId
                && (screenId == 0 || game.transitionPhase == 1 || game.screenTimer >= 12);
    }

    /** Waits until the game (screen 0) of the given mode has finished loading. */
    public Emulator waitGame(int mode) {
        long end = System.currentTimeMillis() + 20000;
        while (game.screenId != 0 || game.gameMode != mode || game.loadStep < 100) {
            sleep(10);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("mode " + mode + " not loaded; at screen " + game.screenId + " mode " + game.gameMode);
        }
        // loadStep at 100 marks the load as done; the extra half second passes before the first
        // key is sent.
        sleep(500);
        return this;
    }

    /** Start-up to the title: language and sound keep their defaults (select on both). */
    public Emulator toTitle() {
        // Screen 15 is the language choice, 13 the sound choice, and game mode 9 the title.
        return waitScreen(15).press(SELECT).waitScreen(13).press(SELECT).waitGame(9);
    }

    /** A new game from the title, accepting the first pet and the default name, up to the home game. */
    public Emulator newGameToHome() {
        // Screen 19 is name entry and 43 a help page; each key waits for its screen to be live
        // first.
        press(SELECT).waitScreen(4).press('*').waitScreen(6).press('*').waitScreen(7).press(SELECT);
        waitScreen(19).press(SELECT).waitScreen(34).press(SELECT).waitScreen(34).press(SELECT);
        return waitScreen(39).press(SELECT).waitScreen(43).press(SELECT).waitScreen(43).press(SELECT).waitGame(6);
    }

    /** From the home game, where the icon bar starts on "save and leave", to the map. */
    public Emulator homeToMap() {
        return press(SELECT).waitScreen(8);
    }

    /** Waits up to 20 seconds for a condition on the game's state. */
    public Emulator until(java.util.function.BooleanSupplier condition) {
        return until(condition, 20);
    }

    public Emulator until(java.util.function.BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            sleep(20);
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
        }
        return this;
    }

    /** Presses and releases each key, holding it long enough for a game frame to see it. */
    public Emulator press(int... keys) {
        for (int k : keys) {
            hold(k, 150);
        }
        return this;
    }

    public Emulator hold(int key, long ms) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        // The pause after release keeps two presses of the same key apart, which multi-tap entry
        // relies on.
        sleep(120);
        return this;
    }

    /** The saved record (store "S0", record 1), or null. */
    public static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // No stores at all means nothing is saved yet; opening "S0" with create set to false would
        // throw instead.
        if (names == null) return null;
        RecordStore rs = RecordStore.openRecordStore("S0", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static int intAt(byte[] b, int off) {
        return GameScreen.readIntLE(b, off);
    }
}
