/*
 * Runs a full-screen MIDP game on a 176 by 208 canvas. run() calls renderFrame once per frame;
 * renderFrame first spreads the loading of sound samples, sprite sheets and text pages over
 * several frames, then either plays a mode on a scrolling tile map (screenId 0) or steps the menu
 * screen machine in renderScreen. Nearly all state lives in shared mutable fields, including
 * scratch counters such as loopIndex, menuX and caretPos that several methods reuse, so the order
 * of calls within a frame matters. Packed resources (D0 to D8, S0, SB) are read with the
 * little-endian helpers, and sprite ids and message ids both keep a table number in their high 16
 * bits and an index in the low 16. Key events are turned into bits through a 35-entry key map and
 * queued in 16-entry rings, and progress is kept in a 101-byte RMS record written by packState.
 */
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

    /**
     * playerPos keeps four x, y pairs: indexes 0 and 1 are the hero, then three actors start at 2,
     * 4 and 6. ENTITY_AMMO_2 is the x of the last pair, which initLevel fills from the object
     * whose image is -4.
     */
    private static final int ENTITY_HERO = 0;
    private static final int ENTITY_AMMO_2 = 6;
    /**
     * These are the gameMode values that start play on screen 0. The map screen (8) also sets
     * gameMode to 0, 1, 3, 7 or 8, and those open other screens instead; nextStateTable only
     * yields 0 to 8, and screen 2 sets MODE_OVERWORLD.
     */
    private static final int MODE_CITY = 2;
    private static final int MODE_DESERT = 4;
    private static final int MODE_WATER = 5;
    private static final int MODE_GARDEN = 6;
    private static final int MODE_OVERWORLD = 9;
    private static final int MODE_VIEWER = 10;


    // --- Frame timing
    public long frameDelay;
    /**
     * frameStartTime is taken just before each render. frameDelay is the busy-wait floor that
     * run() applies after it: renderFrame sets it to 0 while loading and to 100 ms once loaded,
     * and renderScreen then lowers it to 40 ms on menu screens.
     */
    public long frameStartTime;
    public boolean paused = false;
    public long elapsed = 0L;

    // --- Text
    public int hasText = 0;
    /**
     * messageText is drawn right-aligned and text left-aligned in the 16-pixel strip at y 192
     * whenever setText has raised hasText. renderFrame clears hasText after one repaint, so the
     * labels are redrawn only when changed.
     */
    public StringBuffer messageText = null;
    public StringBuffer text = null;

    /**
     * Counts frames since the current screen or stage was entered. hideNotify, showNotify and
     * screen changes reset it to 0, and it is set to -1 where the increment at the end of
     * renderFrame should make it 0. Many checks treat 0 as the first frame and use its low bits
     * for blinking and alternation.
     */
    public int screenFrame = 0;
    /**
     * Both fields point at the canvas Graphics only while renderFrame runs and are nulled at its
     * end, so every drawing method must be called from inside a frame.
     */
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    /**
     * Bits 1, 2 and 4 mark the sample, sprite-sheet and text-page loading stages as done; the
     * value 7 means loading is complete and renderFrame switches to the game.
     */
    public int loadFlags = 0;
    /**
     * Numerator of the loading bar drawn by renderFrame, with the total of slots, pages and
     * samples as denominator.
     */
    public int loadProgress = 0;
    /**
     * Volume step handed to every playSound call; 0 makes playSound do nothing. It is stored in
     * byte 5 of the save record and set by screen 13.
     */
    public int soundLevel = 1;

    // --- Sound scripts
    public byte currentScript;
    public byte byte1 = 0;
    /**
     * Number of entries in scriptData's offset table. setScript ignores script numbers at or above
     * it.
     */
    public byte scriptCount;
    // per script: 16-bit little-endian offset, then sample count and sample indices
    public byte[] scriptData;
    /**
     * Number of samples. initPlayers creates this many player slots, so a sample index is also its
     * player slot and must stay below this count.
     */
    public byte sampleCount;
    public byte[] sampleCodes;
    public StringBuffer[] labels;
    // per sample: skip offset and length inside resource "S0"
    public short[] sampleOffsets;
    /**
     * Samples of the current script already created by loadNextSample. showNotify and
     * unloadScript(true) reset it, which makes the loading stage create them again.
     */
    public int loadedSamples = 0;
    /**
     * One Player per sample index, null when not created. createPlayer fills a slot only when it
     * is empty, and closePlayer empties it.
     */
    public Player[] players;
    /**
     * Slot of the sound last started by playSound, or -1 when none. stopPlayer, setVolume and
     * getPlayerState work on the player in this slot.
     */
    public int currentPlayer;
    public int playerCount = 0;

    public static Font font;
    /**
     * Width in pixels of the widest line drawn or measured by the last drawText call.
     * buildItemImage reads it right after a measuring call to size a menu item.
     */
    public static int contentWidth;
    /**
     * Strings spliced into text by drawText for '&N' markers: '&1' reads entry 0. There are 20
     * entries; showMessage and the menu screens fill the first few before building items.
     */
    public static StringBuffer[] messages;
    /**
     * Character position where a paged drawText call (flag 4) resumes, and 0 once the text has
     * been fully shown.
     */
    public static int textOffset;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * The key ring has 16 entries: keyPressed and keyReleased write at keyQueueHead and
     * pollKeyQueue reads at keyQueueTail, both wrapping with & 0xf.
     */
    public int keyQueueTail;
    public int keyQueueHead;
    /**
     * Bitmask of mapped keys currently down, changed directly by pressKey and releaseKey from the
     * event thread. updateKeys samples it during play.
     */
    public int heldKeys;
    /**
     * Held mask rebuilt by pollKeyQueue one queued event per frame, so a press and release
     * arriving between two frames still shows as held for one frame.
     */
    public int queuedKeys;
    /**
     * Each entry ORs together the key bits pressed (or released) at that queue position;
     * pollKeyQueue clears an entry after applying it.
     */
    public int[] pressedKeyQueue;
    public int[] releasedKeyQueue;
    /**
     * currentKeys is the held mask for this frame and previousKeys the one from the last frame;
     * keyFlags is derived from both.
     */
    public int currentKeys;
    public int previousKeys;
    /**
     * Keys newly pressed this frame. Menus test single bits: 0x10 confirms, 0x80 goes back, 1 and
     * 2 step left and right, 4 and 8 step up and down.
     */
    public int keyFlags;
    public int lastKeyCode;
    public int lastKeyTime;
    /**
     * Number of consecutive presses of the same key code. editText uses it to cycle through the
     * characters of a digit key.
     */
    public int keyRepeatCount;
    /**
     * Translates keyIndex results (0 to 34) into key bits. It points at defaultMap, alternateMap
     * or textEntryKeyMap, all read from D0.
     */
    public int[] activeKeyMap;
    public LcgRandom random;
    /**
     * Top-left of the 176 by 192 view in map pixels. centerCamera and scrollCamera keep it between
     * 0 and the map size minus the view size.
     */
    public int cameraX;
    public int cameraY;
    /**
     * The tile buffer is a 12 by 13 ring of 16-pixel tiles: map tile (c, r) always lives in cell
     * (c % 12, r % 13).
     */
    public int bufferCols;
    public int bufferRows;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Map size in blocks. Each block is 4 by 4 tiles of 16 pixels, so one block covers 64 by 64
     * pixels.
     */
    public int mapCols;
    public int mapRows;
    public int mapWidth;
    public int mapHeight;
    public int mapSize;
    /**
     * Sixteen tile numbers per block, row by row, indexed by block number times 16 plus tile row
     * times 4 plus tile column.
     */
    public byte[] blockTiles;
    /**
     * One block number per map cell, mapCols cells to a row.
     */
    public byte[] mapData;
    /**
     * One attribute byte per tile number; tileAt returns its low four bits as the collision kind.
     */
    public byte[] tileAttributes;
    public int viewX;
    public int viewY;
    public Image tileBuffer;
    public Graphics tileBufferGraphics;
    /**
     * Tile source image holding 16 tiles of 16 pixels per row; drawTile locates tile n at column n
     * % 16 and row n / 16.
     */
    public Image tileSheet;
    public StringBuffer tileSheetFile = null;
    public StringBuffer mapFile = null;
    /**
     * Step marker for loadLevel: 80, 20, 40 and 60 each perform one step, and 65 leads back to 80.
     * It starts at 80 so the first call loads the tile sheet.
     */
    public int loadState = 80;
    /**
     * jumpSpeed seeds fallSpeed in initLevel; hitState is the cap handleGravity puts on fallSpeed.
     * Water mode sets both to 8.
     */
    public byte jumpSpeed;
    public byte hitState;
    public byte byte5 = 0;
    /**
     * Ground contact from handleGravity: 0 while airborne, 1 on the first grounded frame and 2 on
     * later ones.
     */
    public byte jumpState;
    public int verticalGap;
    /**
     * Nearby-list index of the object that produced the slot 3 hit, so the slot 4 test in
     * checkCollisions skips that object.
     */
    public int hitObjectIndex;
    /**
     * The player's collision box: it starts playerOffsetX pixels left of playerPos[0], spans
     * playerWidth, and reaches playerHeight pixels up from the tested y.
     */
    public int playerWidth;
    public int playerHeight;
    public int playerOffsetX;
    public int blockCol;
    public int blockRow;
    public int subCol;
    public int subRow;
    public int blockIndex;
    public int tileValue;
    public int objectType;
    public int objectDataIndex;
    /**
     * Vertical speed added to the player's y while nothing is underneath. Negative values survive
     * landing, so an upward jump is not cancelled.
     */
    public int fallSpeed;
    /**
     * Top-left of the tile found by the last tileAt call. handleGravity snaps the player's y onto
     * groundY.
     */
    public int tilePixelX;
    public int groundY;
    /**
     * Base sprite id for each of the 21 sprite slots, read from the sprite records, or -1 when
     * unset.
     */
    public int[] spawnPos;
    /**
     * Four bytes per sprite slot: frame count, start frame, current frame and flags. The flags'
     * low four bits pick the playerPos pair, 0x10 hides the slot and 0x20 clips its bottom;
     * writing -1 sets the hidden bit along with all the others.
     */
    public byte[] flagData;
    /**
     * Four bytes per slot: ticks per frame, mode (1 forward, 2 ping-pong, 3 backward, 0 stopped),
     * repeat count (-1 endless) and the current ping-pong direction (1 or 3).
     */
    public byte[] bitmapData;
    /**
     * Tick counter per slot, compared with the slot's ticks-per-frame byte in drawSpriteSlots and
     * reset on every frame step.
     */
    public byte[] slotHp;
    /**
     * The three parts of D4, in file order: 8-byte sprite setup records, 4-byte cell timing
     * records, and 2-byte sequence entries.
     */
    public byte[] spriteRecords;
    public byte[] cellRecords;
    public byte[] sequenceData;
    /**
     * Four shorts per animation id: sprite record offset, sprite bytes, cell record offset counted
     * from the start of D4, and cell bytes.
     */
    public short[] frameOffsets;
    /**
     * Two shorts per sequence: entry offset counted from the start of D4, and length in bytes.
     */
    public short[] frameTable;
    public int currentTile;
    public int animId;
    public int lastAnimId;
    /**
     * sequence is the sequence requested, or -1 for none; updateAnimation starts it when it
     * differs from playingSequence, and endedSequence names the last one that ran out.
     */
    public byte sequence;
    public byte playingSequence;
    public byte endedSequence;
    public int animOffset;
    public int animFrameCount;
    public int animFrameIndex;
    /**
     * Ticks the current sequence entry has been held, compared with the entry's second byte.
     */
    public byte frameTimer;
    public byte commandArg;
    public int mapDataSize;
    public int cellDataSize;
    public int animDataSize;
    /**
     * Pending negative script command taken from a sequence entry, or 0 for none. drawSpriteSlots
     * runs processCommand each frame while it is negative, and each command clears it when done.
     */
    public byte command = 0;
    /**
     * Index in playerPos of the x that the current command moves; its y is the next entry.
     */
    public int actorIndex;
    /**
     * Phase 0 to 3 of the bobbing motion that command argument bit 4 produces.
     */
    public int moveStep;
    public int idleTicks;
    public byte collisionFlag;
    public int resultFlag;
    public byte heroState;
    public byte heroFlags;
    /**
     * Garden stage of the action row. 0 shows the three icons, 1 shows the item row (set when
     * command -125's actor arrives), and 2 marks the moves started by enterExitState or commands
     * -124 and -108.
     */
    public byte direction;
    public byte attackFlag;
    /**
     * Frames until the next garden attack arms in updateState; it restarts at 1600 after each
     * attack starts.
     */
    public int readyDelay;
    /**
     * Attack type chosen when arming (1 or 2), then changed to 3 or 4 once the attack has started.
     */
    public byte nextMenu;
    public byte doorOpen;
    public byte attacking;
    public byte ceilingFlag;
    public byte slowTicks;
    public byte hitTicks;
    /**
     * Stamina when the level began; a retry on screen 41 restores it.
     */
    public int startStamina;
    public byte alertFlag;
    public byte labelIndex;
    public byte nearbyCount;
    public byte spriteCount;
    /**
     * Object index of the start marker (image -1) or goal marker (image -3), whichever comes later
     * in the object table; initLevel places the player and camera from it.
     */
    public byte markerIndex;
    public byte grounded;
    public byte energyFill;
    /**
     * Fuel waiting to flow into the gauge. drawScreen moves it one unit per frame on the play
     * screen.
     */
    public int counter;
    public int staminaParts;
    public int dayParts;
    public byte ammoCount2;
    public byte pickupFlag;
    public byte emptyFuelTicks;
    public short bonusScore;
    /**
     * Difficulty band 0 to 2 from the day thresholds, recomputed by checkStatus. It scales item
     * effects and some sprite frames.
     */
    public byte actionMode;
    public byte auxFlag;
    /**
     * Three lane x positions in desert mode. The city run reuses entries 0 and 1 as the two lane y
     * values after the goal, and handleCollision matches desert objects against them by x.
     */
    public short[] lanePositions;
    public byte laneIndex;
    /**
     * Per-column fall speed in pixels per frame, three per row slot, set to 8 plus rotation when
     * spawnShots fills a row.
     */
    public byte[] actorStates;
    /**
     * rowOffsets holds 12 four-byte row patterns, of which three entries are used per row; each
     * gives a column's height offset, or -1 for an empty column. rowImages holds the matching
     * patterns that choose each object's kind.
     */
    public byte[] rowOffsets;
    public byte[] rowImages;
    public int[] actorPosX;
    /**
     * Effect state per lane or target, two ints each: kind (0 none, 1 to 3) and a frame counter.
     * drawSprites plays the effects and clears them when they finish.
     */
    public int[] actorVelocity;
    /**
     * menuText lists the 11 idle sequences updateState picks from at random; attackTable lists the
     * three event sequences it starts after long calm periods.
     */
    public byte[] menuText;
    public byte[] attackTable;
    /**
     * Water mode targets, four ints each: x, y, kind and timer. Kind -1 is empty, -2 has just been
     * hit, 0 and 1 are live, and 2 is the kind that costs stamina when pressed.
     */
    public int[] bulletPos;
    public int item1Reward;
    public int item2Reward;
    public byte introShown;
    public byte attackRange;
    public int helpMessage;
    public byte helpPages;
    public byte helpPage;
    /**
     * goalX is the x of the goal marker; goalCenter, 32 pixels to its right, decides when the city
     * bullet lane is active.
     */
    public short goalX;
    public int goalCenter;
    public byte goalPending;
    /**
     * Two uses. On the map screen it records which mode to start after the help pages (nonzero
     * starts play). In the city run it blocks lane moves and charging once a kind 22 hit sets it
     * to 1.
     */
    public byte alpha;
    public byte animTick;
    public byte spawnState;
    /**
     * Ten city bullet slots, four ints each: x, frame id or -1 when empty, and state (0 pending, 1
     * hit, -1 missed).
     */
    public int[] bulletSlots;
    /**
     * Tier 1 to 3 derived from combo by updateCombo; dropTimer remembers the last tier applied so
     * each change acts once.
     */
    public byte comboTier;
    public byte dropTimer;
    /**
     * City hit streak from 0 to 12, raised by checkHit, lowered by misses, by bullets passing
     * unhit, and during the finale.
     */
    public byte combo;
    public byte hitDirection;
    public byte hitTimer;
    public byte slotFound;
    public int animFrame3;
    public byte dirKey;
    public byte controlMode;
    public byte newRow;
    public byte reloadTime;
    /**
     * One flag per desert row slot: 1 free, 0 holding three live objects.
     */
    public byte[] freeSlot;
    public byte fullFlag;
    public byte resting;
    public byte climbFrame;
    public byte bounceTimer;
    public byte chargeStep;
    public byte highlight;
    public byte animLength;
    public byte ammoMax;
    public byte animFrame;
    public byte difficulty;
    public int savedState;
    public byte cooldown;
    /**
     * Frame indexes, relative to one base sprite id, of the row drawn in MODE_OVERWORLD: ten for
     * drawnLanguage 1, nine (altDigitOrder) otherwise. centerLogo measures the same frames.
     */
    public byte[] digitOrder = {7, 10, 1, 5, 10, 9, 8, 0, 9, 2};
    public byte[] altDigitOrder = {3, 12, 9, 9, 13, 11, 6, 4, 14};
    public short introTimer;
    /**
     * Horizontal slide of the two background halves in MODE_OVERWORLD, from 0 up to 88.
     */
    public int bgOffset;
    public byte bossSpawned;
    public byte doorKey;
    public byte bonusSignal;
    public byte attackPhase;
    public byte animMode;
    public byte activeBank;
    public byte activeShots;
    public byte pendingShots;
    public byte bossFlag;
    public byte viewOffset;
    public byte delayTicks;
    public byte autoFire;
    public byte birdFlag;
    public byte jumpOffset;
    public int animPhase;
    public byte readyFlag;
    /**
     * The garden stage thresholds in days: one, two and three times timeLimit. They are compared
     * with dayCount + 60.
     */
    public int[] columnX;
    public int rotation;
    public short short4;
    public short inputFlags;
    public int floorY;
    public int spawnX;
    public int ceilY;
    public int leftBound;
    public int rightBound;
    public int gateX;
    public int gateY;
    public int scoreHundreds;
    public int fillHeight;
    public int gaugeHeight;
    public int barHeight;
    public int hitOffset;
    public int value84;
    public int firstSprite;
    public int loadedCount;
    public int flashTime;
    public int iconSelection;
    public int choice;
    public int attackWait;
    public int actionSelect;
    public int levelNumber;
    public int value93;
    /**
     * Shared scratch counters. Several methods multiply loopIndex by 4 or 8 while using it and
     * call helpers that read it in that form (adjustSpriteState).
     */
    public int loopIndex;
    public int innerIndex;
    public int index;
    public int screenX;
    public int objectY;
    public int menuX;
    public int frameCount;
    /**
     * Reveal state 0 to 8 for each of the ten point rows of animateTiles; 8 means idle.
     */
    public byte[] itemTimers;
    /**
     * Shorts read from D3. They hold map-screen cursor positions (three per entry), background
     * sprite placements, and the relative x, y points of the trails around the player.
     */
    public short[] positionTable;
    public short[] rowData;
    public short mapSizeX;
    /**
     * Eight bytes per object: 0 frame offset added when drawing, 2 low part of the image id, 3
     * flags, 5 cleared on pickup, 6 hitbox index, 7 high part of the image id. Flag 1 hides or
     * removes, 2 defers drawing, 4 excludes from the nearby list, and 8 and 0x40 make the object
     * solid to collide.
     */
    public byte[] mapTiles;
    public short[] nearbyObjects;
    /**
     * Objects with flag 2 found in view this frame; drawSprites draws them after the player and
     * slot sprites.
     */
    public short[] activeIdx;
    /**
     * Fourteen hitboxes of four signed bytes: x offset, y offset, width and height.
     */
    public byte[] hitboxes;
    /**
     * Index 0 holds the map tile kind under the player, and 3 and 4 hold the kinds of object hits
     * from collide; handleGravity clears 3 and 4 each frame.
     */
    public byte[] collisionCells;
    /**
     * objX and objY are the base positions from the level data; codes and spriteDy are per-object
     * offsets added at draw and test time, which spawnShots moves.
     */
    public short[] objX;
    public short[] objY;
    public short[] codes;
    public short[] spriteDy;
    public short[] animTable;
    public short[] rectData;
    public short[] levelTable;
    public short[] bandRect;
    /**
     * Sprite id of each object: the high part from mapTiles byte 7, the low part from byte 2. 0
     * means removed. Negative values mark special points: -1 start, -3 goal, -4 and -5 actor
     * positions.
     */
    public int[] objImage;
    /**
     * Hero and actor positions in pairs; sprite slots pick a pair through their flags.
     */
    public int[] playerPos;
    /**
     * The six target kinds water mode draws from when it spawns a target.
     */
    public byte[] mask;
    public Image background;
    public Image buttonImage;
    public Image bgImageA;
    public Image bgImageB;
    /**
     * Set to 1 when the intro bar completes; screen 42 then draws the scene behind its menu, and
     * reset() clears it.
     */
    public int endFlag = 0;
    /**
     * blockSize and cameraHeight are the camera target x and y that initLevel and updateInput set
     * and centerCamera and scrollCameraTo consume.
     */
    public int blockSize = 64;
    public int cameraHeight = 150;
    /**
     * Three key maps of 35 entries from D0. alternateMap is used during play and on screen 33,
     * textEntryKeyMap during editText, and defaultMap elsewhere.
     */
    public int[] defaultMap;
    public int[] alternateMap;
    public int[] textEntryKeyMap;
    public byte byte81 = 1;
    public byte pauseFlag;
    /**
     * Marks that the staged intro loading (loadStep 0 to 20) has run for this level; reset()
     * clears it so the next level loads again.
     */
    public byte introDone = 0;
    public int value104 = 0;
    public int value105 = 0;
    public int value106 = 0;
    public int value107 = 0;
    /**
     * Progress of level start-up on screen 0: 0 to 20 loads sheets, 19 to 79 is loadLevel's state,
     * 80, 85 and 90 run the remaining steps, and 100 is done. drawBonusBar shows it as a
     * percentage.
     */
    public int loadStep = 0;
    /**
     * Becomes true when the intro bar reaches 100; from then on screen 0 runs the game logic
     * instead of the loading steps.
     */
    public boolean finished = false;
    public byte introCount = 0;
    public long introStartTime;
    public boolean overflow;
    /**
     * 0 while drawMenu is still building item images one per frame, 1 once all are built.
     */
    public byte inputMode = 0;
    public byte language = 0;
    /**
     * Screen transition phase: 0 while items slide in, 1 while the screen takes input, 2 while
     * they slide out.
     */
    public byte transitionPhase = 0;
    /**
     * lastMode remembers the gameMode whose texts screen 8 last built, so a cursor move rebuilds
     * them.
     */
    public byte gameMode = 0;
    public byte lastMode = 0;
    public byte drawnLanguage = 0;
    /**
     * Map-screen navigation: entry gameMode*4 + d gives the entry reached by direction d (key bits
     * 4, 8, 1, 2 in that order), for entries 0 to 8.
     */
    public byte[] nextStateTable = {7, 2, 0, 0, 4, 4, 2, 3, 0, 6, 3, 1, 8, 5, 1, 2, 1, 1, 6, 5, 3, 8, 4, 6, 2, 7, 5, 4, 6, 0, 8, 8,
            5, 3, 7, 7};
    public int value109 = 0;
    /**
     * When 1, items slide up into place from 192 pixels below; renderScreen and the text entry
     * screens set it to 1.
     */
    public int layoutMode = 1;
    /**
     * Start position of each item's slide, two ints per item as in itemX.
     */
    public int[] targetY;
    /**
     * Vertical offset applied to all menu items, eased toward scrollX in the live phase and halved
     * while leaving.
     */
    public int fadeValue;
    public int scrollX;
    /**
     * screenId is the screen drawn this frame and targetScreen the one to switch to. When they
     * differ renderScreen starts the exit phase, and after it finishes screenId takes
     * targetScreen.
     */
    public int screenId = 1;
    public int redrawCount = 0;
    public int targetScreen = 1;
    public int previousScreen;
    public int value117 = 1;
    public int value118 = 0;
    public int value119 = 0;
    public int value120 = 0;
    public int value121 = 0;
    public int dirty = 0;
    /**
     * Ticks since the current screen or phase began; it times slides, blinking and editText's
     * automatic caret advance.
     */
    public int screenTimer = 0;
    /**
     * Per-screen flags from frameSequence. 2 fills the background, 0x80 and 0x100 shorten the
     * enter and leave phases, 0x200, 0x800 and 0xa00 choose the clip, and 16, 32, 64 and 128 shape
     * drawMenu.
     */
    public int drawFlags = 0;
    /**
     * One drawFlags word for each of 48 screen ids, read from D8.
     */
    public int[] frameSequence;
    /**
     * Selected menu item; it is also saved per screen in itemState when leaving, so reopening a
     * screen keeps the selection.
     */
    public int currentFrame = 1;
    public int lastFrame = 1;
    public int contentY = 0;
    public int itemCount = 0;
    /**
     * Two ints per menu item: x and y, filled by buildItemImage.
     */
    public int[] itemX;
    public int[] prevX;
    public int[] itemWidths;
    public int[] itemState;
    /**
     * Bit n set when item n can be selected; drawMenu skips items whose bit is clear.
     */
    public int enabledMask = 0;
    public Image[] itemImages;
    public int menuResult;
    public int randomChoice = 0;
    /**
     * Caret index in editText, but also a scratch counter in processCommand, loadMaskData,
     * loadSpriteData and initLevel, so those must not run while a text is being edited.
     */
    public int caretPos;
    public int prevKeyTick;
    public int lastKey;
    public int[] savedKeyMap;
    public StringBuffer input;
    public int tileOffset;
    public int objOffset;
    public int flagA;
    public int flagB;
    /**
     * The 101-byte save record: int 101 as a validity mark at 0, settings at 5 to 10, name at 11
     * to 18, stats from 19, single bytes 87 to 99, and byte 100 set to 1 when no game is saved.
     */
    public byte[] recordBuf;
    public int value137 = 1;
    public int value138 = 1;
    public char[] playerName;
    public char[] nameBuf;
    /**
     * One bit per gameMode whose help pages were shown, plus 0x40 for the garden help.
     */
    public int helpSeen;
    /**
     * Day counter shown as dayCount + 60 and compared with columnX in that form; it can drop as
     * low as -30.
     */
    public int dayCount;
    public int timeLimit;
    /**
     * Counts 9000-frame periods since start-up (renderFrame), saved with the game and used in the
     * end bonus.
     */
    public int bonus;
    public int frameTicks;
    public int fuel;
    public int stamina;
    public int energy;
    public int item1Count;
    public int item2Count;
    /**
     * Best scores of desert, water and city runs; screen 26 replaces one when this run's candidate
     * beats it.
     */
    public int bestA;
    public int bestB;
    public int bestC;
    /**
     * This run's scores for the three modes, which screen 26 compares with the bests.
     */
    public int candidateA;
    public int candidateB;
    public int candidateC;
    public int recordFlagX;
    /**
     * Total the final score must reach for a code to be issued; it starts at 4000 and each issued
     * code raises it to that total.
     */
    public int codeThreshold = 4000;
    /**
     * Garden failure count; at 4 no more attacks or events arm.
     */
    public byte failCount;
    /**
     * Garden stage 0 to 2, raised when dayCount reaches the next threshold.
     */
    public byte stage;
    public byte cheatFlag;
    public byte iconPart0;
    public byte iconPart1;
    public byte iconPart2;
    public byte iconPart3;
    public byte iconPart4;
    public byte iconPart5;
    public byte iconPart6;
    /**
     * Lengths of playerName and nameBuf; packState writes nameLength characters from byte 11, so
     * it must stay at most 8.
     */
    public byte nameLength;
    public byte maxNameLength;
    public byte codeShown;
    public byte newGame;
    public int grandTotal;
    public int endBonus;
    public int caretLimit;
    /**
     * Sprite sheet index holding each of the 19 logical sprite slots, or -1 when not loaded.
     */
    public byte[] imageSlot;
    /**
     * Per sheet and frame: source offset, size with the mirror flag in the top width bit, and the
     * anchor point.
     */
    public short[][] offsetX;
    public short[][] offsetY;
    public short[][] frameWidths;
    public short[][] frameHeights;
    public short[][] srcX;
    public short[][] srcY;
    public Image[] images;
    /**
     * Software clip that paintSprite trims against; it is separate from the Graphics clip.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int loadCounter = 0;
    public byte page;
    /**
     * pageSlot maps a page id to the labelTable slot holding its strings, or -1; labelTable has 5
     * slots of strings.
     */
    public byte[] pageSlot;
    public StringBuffer[][] labelTable;
    public int pageCounter = 0;
    /**
     * The 29 message id lists of drawMenu, read once from D7 and kept.
     */
    public int[][] tableCache;
    public GameMidlet app;
    /**
     * hidden is set by hideNotify and cleared by renderFrame once a frame passes without another
     * hide. pendingSave keeps the request to switch to a pause-type screen until play runs, and
     * hideCount counts hides.
     */
    public boolean hidden = false;
    public boolean pendingSave = false;
    public int hideCount = 0;

    // -------------------------------------------------------------------------
    // run
    // -------------------------------------------------------------------------

    public void run() {
        // Loops until app.state becomes 0, which screen 10's confirm key sets. While the canvas is
        // shown it renders one frame, copies the buffer to the display, and yields until more than
        // frameDelay ms have passed since the frame began; while hidden it only yields. When the
        // loop ends, sound is stopped before the MIDlet is destroyed and reports itself destroyed.
        this.setFullScreenMode(true);
        // GameCanvas.getGraphics returns the off-screen buffer's Graphics. It is fetched once and
        // passed to every renderFrame, and flushGraphics then copies the buffer to the screen.
        final Graphics graphics = this.getGraphics();
        while (this.app.state != 0) {
            if (this.isShown()) {
                this.frameStartTime = System.currentTimeMillis();
                this.renderFrame(graphics);
                this.flushGraphics();

                // wait until the frame has taken longer than frameDelay
                while (System.currentTimeMillis() - this.frameStartTime <= this.frameDelay) {
                    Thread.yield();
                }
                // elapsed covers rendering plus waiting, so it is always greater than
                // frameDelay when measured here.
                this.elapsed = System.currentTimeMillis() - this.frameStartTime;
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
        // Marks the soft-key strip for one repaint. text becomes the left label and messageText
        // the right one; a null leaves that side blank.
        this.hasText = 1;
        this.text = sb;
        this.messageText = ab;
    }

    /**
     * Returns how many samples the current script lists, read from the byte at the script's
     * offset, or 0 when no script is set. renderFrame counts these samples in the loading bar
     * total.
     */
    public int getSampleCount() {
        if (this.currentScript == -1) {
            return 0;
        }
        final int offset = this.scriptData[this.currentScript * 2] + (this.scriptData[this.currentScript * 2 + 1] << 8);
        return this.scriptData[offset];
    }

    /**
     * Creates one more player of the current script per call, so loading can spread over frames;
     * it reopens resource S0 for each sample and skips to that sample's offset. An exception
     * leaves loadedSamples unchanged, so the same sample is tried again on the next call. Returns
     * true once every listed sample exists, and at once when no script is set.
     */
    public boolean loadNextSample() {
        if (this.currentScript == -1) {
            return true;
        }
        final int offset = this.scriptData[this.currentScript * 2] + (this.scriptData[this.currentScript * 2 + 1] << 8);
        // The sample number is read at offset + 1 + loadedSamples, just after the count byte at
        // offset.
        final byte sample = this.scriptData[offset + 1 + this.loadedSamples];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
            resourceAsStream.skip(this.sampleOffsets[sample * 2]);
            this.createPlayer(sample, resourceAsStream, this.sampleOffsets[1 + sample * 2]);
            ++this.loadedSamples;
        } catch (Exception ex) {}
        return this.loadedSamples == this.getSampleCount();
    }

    /**
     * Loads every sample of a script in one call. Requests equal to the current script, or at or
     * above scriptCount, are ignored.
     */
    public void setScript(final int script) {
        if (this.currentScript == script) {
            return;
        }
        if (script >= this.scriptCount) {
            return;
        }
        // A different script must give up its players first; unloadScript(false) mutes, stops and
        // closes them and forgets the old script.
        if (this.currentScript != -1) {
            this.unloadScript(false);
        }
        // Example: bytes 10 and 0 at positions 2 and 3 give script 1 the offset 10. scriptData[10]
        // is then its sample count, and the sample numbers follow.
        int offset = this.scriptData[script * 2] + (this.scriptData[script * 2 + 1] << 8);
        try {
            for (int j = this.scriptData[offset++]; j > 0; --j) {
                final byte sample = this.scriptData[offset++];
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
                resourceAsStream.skip(this.sampleOffsets[sample * 2]);
                this.createPlayer(sample, resourceAsStream, this.sampleOffsets[1 + sample * 2]);
            }
        } catch (Exception ex) {}
        // The script is recorded after the loop, so getSampleCount and loadNextSample use it from
        // now on even if a sample failed partway.
        this.currentScript = (byte) script;
    }

    /**
     * Without keepScript the script is forgotten; with it currentScript stays set and loadedSamples
     * drops to 0, so loadNextSample can reload the same script step by step.
     */
    public void unloadScript(final boolean keepScript) {
        if (this.currentScript == -1) {
            return;
        }
        // Muting and stopping come before the slots are closed, so no player is closed while it is
        // sounding.
        this.setVolume(0, 0);
        this.setVolume(1, 0);
        this.stopPlayer(0);
        this.stopPlayer(1);
        // The same offset table as setScript gives the list of slots to close.
        int offset = this.scriptData[this.currentScript * 2] + (this.scriptData[this.currentScript * 2 + 1] << 8);
        int remaining = this.scriptData[offset++];
        while (remaining != 0) {
            this.closePlayer(this.scriptData[offset++]);
            --remaining;
        }
        if (!keepScript) {
            this.currentScript = -1;
        } else {
            this.loadedSamples = 0;
        }
    }

    // =========================================================================
    // initPlayers / createPlayer / playSound / setVolume / closePlayer
    // =========================================================================

    public void initPlayers(final int channels, final int slotCount) {
        // With zero or fewer slots, players stays null; playSound and closePlayer check for that
        // before indexing.
        if (slotCount <= 0) {
            return;
        }
        // The first argument is unused; playerCount holds the slot count and is the bound
        // playSound checks.
        this.players = new Player[slotCount];
        this.playerCount = slotCount;
        this.currentPlayer = -1;
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i] = null;
        }
    }

    /**
     * Builds a MIDI player from the stream and waits, yielding, until it reaches PREFETCHED, so a
     * later playSound can start it without a load delay. A slot that already has a player is left
     * as it is. The player reads from the stream's current position, which the caller has skipped
     * to the sample.
     */
    public void createPlayer(final int slot, final InputStream inputStream, final int length) throws Exception {
        if (this.players[slot] != null) {
            return;
        }
        this.players[slot] = Manager.createPlayer(inputStream, "audio/midi");
        this.players[slot].prefetch();
        // The wait blocks the calling thread, which is the frame thread during loading.
        while (this.players[slot].getState() != Player.PREFETCHED) {
            Thread.yield();
        }
    }

    /**
     * A volume step of 0 means silence and nothing is started; the level passed on is
     * volumeStep * 30, so step 3 gives level 90 and steps above 3 go over the usual 0 to 100 level
     * range.
     */
    public void playSound(final int sound, final int channel, final int volumeStep, final int loopCount) {
        if (this.players == null) {
            return;
        }
        if (volumeStep == 0) {
            return;
        }
        // The sound number is a player slot; numbers at or past playerCount and empty slots are
        // skipped silently.
        if (sound >= this.playerCount) {
            return;
        }
        if (this.players[sound] == null) {
            return;
        }
        try {
            // Only one sound plays at a time: the player in currentPlayer is stopped first, and
            // the new sound restarts from time zero.
            this.stopPlayer(this.currentPlayer);
            this.players[sound].setMediaTime(0L);
            this.players[sound].setLoopCount(loopCount);
            this.players[sound].start();
            // currentPlayer is recorded only after the start has gone through; any exception
            // leaves it at -1, so later stop and volume calls do nothing.
            while (this.players[sound].getState() != Player.STARTED) {
                Thread.yield();
            }
            this.currentPlayer = sound;
            this.setVolume(channel, volumeStep * 30);
        } catch (Exception ex) {
            this.currentPlayer = -1;
        }
    }

    /**
     * Changes the volume of the player in currentPlayer and does nothing when none is recorded.
     * Level 0 mutes and any other level unmutes before the level is set. A missing VolumeControl
     * raises an exception, which is caught.
     */
    public void setVolume(final int channel, final int level) {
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
            if (level == 0) {
                volumeControl.setMute(true);
            } else {
                volumeControl.setMute(false);
            }
            volumeControl.setLevel(level);
        } catch (Exception ex) {}
    }

    /**
     * Moves the player down the MIDP life cycle, STARTED to PREFETCHED to REALIZED to CLOSED,
     * waiting for each state before the next call, then empties the slot so createPlayer can fill
     * it again. A player already in a lower state skips the earlier steps.
     */
    public void closePlayer(final int slot) {
        if (this.players == null) {
            return;
        }
        try {
            if (this.players[slot] == null) {
                return;
            }
            if (this.players[slot].getState() == Player.STARTED) {
                this.players[slot].stop();
                while (this.players[slot].getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
            if (this.players[slot].getState() == Player.PREFETCHED) {
                this.players[slot].deallocate();
                while (this.players[slot].getState() != Player.REALIZED) {
                    Thread.yield();
                }
            }
            if (this.players[slot].getState() == Player.REALIZED) {
                this.players[slot].close();
                while (this.players[slot].getState() != Player.CLOSED) {
                    Thread.yield();
                }
            }
            this.players[slot] = null;
        } catch (Exception ex) {}
    }

    /**
     * Reports the current player's state in a form that callers compare with Player.STARTED.
     * STARTED, CLOSED and UNREALIZED pass through, while REALIZED, PREFETCHED, an empty slot and
     * errors all give 0. A "not STARTED" answer therefore means the last sound has ended or never
     * started; checkStatus and renderScreen use that to restart looping sounds.
     */
    public int getPlayerState(final int slot) {
        if (this.currentPlayer == -1) {
            return Player.UNREALIZED;
        }
        if (this.players == null) {
            return Player.UNREALIZED;
        }
        try {
            if (this.players[this.currentPlayer] == null) {
                return 0;
            }
            final int state = this.players[this.currentPlayer].getState();
            if (state == Player.REALIZED) {
                return 0;
            }
            if (state != Player.PREFETCHED) {
                return state;
            }
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Stops the recorded player if it is STARTED and waits for it to drop to PREFETCHED, so it can
     * be restarted without reloading. currentPlayer is cleared in every case, so playSound does
     * not stop it again.
     */
    public void stopPlayer(final int slot) {
        if (this.currentPlayer == -1) {
            return;
        }
        if (this.players == null) {
            return;
        }
        try {
            if (this.players[this.currentPlayer] != null && this.players[this.currentPlayer].getState() == Player.STARTED) {
                this.players[this.currentPlayer].stop();
                while (this.players[this.currentPlayer].getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {}
        this.currentPlayer = -1;
    }

    /**
     * Mutes and stops whatever is playing; run() calls this before the MIDlet is destroyed.
     */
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
        // Adding 256 and masking gives 0 to 255: byte -1 becomes 255 and byte 5 stays 5.
        return (b + 256) & 0xFF;
    }

    /**
     * Reads four bytes low byte first. The three low bytes are made unsigned so their sign bits do
     * not spread, while the top byte keeps its sign, giving the two's complement value. Example:
     * 101, 0, 0, 0 gives 101, and four 0xFF bytes give -1.
     */
    public static int readIntLE(final byte[] array, final int offset) {
        int b0;
        final int u0 = ((b0 = array[offset]) < 0) ? (b0 + 256) : b0;
        int b1;
        final int u1 = ((b1 = array[offset + 1]) < 0) ? (b1 + 256) : b1;
        final int low = u0 | (u1 << 8);
        int b2;
        final int u2 = ((b2 = array[offset + 2]) < 0) ? (b2 + 256) : b2;
        return low | (u2 << 16) | (array[offset + 3] << 24);
    }

    /**
     * Writes low byte first, matching readIntLE, and returns the offset after the four bytes so
     * calls can be chained. Example: 101 becomes 101, 0, 0, 0.
     */
    public static int writeIntLE(final int value, final byte[] array, int offset) {
        array[offset++] = (byte) (value & 0xFF);
        array[offset++] = (byte) ((value >> 8) & 0xFF);
        array[offset++] = (byte) ((value >> 16) & 0xFF);
        array[offset++] = (byte) ((value >> 24) & 0xFF);
        return offset;
    }

    /**
     * Looks the name up relative to this class's package; getResourceAsStream returns null when
     * the resource is missing.
     */
    public InputStream getResourceStream(final String name) {
        return this.getClass().getResourceAsStream(name);
    }

    /**
     * Returns 0 to 255, or -1 at end of stream or on an I/O error, like InputStream.read.
     */
    public static int readUnsignedByte(final InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Narrows the read to a signed byte, so end of stream and a stored 0xFF both come back as -1.
     */
    public static byte readByte(final InputStream inputStream) {
        try {
            return (byte) inputStream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Builds a short from two bytes, low byte first. Example: 0x34 then 0x12 gives 0x1234, and a
     * high byte of 0x80 or more makes the result negative.
     */
    public static short readShort(final InputStream inputStream) {
        short value = 0;
        try {
            value = (short) inputStream.read();
            value |= (short) (inputStream.read() << 8);
        } catch (Exception ex) {}
        return value;
    }

    /**
     * Builds an int from four bytes, low byte first. Example: 0x30, 0x24, 0, 0 gives 9264.
     */
    public static int readInt(final InputStream inputStream) {
        int value = 0;
        try {
            value = inputStream.read();
            value |= (inputStream.read() << 8);
            value |= (inputStream.read() << 16);
            value |= (inputStream.read() << 24);
        } catch (Exception ex) {}
        return value;
    }

    /**
     * Fills count elements from offset, one byte at a time. An index past the array's end ends the
     * loop through the caught exception.
     */
    public static void readBytes(final InputStream inputStream, final byte[] array, final int offset, final int count) {
        try {
            for (int i = 0, at = offset; i < count; ++i) {
                array[at++] = readByte(inputStream);
            }
        } catch (Exception ex) {}
    }

    public static void readShorts(final InputStream inputStream, final short[] array, final int offset, final int count) {
        try {
            for (int i = 0, at = offset; i < count; ++i) {
                array[at++] = readShort(inputStream);
            }
        } catch (Exception ex) {}
    }

    public static void readInts(final InputStream inputStream, final int[] array, final int offset, final int count) {
        try {
            for (int i = 0, at = offset; i < count; ++i) {
                array[at++] = readInt(inputStream);
            }
        } catch (Exception ex) {}
    }

    /**
     * Returns the number of bytes actually skipped, which InputStream.skip may make smaller than
     * asked, or -1 on error.
     */
    public static int skipBytes(final InputStream inputStream, final int count) {
        try {
            return (int) inputStream.skip(count);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Closes without reporting errors; a null stream raises an exception, which is caught.
     */
    public static void closeStream(final InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * A slot is stored as record slot + 1 because RMS record ids start at 1. Empty records are added
     * until that id exists, so saving to slot 3 in a new store creates ids 1 to 4. Returns the
     * bytes written, or -1 if the store lacks space.
     */
    public static int saveRecord(final String name, final int slot, final int length, final byte[] record) {
        // Record ids start at 1, so logical slot 0 is record id 1.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);

            // Empty records are appended until id slot+1 exists; for slot 0 in a new store one
            // record is added.
            for (int numRecords = store.getNumRecords(), i = numRecords; i < slot + 1; ++i) {
                store.addRecord(null, 0, 0);
            }
            // The record's current size is counted as free space because setRecord replaces it.
            // Example: 60 bytes available plus an existing 101-byte record allows up to 161 bytes.
            if (store.getSizeAvailable() + store.getRecordSize(slot + 1) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(slot + 1, record, 0, length);
            store.closeRecordStore();
            return length;
        } catch (RecordStoreException ex) {
            try { store.closeRecordStore(); } catch (Exception e) {}
            return -1;
        }
    }

    /** Returns null when the store does not exist or the slot was never created. */
    public static byte[] loadRecord(final String name, final int slot) {
        byte[] record;
        try {
            // Opening without create throws when the store is missing, and the catch turns that
            // into null.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < slot + 1) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(slot + 1);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            record = null;
        }
        return record;
    }

    /**
     * Draws the string three times stacked vertically, at y-1 and y in black and at y+1 in a
     * lighter fixed colour. drawText then draws the real text over the middle copy.
     */
    public static void drawOutlinedString(final String s, final Graphics graphics, final int x, final int y, final int anchor) {
        int dy = -1;
        while (dy < 2) {
            if (dy == 1) {
                graphics.setColor(14471073);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(s, x, y + dy, anchor);
            ++dy;
        }
    }


    /**
     * Draws word-wrapped text. Words are split on spaces, '@' forces a line break and
     * '&N' is replaced by message N. Returns the y position after the last line.
     */
    public static int drawText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor, int face, int style,
            int size, int lineHeight, int maxWidth, int maxHeight, int color, int flags, int outlineColor, int extra) {
        // Flags: 1 draws an outline behind each line; 2 runs a measuring pass from y 0 and then
        // calls itself again centred on y; 4 starts at textOffset, stops after maxHeight and
        // stores where to resume. With null graphics nothing is drawn, but contentWidth is set and
        // the return value gives the height used.
        String text = buffer.toString();
        font = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(font);
        }
        String word = "";
        int height = lineHeight;
        if ((flags & 4) != 0) {
            text = text.substring(textOffset);
        }
        int pos = 0;
        int consumed = 0;
        StringBuffer line = new StringBuffer();
        int length = text.length();
        contentWidth = 0;
        int startY = y;
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (consumed < length) {
            // The word runs up to and including the next space; when no space is left, the rest of
            // the text is the last word.
            int space = text.indexOf(" ", pos);
            if (space == -1) {
                space = text.length() - 1;
            }
            word = text.substring(pos, space + 1);
            // Only the part before '@' is kept; consumed counts the marker itself, and the branch
            // below emits the line.
            int breakAt = word.indexOf("@");
            if (breakAt != -1) {
                word = word.substring(0, breakAt);
                consumed++;
            } else if (word.indexOf("&") != -1) {
                int messageNumber = 0;
                int end;
                for (end = 1; end < word.length(); end++) {
                    char ch = word.charAt(end);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    messageNumber = 10 * messageNumber + (ch - 48);
                }
                String replacement = messages[messageNumber - 1].toString();
                text = new StringBuffer().append(text.substring(0, pos)).append(replacement)
                        .append(text.substring(pos + end)).toString();
                consumed += end;
                length += replacement.length();
                word = "";
            } else {
                // pos only moves past ordinary words; after a splice it stays put so the
                // replacement is read next.
                pos += word.length();
            }
            int width = font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    + line.length() * 0;
            // A line is emitted when the word would pass maxWidth, when all text is used, or at a
            // forced break. The word that did not fit starts the next line, because it is appended
            // after the line is reset.
            if (width > maxWidth || consumed + line.length() >= length || breakAt != -1) {
                if (breakAt != -1) {
                    if (width < maxWidth) {
                        line.append(word);
                        pos += breakAt + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    // '§' never splits words, because words break only at spaces, and it is
                    // printed as a space, so it joins words without a line break.
                    String lineText = line.toString().replace('\u00a7', ' ');
                    if (graphics != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = lineText.length() * 0 >> 1;
                        }
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(lineText, graphics, x - shift, y, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(lineText, x - shift, y, anchor);
                    }
                    int lineWidth = font.stringWidth(lineText) + lineText.length() * 0;
                    if (lineWidth > contentWidth) {
                        contentWidth = lineWidth;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
                height += lineHeight;
                // In paged mode the loop stops once the next line would pass maxHeight, leaving
                // the rest for the next call.
                if ((flags & 4) != 0 && height > maxHeight) {
                    break;
                }
            }
            line.append(word);
        }
        if ((flags & 2) != 0) {
            // measuring pass done: draw again centred vertically around the start position
            return drawText(buffer, graphics, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth,
                    maxHeight, color, flags & ~2, outlineColor, extra);
        }
        if ((flags & 4) != 0) {
            if (consumed < length) {
                // Resumes after the last line shown: the word that did not fit is not counted, so
                // it opens the next page.
                textOffset += pos - word.length();
            } else {
                textOffset = 0;
            }
        }
        return y;
    }

    /**
     * Loads a PNG from the /KL/ folder of the application and records its size in imageWidth and
     * imageHeight. Any failure, a missing file included, returns null and leaves the size fields
     * unchanged.
     */
    public static Image loadImage(String name) {
        String path = new StringBuffer().append("/KL/").append(name).toString();
        try {
            Image image = Image.createImage(path);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Paints a box with a one-pixel border and an inner bar inset by two pixels, whose width is
     * value/maxValue of width - 4. Example: width 176 and value 6 of 24 give 6 * 172 / 24 = 43
     * pixels. maxValue must be above 0.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int borderColor,
            int fillColor, Graphics graphics) {
        int innerWidth = width - 4;
        if (graphics != null) {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, width - 1, height - 1);
            int fillWidth = value * innerWidth / maxValue;
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
        }
    }

    /** Maps a device key code to an index into the key map. */
    public int keyIndex(int keyCode) {
        // Digit keys give their digit, star 10 and pound 11. The listed negative codes and
        // 32768/32769 are tested before getGameAction, so their fixed indexes take precedence over
        // any game action the device assigns them.
        if (keyCode == KEY_NUM0) {
            return 0;
        }
        if (keyCode == KEY_NUM1) {
            return 1;
        }
        if (keyCode == KEY_NUM2) {
            return 2;
        }
        if (keyCode == KEY_NUM3) {
            return 3;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM5) {
            return 5;
        }
        if (keyCode == KEY_NUM6) {
            return 6;
        }
        if (keyCode == KEY_NUM7) {
            return 7;
        }
        if (keyCode == KEY_NUM8) {
            return 8;
        }
        if (keyCode == KEY_NUM9) {
            return 9;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == 32768) {
            return 32;
        }
        if (keyCode == 32769) {
            return 33;
        }
        if (keyCode == -3) {
            return 20;
        }
        if (keyCode == -4) {
            return 21;
        }
        if (keyCode == -1) {
            return 18;
        }
        if (keyCode == -2) {
            return 19;
        }
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 16;
        }
        if (keyCode == -10) {
            return 12;
        }
        if (keyCode == -8) {
            return 14;
        }
        // Keys not listed above fall back to their game action, giving indexes 23 to 31.
        int gameAction = getGameAction(keyCode);
        if (gameAction == UP) {
            return 23;
        }
        if (gameAction == DOWN) {
            return 24;
        }
        if (gameAction == LEFT) {
            return 25;
        }
        if (gameAction == RIGHT) {
            return 26;
        }
        if (gameAction == FIRE) {
            return 27;
        }
        if (gameAction == GAME_A) {
            return 28;
        }
        if (gameAction == GAME_B) {
            return 29;
        }
        if (gameAction == GAME_C) {
            return 30;
        }
        if (gameAction == GAME_D) {
            return 31;
        }
        // Any unmatched key maps to index 34, so activeKeyMap needs at least 35 entries.
        return 34;
    }

    /**
     * Platform callback: the key code goes through keyIndex and the active map to key bits, and
     * the release is queued.
     */
    public void keyReleased(int keyCode) {
        releaseKey(activeKeyMap[keyIndex(keyCode)]);
    }

    /**
     * Counts repeats of the same key code for multi-tap text entry: pressing '2' three times in a
     * row leaves keyRepeatCount at 3, and any other key resets it to 1. lastKeyTime records the
     * frame of the press.
     */
    public void keyPressed(int keyCode) {
        lastKeyTime = screenFrame;
        if (lastKeyCode == keyCode) {
            keyRepeatCount++;
        } else {
            keyRepeatCount = 1;
        }
        lastKeyCode = keyCode;
        pressKey(activeKeyMap[keyIndex(keyCode)]);
    }

    /**
     * Adds the bits to the held mask and ORs them into the queue entry at the head, then moves the
     * head on modulo 16. The release of a short tap lands in a later entry, so pollKeyQueue sees
     * the press for at least one frame.
     */
    public void pressKey(int key) {
        heldKeys |= key;
        pressedKeyQueue[keyQueueHead++] |= key;
        keyQueueHead &= 0xf;
    }

    /**
     * -1 - key equals ~key, so the bits are cleared from heldKeys before the release is queued.
     */
    public void releaseKey(int key) {
        heldKeys &= -1 - key;
        releasedKeyQueue[keyQueueHead++] |= key;
        keyQueueHead &= 0xf;
    }

    /**
     * Samples the live held mask directly, skipping the queue; play uses this. Only newly pressed
     * bits survive: previous 0x10 and current 0x14 give keyFlags 0x04.
     */
    public void updateKeys() {
        currentKeys = heldKeys;
        keyFlags = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    /** Applies one queued key event, so short presses between frames are not lost. */
    public void pollKeyQueue() {
        // Releases are removed before presses are added, so an entry holding both leaves the key
        // down. The tail only moves while it is behind the head, so an empty queue keeps
        // reapplying the same cleared entry.
        queuedKeys &= -1 - releasedKeyQueue[keyQueueTail];
        queuedKeys |= pressedKeyQueue[keyQueueTail];
        pressedKeyQueue[keyQueueTail] = 0;
        releasedKeyQueue[keyQueueTail] = 0;
        if (keyQueueTail != keyQueueHead) {
            keyQueueTail = keyQueueTail + 1 & 0xf;
        }
        currentKeys = queuedKeys;
        keyFlags = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    /**
     * Clears both rings and all key state. The tail ends at 15, one behind head 0, so the first
     * poll reads an empty entry and then catches up.
     */
    public void resetKeys() {
        keyQueueTail = 0;
        while (keyQueueTail < 16) {
            releasedKeyQueue[keyQueueTail] = 0;
            pressedKeyQueue[keyQueueTail] = 0;
            keyQueueTail++;
        }
        keyRepeatCount = 0;
        lastKeyTime = 0;
        lastKeyCode = 0;
        keyFlags = 0;
        previousKeys = 0;
        currentKeys = 0;
        queuedKeys = 0;
        heldKeys = 0;
        keyQueueHead = 0;
        keyQueueTail = 15;
    }

    /**
     * Drops the map arrays and images so memory can be reclaimed before the next level is built.
     */
    public void releaseLevel() {
        tileSheetFile = null;
        mapFile = null;
        mapData = null;
        tileBuffer = null;
        tileSheet = null;
        System.gc();
    }

    /** Loads the level in steps; each call performs one step and returns the new load state. */
    public int loadLevel(StringBuffer tileSheetName, StringBuffer mapName, int mapEntry, StringBuffer blockFileName,
            int blockEntry, int extra) {
        // Step 80 loads the tile sheet image.
        if (loadState == 80) {
            tileSheet = loadImage(tileSheetName.toString());
            loadState = 20;
            return 20;
        }
        // Step 20 reads the block table: a count byte, 16 tile numbers per block, then a byte n
        // followed by n + 1 attribute bytes.
        if (loadState == 20) {
            InputStream stream = getResourceStream(blockFileName.toString());
            skipBytes(stream, blockEntry);
            byte blockCount = readByte(stream);
            blockTiles = new byte[blockCount * 4 * 4];
            for (int block = 0; block < blockCount; block++) {
                readBytes(stream, blockTiles, block * 4 * 4, 16);
            }
            int tileCount = unsignedByte(readByte(stream));
            tileCount++;
            tileAttributes = new byte[tileCount];
            readBytes(stream, tileAttributes, 0, tileCount);
            closeStream(stream);
            loadState = 40;
            return 40;
        }
        // Step 40 reads the map: column and row counts, then one block number per cell. The pixel
        // size is blocks times 64, e.g. 10 by 3 blocks give 640 by 192 pixels.
        if (loadState == 40) {
            InputStream stream = getResourceStream(mapName.toString());
            skipBytes(stream, mapEntry);
            mapCols = readByte(stream);
            mapRows = readByte(stream);
            mapSize = mapCols * mapRows;
            mapData = new byte[mapSize];
            readBytes(stream, mapData, 0, mapSize);
            closeStream(stream);
            mapWidth = mapCols * 4 * 16;
            mapHeight = mapRows * 4 * 16;
            cameraX = 0;
            cameraY = 0;
            loadState = 60;
            return 60;
        }
        // Step 60 creates the 12 by 13 tile ring, one column and one row more than the 11 by 12
        // tiles a 176 by 192 view needs, so the edge scrollCamera draws lands outside the visible
        // part.
        if (loadState == 60) {
            bufferCols = 12;
            bufferWidth = bufferCols * 16;
            viewX = 0;
            bufferRows = 13;
            bufferHeight = bufferRows * 16;
            viewY = 0;
            tileBuffer = Image.createImage(bufferWidth, bufferHeight);
            tileBufferGraphics = tileBuffer.getGraphics();
            loadState = 65;
            return 65;
        }
        // Any other state, 65 included, returns to 80. renderFrame's range check ends at 80, and
        // the state is back at its starting value for the next level.
        loadState = 80;
        return 80;
    }

    /**
     * Places the view so (x, y) sits at its centre, 88 and 96 being half of the 176 by 192 view,
     * clamps it inside the map, and redraws the whole ring. Example: x 100 on a 640-wide map gives
     * cameraX 12, and x 30 gives 0.
     */
    public void centerCamera(int x, int y) {
        x -= 88;
        y -= 96;
        if (x > mapWidth - 176) {
            x = mapWidth - 176;
        }
        if (y > mapHeight - 192) {
            y = mapHeight - 192;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        cameraX = x;
        cameraY = y;
        redrawBuffer();
    }

    public void scrollCameraTo(int x, int y) {
        scrollCamera(x - 88, y - 96);
    }

    /** Moves the camera at most 16 pixels per axis and draws the newly exposed column and row. */
    public void scrollCamera(int x, int y) {
        // The target is clamped first and then limited to one tile of movement per axis, so at
        // most one new column and one new row become visible per call.
        if (x > mapWidth - 176) {
            x = mapWidth - 176;
        }
        if (y > mapHeight - 192) {
            y = mapHeight - 192;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // edgeX is the map column just past the view's right edge when moving right, or its left
        // edge when moving left. Example: cameraX 100 and target 140 give x 116 and edgeX 292.
        int edgeX;
        if (cameraX <= x) {
            if (cameraX + 16 < x) {
                x = cameraX + 16;
            }
            edgeX = x + 176;
        } else {
            if (cameraX - 16 > x) {
                x = cameraX - 16;
            }
            edgeX = x;
        }
        cameraX = x;
        int edgeY;
        if (cameraY <= y) {
            if (cameraY + 16 < y) {
                y = cameraY + 16;
            }
            edgeY = y + 192;
        } else {
            if (cameraY - 16 > y) {
                y = cameraY - 16;
            }
            edgeY = y;
        }
        cameraY = y;
        // The exposed column and row are drawn even when the camera did not move; drawing the same
        // tiles again changes nothing.
        drawColumn(edgeX, cameraY);
        drawRow(cameraX, edgeY, -1);
    }

    /**
     * Fills all 13 buffer rows from the camera position; drawRow with -1 draws as many tiles as
     * fit, up to 12.
     */
    public void redrawBuffer() {
        for (int row = 0; row < bufferRows; row++) {
            drawRow(cameraX, cameraY + (row << 4), -1);
        }
    }

    /**
     * Draws one map column into the ring, starting at map row y >> 4. A tile always lands in cell
     * (column % 12, row % 13), which lets drawMap locate it from cameraX % bufferWidth. Negative
     * inputs are made positive and x is limited to the last pixel column.
     */
    public void drawColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        int col = x >> 4;
        int bufferCol = col % bufferCols;
        int row = y >> 4;
        int bufferRow = row % bufferRows;
        int tileCol = col & 3;
        int tileRow = row & 3;
        // block is the map cell holding the tile, and tile indexes blockTiles. Example: tile
        // column 9, row 5 lies in block cell (2, 1) at position (1, 1), so tile = block number *
        // 16 + 1 + 4.
        int block = (col >> 2) + (row >> 2) * mapCols;
        int tile = (mapData[block] << 4) + tileCol + (tileRow << 2);
        // The tile count runs to the last map row, capped at the buffer height, and the next block
        // is looked up only while tiles remain, so the column never reads below the last map row.
        int count = (mapHeight - 1 - y >> 4) + 1;
        if (count >= bufferRows) {
            count = bufferRows;
        }
        for (int n = 0; n < count; n++) {
            drawTile(bufferCol, bufferRow, blockTiles[tile]);
            bufferRow++;
            if (bufferRow == bufferRows) {
                bufferRow = 0;
            }
            if (++tileRow == 4 && n + 1 < count) {
                block += mapCols;
                tileRow = 0;
                tile = (mapData[block] << 4) + tileCol + (tileRow << 2);
            } else {
                // Inside a block, the tile below is 4 entries further on.
                tile += 4;
            }
        }
    }

    /**
     * Works like drawColumn along a row. count -1 draws to the map's right edge, capped at 12
     * tiles; any other count draws exactly that many. Moving right inside a block adds 1, and
     * crossing into the next block reads mapData again.
     */
    public void drawRow(int x, int y, int count) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= mapHeight) {
            y = mapHeight - 1;
        }
        int col = x >> 4;
        int bufferCol = col % bufferCols;
        int row = y >> 4;
        int bufferRow = row % bufferRows;
        int tileCol = col & 3;
        int tileRowOffset = (row & 3) << 2;
        int block = (col >> 2) + (row >> 2) * mapCols;
        int tile = (mapData[block] << 4) + tileCol + tileRowOffset;
        int tiles;
        if (count == -1) {
            tiles = (mapWidth - 1 - x >> 4) + 1;
            if (tiles >= bufferCols) {
                tiles = bufferCols;
            }
        } else {
            tiles = count;
        }
        for (int n = 0; n < tiles; n++) {
            drawTile(bufferCol, bufferRow, blockTiles[tile]);
            bufferCol++;
            if (bufferCol == bufferCols) {
                bufferCol = 0;
            }
            if (++tileCol == 4 && n + 1 < tiles) {
                block++;
                tileCol = 0;
                tile = (mapData[block] << 4) + tileCol + tileRowOffset;
            } else {
                tile++;
            }
        }
    }

    /**
     * Copies one 16 by 16 tile from the sheet into buffer cell (col, row) by clipping to the cell
     * and drawing the whole sheet shifted. Tile numbers come from bytes, so negatives map to 128
     * to 255. Example: tile 37 comes from sheet column 5, row 2.
     */
    public void drawTile(int col, int row, int tile) {
        if (tile < 0) {
            tile += 256;
        }
        int x = col << 4;
        int y = row << 4;
        int sheetX = (tile & 0xf) << 4;
        tileBufferGraphics.setClip(x, y, 16, 16);
        tileBufferGraphics.drawImage(tileSheet, -sheetX + x, -(tile >> 4 << 4) + y, Graphics.TOP | Graphics.LEFT);
    }

    /** Copies the wrapping tile buffer to the screen. */
    public void drawMap() {
        if (messageText == null && text == null) {
            screenGraphics2.setClip(viewX, viewY, 176, 192);
        } else {
            screenGraphics2.setClip(viewX, viewY, 176, 192);
        }
        // The camera's position inside the ring; the buffer is drawn up to four times so the
        // wrapped parts fill the view. Example: cameraX 300 gives offset 108, and since 192 - 108
        // = 84 is below 176, a second copy is drawn 192 pixels to the right.
        int offsetX = cameraX % bufferWidth;
        int offsetY = cameraY % bufferHeight;
        screenGraphics2.drawImage(tileBuffer, viewX - offsetX, viewY - offsetY, Graphics.TOP | Graphics.LEFT);
        if (bufferWidth - offsetX < 176) {
            screenGraphics2.drawImage(tileBuffer, viewX - offsetX + bufferWidth, viewY - offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (bufferHeight - offsetY < 192) {
            screenGraphics2.drawImage(tileBuffer, viewX - offsetX, viewY - offsetY + bufferHeight, Graphics.TOP | Graphics.LEFT);
            if (bufferWidth - offsetX < 176) {
                screenGraphics2.drawImage(tileBuffer, viewX - offsetX + bufferWidth, viewY - offsetY + bufferHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Returns the attribute bits of the tile at the given map pixel. */
    public byte tileAt(int x, int y) {
        // The intermediate block and tile positions are kept in fields. tilePixelX and groundY
        // give the top-left of the found tile for callers to use.
        blockCol = x >> 4;
        blockRow = y >> 4;
        subCol = blockCol & 3;
        subRow = blockRow & 3;
        blockCol >>= 2;
        blockRow >>= 2;
        blockIndex = blockCol + blockRow * mapCols;
        tileValue = (mapData[blockIndex] << 4) + subCol + (subRow << 2);
        tileValue = blockTiles[tileValue];
        if (tileValue < 0) {
            tileValue += 256;
        }
        // Only the low four bits are kept. handleGravity lets the player fall through 0 and lands
        // it on 1.
        tileValue = tileAttributes[tileValue] & 0xf;
        // Example: pixel (70, 130) is in tile column 4, row 8, i.e. block (1, 2), sub-tile (0, 0),
        // so tilePixelX is 64 and groundY 128.
        groundY = (blockRow << 6) + (subRow << 4);
        tilePixelX = (blockCol << 6) + (subCol << 4);
        return (byte) tileValue;
    }

    /**
     * Tests the player box, moved by the fall speed, against each nearby object. collisionCells[3]
     * gets the first hit and [4] a hit one pixel higher from another object; handleCollision runs
     * after each slot 3 test and may use up the hit. Only objects without flag 2 in byte 3, or
     * with objImage 589890, are tested, and the scan ends once both slots are set.
     */
    public void checkCollisions() {
        loopIndex = 0;
        while (loopIndex < nearbyCount) {
            if ((mapTiles[(nearbyObjects[loopIndex] << 3) + 3] & 2) == 0
                    || objImage[nearbyObjects[loopIndex]] == 589890) {
                if (collisionCells[3] == 0) {
                    collisionCells[3] = collide(playerPos[0] - playerOffsetX,
                            playerPos[1] - jumpOffset - 4 + fallSpeed, (byte) playerWidth, (byte) playerHeight,
                            nearbyObjects[loopIndex], mapTiles[(nearbyObjects[loopIndex] << 3) + 6]);
                    handleCollision(loopIndex, 3);
                    if (collisionCells[3] != 0) {
                        hitObjectIndex = loopIndex;
                        // After a hit, the scan restarts from index 0 (the increment below follows),
                        // because handleCollision may have cleared slot 3.
                        loopIndex = -1;
                    }
                } else if (collisionCells[4] == 0 && hitObjectIndex != loopIndex) {
                    // Slot 4 repeats the test one pixel higher and skips the object already in
                    // slot 3.
                    collisionCells[4] = collide(playerPos[0] - playerOffsetX,
                            playerPos[1] - jumpOffset - 4 + fallSpeed - 1, (byte) playerWidth,
                            (byte) playerHeight, nearbyObjects[loopIndex],
                            mapTiles[(nearbyObjects[loopIndex] << 3) + 6]);
                }
                if (collisionCells[3] != 0 && collisionCells[4] != 0) {
                    return;
                }
            }
            loopIndex++;
        }
    }

    /** Tests the player box against an object's hitbox and returns the collision kind, 0 for none. */
    public byte collide(int x, int y, byte width, byte height, short object, byte hitbox) {
        // The object's position is its base plus its movement offsets, then the hitbox offset
        // taken from the hitbox chosen by mapTiles byte 6.
        objectDataIndex = object << 3;
        screenX = objX[object] + codes[object];
        objectY = objY[object] + spriteDy[object];
        // In MODE_DESERT any object lower than the player counts as kind 21 without a box test.
        if (gameMode == MODE_DESERT && objectY > playerPos[1]) {
            return 21;
        }
        // Both y values drop by 16, so their difference, and with it the result, is the same as
        // without the shift.
        if (gameMode == MODE_CITY) {
            y -= 16;
            objectY -= 16;
        }
        screenX += hitboxes[(hitbox << 2) + 0];
        objectY += hitboxes[(hitbox << 2) + 1];
        verticalGap = y - height - objectY;
        // Only objects flagged 0x40 or 8 in byte 3, or with objImage 589890, are solid here; all
        // others return 0.
        if ((mapTiles[objectDataIndex + 3] & 0x40) != 0 || (mapTiles[objectDataIndex + 3] & 8) != 0
                || objImage[object] == 589890) {
            byte hitboxWidth = hitboxes[(hitbox << 2) + 2];
            byte hitboxHeight = hitboxes[(hitbox << 2) + 3];
            // The boxes overlap horizontally when either player edge lies inside the hitbox or the
            // player spans it completely.
            if (x >= screenX && x <= screenX + hitboxWidth || x + width >= screenX && x + width <= screenX + hitboxWidth
                    || x < screenX && x + width >= screenX + hitboxWidth) {
                // Flag 8 objects are tested against the top 20 pixels of the player box and give
                // kind 15. Other solid objects are tested against the whole height and give 14, or
                // 22 for objImage 589890.
                if ((mapTiles[objectDataIndex + 3] & 8) != 0) {
                    int top = y - (height - 20);
                    if ((objectY <= top && objectY > top - 20
                            || objectY + hitboxHeight < top && objectY + hitboxHeight > top - 20
                            || objectY + hitboxHeight > top && objectY < top - 20)
                            && (mapTiles[objectDataIndex + 3] & 8) != 0) {
                        return 15;
                    }
                } else if (objectY <= y && objectY > y - height
                        || objectY + hitboxHeight < y && objectY + hitboxHeight > y - height
                        || objectY + hitboxHeight > y && objectY < y - height) {
                    if (objImage[object] == 589890) {
                        return 22;
                    }
                    return 14;
                }
            }
        }
        return 0;
    }

    /** Collects the active objects near the player into the nearby list. */
    public void collectNearbyObjects() {
        nearbyCount = 0;
        loopIndex = firstSprite;
        while (loopIndex < loadedCount) {
            screenX = objX[loopIndex] + codes[loopIndex];
            objectY = objY[loopIndex] + spriteDy[loopIndex];
            // Keeps objects within 144 pixels vertically that are neither removed (flag 1) nor
            // excluded (flag 4). Desert mode keeps every such object without flag 2; other modes
            // also require x from 128 pixels left to 32 pixels right of the player. At most 40 may
            // qualify.
            if (objectY > playerPos[1] - 144 && objectY < playerPos[1] + 144) {
                menuX = loopIndex << 3;
                if ((mapTiles[menuX + 3] & 1) == 0 && (mapTiles[menuX + 3] & 4) == 0) {
                    if (gameMode == MODE_DESERT) {
                        if ((mapTiles[menuX + 3] & 2) == 0) {
                            nearbyObjects[nearbyCount] = (short) loopIndex;
                            nearbyCount++;
                        }
                    } else if (screenX > playerPos[0] - 128 && screenX < playerPos[0] + 32
                            && ((mapTiles[menuX + 3] & 2) == 0 || objImage[loopIndex] == 589890)) {
                        nearbyObjects[nearbyCount] = (short) loopIndex;
                        nearbyCount++;
                    }
                }
            }
            loopIndex++;
        }
    }

    public void handleCollision(int nearbyIndex, int slot) {
        // The type is read through the loopIndex field, not through nearbyIndex. Both point to
        // the same object only when the caller passes loopIndex.
        objectType = objImage[nearbyObjects[loopIndex]];
        menuX = nearbyObjects[nearbyIndex] << 3;
        // Kind 14 is a pickup. Type 524303 adds 16 energy up to 128 and 10 points unless energy is
        // full, or in MODE_WATER starts effect 1 on slot 0. Type 524305 turns energy into points:
        // 100 when full, otherwise 10 per 16 energy, e.g. energy 50 gives 30, and energy drops to
        // 0.
        if (collisionCells[slot] == 14) {
            if (objectType == 524303) {
                if (gameMode == MODE_WATER) {
                    actorVelocity[0] = 1;
                    actorVelocity[1] = 0;
                } else {
                    energy += 16;
                    if (energy >= 128) {
                        energy = 128;
                    } else {
                        candidateA += 10;
                    }
                    sequence = 26;
                    playingSequence = -1;
                    scoreHundreds = candidateA / 100;
                }
            }
            if (objectType == 524305) {
                sequence = 34;
                if (energy > 0) {
                    if (energy >= 128) {
                        candidateA += 100;
                    } else {
                        candidateA += (energy >> 4) * 10;
                    }
                    energy = 0;
                    scoreHundreds = candidateA / 100;
                }
                playingSequence = -1;
            }
            // Clearing byte 5, setting flag 1 and zeroing objImage together remove the object:
            // flag 1 drops it from the draw and collision lists, and image 0 lets spawnShots free
            // its row.
            mapTiles[menuX + 5] = 0;
            mapTiles[menuX + 3] |= 1;
            objImage[nearbyObjects[loopIndex]] = 0;
            collisionCells[slot] = 0;
        } else if (collisionCells[slot] == 15) {
            sequence = 27;
            playingSequence = -1;
            mapTiles[menuX + 5] = 0;
            mapTiles[menuX + 3] |= 1;
            collisionCells[slot] = 0;
            objImage[nearbyObjects[loopIndex]] = 0;
            if (stamina - 32 > 0) {
                stamina -= 32;
            } else {
                stamina = 0;
            }
            if (stamina == 0) {
                failCount++;
                targetScreen = 26;
                screenId = 26;
                playSound(6, 0, soundLevel, 1);
            }
        } else {
            // Kind 21 (desert) removes the object and starts effect 1 on the lane whose x equals
            // the object's base x.
            if (collisionCells[slot] == 21) {
                mapTiles[menuX + 5] = 0;
                mapTiles[menuX + 3] |= 1;
                collisionCells[slot] = 0;
                objImage[nearbyObjects[loopIndex]] = 0;
                index = 0;
                while (index < 3) {
                    // Markers are matched by their base x. Each marker owns a pair of entries in
                    // actorVelocity.
                    if (objX[nearbyObjects[loopIndex]] == lanePositions[index]) {
                        actorVelocity[(index << 1) + 0] = 1;
                        actorVelocity[(index << 1) + 1] = 0;
                    }
                    index++;
                }
                return;
            }
            // Kind 22 acts only while alpha is 0. Setting alpha to 1 stops lane moves in
            // updateInput and charging in updateCombo.
            if (collisionCells[slot] == 22 && alpha == 0) {
                sequence = 38;
                playingSequence = -1;
                attackRange = 0;
                animFrame3 = 0;
                alpha = 1;
                collisionCells[slot] = 0;
                failCount++;
            }
        }
    }


    /**
     * One vertical physics step: read the tile under the feet at the next fall position, snap onto
     * ground, test objects, then fall by fallSpeed only when neither the map nor slots 3 and 4
     * report 1. jumpState is updated from the same results.
     */
    public void handleGravity() {
        collisionCells[3] = 0;
        collisionCells[4] = 0;
        // Map probes and object tests run only while the player, widened by attackRange and 8
        // pixels, stays inside the map; near the edges only the tile below is read.
        if (playerPos[0] - attackRange - 8 > 0 && playerPos[0] + attackRange + 8 < mapWidth - 6) {
            collisionCells[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed);
            if (collisionCells[0] == 1) {
                // With gameMode equal to MODE_CITY and goalPending at zero (the goal passed), the
                // player is not snapped onto ground, so it keeps falling through.
                if ((gameMode != MODE_CITY || goalPending != 0)) {
                    playerPos[1] = groundY;
                }
            }
            // lastKey keeps the first probe's groundY. It is a shared field that editText also
            // uses for the last key code.
            lastKey = groundY;
            byte i = collisionCells[0];
            // A second probe one pixel higher replaces the result only when it also finds
            // something; an empty second probe restores the first result.
            if (collisionCells[0] != 0) {
                collisionCells[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed - 1);
            }
            if (collisionCells[0] == 0) {
                collisionCells[0] = i;
            }
            checkCollisions();
        } else {
            collisionCells[0] = tileAt(playerPos[0], playerPos[1] + fallSpeed);
        }
        // The move uses the current speed, and the cap to hitState applies to the next frame.
        if (collisionCells[0] == 0 && collisionCells[4] != 1 && collisionCells[3] != 1) {
            playerPos[1] += fallSpeed;
            if (fallSpeed > hitState) {
                fallSpeed = hitState;
            }
        }
        collisionFlag = collisionCells[0];
        // On any ground contact jumpState becomes 1, then 2 on later frames. Downward speed is cut
        // to 0, and negative speed is kept so a jump can start.
        if (collisionFlag == 1 || collisionCells[3] == 1 || collisionCells[4] == 1) {
            if (jumpState == 0) {
                jumpState = 1;
            } else {
                jumpState = 2;
            }
            if (fallSpeed > 0) {
                fallSpeed = 0;
            }
        } else {
            jumpState = 0;
        }
    }

    // Runs the pending scripted command stored in command, with commandArg as its argument.
    public void processCommand() {
        // Command -106 ends the city run. If this distance beats the best one, recordFlagX keeps a
        // spot 32 pixels behind the player where drawScreen draws a marker, and sound 6 plays on
        // screen 26.
        if (command == -106) {
            if (candidateC > bestC) {
                recordFlagX = playerPos[0] - 32;
                if (recordFlagX < 0) {
                    recordFlagX = 0;
                }
            }
            targetScreen = 26;
            screenId = 26;
            playSound(6, 0, soundLevel, 1);
            command = 0;
        }
        if (command == -105) {
            sequence = 33;
            command = 0;
        }
        if (command == -92) {
            alertFlag = 0;
            command = 0;
        }
        // These commands move one scripted actor whose x and y sit in playerPos at actorIndex and
        // actorIndex+1; commandArg bits choose the motion: 1 right, 2 left, 4 bobbing, 8 easing y
        // toward a target.
        if (command == -125 || command == -124 || command == -115 || command == -114 || command == -112 || command == -111 || command == -108) {
            // Which actor moves: -125, -124 and -108 move pair 2-3; -115 and -114 pair 4-5; -112
            // and -111 pair 6-7.
            switch(command) {
                case -125:
                case -124:
                case -108:
                    actorIndex = 2;
                    break;
                case -115:
                case -114:
                    actorIndex = 4;
                    break;
                case -112:
                case -111:
                    actorIndex = 6;
                    break;
            }
            // Argument bit 1 moves right by 2 for -115, 4 for -112 and 6 otherwise; bit 2 moves
            // left by 6.
            if ((commandArg & 1) != 0) {
                if (command == -115) {
                    playerPos[actorIndex] += 2;
                } else if (command == -112) {
                    playerPos[actorIndex] += 4;
                } else {
                    playerPos[actorIndex] += 6;
                }
            }
            if ((commandArg & 2) != 0) {
                playerPos[actorIndex] -= 6;
            }
            // Bit 4 bobs through four steps, two up and two down, by 1 pixel for -115 and -114 and
            // by 2 for the others, so each cycle ends where it began.
            if ((commandArg & 4) != 0) {
                if (moveStep >= 0 && moveStep < 2) {
                    switch(command) {
                        case -115:
                        case -114:
                            playerPos[actorIndex + 1]--;
                            break;
                        default:
                            playerPos[actorIndex + 1] -= 2;
                            break;
                    }
                }
                if (moveStep >= 2 && moveStep < 4) {
                    switch(command) {
                        case -115:
                        case -114:
                            playerPos[actorIndex + 1]++;
                            break;
                        default:
                            playerPos[actorIndex + 1] += 2;
                            break;
                    }
                }
                moveStep++;
                if (moveStep >= 4) {
                    moveStep = 0;
                }
            }
            // Bit 8 eases y one pixel per frame toward the command's target. On arrival each
            // command moves to its next phase, e.g. -112 becomes -110, and -111 changes its
            // argument to 5, right plus bobbing.
            if ((commandArg & 8) != 0) {
                int k = 0;
                switch(command) {
                    case -125:
                    case -124:
                    case -108:
                        k = ceilY;
                        break;
                    case -112:
                        k = gateY;
                        break;
                    case -111:
                        k = gateY + 6;
                        break;
                    case -115:
                    case -114:
                        k = rightBound;
                        break;
                }
                if (playerPos[actorIndex + 1] > k) {
                    playerPos[actorIndex + 1]--;
                }
                if (playerPos[actorIndex + 1] < k) {
                    playerPos[actorIndex + 1]++;
                }
                if (playerPos[actorIndex + 1] == k) {
                    if (command == -125) {
                        command = 0;
                        direction = 1;
                        flashTime = 100;
                        if (levelNumber == 3) {
                            sequence = 53;
                        }
                    }
                    if (command == -124 || command == -108) {
                        attackPhase = 0;
                        direction = 2;
                        controlMode = 0;
                        if (command == -108) {
                            commandArg = 6;
                        } else {
                            commandArg = 5;
                        }
                    }
                    if (command == -115) {
                        command = 0;
                    }
                    if (command == -112) {
                        command = -110;
                    }
                    if (command == -111) {
                        commandArg = 5;
                    }
                }
            }
        }
        // Once the actor reaches the player (within 33, 5 or 6 pixels), horizontal motion stops
        // and only the bit 8 ease remains; -115 ends at that point.
        if (command == -125 && playerPos[actorIndex] + 33 >= playerPos[0]) {
            commandArg = 0;
            commandArg |= 8;
        }
        if (command == -112 && playerPos[actorIndex] + 5 >= playerPos[0]) {
            commandArg = 0;
            commandArg |= 8;
            sequence = 31;
        }
        if (command == -115 && playerPos[actorIndex] + 6 >= playerPos[0]) {
            commandArg = 0;
            sequence = 19;
            command = 0;
        }
        // A leaving actor is released once it is 41 pixels past the right edge of the view centred
        // on the player, i.e. x - 41 > player x + 88. Its sprite slots are freed and -101 follows
        // to hide slots 12 to 16.
        if (command == -124 || command == -114 || command == -111) {
            if (playerPos[actorIndex] - 41 > playerPos[0] + 88) {
                if (command == -124) {
                    direction = 0;
                    releaseSprite(3);
                    command = -101;
                }
                if (command == -111 || command == -114) {
                    attackFlag = 0;
                    releaseSprite(4);
                    releaseSprite(2);
                    command = -101;
                    if (doorOpen == 1) {
                        doorOpen = 0;
                        cooldown = 1;
                    }
                }
            }
        }
        // -108 walks left and is released once its x falls below 41.
        if (command == -108) {
            if (playerPos[actorIndex] - 41 < 0) {
                direction = 0;
                releaseSprite(3);
                command = -101;
            }
        }
        // -113 and -110 choose between two sequences by dayCount or autoFire. The chosen ending
        // branch also hides the slots, applies the new sequence at once through updateAnimation
        // and sets animMode 1.
        if (command == -113) {
            if (dayCount <= 0) {
                sequence = 21;
                clearSpriteState();
                updateAnimation();
                animMode = 1;
            } else {
                sequence = 20;
            }
            command = 0;
        }
        if (command == -102) {
            cheatFlag = 0;
            command = 0;
        }
        if (command == -110) {
            if (autoFire == 1) {
                sequence = 23;
                clearSpriteState();
                updateAnimation();
                animMode = 1;
            } else {
                sequence = 24;
            }
            command = 0;
        }
        if (command == -94) {
            targetScreen = 30;
            screenId = 30;
            command = 0;
        }
        if (command == -93) {
            targetScreen = 36;
            screenId = 36;
            command = 0;
        }
        if (command == -100) {
            command = 0;
            cooldown = 3;
            attackPhase = 0;
            if (resting > 0) {
                iconSelection = 0;
                resting = 0;
            }
            if (levelNumber == 3) {
                direction = 2;
                sequence = 3;
            }
        }
        if (command == -99) {
            command = 0;
            resting = 0;
            iconSelection = 0;
        }
        if (command == -98) {
            attacking = 0;
            command = 0;
        }
        if (command == -97) {
            ceilingFlag = 0;
            command = 0;
        }
        if (command == -95 || command == -96) {
            attackPhase = 0;
            command = 0;
        }
        if (command == -123) {
            // commandArg indexes itemTimers here, so it must stay below 10.
            itemTimers[commandArg] = 0;
            command = 0;
        }
        // -104 first hides sprite slots 0 to 6. -122 and -104 then hide slots 16 to 19 by argument
        // bits 1, 2, 4 and 8; a flags byte of -1 includes the hidden bit 0x10.
        if (command == -122 || command == -104) {
            if (command == -104) {
                caretPos = 0;
                while (caretPos < 7) {
                    flagData[(caretPos << 2) + 3] = -1;
                    caretPos++;
                }
            }
            if ((commandArg & 1) != 0) {
                flagData[67] = -1;
            }
            if ((commandArg & 2) != 0) {
                flagData[71] = -1;
            }
            if ((commandArg & 4) != 0) {
                flagData[75] = -1;
            }
            if ((commandArg & 8) != 0) {
                flagData[79] = -1;
            }
            command = 0;
        }
        // -121 hides slots 8 to 11 by argument bits 1, 2, 4 and 8.
        if (command == -121) {
            if ((commandArg & 1) != 0) {
                flagData[35] = -1;
            }
            if ((commandArg & 2) != 0) {
                flagData[39] = -1;
            }
            if ((commandArg & 4) != 0) {
                flagData[43] = -1;
            }
            if ((commandArg & 8) != 0) {
                flagData[47] = -1;
            }
            command = 0;
        }
        // -117 alternates sequences 6 and 7 by frame parity and removes 50 energy, never going
        // below 0.
        if (command == -117) {
            if ((screenFrame & 1) != 0) {
                sequence = 6;
            } else {
                sequence = 7;
            }
            if (energy > 0) {
                energy -= 50;
            }
            if (energy < 0) {
                energy = 0;
            }
            flashTime = 100;
            command = 0;
        }
        if (command == -103) {
            actionMode = commandArg;
            command = 0;
        }
        // -116 starts the sequence named by its argument at once, so playback switches this frame.
        if (command == -116) {
            sequence = commandArg;
            updateAnimation();
            command = 0;
        }
        if (command == -101) {
            caretPos = 12;
            while (caretPos < 17) {
                flagData[(caretPos << 2) + 3] = -1;
                caretPos++;
            }
            command = 0;
            return;
        }
    }

    /**
     * The resource stream offsets depend on gameMode, so both reads and skips must stay in this order
     * for each mode.
     */
    public void loadMaskData() {
        InputStream stream = getResourceStream("D7");
        // The first 56 bytes of D7 are 14 hitboxes of four bytes each, used by collide.
        hitboxes = new byte[56];
        readBytes(stream, hitboxes, 0, 56);
        if (gameMode == MODE_DESERT) {
            rowOffsets = new byte[48];
            readBytes(stream, rowOffsets, 0, 48);
            rowImages = new byte[44];
            readBytes(stream, rowImages, 0, 44);
        }
        if (gameMode == MODE_WATER) {
            mask = new byte[6];
            skipBytes(stream, 109);
            readBytes(stream, mask, 0, 6);
        }
        if (gameMode == MODE_GARDEN) {
            skipBytes(stream, 95);
            menuText = new byte[11];
            readBytes(stream, menuText, 0, 11);
            attackTable = new byte[3];
            readBytes(stream, attackTable, 0, 3);
        }
        closeStream(stream);
        InputStream levelStream = getResourceStream("D6");
        if (gameMode == MODE_GARDEN) {
            skipBytes(levelStream, 0);
        } else if (gameMode == MODE_WATER) {
            skipBytes(levelStream, 86);
        } else if (gameMode == MODE_DESERT) {
            skipBytes(levelStream, 1686);
        } else if (gameMode == MODE_CITY) {
            skipBytes(levelStream, 196);
        } else {
            skipBytes(levelStream, 1700);
        }
        // The object table starts with a count. Desert and water add 30 more slots for objects
        // created during play.
        mapSizeX = readShort(levelStream);
        if (gameMode == MODE_DESERT || gameMode == MODE_WATER) {
            mapSizeX += 30;
        }
        mapTiles = new byte[mapSizeX << 3];
        tileOffset = mapSizeX;
        objImage = new int[tileOffset];
        objX = new short[tileOffset];
        objY = new short[tileOffset];
        codes = new short[tileOffset];
        spriteDy = new short[tileOffset];
        firstSprite = 0;
        if (gameMode == MODE_DESERT || gameMode == MODE_WATER) {
            // The last 30 slots are reserved and flagged instead of read from the stream.
            loadedCount = mapSizeX - 30;
            caretPos = loadedCount;
            while (caretPos < mapSizeX) {
                tileOffset = caretPos << 3;
                mapTiles[tileOffset + 3] |= 1;
                objImage[caretPos] = 0;
                caretPos++;
            }
        } else {
            loadedCount = mapSizeX;
        }
        caretPos = firstSprite;
        while (caretPos < loadedCount) {
            // For each object the stream holds x and y as shorts, then the 8 bytes. objImage
            // combines byte 7 shifted up 16 with byte 2, so byte 7 picks the logical sprite slot
            // and byte 2 the frame.
            objX[caretPos] = readShort(levelStream);
            objY[caretPos] = readShort(levelStream);
            tileOffset = caretPos << 3;
            mapTiles[tileOffset + 0] = readByte(levelStream);
            mapTiles[tileOffset + 1] = readByte(levelStream);
            mapTiles[tileOffset + 2] = readByte(levelStream);
            objImage[caretPos] = mapTiles[tileOffset + 2];
            mapTiles[tileOffset + 3] = readByte(levelStream);
            mapTiles[tileOffset + 4] = readByte(levelStream);
            mapTiles[tileOffset + 5] = readByte(levelStream);
            mapTiles[tileOffset + 6] = readByte(levelStream);
            mapTiles[tileOffset + 7] = readByte(levelStream);
            objImage[caretPos] += mapTiles[tileOffset + 7] << 16;
            caretPos++;
        }
        // loadedCount now includes the reserved slots, so spawnShots, collectVisible and collision
        // scans reach them.
        if (gameMode == MODE_DESERT || gameMode == MODE_WATER) {
            loadedCount = mapSizeX;
        }
        closeStream(levelStream);
    }

    /**
     * Reads the D3 tables in file order: animTable, rectData, levelTable, bandRect, positionTable
     * and rowData. Some arrays are larger than what is read, e.g. animTable has 98 entries but 49
     * shorts are read, and the remainder stays 0.
     */
    public void loadSpriteData() {
        InputStream i = getResourceStream("D3");
        int j = 106;
        positionTable = new short[494 - j];
        itemTimers = new byte[10];
        rowData = new short[20];
        animTable = new short[98];
        rectData = new short[24];
        levelTable = new short[82];
        bandRect = new short[8];
        caretPos = 0;
        // Timers start at 8, the value at which animateTiles treats a row as finished.
        while (caretPos < 10) {
            itemTimers[caretPos] = 8;
            caretPos++;
        }
        energyFill = 0;
        readShorts(i, animTable, 0, 49);
        readShorts(i, rectData, 0, 12);
        readShorts(i, levelTable, 0, 41);
        readShorts(i, bandRect, 0, 4);
        readShorts(i, positionTable, 0, 494 - j);
        readShorts(i, rowData, 0, 20);
        closeStream(i);
    }

    /**
     * Returns 1 when x lies between 88 pixels left of the camera and its right edge, else 0.
     */
    public int isInView(int i) {
        if (i >= cameraX - 88 && i <= cameraX + 176) {
            return 1;
        }
        return 0;
    }

    /**
     * Resets per-level state for the current gameMode, scans the objects for the start, goal and
     * actor markers, places the hero, actors and camera, then draws the whole tile buffer. It must
     * run after loadMaskData, whose object arrays it reads.
     */
    public void initLevel() {
        fallSpeed = jumpSpeed;
        collisionCells = new byte[5];
        nearbyObjects = new short[40];
        activeIdx = new short[40];
        playerPos = new int[8];
        clearSpriteState();
        // Garden mode clears its menu and attack state; readyDelay 1600 postpones the first
        // attack.
        if (gameMode == MODE_GARDEN) {
            cooldown = 0;
            direction = 0;
            nextMenu = 0;
            readyDelay = 1600;
            counter = 0;
            staminaParts = 0;
            dayParts = 0;
            heroState = 0;
            heroFlags = 0;
            bonusScore = 0;
            ammoCount2 = 0;
            grounded = 0;
            pickupFlag = 0;
            iconSelection = 2;
            controlMode = 0;
            doorOpen = 0;
            attacking = 0;
            ceilingFlag = 0;
            bonusSignal = 0;
            attackPhase = 0;
            animMode = 0;
            autoFire = 0;
            attackFlag = 0;
            readyFlag = 0;
            alertFlag = 0;
        }
        sequence = 25;
        // The three action modes share the lane, row and shot state reset here.
        if (gameMode == MODE_WATER || gameMode == MODE_DESERT || gameMode == MODE_CITY) {
            resting = 0;
            climbFrame = 0;
            newRow = 1;
            reloadTime = 12;
            actorPosX = new int[30];
            actorStates = new byte[30];
            freeSlot = new byte[10];
            fullFlag = 0;
            laneIndex = 1;
            lanePositions = new short[3];
            actorVelocity = new int[14];
            rotation = 0;
            startStamina = stamina;
            item1Reward = 0;
            item2Reward = 0;
            playingSequence = -1;
            command = 0;
            introShown = 0;
            attackRange = 0;
            goalX = 0;
            goalPending = 1;
            doorKey = 0;
            savedState = 0;
            pendingShots = 0;
            bossFlag = 0;
            candidateA = 0;
            birdFlag = 0;
            alertFlag = 0;
            if (gameMode == MODE_WATER) {
                animTick = 0;
                animFrame = 1;
                activeShots = 0;
                difficulty = 1;
            } else {
                animTick = 0;
            }
            spawnState = 0;
            playerOffsetX = 10;
            playerWidth = 16;
            playerHeight = 40;
            jumpOffset = 0;
            if (gameMode == MODE_CITY) {
                // The run game doubles playerOffsetX to 20, halves playerWidth to 8 and divides
                // playerHeight by 8 to 5.
                playerOffsetX <<= 1;
                playerWidth >>= 1;
                playerHeight >>= 3;
                alpha = 0;
                bulletSlots = new int[40];
                // Each bullet slot gets x -50, frame -1 and state -1, which marks it empty.
                caretPos = 0;
                while (caretPos < 10) {
                    caretPos <<= 2;
                    bulletSlots[caretPos] = -50;
                    bulletSlots[caretPos + 1] = -1;
                    bulletSlots[caretPos + 2] = -1;
                    caretPos >>= 2;
                    caretPos++;
                }
                comboTier = 0;
                combo = 0;
                hitDirection = 0;
                hitTimer = 0;
                animFrame3 = 0;
                dropTimer = -1;
                jumpOffset = 6;
            }
        }
        inputFlags = 0;
        scoreHundreds = 0;
        nearbyCount = 0;
        markerIndex = 0;
        auxFlag = 0;
        emptyFuelTicks = 0;
        inputFlags |= 1 << 5;
        // Every object starts with zero offsets and frame; objects already in view start the
        // nearby list.
        caretPos = 0;
        while (caretPos < mapSizeX) {
            codes[caretPos] = 0;
            spriteDy[caretPos] = 0;
            objOffset = caretPos << 3;
            mapTiles[objOffset + 0] = 0;
            if (isInView(objX[caretPos]) != 0) {
                // nearbyObjects has 40 entries, so no more than 40 objects may start in view.
                nearbyObjects[nearbyCount] = (short) caretPos;
                nearbyCount++;
            }
            if (objImage[caretPos] == -1) {
                markerIndex = (byte) caretPos;
            }
            if (objImage[caretPos] == -4) {
                playerPos[ENTITY_AMMO_2] = objX[caretPos];
                playerPos[7] = objY[caretPos] - 5;
            }
            if (objImage[caretPos] == -5) {
                playerPos[4] = objX[caretPos];
                playerPos[5] = objY[caretPos];
            }
            if (objImage[caretPos] == -3) {
                markerIndex = (byte) caretPos;
                goalX = objX[caretPos];
                goalCenter = goalX + 32;
            }
            // Marker objects (negative image) get flag 1, so they are never drawn or collided
            // with.
            if (objImage[caretPos] < 0) {
                mapTiles[objOffset + 3] |= 1;
            }
            mapTiles[objOffset + 5] = 0;
            caretPos++;
        }
        // MODE_OVERWORLD aims the camera 31 pixels right of the marker with the player 10 pixels
        // above it; other modes put the player 73 pixels below the marker's y.
        if (gameMode == MODE_OVERWORLD) {
            playerPos[ENTITY_HERO] = objX[markerIndex];
            cameraHeight = playerPos[1] = objY[markerIndex];
            blockSize = objX[markerIndex] + 31;
            playerPos[1] -= 10;
            bossSpawned = 0;
        } else {
            blockSize = playerPos[ENTITY_HERO] = objX[markerIndex];
            cameraHeight = playerPos[1] = objY[markerIndex] + 75 - 2;
        }
        // Desert lanes sit 44 pixels apart around the start, e.g. start x 200 gives lanes 156, 200
        // and 244. All 10 row slots start free.
        if (gameMode == MODE_DESERT) {
            lanePositions[0] = (short) (playerPos[ENTITY_HERO] - 44);
            lanePositions[1] = (short) playerPos[ENTITY_HERO];
            lanePositions[2] = (short) (playerPos[ENTITY_HERO] + 44);
            caretPos = 0;
            while (caretPos < 10) {
                freeSlot[caretPos] = 1;
                caretPos++;
            }
            cameraHeight -= 48;
        }
        // Water mode lays out six targets in two columns and three rows around the start: x - 29
        // and x + 44, at y - 44, y - 14 and y + 16. Kind -1 marks each one empty.
        if (gameMode == MODE_WATER) {
            bulletPos = new int[24];
            animLength = 16;
            ammoMax = 30;
            caretPos = 0;
            while (caretPos < 6) {
                bulletPos[(caretPos << 2) + 2] = -1;
                caretPos++;
            }
            bulletPos[0] = playerPos[ENTITY_HERO] - 44 + 15;
            bulletPos[1] = playerPos[1] - 30 - 14;
            bulletPos[4] = playerPos[ENTITY_HERO] + 44;
            bulletPos[5] = playerPos[1] - 30 - 14;
            bulletPos[8] = playerPos[ENTITY_HERO] + 44;
            bulletPos[9] = playerPos[1] - 14;
            bulletPos[12] = playerPos[ENTITY_HERO] - 44 + 15;
            bulletPos[13] = playerPos[1] - 14;
            bulletPos[16] = playerPos[ENTITY_HERO] - 44 + 15;
            bulletPos[17] = playerPos[1] + 30 - 14;
            bulletPos[20] = playerPos[ENTITY_HERO] + 44;
            bulletPos[21] = playerPos[1] + 30 - 14;
            jumpSpeed = 8;
            hitState = 8;
        }
        if (gameMode == MODE_CITY) {
            blockSize -= 48;
        }
        if (gameMode == MODE_OVERWORLD) {
            sequence = 40;
        } else {
            if (gameMode == MODE_GARDEN) {
                highlight = 1;
            }
            // In garden mode, bit 4 of cheatFlag starts with sequence 48 and level 3 set up.
            if (gameMode == MODE_GARDEN && (cheatFlag >> 2 & 1) != 0) {
                cheatFlag = 4;
                sequence = 48;
                cooldown = 1;
                levelNumber = 3;
                highlight = 0;
                acquireSlot(6);
            }
            if (gameMode == MODE_WATER) {
                sequence = 52;
            }
        }
        playingSequence = -1;
        floorY = playerPos[1];
        // Actors 2-3 and 6-7 start 152 pixels left of the marker. Their heights are measured up
        // from the map bottom: mapHeight - 124, or - 122 with sequence 48.
        spawnX = playerPos[2] = objX[markerIndex] - 88 - 64;
        if (sequence == 48) {
            ceilY = playerPos[3] = mapHeight - 64 - 32 - 16 - 10;
        } else {
            ceilY = playerPos[3] = mapHeight - 64 - 32 - 16 - 12;
        }
        // These overwrite the values stored a few lines above: slot 2 keeps spawnX, and slot 3
        // becomes ceilY minus 2.
        leftBound = playerPos[2] = spawnX;
        rightBound = playerPos[3] = ceilY - 2;
        if (gameMode != MODE_OVERWORLD && gameMode != MODE_VIEWER) {
            gateX = playerPos[6] = spawnX;
            gateY = playerPos[7] = ceilY - 4;
        }
        centerCamera(blockSize, cameraHeight + 37);
        // Garden mode centres 48 pixels above the target, so the scene sits lower on screen.
        if (gameMode == MODE_GARDEN) {
            centerCamera(blockSize - 4, cameraHeight - 32 - 16);
        } else {
            centerCamera(blockSize, cameraHeight);
        }
        redrawBuffer();
    }

    // Sums the decimal digits of the value; at most ten digits are split off.
    public long sumDigits(long i) {
        long j = 1;
        long l = 1;
        long n = 0;
        long p = 0;
        // Finds l, the power of ten just above i (at most 10^10); e.g. i 4729 gives l 10000. j is
        // 0 after this loop and then collects each digit as l shrinks: 0 + 4 + 7 + 2 + 9 = 22.
        while (j != 0) {
            l *= 10;
            n++;
            j = i / l;
            if (n == 10) {
                j = 0;
            }
        }
        n = i;
        while (l > 0) {
            p = n / l;
            n = n % l;
            j += p;
            l /= 10;
        }
        return j;
    }

    // Packs the characters four bits each, adding a mask of letters beyond 'O' and a sum of digit values.
    public long packChars(char[] c) {
        int i = 0;
        long n = 0;
        long r = 0;
        long s = 0;
        int j = 0;
        // Counts characters up to maxNameLength or the first NUL.
        while (j < maxNameLength && c[j] != '\0') {
            i++;
            j++;
        }
        int p = 0;
        while (p < i) {
            long l;
            // Letters map to 1 to 26 in either case. Characters below ':' (digits, space) instead
            // add their code minus 31 to s and count as 1.
            if (c[p] > 'Z') {
                l = c[p] - 96;
            } else {
                l = c[p] - 64;
            }
            if (c[p] < ':') {
                s += c[p] - 31;
                l = 1;
            }
            // Values above 15 store value - 15 in the character's 4-bit field and set bit p of r;
            // e.g. 'P' (16) stores 1 and sets the flag. "AB" packs to 1 + (2 << 4) = 33.
            if (l > 15) {
                n = n | (l - 15) << (p << 2);
                r |= 1 << p;
            } else {
                n = n | (l << (p << 2));
            }
            p++;
        }
        return n + r + s;
    }


    /**
     * Builds a code from a name and two numbers. limit is caretLimit raised by 1000 when below
     * 1000, and the packed name is XORed with first ^ second ^ limit. The text is that result in
     * hex, then limit in decimal, then a checksum (the digit sum of mixed + keyed + limit) padded
     * to two digits, all upper-cased.
     */
    public StringBuffer buildCode(char[] chars, int first, int second) {
        long limit = this.caretLimit;
        if (this.caretLimit < 1000) {
            limit += 1000L;
        }

        long charSum = this.packChars(chars);
        long mixed = first ^ second ^ limit;
        long keyed = charSum ^ mixed;
        long checksum = this.sumDigits(mixed + keyed + limit);
        StringBuffer buffer;
        if (checksum < 10L) {
            buffer = (new StringBuffer()).append(Long.toString(keyed, 16)).append(Long.toString(limit)).append("0").append(Long.toString(checksum));
        } else {
            buffer = (new StringBuffer()).append(Long.toString(keyed, 16)).append(Long.toString(limit)).append(Long.toString(checksum));
        }

        String result = buffer.toString().toUpperCase();
        return (new StringBuffer()).append(result);
    }

    /**
     * Draws digitCount + 1 digits with leading zeros, each a frame 851971 + d of one sheet, spaced
     * by spacing pixels. Example: value 42 with digitCount 4 draws 00042.
     */
    public void drawDigits(int x, int y, int value, int digitCount, int spacing, Graphics graphics) {
        int rest = value;
        int place = 1;
        for (; digitCount != 0; digitCount--) {
            place *= 10;
        }

        for (; place > 0; place /= 10) {
            int digit = rest / place;
            rest %= place;
            this.paintSprite(x, y, 851971 + digit, graphics, this.screenGraphics);
            x += spacing;
        }

    }

    /**
     * Paints the HUD for the current gameMode. Mode 5 shows savedState, mode 2 the boss and bullet
     * lane, mode 4 the list and candidateA, and mode 6 the gauges, timer and menu. drawMeter runs
     * for every mode.
     */
    public void drawScreen() {
        if (this.gameMode == MODE_WATER) {
            this.drawHeader(0, 4);
            this.drawDigits(134 - 20, 0 + 2, this.savedState, 4, 10, this.screenGraphics2);
        } else if (this.gameMode == MODE_CITY) {
            this.drawHeader(0, 4);
            // doorKey counts from 0 to 3 in updateInput's start countdown; a countdown frame is
            // shown while it is 2 or less.
            if (this.doorKey <= 2) {
                this.paintSprite(88, 76, 589900 + this.doorKey, this.screenGraphics2, this.screenGraphics);
            }

            this.paintSprite(this.recordFlagX - this.cameraX, this.lanePositions[0] - 26 - 16 - this.cameraY, 589903, this.screenGraphics2, this.screenGraphics);
            // The bullet lane is drawn and advanced only while the player is past goalCenter.
            // Otherwise every slot is cleared and the remaining distance is shown.
            if (this.playerPos[0] > this.goalCenter) {
                // Each slot moves 4 pixels per frame on the play screen and empties past x 141. A
                // slot past x 90 still in state 0 was not hit, so it is marked missed and costs
                // one combo point.
                for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                    this.loopIndex <<= 2;
                    if (this.screenId == 0) {
                        this.bulletSlots[this.loopIndex] += 4;
                    }

                    if (this.bulletSlots[this.loopIndex] > 141) {
                        this.bulletSlots[this.loopIndex + 1] = -1;
                    }

                    if (this.bulletSlots[this.loopIndex] > 90 && this.bulletSlots[this.loopIndex + 2] == 0) {
                        this.bulletSlots[this.loopIndex + 2] = -1;
                        if (this.combo > 0) {
                            --this.combo;
                        }
                    }

                    if (this.bulletSlots[this.loopIndex + 1] != -1) {
                        this.paintSprite(this.bulletSlots[this.loopIndex], 52, this.bulletSlots[this.loopIndex + 1], this.screenGraphics2, this.screenGraphics);
                    }

                    this.loopIndex >>= 2;
                }

                if (this.hitDirection == 1 && this.hitTimer > 0) {
                    this.paintSprite(88, 36, 589895, this.screenGraphics2, this.screenGraphics);
                } else if (this.hitDirection == -1 && this.hitTimer > 0) {
                    this.paintSprite(88, 36, 589894, this.screenGraphics2, this.screenGraphics);
                } else {
                    this.paintSprite(88, 36, 589893, this.screenGraphics2, this.screenGraphics);
                }

                // hitTimer keeps the left or right pose for a few frames, then hitDirection resets
                // to neutral.
                if (this.hitTimer > 0) {
                    --this.hitTimer;
                } else {
                    this.hitDirection = 0;
                    this.hitTimer = 0;
                }

                this.paintSprite(24, 48, 589897, this.screenGraphics2, this.screenGraphics);
                this.paintSprite(141, 48, 589897, this.screenGraphics2, this.screenGraphics);
            } else {
                for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                    this.bulletSlots[(this.loopIndex << 2) + 1] = -1;
                }

                this.candidateC = this.goalX - this.playerPos[0];
                if (this.candidateC > 0) {
                    this.drawDigits(126, 2, this.candidateC, 4, 10, this.screenGraphics2);
                }
            }

            this.drawBar();
        } else if (this.gameMode == MODE_DESERT) {
            this.drawHeader(0, 172);
            this.drawList();
            this.drawDigits(123 + 23 - 20, 172 + 2, this.candidateA, 4, 10, this.screenGraphics2);
        } else if (this.gameMode == MODE_GARDEN) {
            // Moves to the next stage when dayCount+60 reaches its column threshold. After
            // index 2 it switches to autoFire 1 instead.
            if (this.dayCount + 60 > this.columnX[this.stage] && this.autoFire == 0 && this.attackFlag == 0) {
                if (this.stage < 2) {
                    ++this.stage;
                    this.targetScreen = 38;
                    this.screenId = 38;
                } else {
                    this.autoFire = 1;
                    this.readyDelay = 0;
                }
            }

            if (this.dayCount == -30) {
                this.autoFire = 2;
                this.readyDelay = 0;
            }

            // The gauge is placed from floorY minus the camera, so it moves with the scene.
            int gaugeY = this.floorY - 64 - 8 - this.cameraY;
            gaugeY += 14;
            int gaugeX = 8;
            this.paintSprite(gaugeX, gaugeY, 786432, this.screenGraphics2, this.screenGraphics);
            if (this.screenId == 0) {
                // counter is fuel queued for the gauge, moved one unit per frame. alertFlag warns
                // when fuel plus the queued amount would reach 128.
                if (this.counter > 0) {
                    ++this.fuel;
                    --this.counter;
                    if (this.fuel + this.counter >= 128) {
                        this.alertFlag = 1;
                        this.flashTime = 100;
                    } else {
                        this.alertFlag = 0;
                    }
                } else {
                    this.alertFlag = 0;
                }

                // staminaParts and dayParts are 1/128 accumulators. Each full 128 becomes one stamina
                // or one dayCount, and the remainder is kept.
                if (this.staminaParts >> 7 > 0) {
                    ++this.stamina;
                    this.staminaParts -= 128;
                }

                if (this.dayParts >> 7 > 0) {
                    ++this.dayCount;
                    this.dayParts -= 128;
                }

                // Fuel above 128 is cut to 128 and starts sequence 0 unless an attack is running.
                if (this.fuel > 128) {
                    if (this.attackPhase == 0) {
                        this.fuel = 128;
                        this.sequence = 0;
                        this.alertFlag = 1;
                    }

                    this.flashTime = 100;
                }

                // With no fuel, dayCount drops once every 100 - 20 * actionMode frames (60 in
                // action mode 2), but not below -30.
                if (this.fuel == 0) {
                    ++this.emptyFuelTicks;
                    if (this.emptyFuelTicks == 100 - 20 * this.actionMode) {
                        if (this.dayCount > -30) {
                            --this.dayCount;
                        }

                        this.emptyFuelTicks = 0;
                    }
                }

                if (this.animId == 2) {
                    this.fuel -= 10;
                    // Stamina is lowered by 4 only while it stays above 0 after the cut.
                    if (this.stamina - 4 > 0) {
                        this.stamina -= 4;
                    }

                    this.counter = 0;
                    this.flashTime = 100;
                }

                ++this.heroFlags;
                // Every 6th frame burns one fuel, unless sequence is 58 or 59. Each burn adds 80
                // to staminaParts and 32 to dayParts, which gives about 0.625 stamina and 0.25 day per
                // burn.
                if (this.sequence != 58 && this.sequence != 59 && this.heroFlags >= 6) {
                    this.heroFlags = 0;
                    if (this.fuel > 0) {
                        --this.fuel;
                        ++this.bonusScore;
                        if (this.bonusScore == 192) {
                            this.bonusScore = 0;
                            this.readyFlag = 1;
                        }

                        this.staminaParts += 80;
                        this.dayParts += 32;
                    }
                }
            }

            // 128 fuel fills the 64-pixel gauge; e.g. fuel 96 shows 48 pixels.
            this.fillHeight = this.fuel * 64 >> 7;
            if (this.fillHeight > 64) {
                this.fillHeight = 64;
            }

            // Only the bottom fillHeight rows of the bar frame are drawn, lined up with the gauge
            // bottom.
            this.paintSpriteClipped(gaugeX, 64 + (gaugeY - this.fillHeight), 786433, this.screenGraphics2, this.screenGraphics, 0, 64 - this.fillHeight, 27, 64);
            if (this.attackFlag == 0) {
                if (this.cooldown > 0) {
                    this.paintSprite(88, 162, 393228 + this.levelNumber, this.screenGraphics2, this.screenGraphics);
                } else if (this.direction > 0) {
                    if (this.direction == 1 && this.alertFlag == 0) {
                        int digitsY = 175;
                        if (this.actionSelect == 0) {
                            this.drawDigits(104, digitsY, this.item1Count, 1, 10, this.screenGraphics2);
                        }

                        if (this.actionSelect == 1) {
                            this.drawDigits(104, digitsY, this.item2Count, 1, 10, this.screenGraphics2);
                        }

                        this.paintSprite(88, 164, 851968 + this.actionSelect, this.screenGraphics2, this.screenGraphics);
                        if (this.attackPhase == 0) {
                            this.paintSprite(43, 177, 1048576, this.screenGraphics2, this.screenGraphics);
                            this.paintSprite(133, 177, 1048577, this.screenGraphics2, this.screenGraphics);
                        }
                    }
                } else {
                    this.paintSprite(88, 164, 65566 + this.iconSelection, this.screenGraphics2, this.screenGraphics);
                    if (this.resting == 0) {
                        this.paintSprite(43, 177, 1048576, this.screenGraphics2, this.screenGraphics);
                        this.paintSprite(133, 177, 1048577, this.screenGraphics2, this.screenGraphics);
                    }
                }
            }

            // dayCount + 60 is shown with three digits.
            this.drawDigits(124, 4, 60 + this.dayCount, 2, 10, this.screenGraphics2);
            int maxWidth = 50;
            if (this.autoFire == 1) {
                // hitOffset is the progress toward the last threshold on a 50-pixel track: full
                // when autoFire is 1, otherwise dayCount / (columnX[2] - 60) of it. It is then
                // mirrored so the marker moves left. Example: columnX[2] 360 and dayCount 60 give
                // 10, mirrored to 40.
                this.hitOffset = (this.columnX[2] - 60) * maxWidth / (this.columnX[2] - 60);
            } else {
                this.hitOffset = this.dayCount * maxWidth / (this.columnX[2] - 60);
            }

            this.hitOffset = maxWidth - this.hitOffset;
            int right = 168;
            this.paintSprite(right - 63, 2, 786436, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - 4, 2, 786437, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - 55, 20, 786434, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - this.hitOffset - 8, 20, 786435, this.screenGraphics2, this.screenGraphics);
            this.drawList();
        }

        // stamina is clamped here after all modes have run, before drawMeter scales it against 128.
        if (this.stamina > 128) {
            this.stamina = 128;
        }

        this.drawMeter();
    }

    /**
     * Draws an icon and labelIndex, the retries left in the current run, as two digits.
     */
    public void drawHeader(int x, int y) {
        this.paintSprite(x + 10, y + 17 - 3, 458755, this.screenGraphics2, this.screenGraphics);
        this.drawDigits(x + 21, y, this.labelIndex, 1, 10, this.screenGraphics2);
    }

    /**
     * Draws the combo bar as three 35-pixel sections filling right to left, 8 pixels (35/4) per
     * point. Combo 1 to 4 grows the right section, 5 to 8 the middle next to a full right section,
     * and above 8 the left one. Example: combo 6 fills the right section and 16 pixels of the
     * middle.
     */
    public void drawBar() {
        this.screenGraphics2.setColor(0);
        this.screenGraphics2.fillRect(36 - 1, 20, 103 + 3, 6);
        int barW = 35;
        int step1 = barW / 4;
        int step2 = barW / 4;
        int step3 = barW / 4;
        if (this.combo > 0 && this.combo <= 4) {
            this.screenGraphics2.setColor(65280);
            this.screenGraphics2.fillRect(141 - this.combo * step1, 21, this.combo * step1, 5);
        }

        if (this.combo > 4 && this.combo <= 8) {
            this.screenGraphics2.setColor(65280);
            this.screenGraphics2.fillRect(36 + (barW << 1), 21, barW, 5);
            this.screenGraphics2.setColor(16774181);
            this.screenGraphics2.fillRect(36 + (barW << 1) - (this.combo - 4) * step2, 21, (this.combo - 4) * step2, 5);
        }

        if (this.combo > 8) {
            this.screenGraphics2.setColor(65280);
            this.screenGraphics2.fillRect(36 + (barW << 1), 21, barW, 5);
            this.screenGraphics2.setColor(16774181);
            this.screenGraphics2.fillRect(36 + barW, 21, barW, 5);
            this.screenGraphics2.setColor(16711680);
            this.screenGraphics2.fillRect(36 + barW - (this.combo - 8) * step3, 21, (this.combo - 8) * step3, 5);
        }

    }

    public void drawMeter() {
        // Stamina from 0 to 128 maps to 0 to 46 px, and gaugeHeight holds the empty part. The clip
        // width 46-gaugeHeight is the filled width.
        this.gaugeHeight = this.stamina * 46 >> 7;
        this.gaugeHeight = 46 - this.gaugeHeight;
        int y = 4;
        // Desert mode puts the meter at the bottom (y 174), garden mode at y 15 and x 32; other
        // modes use the top centre.
        if (this.gameMode == MODE_DESERT) {
            y = 174;
        } else if (this.gameMode == MODE_GARDEN) {
            y += 11;
        }

        int x = 88;
        if (this.gameMode == MODE_GARDEN) {
            x = 32;
        }

        // In mode 2 once the goal is passed, a different meter sprite pair is used.
        if (this.goalPending == 0 && this.gameMode == MODE_CITY) {
            this.paintSprite(x, y, 589899, this.screenGraphics2, this.screenGraphics);
            this.paintSpriteClipped(x, y, 589898, this.screenGraphics2, this.screenGraphics, 0, 0, 46 - this.gaugeHeight, 14);
        } else {
            this.paintSprite(x, y, 851987, this.screenGraphics2, this.screenGraphics);
            this.paintSpriteClipped(x, y, 851986, this.screenGraphics2, this.screenGraphics, 0, 0, 46 - this.gaugeHeight, 14);
        }

    }

    /**
     * Draws the energy column: a top cap that blinks when desert energy is full, ten 5-pixel
     * segments, a bottom cap, and a marker raised by energy * 50 / 128 pixels (energy 64 raises it
     * 25). In garden mode, while animMode is 0, this drawing also adds one energy every 18 calls.
     */
    public void drawList() {
        int top = this.floorY - 64 - 8 - this.cameraY;
        int offset = 0;
        int x = 149;
        if (this.gameMode == MODE_GARDEN && this.animMode == 0) {
            ++this.heroState;
            if (this.heroState == 18) {
                this.heroState = 0;
                ++this.energy;
            }
        }

        if (this.energy > 128) {
            this.energy = 128;
        }

        if (this.gameMode == MODE_DESERT) {
            if (this.energy == 128) {
                this.fullFlag = 1;
            } else {
                this.fullFlag = 0;
            }

            if (this.fullFlag == 1) {
                if ((this.screenFrame & 1) != 0 && this.screenId == 0) {
                    this.paintSprite(x, top, 851997, this.screenGraphics2, this.screenGraphics);
                } else {
                    this.paintSprite(x, top, 851988, this.screenGraphics2, this.screenGraphics);
                }
            } else {
                this.paintSprite(x, top, 851988, this.screenGraphics2, this.screenGraphics);
            }
        } else {
            this.paintSprite(x, top, 851988, this.screenGraphics2, this.screenGraphics);
        }

        top += 16;

        for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
            this.paintSprite(x, top + offset, 851991, this.screenGraphics2, this.screenGraphics);
            offset += 5;
        }

        this.paintSprite(x, top + offset, 851989, this.screenGraphics2, this.screenGraphics);
        this.barHeight = this.energy * offset >> 7;
        this.paintSprite(x, top + offset - 5 - this.barHeight, 851990, this.screenGraphics2, this.screenGraphics);
    }

    /**
     * Renders two 88 by 192 halves, each tiled with one sprite every 13 by 11 pixels. One half is
     * tiled from its right edge leftward, so the tiling matches at the centre seam. renderScene in
     * MODE_OVERWORLD later slides them outward off the screen.
     */
    public void buildTiles() {
        int width = 88;
        int height = 192;
        this.introTimer = 0;
        this.bgImageB = Image.createImage(width, height);
        this.bgImageA = Image.createImage(width, height);
        Graphics gA = this.bgImageB.getGraphics();
        Graphics gB = this.bgImageA.getGraphics();
        gA.setColor(16711680);
        gA.fillRect(0, 0, width, height);
        gB.setColor(16711680);
        gB.fillRect(0, 0, width, height);

        for (this.innerIndex = 0; this.innerIndex < height; this.innerIndex += 11) {
            for (this.loopIndex = width; this.loopIndex > -13; this.loopIndex -= 13) {
                this.paintSprite(this.loopIndex, this.innerIndex, 1114138, gA, this.screenGraphics);
            }
        }

        for (this.innerIndex = 0; this.innerIndex < height; this.innerIndex += 11) {
            for (this.loopIndex = 0; this.loopIndex < width; this.loopIndex += 13) {
                this.paintSprite(this.loopIndex, this.innerIndex, 1114138, gB, this.screenGraphics);
            }
        }

        gA = null;
        gB = null;
        System.gc();
    }

    /**
     * Sums the frame widths of a 10- or 9-glyph sequence and stores half of it in animFrame3, for
     * centering.
     */
    public void centerLogo() {
        this.menuX = 0;
        // drawnLanguage 1 measures the ten-frame row and other languages the nine-frame row;
        // renderScene starts that row at x 88 minus animFrame3.
        if (this.drawnLanguage == 1) {
            for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                this.menuX += this.getFrameWidth(1114139 + this.digitOrder[this.loopIndex]);
            }
        } else {
            for (this.loopIndex = 0; this.loopIndex < 9; ++this.loopIndex) {
                this.menuX += this.getFrameWidth(1114139 + this.altDigitOrder[this.loopIndex]);
            }
        }

        this.animFrame3 = this.menuX >> 1;
    }

    /**
     * Builds the 64 by 48 picture that screen 15 shows for language type 0 to 4, from fills and
     * lines (type 3 also paints a sprite). Any other type leaves a plain new image.
     */
    public void createButtonImage(int type) {
        int imgW = 64;
        int imgH = 48;
        this.buttonImage = Image.createImage(imgW, imgH);
        Graphics g = this.buttonImage.getGraphics();

        if (type == 0) {
            g.setColor(255);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(16777215);

            for (this.loopIndex = 8; this.loopIndex > 0; --this.loopIndex) {
                g.drawLine(0, this.loopIndex, imgW - this.loopIndex, imgH);
            }

            for (this.loopIndex = 0; this.loopIndex < 8; ++this.loopIndex) {
                g.drawLine(this.loopIndex, 0, imgW, imgH - this.loopIndex);
            }

            for (this.loopIndex = 8; this.loopIndex > 0; --this.loopIndex) {
                g.drawLine(imgW - this.loopIndex, 0, 0, imgH - this.loopIndex);
            }

            for (this.loopIndex = 0; this.loopIndex < 8; ++this.loopIndex) {
                g.drawLine(imgW, this.loopIndex, this.loopIndex, imgH);
            }

            g.setColor(16711680);

            for (this.loopIndex = 3; this.loopIndex > 0; --this.loopIndex) {
                g.drawLine(0, this.loopIndex, imgW - this.loopIndex, imgH);
            }

            for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                g.drawLine(this.loopIndex, 0, imgW, imgH - this.loopIndex);
            }

            for (this.loopIndex = 3; this.loopIndex > 0; --this.loopIndex) {
                g.drawLine(imgW - this.loopIndex, 0, 0, imgH - this.loopIndex);
            }

            for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                g.drawLine(imgW, this.loopIndex, this.loopIndex, imgH);
            }

            g.setColor(16777215);
            g.fillRect(0, (imgH >> 1) - (imgH >> 3), imgW, imgH >> 2);
            g.fillRect((imgW >> 1) - (imgW >> 3), 0, imgW >> 2, imgH);
            g.setColor(16711680);
            g.fillRect(0, (imgH >> 1) - (imgH >> 4), imgW, imgH >> 3);
            g.fillRect((imgW >> 1) - (imgW >> 4), 0, imgW >> 3, imgH);
        } else if (type == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(255);
            g.fillRect(0, 0, imgW / 3, imgH);
            g.setColor(16711680);
            g.fillRect(imgW - imgW / 3, 0, imgW >> 1, imgH);
        } else if (type == 2) {
            g.setColor(16711680);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(0);
            g.fillRect(0, 0, imgW, imgH / 3);
            g.setColor(16776960);
            g.fillRect(0, imgH - imgH / 3, imgW, imgH / 3);
        } else if (type == 3) {
            g.setColor(16776960);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(16711680);
            g.fillRect(0, 0, imgW, imgH >> 2);
            g.fillRect(0, imgH - (imgH >> 2), imgW, imgH >> 2);
            this.paintSprite(imgW / 3, imgH >> 1, 983055, g, this.screenGraphics);
        } else if (type == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(3184406);
            g.fillRect(0, 0, imgW / 3, imgH);
            g.setColor(16711680);
            g.fillRect(imgW - imgW / 3, 0, imgW >> 1, imgH);
        }

        g = null;
        System.gc();
    }

    /**
     * Renders the map-screen background once into a 176 by 192 image: a base fill, three
     * rectangles from rectData moved down 11 pixels, and 98 sprites whose position and frame come
     * from the positionTable entries chosen by animTable.
     */
    public void buildBackground() {
        this.background = Image.createImage(176, 192);
        this.screenGraphics2.setClip(0, 0, 176, 192);
        // paintSprite trims against clipX to clipH, not against the target's Graphics clip, so the
        // software clip is set to the image size first.
        this.setClip(0, 0, 176, 192);
        Graphics graphics = this.background.getGraphics();
        graphics.setColor(7249698);
        graphics.fillRect(0, 0, 176, 192);
        graphics.setColor(11698505);

        for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
            this.loopIndex <<= 2;
            graphics.fillRect(this.rectData[this.loopIndex], this.rectData[this.loopIndex + 1] + 11, this.rectData[this.loopIndex + 2], this.rectData[this.loopIndex + 3]);
            this.loopIndex >>= 2;
        }

        for (this.loopIndex = 0; this.loopIndex < 98; ++this.loopIndex) {
            this.menuX = this.animTable[this.loopIndex] * 3;
            this.paintSprite(this.positionTable[this.menuX], this.positionTable[this.menuX + 1], 983040 + this.positionTable[this.menuX + 2], graphics, this.screenGraphics);
        }

        graphics = null;
        System.gc();
    }

    /**
     * Builds the menu backdrop: a base fill, one band from bandRect, and up to 82 sprites from
     * positionTable entries after the first 49 (offset 147 = 49 * 3). A levelTable entry of -1
     * skips its sprite.
     */
    public void buildLevelImage() {
        this.background = Image.createImage(176, 192);
        this.acquireSlot(18);
        this.screenGraphics2.setClip(0, 0, 176, 192);
        this.setClip(0, 0, 176, 192);
        Graphics graphics = this.background.getGraphics();
        graphics.setColor(4570975);
        graphics.fillRect(0, 0, 176, 192);
        graphics.setColor(11319412);
        graphics.fillRect(this.bandRect[0], this.bandRect[1], 176, this.bandRect[3]);

        for (this.loopIndex = 0; this.loopIndex < 82; ++this.loopIndex) {
            this.menuX = this.levelTable[this.loopIndex] * 3;
            if (this.menuX != -3) {
                this.menuX += 147;
                this.paintSprite(this.positionTable[this.menuX], this.positionTable[this.menuX + 1], 1179648 + this.positionTable[this.menuX + 2], graphics, this.screenGraphics);
            }
        }

        this.paintSprite(88, 128, 1179659, graphics, this.screenGraphics);
        graphics = null;
        System.gc();
    }

    /**
     * Draws a trail of points around the player from positionTable. It counts down from the last
     * point and draws as many points as energy allows.
     */
    public void drawItems() {
        // rowData[10] is the first point's index and rowData[11] twice the point count. Example:
        // 20 points and energy 64 give energyFill 10, so points 19 down to 10 are drawn.
        short base = this.rowData[10];
        int halfH = this.rowData[11] >> 1;
        if (this.gameMode == MODE_CITY && this.goalPending == 0) {
            // The bar is filled from the end of the path backwards, in proportion to energy/128.
            // In mode 2 once the goal is passed it fills at half rate.
            this.energyFill = (byte) ((this.energy >> 1) * halfH >> 7);
        } else {
            this.energyFill = (byte) (this.energy * halfH >> 7);
        }

        for (this.loopIndex = halfH - 1; this.loopIndex > halfH - 1 - this.energyFill; --this.loopIndex) {
            this.menuX = base + (this.loopIndex << 1);
            this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851985, this.screenGraphics2, this.screenGraphics);
        }

    }

    public void animateTiles() {
        // Each of 10 rows reveals its point groups in thirds as itemTimers goes from 0 to 7.
        // Points with index mod 3 equal to 0 show for states 0 to 3, 1 for states 2 to 5, and 2
        // for states 4 to 7. At 8 the row stops.
        for (int slot = 0; slot < 10; ++slot) {
            // rowData holds a base index and a doubled count per row, and each point is an x, y
            // offset from the player. Frames cycle by screenFrame plus point index modulo 4, so
            // neighbouring points are out of step. Setting itemTimers[n] to 0 (command -123)
            // replays row n once over 8 frames.
            short base = this.rowData[slot << 1];
            int count = this.rowData[(slot << 1) + 1] >> 1;
            int state = this.itemTimers[slot];
            if (state < 8) {
                if (state >= 0 && state < 4) {
                    for (this.loopIndex = 0; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.screenFrame + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state >= 2 && state < 6) {
                    for (this.loopIndex = 1; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.screenFrame + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state >= 4 && state < 8) {
                    for (this.loopIndex = 2; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.screenFrame + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state < 8) {
                    ++state;
                }

                this.itemTimers[slot] = (byte) state;
            }
        }

    }

    /**
     * Rebuilds nearbyObjects and activeIdx each frame from objects whose x is within 260 pixels of
     * cameraX. Plain objects are drawn right away; flag-2 objects go to activeIdx so drawSprites
     * paints them later, over the player and slot sprites.
     */
    public void collectVisible() {
        this.spriteCount = 0;
        this.nearbyCount = 0;

        for (this.loopIndex = this.firstSprite; this.loopIndex < this.loadedCount; ++this.loopIndex) {
            this.screenX = this.objX[this.loopIndex];
            this.objectY = this.objY[this.loopIndex];
            this.screenX += this.codes[this.loopIndex];
            this.objectY += this.spriteDy[this.loopIndex];
            if (this.screenX < this.cameraX + 352 && this.screenX > this.cameraX - 352 && this.screenX > this.cameraX - 260 && this.screenX < this.cameraX + 260) {
                this.menuX = this.loopIndex << 3;
                // mapTiles uses 8 bytes per object. Byte 3 bit 2 puts the object in activeIdx
                // instead of drawing it. Bit 1 hides it. Otherwise it is drawn and listed in
                // nearbyObjects.
                if ((this.mapTiles[this.menuX + 3] & 2) == 0) {
                    if ((this.mapTiles[this.menuX + 3] & 1) == 0) {
                        this.paintSprite(this.screenX - this.cameraX, this.objectY - this.cameraY, this.objImage[this.loopIndex] + this.mapTiles[this.menuX + 0], this.screenGraphics2, this.screenGraphics);
                        this.nearbyObjects[this.nearbyCount] = (short) this.loopIndex;
                        ++this.nearbyCount;
                    }
                } else {
                    this.activeIdx[this.spriteCount] = (short) this.loopIndex;
                    ++this.spriteCount;
                }
            }
        }

    }


    /**
     * Second pass for the objects deferred by collectVisible, drawn with their current offsets;
     * then desert and water modes play their short hit effects.
     */
    public void drawSprites() {
        if (gameMode == MODE_WATER
                || gameMode == MODE_OVERWORLD
                || gameMode == MODE_DESERT
                || gameMode == MODE_CITY) {
            for (loopIndex = 0; loopIndex < spriteCount; loopIndex++) {
                menuX = activeIdx[loopIndex];
                if ((mapTiles[(menuX << 3) + 3] & 2) != 0) {
                    screenX = objX[menuX];
                    objectY = objY[menuX];
                    screenX += codes[menuX];
                    objectY += spriteDy[menuX];
                    paintSprite(screenX - cameraX, objectY - cameraY,
                            objImage[menuX] + mapTiles[(menuX << 3) + 0],
                            screenGraphics2, screenGraphics);
                }
            }
            if (gameMode != MODE_DESERT
                    && gameMode != MODE_WATER) {
                return;
            }
            // Mode 4 tracks three effects anchored at the lanePositions x and the player's y; mode 5
            // tracks six, one per bulletPos slot, anchored just left of and below the slot's
            // position.
            if (gameMode == MODE_DESERT) {
                loopIndex = 3;
            } else {
                loopIndex = 6;
            }
            index = 0;
            while (index < loopIndex) {
                if (gameMode == MODE_DESERT) {
                    menuX = lanePositions[index];
                    frameCount = playerPos[1];
                } else {
                    menuX = bulletPos[(index << 2) + 0] - 2;
                    frameCount = bulletPos[(index << 2) + 1] + 4;
                }
                // actorVelocity holds two ints per effect: type and frame
                index <<= 1;
                if (actorVelocity[index] > 0) {
                    // Kind 1 plays three frames 16 pixels below the anchor; kind 2 shows a single
                    // frame once and ends.
                    if (actorVelocity[index] == 1) {
                        paintSprite(menuX - cameraX, (frameCount + 16) - cameraY,
                                0x70000 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index + 1]++;
                        if (actorVelocity[index + 1] >= 3) {
                            actorVelocity[index] = 0;
                        }
                    }
                    if (actorVelocity[index] == 2) {
                        paintSprite(menuX - cameraX, frameCount - cameraY,
                                0xa0004 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index] = 0;
                    }
                    // Type 3 plays three frames and, on finishing, costs 32 stamina; if that would
                    // leave 0 or less, stamina is set to 0, the saved state is recorded and failCount
                    // goes up by one.
                    if (actorVelocity[index] == 3) {
                        paintSprite(menuX - cameraX, frameCount - cameraY,
                                0xa0005 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index + 1]++;
                        if (actorVelocity[index + 1] >= 3) {
                            if ((stamina - 32) > 0) {
                                stamina -= 32;
                            } else {
                                stamina = 0;
                                candidateB = savedState;
                                failCount++;
                            }
                            actorVelocity[index] = 0;
                        }
                    }
                }
                index >>= 1;
                index++;
            }
        }
    }

    /**
     * Returns to a state without a level: clears the level arrays, frees the sprite slots used in
     * play, releases text pages 1 to 4 and the tile map, and lets start-up loading begin again at
     * loadStep 0. Slots 11, 14 and 16 are not released here.
     */
    public void reset() {
        endFlag = 0;
        introDone = 0;
        loadStep = 0;
        playerPos = null;
        collisionCells = null;
        nearbyObjects = null;
        activeIdx = null;
        mapTiles = null;
        objImage = null;
        objX = null;
        objY = null;
        codes = null;
        spriteDy = null;
        hitboxes = null;
        rowOffsets = null;
        rowImages = null;
        lanePositions = null;
        actorPosX = null;
        actorStates = null;
        menuText = null;
        attackTable = null;
        actorVelocity = null;
        bulletPos = null;
        mask = null;
        freeSlot = null;
        bulletSlots = null;
        releaseSprite(0);
        releaseSprite(12);
        releaseSprite(13);
        releaseSprite(1);
        releaseSprite(5);
        releaseSprite(8);
        releaseSprite(9);
        releaseSprite(10);
        releaseSprite(3);
        releaseSprite(4);
        releaseSprite(2);
        releaseSprite(15);
        releaseSprite(18);
        releaseSprite(7);
        releaseSprite(17);
        releaseSprite(6);
        releasePage(1);
        releasePage(2);
        releasePage(3);
        releasePage(4);
        releaseLevel();
        System.gc();
    }

    /**
     * Per-frame state logic; the order matters because later blocks read sequence, attackFlag and
     * nextMenu as set by earlier ones in the same frame.
     */
    public void updateState() {
        // While direction is 1, flashTime counts down, and at 0 sequence 3 restarts unless command
        // -124 is running or highlight is set.
        if (direction == 1) {
            if (flashTime > 0) {
                flashTime--;
            } else if (command != -124 && highlight == 0) {
                sequence = 3;
            }
        }
        // While cooldown is 1, stamina drops by one on half of all frames (when bit 1 of the frame
        // counter is set).
        if (cooldown == 1) {
            if (stamina > 0) {
                if (((screenFrame >> 1) & 1) != 0) {
                    stamina--;
                }
            } else {
                // With no stamina left, dayCount falls by one every 41 frames and never goes below
                // -30.
                slowTicks++;
                if (slowTicks > 40) {
                    if (dayCount > -30) {
                        dayCount--;
                    }
                    slowTicks = 0;
                }
            }
        }
        if (readyDelay > 0) {
            readyDelay--;
        }
        // When readyDelay reaches 0 an attack arms: nextMenu picks type 1 or 2 by frame parity,
        // and autoFire 1 or 2 forces the choice. failCount 4 blocks arming.
        if (readyDelay == 0 && attackFlag == 0 && failCount != 4) {
            attackFlag = 1;
            if (cooldown > 0) {
                doorOpen = 1;
            }
            if ((screenFrame & 1) != 0) {
                nextMenu = 1;
            } else {
                nextMenu = 2;
            }
            if (autoFire == 1) {
                nextMenu = 1;
            }
            if (autoFire == 2) {
                nextMenu = 2;
            }
        }
        if (attackFlag == 1 && direction == 1 && attackPhase == 0 && alertFlag == 0) {
            flashTime = 0;
        }
        // The armed attack only starts once sequence is -1 and direction is 0; it then restarts
        // readyDelay at 1600 frames before the next one can arm.
        if (attackFlag == 1 && sequence == -1 && direction == 0) {
            acquireSlot(4);
            acquireSlot(2);

            resting = 0;
            iconSelection = 0;
            if (nextMenu == 1) {
                sequence = 22;
                playerPos[6] = gateX;
                playerPos[7] = gateY + 6;
                nextMenu = 3;
                playSound(0, 0, soundLevel, 1);
            }
            if (nextMenu == 2) {
                sequence = 18;
                playerPos[4] = leftBound;
                playerPos[5] = rightBound;
                nextMenu = 4;
                playSound(3, 0, soundLevel, 1);
            }
            readyDelay = 1600;
        }
        // flagData[58] is the current frame of sprite slot 14. At frame 1 during sequence 23 or
        // 21, the player is attached to actor pair 6-7 or 4-5.
        if (sequence == 23 && flagData[58] == 1) {
            ammoCount2 = 1;
        }
        if (sequence == 21 && flagData[58] == 1) {
            pickupFlag = 1;
        }
        if (ammoCount2 == 1) {
            playerPos[0] = playerPos[6];
            playerPos[1] = playerPos[7] + 16;
        }
        if (pickupFlag == 1) {
            playerPos[0] = playerPos[4];
            playerPos[1] = playerPos[5] + 32;
        }
        // Both branches differ only in animId (0 or 3); after 20 idle frames a random entry from
        // menuText[0..10] is shown and highlight is set so this block stops until it is cleared.
        if ((animId == 0
                && attackFlag == 0
                && failCount != 4
                && highlight == 0
                && cooldown == 0
                && direction != 2
                && attackPhase == 0)
                || (animId == 3
                && attackFlag == 0
                && failCount != 4
                && highlight == 0
                && cooldown == 0
                && direction != 2
                && attackPhase == 0)) {
            idleTicks++;
            if (idleTicks == 20) {
                // Picks one of the 11 idle sequences; a negative remainder is flipped, e.g. -7
                // becomes 7.
                idleTicks = random.nextInt() % 11;
                if (idleTicks < 0) {
                    idleTicks = -idleTicks;
                }
                sequence = menuText[idleTicks];
                idleTicks = 0;
                releaseSprite(2);
                acquireSlot(5);
                highlight = 1;
            }
        } else {
            idleTicks = 0;
        }
        if ((animId == 0
                && attackFlag == 0
                && failCount != 4
                && cooldown == 0
                && direction != 2
                && attackPhase == 0)
                || (animId == 81
                && attackFlag == 0
                && failCount != 4
                && cooldown == 0
                && direction != 2
                && attackPhase == 0)) {
            attackWait++;
            // After 200 calm frames, a bonusSignal of 3, or readyFlag, an event sequence starts
            // from attackTable or as 46. cooldown 1 then drains stamina while it runs.
            if (attackWait == 200
                    || bonusSignal == 3
                    || readyFlag == 1) {
                attackWait = random.nextInt() % 3;
                if (attackWait < 0) {
                    attackWait = -attackWait;
                }
                if (bonusSignal == 3) {
                    sequence = attackTable[1];
                    choice = 1;
                } else if (readyFlag == 1) {
                    readyFlag = 0;
                    sequence = 46;
                    choice = 0;
                } else {
                    sequence = attackTable[attackWait];
                    choice = attackWait;
                }
                attackWait = 0;
                releaseSprite(2);
                acquireSlot(5);
                acquireSlot(6);
                cooldown = 1;
                bonusSignal = 0;
            }
        }
    }

    /**
     * Desert mode, per frame: count down reloadTime, move objects in each lane by that lane's
     * speed, fill a free row slot with up to three objects from a random pattern when newRow is
     * set, then free row slots whose three objects are gone.
     */
    public void spawnShots() {
        if (reloadTime > 0) {
            // Once reloadTime runs out, newRow is set and bounceTimer counts rows. Each new row
            // sets reloadTime to 12 - rotation / 4, so rows arrive that many frames apart.
            reloadTime--;
        } else {
            newRow = 1;
            bounceTimer++;
        }
        // Objects whose column x matches one of the three lanePositions move down by that
        // column's speed in actorStates, unless bit 1 of their mapTiles flags is set.
        for (loopIndex = firstSprite + 1; loopIndex < loadedCount; loopIndex++) {
            if ((mapTiles[(loopIndex << 3) + 3] & 1) == 0) {
                if (objX[loopIndex] == lanePositions[0]) {
                    spriteDy[loopIndex] += actorStates[0];
                }
                if (objX[loopIndex] == lanePositions[1]) {
                    spriteDy[loopIndex] += actorStates[1];
                }
                if (objX[loopIndex] == lanePositions[2]) {
                    spriteDy[loopIndex] += actorStates[2];
                }
            }
        }
        if (newRow == 1) {
            // xOffset is a multiple of 4 in 0..20 and yOffset a multiple of 4 in 0..12; they index
            // the rowOffsets and rowImages patterns, three entries per row.
            int xOffset = (random.nextInt() % 6) << 2;
            int yOffset = (random.nextInt() % 4) << 2;
            if (xOffset < 0) {
                xOffset = -xOffset;
            }
            if (yOffset < 0) {
                yOffset = -yOffset;
            }
            // Higher rotation shifts the choice to the later patterns (x offsets 24 and up, y 16
            // and up): on half the frames for rotation 6 to 19, and always from 20.
            if (rotation > 5 && rotation < 10 && ((screenFrame >> 1) & 1) != 0) {
                if (yOffset < 16) {
                    yOffset += 16;
                }
                if (xOffset < 24) {
                    xOffset += 24;
                }
            }
            if (rotation >= 10 && rotation < 20 && ((screenFrame >> 0) & 1) != 0) {
                if (yOffset < 16) {
                    yOffset += 16;
                }
                if (xOffset < 24) {
                    xOffset += 24;
                }
            }
            if (rotation >= 20) {
                if (yOffset < 16) {
                    yOffset += 16;
                }
                if (xOffset < 24) {
                    xOffset += 24;
                }
            }
            // Every eighth row takes one of four fixed patterns picked from the random x offset
            // and the frame count.
            if (bounceTimer >= 8) {
                int variant = (xOffset + screenFrame) % 4;
                bounceTimer = 0;
                if (variant == 0) {
                    yOffset = 8;
                } else if (variant == 1) {
                    yOffset = 9;
                } else if (variant == 2) {
                    yOffset = 10;
                } else if (variant == 3) {
                    yOffset = 8;
                }
                xOffset = variant << 2;
                yOffset <<= 2;
            }
            reloadTime = 0;
            loopIndex = 0;
            // Claims the first free slot; its index is kept in newRow while the row is built.
            while (loopIndex < 10) {
                if (freeSlot[loopIndex] == 1) {
                    newRow = (byte) loopIndex;
                    freeSlot[loopIndex] = 0;
                    break;
                }
                loopIndex++;
            }
            innerIndex = 0;
            // each free slot owns three consecutive sprites after firstSprite
            for (loopIndex = (firstSprite + 1) + (newRow * 3); loopIndex < ((firstSprite + 4) + (newRow * 3)); loopIndex++) {
                menuX = loopIndex << 3;
                actorPosX[innerIndex + newRow * 3] = rowOffsets[xOffset + innerIndex];
                // Column speed grows with rotation: 8 plus rotation pixels per frame.
                actorStates[innerIndex + newRow * 3] = (byte) (8 + rotation);
                objX[loopIndex] = lanePositions[innerIndex];
                // Rows start 183 pixels above the player; a rowOffsets value of -1 leaves that
                // column unused.
                objY[loopIndex] = (short) (playerPos[1] - 183);
                spriteDy[loopIndex] = 0;
                if (actorPosX[innerIndex + newRow * 3] != -1) {
                    objY[loopIndex] -= actorPosX[innerIndex + newRow * 3] << 1;
                    mapTiles[menuX + 3] &= ~1;
                    // A rowImages value of 0 gives one of eight random-looking tones chosen by
                    // frame count; a positive value n picks image variant n - 1 and flag 64.
                    if (rowImages[yOffset + innerIndex] == 0) {
                        int tone = screenFrame % 8;
                        objImage[loopIndex] = 524306 + tone;
                        mapTiles[menuX + 6] = (byte) (4 + tone);
                        mapTiles[menuX + 3] = 8;
                    } else if (rowImages[yOffset + innerIndex] > 0) {
                        objImage[loopIndex] = 524303 + rowImages[yOffset + innerIndex] - 1;
                        mapTiles[menuX + 6] = (byte) (rowImages[yOffset + innerIndex] - 1);
                        mapTiles[menuX + 3] = 64;
                    }
                }
                innerIndex++;
            }
            newRow = 0;
            reloadTime += 12 - (rotation >> 2);
            if (reloadTime < 0) {
                reloadTime = 0;
            }
        }
        // A row slot is freed once all three of its objects have image 0, which pickups and
        // removals set.
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (freeSlot[loopIndex] == 0) {
                innerIndex = firstSprite + loopIndex * 3;
                if (objImage[innerIndex + 1] == 0
                        && objImage[innerIndex + 2] == 0
                        && objImage[innerIndex + 3] == 0) {
                    freeSlot[loopIndex] = 1;
                }
            }
        }
    }

    /**
     * Handles the combo tiers, the timed shot release once the player passes goalX, and charging
     * while key bit 0x10 is held.
     */
    public void updateCombo() {
        // Passing goalX (the run moves left) starts the finale once. animFrame3 becomes a
        // countdown built from combo, energy, dayCount and range, and the lanes become y 448 and
        // 464 for lane changes.
        if (playerPos[0] < goalX && sequence != 36 && goalPending == 1) {
            animFrame3 = (combo << 1) + energy + (dayCount >> 1) + (attackRange << 1);
            sequence = 36;
            goalPending = 0;
            lanePositions[0] = 448;
            lanePositions[1] = 464;
        }
        if (goalPending == 1 && introShown > 0) {
            if (screenId == 0) {
                updateSpawn();
            }
            // A tier change applies once. Tier 1 gives range 4; tier 2 gives range 6 and restarts
            // slots 0 to 6 at one tick per frame; tier 3 gives range 10.
            if (comboTier != 0 && dropTimer != comboTier) {
                if (comboTier == 1) {
                    attackRange = 4;
                    sequence = 33;
                } else if (comboTier == 2) {
                    attackRange = 6;
                    if (sequence != 33) {
                        sequence = 33;
                    }
                    loopIndex = 0;
                    while (loopIndex < 7) {
                        slotHp[loopIndex] = 0;
                        bitmapData[(loopIndex << 2) + 0] = 1;
                        loopIndex++;
                    }
                } else if (comboTier == 3) {
                    attackRange = 10;
                    sequence = 35;
                }
                dropTimer = comboTier;
                comboTier = 0;
            }
            if ((combo > 0) && (combo <= 4)) {
                comboTier = 1;
            }
            if ((combo > 4) && (combo <= 8)) {
                comboTier = 2;
            }
            if ((combo > 8) && (combo <= 12)) {
                comboTier = 3;
            }
        }
        if (goalPending != 0) {
            return;
        }
        // In the finale, each 8 steps of the countdown from 64 down turn one range point into
        // bossFlag (2 below 32, else 1) and remove a combo point. If it runs out while range is
        // left, it restarts at 8.
        if (animFrame3 > 0 || attackRange > 0) {
            animFrame3--;
            if (animFrame3 < 0) {
                animFrame3 = 0;
            }
            for (loopIndex = 64; loopIndex > 0; loopIndex -= 8) {
                if (animFrame3 == loopIndex && attackRange > 0) {
                    if (loopIndex < 32) {
                        bossFlag += 2;
                    } else {
                        bossFlag += 1;
                    }
                    attackRange -= 1;
                    if (combo > 0) {
                        combo -= 1;
                    }
                    break;
                }
            }
            // While the key is released and the release runs, one stamina is regained every five
            // frames.
            if ((currentKeys & 0x10) == 0) {
                if (animFrame3 > 0) {
                    hitTicks += 1;
                    if (hitTicks == 5) {
                        stamina += 1;
                        hitTicks = 0;
                    }
                }
            }
            if (animFrame3 == 0 && attackRange > 0) {
                animFrame3 = 8;
                if (attackRange > 0) {
                    attackRange -= 1;
                    bossFlag += 1;
                    if (combo > 0) {
                        combo -= 1;
                    }
                }
            }
        } else {
            // With countdown and range both spent, command -106 ends the run the next time
            // commands are processed.
            attackRange = 0;
            command = -106;
        }
        if ((currentKeys & 0x10) != 0
                && (alpha == 0)
                && sequence != 36) {
            // Charging costs 4 stamina and is refused unless more than 4 remains; range and combo are
            // capped at 12.
            if ((stamina - 4) > 0) {
                stamina -= 4;
                if (savedState != 37) {
                    sequence = 37;
                    savedState = 37;
                }
                // Each held frame first pays bossFlag back by 2; only when it is 0 does range grow
                // by 1 and pendingShots by 2.
                if (bossFlag > 0) {
                    bossFlag -= 2;
                } else {
                    chargeStep = 1;
                    attackRange += chargeStep;
                    pendingShots += 2;
                }
                combo = attackRange;
                if (attackRange > 12) {
                    attackRange = 12;
                    combo = 12;
                }
            }
        } else {
            if (pendingShots > 0) {
                pendingShots -= 1;
            }
            if (savedState == 37) {
                sequence = 61;
                savedState = 61;
            }
        }
    }

    /**
     * Water mode, per frame: spawn through updateSpawn, then count down the six target timers. At
     * 1 a kind-1 target (renderScene turns 0 into 1 once drawn) goes back to 0; at 0 the target
     * expires.
     */
    public void tickSlots() {
        updateSpawn();
        loopIndex = 0;
        while (loopIndex < 6) {
            // bulletPos holds four ints per slot: x, y, type and timer
            loopIndex <<= 2;
            if (bulletPos[loopIndex + 2] >= 0) {
                bulletPos[loopIndex + 3]--;
                if (bulletPos[loopIndex + 3] == 1) {
                    if (bulletPos[loopIndex + 2] == 1) {
                        bulletPos[loopIndex + 2] = 0;
                    }
                } else if (bulletPos[loopIndex + 3] <= 0) {
                    // On expiry, types other than 2, -1 and -2 cost 8 stamina (clamped at 0); the
                    // slot is then marked empty with -1.
                    if (bulletPos[loopIndex + 2] != 2 && bulletPos[loopIndex + 2] != -1
                            && bulletPos[loopIndex + 2] != -2) {
                        if ((stamina - 8) > 0) {
                            stamina -= 8;
                        } else {
                            stamina = 0;
                            candidateB = savedState;
                        }
                    }
                    bulletPos[loopIndex + 2] = -1;
                }
            }
            loopIndex >>= 2;
            loopIndex++;
        }
    }

    /**
     * Decides when targets appear. The city run spawns one bullet every 12 - 2 * comboTier -
     * animPhase frames, with animPhase cycling 0 to 3, except within 160 pixels of goalX; water
     * mode spawns every animLength frames. State 1 fills a slot, and water uses state 2 to place
     * pendingShots targets, one per call.
     */
    public void updateSpawn() {
        if (gameMode == MODE_CITY) {
            animTick++;
            if (animTick >= 12 - (comboTier << 1) - animPhase) {
                spawnState = 1;
                if ((playerPos[0] - 160) < goalX) {
                    spawnState = 0;
                }
                animTick = 0;
                animPhase++;
                if (animPhase > 3) {
                    animPhase = 0;
                }
            }
        } else if (gameMode == MODE_WATER) {
            animTick++;
            if (animTick >= animLength) {
                spawnState = 1;
                animTick = 0;
            }
        }
        if (spawnState == 1) {
            if (gameMode == MODE_CITY) {
                loopIndex = 0;
                while (loopIndex < 10) {
                    loopIndex <<= 2;
                    if (bulletSlots[loopIndex + 1] == -1) {
                        bulletSlots[loopIndex] = 24;
                        // The frame is a base plus 0 or 2. checkHit compares 851973 + hitId, and
                        // updateInput passes 2 or 4, so the two frames match the two keys.
                        bulletSlots[loopIndex + 1] = (random.nextInt() % 2) << 1;
                        bulletSlots[loopIndex + 2] = 0;
                        if (bulletSlots[loopIndex + 1] < 0) {
                            bulletSlots[loopIndex + 1] = -bulletSlots[loopIndex + 1];
                        }
                        bulletSlots[loopIndex + 1] += 851975;
                        spawnState = 0;
                        break;
                    }
                    loopIndex >>= 2;
                    loopIndex++;
                }
            } else if (gameMode == MODE_WATER) {
                // Counts slots in state -1 or -2 and queues at most animFrame of them.
                activeShots = 0;
                loopIndex = 0;
                while (loopIndex < 6) {
                    if (bulletPos[(loopIndex << 2) + 2] == -1 || bulletPos[(loopIndex << 2)
                            + 2] == -2) {
                        activeShots++;
                    }
                    loopIndex++;
                }
                pendingShots = activeShots < animFrame ? activeShots : animFrame;
                spawnState = 2;
            }
        }
        if (spawnState == 2) {
            while (pendingShots > 0) {
                // Random slots are tried until an empty one is found, and -2 slots become -1 so a
                // later try can take them. pendingShots never exceeds the count of -1 and -2
                // slots, so an empty slot always exists.
                loopIndex = random.nextInt() % 6;
                if (loopIndex < 0) {
                    loopIndex = -loopIndex;
                }
                loopIndex <<= 2;
                if (bulletPos[loopIndex + 2] == -1) {
                    bulletPos[loopIndex + 2] = random.nextInt() % 6;
                    if (bulletPos[loopIndex + 2] < 0) {
                        bulletPos[loopIndex + 2] = -bulletPos[loopIndex + 2];
                    }
                    bulletPos[loopIndex + 2] = mask[bulletPos[loopIndex + 2]];
                    bulletPos[loopIndex + 3] = ammoMax;
                    pendingShots--;
                    return;
                }
                if (bulletPos[loopIndex + 2] == -2) {
                    bulletPos[loopIndex + 2] = -1;
                }
            }
        }
    }

    /**
     * Restarts looping sounds: if the last sound started was 1, 7 or 5 and is no longer playing,
     * it plays again.
     */
    public void checkStatus() {
        if (getPlayerState(0) != Player.STARTED) {
            if (currentPlayer == 1) {
                playSound(1, 0, soundLevel, 1);
            }
            if (currentPlayer == 7) {
                playSound(7, 0, soundLevel, 1);
            }
            if (currentPlayer == 5) {
                playSound(5, 0, soundLevel, 1);
            }
        }
        // actionMode 0, 1 or 2 follows which third of the day thresholds dayCount + 60 falls in;
        // sequences 9 and 10 freeze it.
        if (sequence != 9 && sequence != 10) {
            if (dayCount + 60 <= columnX[0]) {
                actionMode = 0;
            } else if (dayCount + 60 > columnX[0] && dayCount + 60 <= columnX[1]) {
                actionMode = 1;
            } else {
                actionMode = 2;
            }
        }
        // Running out of stamina switches both screen ids to 26, except in modes 2, 6, 9 and 10.
        if (gameMode != MODE_GARDEN && gameMode != MODE_OVERWORLD && gameMode != MODE_CITY && gameMode != MODE_VIEWER && stamina <= 0) {
            targetScreen = 26;
            screenId = 26;
            playSound(6, 0, soundLevel, 1);
        }
        // When a sequence finishes, an idle highlight or a cooldown of 3 releases its sprite
        // slots.
        if (playingSequence == -1) {
            if (highlight == 1) {
                releaseSprite(5);
                highlight = 0;
            }
            if (cooldown == 3) {
                choice = 0;
                releaseSprite(5);
                releaseSprite(6);
                cooldown = 0;
            }
        }
    }

    /**
     * Starts direction 2: loads slot 3, puts pair 2-3 at the spawn point, and picks sequence 49
     * when four failures occur from direction 0, otherwise 2.
     */
    public void enterExitState() {
        acquireSlot(3);
        playerPos[2] = spawnX;
        playerPos[3] = ceilY;
        if (failCount == 4 && direction == 0) {
            sequence = 49;
        } else {
            sequence = 2;
        }
        direction = 2;
    }

    /**
     * Judges a key press against the hit zone x 77 to 89. The first bullet inside it with the
     * matching frame raises combo up to 12 and is cleared; a mismatched frame does nothing; with
     * no bullet there, a combo point and 32 stamina are lost.
     */
    public void checkHit(int hitId) {
        slotFound = 0;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (bulletSlots[loopIndex << 2] >= 77
                    && bulletSlots[loopIndex << 2] < 90) {
                slotFound = 1;
                break;
            }
        }
        loopIndex <<= 2;
        if (slotFound == 1) {
            if (bulletSlots[loopIndex + 1] != (851973 + hitId)) {
                return;
            }
            if (combo < 12) {
                combo++;
            }
            hitDirection = 1;
            hitTimer = 2;
            bulletSlots[loopIndex + 1] = -1;
            bulletSlots[loopIndex + 2] = 1;
        } else {
            // A miss lowers combo and costs 32 stamina, clamped at 0, but only when combo was above
            // 0.
            if (combo > 0) {
                combo--;
                if ((stamina - 32) > 0) {
                    stamina -= 32;
                } else {
                    stamina = 0;
                }
            }
            hitDirection = -1;
            hitTimer = 2;
        }
    }

    /**
     * Answers the pending event: choice 1, 0 and 2 start sequences 13, 15 and 9, and choice 3
     * clears failCount and switches to direction 2. cooldown 2 then marks it answered.
     */
    public void handleFireKey() {
        flashTime = 100;
        if ((keyFlags & 0x10) != 0) {
            if (playingSequence == -1 || highlight == 1) {
                if (choice == 1) {
                    sequence = 13;
                }
                if (choice == 0) {
                    sequence = 15;
                }
                if (choice == 2) {
                    sequence = 9;
                }
                if (choice == 3) {
                    failCount = 0;
                    if (direction == 0) {
                        sequence = 49;
                    }
                    direction = 2;
                }
            }
            cooldown = 2;
        }
    }

    /**
     * Steps a menu index with key 2 forward and key 1 back, wrapping: with count 3, 2 goes to 0
     * and 0 goes back to 2. keyFlags must equal the bit exactly, so two keys at once do nothing.
     */
    public int wrapIndex(int index, int count) {
        if (keyFlags == 2) {
            index++;
            if (index == count) {
                index = 0;
            }
        }
        if (keyFlags == 1) {
            index--;
            if (index < 0) {
                index = count - 1;
            }
        }
        return index;
    }


    /**
     * Per-frame controls of the current play mode. renderFrame calls this only while inputFlags
     * bit 0x20 is set, which initLevel does.
     */
    public void updateInput() {
    if (gameMode == MODE_GARDEN) {
      grounded = 0;
      // controlMode 1 chooses among three actions and uses items; controlMode 0 offers icons where
      // 0 starts resting, 1 switches to direction 2 and controlMode 1, and 2 saves and returns to
      // screen 8.
      if (controlMode == 1) {
        if (attackPhase == 0 && alertFlag == 0 && autoFire == 0 && attackFlag == 0) {
          actionSelect = wrapIndex(actionSelect, 3);
        }
        if (direction == 1) {
          if (cooldown > 0) {
            handleFireKey();
          } else if ((currentKeys & 0x10) != 0 && alertFlag == 0 && autoFire == 0 && attackFlag == 0) {
            if (actionSelect == 0 && attacking == 0) {
              idleTicks = 0;
              if (item1Count > 0) {
                flashTime = 100;
                if (sequence == -1 || highlight == 1) {
                  attackPhase = 1;
                  // Item 1 with energy 80 or more only plays sequence 32. Otherwise it is used up
                  // and queues 50 >> actionMode fuel, plus 6 in mode 2: 25 in mode 1 and 18 in
                  // mode 2.
                  if (energy >= 80) {
                    sequence = 32;
                  } else {
                    attacking = 1;
                    item1Count--;
                    if (actionMode == 2) {
                      counter += (50 >> actionMode) + 6;
                    } else {
                      counter += 50 >> actionMode;
                    }
                    sequence = 4;
                  }
                }
                // During sequence 58 the item is also used, and play continues with sequence 60.
                if (sequence == 58) {
                  item1Count--;
                  attacking = 1;
                  if (actionMode == 2) {
                    counter += (50 >> actionMode) + 6;
                  } else {
                    counter += 50 >> actionMode;
                  }
                  sequence = 60;
                }
              }
            }
            // Item 2 sets ceilingFlag, which blocks further use until command -97 clears it, and
            // adds to bonusSignal, which triggers an event at 3 in updateState.
            if (actionSelect == 1 && ceilingFlag == 0) {
              idleTicks = 0;
              if (item2Count > 0) {
                flashTime = 100;
                if (sequence == -1 || highlight == 1) {
                  attackPhase = 1;
                  item2Count--;
                  ceilingFlag = 1;
                  sequence = 5;
                  bonusSignal++;
                }
                if (sequence == 56) {
                  item2Count--;
                  ceilingFlag = 1;
                  sequence = 57;
                  bonusSignal++;
                  if (energy > 0) {
                    energy -= 50;
                  }
                  if (energy < 0) {
                    energy = 0;
                  }
                }
              }
            }
            if (actionSelect == 2) {
              idleTicks = 0;
              if (playingSequence == -1 || highlight == 1) {
                sequence = 51;
              }
            }
          }
        }
      } else if (attackFlag == 0) {
        if (cooldown > 0) {
          handleFireKey();
        } else {
          if ((keyFlags & 0x10) != 0 && direction == 0 && autoFire == 0) {
            idleTicks = 0;
            if (resting == 0) {
              if (iconSelection == 0) {
                sequence = 45;
                resting = 1;
                iconSelection = 3;
              }
              if (iconSelection == 1 && sequence != 2 && direction == 0) {
                enterExitState();
                grounded = 1;
                controlMode = 1;
              }
              if (iconSelection == 2) {
                targetScreen = 8;
                screenId = 8;
                packState(1);
                playSound(5, 0, soundLevel, 1);
              }
            } else if (iconSelection == 3) {
              sequence = 47;
            }
          }
          if (resting == 1) {
            climbFrame++;
            // Stamina rises by one every six ticks while resting.
            if (climbFrame >= 6) {
              stamina++;
              climbFrame = 0;
            }
          } else {
            iconSelection = wrapIndex(iconSelection, 3);
          }
        }
      }
      // Key 0x80 opens screen 33.
      if ((keyFlags & 0x80) != 0) {
        targetScreen = 33;
        screenId = 33;
      }
    } else if (gameMode == MODE_WATER) {
      // birdFlag keeps the player on the target just pressed for 2 frames; after that the player
      // snaps back to the marker.
      dirKey = -1;
      if (birdFlag > 0) {
        birdFlag--;
      } else {
        blockSize = playerPos[0] = objX[markerIndex];
        cameraHeight = playerPos[1] = objY[markerIndex] + 75;
        playerPos[0] += 6;
      }
      // Bit 1 alone picks target 3 and bit 2 target 2; with bit 4 they pick 0 and 1, and with bit
      // 8, 4 and 5, matching the columns and rows initLevel laid out.
      if ((keyFlags & 1) != 0) {
        dirKey = 3;
      }
      if ((keyFlags & 2) != 0) {
        dirKey = 2;
      }
      if ((keyFlags & 4) != 0 && (keyFlags & 1) != 0) {
        dirKey = 0;
      }
      if ((keyFlags & 4) != 0 && (keyFlags & 2) != 0) {
        dirKey = 1;
      }
      if ((keyFlags & 8) != 0 && (keyFlags & 1) != 0) {
        dirKey = 4;
      }
      if ((keyFlags & 8) != 0 && (keyFlags & 2) != 0) {
        dirKey = 5;
      }
      if (dirKey != -1) {
        if (birdFlag == 0) {
          birdFlag = 2;
        }
        // A live target of kind 0 or 1 scores 10 and plays effect 2. Every 200 * difficulty points
        // more targets may spawn at once; past 600 points they also spawn 4 frames sooner (at
        // least every 4) and live 2 frames less (at least 2). Kind 2 plays effect 3, which costs
        // stamina; anything else plays effect 1.
        if (bulletPos[(dirKey << 2) + 2] > -1 && bulletPos[(dirKey << 2) + 2] <= 1) {
          savedState += 10;
          actorVelocity[(dirKey << 1) + 0] = 2;
          actorVelocity[(dirKey << 1) + 1] = 0;
          bulletPos[(dirKey << 2) + 2] = -2;
          if (savedState % (20 * (difficulty * 10)) == 0) {
            if (animFrame < 6) {
              animFrame++;
            }
            difficulty++;
            if (savedState > 600) {
              if (animLength - 4 > 0) {
                animLength -= 4;
              } else {
                animLength = 4;
              }
              if (ammoMax - 2 > 0) {
                ammoMax -= 2;
              } else {
                ammoMax = 2;
              }
            }
          }
        } else if (bulletPos[(dirKey << 2) + 2] == 2) {
          actorVelocity[(dirKey << 1) + 0] = 3;
          actorVelocity[(dirKey << 1) + 1] = 0;
          bulletPos[(dirKey << 2) + 2] = -2;
        } else {
          actorVelocity[(dirKey << 1) + 0] = 1;
          actorVelocity[(dirKey << 1) + 1] = 0;
        }
        playerPos[0] = bulletPos[(dirKey << 2) + 0];
        playerPos[1] = bulletPos[(dirKey << 2) + 1] + 6;
      }
      if ((keyFlags & 0x80) != 0) {
        targetScreen = 24;
        screenId = 24;
      }
    } else if (gameMode == MODE_CITY) {
      // A start countdown: doorKey rises every 10 frames to 3, then the run starts with comboTier
      // 1.
      if (doorKey <= 2) {
        bounceTimer++;
        if (bounceTimer == 10) {
          bounceTimer = 0;
          doorKey++;
        }
      } else if (introShown == 0 && doorKey == 3) {
        comboTier = 1;
        introShown = 1;
        doorKey++;
      }
      // Before the goal, exact presses of bit 1 or 2 test hits. After it, holding bit 4 or 8 moves
      // 4 pixels per frame toward the upper or lower lane y.
      if (goalPending == 1) {
        if (keyFlags == 1) {
          dirKey = 2;
          checkHit(dirKey);
        }
        if (keyFlags == 2) {
          dirKey = 4;
          checkHit(dirKey);
        }
      } else if (alpha == 0) {
        if (currentKeys == 4) {
          if (laneIndex > 0) {
            laneIndex--;
          }
          if (playerPos[1] > lanePositions[laneIndex]) {
            playerPos[1] -= 4;
          }
        }
        if (currentKeys == 8) {
          if (laneIndex < 1) {
            laneIndex++;
          }
          if (playerPos[1] < lanePositions[laneIndex]) {
            playerPos[1] += 4;
          }
        }
      }
      // The run moves left by attackRange pixels per frame.
      playerPos[0] -= attackRange;
      if ((keyFlags & 0x80) != 0) {
        targetScreen = 24;
        screenId = 24;
      }
    } else if (gameMode == MODE_DESERT) {
      // Bits 1 and 2 step between the three lanes and snap x onto the lane.
      if (keyFlags == 1) {
        if (laneIndex > 0) {
          laneIndex--;
        }
        playerPos[0] = lanePositions[laneIndex];
      }
      if (keyFlags == 2) {
        if (laneIndex < 2) {
          laneIndex++;
        }
        playerPos[0] = lanePositions[laneIndex];
      }
      if ((keyFlags & 0x80) != 0) {
        targetScreen = 24;
        screenId = 24;
      }
    } else if (gameMode == MODE_OVERWORLD) {
      // Once sound has stopped, sequence 54 plays, only once.
      if (getPlayerState(0) != Player.STARTED && bossSpawned == 0) {
        sequence = 54;
        bossSpawned = 1;
      }
      // Key 0x10 leaves MODE_OVERWORLD: the saved state is loaded, defaults are restored if a code
      // was already shown, and screen 4 opens for a new game or screen 5 otherwise.
      if ((keyFlags & 0x10) != 0) {
        unloadScript(false);
        unpackState(0);
        if (codeShown == 1) {
          initDefaults();
        }
        if (newGame == 1) {
          targetScreen = 4;
          screenId = 4;
        } else {
          targetScreen = 5;
          screenId = 5;
        }
      }
    }
  }

  /**
   * Composes a 52 by 50 picture from layered frames of one sheet, each layer shifted by an
   * iconPart value rolled on screen 7; layer 6 adds a second frame only for values 0 to 2.
   */
  public void drawPlayerIcon(int x, int y, Graphics g) {
    g.setColor(0x3452A4);
    g.fillRect(x - 0x19, y - 0x1c, 52, 50);
    g.setColor(0x649AFC);
    g.fillRect(x - 0x19 + 6, y - 0x1c + 6, 40, 38);
    paintSprite(x, y, 0xB003A + iconPart0, g, screenGraphics);
    paintSprite(x, y, 0xB0040 + iconPart1, g, screenGraphics);
    paintSprite(x, y, 0xB0000, g, screenGraphics);
    paintSprite(x, y, 0xB0004 + iconPart2, g, screenGraphics);
    paintSprite(x, y, 0xB0010 + iconPart2, g, screenGraphics);
    paintSprite(x, y, 0xB001C + iconPart3, g, screenGraphics);
    paintSprite(x, y, 0xB0022 + iconPart3, g, screenGraphics);
    paintSprite(x, y, 0xB0028 + iconPart4, g, screenGraphics);
    paintSprite(x, y, 0xB0046 + iconPart6, g, screenGraphics);
    if (iconPart6 >= 0 && iconPart6 < 3) {
      paintSprite(x, y, 0xB0001 + iconPart6, g, screenGraphics);
    }
    paintSprite(x, y, 0xB0034 + iconPart5, g, screenGraphics);
  }

  /**
   * Shows the start-up bar while delayTicks is 1 and returns loadStep; renderFrame ends the
   * start-up when this reaches 100.
   */
  public int drawBonusBar() {
    if (delayTicks == 1) {
      drawProgressBar(0, 192, 176, 16, loadStep, 100, 0, 0xFF0000FF, screenGraphics2);
    }
    return loadStep;
  }

  /**
   * Draws one play frame in order: scroll, map, objects, the extra player sprite, water targets,
   * slot sprites, trails, deferred objects, then the HUD. MODE_OVERWORLD shows its sprite row and
   * the sliding halves instead of the HUD.
   */
  public void renderScene() {
    if (gameMode == MODE_CITY) {
      scrollCameraTo(blockSize, cameraHeight);
    }
    drawMap();
    collectVisible();
    if (gameMode == MODE_CITY) {
      blockSize = playerPos[0] + viewOffset - 48;
    }
    // playerPos[1] is moved 16 pixels down for the drawing steps below and restored afterwards;
    // commands run inside drawSpriteSlots see the moved value.
    playerPos[1] += 16;
    // A four-frame sprite cycles over the player while energy is above 80 or during animations 31
    // and 32; it advances on the play screen and always in garden mode.
    if (gameMode != MODE_OVERWORLD && (energy > 80 || animId == 31 || animId == 32)) {
      paintSprite(playerPos[0] - cameraX, playerPos[1] - cameraY, 30 + auxFlag, screenGraphics2, screenGraphics);
      if (screenId == 0 || gameMode == MODE_GARDEN) {
        auxFlag++;
        if (auxFlag >= 4) {
          auxFlag = 0;
        }
      }
    }
    if (gameMode == MODE_WATER) {
      loopIndex = 0;
      while (loopIndex < 6) {
        if (bulletPos[(loopIndex << 2) + 2] >= 0) {
          paintSprite(bulletPos[loopIndex << 2] - cameraX, bulletPos[(loopIndex << 2) + 1] - cameraY, 0xA0001 + bulletPos[(loopIndex << 2) + 2], screenGraphics2,
                  screenGraphics);
          if (bulletPos[(loopIndex << 2) + 2] == 0) {
            bulletPos[(loopIndex << 2) + 2] = 1;
          }
        } else {
          paintSprite(bulletPos[loopIndex << 2] - cameraX, bulletPos[(loopIndex << 2) + 1] - cameraY, 0xA0000, screenGraphics2, screenGraphics);
        }
        loopIndex++;
      }
    }
    drawSpriteSlots();
    animateTiles();
    if (gameMode != MODE_OVERWORLD) {
      drawItems();
    }
    playerPos[1] -= 16;
    drawSprites();
    if (gameMode != MODE_OVERWORLD && gameMode != MODE_VIEWER) {
      drawScreen();
    } else if (gameMode == MODE_OVERWORLD) {
      menuX = 88 - animFrame3;
      frameCount = 2;
      if (drawnLanguage == 1) {
        loopIndex = 0;
        while (loopIndex < 10) {
          paintSprite(menuX, frameCount, 0x11001B + digitOrder[loopIndex], screenGraphics2, screenGraphics);
          menuX += getFrameWidth(0x11001B + digitOrder[loopIndex]);
          loopIndex++;
        }
      } else {
        loopIndex = 0;
        while (loopIndex < 9) {
          paintSprite(menuX, frameCount, 0x11001B + altDigitOrder[loopIndex], screenGraphics2, screenGraphics);
          menuX += getFrameWidth(0x11001B + altDigitOrder[loopIndex]);
          loopIndex++;
        }
      }
      paintSprite(88, frameCount + 24, 0x11002A, screenGraphics2, screenGraphics);
      // After 20 frames the halves slide outward 4 pixels per frame until 88 apart. bgOffset is
      // negated around the first draw, so the left half goes to -bgOffset.
      if (introTimer == 20) {
        if (bgOffset < 88) {
          bgOffset += 4;
        }
        if (bgOffset > 0) {
          bgOffset = -bgOffset;
        }
        screenGraphics2.drawImage(bgImageB, bgOffset, 0, 0);
        if (bgOffset < 0) {
          bgOffset = -bgOffset;
        }
        screenGraphics2.drawImage(bgImageA, 88 + bgOffset, 0, 0);
      } else {
        introTimer++;
        screenGraphics2.drawImage(bgImageB, 0, 0, 0);
        screenGraphics2.drawImage(bgImageA, 88, 0, 0);
      }
    }
  }

  /**
   * Resets the 21 sprite slots and reads D5 (animation and sequence offset tables) and D4 (sprite
   * records, cell records and sequence entries, 2080, 728 and 542 bytes in a row). Offsets in
   * these tables count from D4's start, so later code subtracts the earlier part sizes.
   */
  public void loadAnimationData() {
    spawnPos = new int[21];
    slotHp = new byte[21];
    flagData = new byte[84];
    bitmapData = new byte[84];
    loopIndex = 0;
    while (loopIndex < 21) {
      spawnPos[loopIndex] = -1;
      slotHp[loopIndex] = 0;
      innerIndex = 0;
      while (innerIndex < 4) {
        flagData[(loopIndex << 2) + innerIndex] = 0;
        bitmapData[(loopIndex << 2) + innerIndex] = 0;
        innerIndex++;
      }
      loopIndex++;
    }
    clearSpriteState();
    InputStream stream = getResourceStream("D5");
    frameOffsets = new short[368];
    readShorts(stream, frameOffsets, 0, 368);
    frameTable = new short[124];
    readShorts(stream, frameTable, 0, 124);
    closeStream(stream);
    mapDataSize = 2080;
    cellDataSize = 728;
    animDataSize = 542;
    spriteRecords = new byte[mapDataSize];
    cellRecords = new byte[cellDataSize];
    sequenceData = new byte[animDataSize];
    InputStream stream2 = getResourceStream("D4");
    readBytes(stream2, spriteRecords, 0, mapDataSize);
    readBytes(stream2, cellRecords, 0, cellDataSize);
    readBytes(stream2, sequenceData, 0, animDataSize);
    closeStream(stream2);
    animId = 0;
    lastAnimId = -1;
    sequence = -1;
    playingSequence = -1;
  }

  // A non-negative entry selects an animation; a negative one is a command with an argument.
  public void loadAnimEntry() {
    // Entries are two bytes: an animation id and its hold time in ticks, or a command and its
    // argument.
    if (sequenceData[animOffset + (animFrameIndex << 1) + 0] >= 0) {
      animId = sequenceData[animOffset + (animFrameIndex << 1) + 0];
      lastAnimId = -1;
      frameTimer = 0;
    } else {
      command = sequenceData[animOffset + (animFrameIndex << 1) + 0];
      commandArg = sequenceData[animOffset + (animFrameIndex << 1) + 1];
      // command is negative here, so actorIndex is 0x7F minus its magnitude; -127 gives 0 and -1
      // gives 126.
      actorIndex = command + 0x7F;
      moveStep = 0;
    }
  }

  /**
   * Moves to the next entry, storing command entries in command as they pass, until an animation
   * entry is found. Example: entries [anim 5, command -98, anim 6] stepping from index 0 end at
   * index 2 with -98 pending.
   */
  public void advanceAnimFrame() {
    if (animFrameIndex < animFrameCount) {
      animFrameIndex++;
      while (animFrameIndex < animFrameCount) {
        loadAnimEntry();
        if (sequenceData[animOffset + (animFrameIndex << 1) + 0] >= 0) {
          break;
        }
        animFrameIndex++;
      }
      // On reaching the end, the finished sequence is kept in endedSequence and playback stops; callers
      // read endedSequence to see what just ended.
      if (animFrameIndex == animFrameCount) {
        endedSequence = sequence;
        animFrameIndex = 0;
        sequence = -1;
        playingSequence = -1;
      }
      return;
    } else {
      endedSequence = sequence;
      animFrameIndex = 0;
      sequence = -1;
      playingSequence = -1;
      return;
    }
  }

  public void updateAnimation() {
    // playingSequence holds the sequence now playing; setting sequence to a new value restarts
    // playback from entry 0 on the next call, and -1 in both means nothing is playing.
    if (sequence != playingSequence) {
      animOffset = frameTable[(sequence << 1) + 0];
      animFrameCount = frameTable[(sequence << 1) + 1];
      animFrameIndex = 0;
      frameTimer = 0;
      // Entry offsets in frameTable also count from the start of D4, so mapDataSize and
      // cellDataSize (2080 + 728) are subtracted to index sequenceData; the count is halved because
      // each entry is two bytes.
      animOffset = animOffset - mapDataSize - cellDataSize;
      animFrameCount >>= 1;
      loadAnimEntry();
      playingSequence = sequence;
    }
    if (playingSequence != -1) {
      // Each entry is held for its tick count plus one frame before the next one is taken.
      if (frameTimer < sequenceData[animOffset + (animFrameIndex << 1) + 1]) {
        frameTimer++;
      } else {
        advanceAnimFrame();
      }
    }
  }

  /**
   * Hides all 21 slots (bit 0x10) and zeroes their repeat counts; spawn and frame data are kept.
   */
  public void clearSpriteState() {
    loopIndex = 0;
    while (loopIndex < 21) {
      flagData[(loopIndex << 2) + 3] |= 0x10;
      bitmapData[(loopIndex << 2) + 2] = 0;
      loopIndex++;
    }
  }

  // Each of the 21 sprite slots uses four bytes in flagData and four in bitmapData.
  public void drawSpriteSlots() {
    // The sequence is stepped and a pending command run before drawing, so this frame's entry
    // takes effect at once.
    updateAnimation();
    if (command < 0) {
      processCommand();
    }
    byte limit = 0;
    // On a new animation the slot setup records are applied. Except in the listed sequences, slots
    // 8 to 11 are first hidden and the timing bytes of slots 8 and 9 set to -1; slots 14 and 15
    // are hidden unless sequence 21 runs.
    if (animId != lastAnimId) {
      if (sequence != 5 && sequence != 6 && sequence != 7 && sequence != 8 && sequence != 9 && sequence != 10 && sequence != 16 && sequence != 3 && sequence != 53
          && sequence != 49) {
        innerIndex = 0;
        while (innerIndex < 4) {
          flagData[(8 + innerIndex << 2) + 3] = -1;
          bitmapData[32 + innerIndex] = -1;
          bitmapData[36 + innerIndex] = -1;
          innerIndex++;
        }
      }
      if (sequence != 21) {
        flagData[59] = -1;
        flagData[63] = -1;
      }
      // Sprite records are 8 bytes: slot, base sprite id as a little-endian int, frame count,
      // start frame and flags; the current frame starts at the start frame. Cell records are 4
      // bytes: slot, ticks per frame, mode and repeat count, with the direction byte set to -1.
      animId <<= 2;
      short spriteStart = frameOffsets[animId + 0];
      int spriteCount = frameOffsets[animId + 1] >> 3;
      short cellBase = frameOffsets[animId + 2];
      int cellCount = frameOffsets[animId + 3] >> 2;
      animId >>= 2;
      // Cell offsets in the table count from the start of the combined D4 data, so subtracting
      // mapDataSize makes them indexes into cellRecords.
      int cellIndexBase = cellBase - mapDataSize;
      loopIndex = 0;
      while (loopIndex < spriteCount) {
        loopIndex <<= 3;
        int slotIndex = spriteRecords[spriteStart + loopIndex + 0] << 2;
        spawnPos[slotIndex >> 2] = readIntLE(spriteRecords, spriteStart + loopIndex + 1);
        flagData[slotIndex + 0] = spriteRecords[spriteStart + loopIndex + 5];
        flagData[slotIndex + 1] = spriteRecords[spriteStart + loopIndex + 6];
        flagData[slotIndex + 3] = spriteRecords[spriteStart + loopIndex + 7];
        flagData[slotIndex + 2] = flagData[slotIndex + 1];
        loopIndex >>= 3;
        loopIndex++;
      }
      loopIndex = 0;
      while (loopIndex < cellCount) {
        loopIndex <<= 2;
        int slotIndex = cellRecords[cellIndexBase + loopIndex + 0] << 2;
        bitmapData[slotIndex + 0] = cellRecords[cellIndexBase + loopIndex + 1];
        bitmapData[slotIndex + 1] = cellRecords[cellIndexBase + loopIndex + 2];
        bitmapData[slotIndex + 2] = cellRecords[cellIndexBase + loopIndex + 3];
        bitmapData[slotIndex + 3] = -1;
        slotHp[slotIndex >> 2] = 0;
        loopIndex >>= 2;
        loopIndex++;
      }
      lastAnimId = animId;
    }
    // Draws every visible slot at its actor pair and, on the play screen or in garden mode, moves
    // its frame on.
    loopIndex = 0;
    while (loopIndex < 21) {
      if (animMode == 1) {
        if (loopIndex == 3) {
          currentTile = spawnPos[loopIndex] + (actionMode << 2);
        } else if (loopIndex == 10) {
          // With iconPart6 set to 6, slot 10 is replaced by slot 11 and the loop index moves past
          // it, so slot 11 is not drawn a second time.
          currentTile = spawnPos[loopIndex] + iconPart6 * flagData[(loopIndex << 2) + 0];
          if (iconPart6 == 6) {
            loopIndex++;
            currentTile = spawnPos[loopIndex];
          }
        } else {
          currentTile = spawnPos[loopIndex];
        }
      } else if (loopIndex == 2) {
        if (lastAnimId != 69 && lastAnimId != 70 && lastAnimId != 73) {
          if (lastAnimId != 71 && lastAnimId != 72) {
            if (lastAnimId != 76 && lastAnimId != 78) {
              if (lastAnimId != 77 && lastAnimId != 90) {
                currentTile = spawnPos[2] + (actionMode << 2);
              } else {
                currentTile = spawnPos[2];
              }
            } else {
              currentTile = spawnPos[2] + actionMode * 3;
            }
          } else {
            currentTile = spawnPos[2] + actionMode;
          }
        } else {
          currentTile = spawnPos[2] + (actionMode << 1);
        }
      } else if (loopIndex == 7) {
        if (lastAnimId != 77 && lastAnimId != 90) {
          currentTile = spawnPos[7] + iconPart6 * flagData[(loopIndex << 2) + 0];
        } else {
          currentTile = spawnPos[7];
        }
        // Outside the overworld, iconPart6 equal to 6 makes slot 8 draw in place of slot 7 and
        // skips slot 8's own turn.
        if (gameMode != MODE_OVERWORLD && iconPart6 == 6) {
          loopIndex++;
          currentTile = spawnPos[loopIndex];
        }
      } else {
        currentTile = spawnPos[loopIndex];
      }
      loopIndex <<= 2;
      if ((flagData[loopIndex + 3] & 0x10) == 0) {
        // The flag's low bits pick the pair: n uses playerPos[2n] and [2n + 1], so n must be 0 to
        // 3.
        int offset = (flagData[loopIndex + 3] & 0xF) << 1;
        if ((flagData[loopIndex + 3] & 0x20) != 0) {
          // Bit 0x20 draws the sprite clipped at the bottom; the visible height is the frame
          // height minus hitOffset, taken from how far the pair's y lies below mapHeight - 128
          // (with 2 added).
          hitOffset = playerPos[1 + offset] - (mapHeight - 16 - 64 - 32 - 16) + 2;
          paintSpriteClipped(playerPos[0 + offset] - cameraX, playerPos[1 + offset] - cameraY, currentTile + flagData[loopIndex + 2], screenGraphics2, screenGraphics,
                  0, 0, getFrameWidth(currentTile + flagData[loopIndex + 2]), getFrameHeight(currentTile + flagData[loopIndex + 2]) - hitOffset);
        } else {
          paintSprite(playerPos[0 + offset] - cameraX, playerPos[1 + offset] - cameraY, currentTile + flagData[loopIndex + 2], screenGraphics2, screenGraphics);
        }
        if (screenId == 0 || gameMode == MODE_GARDEN) {
          // A ping-pong slot starts forward on its first tick. Forward stepping raises the frame
          // every delay ticks and calls adjustSpriteState at the last frame.
          if (bitmapData[loopIndex + 1] == 2 && bitmapData[loopIndex + 3] == -1) {
            bitmapData[loopIndex + 3] = 1;
          }
          if (bitmapData[loopIndex + 1] == 1 || bitmapData[loopIndex + 3] == 1) {
            slotHp[loopIndex >> 2]++;
            if (slotHp[loopIndex >> 2] == bitmapData[loopIndex + 0]) {
              if (flagData[loopIndex + 2] < flagData[loopIndex + 0] - 1) {
                flagData[loopIndex + 2]++;
                slotHp[loopIndex >> 2] = 0;
              } else {
                adjustSpriteState();
              }
            }
          }
          // Backward stepping stops at frame 0 in mode 3, or at the start frame on a ping-pong
          // return.
          if (bitmapData[loopIndex + 1] == 3 || bitmapData[loopIndex + 3] == 3) {
            if (bitmapData[loopIndex + 1] == 3) {
              limit = 0;
            }
            if (bitmapData[loopIndex + 3] == 3) {
              limit = flagData[loopIndex + 1];
            }
            slotHp[loopIndex >> 2]++;
            if (slotHp[loopIndex >> 2] == bitmapData[loopIndex + 0]) {
              if (flagData[loopIndex + 2] > limit) {
                flagData[loopIndex + 2]--;
                slotHp[loopIndex >> 2] = 0;
              } else {
                adjustSpriteState();
              }
            }
          }
        }
      }
      loopIndex >>= 2;
      loopIndex++;
    }
  }

  public void adjustSpriteState() {
    // loopIndex must already be multiplied by four here, as it is inside drawSpriteSlots.
    if (bitmapData[loopIndex + 1] == 2) {
      bitmapData[loopIndex + 3] ^= 2;
      if (bitmapData[loopIndex + 2] == -1) {
        slotHp[loopIndex >> 2] = 0;
        if (bitmapData[loopIndex + 3] == 1 && flagData[loopIndex + 0] - 1 > 0) {
          flagData[loopIndex + 2]++;
        }
      } else if (bitmapData[loopIndex + 2] > 0) {
        bitmapData[loopIndex + 2]--;
        slotHp[loopIndex >> 2] = 0;
      } else {
        bitmapData[loopIndex + 1] = 0;
      }
    } else if (bitmapData[loopIndex + 2] == -1) {
      flagData[loopIndex + 2] = flagData[loopIndex + 1];
      slotHp[loopIndex >> 2] = 0;
    } else if (bitmapData[loopIndex + 2] > 1) {
      bitmapData[loopIndex + 2]--;
      slotHp[loopIndex >> 2] = 0;
      flagData[loopIndex + 2] = flagData[loopIndex + 1];
    } else {
      bitmapData[loopIndex + 1] = 0;
    }
  }


    /**
     * Drives one step of text entry per call and returns 0 while editing, -1 on cancel (flag 128),
     * 1 on confirm (flag 16), and 128 when nothing changed. The first call, with screenTimer and
     * transitionPhase both 0, only sets up the buffer and caret.
     */
    public int editText(char[] chars, int maxLen) {
        if (this.screenTimer == 0 && this.transitionPhase == 0) {
            this.caretPos = 0;
            this.prevKeyTick = 0;
            this.input = new StringBuffer().append(chars);
            // Swaps in the text entry key map and keeps the previous one in savedKeyMap, so both
            // exit paths below can restore it.
            if (this.activeKeyMap != this.textEntryKeyMap) {
                this.resetKeys();
                this.savedKeyMap = this.activeKeyMap;
                this.activeKeyMap = this.textEntryKeyMap;
            }

            return 0;
        } else {
            if (this.keyFlags != 0) {
                this.prevKeyTick = this.screenTimer;

                // Digit keys cycle through the characters assigned to that key
                if (this.lastKeyCode >= KEY_NUM0 && this.lastKeyCode <= KEY_NUM9) {
                    // getMessage(65574 + digit) is page 1 message 38 plus the digit, that key's
                    // character list, loaded on demand.
                    StringBuffer keyChars = this.getMessage(65574 + (this.lastKeyCode - KEY_NUM0));
                    // A different digit key first moves the caret right, so each new key fills the
                    // next cell.
                    if (this.lastKey != this.lastKeyCode) {
                        if (this.lastKey != 0 && this.caretPos < maxLen - 1) {
                            ++this.caretPos;
                        }

                        this.keyRepeatCount = 0;
                        this.lastKey = this.lastKeyCode;
                    }

                    // The modulo keeps keyRepeatCount inside the key's character list however high it
                    // has counted, for example index 7 on a 3-character key picks index 1.
                    this.input.setCharAt(this.caretPos, keyChars.charAt(this.keyRepeatCount % keyChars.length()));
                    return 0;
                }

                this.lastKey = 0;
                if ((this.keyFlags & '\u0080') != 0) {
                    this.resetKeys();
                    this.activeKeyMap = this.savedKeyMap;
                    return -1;
                }

                if ((this.keyFlags & 16) != 0) {
                    this.resetKeys();
                    this.activeKeyMap = this.savedKeyMap;
                    return 1;
                }

                if (this.caretPos > 0 && (this.keyFlags & 1) != 0) {
                    --this.caretPos;
                }

                if (this.caretPos < maxLen - 1 && (this.keyFlags & 2) != 0) {
                    ++this.caretPos;
                }

                // Up/down step the character under the caret through the alphabet
                if ((this.keyFlags & 12) != 0) {
                    String alphabet = this.getMessage(65573).toString();
                    int pos = alphabet.indexOf(this.input.charAt(this.caretPos));
                    // Down (8) steps forward and up (4) back through the alphabet message,
                    // wrapping. A character not in the alphabet becomes the first letter going
                    // down and the last going up.
                    ++pos;
                    if (this.keyFlags == 4) {
                        pos -= 2;
                    }

                    if (pos >= alphabet.length()) {
                        pos = 0;
                    }

                    if (pos < 0) {
                        pos = alphabet.length() - 1;
                    }

                    this.input.setCharAt(this.caretPos, alphabet.charAt(pos));
                    return 0;
                }
            } else if (this.screenTimer - this.prevKeyTick > 15 && this.caretPos < maxLen - 1 && this.lastKey != 0) {
                this.lastKey = 0;
                this.keyRepeatCount = 0;
                ++this.caretPos;
            }

            return 128;
        }
    }

    /**
     * Builds a menu one item per frame (inputMode 0), then handles input. It returns 128 while
     * building, -1 on key 0x80, the index on key 0x10, or otherwise the selection ORed with 128.
     * drawFlags bit 64 turns it into a scrolling page that returns 1 on key 0x10.
     */
    public int drawMenu(Graphics graphics, int[] ids, int offset, int total, int style) {
        if (this.inputMode == 0) {
            if (this.screenTimer == 0) {
                // The first frame of a screen frees the previous item images.
                for (int slot = 0; slot < 15; ++slot) {
                    this.itemImages[slot] = null;
                }

                this.itemCount = 0;
                this.enabledMask = 0;
                this.overflow = false;
                System.gc();
                this.contentY = 0;
            }

            int y = this.contentY;
            // Items stack with a 6-pixel gap below the previous one.
            if (this.itemCount != 0) {
                y = this.itemX[1 + (this.itemCount - 1 << 1)] + this.itemWidths[1 + (this.itemCount - 1 << 1)] + 6;
            }

            // Only items with non-negative ids are marked selectable.
            if (ids[this.itemCount + offset] >= 0) {
                this.enabledMask |= 1 << this.itemCount;
            }

            this.buildItemImage(graphics, ids[this.itemCount + offset], this.itemCount, y, style, 166, 176);
            ++this.itemCount;
            if (this.itemCount != total) {
                return 128;
            }

            this.inputMode = 1;
            // Bit 16 makes item 0 a title: it is not selectable, and the stored selection moves to
            // 1 when it was 0.
            if ((this.drawFlags & 16) != 0) {
                this.enabledMask &= -2;
                if (this.itemState[this.screenId] == 0) {
                    this.itemState[this.screenId] = 1;
                }
            }

            // Centre the items vertically when they do not fill the screen
            if ((this.drawFlags & 32) != 0) {
                int bottom = 187;
                if (this.itemX[1 + (this.itemCount - 1 << 1)] + this.itemWidths[1 + (this.itemCount - 1 << 1)] < bottom) {
                    int first = 0;
                    if ((this.drawFlags & 16) != 0) {
                        ++first;
                    }

                    if (style == 4) {
                        ++first;
                    }

                    // Items after the title, and after one more when style is 4, move down by half
                    // the free space above y 187.
                    int gap = bottom - (this.itemX[1 + (this.itemCount - 1 << 1)] + this.itemWidths[1 + (this.itemCount - 1 << 1)]);

                    while (first < this.itemCount) {
                        this.itemX[1 + (first << 1)] += gap >> 1;
                        ++first;
                    }
                }
            }

            this.screenTimer = 0;
            this.currentFrame = this.itemState[this.screenId];
            this.fadeValue = 0;
            this.scrollX = 0;
        }

        // In the live phase the list eases toward an offset that keeps the selected item above y
        // 187, halving the gap each frame; a gap of 20 closes by 10.
        if (this.transitionPhase == 1) {
            if ((this.drawFlags & 64) == 0) {
                this.scrollX = 0;
                int last = (this.currentFrame << 1) + 1;
                if (this.itemX[last] + this.itemWidths[last] > 187) {
                    this.scrollX = 187 - (this.itemX[last] + this.itemWidths[last]);
                }
            }

            int delta = this.fadeValue - this.scrollX;
            if (delta != 0) {
                this.fadeValue -= delta >> 1;
            }
        }

        int value;
        for (value = 0; value < this.itemCount; ++value) {
            this.drawItem(value);
        }

        if (this.overflow) {
            value = 1048589;
            int arrowX = 160;
            if (this.itemCount == 1) {
                arrowX = this.itemX[0] + this.itemWidths[0] - 12;
            }

            paintSprite(arrowX, this.contentY + 5 + 5, value + 1, graphics, this.screenGraphics);
            paintSprite(arrowX, 182, value, graphics, this.screenGraphics);
        }

        if ((this.drawFlags & 64) == 0) {
            value = 0;
            if ((this.keyFlags & 128) != 0) {
                return -1;
            }

            if ((this.keyFlags & 8) != 0) {
                ++value;
            } else if ((this.keyFlags & 4) != 0) {
                --value;
            } else if ((this.keyFlags & 16) != 0) {
                return this.currentFrame;
            }

            // Move the selection, skipping disabled items
            for (int tries = 0; tries < total; ++tries) {
                this.currentFrame += value;
                if (this.currentFrame < 0) {
                    this.currentFrame = total - 1;
                } else if (this.currentFrame == total) {
                    this.currentFrame = 0;
                }

                if ((this.enabledMask & 1 << this.currentFrame) != 0) {
                    break;
                }
            }

            return this.currentFrame | 128;
        } else {
            // Scrolling page: a fresh up or down press moves 8 pixels and holding moves 2. The
            // offset stays between showing the end and 0.
            if ((this.keyFlags & 4) != 0) {
                this.scrollX += 8;
            } else if ((this.keyFlags & 8) != 0) {
                this.scrollX -= 8;
            } else if ((this.currentKeys & 4) != 0) {
                this.scrollX += 2;
            } else if ((this.currentKeys & 8) != 0) {
                this.scrollX -= 2;
            } else {
                if ((this.keyFlags & 128) != 0) {
                    return -1;
                }

                if ((this.keyFlags & 16) != 0) {
                    return 1;
                }
            }

            int last = (this.itemCount - 1 << 1) + 1;
            if (this.scrollX + this.itemX[last] + this.itemWidths[last] + 10 + 5 < 192) {
                this.scrollX = 187 - this.itemX[last] - this.itemWidths[last] - 10;
            }

            if (this.scrollX > 0) {
                this.scrollX = 0;
            }

            return 128;
        }
    }

    /**
     * Draws one item at its slide position. In phase 0 it moves from targetY to its place over 10
     * ticks, e.g. from 292 to 100 it is at 196 on tick 5; in phase 2 it drops by targetY / 5 per
     * tick. Screen 24 skips the slide.
     */
    public void drawItem(int slot) {
        int base = slot << 1;
        // With targetScreen 0 the item is drawn only during the first 4 ticks.
        if (this.targetScreen == 0 && this.screenTimer >= 4) {
            return;
        }

        int x = this.itemX[base];
        int y = this.itemX[base + 1];
        if (this.screenId != 24) {
            if (this.transitionPhase == 0) {
                y = this.targetY[base + 1] + this.screenTimer * (y - this.targetY[base + 1]) / 10;
            } else if (this.transitionPhase == 2) {
                // Slides out by targetY/5 per tick in transitionPhase 2.
                y += this.screenTimer * this.targetY[base + 1] / 5;
            }
        }

        if ((this.drawFlags & 16) != 0 && base == 0) {
            y = this.itemX[base + 1];
        }

        this.screenGraphics2.drawImage(this.itemImages[slot], x, y + this.fadeValue, 0);
        // overflow is set when an item runs below 192 in the live phase, so drawMenu shows scroll
        // arrows; it is cleared while sliding.
        if (this.transitionPhase == 1) {
            if (y + this.fadeValue + this.itemWidths[base + 1] > 192) {
                this.overflow = true;
            }
        } else {
            this.overflow = false;
        }

        // Selection markers on both sides of the current item
        if (slot == this.currentFrame && (this.drawFlags & 8) == 0) {
            if ((this.transitionPhase != 2 || this.prevX[base] < 172) && ((this.drawFlags & 128) == 0 || this.transitionPhase != 0)) {
                paintSprite(-(getFrameWidth(this.flagA) >> 1) + this.itemX[base], y + (this.itemImages[slot].getHeight() >> 1) + this.fadeValue, this.flagA, this.screenGraphics2, this.screenGraphics);
            }

            if ((this.transitionPhase != 2 || this.prevX[base] + this.itemWidths[base] > 4) && ((this.drawFlags & 128) == 0 || this.transitionPhase != 0)) {
                paintSprite(this.itemImages[slot].getWidth() - 1 + (getFrameWidth(this.flagB) >> 1) + this.itemX[base], y + (this.itemImages[slot].getHeight() >> 1) + this.fadeValue, this.flagB, this.screenGraphics2, this.screenGraphics);
            }
        }

        this.prevX[base] = x;
        this.prevX[base + 1] = y;
    }

    /**
     * Renders one menu item into its own image. The text is measured first to size it, some
     * screens get fixed heights or extra drawings, then the tiled frame and centred label are
     * drawn. Position, size and slide start are recorded for drawItem, and the height is returned.
     */
    public int buildItemImage(Graphics graphics, int messageId, int slot, int y, int style, int textWidth, int areaWidth) {
        // With null graphics drawText only measures, returning 16 pixels per line; 1 is added.
        int height = this.drawText(this.getMessage(messageId), null, 88, 0, 17, 0, 0, 0, 16, textWidth, 0, -1, 0, 0, 0) + 1;
        int textHeight = height;
        boolean custom = false;
        if (this.screenId == 26 && slot == 1) {
            if (this.gameMode == MODE_DESERT) {
                height = 22;
            }

            if (this.gameMode == MODE_WATER) {
                height = 22;
            }

            if (this.gameMode == MODE_CITY) {
                height = 21;
            }

            custom = true;
        }

        if (this.screenId == 25 || this.screenId == 7) {
            height += 60;
        }

        if (this.screenId == 20 && slot == 1) {
            if (this.previousScreen == 32) {
                height = 154;
            } else {
                height = 131;
            }

            custom = true;
        }

        if (this.screenId == 40 && slot == 1) {
            height = 68;
            custom = true;
        } else {
            height += 4;
        }

        int labelY = height + 4 - textHeight >> 1;
        // Width is the text width plus 6 rounded up to a multiple of 8 (text 100 wide gives 112),
        // but at least 176 minus two marker widths.
        int width = contentWidth + 6 + 7 >> 3 << 3;
        int base = slot << 1;
        if (width < 176 - (getFrameWidth(this.flagA) << 1)) {
            width = 176 - (getFrameWidth(this.flagA) << 1);
        }

        // Centred in areaWidth: 112 wide in 176 gives x 32.
        this.itemX[base] = areaWidth - width >> 1;
        this.itemX[base + 1] = y;
        int slotIndex = base >> 1;
        this.itemImages[slotIndex] = Image.createImage(width, height);
        Graphics g = this.itemImages[slotIndex].getGraphics();
        this.setClip(0, 0, 176, 208);

        // Frame: tiled background rows, then top and bottom borders
        int row;
        // Frame tiles are rows 22 pixels high and columns 18 pixels wide.
        for (row = 0; row < height; row += 22) {
            paintSprite(0, row, 1048578, g, this.screenGraphics);

            for (int col = 0; col < width - 18; col += 18) {
                paintSprite(col + 18, row, 1048579, g, this.screenGraphics);
            }

            paintSprite(width - 18, row, 1048580, g, this.screenGraphics);
        }

        for (row = 0; row < width; row += 18) {
            paintSprite(row, 0, 1048581, g, this.screenGraphics);
            paintSprite(row, height - 2, 1048581, g, this.screenGraphics);
        }

        if (this.screenId == 25 || this.screenId == 7) {
            this.drawPlayerIcon(width >> 1, 32, g);
        }

        if (this.screenId == 26) {
            if (slotIndex == 1) {
                if (this.gameMode == MODE_DESERT) {
                    // Writes item2Reward and item1Reward as a side effect of rendering. Screen 40 later
                    // shows these values.
                    this.item2Reward = (this.candidateA >> 2) / 100;
                    this.item1Reward = (this.candidateA >> 1) / 100;
                    paintSprite(18, 4, 851992, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateA, 4, 10, g);
                }

                // Water rewards one item-1 per 150 points and a quarter as many item-2s; 700
                // points give 4 and 1. The city run uses 300 points per item.
                if (this.gameMode == MODE_WATER) {
                    this.item1Reward = this.candidateB / 150;
                    this.item2Reward = this.item1Reward >> 2;
                    paintSprite(20, 4, 851993, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateB, 4, 10, g);
                }

                if (this.gameMode == MODE_CITY) {
                    this.item1Reward = this.candidateC / 300;
                    this.item2Reward = this.item1Reward >> 2;
                    paintSprite(23, 4, 851994, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateC, 4, 10, g);
                }
            }
        }

        if (this.screenId == 40 && slotIndex == 1) {
            paintSprite(23, 4, 851968, g, this.screenGraphics);
            paintSprite(23, 34, 851969, g, this.screenGraphics);
            this.drawDigits(width - 40, 13, this.item1Reward, 1, 10, g);
            this.drawDigits(width - 40, 43, this.item2Reward, 1, 10, g);
        }

        // Itemised totals with a separator line and the grand total
        if (this.screenId == 20 && slotIndex == 1) {
            row = 8;
            int left = 32;
            paintSprite(left + 4, row, 851992, g, this.screenGraphics);
            this.drawDigits(left + 18 + 16, row + 2, this.bestA, 4, 10, g);
            row += 14;
            paintSprite(left - 16, row, 851995, g, this.screenGraphics);
            row += 14;
            paintSprite(left + 4, row, 851993, g, this.screenGraphics);
            this.drawDigits(left + 18 + 16, row + 2, this.bestB, 4, 10, g);
            row += 14;
            paintSprite(left - 16, row, 851995, g, this.screenGraphics);
            row += 14;
            paintSprite(left + 4, row, 851994, g, this.screenGraphics);
            this.drawDigits(left + 18 + 16, row + 2, this.bestC, 4, 10, g);
            if (this.previousScreen == 32) {
                row += 14;
                paintSprite(left - 16, row, 851995, g, this.screenGraphics);
                row += 14;
                paintSprite(left + 4 + 6, row, 786437, g, this.screenGraphics);
                this.drawDigits(left + 18 + 16, row + 2, this.endBonus, 4, 10, g);
            }

            row += 22;
            g.setColor(9644800);
            g.fillRect(4, row, width - 8, 2);
            row += 14;
            paintSprite(left - 16, row, 851996, g, this.screenGraphics);
            // The grand total is the sum of the three best values plus endBonus. endBonus is
            // drawn as its own line only when previousScreen is 32, but it is always added.
            this.grandTotal = this.bestA + this.bestB + this.bestC + this.endBonus;
            this.drawDigits(left + 18 + 16, row + 2, this.grandTotal, 4, 10, g);
        }

        if (!custom) {
            if (this.screenId != 25 && this.screenId != 7) {
                this.drawLabel(messageId, g, slotIndex, labelY, textWidth, 6699525);
            } else {
                this.drawLabel(messageId, g, slotIndex, labelY + 32 - 2, textWidth, 6699525);
            }
        }

        // targetY starts at the item's place; layoutMode 1 moves it 192 pixels lower, so the item
        // slides up into place.
        this.targetY[slotIndex << 1] = this.itemX[slotIndex << 1];
        this.targetY[(slotIndex << 1) + 1] = this.itemX[(slotIndex << 1) + 1];
        if (this.layoutMode == 1) {
            this.targetY[(slotIndex << 1) + 1] += 192;
        }

        int offset = slotIndex << 1;
        this.itemWidths[offset] = width;
        this.itemWidths[offset + 1] = height;
        this.dirty = 0;
        return height;
    }

    /**
     * Draws the message centred in the item image with outline flag 1 and 16-pixel lines.
     */
    public void drawLabel(int messageId, Graphics graphics, int slot, int y, int textWidth, int color) {
        this.drawText(this.getMessage(messageId), graphics, this.itemImages[slot].getWidth() >> 1, y + 1, 17, 0, 0, 0, 16, textWidth, 0, color, 1, 0, 14651454);
    }

    public void clearImages() {
        for (int n = 0; n < 15; ++n) {
            this.itemImages[n] = null;
        }

        System.gc();
    }

    /**
     * Sets up a new game: starting stats, two of item 1 and one of item 2, stamina 64, a fixed
     * default name padded to 8 characters, and the day thresholds 120, 240 and 360.
     */
    public void initDefaults() {
        this.playerName = null;
        this.playerName = new char[8];
        this.helpSeen = 0;
        this.dayCount = 0;
        this.timeLimit = 120;
        this.bonus = 0;
        this.frameTicks = 0;
        this.fuel = 0;
        this.stamina = 64;
        this.energy = 0;
        this.item1Count = 2;
        this.item2Count = 1;
        this.bestA = 0;
        this.bestB = 0;
        this.bestC = 0;
        this.candidateA = 0;
        this.candidateB = 0;
        this.candidateC = 0;
        this.recordFlagX = 0;
        this.failCount = 0;
        this.stage = 0;
        this.cheatFlag = 0;
        this.iconPart0 = 0;
        this.iconPart1 = 0;
        this.iconPart2 = 0;
        this.iconPart3 = 0;
        this.iconPart4 = 0;
        this.iconPart5 = 0;
        this.iconPart6 = 0;
        this.newGame = 1;
        this.nameLength = 8;
        this.maxNameLength = 8;
        this.codeShown = 0;
        this.playerName[0] = 80;
        this.playerName[1] = 73;
        this.playerName[2] = 71;
        this.playerName[3] = 71;
        this.playerName[4] = 89;
        this.playerName[5] = 32;
        this.playerName[6] = 32;
        this.playerName[7] = 32;
        this.columnX[0] = this.timeLimit;
        this.columnX[1] = this.timeLimit + this.timeLimit;
        this.columnX[2] = this.timeLimit + (this.timeLimit << 1);
    }

    // Record layout: length at 0, settings at 5..10, player name at 11, stats from 19, flags at 87..100
    public void packState(int section) {
        // Section 0 stores settings. Section 1 stores the whole game and marks it as saved (byte
        // 100 = 0). Section 2 only sets byte 100 to 1, marking no saved game, so unpackState falls
        // back to defaults. Every call writes the full 101-byte buffer.
        if (section == 0) {
            this.recordBuf[5] = (byte)this.soundLevel;
            this.recordBuf[6] = this.language;
            writeIntLE(this.codeThreshold, this.recordBuf, 7);
        } else if (section == 1) {
            int n;
            for (n = 0; n < this.nameLength; ++n) {
                this.recordBuf[11 + n] = (byte)this.playerName[n];
            }

            writeIntLE(this.helpSeen, this.recordBuf, 19);
            writeIntLE(this.dayCount, this.recordBuf, 23);
            writeIntLE(this.timeLimit, this.recordBuf, 27);
            writeIntLE(this.bonus, this.recordBuf, 31);
            writeIntLE(this.frameTicks, this.recordBuf, 35);
            writeIntLE(this.fuel, this.recordBuf, 39);
            writeIntLE(this.stamina, this.recordBuf, 43);
            writeIntLE(this.energy, this.recordBuf, 47);
            writeIntLE(this.item1Count, this.recordBuf, 51);
            writeIntLE(this.item2Count, this.recordBuf, 55);
            writeIntLE(this.bestA, this.recordBuf, 59);
            writeIntLE(this.bestB, this.recordBuf, 63);
            writeIntLE(this.bestC, this.recordBuf, 67);
            writeIntLE(this.candidateA, this.recordBuf, 71);
            writeIntLE(this.candidateB, this.recordBuf, 75);
            writeIntLE(this.candidateC, this.recordBuf, 79);
            writeIntLE(this.recordFlagX, this.recordBuf, 83);
            this.recordBuf[87] = this.failCount;
            this.recordBuf[88] = this.stage;
            this.recordBuf[89] = this.cheatFlag;
            this.recordBuf[90] = this.iconPart0;
            this.recordBuf[91] = this.iconPart1;
            this.recordBuf[92] = this.iconPart2;
            this.recordBuf[93] = this.iconPart3;
            this.recordBuf[94] = this.iconPart4;
            this.recordBuf[95] = this.iconPart5;
            this.recordBuf[96] = this.iconPart6;
            this.recordBuf[97] = this.nameLength;
            this.recordBuf[98] = this.maxNameLength;
            this.recordBuf[99] = this.codeShown;
            this.recordBuf[100] = 0;
        } else if (section == 2) {
            this.recordBuf[100] = 1;
        }

        // Byte 0 holds 101 as the validity mark loadStore checks.
        writeIntLE(101, this.recordBuf, 0);
        StringBuffer key = new StringBuffer().append("S0");
        int written = saveRecord(key.toString(), 0, 101, this.recordBuf);
        if (written != 101) {
            // Save failed: store a zero length so the record is treated as empty
            writeIntLE(0, this.recordBuf, 0);
            saveRecord(key.toString(), 0, 4, this.recordBuf);
        }

    }

    /**
     * Restores the game from recordBuf when byte 100 is 0, otherwise sets up a new game with
     * defaults. Bytes 5 and 6 are applied by loadStore.
     */
    public void unpackState(int section) {
        if (this.recordBuf[100] == 0) {
            this.codeThreshold = readIntLE(this.recordBuf, 7);
            this.helpSeen = readIntLE(this.recordBuf, 19);
            this.dayCount = readIntLE(this.recordBuf, 23);
            this.timeLimit = readIntLE(this.recordBuf, 27);
            this.bonus = readIntLE(this.recordBuf, 31);
            this.frameTicks = readIntLE(this.recordBuf, 35);
            this.fuel = readIntLE(this.recordBuf, 39);
            this.stamina = readIntLE(this.recordBuf, 43);
            this.energy = readIntLE(this.recordBuf, 47);
            this.item1Count = readIntLE(this.recordBuf, 51);
            this.item2Count = readIntLE(this.recordBuf, 55);
            this.bestA = readIntLE(this.recordBuf, 59);
            this.bestB = readIntLE(this.recordBuf, 63);
            this.bestC = readIntLE(this.recordBuf, 67);
            this.candidateA = readIntLE(this.recordBuf, 71);
            this.candidateB = readIntLE(this.recordBuf, 75);
            this.candidateC = readIntLE(this.recordBuf, 79);
            this.recordFlagX = readIntLE(this.recordBuf, 83);
            this.failCount = this.recordBuf[87];
            this.stage = this.recordBuf[88];
            this.cheatFlag = this.recordBuf[89];
            this.iconPart0 = this.recordBuf[90];
            this.iconPart1 = this.recordBuf[91];
            this.iconPart2 = this.recordBuf[92];
            this.iconPart3 = this.recordBuf[93];
            this.iconPart4 = this.recordBuf[94];
            this.iconPart5 = this.recordBuf[95];
            this.iconPart6 = this.recordBuf[96];
            this.nameLength = this.recordBuf[97];
            this.maxNameLength = this.recordBuf[98];
            this.codeShown = this.recordBuf[99];
            this.playerName = null;
            this.playerName = new char[this.nameLength];

            for (int n = 0; n < this.nameLength; ++n) {
                this.playerName[n] = (char)this.recordBuf[11 + n];
            }

            // Thresholds are rebuilt from the restored timeLimit, as in initDefaults.
            this.columnX[0] = this.timeLimit;
            this.columnX[1] = this.timeLimit + this.timeLimit;
            this.columnX[2] = this.timeLimit + (this.timeLimit << 1);
            // This branch runs only when byte 100 is 0, so newGame always becomes 0 here.
            this.newGame = this.recordBuf[100];
        } else {
            this.initDefaults();
        }

    }

    /**
     * Reads record 0 of store S0 into recordBuf at start-up; sound level and language take effect
     * at once.
     */
    public void loadStore() {
        byte[] data = loadRecord(new StringBuffer().append("S0").toString(), 0);
        // Accepts only a record whose first int is 101. Anything else, including a missing record,
        // resets to soundLevel 1 with byte 100 set to 1, so unpackState later chooses the defaults.
        if (data != null && readIntLE(data, 0) == 101) {
            this.soundLevel = data[5];
            this.language = data[6];

            for (int n = 0; n < 101; ++n) {
                this.recordBuf[n] = data[n];
            }

        } else {
            this.soundLevel = 1;

            for (int n = 0; n < 101; ++n) {
                this.recordBuf[n] = 0;
            }

            this.recordBuf[100] = 1;
        }
    }

    /**
     * Allocates the menu and save buffers, reads the 48-entry screen flag table from D8, seeds the
     * random source with the clock, and loads the saved record and the sprite and animation
     * tables. loadResources calls it last.
     */
    public void initialize(GameScreen screen) {
        this.itemState = new int[47];
        this.itemX = new int[30];
        this.targetY = new int[30];
        this.prevX = new int[30];
        this.itemWidths = new int[30];
        this.itemImages = new Image[15];
        this.playerName = new char[8];
        this.nameBuf = new char[8];
        this.columnX = new int[3];
        this.recordBuf = new byte[101];
        this.frameSequence = new int[48];
        InputStream stream = getResourceStream("D8");
        readInts(stream, this.frameSequence, 0, 48);
        closeStream(stream);
        this.random.setSeed(System.currentTimeMillis());
        this.loadStore();
        this.loadSpriteData();
        this.loadAnimationData();
    }

    public void releaseBackground() {
        this.background = null;
        System.gc();
    }

    /**
     * Sets the soft keys and puts the message into messages[0], where an item's '&1' shows it.
     */
    public void showMessage(int messageId, StringBuffer text, StringBuffer other) {
        this.setText(text, other);
        this.messages[0] = new StringBuffer().append((Object) this.getMessage(messageId));
    }


    // One frame of the screen state machine: draws the current screen, reads the keys
    // and moves to the next screen once the transition has run.
    public void renderScreen() {
        // Menu screens use the default key map and 40 ms frames; screens that need something else
        // set it again below.
        activeKeyMap = defaultMap;
        frameDelay = 40L;
        int i = 0;
        // screenFrame being 0 marks a fresh entry into this method; i = 1 then tells the chosen
        // screen branch to run its one-time setup this frame.
        if (screenFrame == 0) {
            setPage(language);
            acquirePage(1);
            acquirePage(2);
            screenTimer = 0;
            inputMode = 0;
            transitionPhase = 0;
            // Both fields were set to 0 on the two lines above, so this test always passes and i
            // is 1 whenever screenFrame is 0.
            if (screenTimer == 0 && transitionPhase == 0)
                i = 1;
        }
        // Keeps sound 5 repeating on menu screens.
        if (getPlayerState(0) != Player.STARTED && currentPlayer == 5)
            playSound(5, 0, soundLevel, 1);
        // 0 while entering, 1 once input is live, 2 while leaving.
        if (transitionPhase == 0) {
            if (drawFlags == 1024) {
                drawFlags = 0;
            }
            drawFlags = frameSequence[screenId];
            // The live phase begins once the items are built and 10 ticks have passed, a key is
            // pressed, or flag 0x80 skips the wait.
            if (inputMode == 1 && (screenTimer > 10 || keyFlags != 0 || (drawFlags & 0x80) != 0)) {
                resetKeys();
                transitionPhase = 1;
                keyFlags = 0;
            }
        } else if (transitionPhase == 2 && (screenTimer == 5 || keyFlags != 0 || (drawFlags & 0x100) != 0)) {
            screenTimer = 5;
            keyFlags = 0;
        }
        int j = 208;
        if ((drawFlags & 0xa00) == 0)
            j = 192;
        setClip(0, 0, 176, j);
        screenGraphics2.setClip(0, 0, 176, j);
        if ((drawFlags & 2) != 0 && endFlag != 1 && screenId != 35) {
            setClip(0, 0, 176, 192);
            screenGraphics2.setClip(0, 0, 176, 192);
            screenGraphics2.setColor(4570975);
            screenGraphics2.fillRect(0, 0, 176, 208);
            setClip(0, 0, 176, j);
            screenGraphics2.setClip(0, 0, 176, j);
        }
        if ((drawFlags & 0x800) != 0) {
            int k = 208;
            if ((drawFlags & 0x200) == 0)
                k -= 16;
            screenGraphics2.setClip(0, 0, 176, k + 0);
            setClip(0, 0, 176, k + 0);
        } else {
            int l = 208 - contentY;
            if ((drawFlags & 0x200) == 0)
                l -= 16;
            screenGraphics2.setClip(0, contentY, 176, l);
            setClip(0, contentY, 176, l);
        }
        // Screen 17 rolls a value from 1 to 3 and always goes on to screen 6.
        if (screenId == 17) {
            releaseSprite(11);
            randomChoice = random.nextInt() % 3;
            if (randomChoice < 0)
                randomChoice = -randomChoice;
            randomChoice++;
            targetScreen = 6;
            screenGraphics2.drawImage(background, 0, 0, 0);
        }
        if (screenId == 44)
            targetScreen = 43;
        if (screenId == 35)
            targetScreen = 34;
        // Screen 1 shows two images for two seconds each, then opens screen 15.
        if (screenId == 1) {
            if (i == 1) {
                reset();
                acquireSlot(14);
                acquireSlot(15);
                acquireSlot(16);
                flagA = 0x100001;
                flagB = 0x100000;
                delayTicks = 0;
            }
            if (introCount == 2) {
                introCount = 0;
                targetScreen = 15;
                screenId = 15;
            } else if (screenTimer == 1 && transitionPhase == 0) {
                setText(null, null);
                screenGraphics2.setClip(0, 0, 176, 192);
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
                paintSprite(88, 104, 0xe0000 + introCount, screenGraphics2, screenGraphics);
                introStartTime = System.currentTimeMillis();
            } else if (screenTimer > 0 && System.currentTimeMillis() - introStartTime >= 2000L) {
                introCount++;
                screenTimer = 0;
            }
        } else if (screenId == 2) {
            if (i == 1) {
                if (buttonImage != null) {
                    buttonImage = null;
                    System.gc();
                }
                if (background != null) {
                    background = null;
                    System.gc();
                }
                if (bgImageB != null) {
                    bgImageA = null;
                    bgImageB = null;
                    System.gc();
                }
                reset();
                clearSpriteState();
                laneIndex = 0;
                dayCount = 0;
                endBonus = 0;
                animMode = 0;
                playingSequence = -1;
                sequence = -1;
                acquireSlot(4);
                buildTiles();
                targetScreen = 0;
                inputMode = 1;
                gameMode = MODE_OVERWORLD;
            }
        } else if (screenId == 15) {
            if (i == 1 || language != drawnLanguage) {
                if (screenTimer == 0 && transitionPhase == 0) {
                    if (background != null) {
                        background = null;
                        System.gc();
                    }
                    buildLevelImage();
                }
                releaseSprite(14);
                itemState[screenId] = language;
                loadMessages();
                for (int k1 = 0; k1 < 5; k1++)
                    messages[k1] = new StringBuffer().append(labelTable[0][k1]);

                setText(getMessage(3), null);
                createButtonImage(language);
                drawnLanguage = language;
                inputMode = 0;
                screenTimer = 0;
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            // screenFrame & 2 is 0 or 2, so the two arrows move 2 pixels apart and back as frames
            // go by.
            paintSprite(56 - (16 + (screenFrame & 2)), 96, 0x100000, screenGraphics2, screenGraphics);
            paintSprite(120 + (16 + (screenFrame & 2)), 96, 0x100001, screenGraphics2, screenGraphics);
            if ((keyFlags & 1) != 0) {
                if (language > 0)
                    language--;
                else
                    language = 4;
            }
            if ((keyFlags & 2) != 0) {
                if (language < 4)
                    language++;
                else
                    language = 0;
            }
            screenGraphics2.drawImage(buttonImage, 56, 72, 0);
            if ((keyFlags & 0x10) != 0) {
                releasePage(1);
                setPage(language);
                drawnLanguage = language;
                if (previousScreen == 8)
                    targetScreen = 8;
                else
                    targetScreen = 13;
                packState(0);
            }
        } else if (screenId == 13) {
            if (i == 1) {
                setText(getMessage(65586), getMessage(65587));
                if (previousScreen == 8) {
                    if (background != null) {
                        background = null;
                        System.gc();
                    }
                    buildLevelImage();
                }
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(21), 0, 1, 1);
            // In the confirm screen, key 0x10 sets soundLevel to 1 and key 0x80 sets it to 0; the level
            // is then saved with packState(0).
            if ((keyFlags & 0x10) != 0) {
                soundLevel = 1;
                if (previousScreen == 8) {
                    targetScreen = 8;
                    playSound(5, 0, soundLevel, 1);
                } else {
                    targetScreen = 2;
                    pendingSave = false;
                }
                packState(0);
            } else if ((keyFlags & 0x80) != 0) {
                soundLevel = 0;
                if (previousScreen == 8) {
                    targetScreen = 8;
                    stopPlayer(0);
                } else {
                    targetScreen = 2;
                }
                packState(0);
            }
        } else if (screenId == 4) {
            if (i == 1) {
                setText(null, null);
                reset();
                bgImageB = null;
                bgImageA = null;
                System.gc();
                acquireSlot(15);
                buildLevelImage();
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(9), 0, getMessageIds(9).length, 1);
            if ((keyFlags & 0x2000) != 0)
                targetScreen = 17;
        } else if (screenId == 5) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(playerName);
                reset();
                bgImageB = null;
                bgImageA = null;
                System.gc();
                acquireSlot(15);
                buildLevelImage();
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(7), 0, getMessageIds(7).length, 1);
            if ((keyFlags & 0x10) != 0) {
                if (menuResult == 0) {
                    gameMode = MODE_GARDEN;
                    targetScreen = 8;
                    setScript(0);
                    playSound(5, 0, soundLevel, 1);
                }
                if (menuResult == 1)
                    targetScreen = 16;
            }
        } else if (screenId == 6) {
            if (i == 1) {
                releaseSprite(11);
                showMessage(0x20003 + randomChoice, null, null);
                if (previousScreen == 7)
                    randomChoice = 1;
                messages[1] = new StringBuffer().append(getMessage(131074));
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(28), 0, 2, 1);
            if ((keyFlags & 0x2000) != 0) {
                if (randomChoice == 0)
                    targetScreen = 17;
                else
                    targetScreen = 7;
            }
        } else if (screenId == 7) {
            if (i == 1) {
                setText(getMessage(65586), getMessage(65587));
                acquireSlot(11);
                iconPart0 = (byte) (random.nextInt() % 5);
                iconPart1 = (byte) (random.nextInt() % 5);
                iconPart2 = (byte) (random.nextInt() % 11);
                iconPart3 = (byte) (random.nextInt() % 5);
                iconPart4 = (byte) (random.nextInt() % 11);
                iconPart5 = (byte) (random.nextInt() % 5);
                iconPart6 = (byte) (random.nextInt() % 7);
                if (iconPart0 < 0)
                    iconPart0 = (byte) (-iconPart0);
                if (iconPart1 < 0)
                    iconPart1 = (byte) (-iconPart1);
                if (iconPart2 < 0)
                    iconPart2 = (byte) (-iconPart2);
                if (iconPart3 < 0)
                    iconPart3 = (byte) (-iconPart3);
                if (iconPart4 < 0)
                    iconPart4 = (byte) (-iconPart4);
                if (iconPart5 < 0)
                    iconPart5 = (byte) (-iconPart5);
                if (iconPart6 < 0)
                    iconPart6 = (byte) (-iconPart6);
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(10), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 19;
            if ((keyFlags & 0x80) != 0) {
                targetScreen = 6;
                randomChoice = 0;
            }
        } else if (screenId == 16) {
            if (i == 1)
                setText(getMessage(65586), getMessage(65587));
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(6), 0, getMessageIds(6).length, 1);
            if ((keyFlags & 0x10) != 0) {
                initDefaults();
                targetScreen = 4;
            }
            if ((keyFlags & 0x80) != 0)
                targetScreen = 5;
        } else if (screenId == 22) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(nameBuf);
                // The code shown is built from the entered name, the grand total and a fixed number;
                // grandTotal is then copied into codeThreshold and codeShown records that it was shown
                // before the state is saved.
                messages[1] = new StringBuffer().append(buildCode(nameBuf, grandTotal, 64011786));
                messages[2] = new StringBuffer().append("www. gamesite. example");
                if (bossFlag == -1)
                    renderScene();
                codeThreshold = grandTotal;
                codeShown = 1;
                packState(1);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1 && targetScreen != 1)
                renderScene();
            drawMenu(screenGraphics2, getMessageIds(13), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if (bossFlag == -1) {
                    initDefaults();
                    packState(2);
                    targetScreen = 1;
                } else {
                    targetScreen = 8;
                }
            }
        } else if (screenId == 21) {
            if (i == 1) {
                showMessage(65553, getMessage(3), null);
                nameBuf = null;
                nameBuf = new char[8];
                for (loopIndex = 0; loopIndex < 8; loopIndex++)
                    nameBuf[loopIndex] = ' ';
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1)
                renderScene();
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            menuResult = editText(nameBuf, 8);
            if (menuResult == 1) {
                nameBuf = null;
                nameBuf = new char[8];
                for (loopIndex = 0; loopIndex < 8; loopIndex++)
                    nameBuf[loopIndex] = input.charAt(loopIndex);

                // trailing blanks are cut off
                for (loopIndex = 7; loopIndex >= 0; loopIndex--) {
                    if (nameBuf[loopIndex] != ' ')
                        break;
                }

                maxNameLength = (byte) (loopIndex + 1);
                nameBuf = null;
                nameBuf = new char[maxNameLength];
                for (int l1 = 0; l1 < maxNameLength; l1++)
                    nameBuf[l1] = input.charAt(l1);

                // leading blanks are cut off
                loopIndex = 0;
                while (loopIndex < maxNameLength && nameBuf[loopIndex] == ' ')
                    loopIndex++;
                if (loopIndex != 0) {
                    nameBuf = null;
                    nameBuf = new char[maxNameLength - loopIndex];
                    innerIndex = 0;
                    for (int i2 = loopIndex; i2 < maxNameLength; i2++) {
                        nameBuf[innerIndex] = input.charAt(i2);
                        innerIndex++;
                    }

                    maxNameLength -= loopIndex;
                }
                if (maxNameLength > 0) {
                    targetScreen = 22;
                    caretLimit = frameTicks;
                }
            } else if (menuResult != -1 && (menuResult & 0x80) == 0) {
                layoutMode = 1;
                messages[0] = input;
                buildItemImage(screenGraphics2, 65591, 1, 96 + (itemImages[0].getHeight() >> 1), 1, 166, 176);
                inputMode = 1;
            }
            drawItem(1);
            // blinking frame around the character under the caret
            if (transitionPhase == 1 && (screenTimer & 2) == 2) {
                font = Font.getFont(0, 0, 0);
                int j1 = font.stringWidth(input.toString());
                int k1 = font.stringWidth(input.toString().substring(0, caretPos)) + ((itemWidths[0] - j1 >> 1) + itemX[0] - 1);
                screenGraphics2.setColor(-1);
                screenGraphics2.drawRect(k1, 96 + (itemImages[0].getHeight() >> 1), font.stringWidth(input.toString().substring(caretPos, caretPos + 1)) + 2, itemWidths[3] - 2);
            }
        } else if (screenId == 23) {
            if (i == 1) {
                if (bossFlag == -1)
                    setText(getMessage(3), null);
                else
                    setText(null, getMessage(4));
                messages[0] = new StringBuffer().append(codeThreshold);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1)
                renderScene();
            drawMenu(screenGraphics2, getMessageIds(14), 0, 1, 1);
            if (bossFlag == -1) {
                if ((keyFlags & 0x10) != 0) {
                    initDefaults();
                    packState(2);
                    targetScreen = 1;
                }
            } else if ((keyFlags & 0x80) != 0) {
                targetScreen = 8;
            }
        } else if (screenId == 8) {
            if (i == 1) {
                if (previousScreen == 5)
                    releaseBackground();
                reset();
                buildBackground();
                acquirePage(1);
            }
            if (i == 1 || gameMode != lastMode) {
                inputMode = 0;
                screenTimer = 0;
                showMessage(65538 + gameMode, null, null);
                System.gc();
                lastMode = gameMode;
                if (gameMode == 0 || gameMode == 3 || gameMode == 8 || gameMode == 1 || gameMode == 7)
                    setText(getMessage(3), null);
                else if (gameMode == MODE_WATER || gameMode == MODE_CITY || gameMode == MODE_GARDEN || gameMode == MODE_DESERT) {
                    setText(getMessage(3), getMessage(65536));
                }
            }
            screenGraphics2.setClip(0, 0, 176, 208);
            setClip(0, 0, 176, 208);
            screenGraphics2.drawImage(background, 0, 0, 0);
            pendingSave = false;
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            // Directions index nextStateTable as gameMode * 4 plus 0..3, so gameMode must stay in 0..8
            // for the 36-byte table.
            if ((keyFlags & 4) != 0)
                gameMode = nextStateTable[(gameMode << 2) + 0];
            if ((keyFlags & 8) != 0)
                gameMode = nextStateTable[(gameMode << 2) + 1];
            if ((keyFlags & 1) != 0)
                gameMode = nextStateTable[(gameMode << 2) + 2];
            if ((keyFlags & 2) != 0)
                gameMode = nextStateTable[(gameMode << 2) + 3];
            // positionTable holds three shorts per entry; the first two give the cursor position
            // for gameMode.
            menuX = gameMode * 3;
            spawnX = positionTable[menuX];
            ceilY = positionTable[menuX + 1];
            paintSprite(spawnX, ceilY + (screenTimer >> 1 & 1), 983053, screenGraphics2, screenGraphics);
            // Entries 5 and 2 are drawn locked until stage reaches 1 and 2 respectively;
            // choosing them then opens screen 28.
            if (stage < 1 && gameMode == MODE_WATER || stage < 2 && gameMode == MODE_CITY)
                paintSprite(spawnX, ceilY + (screenTimer >> 1 & 1), 983054, screenGraphics2, screenGraphics);
            if ((keyFlags & 0x10) != 0) {
                if (gameMode == MODE_WATER || gameMode == MODE_CITY || gameMode == MODE_DESERT) {
                    labelIndex = 2;
                    reset();
                    if (stage < 1 && gameMode == MODE_WATER || stage < 2 && gameMode == MODE_CITY) {
                        targetScreen = 28;
                    } else if (stamina <= 0) {
                        targetScreen = 42;
                    } else if ((helpSeen & 1 << gameMode) == 0) {
                        if (gameMode == MODE_WATER) {
                            helpMessage = 0x40005;
                            helpPages = 2;
                            alpha = 2;
                        } else if (gameMode == MODE_CITY) {
                            helpMessage = 0x40002;
                            helpPages = 3;
                            alpha = 3;
                        } else if (gameMode == MODE_DESERT) {
                            helpMessage = 0x40000;
                            helpPages = 2;
                            alpha = 4;
                        }
                        helpPage = 0;
                        targetScreen = 43;
                        helpSeen |= 1 << gameMode;
                    } else {
                        releaseBackground();
                        targetScreen = 0;
                        screenId = 0;
                    }
                }
                if (gameMode == MODE_GARDEN) {
                    releaseBackground();
                    reset();
                    targetScreen = 0;
                    screenId = 0;
                }
                if (gameMode == 0)
                    targetScreen = 15;
                else if (gameMode == 3)
                    targetScreen = 9;
                else if (gameMode == 8)
                    targetScreen = 10;
                else if (gameMode == 1)
                    targetScreen = 13;
                else if (gameMode == 7)
                    targetScreen = 25;
            }
            // Key 0x80 on entries 5, 2, 4 or 6 replays the item pages without touching helpSeen;
            // alpha is left as it was, so a 0 from the last run returns to screen 8.
            if ((gameMode == MODE_WATER || gameMode == MODE_CITY || gameMode == MODE_DESERT || gameMode == MODE_GARDEN) && (keyFlags & 0x80) != 0) {
                if (gameMode == MODE_WATER) {
                    helpMessage = 0x40005;
                    helpPages = 2;
                } else if (gameMode == MODE_CITY) {
                    helpMessage = 0x40002;
                    helpPages = 3;
                } else if (gameMode == MODE_DESERT) {
                    helpMessage = 0x40000;
                    helpPages = 2;
                } else if (gameMode == MODE_GARDEN) {
                    helpMessage = 0x40007;
                    helpPages = 2;
                }
                helpPage = 0;
                targetScreen = 43;
            }
        } else if (screenId == 28) {
            if (i == 1) {
                setText(getMessage(3), null);
                if (gameMode == MODE_WATER)
                    messages[0] = new StringBuffer().append(columnX[0]);
                else
                    messages[0] = new StringBuffer().append(columnX[1]);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(19), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 8;
        } else if (screenId == 9) {
            if (i == 1) {
                setText(null, getMessage(4));
                if (language == 1)
                    messages[0] = new StringBuffer().append("Kochonland");
                else
                    messages[0] = new StringBuffer().append("Funnypigs");
                messages[1] = new StringBuffer().append("1.37");
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getMessageIds(20), 0, 1, 1);
            if ((keyFlags & 0x80) != 0)
                targetScreen = 8;
        } else if (screenId == 43) {
            if (i == 1) {
                if (alpha == 0)
                    setText(getMessage(5), getMessage(4));
                else
                    setText(getMessage(5), null);
                messages[0] = new StringBuffer().append(getMessage(helpMessage + helpPage));
                if (alpha != 0)
                    buildLevelImage();
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                // Screen 43 steps through helpPages pages starting at message helpMessage; on the
                // last page alpha 0 returns to screen 8, any other value starts play and clears
                // alpha.
                if (helpPage < helpPages - 1) {
                    helpPage++;
                    targetScreen = 44;
                } else if (alpha == 0) {
                    targetScreen = 8;
                } else {
                    releaseBackground();
                    reset();
                    targetScreen = 0;
                    screenId = 0;
                    alpha = 0;
                    packState(1);
                }
            }
            if (alpha == 0 && (keyFlags & 0x80) != 0)
                targetScreen = 8;
        } else if (screenId == 20) {
            if (i == 1) {
                if (gameMode == 7)
                    setText(null, getMessage(4));
                else
                    setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(getMessage(65550));
                if (previousScreen == 32) {
                    bossFlag = -1;
                } else {
                    bossFlag = 0;
                    endBonus = 0;
                }
            }
            if (previousScreen != 27) {
                if (background != null)
                    screenGraphics2.drawImage(background, 0, 0, 0);
                if (bossFlag == -1)
                    renderScene();
            } else {
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 2, 1);
            if (previousScreen == 27) {
                if ((keyFlags & 0x10) != 0)
                    targetScreen = 40;
            } else {
                if ((keyFlags & 0x10) != 0 && bossFlag == -1)
                    if (grandTotal < codeThreshold)
                        targetScreen = 23;
                    else
                        targetScreen = 21;
                if (previousScreen != 32 && (keyFlags & 0x80) != 0)
                    targetScreen = 8;
            }
        } else if (screenId == 10) {
            if (i == 1)
                showMessage(65547, getMessage(65586), getMessage(65587));
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            else
                renderScene();
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                app.state = 0;
            if ((keyFlags & 0x80) != 0) {
                if (previousScreen == 8)
                    targetScreen = 8;
                else
                    targetScreen = 0;
            }
        } else if (screenId == 19) {
            if (i == 1) {
                releaseSprite(11);
                showMessage(65549, getMessage(3), null);
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            menuResult = editText(playerName, 8);
            if (menuResult == 1) {
                playerName = null;
                playerName = new char[8];
                for (loopIndex = 0; loopIndex < 8; loopIndex++)
                    playerName[loopIndex] = input.charAt(loopIndex);

                // trailing blanks are cut off
                for (loopIndex = 7; loopIndex >= 0; loopIndex--) {
                    if (playerName[loopIndex] != ' ')
                        break;
                }

                nameLength = (byte) (loopIndex + 1);
                playerName = null;
                playerName = new char[nameLength];
                for (int j2 = 0; j2 < nameLength; j2++)
                    playerName[j2] = input.charAt(j2);

                setScript(0);
                playSound(5, 0, soundLevel, 1);
                if (nameLength > 0)
                    targetScreen = 34;
                readyFlag = 0;
            } else if (menuResult != -1 && (menuResult & 0x80) == 0) {
                layoutMode = 1;
                messages[0] = input;
                buildItemImage(screenGraphics2, 65591, 1, 96 + (itemImages[0].getHeight() >> 1), 1, 166, 176);
                inputMode = 1;
            }
            drawItem(1);
            // blinking frame around the character under the caret
            if (transitionPhase == 1 && (screenTimer & 2) == 2) {
                font = Font.getFont(0, 0, 0);
                int k2 = font.stringWidth(input.toString());
                int l2 = font.stringWidth(input.toString().substring(0, caretPos)) + ((itemWidths[0] - k2 >> 1) + itemX[0] - 1);
                screenGraphics2.setColor(-1);
                screenGraphics2.drawRect(l2, 96 + (itemImages[0].getHeight() >> 1), font.stringWidth(input.toString().substring(caretPos, caretPos + 1)) + 2, itemWidths[3] - 2);
            }
        } else if (screenId == 24) {
            if (i == 1) {
                showMessage(65550, getMessage(3), null);
                stopPlayer(0);
            }
            renderScene();
            menuResult = drawMenu(screenGraphics2, getMessageIds(26), 0, 3, 1);
            if (menuResult == 0)
                targetScreen = 0;
            pendingSave = false;
            if (menuResult == 1) {
                targetScreen = 8;
                playSound(5, 0, soundLevel, 1);
            }
            if (menuResult == 2)
                targetScreen = 10;
        } else if (screenId == 33) {
            if (i == 1)
                showMessage(0x30005, null, getMessage(4));
            pendingSave = false;
            activeKeyMap = alternateMap;
            menuResult = drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x80) != 0) {
                setText(getMessage(3), getMessage(0));
                targetScreen = 0;
            }
        } else if (screenId == 25) {
            if (i == 1) {
                setText(getMessage(5), getMessage(4));
                messages[0] = new StringBuffer().append(playerName);
                messages[1] = new StringBuffer().append(bonus);
                messages[2] = new StringBuffer().append(dayCount + 60);
                messages[3] = new StringBuffer().append(columnX[stage]);
                int i3 = 65558;
                if (energy > 0)
                    i3 += energy - 1 >> 5;
                messages[4] = new StringBuffer().append(getMessage(i3));
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(11), 0, getMessageIds(11).length, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 20;
            if ((keyFlags & 0x80) != 0)
                targetScreen = 8;
        } else if (screenId == 38) {
            if (i == 1) {
                showMessage(65566, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 39;
        } else if (screenId == 29) {
            if (i == 1) {
                showMessage(65568, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 0;
        } else if (screenId == 36) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(playerName);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(17), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 37;
        } else if (screenId == 37) {
            if (i == 1) {
                showMessage(0x30002, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                initDefaults();
                packState(2);
                targetScreen = 1;
            }
        } else if (screenId == 30) {
            if (i == 1) {
                showMessage(65569, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 31;
        } else if (screenId == 31) {
            if (i == 1) {
                setText(getMessage(3), null);
                int j3 = 12 - bonus;
                if (j3 < 0) {
                    j3 = 0;
                }
                int l3 = (128 - energy) * 3;
                endBonus = (j3 << 7) + l3;
                messages[0] = new StringBuffer().append(endBonus);
                messages[1] = new StringBuffer().append(playerName);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(15), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 32;
        } else if (screenId == 32) {
            if (i == 1) {
                setText(getMessage(3), null);
                int k3 = 12 - bonus;
                if (k3 < 0)
                    k3 = 0;
                int i4 = (128 - energy) * 3;
                messages[0] = new StringBuffer().append(bonus);
                messages[1] = new StringBuffer().append(k3 << 7);
                messages[2] = new StringBuffer().append(getMessage(65558 + (energy > 0 ? energy - 1 >> 5 : 0)));
                messages[3] = new StringBuffer().append(i4);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(16), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 20;
        } else if (screenId == 39) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(columnX[stage]);
                if (previousScreen == 38)
                    renderScene();
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(12), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if ((helpSeen & 0x40) == 0) {
                    gameMode = MODE_GARDEN;
                    helpMessage = 0x40007;
                    helpPages = 2;
                    helpPage = 0;
                    targetScreen = 43;
                    helpSeen |= 0x40;
                    alpha = 1;
                } else if (stage == 2) {
                    targetScreen = 29;
                } else {
                    targetScreen = 0;
                }
                packState(1);
            }
        } else if (screenId == 34) {
            if (i == 1)
                showMessage(65564 + readyFlag, getMessage(3), null);
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if (readyFlag == 0) {
                    readyFlag++;
                    targetScreen = 35;
                } else {
                    targetScreen = 39;
                }
            }
        } else if (screenId == 26) {
            if (i == 1) {
                showMessage(65550, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 2, 1);
            if ((keyFlags & 0x10) != 0)
                if (candidateA <= bestA && candidateB <= bestB && candidateC <= bestC) {
                    targetScreen = 40;
                } else {
                    if (gameMode == MODE_DESERT)
                        bestA = candidateA;
                    if (gameMode == MODE_WATER)
                        bestB = candidateB;
                    if (gameMode == MODE_CITY)
                        bestC = candidateC;
                    packState(1);
                    targetScreen = 27;
                }
        } else if (screenId == 27) {
            if (i == 1) {
                showMessage(65562, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                targetScreen = 20;
        } else if (screenId == 40) {
            if (i == 1) {
                showMessage(65551, getMessage(3), null);
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 2, 1);
            if ((keyFlags & 0x10) != 0)
                if (labelIndex > 0) {
                    targetScreen = 41;
                } else {
                    if (gameMode == MODE_CITY) {
                        energy += 64;
                        if (energy > 128)
                            energy = 128;
                    }
                    targetScreen = 8;
                    playSound(5, 0, soundLevel, 1);
                    item1Count += item1Reward;
                    item2Count += item2Reward;
                    if (item1Count > 99)
                        item1Count = 99;
                    if (item2Count > 99)
                        item2Count = 99;
                    packState(1);
                }
        } else if (screenId == 41) {
            if (i == 1) {
                showMessage(0x30001, getMessage(65586), getMessage(65587));
                renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(28), 0, 1, 1);
            // Key code 53 is excluded from confirming a retry here; a retry uses up one labelIndex
            // and restores stamina from startStamina.
            if ((keyFlags & 0x10) != 0 && lastKeyCode != KEY_NUM5) {
                labelIndex--;
                stamina = startStamina;
                reset();
                targetScreen = 0;
            }
            if ((keyFlags & 0x80) != 0) {
                item1Count += item1Reward;
                item2Count += item2Reward;
                if (item1Count > 99)
                    item1Count = 99;
                if (item2Count > 99)
                    item2Count = 99;
                targetScreen = 8;
                playSound(5, 0, soundLevel, 1);
                packState(1);
            }
        } else if (screenId == 42) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(playerName);
                if (endFlag == 1)
                    renderScene();
            }
            drawMenu(screenGraphics2, getMessageIds(18), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                if (previousScreen == 8) {
                    targetScreen = 8;
                } else {
                    targetScreen = 26;
                    playSound(6, 0, soundLevel, 1);
                }
        }
        // end of the transition: the next screen becomes the current one
        if (transitionPhase == 2) {
            fadeValue >>= 1;
            if (screenTimer == 5) {
                fadeValue = 0;
                inputMode = 0;
                // The screen being left is kept in previousScreen, and many screens branch on it (8,
                // 24, 27, 32, 38 and others) to act differently depending on where they were
                // entered from.
                previousScreen = screenId;
                // Every branch above picks the next screen by assigning targetScreen.
                screenId = targetScreen;
                screenTimer = 0;
                transitionPhase = 0;
                itemCount = 0;
                layoutMode = 1;
                if (layoutMode < 0)
                    layoutMode = -layoutMode;
            }
        }
        screenTimer++;
        if (screenId == 0) {
            drawFlags = 1024;
            screenGraphics2.setClip(0, 0, 176, 192);
            setClip(0, 0, 176, 192);
            stopPlayer(0);
            activeKeyMap = alternateMap;
            clearImages();
            // Screens 24, 33 and 10 reach screen 0 with a right-hand label; after 24 a sound is
            // picked by gameMode (4, 5 or 2).
            if (previousScreen == 24 || previousScreen == 33 || previousScreen == 10) {
                if (gameMode == MODE_GARDEN)
                    setText(getMessage(3), getMessage(0));
                else
                    setText(null, getMessage(0));
                if (previousScreen == 24) {
                    if (gameMode == MODE_DESERT)
                        playSound(1, 0, soundLevel, 1);
                    if (gameMode == MODE_WATER)
                        playSound(7, 0, soundLevel, 1);
                    if (gameMode == MODE_CITY)
                        playSound(2, 0, soundLevel, 1);
                }
            } else {
                setText(null, null);
                if (gameMode == MODE_GARDEN)
                    setText(getMessage(3), getMessage(0));
                releaseSprite(15);
            }
            setScript(0);
            finished = false;
        } else if (targetScreen != screenId) {
            itemState[screenId] = currentFrame;
            if (transitionPhase != 2) {
                transitionPhase = 2;
                screenTimer = 0;
            }
        } else if (currentFrame != lastFrame) {
            lastFrame = currentFrame;
        }
    }


    public int getSlotCount()
    {
        return 19;
    }

    public boolean loadNext()
    {
        if(imageSlot[loadCounter] >= 0)
        {
            loadSprite(loadCounter, imageSlot[loadCounter]);
        }
        loadCounter++;
        return loadCounter == 19;
    }

    public void releaseSprite(int slot)
    {
        byte sheet = imageSlot[slot];
        if(sheet >= 0)
        {
            images[sheet] = null;
            srcY[sheet] = null;
            srcX[sheet] = null;
            frameHeights[sheet] = null;
            frameWidths[sheet] = null;
            offsetY[sheet] = null;
            offsetX[sheet] = null;
            imageSlot[slot] = -1;
            System.gc();
        }
    }

    public int acquireSlot(int slot)
    {
        if(imageSlot[slot] > 0)
        {
            return imageSlot[slot];
        }
        for(int i = 1; i < 19; i++)
        {
            if(images[i] == null)
            {
                return loadSprite(slot, i);
            }
        }
        return loadSprite(slot, 0);
    }

    public int loadSprite(int slot, int sheetId)
    {
        if(imageSlot[slot] == sheetId && images[sheetId] != null)
        {
            return sheetId;
        }
        for(int i = 0; i < 19; i++)
        {
            if(imageSlot[i] == sheetId)
            {
                imageSlot[i] = -1;
            }
        }
        images[sheetId] = null;
        srcX[sheetId] = null;
        srcY[sheetId] = null;
        frameWidths[sheetId] = null;
        frameHeights[sheetId] = null;
        offsetX[sheetId] = null;
        offsetY[sheetId] = null;
        System.gc();
        InputStream in = getClass().getResourceAsStream("D0");
        skipBytes(in, 0);
        int offset = 0;
        for(int j = 0; j < slot; j++)
        {
            offset += readShort(in);
        }
        int count = readShort(in);
        for(int j = 0; j < (19 - slot - 1) * 2; j++)
        {
            readUnsignedByte(in);
        }
        skipBytes(in, offset * 12);
        offsetX[sheetId] = new short[count];
        offsetY[sheetId] = new short[count];
        frameWidths[sheetId] = new short[count];
        frameHeights[sheetId] = new short[count];
        srcX[sheetId] = new short[count];
        srcY[sheetId] = new short[count];
        for(int j = 0; j < count; j++)
        {
            offsetX[sheetId][j] = readShort(in);
            offsetY[sheetId][j] = readShort(in);
            short value = readShort(in);
            frameWidths[sheetId][j] = value;
            short value2 = readShort(in);
            frameHeights[sheetId][j] = value2;
            short value3 = readShort(in);
            srcX[sheetId][j] = value3;
            short value4 = readShort(in);
            srcY[sheetId][j] = value4;
        }
        closeStream(in);
        images[sheetId] = loadImage(new StringBuffer().append("BS").append(slot).append(".png").toString());
        imageSlot[slot] = (byte)sheetId;
        return sheetId;
    }

    public int getFrameWidth(int spriteId)
    {
        int i = spriteId >> 16;
        int j = spriteId & 0xffff;
        int slot = imageSlot[i];
        if(slot < 0)
        {
            slot = loadSprite(i, 0);
        }
        return frameWidths[slot][j] & 32767;
    }

    public int getFrameHeight(int spriteId)
    {
        int i = spriteId >> 16;
        int j = spriteId & 0xffff;
        int slot = imageSlot[i];
        if(slot < 0)
        {
            slot = loadSprite(i, 0);
        }
        return frameHeights[slot][j] & 32767;
    }

    
    
    
    

    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void paintSpriteClipped(int x, int y, int spriteId, Graphics gPreClip, Graphics g, int clipCutX, int clipCutY, int clipW, int clipH)
    {
        int i = spriteId >> 16;
        int j = spriteId & 0xffff;
        int slot = imageSlot[i];
        if(slot < 0)
        {
            slot = loadSprite(i, 0);
        }
        if(clipCutX < 0)
        {
            clipCutX = 0;
        }
        if(clipCutY < 0)
        {
            clipCutY = 0;
        }
        short oldW = frameWidths[slot][j];
        short oldH = frameHeights[slot][j];
        offsetX[slot][j] += clipCutX;
        offsetY[slot][j] += clipCutY;
        frameWidths[slot][j] = (short)(frameWidths[slot][j] & 32768 | (frameWidths[slot][j] & 32767) - clipCutX);
        frameHeights[slot][j] = (short)(frameHeights[slot][j] & 32768 | (frameHeights[slot][j] & 32767) - clipCutY);
        if((frameWidths[slot][j] & 32767) > clipW)
        {
            frameWidths[slot][j] = (short)(frameWidths[slot][j] & 32768 | clipW);
        }
        if((frameHeights[slot][j] & 32767) > clipH)
        {
            frameHeights[slot][j] = (short)(frameHeights[slot][j] & 32768 | clipH);
        }
        paintSprite(x, y, spriteId, gPreClip, g);
        offsetX[slot][j] -= clipCutX;
        offsetY[slot][j] -= clipCutY;
        frameWidths[slot][j] = oldW;
        frameHeights[slot][j] = oldH;
    }

    public void paintSprite(int x, int y, int spriteId, Graphics gPreClip, Graphics g)
    {
        int i = spriteId >> 16;
        int j = spriteId & 0xffff;
        int slot = imageSlot[i];
        if(slot < 0)
        {
            slot = loadSprite(i, 0);
        }
        int transform = 0;
        // the top bit of the stored width marks a horizontally mirrored frame
        if((frameWidths[slot][j] & 32768) != 0)
        {
            transform = 2;
        }
        int drawX = x - srcX[slot][j];
        int drawY = y - srcY[slot][j];
        int imageX = drawX;
        int imageY = drawY;
        int imageW = frameWidths[slot][j] & 32767;
        int imageH = frameHeights[slot][j] & 32767;
        int maxW = clipX + clipW - imageX;
        if(imageW > maxW)
        {
            imageW = maxW;
        }
        int maxH = clipY + clipH - imageY;
        if(imageH > maxH)
        {
            imageH = maxH;
        }
        if(imageX < clipX)
        {
            imageW -= clipX - imageX;
            imageX = clipX;
        }
        if(imageY < clipY)
        {
            imageH -= clipY - imageY;
            imageY = clipY;
        }
        if(imageW > 0 && imageH > 0)
        {
            if(transform != 0)
            {
                int mirrorX = imageX - drawX;
                gPreClip.drawRegion(images[slot], offsetX[slot][j] + (frameWidths[slot][j] & 32767) - mirrorX - imageW, offsetY[slot][j] + imageY - drawY, imageW, imageH, transform, imageX, imageY, 0);
            }
            else
            {
                int deltaX = imageX - drawX;
                gPreClip.drawRegion(images[slot], offsetX[slot][j] + deltaX, offsetY[slot][j] + imageY - drawY, imageW, imageH, transform, imageX, imageY, 0);
            }
        }
    }

    public void setPage(int p)
    {
        if(page != p)
        {
            releasePages();
            page = (byte)p;
            loadAllPages();
        }
    }

    public int getPageCount()
    {
        return 5;
    }

    public boolean loadNextPage()
    {
        if(pageSlot[pageCounter] != -1)
        {
            loadPage(pageCounter, pageSlot[pageCounter]);
        }
        if(pageCounter == 0 && pageSlot[0] == -2)
        {
            loadMessages();
        }
        pageCounter++;
        return pageCounter == 5;
    }

    public void releasePages()
    {
        if(labelTable == null)
        {
            return;
        }
        for(int i = 0; i < 5; i++)
        {
            if(labelTable[i] != null)
            {
                for(int j = 0; j < labelTable[i].length; j++)
                {
                    labelTable[i][j] = null;
                }
                labelTable[i] = null;
            }
        }
        labelTable = null;
        System.gc();
    }

    public void loadAllPages()
    {
        for(int i = 0; i < 5; i++)
        {
            if(pageSlot[i] != -1)
            {
                loadPage(i, pageSlot[i]);
            }
        }
        if(pageSlot[0] == -2)
        {
            loadMessages();
        }
    }

    public void releasePage(int pageId)
    {
        byte slot = pageSlot[pageId];
        if(slot != -1)
        {
            for(int i = 0; i < labelTable[slot].length; i++)
            {
                labelTable[slot][i] = null;
            }
            labelTable[slot] = null;
            pageSlot[pageId] = -1;
        }
        System.gc();
    }

    public int loadMessages()
    {
        loadPage(-2, 0);
        return 5;
    }

    public StringBuffer getMessage(int messageId)
    {
        int pageGroupId = messageId >> 16;
        int msg = messageId & 0xffff;
        int pageSlot = this.pageSlot[pageGroupId];
        if(pageSlot < 0)
        {
            pageSlot = loadPage(pageGroupId, 0);
        }
        return labelTable[pageSlot][msg];
    }

    public int acquirePage(int pageId)
    {
        if(pageSlot[pageId] > 0)
        {
            return pageSlot[pageId];
        }
        for(int i = 1; i < 5; i++)
        {
            if(labelTable == null || labelTable[i] == null)
            {
                return loadPage(pageId, i);
            }
        }
        return loadPage(pageId, 0);
    }

    public int loadPage(int pageId, int slot)
    {
        if(labelTable == null)
        {
            labelTable = new StringBuffer[5][];
        }
        for(int k = 0; k < 5; k++)
        {
            if(pageSlot[k] == slot)
            {
                pageSlot[k] = -1;
            }
        }
        if(labelTable[slot] != null)
        {
            for(int k = 0; k < labelTable[slot].length; k++)
            {
                labelTable[slot][k] = null;
            }
            labelTable[slot] = null;
            System.gc();
        }
        short labelOffset = 171;
        int archiveId = 171;
        int glyphCount = 5;
        InputStream in = getClass().getResourceAsStream("D7");
        skipBytes(in, 11576);
        if(pageId != -2)
        {
            readUnsignedByte(in);
            for(int entry = 0; entry <= pageId; entry++)
            {
                int t = readUnsignedByte(in);
                int k;
                for(k = 0; k <= page; k++)
                {
                    archiveId = readUnsignedByte(in);
                    labelOffset = readShort(in);
                }
                if(entry == pageId)
                {
                    glyphCount = t;
                }
                for(; k < 5; k++)
                {
                    readUnsignedByte(in);
                    readShort(in);
                }
            }
        }
        else
        {
            int t = readUnsignedByte(in);
            archiveId = t;
        }
        closeStream(in);
        in = getClass().getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(archiveId)).toString());
        skipBytes(in, labelOffset);
        labelTable[slot] = new StringBuffer[glyphCount];
        for(int i = 0; i < glyphCount; i++)
        {
            labelTable[slot][i] = new StringBuffer();
            // characters are stored in up to three bytes, 7 bits each, high bit set when more follow
            int b = readUnsignedByte(in);
            while(b != 0)
            {
                int code = b & 127;
                if((b & 128) != 0)
                {
                    b = readUnsignedByte(in);
                    code |= (b & 127) << 7;
                    if((b & 128) != 0)
                    {
                        b = readUnsignedByte(in);
                        code |= b << 14;
                    }
                }
                labelTable[slot][i].append((char)code);
                b = readUnsignedByte(in);
            }
        }
        closeStream(in);
        if(pageId >= 0)
        {
            pageSlot[pageId] = (byte)slot;
        }
        return slot;
    }

    public int[] getMessageIds(int table)
    {
        if(tableCache == null)
        {
            tableCache = new int[29][];
            InputStream in = getClass().getResourceAsStream("D7");
            skipBytes(in, 11657);
            for(int i = 0; i < 29; i++)
            {
                int count = readShort(in);
                tableCache[i] = new int[count];
                for(int j = 0; j < count; j++)
                {
                    int packed = readShort(in);
                    // Each packed entry keeps the message index in the low 10 bits and moves the
                    // page in the top 6 bits up by 6, so it sits in bits 16 and above, as in the
                    // ids getMessage takes.
                    int index = packed & 1023;
                    int pageBits = (packed & 64512) << 6;
                    tableCache[i][j] = pageBits | index;
                }
            }
            closeStream(in);
        }
        return tableCache[table];
    }

    public GameScreen(GameMidlet midlet)
    {
        super(false);
        paused = false;
        elapsed = 0L;
        text = null;
        screenFrame = 0;
        loadFlags = 0;
        loadProgress = 0;
        app = midlet;
    }

    /**
     * Losing visibility pauses play, unloads the script and clears bit 0 of loadFlags; hideCount
     * counts how often this happened.
     */
    public void hideNotify()
    {
        paused = true;
        unloadScript(true);
        loadFlags &= ~1;
        loadProgress = 0;
        hidden = true;
        screenFrame = 0;
        hideCount++;
    }

    public void showNotify()
    {
        loadFlags &= ~1;
        loadedSamples = 0;
        loadProgress = 0;
        screenFrame = 0;
        paused = false;
    }

    public void loadResources()
    {
        currentScript = -1;
        try
        {
            InputStream in = getClass().getResourceAsStream("SB");
            scriptCount = (byte)in.read();
            int dataLen = readShort(in);
            scriptData = new byte[dataLen];
            readBytes(in, scriptData, 0, dataLen);
            sampleCount = (byte)in.read();
            sampleCodes = new byte[sampleCount];
            readBytes(in, sampleCodes, 0, sampleCount);
            // An offset and a length are read for each sample.
            sampleOffsets = new short[sampleCount << 1];
            readShorts(in, sampleOffsets, 0, sampleCount << 1);
            int labelCount = in.read();
            labels = new StringBuffer[labelCount];
            for(int i = 0; i < labelCount; i++)
            {
                labels[i] = new StringBuffer();
                int ch = in.read();
                while(ch != 0)
                {
                    labels[i].append((char)ch);
                    ch = in.read();
                }
            }
            in.close();
        }
        catch(Exception ignored)
        {
        }
        initPlayers(2, sampleCount);
        pressedKeyQueue = new int[16];
        releasedKeyQueue = new int[16];
        resetKeys();
        setClip(0, 0, 176, 208);
        imageSlot = new byte[19];
        offsetX = new short[19][];
        offsetY = new short[19][];
        frameWidths = new short[19][];
        frameHeights = new short[19][];
        srcX = new short[19][];
        srcY = new short[19][];
        images = new Image[19];
        for(int i = 0; i < 19;)
        {
            imageSlot[i++] = -1;
        }
        pageSlot = new byte[5];
        page = 0;
        for(int i = 0; i < 5;)
        {
            pageSlot[i++] = -1;
        }
        messages = new StringBuffer[20];
        random = new LcgRandom();
        defaultMap = new int[35];
        alternateMap = new int[35];
        textEntryKeyMap = new int[35];
        InputStream in = getResourceStream("D0");
        // Three 35-entry int tables are read in order: the default key map, the alternate map and
        // the text entry map.
        skipBytes(in, 9266);
        readInts(in, defaultMap, 0, 35);
        readInts(in, alternateMap, 0, 35);
        readInts(in, textEntryKeyMap, 0, 35);
        closeStream(in);
        activeKeyMap = defaultMap;
        pressedKeyQueue = new int[16];
        releasedKeyQueue = new int[16];
        resetKeys();
        initialize(this);
    }


    /**
     * Draws one frame on a 176x208 screen: while loadFlags is not 7 it runs one loading stage per
     * frame and shows progress, afterwards it runs the game screen, then repaints the soft-key
     * labels if hasText is 1.
     */
    public void renderFrame(final Graphics graphics) {

        screenGraphics2 = graphics;

        screenGraphics = graphics;
        screenGraphics2.setClip(0, 0, 176, 208);

        if (this.loadFlags != 7) {
            if (screenFrame == 0) {
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
            }

            final long s20 = frameDelay;
            frameDelay = 0L;

            int n2 = getSlotCount() + getPageCount() + getSampleCount();

            if ((this.loadFlags & 0x1) == 0) {
                if (loadNextSample()) {
                    // With 4 samples this sets loadProgress to 3, and the increment after the stages makes
                    // it 4, the slot stage's starting point.
                    loadProgress = getSampleCount() - 1;
                    this.loadFlags |= 0x1;
                }
            } else if ((this.loadFlags & 0x2) == 0) {
                // Keeps the bar from going backwards if the sample stage ended before loadProgress reached
                // its share.
                if (loadProgress < getSampleCount()) { loadProgress = getSampleCount(); }
                if (loadNext()) {
                    // With 3 slots and 4 samples, loadProgress becomes 2 + 4 = 6, then 7 after the
                    // increment, where the page stage starts.
                    loadProgress = getSlotCount() - 1;
                    loadProgress += getSampleCount();
                    this.loadFlags |= 0x2;
                }
            } else if ((this.loadFlags & 0x4) == 0) {
                if (loadProgress < getSampleCount() + getSlotCount()) { loadProgress = getSampleCount() + getSlotCount(); }
                if (loadNextPage()) {
                    this.loadFlags |= 0x4;
                }
            }

            if (this.loadFlags == 0x7) {
                // Set to n2 - 1 so the increment below leaves loadProgress equal to n2 and the bar is
                // drawn full.
                loadProgress = n2 - 1;
                screenFrame = -1;
                frameDelay = s20;
            }

            loadProgress++;
            drawProgressBar(0, 188, 176, 20, loadProgress, n2, 0, 0, screenGraphics2);
        } else {
            final int importCount = this.hideCount;

            if (hidden) {
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
                centerLogo();
                pendingSave = true;
                screenFrame = 0;
            }

            // Changing screenId forces one centerLogo pass and a fresh-screen frame (screenFrame =
            // 0) on the next draw.
            if (redrawCount != screenId) {
                centerLogo();
                redrawCount = screenId;
                screenFrame = 0;
            }

            frameDelay = 100L;
            frameTicks++;
            if (frameTicks == 9000) {
                bonus++;
                frameTicks = 0;
            }

            if (screenId != 0x0) {
                pollKeyQueue();

                renderScreen();
            } else {
                updateKeys();

                if (!finished) {

                    activeKeyMap = alternateMap;

                    // intro sequence, advanced in steps of loadStep
                    if (introDone == 0) {
                        delayTicks = 1;
                        // loadStep goes 0 -> 5 -> 10 -> 15 -> 20 across successive frames; each
                        // value loads the resources for one step.
                        if (loadStep == 5) {
                            acquireSlot(0);
                        }
                        loadStep += 5;
                        if (loadStep == 10) {
                            if (gameMode == MODE_GARDEN) {
                                acquireSlot(1);
                                acquireSlot(13);
                            }
                            if (gameMode == MODE_DESERT) {
                                acquireSlot(8);
                                acquireSlot(13);
                            }
                            if (gameMode == MODE_CITY) {
                                acquireSlot(9);
                                acquireSlot(13);
                            }
                            if (gameMode == MODE_WATER) {
                                acquireSlot(10);
                                acquireSlot(13);
                            }
                            if (gameMode == MODE_OVERWORLD) {
                                acquireSlot(17);
                                centerLogo();
                            }
                        }
                        if (loadStep == 15 && gameMode != MODE_OVERWORLD) {
                            loadStep++;
                            if ((gameMode == MODE_WATER) || (gameMode == MODE_CITY || gameMode == MODE_DESERT)) {
                                acquireSlot(7);
                            }
                            acquireSlot(12);
                            loadStep++;
                            setClip(0, 0, 176, 192);
                            loadStep++;
                            acquirePage(3);
                            loadStep++;
                            loadStep++;
                        }

                        // loadStep is reset to 19 so the loadLevel range check below, 19 to 79,
                        // starts on the same frame.
                        if (loadStep == 20) {
                            introDone = 1;
                            loadStep = 19;
                        }
                    }

                    // loadLevel returns the new loadStep; the sequence then continues at 80, 85
                    // and 90.
                    if (loadStep >= 19 && loadStep < 80) {
                        if (gameMode == MODE_GARDEN) {
                            loadStep = loadLevel(new StringBuffer("D1"), new StringBuffer("D6"), 1966, new StringBuffer("D2"), 0, 14394);
                        }
                        if (gameMode == MODE_DESERT) {
                            loadStep = loadLevel(new StringBuffer("D1"), new StringBuffer("D6"), 3060, new StringBuffer("D2"), 0, 14394);
                        }
                        if (gameMode == MODE_WATER) {
                            loadStep = loadLevel(new StringBuffer("D1"), new StringBuffer("D6"), 2032, new StringBuffer("D2"), 0, 14394);
                        }
                        if (gameMode == MODE_CITY) {
                            loadStep = loadLevel(new StringBuffer("D1"), new StringBuffer("D6"), 2098, new StringBuffer("D2"), 0, 14394);
                        }
                        if (gameMode == MODE_OVERWORLD || gameMode == MODE_VIEWER) {
                            loadStep = loadLevel(new StringBuffer("D1"), new StringBuffer("D6"), 3126, new StringBuffer("D2"), 0, 14394);
                        }
                    }

                    // When drawBonusBar reaches 100 the intro ends for good and the next frame acts
                    // as a fresh screen.
                    if (drawBonusBar() == 100) {
                        endFlag = 1;
                        finished = true;
                        screenFrame = -1;
                    }

                    if (loadStep == 90) {
                        if (gameMode == MODE_OVERWORLD) {
                            bgOffset = 0;

                            setText(getMessage(1), null);

                            resultFlag = hidden ? 0 : 1;
                            delayTicks = 0;

                            if (resultFlag != 0) {
                                setScript(0);
                                playSound(4, 0, soundLevel, 1);
                            }
                        } else {
                            setText(null, getMessage(0));

                            if (gameMode == MODE_GARDEN) {
                                setText(getMessage(3), getMessage(0));
                            }

                            delayTicks = 0;
                            if (gameMode == MODE_DESERT) {
                                playSound(1, 0, soundLevel, 1);
                            }

                            if (gameMode == MODE_WATER) {
                                playSound(7, 0, soundLevel, 1);
                            }

                            if (gameMode == MODE_CITY) {
                                playSound(2, 0, soundLevel, 1);
                            }
                        }

                        // Moves loadStep to 100, so none of the step checks match again.
                        loadStep += 10;
                    }

                    if (loadStep == 85) {
                        loadStep += 5;
                        initLevel();
                    }

                    if (loadStep == 80) {
                        loadStep += 5;
                        loadMaskData();
                    }

                    pauseFlag = 0;
                } else {

                    if (screenFrame == 0) {
                        screenGraphics2.setClip(0, 0, 176, 208);
                        if (gameMode == MODE_GARDEN) {
                            setText(getMessage(3), getMessage(0));
                        }
                        if (gameMode == MODE_WATER || (gameMode == MODE_CITY || gameMode == MODE_DESERT)) {
                            setText(null, getMessage(0));
                        }
                    }

                    if (pauseFlag == 0) {
                        if ((inputFlags & 0x20) != 0) {
                            updateInput();
                        }

                        // Being hidden, or a hide left pending from an earlier frame, switches to
                        // the screen that fits the current mode; screenId and targetScreen are always
                        // set together.
                        if (hidden || pendingSave) {
                            if (gameMode == MODE_OVERWORLD) {
                                screenId = 2;
                                targetScreen = 2;
                            } else if (gameMode != MODE_GARDEN) {
                                screenId = 24;
                                targetScreen = 24;
                            } else if (gameMode == MODE_GARDEN) {
                                screenId = 33;
                                targetScreen = 33;
                            }

                            pendingSave = false;
                        }

                        checkStatus();

                        if (gameMode == MODE_DESERT) {
                            spawnShots();
                        } else if (gameMode == MODE_CITY) {
                            updateCombo();
                        } else if (gameMode == MODE_WATER) {
                            tickSlots();
                        }

                        collectNearbyObjects();
                        if (gameMode == MODE_CITY || gameMode == MODE_DESERT) {
                            // mode 2 is handled with the player shifted down by 16
                            if (gameMode == MODE_CITY) {
                                playerPos[1] += 16;
                            }
                            handleGravity();
                            if (gameMode == MODE_CITY) {
                                playerPos[1] -= 16;
                            }
                        }

                        if (gameMode == MODE_GARDEN) {
                            updateState();
                        }

                        renderScene();
                    } else {
                        if ((keyFlags & 0x80) != 0) {
                            screenId = 24;
                            targetScreen = 24;
                        }
                    }
                }
                this.frameDelay = 100L;
            }

            if (importCount == this.hideCount) {
                hidden = false;
            }
        }

        if (hasText == 1) {
            hasText = 0;
            screenGraphics2.setColor(0xffffff);
            screenGraphics2.setClip(0, 192, 176, 16);
            screenGraphics2.fillRect(0, 192, 176, 16);
            screenGraphics2.setColor(0);

            font = Font.getFont(0, 0, 0x8);
            screenGraphics2.setFont(font);
            if (messageText != null) {
                screenGraphics2.drawString(messageText.toString(), 174, 194, 0x18);
            }

            if (text != null) {
                screenGraphics2.drawString(text.toString(), 2, 194, 0x14);
            }
        }

        screenGraphics2 = null;
        screenGraphics = null;

        screenFrame++;
    }
}
