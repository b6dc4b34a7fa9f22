package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long frameDelay;
    public long startTime;
    public long elapsed = 0L;
    public int hasText = 0;      // 1 when the soft-key labels need redrawing
    public StringBuffer messageText = null;   // right-aligned label
    public StringBuffer text = null;          // left-aligned label
    public int frameCount2 = 0;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public int flags = 0;        // loading stages done; 7 when everything is loaded
    public int mode = 0;         // loading progress
    public int level = 1;
    public byte currentScript;
    public byte cursorState;
    public byte gameMode;
    public static Font font;
    public int keyFlags;
    public int[] activeKeyMap;
    public int offsetY;
    public byte[] tileData;
    public Image spriteSheet;
    public byte[] layerData;
    public short[] tileMap;
    public byte currentLayer;
    public byte subState;
    public int resultFlag;
    public byte statusFlag;
    public int frameIndex;
    public short timer;
    public byte animFrame;
    public short meter;
    public int bonusScore;
    public byte activeBank;
    public byte delayTicks;
    public short inputFlags;
    public int stepCount;
    public int subPhase;
    public int tick;
    public short[] textOffsets;
    public int[] playerPos;
    public int endFlag = 0;
    public int[] alternateMap;
    public byte pauseFlag;
    public byte introDone = 0;
    public int bonus2 = 0;       // intro step counter
    public boolean finished = false;
    public byte mode2 = 0;
    public int screenId = 1;
    public int redrawCount = 0;
    public int animSpeed = 1;
    public int bonus;
    public int frameCount;
    public boolean hidden = false;
    public boolean pendingSave = false;
    public int hideCount = 0;

    /**
     * Draws one frame on a 176x208 screen: while flags is not 7 it runs one loading stage per
     * frame and shows progress, afterwards it runs the game screen, then repaints the soft-key
     * labels if hasText is 1.
     */
    public void renderFrame(final Graphics graphics) {

        screenGraphics2 = graphics;

        screenGraphics = graphics;
        screenGraphics2.setClip(0, 0, 176, 208);

        // Loading runs strictly in order, samples (bit 0x1), then slots (0x2), then pages (0x4),
        // one load call per frame, so the progress bar advances between calls.
        if (this.flags != 7) {
            if (frameCount2 == 0) {
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
            }

            // The frame delay is held back and zeroed so loading frames follow each other without
            // waiting; it is restored only once all three stages are done.
            final long s20 = frameDelay;
            frameDelay = 0L;

            // Total bar length, for example 4 samples + 3 slots + 2 pages gives n2 = 9.
            int n2 = getSlotCount() + getPageCount() + getSampleCount();

            if ((this.flags & 0x1) == 0) {
                if (loadNextSample()) {
                    // With 4 samples this sets mode to 3, and the increment after the stages makes
                    // it 4, the slot stage's starting point.
                    mode = getSampleCount() - 1;
                    this.flags |= 0x1;
                }
            } else if ((this.flags & 0x2) == 0) {
                // Keeps the bar from going backwards if the sample stage ended before mode reached
                // its share.
                if (mode < getSampleCount()) { mode = getSampleCount(); }
                if (loadNext()) {
                    // With 3 slots and 4 samples, mode becomes 2 + 4 = 6, then 7 after the
                    // increment, where the page stage starts.
                    mode = getSlotCount() - 1;
                    mode += getSampleCount();
                    this.flags |= 0x2;
                }
            } else if ((this.flags & 0x4) == 0) {
                if (mode < getSampleCount() + getSlotCount()) { mode = getSampleCount() + getSlotCount(); }
                if (loadNextPage()) {
                    this.flags |= 0x4;
                }
            }

            if (this.flags == 0x7) {
                // Set to n2 - 1 so the increment below leaves mode equal to n2 and the bar is
                // drawn full.
                mode = n2 - 1;
                // -1 becomes 0 after the increment at the end, so the first game frame counts as a
                // fresh screen.
                frameCount2 = -1;
                frameDelay = s20;
            }

            mode++;
            drawProgressBar(0, 188, 176, 20, mode, n2, 0, 0, screenGraphics2);
        } else {
            // Taken before the frame runs; hidden is cleared at the end only if hideCount did not
            // change during this frame.
            final int importCount = this.hideCount;

            if (hidden) {
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.fillRect(0, 0, 176, 208);
                computeChecksum();
                pendingSave = true;
                frameCount2 = 0;
            }

            // Changing screenId forces one checksum pass and a fresh-screen frame (frameCount2 =
            // 0) on the next draw.
            if (redrawCount != screenId) {
                computeChecksum();
                redrawCount = screenId;
                frameCount2 = 0;
            }

            frameDelay = 100L;
            frameCount++;
            // At a 100 ms delay, 9000 frames is about 15 minutes per bonus increment.
            if (frameCount == 9000) {
                bonus++;
                frameCount = 0;
            }

            if (screenId != 0x0) {
                advanceKeyQueue();

                renderScreen();
            } else {
                updateKeyEdges();

                if (!finished) {

                    // The intro and game run with the alternate key map while screenId is 0.
                    activeKeyMap = alternateMap;

                    // intro sequence, advanced in steps of bonus2
                    if (introDone == 0) {
                        delayTicks = 1;
                        // bonus2 goes 0 -> 5 -> 10 -> 15 -> 20 across successive frames; each
                        // value loads the resources for one step.
                        if (bonus2 == 5) {
                            acquireSlot(0);
                        }
                        bonus2 += 5;
                        if (bonus2 == 10) {
                            if (mode2 == 6) {
                                acquireSlot(1);
                                acquireSlot(13);
                            }
                            if (mode2 == 4) {
                                acquireSlot(8);
                                acquireSlot(13);
                            }
                            if (mode2 == 2) {
                                acquireSlot(9);
                                acquireSlot(13);
                            }
                            if (mode2 == 5) {
                                acquireSlot(10);
                                acquireSlot(13);
                            }
                            if (mode2 == 9) {
                                acquireSlot(17);
                                initSpecialMode();
                            }
                        }
                        // The mode 9 path skips this block, and when it reaches 20 it ends the
                        // intro the same way.
                        if (bonus2 == 15 && mode2 != 9) {
                            bonus2++;
                            if ((mode2 == 5) || (mode2 == 2 || mode2 == 4)) {
                                acquireSlot(7);
                            }
                            acquireSlot(12);
                            bonus2++;
                            // Leaves the bottom 16 rows out of the clip so the soft-key label
                            // strip is not drawn over.
                            setClip(0, 0, 176, 192);
                            bonus2++;
                            acquirePage(3);
                            bonus2++;
                            bonus2++;
                        }

                        // bonus2 is reset to 19 so the advanceLoad range check below, 19 to 79,
                        // starts on the same frame.
                        if (bonus2 == 20) {
                            introDone = 1;
                            bonus2 = 19;
                        }
                    }

                    // advanceLoad returns the new bonus2; the sequence then continues at 80, 85
                    // and 90.
                    if (bonus2 >= 19 && bonus2 < 80) {
                        if (mode2 == 6) {
                            bonus2 = advanceLoad(new StringBuffer("D1"), new StringBuffer("D6"), 1966, new StringBuffer("D2"), 0, 14394);
                        }
                        if (mode2 == 4) {
                            bonus2 = advanceLoad(new StringBuffer("D1"), new StringBuffer("D6"), 3060, new StringBuffer("D2"), 0, 14394);
                        }
                        if (mode2 == 5) {
                            bonus2 = advanceLoad(new StringBuffer("D1"), new StringBuffer("D6"), 2032, new StringBuffer("D2"), 0, 14394);
                        }
                        if (mode2 == 2) {
                            bonus2 = advanceLoad(new StringBuffer("D1"), new StringBuffer("D6"), 2098, new StringBuffer("D2"), 0, 14394);
                        }
                        if (mode2 == 9 || mode2 == 10) {
                            bonus2 = advanceLoad(new StringBuffer("D1"), new StringBuffer("D6"), 3126, new StringBuffer("D2"), 0, 14394);
                        }
                    }

                    // When drawCounter reaches 100 the intro ends for good and the next frame acts
                    // as a fresh screen.
                    if (drawCounter() == 100) {
                        endFlag = 1;
                        finished = true;
                        frameCount2 = -1;
                    }

                    if (bonus2 == 90) {
                        if (mode2 == 0x9) {
                            bonusScore = 0;

                            setText(getMessage(1), null);

                            // A hidden pause during this step cancels the result, and no script or
                            // sound is started.
                            resultFlag = hidden ? 0 : 1;
                            delayTicks = 0;

                            if (resultFlag != 0) {
                                setScript(0);
                                playSound(4, 0, level, 1);
                            }
                        } else {
                            setText(null, getMessage(0));

                            if (mode2 == 0x6) {
                                setText(getMessage(3), getMessage(0));
                            }

                            delayTicks = 0;
                            if (mode2 == 0x4) {
                                playSound(1, 0, level, 1);
                            }

                            if (mode2 == 0x5) {
                                playSound(7, 0, level, 1);
                            }

                            if (mode2 == 0x2) {
                                playSound(2, 0, level, 1);
                            }
                        }

                        // Moves bonus2 to 100, so none of the step checks match again.
                        bonus2 += 10;
                    }

                    // These are checked in 90, 85, 80 order so each frame runs only one step: 80
                    // moves to 85, which is handled on the next frame.
                    if (bonus2 == 85) {
                        bonus2 += 5;
                        loadLevelData();
                    }

                    if (bonus2 == 80) {
                        bonus2 += 5;
                        initLevel();
                    }

                    pauseFlag = 0;
                } else {

                    // Labels are set again only on the first frame after a screen change.
                    if (frameCount2 == 0) {
                        screenGraphics2.setClip(0, 0, 176, 208);
                        if (mode2 == 6) {
                            setText(getMessage(3), getMessage(0));
                        }
                        if (mode2 == 0x5 || (mode2 == 0x2 || mode2 == 0x4)) {
                            setText(null, getMessage(0));
                        }
                    }

                    if (pauseFlag == 0) {
                        if ((inputFlags & 0x20) != 0) {
                            applyInput();
                        }

                        // Being hidden, or a hide left pending from an earlier frame, switches to
                        // the screen that fits the current mode; screenId and animSpeed are always
                        // set together.
                        if (hidden || pendingSave) {
                            if (mode2 == 0x9) {
                                screenId = 2;
                                animSpeed = 2;
                            } else if (mode2 != 0x6) {
                                screenId = 24;
                                animSpeed = 24;
                            } else if (mode2 == 0x6) {
                                screenId = 33;
                                animSpeed = 33;
                            }

                            pendingSave = false;
                        }

                        checkStatus();

                        if (mode2 == 4) {
                            spawnShots();
                        } else if (mode2 == 2) {
                            updateCombo();
                        } else if (mode2 == 5) {
                            tickSlots();
                        }

                        collectVisibleSprites();
                        if (mode2 == 2 || mode2 == 4) {
                            // mode 2 is handled with the player shifted down by 16
                            if (mode2 == 2) {
                                playerPos[1] += 16;
                            }
                            handleGravity();
                            if (mode2 == 2) {
                                playerPos[1] -= 16;
                            }
                        }

                        if (mode2 == 6) {
                            updateState();
                        }

                        renderFrame();
                    } else {
                        // While paused, only the 0x80 key bit leaves the game for screen 24.
                        if ((keyFlags & 0x80) != 0) {
                            screenId = 24;
                            animSpeed = 24;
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
            // The label strip is the bottom 16 rows, the area the game clip leaves out.
            screenGraphics2.setClip(0, 192, 176, 16);
            screenGraphics2.fillRect(0, 192, 176, 16);
            screenGraphics2.setColor(0);

            font = Font.getFont(0, 0, 0x8);
            screenGraphics2.setFont(font);
            if (messageText != null) {
                // Anchor 0x18 is TOP|RIGHT, so the text ends at x = 174; 0x14 below is TOP|LEFT
                // starting at x = 2.
                screenGraphics2.drawString(messageText.toString(), 174, 194, 0x18);
            }

            if (text != null) {
                screenGraphics2.drawString(text.toString(), 2, 194, 0x14);
            }
        }

        // The Graphics object belongs to this call only and is not kept past it.
        screenGraphics2 = null;
        screenGraphics = null;

        frameCount2++;
    }
}
