package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long frameDelay;
    public long startTime;
    public long lastTickTime = 0L;
    public StringBuffer textA = null;
    public int frameCount2 = 0;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public int level = 1;
    public byte statusFlag;
    public byte dataBuffer[];
    public byte phase;
    public int currentPlayer;
    public static Font font;
    public static StringBuffer messages[];
    public int slots[];
    public int keyState;
    public int keyFlags;
    public int keyState2;
    public int activeKeyMap[];
    public Randomizer random;
    public int cameraX;
    public int cameraY;
    public byte animData[];
    public Graphics bufferGraphics;
    public int facing;
    public short tileData[];
    public byte lastMenu;
    public byte cursorIndex;
    public int cameraBase;
    public byte labelIndex;
    public int frameIndex;
    public byte actorState;
    public byte levelData[];
    public int bulletCount;
    public int count;
    public int itemCode;
    public byte bombs;
    public byte itemIndex;
    public byte alpha;
    public byte animMode;
    public byte bossFlag;
    public byte delayTicks;
    public byte subState;
    public int columnX[];
    public int spawnX;
    public int spawnY;
    public int loopIndex;
    public int innerIndex;
    public int menuX;
    public short positionTable[];
    public short textOffsets[];
    public Image background;
    public Image buttonImage;
    public Image bgImageA;
    public Image bgImageB;
    public int endFlag = 0;
    public int defaultMap[];
    public int alternateMap[];
    public boolean finished = false;
    public byte introCount = 0;
    public long introStartTime;
    public byte inputMode = 0;
    public byte menuSelection = 0;
    public byte animMode2 = 0;
    public byte mode2 = 0;
    public byte lastMode = 0;
    public byte lastSelection = 0;

    // Next menu entry for each of four directions, four bytes per entry.
    public byte nextStateTable[] = {
            7, 2, 0, 0, 4, 4, 2, 3, 0, 6,
            3, 1, 8, 5, 1, 2, 1, 1, 6, 5,
            3, 8, 4, 6, 2, 7, 5, 4, 6, 0,
            8, 8, 5, 3, 7, 7
    };

    public int layoutMode = 1;
    public int fadeValue;
    public int screenId = 1;
    public int animSpeed = 1;
    public int difficulty2;
    public int screenTimer = 0;
    public int drawFlags = 0;
    public int frameSequence[];
    public int currentFrame = 1;
    public int lastFrame = 1;
    public int contentY = 0;
    public int counter = 0;
    public int itemX[];
    public int itemWidths[];
    public int itemState[];
    public Image itemImages[];
    public int menuResult;
    public int randomChoice = 0;
    public int caretPos;
    public StringBuffer input;
    public int flagA;
    public int flagB;
    public char playerName[];
    public char nameBuf[];
    public int score;
    public int dayCount;
    public int bonus;
    public int editCursor;
    public int ammo;
    public int energy;
    public int ammoCount;
    public int bestScore;
    public int bestA;
    public int bestB;
    public int bestC;
    public int candidateA;
    public int candidateB;
    public int candidateC;
    public int checksum = 4000;
    public byte selectedIndex;
    public byte hardMode;
    public byte autoPlay;
    public byte hudPart3;
    public byte hudPart4;
    public byte gridOn;
    public byte hudPart6;
    public byte hudPart7;
    public byte nameLength;
    public byte maxNameLength;
    public byte codeShown;
    public int price;
    public int itemIndex2;
    public int caretLimit;
    public StringBuffer labelTable[][];
    public GameMidlet app;
    public boolean pendingSave = false;

    // One frame of the screen state machine: draws the current screen, reads the keys
    // and moves to the next screen once the transition has run.
    public void renderScreen() {
        activeKeyMap = defaultMap;
        frameDelay = 40L;
        int i = 0;
        // frameCount2 being 0 marks a fresh entry into this method; i = 1 then tells the chosen
        // screen branch to run its one-time setup this frame.
        if (frameCount2 == 0) {
            setPage(menuSelection);
            acquirePage(1);
            acquirePage(2);
            screenTimer = 0;
            inputMode = 0;
            animMode2 = 0;
            // Both fields were set to 0 on the two lines above, so this test always passes and i
            // is 1 whenever frameCount2 is 0.
            if (screenTimer == 0 && animMode2 == 0)
                i = 1;
        }
        if (getPlayerState(0) != 400 && currentPlayer == 5)
            playSound(5, 0, level, 1);
        // animMode2 is the transition phase: 0 while entering, 1 once input is live, 2 while
        // leaving.
        if (animMode2 == 0) {
            // The value 1024 is written when screen 0 is reached; it is cleared here, though the
            // next line overwrites drawFlags from the table in any case.
            if (drawFlags == 1024) {
                drawFlags = 0;
            }
            // frameSequence gives each screen id a set of draw flags: 0x200 and 0x800 choose the
            // clip height, 2 asks for a filled backdrop, 0x80 and 0x100 end the entry and exit
            // phases early.
            drawFlags = frameSequence[screenId];
            // Input goes live after more than 10 frames, on any key, or at once when flag 0x80 is
            // set; keys are cleared so the key that ended the entry is not read as a choice.
            if (inputMode == 1 && (screenTimer > 10 || keyFlags != 0 || (drawFlags & 0x80) != 0)) {
                resetKeys();
                animMode2 = 1;
                keyFlags = 0;
            }
        } else if (animMode2 == 2 && (screenTimer == 5 || keyFlags != 0 || (drawFlags & 0x100) != 0)) {
            screenTimer = 5;
            keyFlags = 0;
        }
        // The clip is the full 208 rows when flag 0x200 or 0x800 is set, otherwise 192, leaving 16
        // rows at the bottom out of it.
        int j = 208;
        if ((drawFlags & 0xa00) == 0)
            j = 192;
        setClip(0, 0, 176, j);
        screenGraphics2.setClip(0, 0, 176, j);
        // The backdrop is filled with the full 208-row rectangle, but only after clipping to 192
        // rows, so the bottom 16 rows are left untouched.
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
            // Without flag 0x800 the clip starts at contentY and its height is cut by the same
            // amount, so the region still ends at row 208, or at 192 when flag 0x200 is missing.
            int l = 208 - contentY;
            if ((drawFlags & 0x200) == 0)
                l -= 16;
            screenGraphics2.setClip(0, contentY, 176, l);
            setClip(0, contentY, 176, l);
        }
        if (screenId == 17) {
            releaseSprite(11);
            // nextInt() % 3 lies in -2..2; taking the absolute value and adding 1 gives 1..3, so a
            // remainder of -2 becomes 3.
            randomChoice = random.nextInt() % 3;
            if (randomChoice < 0)
                randomChoice = -randomChoice;
            randomChoice++;
            animSpeed = 6;
            screenGraphics2.drawImage(background, 0, 0, 0);
        }
        if (screenId == 44)
            animSpeed = 43;
        if (screenId == 35)
            animSpeed = 34;
        // Screen 1 shows intro pictures one by one, each for at least 2000 ms; after the second
        // one it moves straight to screen 15 without a transition.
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
                animSpeed = 15;
                screenId = 15;
            } else if (screenTimer == 1 && animMode2 == 0) {
                setText(null, null);
                screenGraphics2.setClip(0, 0, 176, 192);
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
                // The sprite id adds introCount to 0xe0000, so the first picture uses 0xe0000 and
                // the second 0xe0001.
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
                actorState = 0;
                dayCount = 0;
                itemIndex2 = 0;
                animMode = 0;
                cursorIndex = -1;
                lastMenu = -1;
                acquireSlot(4);
                buildTiles();
                animSpeed = 0;
                inputMode = 1;
                mode2 = 9;
            }
        } else if (screenId == 15) {
            // Setup runs again when the selection changes, so the button image and text are
            // rebuilt for the new entry.
            if (i == 1 || menuSelection != lastSelection) {
                if (screenTimer == 0 && animMode2 == 0) {
                    if (background != null) {
                        background = null;
                        System.gc();
                    }
                    buildLevelImage();
                }
                releaseSprite(14);
                itemState[screenId] = menuSelection;
                loadMessages();
                for (int k1 = 0; k1 < 5; k1++)
                    messages[k1] = new StringBuffer().append(labelTable[0][k1]);

                setText(getMessage(3), null);
                createButtonImage(menuSelection);
                lastSelection = menuSelection;
                inputMode = 0;
                screenTimer = 0;
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            // frameCount2 & 2 is 0 or 2, so the two arrows move 2 pixels apart and back as frames
            // go by.
            paintSprite(56 - (16 + (frameCount2 & 2)), 96, 0x100000, screenGraphics2, screenGraphics);
            paintSprite(120 + (16 + (frameCount2 & 2)), 96, 0x100001, screenGraphics2, screenGraphics);
            // Key bit 1 moves up and bit 2 moves down through five entries, 0 to 4, wrapping at
            // either end.
            if ((keyFlags & 1) != 0) {
                if (menuSelection > 0)
                    menuSelection--;
                else
                    menuSelection = 4;
            }
            if ((keyFlags & 2) != 0) {
                if (menuSelection < 4)
                    menuSelection++;
                else
                    menuSelection = 0;
            }
            screenGraphics2.drawImage(buttonImage, 56, 72, 0);
            if ((keyFlags & 0x10) != 0) {
                releasePage(1);
                setPage(menuSelection);
                lastSelection = menuSelection;
                // Leaving screen 15 goes back to screen 8 when it was entered from 8, otherwise on
                // to 13.
                if (difficulty2 == 8)
                    animSpeed = 8;
                else
                    animSpeed = 13;
                packState(0);
            }
        } else if (screenId == 13) {
            if (i == 1) {
                setText(getMessage(65586), getMessage(65587));
                if (difficulty2 == 8) {
                    if (background != null) {
                        background = null;
                        System.gc();
                    }
                    buildLevelImage();
                }
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(21), 0, 1, 1);
            // In the confirm screen, key 0x10 sets level to 1 and key 0x80 sets it to 0; the level
            // is then saved with packState(0).
            if ((keyFlags & 0x10) != 0) {
                level = 1;
                if (difficulty2 == 8) {
                    animSpeed = 8;
                    playSound(5, 0, level, 1);
                } else {
                    animSpeed = 2;
                    pendingSave = false;
                }
                packState(0);
            } else if ((keyFlags & 0x80) != 0) {
                level = 0;
                if (difficulty2 == 8) {
                    animSpeed = 8;
                    stopPlayer(0);
                } else {
                    animSpeed = 2;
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
            menuResult = drawMenu(screenGraphics2, getPixelRuns(9), 0, getPixelRuns(9).length, 1);
            if ((keyFlags & 0x2000) != 0)
                animSpeed = 17;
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
            menuResult = drawMenu(screenGraphics2, getPixelRuns(7), 0, getPixelRuns(7).length, 1);
            if ((keyFlags & 0x10) != 0) {
                if (menuResult == 0) {
                    mode2 = 6;
                    animSpeed = 8;
                    setScript(0);
                    playSound(5, 0, level, 1);
                }
                if (menuResult == 1)
                    animSpeed = 16;
            }
        } else if (screenId == 6) {
            if (i == 1) {
                releaseSprite(11);
                showMessage(0x20003 + randomChoice, null, null);
                if (difficulty2 == 7)
                    randomChoice = 1;
                messages[1] = new StringBuffer().append(getMessage(131074));
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(28), 0, 2, 1);
            if ((keyFlags & 0x2000) != 0) {
                if (randomChoice == 0)
                    animSpeed = 17;
                else
                    animSpeed = 7;
            }
        } else if (screenId == 7) {
            if (i == 1) {
                setText(getMessage(65586), getMessage(65587));
                acquireSlot(11);
                // Each remainder can be negative, so the absolute values taken below keep every
                // field in 0..divisor-1, for example 0..4 for % 5.
                hardMode = (byte) (random.nextInt() % 5);
                autoPlay = (byte) (random.nextInt() % 5);
                hudPart3 = (byte) (random.nextInt() % 11);
                hudPart4 = (byte) (random.nextInt() % 5);
                gridOn = (byte) (random.nextInt() % 11);
                hudPart6 = (byte) (random.nextInt() % 5);
                hudPart7 = (byte) (random.nextInt() % 7);
                if (hardMode < 0)
                    hardMode = (byte) (-hardMode);
                if (autoPlay < 0)
                    autoPlay = (byte) (-autoPlay);
                if (hudPart3 < 0)
                    hudPart3 = (byte) (-hudPart3);
                if (hudPart4 < 0)
                    hudPart4 = (byte) (-hudPart4);
                if (gridOn < 0)
                    gridOn = (byte) (-gridOn);
                if (hudPart6 < 0)
                    hudPart6 = (byte) (-hudPart6);
                if (hudPart7 < 0)
                    hudPart7 = (byte) (-hudPart7);
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(10), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 19;
            if ((keyFlags & 0x80) != 0) {
                animSpeed = 6;
                randomChoice = 0;
            }
        } else if (screenId == 16) {
            if (i == 1)
                setText(getMessage(65586), getMessage(65587));
            screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(6), 0, getPixelRuns(6).length, 1);
            if ((keyFlags & 0x10) != 0) {
                initDefaults();
                animSpeed = 4;
            }
            if ((keyFlags & 0x80) != 0)
                animSpeed = 5;
        } else if (screenId == 22) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(nameBuf);
                // The code shown is built from the entered name, the price and a fixed number;
                // price is then copied into checksum and codeShown records that it was shown
                // before the state is saved.
                messages[1] = new StringBuffer().append(buildCode(nameBuf, price, 64011786));
                messages[2] = new StringBuffer().append("www. gamesite. example");
                if (bossFlag == -1)
                    renderFrame();
                checksum = price;
                codeShown = 1;
                packState(1);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1 && animSpeed != 1)
                renderFrame();
            drawMenu(screenGraphics2, getPixelRuns(13), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if (bossFlag == -1) {
                    initDefaults();
                    packState(2);
                    animSpeed = 1;
                } else {
                    animSpeed = 8;
                }
            }
        } else if (screenId == 21) {
            if (i == 1) {
                showMessage(65553, getMessage(3), null);
                nameBuf = null;
                nameBuf = new char[8];
                // The edit buffer starts as eight blanks, matching the length of 8 passed to
                // editText.
                for (loopIndex = 0; loopIndex < 8; loopIndex++)
                    nameBuf[loopIndex] = ' ';
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1)
                renderFrame();
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            menuResult = editText(nameBuf, 8);
            // editText returns 1 when input is confirmed and -1 when nothing happened; other
            // values without bit 0x80 mean the text changed and the input item must be redrawn.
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

                // If all eight characters are blanks the loop ends at -1, so the length becomes 0
                // and the screen does not move on.
                maxNameLength = (byte) (loopIndex + 1);
                nameBuf = null;
                nameBuf = new char[maxNameLength];
                for (int l1 = 0; l1 < maxNameLength; l1++)
                    nameBuf[l1] = input.charAt(l1);

                // leading blanks are cut off
                loopIndex = 0;
                // Leading blanks are counted here and removed; the name stays on this screen if
                // nothing but blanks was typed.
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
                    animSpeed = 22;
                    caretLimit = editCursor;
                }
            } else if (menuResult != -1 && (menuResult & 0x80) == 0) {
                layoutMode = 1;
                messages[0] = input;
                buildItemImage(screenGraphics2, 65591, 1, 96 + (itemImages[0].getHeight() >> 1), 1, 166, 176);
                inputMode = 1;
            }
            drawItem(1);
            // blinking frame around the character under the caret
            if (animMode2 == 1 && (screenTimer & 2) == 2) {
                font = Font.getFont(0, 0, 0);
                int j1 = font.stringWidth(input.toString());
                // The caret frame is centred like the text: half of (item width minus text width)
                // plus the item x, minus 1, plus the width of the text before the caret.
                int k1 = font.stringWidth(input.toString().substring(0, caretPos)) + ((itemWidths[0] - j1 >> 1) + itemX[0] - 1);
                screenGraphics2.setColor(-1);
                // substring(caretPos, caretPos + 1) requires caretPos to be less than the length
                // of input, or it throws.
                screenGraphics2.drawRect(k1, 96 + (itemImages[0].getHeight() >> 1), font.stringWidth(input.toString().substring(caretPos, caretPos + 1)) + 2, itemWidths[3] - 2);
            }
        } else if (screenId == 23) {
            if (i == 1) {
                if (bossFlag == -1)
                    setText(getMessage(3), null);
                else
                    setText(null, getMessage(4));
                messages[0] = new StringBuffer().append(checksum);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            if (bossFlag == -1)
                renderFrame();
            drawMenu(screenGraphics2, getPixelRuns(14), 0, 1, 1);
            if (bossFlag == -1) {
                if ((keyFlags & 0x10) != 0) {
                    initDefaults();
                    packState(2);
                    animSpeed = 1;
                }
            } else if ((keyFlags & 0x80) != 0) {
                animSpeed = 8;
            }
        } else if (screenId == 8) {
            if (i == 1) {
                if (difficulty2 == 5)
                    releaseBackground();
                reset();
                buildBackground();
                acquirePage(1);
            }
            if (i == 1 || mode2 != lastMode) {
                inputMode = 0;
                screenTimer = 0;
                showMessage(65538 + mode2, null, null);
                System.gc();
                lastMode = mode2;
                if (mode2 == 0 || mode2 == 3 || mode2 == 8 || mode2 == 1 || mode2 == 7)
                    setText(getMessage(3), null);
                else if (mode2 == 5 || mode2 == 2 || mode2 == 6 || mode2 == 4) {
                    setText(getMessage(3), getMessage(65536));
                }
            }
            screenGraphics2.setClip(0, 0, 176, 208);
            setClip(0, 0, 176, 208);
            screenGraphics2.drawImage(background, 0, 0, 0);
            pendingSave = false;
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            // Directions index nextStateTable as mode2 * 4 plus 0..3, so mode2 must stay in 0..8
            // for the 36-byte table.
            if ((keyFlags & 4) != 0)
                mode2 = nextStateTable[(mode2 << 2) + 0];
            if ((keyFlags & 8) != 0)
                mode2 = nextStateTable[(mode2 << 2) + 1];
            if ((keyFlags & 1) != 0)
                mode2 = nextStateTable[(mode2 << 2) + 2];
            if ((keyFlags & 2) != 0)
                mode2 = nextStateTable[(mode2 << 2) + 3];
            // positionTable holds three shorts per entry; the first two give the cursor position
            // for mode2.
            menuX = mode2 * 3;
            spawnX = positionTable[menuX];
            spawnY = positionTable[menuX + 1];
            paintSprite(spawnX, spawnY + (screenTimer >> 1 & 1), 983053, screenGraphics2, screenGraphics);
            // Entries 5 and 2 are drawn locked until selectedIndex reaches 1 and 2 respectively;
            // choosing them then opens screen 28.
            if (selectedIndex < 1 && mode2 == 5 || selectedIndex < 2 && mode2 == 2)
                paintSprite(spawnX, spawnY + (screenTimer >> 1 & 1), 983054, screenGraphics2, screenGraphics);
            if ((keyFlags & 0x10) != 0) {
                if (mode2 == 5 || mode2 == 2 || mode2 == 4) {
                    labelIndex = 2;
                    reset();
                    if (selectedIndex < 1 && mode2 == 5 || selectedIndex < 2 && mode2 == 2) {
                        animSpeed = 28;
                    } else if (ammo <= 0) {
                        animSpeed = 42;
                    } else if ((score & 1 << mode2) == 0) {
                        if (mode2 == 5) {
                            itemCode = 0x40005;
                            bombs = 2;
                            alpha = 2;
                        } else if (mode2 == 2) {
                            itemCode = 0x40002;
                            bombs = 3;
                            alpha = 3;
                        } else if (mode2 == 4) {
                            itemCode = 0x40000;
                            bombs = 2;
                            alpha = 4;
                        }
                        itemIndex = 0;
                        animSpeed = 43;
                        score |= 1 << mode2;
                    } else {
                        releaseBackground();
                        animSpeed = 0;
                        screenId = 0;
                    }
                }
                if (mode2 == 6) {
                    releaseBackground();
                    reset();
                    animSpeed = 0;
                    screenId = 0;
                }
                if (mode2 == 0)
                    animSpeed = 15;
                else if (mode2 == 3)
                    animSpeed = 9;
                else if (mode2 == 8)
                    animSpeed = 10;
                else if (mode2 == 1)
                    animSpeed = 13;
                else if (mode2 == 7)
                    animSpeed = 25;
            }
            // Key 0x80 on entries 5, 2, 4 or 6 replays the item pages without touching score;
            // alpha is left as it was, so a 0 from the last run returns to screen 8.
            if ((mode2 == 5 || mode2 == 2 || mode2 == 4 || mode2 == 6) && (keyFlags & 0x80) != 0) {
                if (mode2 == 5) {
                    itemCode = 0x40005;
                    bombs = 2;
                } else if (mode2 == 2) {
                    itemCode = 0x40002;
                    bombs = 3;
                } else if (mode2 == 4) {
                    itemCode = 0x40000;
                    bombs = 2;
                } else if (mode2 == 6) {
                    itemCode = 0x40007;
                    bombs = 2;
                }
                itemIndex = 0;
                animSpeed = 43;
            }
        } else if (screenId == 28) {
            if (i == 1) {
                setText(getMessage(3), null);
                if (mode2 == 5)
                    messages[0] = new StringBuffer().append(columnX[0]);
                else
                    messages[0] = new StringBuffer().append(columnX[1]);
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(19), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 8;
        } else if (screenId == 9) {
            if (i == 1) {
                setText(null, getMessage(4));
                if (menuSelection == 1)
                    messages[0] = new StringBuffer().append("Kochonland");
                else
                    messages[0] = new StringBuffer().append("Funnypigs");
                messages[1] = new StringBuffer().append("1.37");
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getPixelRuns(20), 0, 1, 1);
            if ((keyFlags & 0x80) != 0)
                animSpeed = 8;
        } else if (screenId == 43) {
            if (i == 1) {
                if (alpha == 0)
                    setText(getMessage(5), getMessage(4));
                else
                    setText(getMessage(5), null);
                messages[0] = new StringBuffer().append(getMessage(itemCode + itemIndex));
                if (alpha != 0)
                    buildLevelImage();
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                // Screen 43 steps through bombs pages starting at itemCode; on the last page,
                // alpha 0 returns to screen 8, any other value starts play and clears alpha.
                if (itemIndex < bombs - 1) {
                    itemIndex++;
                    animSpeed = 44;
                } else if (alpha == 0) {
                    animSpeed = 8;
                } else {
                    releaseBackground();
                    reset();
                    animSpeed = 0;
                    screenId = 0;
                    alpha = 0;
                    packState(1);
                }
            }
            if (alpha == 0 && (keyFlags & 0x80) != 0)
                animSpeed = 8;
        } else if (screenId == 20) {
            if (i == 1) {
                if (mode2 == 7)
                    setText(null, getMessage(4));
                else
                    setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(getMessage(65550));
                if (difficulty2 == 32) {
                    bossFlag = -1;
                } else {
                    bossFlag = 0;
                    itemIndex2 = 0;
                }
            }
            if (difficulty2 != 27) {
                if (background != null)
                    screenGraphics2.drawImage(background, 0, 0, 0);
                if (bossFlag == -1)
                    renderFrame();
            } else {
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 2, 1);
            if (difficulty2 == 27) {
                if ((keyFlags & 0x10) != 0)
                    animSpeed = 40;
            } else {
                if ((keyFlags & 0x10) != 0 && bossFlag == -1)
                    if (price < checksum)
                        animSpeed = 23;
                    else
                        animSpeed = 21;
                if (difficulty2 != 32 && (keyFlags & 0x80) != 0)
                    animSpeed = 8;
            }
        } else if (screenId == 10) {
            if (i == 1)
                showMessage(65547, getMessage(65586), getMessage(65587));
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            else
                renderFrame();
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                app.state = 0;
            if ((keyFlags & 0x80) != 0) {
                if (difficulty2 == 8)
                    animSpeed = 8;
                else
                    animSpeed = 0;
            }
        } else if (screenId == 19) {
            if (i == 1) {
                releaseSprite(11);
                showMessage(65549, getMessage(3), null);
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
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
                playSound(5, 0, level, 1);
                if (nameLength > 0)
                    animSpeed = 34;
                subState = 0;
            } else if (menuResult != -1 && (menuResult & 0x80) == 0) {
                layoutMode = 1;
                messages[0] = input;
                buildItemImage(screenGraphics2, 65591, 1, 96 + (itemImages[0].getHeight() >> 1), 1, 166, 176);
                inputMode = 1;
            }
            drawItem(1);
            // blinking frame around the character under the caret
            if (animMode2 == 1 && (screenTimer & 2) == 2) {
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
            renderFrame();
            menuResult = drawMenu(screenGraphics2, getPixelRuns(26), 0, 3, 1);
            if (menuResult == 0)
                animSpeed = 0;
            pendingSave = false;
            if (menuResult == 1) {
                animSpeed = 8;
                playSound(5, 0, level, 1);
            }
            if (menuResult == 2)
                animSpeed = 10;
        } else if (screenId == 33) {
            if (i == 1)
                showMessage(0x30005, null, getMessage(4));
            pendingSave = false;
            activeKeyMap = alternateMap;
            menuResult = drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x80) != 0) {
                setText(getMessage(3), getMessage(0));
                animSpeed = 0;
            }
        } else if (screenId == 25) {
            if (i == 1) {
                setText(getMessage(5), getMessage(4));
                messages[0] = new StringBuffer().append(playerName);
                messages[1] = new StringBuffer().append(bonus);
                messages[2] = new StringBuffer().append(dayCount + 60);
                messages[3] = new StringBuffer().append(columnX[selectedIndex]);
                int i3 = 65558;
                // energy 1..32 maps to message 65558, 33..64 to 65559 and so on; energy of 0 or
                // below keeps 65558.
                if (energy > 0)
                    i3 += energy - 1 >> 5;
                messages[4] = new StringBuffer().append(getMessage(i3));
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(11), 0, getPixelRuns(11).length, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 20;
            if ((keyFlags & 0x80) != 0)
                animSpeed = 8;
        } else if (screenId == 38) {
            if (i == 1) {
                showMessage(65566, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 39;
        } else if (screenId == 29) {
            if (i == 1) {
                showMessage(65568, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 0;
        } else if (screenId == 36) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(playerName);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(17), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 37;
        } else if (screenId == 37) {
            if (i == 1) {
                showMessage(0x30002, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                initDefaults();
                packState(2);
                animSpeed = 1;
            }
        } else if (screenId == 30) {
            if (i == 1) {
                showMessage(65569, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 31;
        } else if (screenId == 31) {
            if (i == 1) {
                setText(getMessage(3), null);
                // Example: bonus 5 and energy 100 give (12 - 5) * 128 + 28 * 3 = 896 + 84 = 980;
                // bonus above 12 counts as 12.
                int j3 = 12 - bonus;
                if (j3 < 0) {
                    j3 = 0;
                }
                int l3 = (128 - energy) * 3;
                itemIndex2 = (j3 << 7) + l3;
                messages[0] = new StringBuffer().append(itemIndex2);
                messages[1] = new StringBuffer().append(playerName);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(15), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 32;
        } else if (screenId == 32) {
            if (i == 1) {
                setText(getMessage(3), null);
                int k3 = 12 - bonus;
                if (k3 < 0)
                    k3 = 0;
                int i4 = (128 - energy) * 3;
                messages[0] = new StringBuffer().append(bonus);
                messages[1] = new StringBuffer().append(k3 << 7);
                // This index is not guarded for energy 0 or below the way screen 25 guards it, so
                // energy - 1 >> 5 then gives -1.
                messages[2] = new StringBuffer().append(getMessage(65558 + (energy - 1 >> 5)));
                messages[3] = new StringBuffer().append(i4);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(16), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 20;
        } else if (screenId == 39) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(columnX[selectedIndex]);
                if (difficulty2 == 38)
                    renderFrame();
            }
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(12), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if ((score & 0x40) == 0) {
                    mode2 = 6;
                    itemCode = 0x40007;
                    bombs = 2;
                    itemIndex = 0;
                    animSpeed = 43;
                    score |= 0x40;
                    alpha = 1;
                } else if (selectedIndex == 2) {
                    animSpeed = 29;
                } else {
                    animSpeed = 0;
                }
                packState(1);
            }
        } else if (screenId == 34) {
            if (i == 1)
                showMessage(65564 + subState, getMessage(3), null);
            if (background != null)
                screenGraphics2.drawImage(background, 0, 0, 0);
            menuResult = drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0) {
                if (subState == 0) {
                    subState++;
                    animSpeed = 35;
                } else {
                    animSpeed = 39;
                }
            }
        } else if (screenId == 26) {
            if (i == 1) {
                showMessage(65550, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 2, 1);
            if ((keyFlags & 0x10) != 0)
                if (candidateA <= bestA && candidateB <= bestB && candidateC <= bestC) {
                    animSpeed = 40;
                } else {
                    if (mode2 == 4)
                        bestA = candidateA;
                    if (mode2 == 5)
                        bestB = candidateB;
                    if (mode2 == 2)
                        bestC = candidateC;
                    packState(1);
                    animSpeed = 27;
                }
        } else if (screenId == 27) {
            if (i == 1) {
                showMessage(65562, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                animSpeed = 20;
        } else if (screenId == 40) {
            if (i == 1) {
                showMessage(65551, getMessage(3), null);
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 2, 1);
            if ((keyFlags & 0x10) != 0)
                if (labelIndex > 0) {
                    animSpeed = 41;
                } else {
                    if (mode2 == 2) {
                        // Energy is capped at 128 and the two counters at 99 before saving.
                        energy += 64;
                        if (energy > 128)
                            energy = 128;
                    }
                    animSpeed = 8;
                    playSound(5, 0, level, 1);
                    ammoCount += bulletCount;
                    bestScore += count;
                    if (ammoCount > 99)
                        ammoCount = 99;
                    if (bestScore > 99)
                        bestScore = 99;
                    packState(1);
                }
        } else if (screenId == 41) {
            if (i == 1) {
                showMessage(0x30001, getMessage(65586), getMessage(65587));
                renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(28), 0, 1, 1);
            // Key code 53 is excluded from confirming a retry here; a retry uses up one labelIndex
            // and restores ammo from cameraBase.
            if ((keyFlags & 0x10) != 0 && keyState2 != 53) {
                labelIndex--;
                ammo = cameraBase;
                reset();
                animSpeed = 0;
            }
            if ((keyFlags & 0x80) != 0) {
                ammoCount += bulletCount;
                bestScore += count;
                if (ammoCount > 99)
                    ammoCount = 99;
                if (bestScore > 99)
                    bestScore = 99;
                animSpeed = 8;
                playSound(5, 0, level, 1);
                packState(1);
            }
        } else if (screenId == 42) {
            if (i == 1) {
                setText(getMessage(3), null);
                messages[0] = new StringBuffer().append(playerName);
                if (endFlag == 1)
                    renderFrame();
            }
            drawMenu(screenGraphics2, getPixelRuns(18), 0, 1, 1);
            if ((keyFlags & 0x10) != 0)
                if (difficulty2 == 8) {
                    animSpeed = 8;
                } else {
                    animSpeed = 26;
                    playSound(6, 0, level, 1);
                }
        }
        // end of the transition: the next screen becomes the current one
        if (animMode2 == 2) {
            // While a transition runs, fadeValue halves every frame, so any start value decays
            // towards zero within a few frames; it is forced to 0 when the switch happens.
            fadeValue >>= 1;
            // The switch fires on the frame screenTimer reaches 5; branches that see a key or flag
            // 0x100 during the exit phase jump screenTimer to 5 to cut the transition short.
            if (screenTimer == 5) {
                fadeValue = 0;
                inputMode = 0;
                // The screen being left is kept in difficulty2, and many screens branch on it (8,
                // 24, 27, 32, 38 and others) to act differently depending on where they were
                // entered from.
                difficulty2 = screenId;
                // animSpeed holds the target screen id, not a speed; every branch above picks the
                // next screen by assigning it.
                screenId = animSpeed;
                screenTimer = 0;
                animMode2 = 0;
                counter = 0;
                // layoutMode is set to 1 just before, so the sign check that follows never changes
                // it.
                layoutMode = 1;
                if (layoutMode < 0)
                    layoutMode = -layoutMode;
            }
        }
        screenTimer++;
        // Screen 0 leaves the menu system: the drawn area shrinks to 192 rows, the second key map
        // is used, and the soft-key labels depend on which screen led here.
        if (screenId == 0) {
            drawFlags = 1024;
            screenGraphics2.setClip(0, 0, 176, 192);
            setClip(0, 0, 176, 192);
            stopPlayer(0);
            activeKeyMap = alternateMap;
            clearImages();
            // Screens 24, 33 and 10 reach screen 0 with a right-hand label; after 24 a sound is
            // picked by mode2 (4, 5 or 2).
            if (difficulty2 == 24 || difficulty2 == 33 || difficulty2 == 10) {
                if (mode2 == 6)
                    setText(getMessage(3), getMessage(0));
                else
                    setText(null, getMessage(0));
                if (difficulty2 == 24) {
                    if (mode2 == 4)
                        playSound(1, 0, level, 1);
                    if (mode2 == 5)
                        playSound(7, 0, level, 1);
                    if (mode2 == 2)
                        playSound(2, 0, level, 1);
                }
            } else {
                setText(null, null);
                if (mode2 == 6)
                    setText(getMessage(3), getMessage(0));
                releaseSprite(15);
            }
            setScript(0);
            finished = false;
        } else if (animSpeed != screenId) {
            itemState[screenId] = currentFrame;
            // The guard keeps screenTimer from being reset on every frame of an exit already
            // running, which would stop it from ever reaching 5.
            if (animMode2 != 2) {
                animMode2 = 2;
                screenTimer = 0;
            }
        } else if (currentFrame != lastFrame) {
            lastFrame = currentFrame;
        }
    }
}
