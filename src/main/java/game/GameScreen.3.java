package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    private static final int BUILD_KEY = 2;

    private static final int ENTITY_HERO = 0;
    private static final int ENTITY_AMMO_2 = 6;

    public boolean paused = false;

    public long elapsed = 0;

    public StringBuffer text = null;

    public int frameCount2 = 0;

    public Graphics screenGraphics;

    public int level = 1;

    public byte mode;

    public byte[] data;

    public StringBuffer[] labels;

    public int cursor = 0;

    public int cameraX;

    public int itemCount;

    public int mapWidthPx;

    public int canvasHeight;

    public byte[] animData;

    public byte jumpSpeed;

    public byte hitState;

    public byte jumpState;

    public int facing;

    public int actionCode;

    public int playerSpeed;

    public int fallSpeed;

    public int groundY;

    public int[] spawnPos;

    public byte[] flagData;

    public byte lastMenu;

    public byte cursorIndex;

    public byte keyMask;

    public byte keyCode = 0;

    public int actorIndex;

    public int moveStep;

    public byte collisionFlag;

    public byte heroState;

    public byte heroFlags;

    public byte direction;

    public byte attackFlag;

    public int readyDelay;

    public byte nextMenu;

    public byte doorOpen;

    public byte attacking;

    public byte ceilingFlag;

    public int cameraBase;

    public byte alertFlag;

    public byte spawnCount;

    public byte markerIndex;

    public byte grounded;

    public byte enemyState;

    public int counter;

    public int coinCount;

    public int healthPoints;

    public byte ammoCount2;

    public byte pickupFlag;

    public byte bossFlag2;

    public short bonusScore;

    public byte actionMode;

    public byte auxFlag;

    public short[] bossTypes;

    public byte actorCount;

    public byte[] actorStates;

    public byte[] hitBoxes2;

    public byte[] armorTable;

    public int[] actorPosX;

    public int[] actorVelocity;

    public byte[] menuText;

    public byte[] attackTable;

    public int[] bulletPos;

    public int bulletCount;

    public int count;

    public byte introShown;

    public byte attackRange;

    public short bossX;

    public int bossCenter;

    public byte lives;

    public byte cooldown2;

    public byte animTick;

    public byte animFrame2;

    public int[] bulletSlots;

    public byte comboTier;

    public byte dropTimer;

    public byte combo;

    public byte direction2;

    public byte hitTimer;

    public int animFrame3;

    public byte controlMode;

    public byte extraLives;

    public byte reloadTime;

    public byte[] freeSlot;

    public byte fullFlag;

    public byte bonusFlag;

    public byte climbFrame;

    public byte highlight;

    public byte animLength;

    public byte ammoMax;

    public byte animFrame;

    public byte difficulty;

    public int savedState;

    public byte cooldown;

    public byte bossSpawned;

    public byte doorKey;

    public byte bonusSignal;

    public byte attackPhase;

    public byte animMode;

    public byte activeShots;

    public byte pendingShots;

    public byte bossFlag;

    public byte autoFire;

    public byte birdFlag;

    public byte jumpHeight;

    public byte readyFlag;

    public int rotation;

    public short inputFlags;

    public int floorY2;

    public int floorY;

    public int ceilY;

    public int leftBound;

    public int rightBound;

    public int gateX;

    public int gateY;

    public int crateCount;

    public int loadStart;

    public int loadedCount;

    public int flashTime;

    public int menuSelection2;

    public int levelNumber;

    public byte[] itemTimers;

    public short[] positionTable;

    public short[] rowData;

    public short mapSizeX;

    public byte[] mapTiles;

    public short[] spriteFrames;

    public short[] activeIdx;

    public byte[] hitBoxes;

    public byte[] collisionCells;

    public short[] objX;

    public short[] objY;

    public short[] codes;

    public short[] spriteDy;

    public short[] animTable;

    public short[] rectData;

    public short[] levelTable;

    public short[] bandRect;

    public int[] objImage;

    public int[] playerPos;

    public byte[] mask;

    public int blockSize = 64;

    public int cameraHeight = 150;

    public byte mode2 = 0;

    public int loopIndex;

    public int scratchIndex;

    public int lastY;

    public int tileOffset;

    public int objOffset;

    public int screenId = 1;

    public int animSpeed = 1;

    public int dayCount;

    public int ammo;

    public int energy;

    public int bestC;

    public int bestA;

    public int bestD;

    public int cameraTargetX;

    public byte cheatFlag;

    public byte maxNameLength;

    public void handleGravity() {
        collisionCells[3] = 0;
        collisionCells[4] = 0;
        // Tile and sprite collision are tested only when the player stands far enough from both
        // map edges, counting attackRange plus a margin; near the edges only the tile under the
        // next fall step is read.
        if (playerPos[0] - attackRange - 8 > 0 && playerPos[0] + attackRange + 8 < mapWidthPx - 6) {
            collisionCells[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
            if (collisionCells[0] == 1) {
                // With mode2 equal to BUILD_KEY and lives at zero, the player is not snapped onto
                // ground, so it keeps falling through.
                if ((mode2 != BUILD_KEY || lives != 0)) {
                    playerPos[1] = groundY;
                }
            }
            lastY = groundY;
            // Keeps the first probe so a second probe one pixel higher can only refine it, never
            // clear it to empty.
            byte i = collisionCells[0];
            if (collisionCells[0] != 0) {
                collisionCells[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed - 1);
            }
            if (collisionCells[0] == 0) {
                collisionCells[0] = i;
            }
            jumpState = 2;
            if (collisionCells[0] == 0) {
                collisionCells[0] = i;
            }
            // Sprite checks may set collisionCells[3] or [4], which must be cleared at the start
            // of every call so stale hits do not block falling.
            checkSpriteCollisions();
        } else {
            collisionCells[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
        }
        // Moves down only when neither the tile nor a sprite is solid below; fallSpeed is then
        // capped at hitState.
        if (collisionCells[0] == 0 && collisionCells[4] != 1 && collisionCells[3] != 1) {
            playerPos[1] += fallSpeed;
            if (fallSpeed > hitState) {
                fallSpeed = hitState;
            }
        }
        collisionFlag = collisionCells[0];
        if (collisionFlag == 1 || collisionCells[3] == 1 || collisionCells[4] == 1) {
            // jumpState 1 marks the first frame of landing after being airborne, 2 a continued
            // stand, and 0 airborne.
            if (jumpState == 0) {
                jumpState = 1;
            } else {
                jumpState = 2;
            }
            // Upward speed (negative) is kept on landing so a jump started this frame is not
            // cancelled.
            if (fallSpeed > 0) {
                fallSpeed = 0;
            }
        } else {
            jumpState = 0;
        }
    }

    // Runs the pending scripted command stored in keyCode, with keyMask as its argument.
    public void processCommand() {
        if (keyCode == -106) {
            if (bestD > bestC) {
                cameraTargetX = playerPos[0] - 32;
                if (cameraTargetX < 0) {
                    cameraTargetX = 0;
                }
            }
            animSpeed = 26;
            screenId = 26;
            playSound(6, 0, level, 1);
            keyCode = 0;
        }
        if (keyCode == -105) {
            lastMenu = 33;
            keyCode = 0;
        }
        if (keyCode == -92) {
            alertFlag = 0;
            keyCode = 0;
        }
        // These commands move one scripted actor whose x and y sit in playerPos at actorIndex and
        // actorIndex+1; keyMask bits choose the motion: 1 right, 2 left, 4 bobbing, 8 easing y
        // toward a target.
        if (keyCode == -125 || keyCode == -124 || keyCode == -115 || keyCode == -114 || keyCode == -112 || keyCode == -111 || keyCode == -108) {
            switch(keyCode) {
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
            if ((keyMask & 1) != 0) {
                if (keyCode == -115) {
                    playerPos[actorIndex] += 2;
                } else if (keyCode == -112) {
                    playerPos[actorIndex] += 4;
                } else {
                    playerPos[actorIndex] += 6;
                }
            }
            if ((keyMask & 2) != 0) {
                playerPos[actorIndex] -= 6;
            }
            if ((keyMask & 4) != 0) {
                // The bobbing runs a four-step cycle: two steps up, then two down, so y returns to
                // where it started.
                if (moveStep >= 0 && moveStep < 2) {
                    switch(keyCode) {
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
                    switch(keyCode) {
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
            if ((keyMask & 8) != 0) {
                int k = 0;
                switch(keyCode) {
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
                // y eases one pixel per call toward the target for this command; only on reaching
                // it does the command move to its next stage.
                if (playerPos[actorIndex + 1] > k) {
                    playerPos[actorIndex + 1]--;
                }
                if (playerPos[actorIndex + 1] < k) {
                    playerPos[actorIndex + 1]++;
                }
                if (playerPos[actorIndex + 1] == k) {
                    if (keyCode == -125) {
                        keyCode = 0;
                        direction = 1;
                        flashTime = 100;
                        if (levelNumber == 3) {
                            lastMenu = 53;
                        }
                    }
                    if (keyCode == -124 || keyCode == -108) {
                        attackPhase = 0;
                        direction = 2;
                        controlMode = 0;
                        if (keyCode == -108) {
                            keyMask = 6;
                        } else {
                            keyMask = 5;
                        }
                    }
                    if (keyCode == -115) {
                        keyCode = 0;
                    }
                    if (keyCode == -112) {
                        // Reaching the target switches to command -110, which is handled later in
                        // this same call.
                        keyCode = -110;
                    }
                    if (keyCode == -111) {
                        keyMask = 5;
                    }
                }
            }
        }
        if (keyCode == -125 && playerPos[actorIndex] + 33 >= playerPos[0]) {
            keyMask = 0;
            keyMask |= 8;
        }
        if (keyCode == -112 && playerPos[actorIndex] + 5 >= playerPos[0]) {
            keyMask = 0;
            keyMask |= 8;
            lastMenu = 31;
        }
        if (keyCode == -115 && playerPos[actorIndex] + 6 >= playerPos[0]) {
            keyMask = 0;
            lastMenu = 19;
            keyCode = 0;
        }
        if (keyCode == -124 || keyCode == -114 || keyCode == -111) {
            // The actor has left the screen more than 88 pixels past the player, so its sprite is
            // released and command -101 runs on this call to clear flags 12 to 16.
            if (playerPos[actorIndex] - 41 > playerPos[0] + 88) {
                if (keyCode == -124) {
                    direction = 0;
                    releaseSprite(3);
                    keyCode = -101;
                }
                if (keyCode == -111 || keyCode == -114) {
                    attackFlag = 0;
                    releaseSprite(4);
                    releaseSprite(2);
                    keyCode = -101;
                    if (doorOpen == 1) {
                        doorOpen = 0;
                        cooldown = 1;
                    }
                }
            }
        }
        if (keyCode == -108) {
            if (playerPos[actorIndex] - 41 < 0) {
                direction = 0;
                releaseSprite(3);
                keyCode = -101;
            }
        }
        if (keyCode == -113) {
            if (dayCount <= 0) {
                lastMenu = 21;
                clearSpriteState();
                updateAnimation();
                animMode = 1;
            } else {
                lastMenu = 20;
            }
            keyCode = 0;
        }
        if (keyCode == -102) {
            cheatFlag = 0;
            keyCode = 0;
        }
        if (keyCode == -110) {
            if (autoFire == 1) {
                lastMenu = 23;
                clearSpriteState();
                updateAnimation();
                animMode = 1;
            } else {
                lastMenu = 24;
            }
            keyCode = 0;
        }
        if (keyCode == -94) {
            animSpeed = 30;
            screenId = 30;
            keyCode = 0;
        }
        if (keyCode == -93) {
            animSpeed = 36;
            screenId = 36;
            keyCode = 0;
        }
        if (keyCode == -100) {
            keyCode = 0;
            cooldown = 3;
            attackPhase = 0;
            if (bonusFlag > 0) {
                menuSelection2 = 0;
                bonusFlag = 0;
            }
            if (levelNumber == 3) {
                direction = 2;
                lastMenu = 3;
            }
        }
        if (keyCode == -99) {
            keyCode = 0;
            bonusFlag = 0;
            menuSelection2 = 0;
        }
        if (keyCode == -98) {
            attacking = 0;
            keyCode = 0;
        }
        if (keyCode == -97) {
            ceilingFlag = 0;
            keyCode = 0;
        }
        if (keyCode == -95 || keyCode == -96) {
            attackPhase = 0;
            keyCode = 0;
        }
        if (keyCode == -123) {
            // keyMask indexes itemTimers here, so it must stay below 10.
            itemTimers[keyMask] = 0;
            keyCode = 0;
        }
        if (keyCode == -122 || keyCode == -104) {
            if (keyCode == -104) {
                loopIndex = 0;
                while (loopIndex < 7) {
                    // Each flag record is four bytes wide; index (n << 2) + 3 is the last byte of
                    // record n.
                    flagData[(loopIndex << 2) + 3] = -1;
                    loopIndex++;
                }
            }
            if ((keyMask & 1) != 0) {
                flagData[67] = -1;
            }
            if ((keyMask & 2) != 0) {
                flagData[71] = -1;
            }
            if ((keyMask & 4) != 0) {
                flagData[75] = -1;
            }
            if ((keyMask & 8) != 0) {
                flagData[79] = -1;
            }
            keyCode = 0;
        }
        if (keyCode == -121) {
            if ((keyMask & 1) != 0) {
                flagData[35] = -1;
            }
            if ((keyMask & 2) != 0) {
                flagData[39] = -1;
            }
            if ((keyMask & 4) != 0) {
                flagData[43] = -1;
            }
            if ((keyMask & 8) != 0) {
                flagData[47] = -1;
            }
            keyCode = 0;
        }
        if (keyCode == -117) {
            if ((frameCount2 & 1) != 0) {
                lastMenu = 6;
            } else {
                lastMenu = 7;
            }
            if (energy > 0) {
                // Energy is lowered by 50 and clamped at zero, never negative.
                energy -= 50;
            }
            if (energy < 0) {
                energy = 0;
            }
            flashTime = 100;
            keyCode = 0;
        }
        if (keyCode == -103) {
            actionMode = keyMask;
            keyCode = 0;
        }
        if (keyCode == -116) {
            lastMenu = keyMask;
            updateAnimation();
            keyCode = 0;
        }
        if (keyCode == -101) {
            loopIndex = 12;
            while (loopIndex < 17) {
                flagData[(loopIndex << 2) + 3] = -1;
                loopIndex++;
            }
            keyCode = 0;
            return;
        }
    }

    /**
     * The resource stream offsets depend on mode2, so both reads and skips must stay in this order
     * for each mode.
     */
    public void loadMaskData() {
        InputStream stream = getResourceStream("D7");
        hitBoxes = new byte[56];
        readBytes(stream, hitBoxes, 0, 56);
        if (mode2 == 4) {
            hitBoxes2 = new byte[48];
            readBytes(stream, hitBoxes2, 0, 48);
            armorTable = new byte[44];
            readBytes(stream, armorTable, 0, 44);
        }
        if (mode2 == 5) {
            mask = new byte[6];
            skipBytes(stream, 109);
            readBytes(stream, mask, 0, 6);
        }
        if (mode2 == 6) {
            skipBytes(stream, 95);
            menuText = new byte[11];
            readBytes(stream, menuText, 0, 11);
            attackTable = new byte[3];
            readBytes(stream, attackTable, 0, 3);
        }
        closeStream(stream);
        InputStream levelStream = getResourceStream("D6");
        if (mode2 == 6) {
            // Skipping zero bytes keeps every mode on the same path into the readShort below.
            skipBytes(levelStream, 0);
        } else if (mode2 == 5) {
            skipBytes(levelStream, 86);
        } else if (mode2 == 4) {
            skipBytes(levelStream, 1686);
        } else if (mode2 == BUILD_KEY) {
            skipBytes(levelStream, 196);
        } else {
            skipBytes(levelStream, 1700);
        }
        mapSizeX = readShort(levelStream);
        if (mode2 == 4 || mode2 == 5) {
            // Modes 4 and 5 reserve 30 extra object slots past the ones stored in the resource; a
            // stored count of 50 gives 80 slots.
            mapSizeX += 30;
        }
        // Every object owns eight bytes in mapTiles, at index slot << 3.
        mapTiles = new byte[mapSizeX << 3];
        tileOffset = mapSizeX;
        objImage = new int[tileOffset];
        objX = new short[tileOffset];
        objY = new short[tileOffset];
        codes = new short[tileOffset];
        spriteDy = new short[tileOffset];
        loadStart = 0;
        if (mode2 == 4 || mode2 == 5) {
            // The last 30 slots are reserved and flagged instead of read from the stream.
            loadedCount = mapSizeX - 30;
            loopIndex = loadedCount;
            while (loopIndex < mapSizeX) {
                tileOffset = loopIndex << 3;
                mapTiles[tileOffset + 3] |= 1;
                objImage[loopIndex] = 0;
                loopIndex++;
            }
        } else {
            loadedCount = mapSizeX;
        }
        loopIndex = loadStart;
        while (loopIndex < loadedCount) {
            objX[loopIndex] = readShort(levelStream);
            objY[loopIndex] = readShort(levelStream);
            tileOffset = loopIndex << 3;
            mapTiles[tileOffset + 0] = readByte(levelStream);
            mapTiles[tileOffset + 1] = readByte(levelStream);
            mapTiles[tileOffset + 2] = readByte(levelStream);
            // objImage packs byte 2 in the low bits and byte 7 shifted up by 16; byte 2 is signed,
            // so a negative byte 2 makes the whole value negative.
            objImage[loopIndex] = mapTiles[tileOffset + 2];
            mapTiles[tileOffset + 3] = readByte(levelStream);
            mapTiles[tileOffset + 4] = readByte(levelStream);
            mapTiles[tileOffset + 5] = readByte(levelStream);
            mapTiles[tileOffset + 6] = readByte(levelStream);
            mapTiles[tileOffset + 7] = readByte(levelStream);
            objImage[loopIndex] += mapTiles[tileOffset + 7] << 16;
            loopIndex++;
        }
        if (mode2 == 4 || mode2 == 5) {
            // After reading, loadedCount covers the reserved slots too, so later loops see all
            // objects.
            loadedCount = mapSizeX;
        }
        closeStream(levelStream);
    }

    public void loadSpriteData() {
        InputStream i = getResourceStream("D3");
        int j = 106;
        // Holds 494 - 106 = 388 shorts, read in full below.
        positionTable = new short[494 - j];
        itemTimers = new byte[10];
        rowData = new short[20];
        animTable = new short[98];
        rectData = new short[24];
        levelTable = new short[82];
        bandRect = new short[8];
        loopIndex = 0;
        while (loopIndex < 10) {
            itemTimers[loopIndex] = 8;
            loopIndex++;
        }
        enemyState = 0;
        // Each short array is allocated twice the size it reads, leaving the upper half free.
        readShorts(i, animTable, 0, 49);
        readShorts(i, rectData, 0, 12);
        readShorts(i, levelTable, 0, 41);
        readShorts(i, bandRect, 0, 4);
        readShorts(i, positionTable, 0, 494 - j);
        readShorts(i, rowData, 0, 20);
        closeStream(i);
    }

    public int isInView(int i) {
        // Returns 1 when x lies from 88 pixels left of the camera to 176 pixels right of it,
        // inclusive.
        if (i >= cameraX - 88 && i <= cameraX + 176) {
            return 1;
        }
        return 0;
    }

    /**
     * Must run after loadMaskData, since it walks mapSizeX objects in objX, objImage and mapTiles.
     */
    public void initLevel() {
        fallSpeed = jumpSpeed;
        collisionCells = new byte[5];
        spriteFrames = new short[40];
        activeIdx = new short[40];
        playerPos = new int[8];
        clearSpriteState();
        if (mode2 == 6) {
            cooldown = 0;
            direction = 0;
            nextMenu = 0;
            readyDelay = 1600;
            counter = 0;
            coinCount = 0;
            healthPoints = 0;
            heroState = 0;
            heroFlags = 0;
            bonusScore = 0;
            ammoCount2 = 0;
            grounded = 0;
            pickupFlag = 0;
            menuSelection2 = 2;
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
        lastMenu = 25;
        if (mode2 == 5 || mode2 == 4 || mode2 == BUILD_KEY) {
            bonusFlag = 0;
            climbFrame = 0;
            extraLives = 1;
            reloadTime = 12;
            actorPosX = new int[30];
            actorStates = new byte[30];
            freeSlot = new byte[10];
            fullFlag = 0;
            actorCount = 1;
            bossTypes = new short[3];
            actorVelocity = new int[14];
            rotation = 0;
            cameraBase = ammo;
            bulletCount = 0;
            count = 0;
            cursorIndex = -1;
            keyCode = 0;
            introShown = 0;
            attackRange = 0;
            bossX = 0;
            lives = 1;
            doorKey = 0;
            savedState = 0;
            pendingShots = 0;
            bossFlag = 0;
            bestA = 0;
            birdFlag = 0;
            alertFlag = 0;
            if (mode2 == 5) {
                animTick = 0;
                animFrame = 1;
                activeShots = 0;
                difficulty = 1;
            } else {
                animTick = 0;
            }
            animFrame2 = 0;
            playerSpeed = 10;
            facing = 16;
            actionCode = 40;
            jumpHeight = 0;
            if (mode2 == BUILD_KEY) {
                // BUILD_KEY mode doubles playerSpeed to 20, halves facing to 8 and divides
                // actionCode by 8 to 5.
                playerSpeed <<= 1;
                facing >>= 1;
                actionCode >>= 3;
                cooldown2 = 0;
                bulletSlots = new int[40];
                loopIndex = 0;
                while (loopIndex < 10) {
                    // Each bullet slot takes four ints; the index is scaled to the slot start,
                    // then scaled back before the increment.
                    loopIndex <<= 2;
                    bulletSlots[loopIndex] = -50;
                    bulletSlots[loopIndex + 1] = -1;
                    bulletSlots[loopIndex + 2] = -1;
                    loopIndex >>= 2;
                    loopIndex++;
                }
                comboTier = 0;
                combo = 0;
                direction2 = 0;
                hitTimer = 0;
                animFrame3 = 0;
                dropTimer = -1;
                jumpHeight = 6;
            }
        }
        inputFlags = 0;
        crateCount = 0;
        spawnCount = 0;
        markerIndex = 0;
        auxFlag = 0;
        bossFlag2 = 0;
        inputFlags |= 1 << 5;
        loopIndex = 0;
        while (loopIndex < mapSizeX) {
            codes[loopIndex] = 0;
            spriteDy[loopIndex] = 0;
            objOffset = loopIndex << 3;
            mapTiles[objOffset + 0] = 0;
            if (isInView(objX[loopIndex]) != 0) {
                // spriteFrames has 40 entries, so no more than 40 objects may start in view.
                spriteFrames[spawnCount] = (short) loopIndex;
                spawnCount++;
            }
            // Negative objImage values are markers: -1 and -3 set the start object, -4 and -5
            // place actors, and any negative object is flagged in byte 3.
            if (objImage[loopIndex] == -1) {
                markerIndex = (byte) loopIndex;
            }
            if (objImage[loopIndex] == -4) {
                playerPos[ENTITY_AMMO_2] = objX[loopIndex];
                playerPos[7] = objY[loopIndex] - 5;
            }
            if (objImage[loopIndex] == -5) {
                playerPos[4] = objX[loopIndex];
                playerPos[5] = objY[loopIndex];
            }
            if (objImage[loopIndex] == -3) {
                markerIndex = (byte) loopIndex;
                bossX = objX[loopIndex];
                bossCenter = bossX + 32;
            }
            if (objImage[loopIndex] < 0) {
                mapTiles[objOffset + 3] |= 1;
            }
            mapTiles[objOffset + 5] = 0;
            loopIndex++;
        }
        if (mode2 == 9) {
            playerPos[ENTITY_HERO] = objX[markerIndex];
            cameraHeight = playerPos[1] = objY[markerIndex];
            blockSize = objX[markerIndex] + 31;
            playerPos[1] -= 10;
            bossSpawned = 0;
        } else {
            // Without a -1 or -3 marker, markerIndex stays 0 and the start uses object 0.
            blockSize = playerPos[ENTITY_HERO] = objX[markerIndex];
            cameraHeight = playerPos[1] = objY[markerIndex] + 75 - 2;
        }
        if (mode2 == 4) {
            bossTypes[0] = (short) (playerPos[ENTITY_HERO] - 44);
            bossTypes[1] = (short) playerPos[ENTITY_HERO];
            bossTypes[2] = (short) (playerPos[ENTITY_HERO] + 44);
            loopIndex = 0;
            while (loopIndex < 10) {
                freeSlot[loopIndex] = 1;
                loopIndex++;
            }
            cameraHeight -= 48;
        }
        if (mode2 == 5) {
            bulletPos = new int[24];
            animLength = 16;
            ammoMax = 30;
            loopIndex = 0;
            while (loopIndex < 6) {
                // Six bullet records of four ints; the third int set to -1 marks the record as
                // empty.
                bulletPos[(loopIndex << 2) + 2] = -1;
                loopIndex++;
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
        if (mode2 == BUILD_KEY) {
            blockSize -= 48;
        }
        if (mode2 == 9) {
            lastMenu = 40;
        } else {
            if (mode2 == 6) {
                highlight = 1;
            }
            // Bit 2 of cheatFlag leads mode 6 into a different start screen and level 3.
            if (mode2 == 6 && (cheatFlag >> 2 & 1) != 0) {
                cheatFlag = 4;
                lastMenu = 48;
                cooldown = 1;
                levelNumber = 3;
                highlight = 0;
                acquireSlot(6);
            }
            if (mode2 == 5) {
                lastMenu = 52;
            }
        }
        cursorIndex = -1;
        floorY2 = playerPos[1];
        floorY = playerPos[2] = objX[markerIndex] - 88 - 64;
        if (lastMenu == 48) {
            ceilY = playerPos[3] = canvasHeight - 64 - 32 - 16 - 10;
        } else {
            ceilY = playerPos[3] = canvasHeight - 64 - 32 - 16 - 12;
        }
        // These overwrite the values stored a few lines above: slot 2 keeps floorY, and slot 3
        // becomes ceilY minus 2.
        leftBound = playerPos[2] = floorY;
        rightBound = playerPos[3] = ceilY - 2;
        if (mode2 != 9 && mode2 != 10) {
            gateX = playerPos[6] = floorY;
            gateY = playerPos[7] = ceilY - 4;
        }
        // The first scroll sits 37 pixels lower, then moves to the final camera height before all
        // rows are drawn.
        scrollTo(blockSize, cameraHeight + 37);
        if (mode2 == 6) {
            scrollTo(blockSize - 4, cameraHeight - 32 - 16);
        } else {
            scrollTo(blockSize, cameraHeight);
        }
        drawAllRows();
    }

    // Sums the decimal digits of the value; at most ten digits are split off.
    public long sumDigits(long i) {
        long j = 1;
        long l = 1;
        long n = 0;
        long p = 0;
        // Finds the smallest power of ten above the value, stopping at 10^10; for 305 the loop
        // ends with l = 1000 and n = 3.
        while (j != 0) {
            l *= 10;
            n++;
            j = i / l;
            if (n == 10) {
                j = 0;
            }
        }
        // j is zero here after the first loop, so it can be reused as the running sum.
        n = i;
        // Splits off digits from the highest power downward; the first step with l above the value
        // just adds 0.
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
        while (j < maxNameLength && c[j] != '\0') {
            i++;
            j++;
        }
        int p = 0;
        while (p < i) {
            long l;
            // Characters above 'Z' are treated as lowercase and mapped by subtracting 96, others
            // by subtracting 64, so 'A' and 'a' both give 1.
            if (c[p] > 'Z') {
                l = c[p] - 96;
            } else {
                l = c[p] - 64;
            }
            // Characters below ':' (digits and punctuation) add their code minus 31 to the
            // separate sum and take the value 1 in their slot; for '5' (53) the sum grows by 22.
            if (c[p] < ':') {
                s += (long) (c[p] - 31);
                l = 1;
            }
            // Values above 15 do not fit four bits, so 15 is subtracted and bit p of the overflow
            // mask is set; 'T' gives 20, stored as 5 with bit p set.
            if (l > 15) {
                n = n | (l - 15) << (p << 2);
                // 1 << p is an int shift, so the mask bit is only correct while p stays below 31.
                r |= (long) (1 << p);
            } else {
                n = n | (l << (p << 2));
            }
            p++;
        }
        // The three parts are added, not combined bitwise, so overlapping bits carry into each
        // other.
        return n + r + s;
    }
}
