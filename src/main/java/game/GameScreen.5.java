package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: sprite drawing, spawning, combat timers and the per-frame state updates.
public class GameScreen extends GameCanvas implements Runnable {

    public long timestamp = 0L;
    public StringBuffer messageText = null;
    public StringBuffer text = null;
    public int frameCount2 = 0;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public int level = 1;
    public byte gameState;
    public byte[] rawData;
    public int currentPlayer;
    public int[] values;
    public int heldKeys;
    public int keyFlags;
    public Randomizer random;
    public int cameraX;
    public int cameraY;
    public byte[] tileData;
    public byte[] levelData;
    public byte[] flagData;
    public byte[] bitmapData;
    public byte[] slotHp;
    public int animId;
    public byte lastMenu;
    public byte cursorIndex;
    public byte keyCode = 0;
    public int idleTicks;
    public byte direction;
    public byte attackFlag;
    public int readyDelay;
    public byte nextMenu;
    public byte doorOpen;
    public byte slowTicks;
    public byte hitTicks;
    public byte alertFlag;
    public byte spriteCount;
    public byte ammoCount2;
    public byte pickupFlag;
    public byte actionMode;
    public short[] bossTypes;
    public byte[] actorStates;
    public byte[] hitBoxes2;
    public byte[] armorTable;
    public int[] actorPosX;
    public int[] actorVelocity;
    public byte[] frameData;
    public byte[] attackTable;
    public int[] bulletPos;
    public byte levelNumber;
    public byte attackRange;
    public byte displayMode;
    public short bossX;
    public byte lives;
    public byte chargeLock;
    public byte animTick;
    public byte animFrame2;
    public int[] bulletSlots;
    public byte comboTier;
    public byte dropTimer;
    public byte combo;
    public byte direction2;
    public byte hitTimer;
    public byte bombs;
    public int animFrame3;
    public byte extraLives;
    public byte reloadTime;
    public byte[] freeSlot;
    public byte bonusFlag;
    public byte bounceTimer;
    public byte chargeStep;
    public byte highlight;
    public byte animLength;
    public byte ammoMax;
    public byte maxShots;
    public int savedState;
    public byte cooldown;
    public byte bonusSignal;
    public byte attackPhase;
    public byte pauseFlag;
    public byte activeShots;
    public byte pendingShots;
    public byte bossFlag;
    public byte autoFire;
    public int animPhase;
    public byte readyFlag;
    public int[] columnX;
    public int rotation;
    public int spawnX;
    public int spawnY;
    public int leftBound;
    public int rightBound;
    public int gateX;
    public int gateY;
    public int firstSprite;
    public int endIndex;
    public int flashTime;
    public int bonusTimer;
    public int choice;
    public int menuSelection2;
    public int loopIndex;
    public int innerIndex;
    public int index;
    public int screenX;
    public int lastY;
    public int menuX;
    public int frameCount;
    public byte[] mapTiles;
    public short[] spriteFrames;
    public short[] activeIdx;
    public byte[] hitBoxes;
    public byte[] collisionCells;
    public short[] objX;
    public short[] objY;
    public short[] codes;
    public short[] spriteDy;
    public int[] objImage;
    public int[] playerPos;
    public byte[] mask;
    public int endFlag = 0;
    public byte introDone = 0;
    public int bonus2 = 0;
    public byte mode2 = 0;
    public int screenId = 1;
    public int nextScreenId = 1;
    public int dayCount;
    public int ammo;
    public int energy;
    public int candidateB;
    public byte failCount;

    /**
     * Draws every active object flagged visible (bit 2 of its fourth mapTiles byte), then, in
     * modes 4 and 5 only, the short hit effects kept in actorVelocity.
     */
    public void drawSprites() {
        if (mode2 == 5
                || mode2 == 9
                || mode2 == 4
                || mode2 == 2) {
            for (loopIndex = 0; loopIndex < spriteCount; loopIndex++) {
                // activeIdx maps a draw slot to an object index; each object owns eight bytes in
                // mapTiles, so its record starts at menuX << 3.
                menuX = activeIdx[loopIndex];
                if ((mapTiles[(menuX << 3) + 3] & 2) != 0) {
                    screenX = objX[menuX];
                    lastY = objY[menuX];
                    screenX += codes[menuX];
                    lastY += spriteDy[menuX];
                    // The image id is the object's base image plus the frame offset stored in byte
                    // 0 of its mapTiles record, shifted into screen space by the camera.
                    paintSprite(screenX - cameraX, lastY - cameraY,
                            objImage[menuX] + mapTiles[(menuX << 3) + 0],
                            screenGraphics2, screenGraphics);
                }
            }
            if (mode2 != 4
                    && mode2 != 5) {
                return;
            }
            // Mode 4 tracks three effects anchored at bossTypes x and the player's y; mode 5
            // tracks six, one per bulletPos slot, anchored just left of and below the slot's
            // position.
            if (mode2 == 4) {
                loopIndex = 3;
            } else {
                loopIndex = 6;
            }
            index = 0;
            while (index < loopIndex) {
                if (mode2 == 4) {
                    menuX = bossTypes[index];
                    frameCount = playerPos[1];
                } else {
                    menuX = bulletPos[(index << 2) + 0] - 2;
                    frameCount = bulletPos[(index << 2) + 1] + 4;
                }
                // actorVelocity holds two ints per effect: type and frame
                index <<= 1;
                if (actorVelocity[index] > 0) {
                    // Type 1 plays three frames (frame counter 0, 1, 2) drawn 16 pixels lower,
                    // then clears itself.
                    if (actorVelocity[index] == 1) {
                        paintSprite(menuX - cameraX, (frameCount + 16) - cameraY,
                                0x70000 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index + 1]++;
                        if (actorVelocity[index + 1] >= 3) {
                            actorVelocity[index] = 0;
                        }
                    }
                    // Type 2 shows a single frame and clears at once, so its frame counter is
                    // never advanced.
                    if (actorVelocity[index] == 2) {
                        paintSprite(menuX - cameraX, frameCount - cameraY,
                                0xa0004 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index] = 0;
                    }
                    // Type 3 plays three frames and, on finishing, costs 32 ammo; if that would
                    // leave 0 or less, ammo is set to 0, the saved state is recorded and failCount
                    // goes up by one.
                    if (actorVelocity[index] == 3) {
                        paintSprite(menuX - cameraX, frameCount - cameraY,
                                0xa0005 + actorVelocity[index + 1],
                                screenGraphics2, screenGraphics);
                        actorVelocity[index + 1]++;
                        if (actorVelocity[index + 1] >= 3) {
                            if ((ammo - 32) > 0) {
                                ammo -= 32;
                            } else {
                                ammo = 0;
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
     * Drops every per-level array so it can be collected, then frees the sprite sets, the pages
     * and other resources before asking for a collection.
     */
    public void reset() {
        endFlag = 0;
        introDone = 0;
        bonus2 = 0;
        playerPos = null;
        collisionCells = null;
        spriteFrames = null;
        activeIdx = null;
        mapTiles = null;
        objImage = null;
        objX = null;
        objY = null;
        codes = null;
        spriteDy = null;
        hitBoxes = null;
        hitBoxes2 = null;
        armorTable = null;
        bossTypes = null;
        actorPosX = null;
        actorStates = null;
        frameData = null;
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
        releaseResources();
        System.gc();
    }

    /**
     * Per-frame state logic; the order matters because later blocks read lastMenu, attackFlag and
     * nextMenu as set by earlier ones in the same frame.
     */
    public void updateState() {
        if (direction == 1) {
            if (flashTime > 0) {
                flashTime--;
            } else if (keyCode != -124 && highlight == 0) {
                lastMenu = 3;
            }
        }
        // While cooldown is 1, ammo drops by one on half of all frames (when bit 1 of the frame
        // counter is set).
        if (cooldown == 1) {
            if (ammo > 0) {
                if (((frameCount2 >> 1) & 1) != 0) {
                    ammo--;
                }
            } else {
                // With no ammo left, dayCount falls by one every 41 frames and never goes below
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
        // When readyDelay runs out an attack is armed; nextMenu alternates between 1 and 2 by
        // frame parity unless autoFire forces one of them.
        if (readyDelay == 0 && attackFlag == 0 && failCount != 4) {
            attackFlag = 1;
            if (cooldown > 0) {
                doorOpen = 1;
            }
            if ((frameCount2 & 1) != 0) {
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
        // The armed attack only starts once lastMenu is -1 and direction is 0; it then restarts
        // readyDelay at 1600 frames before the next one can arm.
        if (attackFlag == 1 && lastMenu == -1 && direction == 0) {
            acquireSlot(4);
            acquireSlot(2);

            bonusFlag = 0;
            bonusTimer = 0;
            if (nextMenu == 1) {
                lastMenu = 22;
                playerPos[6] = gateX;
                playerPos[7] = gateY + 6;
                nextMenu = 3;
                playSound(0, 0, level, 1);
            }
            if (nextMenu == 2) {
                lastMenu = 18;
                playerPos[4] = leftBound;
                playerPos[5] = rightBound;
                nextMenu = 4;
                playSound(3, 0, level, 1);
            }
            readyDelay = 1600;
        }
        if (lastMenu == 23 && flagData[58] == 1) {
            ammoCount2 = 1;
        }
        if (lastMenu == 21 && flagData[58] == 1) {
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
        // frameData[0..10] is shown and highlight is set so this block stops until it is cleared.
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
                // The remainder of a negative number is negative, so it is negated to give 0..10.
                idleTicks = random.nextInt() % 11;
                if (idleTicks < 0) {
                    idleTicks = -idleTicks;
                }
                lastMenu = frameData[idleTicks];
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
            // After 200 qualifying frames, or at once when bonusSignal is 3 or readyFlag is 1, an
            // attack is chosen; bonusSignal takes priority over readyFlag.
            menuSelection2++;
            if (menuSelection2 == 200
                    || bonusSignal == 3
                    || readyFlag == 1) {
                // Random pick in 0..2 indexes attackTable; choice records which entry was used for
                // handleFireKey.
                menuSelection2 = random.nextInt() % 3;
                if (menuSelection2 < 0) {
                    menuSelection2 = -menuSelection2;
                }
                if (bonusSignal == 3) {
                    lastMenu = attackTable[1];
                    choice = 1;
                } else if (readyFlag == 1) {
                    readyFlag = 0;
                    lastMenu = 46;
                    choice = 0;
                } else {
                    lastMenu = attackTable[menuSelection2];
                    choice = menuSelection2;
                }
                menuSelection2 = 0;
                releaseSprite(2);
                acquireSlot(5);
                acquireSlot(6);
                cooldown = 1;
                bonusSignal = 0;
            }
        }
    }

    /**
     * Counts down reloadTime; when it reaches 0 a new row of three sprites is spawned into the
     * first free slot of ten.
     */
    public void spawnShots() {
        if (reloadTime > 0) {
            reloadTime--;
        } else {
            extraLives = 1;
            bounceTimer++;
        }
        // Objects whose column x matches one of the three bossTypes columns move down by that
        // column's speed in actorStates, unless bit 1 of their mapTiles flags is set.
        for (loopIndex = firstSprite + 1; loopIndex < endIndex; loopIndex++) {
            if ((mapTiles[(loopIndex << 3) + 3] & 1) == 0) {
                if (objX[loopIndex] == bossTypes[0]) {
                    spriteDy[loopIndex] += actorStates[0];
                }
                if (objX[loopIndex] == bossTypes[1]) {
                    spriteDy[loopIndex] += actorStates[1];
                }
                if (objX[loopIndex] == bossTypes[2]) {
                    spriteDy[loopIndex] += actorStates[2];
                }
            }
        }
        if (extraLives == 1) {
            // xOffset is a multiple of 4 in 0..20 and yOffset a multiple of 4 in 0..12; they index
            // the hitBoxes2 and armorTable patterns, three entries per row.
            int xOffset = (random.nextInt() % 6) << 2;
            int yOffset = (random.nextInt() % 4) << 2;
            if (xOffset < 0) {
                xOffset = -xOffset;
            }
            if (yOffset < 0) {
                yOffset = -yOffset;
            }
            // As rotation rises the patterns are pushed to at least x 24 and y 16, first on some
            // frames (rotation 6..19) and then always (20 and up).
            if (rotation > 5 && rotation < 10 && ((frameCount2 >> 1) & 1) != 0) {
                if (yOffset < 16) {
                    yOffset += 16;
                }
                if (xOffset < 24) {
                    xOffset += 24;
                }
            }
            if (rotation >= 10 && rotation < 20 && ((frameCount2 >> 0) & 1) != 0) {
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
            // Every eighth spawn uses a fixed pattern; for example variant 1 gives xOffset 4 and
            // yOffset 9 << 2 = 36.
            if (bounceTimer >= 8) {
                int variant = (xOffset + frameCount2) % 4;
                int spare = 0;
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
            // Claims the first free slot; its index is kept in extraLives while the row is built.
            while (loopIndex < 10) {
                if (freeSlot[loopIndex] == 1) {
                    extraLives = (byte) loopIndex;
                    freeSlot[loopIndex] = 0;
                    break;
                }
                loopIndex++;
            }
            innerIndex = 0;
            // each free slot owns three consecutive sprites after firstSprite
            for (loopIndex = (firstSprite + 1) + (extraLives * 3); loopIndex < ((firstSprite + 4) + (extraLives * 3)); loopIndex++) {
                menuX = loopIndex << 3;
                actorPosX[innerIndex + extraLives * 3] = hitBoxes2[xOffset + innerIndex];
                // Each row starts with speed 8 + rotation, so higher rotation spawns faster rows.
                actorStates[innerIndex + extraLives * 3] = (byte) (8 + rotation);
                objX[loopIndex] = bossTypes[innerIndex];
                // Rows start 183 pixels above the player; a hitBoxes2 value of -1 leaves that
                // column unused.
                objY[loopIndex] = (short) (playerPos[1] - 183);
                spriteDy[loopIndex] = 0;
                if (actorPosX[innerIndex + extraLives * 3] != -1) {
                    objY[loopIndex] -= actorPosX[innerIndex + extraLives * 3] << 1;
                    mapTiles[menuX + 3] &= ~1;
                    // An armorTable value of 0 gives one of eight random-looking tones chosen by
                    // frame count; a positive value n picks image variant n - 1 and flag 64.
                    if (armorTable[yOffset + innerIndex] == 0) {
                        int tone = frameCount2 % 8;
                        objImage[loopIndex] = 524306 + tone;
                        mapTiles[menuX + 6] = (byte) (4 + tone);
                        mapTiles[menuX + 3] = 8;
                    } else if (armorTable[yOffset + innerIndex] > 0) {
                        objImage[loopIndex] = 524303 + armorTable[yOffset + innerIndex] - 1;
                        mapTiles[menuX + 6] = (byte) (armorTable[yOffset + innerIndex] - 1);
                        mapTiles[menuX + 3] = 64;
                    }
                }
                innerIndex++;
            }
            extraLives = 0;
            // Next delay shrinks with rotation: rotation 20 gives 12 - 5 = 7 frames; rotation 60
            // would give -3, clamped to 0.
            reloadTime += 12 - (rotation >> 2);
            if (reloadTime < 0) {
                reloadTime = 0;
            }
        }
        // A slot is returned to the free pool only when all three of its sprites have a zero
        // image.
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
     * Handles the combo tiers, the timed shot release once lives reaches 0, and charging while key
     * bit 0x10 is held.
     */
    public void updateCombo() {
        if (playerPos[0] < bossX && lastMenu != 36 && lives == 1) {
            // Release length from combo, energy, dayCount and range; for example combo 3, energy
            // 5, dayCount 10, range 4 gives 6 + 5 + 5 + 8 = 24.
            animFrame3 = (combo << 1) + energy + (dayCount >> 1) + (attackRange << 1);
            lastMenu = 36;
            lives = 0;
            bossTypes[0] = 448;
            bossTypes[1] = 464;
        }
        if (lives == 1 && levelNumber > 0) {
            if (screenId == 0) {
                updateSpawn();
            }
            // dropTimer remembers the tier last applied, so the same tier is not applied twice in
            // a row.
            if (comboTier != 0 && dropTimer != comboTier) {
                if (comboTier == 1) {
                    attackRange = 4;
                    lastMenu = 33;
                } else if (comboTier == 2) {
                    attackRange = 6;
                    if (lastMenu != 33) {
                        lastMenu = 33;
                    }
                    loopIndex = 0;
                    while (loopIndex < 7) {
                        slotHp[loopIndex] = 0;
                        bitmapData[(loopIndex << 2) + 0] = 1;
                        loopIndex++;
                    }
                } else if (comboTier == 3) {
                    attackRange = 10;
                    lastMenu = 35;
                }
                dropTimer = comboTier;
                comboTier = 0;
            }
            // Tiers: combo 1..4 is tier 1, 5..8 tier 2, 9..12 tier 3; 0 leaves the tier unchanged.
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
        if (lives != 0) {
            return;
        }
        if (animFrame3 > 0 || attackRange > 0) {
            animFrame3--;
            if (animFrame3 < 0) {
                animFrame3 = 0;
            }
            // At each multiple of 8 from 64 down to 8 one range unit is spent; below 32 each unit
            // adds 2 to bossFlag instead of 1.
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
            // While the key is released and the release runs, one ammo is regained every five
            // frames.
            if ((heldKeys & 0x10) == 0) {
                if (animFrame3 > 0) {
                    hitTicks += 1;
                    if (hitTicks == 5) {
                        ammo += 1;
                        hitTicks = 0;
                    }
                }
            }
            // If the countdown ends with range left, it restarts at 8 so the rest is spent one
            // unit per 8 frames.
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
            attackRange = 0;
            keyCode = -106;
        }
        if ((heldKeys & 0x10) != 0
                && (chargeLock == 0)
                && lastMenu != 36) {
            // Charging costs 4 ammo and is refused unless more than 4 remains; range and combo are
            // capped at 12.
            if ((ammo - 4) > 0) {
                ammo -= 4;
                if (savedState != 37) {
                    lastMenu = 37;
                    savedState = 37;
                }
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
                lastMenu = 61;
                savedState = 61;
            }
        }
    }

    /**
     * Advances the timers of the six bulletPos slots after running the spawn step.
     */
    public void tickSlots() {
        updateSpawn();
        loopIndex = 0;
        while (loopIndex < 6) {
            // bulletPos holds four ints per slot: x, y, type and timer
            loopIndex <<= 2;
            if (bulletPos[loopIndex + 2] >= 0) {
                bulletPos[loopIndex + 3]--;
                // Type 1 turns into type 0 one frame before the timer ends.
                if (bulletPos[loopIndex + 3] == 1) {
                    if (bulletPos[loopIndex + 2] == 1) {
                        bulletPos[loopIndex + 2] = 0;
                    }
                } else if (bulletPos[loopIndex + 3] <= 0) {
                    // On expiry, types other than 2, -1 and -2 cost 8 ammo (clamped at 0); the
                    // slot is then marked empty with -1.
                    if (bulletPos[loopIndex + 2] != 2 && bulletPos[loopIndex + 2] != -1
                            && bulletPos[loopIndex + 2] != -2) {
                        if ((ammo - 8) > 0) {
                            ammo -= 8;
                        } else {
                            ammo = 0;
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

    public void updateSpawn() {
        if (mode2 == 2) {
            animTick++;
            // Spawn interval falls with tier and phase; for example tier 2 and phase 3 gives 12 -
            // 4 - 3 = 5 frames.
            if (animTick >= 12 - (comboTier << 1) - animPhase) {
                animFrame2 = 1;
                if ((playerPos[0] - 160) < bossX) {
                    animFrame2 = 0;
                }
                animTick = 0;
                animPhase++;
                if (animPhase > 3) {
                    animPhase = 0;
                }
            }
        } else if (mode2 == 5) {
            animTick++;
            if (animTick >= animLength) {
                animFrame2 = 1;
                animTick = 0;
            }
        }
        if (animFrame2 == 1) {
            if (mode2 == 2) {
                loopIndex = 0;
                // bulletSlots holds four ints per slot; a second value of -1 marks it empty. The
                // first empty slot gets one of two images.
                while (loopIndex < 10) {
                    loopIndex <<= 2;
                    if (bulletSlots[loopIndex + 1] == -1) {
                        bulletSlots[loopIndex] = 24;
                        bulletSlots[loopIndex + 1] = (random.nextInt() % 2) << 1;
                        bulletSlots[loopIndex + 2] = 0;
                        if (bulletSlots[loopIndex + 1] < 0) {
                            bulletSlots[loopIndex + 1] = -bulletSlots[loopIndex + 1];
                        }
                        bulletSlots[loopIndex + 1] += 851975;
                        animFrame2 = 0;
                        break;
                    }
                    loopIndex >>= 2;
                    loopIndex++;
                }
            } else if (mode2 == 5) {
                // Counts slots in state -1 or -2 and queues at most maxShots of them.
                activeShots = 0;
                loopIndex = 0;
                while (loopIndex < 6) {
                    if (bulletPos[(loopIndex << 2) + 2] == -1 || bulletPos[(loopIndex << 2)
                            + 2] == -2) {
                        activeShots++;
                    }
                    loopIndex++;
                }
                pendingShots = activeShots < maxShots ? activeShots : maxShots;
                animFrame2 = 2;
            }
        }
        if (animFrame2 == 2) {
            // Only one shot is placed per call; a -2 slot is turned into -1 so a later pick can
            // use it.
            while (pendingShots > 0) {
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

    public void checkStatus() {
        if (getPlayerState(0) != 400) {
            if (currentPlayer == 1) {
                playSound(1, 0, level, 1);
            }
            if (currentPlayer == 7) {
                playSound(7, 0, level, 1);
            }
            if (currentPlayer == 5) {
                playSound(5, 0, level, 1);
            }
        }
        if (lastMenu != 9 && lastMenu != 10) {
            // actionMode is 0, 1 or 2 by where dayCount + 60 falls against the columnX thresholds;
            // for example dayCount 0 gives 60.
            if (dayCount + 60 <= columnX[0]) {
                actionMode = 0;
            } else if (dayCount + 60 > columnX[0] && dayCount + 60 <= columnX[1]) {
                actionMode = 1;
            } else {
                actionMode = 2;
            }
        }
        // Running out of ammo switches both screen ids to 26, except in modes 2, 6, 9 and 10.
        if (mode2 != 6 && mode2 != 9 && mode2 != 2 && mode2 != 10 && ammo <= 0) {
            nextScreenId = 26;
            screenId = 26;
            playSound(6, 0, level, 1);
        }
        if (cursorIndex == -1) {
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

    public void enterExitState() {
        acquireSlot(3);
        playerPos[2] = spawnX;
        playerPos[3] = spawnY;
        if (failCount == 4 && direction == 0) {
            lastMenu = 49;
        } else {
            lastMenu = 2;
        }
        direction = 2;
    }

    /**
     * Looks for a slot whose first value is in 77..89; after the loop loopIndex is that slot, or
     * 10 when none was found.
     */
    public void checkHit(int hitId) {
        bombs = 0;
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            if (bulletSlots[loopIndex << 2] >= 77
                    && bulletSlots[loopIndex << 2] < 90) {
                bombs = 1;
                break;
            }
        }
        loopIndex <<= 2;
        if (bombs == 1) {
            // A hit counts only if that slot holds the image matching hitId; it raises combo (max
            // 12) and empties the slot.
            if (bulletSlots[loopIndex + 1] != (851973 + hitId)) {
                return;
            }
            if (combo < 12) {
                combo++;
            }
            direction2 = 1;
            hitTimer = 2;
            bulletSlots[loopIndex + 1] = -1;
            bulletSlots[loopIndex + 2] = 1;
        } else {
            // A miss lowers combo and costs 32 ammo, clamped at 0, but only when combo was above
            // 0.
            if (combo > 0) {
                combo--;
                if ((ammo - 32) > 0) {
                    ammo -= 32;
                } else {
                    ammo = 0;
                }
            }
            direction2 = -1;
            hitTimer = 2;
        }
    }

    public void handleFireKey() {
        flashTime = 100;
        if ((keyFlags & 0x10) != 0) {
            if (cursorIndex == -1 || highlight == 1) {
                if (choice == 1) {
                    lastMenu = 13;
                }
                if (choice == 0) {
                    lastMenu = 15;
                }
                if (choice == 2) {
                    lastMenu = 9;
                }
                if (choice == 3) {
                    failCount = 0;
                    if (direction == 0) {
                        lastMenu = 49;
                    }
                    direction = 2;
                }
            }
            cooldown = 2;
        }
    }

    /**
     * keyFlags 2 moves forward and 1 moves back, wrapping within 0..count-1; count must be at
     * least 1.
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
}
