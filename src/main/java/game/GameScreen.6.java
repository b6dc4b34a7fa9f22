package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

  private static final int MODE_CITY = 2;
  private static final int MODE_DESERT = 4;
  private static final int MODE_WATER = 5;
  private static final int MODE_GARDEN = 6;
  private static final int MODE_OVERWORLD = 9;
  private static final int MODE_VIEWER = 10;

  public long frameDelay;
  public long frameTime;
  public boolean paused = false;
  public long elapsed = 0L;
  public StringBuffer messageText = null;
  public StringBuffer text = null;
  public Graphics screenGraphics2;
  public Graphics screenGraphics;
  public int level = 1;
  public byte gameMode;
  public StringBuffer[] labels;
  public short[] labelWidths;
  public int cursor = 0;
  public int[] slots;
  public int[] counts;
  public int keyState;
  public int keyFlags;
  public int cameraX;
  public int cameraY;
  public int canvasHeight;
  public byte[] inventory;
  public Image offscreenImage;
  public byte hitState;
  public int facing;
  public int[] spawnPos;
  public byte[] flagData;
  public byte[] bitmapData;
  public byte[] slotHp;
  public byte[] mapData;
  public byte[] mapCells;
  public byte[] animData2;
  public short[] frameOffsets;
  public short[] frameTable;
  public int currentTile;
  public int animId;
  public int lastAnimId;
  public byte lastMenu;
  public byte cursorIndex;
  public byte prevAnim;
  public int animOffset;
  public int animFrameCount;
  public int animFrameIndex;
  public byte frameTimer;
  public byte keyMask;
  public int mapDataSize;
  public int cellDataSize;
  public int animDataSize;
  public byte keyCode = 0;
  public int actorIndex;
  public int moveStep;
  public int idleTicks;
  public byte direction;
  public byte attackFlag;
  public byte attacking;
  public byte ceilingFlag;
  public byte alertFlag;
  public byte labelIndex;
  public byte targetIndex;
  public byte grounded;
  public int counter;
  public byte actionMode;
  public byte auxFlag;
  public short[] bossTypes;
  public byte laneIndex;
  public byte[] actorState;
  public byte[] actorFlags;
  public int[] actorVelocity;
  public int[] bulletPos;
  public byte introShown;
  public byte attackRange;
  public byte bombs;
  public byte lives;
  public byte cooldown2;
  public byte comboTier;
  public byte dropTimer;
  public int animFrame3;
  public byte dirKey;
  public byte controlMode;
  public byte bonusFlag;
  public byte climbFrame;
  public byte bounceTimer;
  public byte highlight;
  public byte animLength;
  public byte ammoMax;
  public byte animFrame;
  public byte difficulty;
  public int savedState;
  public byte cooldown;
  public byte[] digitOrder = {7, 10, 1, 5, 10, 9, 8, 0, 9, 2};
  public byte[] altDigitOrder = {3, 12, 9, 9, 13, 11, 6, 4, 14};
  public short introTimer;
  public int bgOffset;
  public byte bossSpawned;
  public byte doorKey;
  public byte bonusSignal;
  public byte attackPhase;
  public byte animMode;
  public byte viewOffset;
  public byte extended;
  public byte autoFire;
  public byte birdFlag;
  public int hitOffset;
  public int flashTime;
  public int menuSelection2;
  public int actionSelect;
  public int loopIndex;
  public int innerIndex;
  public int tempValue;
  public int menuX;
  public int frameCount;
  public short[] objX;
  public short[] objY;
  public int[] playerPos;
  public Image bgImageA;
  public Image bgImageB;
  public int blockSize = 64;
  public int cameraHeight = 150;
  public int bonus2 = 0;
  public byte menuState = 0;
  public byte mode2 = 0;
  public byte useDigitOrder = 0;
  public int screenId = 1;
  public int animSpeed = 1;
  public int ammo;
  public int energy;
  public int ammoCount;
  public int bestScore;
  public byte hardMode;
  public byte autoPlay;
  public byte hudPart3;
  public byte hudPart4;
  public byte gridOn;
  public byte hudPart6;
  public byte hudPart7;
  public byte hasWeapon;
  public byte hasKey;

  public void updateInput() {
    if (mode2 == MODE_GARDEN) {
      grounded = 0;
      if (controlMode == 1) {
        if (attackPhase == 0 && alertFlag == 0 && autoFire == 0 && attackFlag == 0) {
          actionSelect = wrapIndex(actionSelect, 3);
        }
        if (direction == 1) {
          if (cooldown > 0) {
            handleInput();
          } else if ((keyState & 0x10) != 0 && alertFlag == 0 && autoFire == 0 && attackFlag == 0) {
            if (actionSelect == 0 && attacking == 0) {
              idleTicks = 0;
              if (ammoCount > 0) {
                flashTime = 100;
                if (lastMenu == -1 || highlight == 1) {
                  attackPhase = 1;
                  if (energy >= 80) {
                    lastMenu = 32;
                  } else {
                    attacking = 1;
                    ammoCount--;
                    if (actionMode == 2) {
                      // The counter gains 50 shifted right by actionMode: 50, 25 or 12 plus 6 (18)
                      // for modes 0, 1 and 2.
                      counter += (50 >> actionMode) + 6;
                    } else {
                      counter += 50 >> actionMode;
                    }
                    lastMenu = 4;
                  }
                }
                if (lastMenu == 58) {
                  ammoCount--;
                  attacking = 1;
                  if (actionMode == 2) {
                    counter += (50 >> actionMode) + 6;
                  } else {
                    counter += 50 >> actionMode;
                  }
                  lastMenu = 60;
                }
              }
            }
            if (actionSelect == 1 && ceilingFlag == 0) {
              idleTicks = 0;
              if (bestScore > 0) {
                flashTime = 100;
                if (lastMenu == -1 || highlight == 1) {
                  attackPhase = 1;
                  bestScore--;
                  ceilingFlag = 1;
                  lastMenu = 5;
                  bonusSignal++;
                }
                if (lastMenu == 56) {
                  bestScore--;
                  ceilingFlag = 1;
                  lastMenu = 57;
                  bonusSignal++;
                  if (energy > 0) {
                    energy -= 50;
                  }
                  // energy is clamped at 0 after the drop of 50.
                  if (energy < 0) {
                    energy = 0;
                  }
                }
              }
            }
            if (actionSelect == 2) {
              idleTicks = 0;
              if (cursorIndex == -1 || highlight == 1) {
                lastMenu = 51;
              }
            }
          }
        }
      } else if (attackFlag == 0) {
        if (cooldown > 0) {
          handleInput();
        } else {
          if ((keyFlags & 0x10) != 0 && direction == 0 && autoFire == 0) {
            idleTicks = 0;
            if (bonusFlag == 0) {
              if (menuSelection2 == 0) {
                lastMenu = 45;
                bonusFlag = 1;
                menuSelection2 = 3;
              }
              if (menuSelection2 == 1 && lastMenu != 2 && direction == 0) {
                enterActionMode();
                grounded = 1;
                controlMode = 1;
              }
              if (menuSelection2 == 2) {
                animSpeed = 8;
                screenId = 8;
                packState(1);
                playSound(5, 0, level, 1);
              }
            } else if (menuSelection2 == 3) {
              lastMenu = 47;
            }
          }
          if (bonusFlag == 1) {
            climbFrame++;
            // Ammo rises by one every six ticks while the bonus is active.
            if (climbFrame >= 6) {
              ammo++;
              climbFrame = 0;
            }
          } else {
            menuSelection2 = wrapIndex(menuSelection2, 3);
          }
        }
      }
      if ((keyFlags & 0x80) != 0) {
        animSpeed = 33;
        screenId = 33;
      }
    } else if (mode2 == MODE_WATER) {
      dirKey = -1;
      if (birdFlag > 0) {
        birdFlag--;
      } else {
        // The camera follows the target while birdFlag is 0; a pressed direction sets it to 2,
        // holding the camera still for two frames.
        blockSize = playerPos[0] = objX[targetIndex];
        cameraHeight = playerPos[1] = objY[targetIndex] + 75;
        playerPos[0] += 6;
      }
      if ((keyFlags & 1) != 0) {
        dirKey = 3;
      }
      if ((keyFlags & 2) != 0) {
        dirKey = 2;
      }
      // Later checks override earlier ones, so up or down together with left or right chooses a
      // diagonal lane from 0 to 5 and a single left or right chooses 3 or 2.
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
        // A bullet state of 0 or 1 scores as a hit, 2 as a different one, and -2 marks it used;
        // each of the six lanes uses four ints in bulletPos.
        if (bulletPos[(dirKey << 2) + 2] != -1 && bulletPos[(dirKey << 2) + 2] <= 1) {
          savedState += 10;
          actorVelocity[(dirKey << 1) + 0] = 2;
          actorVelocity[(dirKey << 1) + 1] = 0;
          bulletPos[(dirKey << 2) + 2] = -2;
          // The step grows with difficulty; at difficulty 1 a step happens every 200 points.
          // difficulty must not be 0, or the modulo divides by zero.
          if (savedState % (20 * (difficulty * 10)) == 0) {
            if (animFrame < 6) {
              animFrame++;
            }
            difficulty++;
            if (savedState > 600) {
              // After 600 points animLength drops by 4 and ammoMax by 2 per step, but never below
              // 4 and 2.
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
        animSpeed = 24;
        screenId = 24;
      }
    } else if (mode2 == MODE_CITY) {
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
      if (lives == 1) {
        if (keyFlags == 1) {
          dirKey = 2;
          checkHit(dirKey);
        }
        if (keyFlags == 2) {
          dirKey = 4;
          checkHit(dirKey);
        }
      } else if (cooldown2 == 0) {
        if (keyState == 4) {
          if (laneIndex > 0) {
            laneIndex--;
          }
          // In the city the player steps 4 pixels a tick toward the y of the chosen lane, and
          // there are only lanes 0 and 1.
          if (playerPos[1] > bossTypes[laneIndex]) {
            playerPos[1] -= 4;
          }
        }
        if (keyState == 8) {
          if (laneIndex < 1) {
            laneIndex++;
          }
          if (playerPos[1] < bossTypes[laneIndex]) {
            playerPos[1] += 4;
          }
        }
      }
      playerPos[0] -= attackRange;
      if ((keyFlags & 0x80) != 0) {
        animSpeed = 24;
        screenId = 24;
      }
    } else if (mode2 == MODE_DESERT) {
      if (keyFlags == 1) {
        if (laneIndex > 0) {
          laneIndex--;
        }
        playerPos[0] = bossTypes[laneIndex];
      }
      if (keyFlags == 2) {
        if (laneIndex < 2) {
          laneIndex++;
        }
        playerPos[0] = bossTypes[laneIndex];
      }
      if ((keyFlags & 0x80) != 0) {
        animSpeed = 24;
        screenId = 24;
      }
    } else if (mode2 == MODE_OVERWORLD) {
      if (getPlayerState(0) != 400 && bossSpawned == 0) {
        lastMenu = 54;
        bossSpawned = 1;
      }
      if ((keyFlags & 0x10) != 0) {
        unloadScript(false);
        unpackState(0);
        if (hasWeapon == 1) {
          initDefaults();
        }
        if (hasKey == 1) {
          animSpeed = 4;
          screenId = 4;
        } else {
          animSpeed = 5;
          screenId = 5;
        }
      }
    }
  }

  public void drawPlayerIcon(int x, int y, Graphics g) {
    g.setColor(0x3452A4);
    g.fillRect(x - 0x19, y - 0x1c, 52, 50);
    g.setColor(0x649AFC);
    g.fillRect(x - 0x19 + 6, y - 0x1c + 6, 40, 38);
    paintSprite(x, y, 0xB003A + hardMode, g, screenGraphics);
    paintSprite(x, y, 0xB0040 + autoPlay, g, screenGraphics);
    paintSprite(x, y, 0xB0000, g, screenGraphics);
    paintSprite(x, y, 0xB0004 + hudPart3, g, screenGraphics);
    paintSprite(x, y, 0xB0010 + hudPart3, g, screenGraphics);
    paintSprite(x, y, 0xB001C + hudPart4, g, screenGraphics);
    paintSprite(x, y, 0xB0022 + hudPart4, g, screenGraphics);
    paintSprite(x, y, 0xB0028 + gridOn, g, screenGraphics);
    paintSprite(x, y, 0xB0046 + hudPart7, g, screenGraphics);
    if (hudPart7 >= 0 && hudPart7 < 3) {
      paintSprite(x, y, 0xB0001 + hudPart7, g, screenGraphics);
    }
    paintSprite(x, y, 0xB0034 + hudPart6, g, screenGraphics);
  }

  public int drawBonusBar() {
    if (extended == 1) {
      drawProgressBar(0, 192, 176, 16, bonus2, 100, 0, 0xFF0000FF, screenGraphics2);
    }
    return bonus2;
  }

  public void renderScene() {
    if (mode2 == MODE_CITY) {
      centerOn(blockSize, cameraHeight);
    }
    drawView();
    collectVisible();
    if (mode2 == MODE_CITY) {
      blockSize = playerPos[0] + viewOffset - 48;
    }
    // playerPos[1] is shifted down 16 only while the middle layers are drawn and restored
    // afterwards; this shift must stay paired with the one below.
    playerPos[1] += 16;
    if (mode2 != MODE_OVERWORLD && (energy > 80 || animId == 31 || animId == 32)) {
      paintSprite(playerPos[0] - cameraX, playerPos[1] - cameraY, 30 + auxFlag, screenGraphics2, screenGraphics);
      if (screenId == 0 || mode2 == MODE_GARDEN) {
        auxFlag++;
        if (auxFlag >= 4) {
          auxFlag = 0;
        }
      }
    }
    if (mode2 == MODE_WATER) {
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
    drawSprites2();
    animateTiles();
    if (mode2 != MODE_OVERWORLD) {
      drawItems();
    }
    playerPos[1] -= 16;
    drawSprites();
    if (mode2 != MODE_OVERWORLD && mode2 != MODE_VIEWER) {
      drawScreen();
    } else if (mode2 == MODE_OVERWORLD) {
      menuX = 88 - animFrame3;
      frameCount = 2;
      if (useDigitOrder == 1) {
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
      if (introTimer == 20) {
        // The two background halves slide apart 4 pixels a frame until bgOffset reaches 88; the
        // sign flip draws the left half to the left.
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

  public void loadResources2() {
    spawnPos = new int[21];
    slotHp = new byte[21];
    flagData = new byte[84];
    bitmapData = new byte[84];
    loopIndex = 0;
    // Every slot starts with a spawnPos of -1 and cleared bytes before clearSpriteState hides it.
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
    // D5 holds 368 shorts of frame offsets and then 124 of sequence offsets and lengths; D4 holds
    // map, cell and animation bytes in that order, matching the sizes below.
    InputStream stream = getResourceStream("D5");
    frameOffsets = new short[368];
    readShorts(stream, frameOffsets, 0, 368);
    frameTable = new short[124];
    readShorts(stream, frameTable, 0, 124);
    closeStream(stream);
    mapDataSize = 2080;
    cellDataSize = 728;
    animDataSize = 542;
    mapData = new byte[mapDataSize];
    mapCells = new byte[cellDataSize];
    animData2 = new byte[animDataSize];
    InputStream stream2 = getResourceStream("D4");
    readBytes(stream2, mapData, 0, mapDataSize);
    readBytes(stream2, mapCells, 0, cellDataSize);
    readBytes(stream2, animData2, 0, animDataSize);
    closeStream(stream2);
    animId = 0;
    lastAnimId = -1;
    lastMenu = -1;
    cursorIndex = -1;
  }

  // A non-negative entry selects an animation; a negative one is a command with an argument.
  public void loadAnimEntry() {
    if (animData2[animOffset + (animFrameIndex << 1) + 0] >= 0) {
      animId = animData2[animOffset + (animFrameIndex << 1) + 0];
      lastAnimId = -1;
      frameTimer = 0;
    } else {
      keyCode = animData2[animOffset + (animFrameIndex << 1) + 0];
      keyMask = animData2[animOffset + (animFrameIndex << 1) + 1];
      // keyCode is negative here, so actorIndex is 0x7F minus its magnitude; -127 gives 0 and -1
      // gives 126.
      actorIndex = keyCode + 0x7F;
      moveStep = 0;
    }
  }

  public void advanceAnimFrame() {
    if (animFrameIndex < animFrameCount) {
      animFrameIndex++;
      // Command entries are run one after another until an animation entry is reached, so a
      // sequence can set several commands between two frames.
      while (animFrameIndex < animFrameCount) {
        loadAnimEntry();
        if (animData2[animOffset + (animFrameIndex << 1) + 0] >= 0) {
          break;
        }
        animFrameIndex++;
      }
      // On reaching the end, the finished sequence is kept in prevAnim and playback stops; callers
      // read prevAnim to see what just ended.
      if (animFrameIndex == animFrameCount) {
        prevAnim = lastMenu;
        animFrameIndex = 0;
        lastMenu = -1;
        cursorIndex = -1;
      }
      return;
    } else {
      prevAnim = lastMenu;
      animFrameIndex = 0;
      lastMenu = -1;
      cursorIndex = -1;
      return;
    }
  }

  public void updateAnimation() {
    // cursorIndex holds the sequence now playing; setting lastMenu to a new value restarts
    // playback from entry 0 on the next call, and -1 in both means nothing is playing.
    if (lastMenu != cursorIndex) {
      animOffset = frameTable[(lastMenu << 1) + 0];
      animFrameCount = frameTable[(lastMenu << 1) + 1];
      animFrameIndex = 0;
      frameTimer = 0;
      // Entry offsets in frameTable also count from the start of D4, so mapDataSize and
      // cellDataSize (2080 + 728) are subtracted to index animData2; the count is halved because
      // each entry is two bytes.
      animOffset = animOffset - mapDataSize - cellDataSize;
      animFrameCount >>= 1;
      loadAnimEntry();
      cursorIndex = lastMenu;
    }
    if (cursorIndex != -1) {
      // The second byte of each entry is how many extra ticks it stays, so a value of 3 holds the
      // entry for four calls before moving on.
      if (frameTimer < animData2[animOffset + (animFrameIndex << 1) + 1]) {
        frameTimer++;
      } else {
        advanceAnimFrame();
      }
    }
  }

  public void clearSpriteState() {
    loopIndex = 0;
    while (loopIndex < 21) {
      flagData[(loopIndex << 2) + 3] |= 0x10;
      bitmapData[(loopIndex << 2) + 2] = 0;
      loopIndex++;
    }
  }

  // Each of the 21 sprite slots uses four bytes in flagData and four in bitmapData.
  public void drawSprites2() {
    updateAnimation();
    if (keyCode < 0) {
      processCommand();
    }
    byte limit = 0;
    if (animId != lastAnimId) {
      // Unless one of these sequences is running, the four slots 8 to 11 have their fourth flag
      // byte and bitmap bytes 0 to 7 for slots 8 and 9 set to -1 before the new animation is
      // loaded.
      if (lastMenu != 5 && lastMenu != 6 && lastMenu != 7 && lastMenu != 8 && lastMenu != 9 && lastMenu != 10 && lastMenu != 16 && lastMenu != 3 && lastMenu != 53
          && lastMenu != 49) {
        innerIndex = 0;
        while (innerIndex < 4) {
          flagData[(8 + innerIndex << 2) + 3] = -1;
          bitmapData[32 + innerIndex] = -1;
          bitmapData[36 + innerIndex] = -1;
          innerIndex++;
        }
      }
      if (lastMenu != 21) {
        // Bytes 59 and 63 are the fourth flag byte of slots 14 and 15.
        flagData[59] = -1;
        flagData[63] = -1;
      }
      // animId is shifted left by two to index its four-short entry in frameOffsets and shifted
      // back right after, so the value kept in lastAnimId is the plain animation number.
      animId <<= 2;
      short spriteStart = frameOffsets[animId + 0];
      // The second short is a byte length of 8-byte sprite records, so 40 means five records; the
      // fourth is a byte length of 4-byte cell records, so 12 means three.
      int spriteCount = frameOffsets[animId + 1] >> 3;
      short cellBase = frameOffsets[animId + 2];
      int cellCount = frameOffsets[animId + 3] >> 2;
      animId >>= 2;
      // Cell offsets in the table count from the start of the combined D4 data, so subtracting
      // mapDataSize makes them indexes into mapCells.
      int cellIndexBase = cellBase - mapDataSize;
      loopIndex = 0;
      while (loopIndex < spriteCount) {
        loopIndex <<= 3;
        int slotIndex = mapData[spriteStart + loopIndex + 0] << 2;
        spawnPos[slotIndex >> 2] = readIntLE(mapData, spriteStart + loopIndex + 1);
        flagData[slotIndex + 0] = mapData[spriteStart + loopIndex + 5];
        flagData[slotIndex + 1] = mapData[spriteStart + loopIndex + 6];
        flagData[slotIndex + 3] = mapData[spriteStart + loopIndex + 7];
        // The third flag byte is the current frame and starts at the record's first frame; on a
        // reset adjustSpriteState restores it from that byte.
        flagData[slotIndex + 2] = flagData[slotIndex + 1];
        loopIndex >>= 3;
        loopIndex++;
      }
      loopIndex = 0;
      while (loopIndex < cellCount) {
        loopIndex <<= 2;
        int slotIndex = mapCells[cellIndexBase + loopIndex + 0] << 2;
        bitmapData[slotIndex + 0] = mapCells[cellIndexBase + loopIndex + 1];
        bitmapData[slotIndex + 1] = mapCells[cellIndexBase + loopIndex + 2];
        bitmapData[slotIndex + 2] = mapCells[cellIndexBase + loopIndex + 3];
        bitmapData[slotIndex + 3] = -1;
        // Loading a new cell record restarts the slot's tick counter.
        slotHp[slotIndex >> 2] = 0;
        loopIndex >>= 2;
        loopIndex++;
      }
      lastAnimId = animId;
    }
    loopIndex = 0;
    while (loopIndex < 21) {
      if (animMode == 1) {
        if (loopIndex == 3) {
          currentTile = spawnPos[loopIndex] + (actionMode << 2);
        } else if (loopIndex == 10) {
          // With hudPart7 set to 6, slot 10 is replaced by slot 11 and the loop index moves past
          // it, so slot 11 is not drawn a second time.
          currentTile = spawnPos[loopIndex] + hudPart7 * flagData[(loopIndex << 2) + 0];
          if (hudPart7 == 6) {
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
          currentTile = spawnPos[7] + hudPart7 * flagData[(loopIndex << 2) + 0];
        } else {
          currentTile = spawnPos[7];
        }
        // Outside the overworld, hudPart7 equal to 6 makes slot 8 draw in place of slot 7 and
        // skips slot 8's own turn.
        if (mode2 != MODE_OVERWORLD && hudPart7 == 6) {
          loopIndex++;
          currentTile = spawnPos[loopIndex];
        }
      } else {
        currentTile = spawnPos[loopIndex];
      }
      loopIndex <<= 2;
      // Bit 0x10 of a slot's fourth flag byte hides the slot; clearSpriteState sets it on all 21
      // slots, so nothing is drawn until a sprite record for the slot is loaded.
      if ((flagData[loopIndex + 3] & 0x10) == 0) {
        // The low four bits of the fourth flag byte pick a coordinate pair in playerPos, so value
        // 1 reads playerPos[2] and playerPos[3]; playerPos must be long enough for the largest
        // pair used.
        int offset = (flagData[loopIndex + 3] & 0xF) << 1;
        if ((flagData[loopIndex + 3] & 0x20) != 0) {
          // Bit 0x20 draws the sprite clipped at the bottom; the visible height is the frame
          // height minus hitOffset, taken from how far the pair's y lies below canvasHeight - 128
          // (with 2 added).
          hitOffset = playerPos[1 + offset] - (canvasHeight - 16 - 64 - 32 - 16) + 2;
          paintSpriteClipped(playerPos[0 + offset] - cameraX, playerPos[1 + offset] - cameraY, currentTile + flagData[loopIndex + 2], screenGraphics2, screenGraphics,
                  0, 0, getFrameWidth(currentTile + flagData[loopIndex + 2]), getFrameHeight(currentTile + flagData[loopIndex + 2]) - hitOffset);
        } else {
          paintSprite(playerPos[0 + offset] - cameraX, playerPos[1 + offset] - cameraY, currentTile + flagData[loopIndex + 2], screenGraphics2, screenGraphics);
        }
        // Frames advance only while screenId is 0 or in the garden mode, so other screens freeze
        // the sprites.
        if (screenId == 0 || mode2 == MODE_GARDEN) {
          // A bitmap mode of 2 starts with the direction byte at -1, and the first tick sets it to
          // 1 (forward); adjustSpriteState flips it between 1 and 3 to ping-pong.
          if (bitmapData[loopIndex + 1] == 2 && bitmapData[loopIndex + 3] == -1) {
            bitmapData[loopIndex + 3] = 1;
          }
          if (bitmapData[loopIndex + 1] == 1 || bitmapData[loopIndex + 3] == 1) {
            slotHp[loopIndex >> 2]++;
            // The first bitmap byte is the number of ticks per frame; slotHp counts ticks up to
            // it.
            if (slotHp[loopIndex >> 2] == bitmapData[loopIndex + 0]) {
              if (flagData[loopIndex + 2] < flagData[loopIndex + 0] - 1) {
                flagData[loopIndex + 2]++;
                slotHp[loopIndex >> 2] = 0;
              } else {
                adjustSpriteState();
              }
            }
          }
          if (bitmapData[loopIndex + 1] == 3 || bitmapData[loopIndex + 3] == 3) {
            if (bitmapData[loopIndex + 1] == 3) {
              limit = 0;
            }
            if (bitmapData[loopIndex + 3] == 3) {
              // When playing backward in ping-pong the frame stops at the first frame, not at 0.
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
    // loopIndex must already be multiplied by four here, as it is inside drawSprites2.
    if (bitmapData[loopIndex + 1] == 2) {
      // XOR with 2 swaps the direction between 1 and 3.
      bitmapData[loopIndex + 3] ^= 2;
      // A repeat count of -1 loops forever; a positive count is reduced once per end reached, and
      // at 0 the slot stops animating.
      if (bitmapData[loopIndex + 2] == -1) {
        slotHp[loopIndex >> 2] = 0;
        if (bitmapData[loopIndex + 3] == 1 && flagData[loopIndex + 0] - 1 > 0) {
          flagData[loopIndex + 2]++;
        }
      } else if (bitmapData[loopIndex + 2] > 0) {
        bitmapData[loopIndex + 2]--;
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
}
