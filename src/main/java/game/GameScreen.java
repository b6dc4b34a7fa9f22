package game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: runs the frame loop, plays MIDI sound scripts and reads packed resources.

public class GameScreen extends GameCanvas implements Runnable {

    // --- Frame timing
    public long frameDelay;
    public long frameStartTime;
    public boolean flag1 = false;
    public long frameElapsed = 0L;

    // --- Text
    public int hasText = 0;
    public StringBuffer messageText = null;
    public StringBuffer text = null;

    public int value1 = 0;
    public Graphics graphics1;
    public Graphics graphics2;
    public int value2 = 0;
    public int value3 = 0;
    public int value4 = 1;

    // --- Sound scripts
    public byte currentScript;
    public byte byte1 = 0;
    public byte cursorState;
    // per script: 16-bit little-endian offset, then sample count and sample indices
    public byte[] data;
    public byte byte2;
    public byte[] bytes1;
    public StringBuffer[] textBuffers1;
    // per sample: skip offset and length inside resource "S0"
    public short[] labelWidths;
    public int loadedSamples = 0;
    public Player[] players;
    public int currentPlayer;
    public int cursor = 0;

    public static Font font;
    public static int staticValue1;
    public static StringBuffer[] staticTexts;
    public static int staticValue2;
    public static int staticValue3;
    public static int staticValue4;
    public int value5;
    public int value6;
    public int value7;
    public int value8;
    public int[] ints1;
    public int[] ints2;
    public int value9;
    public int value10;
    public int value11;
    public int value12;
    public int value13;
    public int value14;
    public int[] ints3;
    public GameData gameData;
    public int value15;
    public int value16;
    public int value17;
    public int value18;
    public int value19;
    public int value20;
    public int value21;
    public int value22;
    public int value23;
    public int value24;
    public int value25;
    public byte[] bytes2;
    public byte[] bytes3;
    public byte[] bytes4;
    public int value26;
    public int value27;
    public Image image1;
    public Graphics graphics3;
    public Image image2;
    public StringBuffer textBuffer1 = null;
    public StringBuffer textBuffer2 = null;
    public int value28 = 80;
    public byte byte3;
    public byte byte4;
    public byte byte5 = 0;
    public byte byte6;
    public int value29;
    public int value30;
    public int value31;
    public int value32;
    public int value33;
    public int value34;
    public int value35;
    public int value36;
    public int value37;
    public int value38;
    public int value39;
    public int value40;
    public int value41;
    public int value42;
    public int value43;
    public int value44;
    public int[] ints4;
    public byte[] bytes5;
    public byte[] bytes6;
    public byte[] bytes7;
    public byte[] bytes8;
    public byte[] bytes9;
    public byte[] bytes10;
    public short[] shorts1;
    public short[] shorts2;
    public int value45;
    public int value46;
    public int value47;
    public byte byte7;
    public byte byte8;
    public byte byte9;
    public int value48;
    public int value49;
    public int value50;
    public byte byte10;
    public byte byte11;
    public int value51;
    public int value52;
    public int value53;
    public byte byte12 = 0;
    public int value54;
    public int value55;
    public int value56;
    public byte byte13;
    public int value57;
    public byte byte14;
    public byte byte15;
    public byte byte16;
    public byte byte17;
    public int value58;
    public byte byte18;
    public byte byte19;
    public byte byte20;
    public byte byte21;
    public byte byte22;
    public byte byte23;
    public int value59;
    public byte byte24;
    public byte byte25;
    public byte byte26;
    public byte byte27;
    public byte byte28;
    public byte byte29;
    public byte byte30;
    public int value60;
    public int value61;
    public int value62;
    public byte byte31;
    public byte byte32;
    public byte byte33;
    public short short1;
    public byte byte34;
    public byte byte35;
    public short[] shorts3;
    public byte byte36;
    public byte[] bytes11;
    public byte[] bytes12;
    public byte[] bytes13;
    public int[] ints5;
    public int[] ints6;
    public byte[] bytes14;
    public byte[] bytes15;
    public int[] ints7;
    public int value63;
    public int value64;
    public byte byte37;
    public byte byte38;
    public int value65;
    public byte byte39;
    public byte byte40;
    public short short2;
    public int value66;
    public byte byte41;
    public byte byte42;
    public byte byte43;
    public byte byte44;
    public int[] ints8;
    public byte byte45;
    public byte byte46;
    public byte byte47;
    public byte byte48;
    public byte byte49;
    public byte byte50;
    public int value67;
    public byte byte51;
    public byte byte52;
    public byte byte53;
    public byte byte54;
    public byte[] bytes16;
    public byte byte55;
    public byte byte56;
    public byte byte57;
    public byte byte58;
    public byte byte59;
    public byte byte60;
    public byte byte61;
    public byte byte62;
    public byte byte63;
    public byte byte64;
    public int value68;
    public byte byte65;
    public byte[] bytes17 = {7, 10, 1, 5, 10, 9, 8, 0, 9, 2};
    public byte[] bytes18 = {3, 12, 9, 9, 13, 11, 6, 4, 14};
    public short short3;
    public int value69;
    public byte byte66;
    public byte byte67;
    public byte byte68;
    public byte byte69;
    public byte byte70;
    public byte byte71;
    public byte byte72;
    public byte byte73;
    public byte byte74;
    public byte byte75;
    public byte byte76;
    public byte byte77;
    public byte byte78;
    public byte byte79;
    public int value70;
    public byte byte80;
    public int[] ints9;
    public int value71;
    public short short4;
    public short short5;
    public int value72;
    public int value73;
    public int value74;
    public int value75;
    public int value76;
    public int value77;
    public int value78;
    public int value79;
    public int value80;
    public int value81;
    public int value82;
    public int value83;
    public int value84;
    public int value85;
    public int value86;
    public int value87;
    public int value88;
    public int value89;
    public int value90;
    public int value91;
    public int value92;
    public int value93;
    public int value94;
    public int value95;
    public int value96;
    public int value97;
    public int value98;
    public int value99;
    public int value100;
    public byte[] bytes19;
    public short[] shorts4;
    public short[] shorts5;
    public byte[] bytes20;
    public short[] shorts6;
    public short[] shorts7;
    public byte[] bytes21;
    public byte[] bytes22;
    public short[] shorts8;
    public short[] shorts9;
    public short[] shorts10;
    public short[] shorts11;
    public short[] shorts12;
    public short[] shorts13;
    public short[] shorts14;
    public short[] shorts15;
    public int[] ints10;
    public int[] ints11;
    public byte[] bytes23;
    public Image image3;
    public Image image4;
    public Image image5;
    public Image image6;
    public int value101 = 0;
    public int value102 = 64;
    public int value103 = 150;
    public int[] ints12;
    public int[] ints13;
    public int[] ints14;
    public byte byte81 = 1;
    public byte byte82;
    public byte byte83 = 0;
    public int value104 = 0;
    public int value105 = 0;
    public int value106 = 0;
    public int value107 = 0;
    public int value108 = 0;
    public boolean flag2 = false;
    public byte byte84 = 0;
    public long time1;
    public boolean flag3;
    public byte byte85 = 0;
    public byte byte86 = 0;
    public byte byte87 = 0;
    public byte byte88 = 0;
    public byte byte89 = 0;
    public byte byte90 = 0;
    public byte[] nextStateTable = {7, 2, 0, 0, 4, 4, 2, 3, 0, 6, 3, 1, 8, 5, 1, 2, 1, 1, 6, 5, 3, 8, 4, 6, 2, 7, 5, 4, 6, 0, 8, 8,
            5, 3, 7, 7};
    public int value109 = 0;
    public int value110 = 1;
    public int[] ints15;
    public int value111;
    public int value112;
    public int value113 = 1;
    public int value114 = 0;
    public int value115 = 1;
    public int value116;
    public int value117 = 1;
    public int value118 = 0;
    public int value119 = 0;
    public int value120 = 0;
    public int value121 = 0;
    public int value122 = 0;
    public int value123 = 0;
    public int value124 = 0;
    public int[] ints16;
    public int value125 = 1;
    public int value126 = 1;
    public int value127 = 0;
    public int value128 = 0;
    public int[] ints17;
    public int[] ints18;
    public int[] ints19;
    public int[] ints20;
    public int value129 = 0;
    public Image[] images1;
    public int value130;
    public int value131 = 0;
    public int value132;
    public int value133;
    public int value134;
    public int[] ints21;
    public StringBuffer textBuffer3;
    public int value135;
    public int value136;
    public byte[] bytes24;
    public int value137 = 1;
    public int value138 = 1;
    public char[] chars1;
    public char[] chars2;
    public int value139;
    public int value140;
    public int value141;
    public int value142;
    public int value143;
    public int value144;
    public int value145;
    public int value146;
    public int value147;
    public int value148;
    public int value149;
    public int value150;
    public int value151;
    public int value152;
    public int value153;
    public int value154;
    public int value155;
    public int value156 = 4000;
    public byte byte91;
    public byte byte92;
    public byte byte93;
    public byte byte94;
    public byte byte95;
    public byte byte96;
    public byte byte97;
    public byte byte98;
    public byte byte99;
    public byte byte100;
    public byte byte101;
    public byte byte102;
    public byte byte103;
    public byte byte104;
    public int value157;
    public int value158;
    public int value159;
    public byte[] bytes25;
    public short[][] shortGrid1;
    public short[][] shortGrid2;
    public short[][] shortGrid3;
    public short[][] shortGrid4;
    public short[][] shortGrid5;
    public short[][] shortGrid6;
    public Image[] images2;
    public int value160;
    public int value161;
    public int value162;
    public int value163;
    public int value164 = 0;
    public byte byte105;
    public byte[] bytes26;
    public StringBuffer[][] textGrid;
    public int value165 = 0;
    public int[][] intGrid;
    public KL app;
    public boolean flag4 = false;
    public boolean flag5 = false;
    public int value166 = 0;

    // -------------------------------------------------------------------------
    // run
    // -------------------------------------------------------------------------

    public void run() {
        // The frame loop exits once app.state becomes 0; the players are then stopped before the
        // MIDlet is destroyed, so no sound keeps playing after exit.
        final Thread currentThread = Thread.currentThread();
        int n = 0;
        this.removeCommand(null);
        this.setFullScreenMode(true);
        final Graphics graphics = this.getGraphics();
        while (this.app.state != 0) {
            // While the canvas is hidden no frame is drawn and the timing fields keep their last
            // values; the loop only yields.
            if (this.isShown()) {
                this.frameStartTime = System.currentTimeMillis();
                this.renderFrame(graphics);
                this.flushGraphics();

                // wait until the frame has taken longer than frameDelay
                while (System.currentTimeMillis() - this.frameStartTime <= this.frameDelay) {
                    Thread.yield();
                }
                // frameElapsed covers rendering plus waiting, so it is always greater than
                // frameDelay when measured here.
                this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
            }
            Thread.yield();
        }
        this.stopAllPlayers();
        this.app.destroyApp(false);
        this.app.notifyDestroyed();
    }

    // =========================================================================
    // setText / getSampleCount / loadNextSample / setScript / unloadScript
    // =========================================================================

    public void setText(final StringBuffer sb, final StringBuffer ab) {
        this.hasText = 1;
        this.text = sb;
        this.messageText = ab;
    }

    public int getSampleCount() {
        if (this.currentScript == -1) {
            return 0;
        }
        // The two header bytes are combined without masking the low byte, so a low byte of 0x80 or
        // more turns negative and lowers the offset by 256; script offsets must keep the low byte
        // below 0x80 to be read as stored.
        final int n = this.data[this.currentScript * 2] + (this.data[this.currentScript * 2 + 1] << 8);
        return this.data[n];
    }

    /**
     * Loads one sample per call so loading can be spread across frames; returns true once every
     * sample of the current script is loaded, and always returns true when no script is set.
     */
    public boolean loadNextSample() {
        if (this.currentScript == -1) {
            return true;
        }
        final int n = this.data[this.currentScript * 2] + (this.data[this.currentScript * 2 + 1] << 8);
        // loadedSamples indexes the script's sample list, which starts one byte after the count
        // byte.
        final byte n2 = this.data[n + 1 + this.loadedSamples];
        try {
            // Each sample gets a fresh stream over "S0" and skips to its offset; a failure
            // anywhere leaves loadedSamples unchanged, so the same sample is tried again on the
            // next call.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
            resourceAsStream.skip(this.labelWidths[n2 * 2]);
            this.createPlayer(n2, resourceAsStream, this.labelWidths[1 + n2 * 2]);
            ++this.loadedSamples;
        } catch (Exception ex) {}
        return this.loadedSamples == this.getSampleCount();
    }

    /**
     * Loads every sample of a script in one call. Requests equal to the current script, or at or
     * above cursorState, are ignored.
     */
    public void setScript(final int currentScript) {
        if (this.currentScript == currentScript) {
            return;
        }
        if (currentScript >= this.cursorState) {
            return;
        }
        if (this.currentScript != -1) {
            // The previous script's players are closed first, so at most one script's samples stay
            // allocated.
            this.unloadScript(false);
        }
        int n = this.data[currentScript * 2] + (this.data[currentScript * 2 + 1] << 8);
        try {
            for (int j = this.data[n++]; j > 0; --j) {
                final byte n3 = this.data[n++];
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
                resourceAsStream.skip(this.labelWidths[n3 * 2]);
                this.createPlayer(n3, resourceAsStream, this.labelWidths[1 + n3 * 2]);
            }
        } catch (Exception ex) {}
        this.currentScript = (byte) currentScript;
    }

    /**
     * With b false the script is forgotten; with b true currentScript stays set and loadedSamples
     * drops to 0, so loadNextSample can reload the same script step by step.
     */
    public void unloadScript(final boolean b) {
        if (this.currentScript == -1) {
            return;
        }
        // Muting before stopping avoids a burst of sound; the indices passed to setVolume and
        // stopPlayer are ignored, both act on currentPlayer, so the second call of each pair does
        // nothing.
        this.setVolume(0, 0);
        this.setVolume(1, 0);
        this.stopPlayer(0);
        this.stopPlayer(1);
        int i = this.data[this.currentScript * 2] + (this.data[this.currentScript * 2 + 1] << 8);
        int n = this.data[i++];
        while (n != 0) {
            this.closePlayer(this.data[i++]);
            --n;
        }
        if (!b) {
            this.currentScript = -1;
        } else {
            this.loadedSamples = 0;
        }
    }

    // =========================================================================
    // initPlayers / createPlayer / playSound / setVolume / closePlayer
    // =========================================================================

    public void initPlayers(final int n, final int n2) {
        if (n2 <= 0) {
            return;
        }
        // The first argument is unused; cursor holds the slot count and is the bound playSound
        // checks.
        this.players = new Player[n2];
        this.cursor = n2;
        this.currentPlayer = -1;
        for (int i = 0; i < this.cursor; ++i) {
            this.players[i] = null;
        }
    }

    /**
     * Blocks until the player reaches PREFETCHED (300); a slot that already holds a player is left
     * as it is, and the stream and length arguments are then unused.
     */
    public void createPlayer(final int n, final InputStream inputStream, final int n2) throws Exception {
        if (this.players[n] != null) {
            return;
        }
        this.players[n] = Manager.createPlayer(inputStream, "audio/midi");
        this.players[n].prefetch();
        while (this.players[n].getState() != 300) {
            Thread.currentThread();
            Thread.yield();
        }
    }

    /**
     * A volume step of 0 means silence and nothing is started; the level passed on is n3 * 30, so
     * step 3 gives level 90 and steps above 3 go over the usual 0 to 100 level range.
     */
    public void playSound(final int n, final int n2, final int n3, final int n4) {
        if (this.players == null) {
            return;
        }
        if (n3 == 0) {
            return;
        }
        // The check allows n equal to cursor, which is one past the last slot; that index throws
        // from the array access.
        if (n > this.cursor) {
            return;
        }
        if (this.players[n] == null) {
            return;
        }
        try {
            // Only one sound plays at a time: the previous one is stopped before the new one
            // starts.
            this.stopPlayer(this.currentPlayer);
            this.players[n].setMediaTime(0L);
            this.players[n].setLoopCount(n4);
            this.players[n].start();
            // Waits for STARTED (400) before recording the player as current, so setVolume acts on
            // the player that is actually running.
            while (this.players[n].getState() != 400) {
                Thread.currentThread();
                Thread.yield();
            }
            this.currentPlayer = n;
            this.setVolume(n2, n3 * 30);
        } catch (Exception ex) {
            this.currentPlayer = -1;
        }
    }

    public void setVolume(final int n, final int n2) {
        if (this.currentPlayer == -1) {
            return;
        }
        if (this.players == null) {
            return;
        }
        if (this.players[this.currentPlayer] == null) {
            return;
        }
        try {
            final VolumeControl volumeControl = (VolumeControl) this.players[this.currentPlayer].getControl("VolumeControl");
            // Level 0 also mutes, since some devices still emit sound at level 0.
            if (n2 == 0) {
                volumeControl.setMute(true);
            } else {
                volumeControl.setMute(false);
            }
            volumeControl.setLevel(n2);
        } catch (Exception ex) {}
    }

    /**
     * Walks the player down STARTED, PREFETCHED, REALIZED to CLOSED (0), waiting at each step; the
     * slot is cleared only if every step succeeds.
     */
    public void closePlayer(final int n) {
        if (this.players == null) {
            return;
        }
        try {
            if (this.players[n] == null) {
                return;
            }
            if (this.players[n].getState() == 400) {
                this.players[n].stop();
                while (this.players[n].getState() != 300) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
            if (this.players[n].getState() == 300) {
                this.players[n].deallocate();
                while (this.players[n].getState() != 200) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
            if (this.players[n].getState() == 200) {
                this.players[n].close();
                while (this.players[n].getState() != 0) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
            this.players[n] = null;
        } catch (Exception ex) {}
    }

    /**
     * Returns 100 (UNREALIZED) when nothing is current, and maps REALIZED and PREFETCHED to 0, so
     * callers see a loaded player that is not playing the same as none at all. The argument is
     * unused.
     */
    public int getPlayerState(final int n) {
        if (this.currentPlayer == -1) {
            return 100;
        }
        if (this.players == null) {
            return 100;
        }
        try {
            if (this.players[this.currentPlayer] == null) {
                return 0;
            }
            final int state = this.players[this.currentPlayer].getState();
            if (state == 200) {
                return 0;
            }
            if (state != 300) {
                return state;
            }
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * The argument is ignored; the current player is stopped and currentPlayer is cleared even if
     * stopping throws.
     */
    public void stopPlayer(final int n) {
        if (this.currentPlayer == -1) {
            return;
        }
        if (this.players == null) {
            return;
        }
        try {
            if (this.players[this.currentPlayer] != null && this.players[this.currentPlayer].getState() == 400) {
                this.players[this.currentPlayer].stop();
                while (this.players[this.currentPlayer].getState() != 300) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (Exception ex) {}
        this.currentPlayer = -1;
    }

    public void stopAllPlayers() {
        this.setVolume(0, 0);
        this.setVolume(1, 0);
        this.stopPlayer(0);
        this.stopPlayer(1);
    }

    // =========================================================================
    // Static utilities
    // =========================================================================

    public static int unsignedByte(final byte b) {
        // Gives the byte's value in 0 to 255; -1 becomes 255.
        return (b + 256) & 0xFF;
    }

    /**
     * Little-endian: bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513. The top byte keeps its
     * sign, which matches the sign bit of an int.
     */
    public static int readIntLE(final byte[] array, final int n) {
        int n5;
        int n3;
        final int n2 = (n5 = ((n3 = array[n]) < 0) ? (n3 + 256) : n3);
        int n6;
        final int n4 = ((n6 = array[n + 1]) < 0) ? (n6 + 256) : n6;
        final int n7 = n5 | (n4 << 8);
        int n9;
        final int n8 = ((n9 = array[n + 2]) < 0) ? (n9 + 256) : n9;
        return n7 | (n8 << 16) | (array[n + 3] << 24);
    }

    public static int writeIntLE(final int n, final byte[] array, int n2) {
        array[n2++] = (byte) (n & 0xFF);
        array[n2++] = (byte) ((n >> 8) & 0xFF);
        array[n2++] = (byte) ((n >> 16) & 0xFF);
        array[n2++] = (byte) ((n >> 24) & 0xFF);
        return n2;
    }

    public InputStream getResourceStream(final String s) {
        return this.getClass().getResourceAsStream(s);
    }

    public static int readUnsignedByte(final InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    public static byte readByte(final InputStream inputStream) {
        try {
            return (byte) inputStream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Little-endian 16-bit read. At end of stream read() returns -1, which sets all bits, so a
     * truncated stream yields -1, not an exception.
     */
    public static short readShort(final InputStream inputStream) {
        short n = 0;
        try {
            n = (short) inputStream.read();
            n |= (short) (inputStream.read() << 8);
        } catch (Exception ex) {}
        return n;
    }

    /**
     * Little-endian 32-bit read; as in readShort, a -1 from the end of stream ORs all bits to 1.
     */
    public static int readInt(final InputStream inputStream) {
        int n = 0;
        try {
            n = inputStream.read();
            n |= (inputStream.read() << 8);
            n |= (inputStream.read() << 16);
            n |= (inputStream.read() << 24);
        } catch (Exception ex) {}
        return n;
    }

    public static void readBytes(final InputStream inputStream, final byte[] array, final int n, final int n2) {
        try {
            for (int i = 0, n3 = n; i < n2; ++i) {
                array[n3++] = readByte(inputStream);
            }
        } catch (Exception ex) {}
    }

    public static void readShorts(final InputStream inputStream, final short[] array, final int n, final int n2) {
        try {
            for (int i = 0, n3 = n; i < n2; ++i) {
                array[n3++] = readShort(inputStream);
            }
        } catch (Exception ex) {}
    }

    public static void readInts(final InputStream inputStream, final int[] array, final int n, final int n2) {
        try {
            for (int i = 0, n3 = n; i < n2; ++i) {
                array[n3++] = readInt(inputStream);
            }
        } catch (Exception ex) {}
    }

    public static int skipBytes(final InputStream inputStream, final int n) {
        try {
            return (int) inputStream.skip(n);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static void closeStream(final InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Slot n is stored as record n + 1 because RMS record ids start at 1. Empty records are added
     * until that id exists, so saving to slot 3 in a new store creates ids 1 to 4. Returns the
     * bytes written, or -1 if the store lacks space.
     */
    public static int saveRecord(final String s, final int n, final int n2, final byte[] record) {
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);

            for (int numRecords = open.getNumRecords(), i = numRecords; i < n + 1; ++i) {
                open.addRecord(null, 0, 0);
            }
            if (open.getSizeAvailable() + open.getRecordSize(n + 1) < n2) {
                open.closeRecordStore();
                return -1;
            }
            open.setRecord(n + 1, record, 0, n2);
            open.closeRecordStore();
            return n2;
        } catch (RecordStoreException ex) {
            return -1;
        }
    }

    /**
     * Returns null when the store does not exist or slot n was never created. The early return
     * leaves the store open.
     */
    public static byte[] loadRecord(final String s, final int n) {
        byte[] record;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, false);
            if (open.getNumRecords() < n + 1) {
                return null;
            }
            record = open.getRecord(n + 1);
            open.closeRecordStore();
        } catch (RecordStoreException ex) {
            record = null;
        }
        return record;
    }

    /**
     * Draws s three times, at dy -1 and +1 in black and at dy 0 in the light color last, so the
     * text gets a dark outline above and below it.
     */
    public static void drawOutlinedString(final String s, final Graphics graphics, final int n, final int n2, final int n3) {
        int n4 = -1;
        while (n4 < 2) {
            if (n4 == 1) {
                graphics.setColor(14471073);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(s, n, n2 + n4, n3);
            ++n4;
        }
    }
}
