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
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public GameMidlet midlet;
    public GameScreen game;

    /** Starts the MIDlet as the host does and waits until the canvas is shown. */
    public static Emulator start() {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "game.GameMidlet"});
        Emulator e = new Emulator();
        long end = System.currentTimeMillis() + 20000;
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
            throw new RuntimeException(ex);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the screen id is reached and, on a menu screen, until its input is live. */
    public Emulator waitScreen(int screenId) {
        long end = System.currentTimeMillis() + 20000;
        while (game.screenId != screenId || game.animSpeed != screenId
                || (screenId != 0 && game.animMode2 != 1 && game.screenTimer < 12)) {
            sleep(10);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + screenId + " not reached; at " + game.screenId + " -> " + game.animSpeed);
        }
        return this;
    }

    /** Waits until the game (screen 0) of the given mode has finished loading. */
    public Emulator waitGame(int mode) {
        long end = System.currentTimeMillis() + 20000;
        while (game.screenId != 0 || game.mode2 != mode || game.bonus2 < 100) {
            sleep(10);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("mode " + mode + " not loaded; at screen " + game.screenId + " mode " + game.mode2);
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
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
        sleep(120);
        return this;
    }

    /** The saved record (store "S0", record 1), or null. */
    public static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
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
