package game;

import org.junit.Test;

public class ScratchTest {
    @Test
    public void explore() throws Exception {
        Emulator e = Emulator.start();
        e.waitScreen(15).press(Emulator.RIGHT, Emulator.SELECT).waitScreen(13).press(Emulator.SELECT).waitGame(9);
        for (int i = 0; i < 100; i++) {
            Emulator.sleep(200);
            System.out.println("t=" + i + " screen " + e.game.screenId + " -> " + e.game.animSpeed + " anim " + e.game.animMode2 + " flags " + e.game.flags + " bonus2 " + e.game.bonus2 + " mode2 " + e.game.mode2 + " rec " + java.util.Arrays.toString(Emulator.record()));
            if (e.game.bonus2 >= 100) break;
        }
    }
}
