package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long startTime;
    public boolean paused = false;
    public long elapsed = 0L;
    public StringBuffer text = null;
    public int frameCount2 = 0;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public static Font font;
    public int[] slots;
    public int keyState2;
    public int cameraX;
    public int cameraY;
    public byte hitState;
    public int animId;
    public byte lastMenu;
    public byte heroState;
    public byte heroFlags;
    public byte direction;
    public byte attackFlag;
    public int readyDelay;
    public byte alertFlag;
    public byte labelIndex;
    public byte spawnCount;
    public byte spriteCount;
    public byte enemyState;
    public int counter;
    public int coinCount;
    public int subCounter;
    public byte bossFlag2;
    public short bonusScore;
    public byte actionMode;
    public short[] bossTypes;
    public byte actorCount;
    public short bossX;
    public int bossCenter;
    public byte lives;
    public int[] bulletSlots;
    public byte combo;
    public byte direction2;
    public byte hitTimer;
    public int animFrame3;
    public byte fullFlag;
    public byte bonusFlag;
    public byte highlight;
    public byte animFrame;
    public int savedState;
    public byte cooldown;
    public byte[] digitOrder = {7, 10, 1, 5, 10, 9, 8, 0, 9, 2};
    public byte[] altDigitOrder = {3, 12, 9, 9, 13, 11, 6, 4, 14};
    public short introTimer;
    public byte doorKey;
    public byte attackPhase;
    public byte animMode;
    public byte autoFire;
    public byte readyFlag;
    public int[] columnX;
    public int floorY2;
    public int fillHeight;
    public int gaugeHeight;
    public int barHeight;
    public int offsetY;
    public int firstSprite;
    public int endIndex;
    public int flashTime;
    public int menuSelection2;
    public int actionSelect;
    public int levelNumber;
    public int loopIndex;
    public int innerIndex;
    public int index;
    public int screenX;
    public int lastY;
    public int menuX;
    public byte[] animStates;
    public short[] positionTable;
    public short[] rowData;
    public byte[] mapTiles;
    public short[] spriteFrames;
    public short[] activeIdx;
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
    public Image background;
    public Image buttonImage;
    public Image bgImageA;
    public Image bgImageB;
    public byte mode2 = 0;
    public byte extended = 0;
    public int screenId = 1;
    public int animSpeed = 1;
    public int dayCount;
    public int fuel;
    public int ammo;
    public int energy;
    public int ammoCount;
    public int bestScore;
    public int candidateA;
    public int candidateC;
    public int cameraTargetX;
    public byte selectedIndex;
    public int caretLimit;
    public int clipY;

    /**
     * Builds an uppercase code string from the packed chars, two ints and caretLimit. The parts
     * are keyed as hex, then the limit in decimal, then a two-digit checksum.
     */
    public StringBuffer buildCode(char[] chars, int first, int second) {
        // A limit below 1000 is raised by 1000, so the decimal part written after the hex is at
        // least four digits for any non-negative caretLimit. For example, 7 becomes 1007.
        long limit = this.caretLimit;
        if (this.caretLimit < 1000) {
            limit += 1000L;
        }

        long charSum = this.packChars(chars);
        // The XOR of both ints and the limit is folded into the packed char value. Swapping first
        // and second gives the same code, since XOR is order-free.
        long mixed = first ^ second ^ limit;
        long keyed = charSum ^ mixed;
        long checksum = this.sumDigits(mixed + keyed + limit);
        StringBuffer buffer;
        // A checksum below 10 gets a leading "0", so the checksum field is always two characters.
        // For example, 7 becomes "07".
        if (checksum < 10L) {
            buffer = (new StringBuffer()).append(Long.toString(keyed, 16)).append(Long.toString(limit)).append("0").append(Long.toString(checksum));
        } else {
            buffer = (new StringBuffer()).append(Long.toString(keyed, 16)).append(Long.toString(limit)).append(Long.toString(checksum));
        }

        // Uppercasing touches only the hex letters, because the other parts are decimal digits.
        String result = buffer.toString().toUpperCase();
        return (new StringBuffer()).append(result);
    }

    /**
     * Draws value as fixed-width digits, left to right, one digit sprite each. The loop runs
     * digitCount+1 times. For example, digitCount 2 gives place 100, so 100, 10 and 1 are drawn
     * and 42 shows as "042".
     */
    public void drawDigits(int x, int y, int value, int digitCount, int spacing, Graphics graphics) {
        int rest = value;
        int place = 1;
        for (; digitCount != 0; digitCount--) {
            place *= 10;
        }

        for (; place > 0; place /= 10) {
            // When value is at least ten times the starting place, the leading digit goes past 9
            // and picks a sprite id beyond the digit range.
            int digit = rest / place;
            rest %= place;
            this.paintSprite(x, y, 851971 + digit, graphics, this.screenGraphics);
            x += spacing;
        }

    }

    /**
     * Paints the HUD for the current mode2. Mode 5 shows savedState, mode 2 the boss and bullet
     * lane, mode 4 the list and candidateA, and mode 6 the gauges, timer and menu. drawMeter runs
     * for every mode.
     */
    public void drawScreen() {
        if (this.mode2 == 5) {
            this.drawHeader(0, 4);
            this.drawDigits(134 - 20, 0 + 2, this.savedState, 4, 10, this.screenGraphics2);
        } else if (this.mode2 == 2) {
            this.drawHeader(0, 4);
            if (this.doorKey <= 2) {
                this.paintSprite(88, 76, 589900 + this.doorKey, this.screenGraphics2, this.screenGraphics);
            }

            this.paintSprite(this.cameraTargetX - this.cameraX, this.bossTypes[0] - 26 - 16 - this.cameraY, 589903, this.screenGraphics2, this.screenGraphics);
            // The bullet lane is drawn and advanced only while the player is past bossCenter.
            // Otherwise every slot is cleared and the remaining distance is shown.
            if (this.playerPos[0] > this.bossCenter) {
                for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                    // Each bullet uses four ints in bulletSlots: x, sprite id (or -1 for none), a
                    // pass flag and one more value. loopIndex is scaled to a base offset here and
                    // scaled back at the end of the loop, so the field counts up 0..9 as a slot
                    // number.
                    this.loopIndex <<= 2;
                    if (this.screenId == 0) {
                        // Bullets move only when screenId is 0, so they freeze while screenId
                        // counts down.
                        this.bulletSlots[this.loopIndex] += 4;
                    }

                    if (this.bulletSlots[this.loopIndex] > 141) {
                        this.bulletSlots[this.loopIndex + 1] = -1;
                    }

                    // Past x=90, a bullet whose pass flag is still 0 is marked once and costs one
                    // combo point, and combo does not drop below 0.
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

                if (this.direction2 == 1 && this.hitTimer > 0) {
                    this.paintSprite(88, 36, 589895, this.screenGraphics2, this.screenGraphics);
                } else if (this.direction2 == -1 && this.hitTimer > 0) {
                    this.paintSprite(88, 36, 589894, this.screenGraphics2, this.screenGraphics);
                } else {
                    this.paintSprite(88, 36, 589893, this.screenGraphics2, this.screenGraphics);
                }

                // hitTimer keeps the left or right pose for a few frames, then direction2 resets
                // to neutral.
                if (this.hitTimer > 0) {
                    --this.hitTimer;
                } else {
                    this.direction2 = 0;
                    this.hitTimer = 0;
                }

                this.paintSprite(24, 48, 589897, this.screenGraphics2, this.screenGraphics);
                this.paintSprite(141, 48, 589897, this.screenGraphics2, this.screenGraphics);
            } else {
                for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                    // Writing -1 to the sprite field of every slot hides all bullets until they
                    // are set up again.
                    this.bulletSlots[(this.loopIndex << 2) + 1] = -1;
                }

                this.candidateC = this.bossX - this.playerPos[0];
                if (this.candidateC > 0) {
                    this.drawDigits(126, 2, this.candidateC, 4, 10, this.screenGraphics2);
                }
            }

            this.drawBar();
        } else if (this.mode2 == 4) {
            this.drawHeader(0, 172);
            this.drawList();
            this.drawDigits(123 + 23 - 20, 172 + 2, this.candidateA, 4, 10, this.screenGraphics2);
        } else if (this.mode2 == 6) {
            // Moves to the next selectedIndex when dayCount+60 reaches its column threshold. After
            // index 2 it switches to autoFire 1 instead.
            if (this.dayCount + 60 > this.columnX[this.selectedIndex] && this.autoFire == 0 && this.attackFlag == 0) {
                if (this.selectedIndex < 2) {
                    ++this.selectedIndex;
                    this.animSpeed = 38;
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

            // The gauge is tied to the floor in world space, so it shifts with cameraY.
            int gaugeY = this.floorY2 - 64 - 8 - this.cameraY;
            gaugeY += 14;
            int gaugeX = 8;
            this.paintSprite(gaugeX, gaugeY, 786432, this.screenGraphics2, this.screenGraphics);
            // All resource ticking below happens only on frames where screenId is 0.
            if (this.screenId == 0) {
                if (this.counter > 0) {
                    ++this.fuel;
                    --this.counter;
                    // fuel+counter counts the pending fill, so the alert and flash start as soon
                    // as the tank is known to end up at 128 or more.
                    if (this.fuel + this.counter >= 128) {
                        this.alertFlag = 1;
                        this.flashTime = 100;
                    } else {
                        this.alertFlag = 0;
                    }
                } else {
                    this.alertFlag = 0;
                }

                // coinCount and subCounter are 1/128 accumulators. Each full 128 becomes one ammo
                // or one dayCount, and the remainder is kept.
                if (this.coinCount >> 7 > 0) {
                    ++this.ammo;
                    this.coinCount -= 128;
                }

                if (this.subCounter >> 7 > 0) {
                    ++this.dayCount;
                    this.subCounter -= 128;
                }

                // fuel is capped at 128 only when attackPhase is 0. In other phases it may stay
                // above the cap, but the drawn fill is clamped to 64 below.
                if (this.fuel > 128) {
                    if (this.attackPhase == 0) {
                        this.fuel = 128;
                        this.lastMenu = 0;
                        this.alertFlag = 1;
                    }

                    this.flashTime = 100;
                }

                if (this.fuel == 0) {
                    ++this.bossFlag2;
                    // With fuel at 0, dayCount drops by one every 100-20*actionMode frames, and it
                    // does not drop below -30. For example, actionMode 2 gives every 60 frames.
                    if (this.bossFlag2 == 100 - 20 * this.actionMode) {
                        if (this.dayCount > -30) {
                            --this.dayCount;
                        }

                        this.bossFlag2 = 0;
                    }
                }

                if (this.animId == 2) {
                    this.fuel -= 10;
                    // Ammo is lowered by 4 only while it stays above 0 after the cut.
                    if (this.ammo - 4 > 0) {
                        this.ammo -= 4;
                    }

                    this.counter = 0;
                    this.flashTime = 100;
                }

                ++this.heroFlags;
                // Every 6th frame burns one fuel, unless lastMenu is 58 or 59. Each burn adds 80
                // to coinCount and 32 to subCounter, which gives about 0.625 ammo and 0.25 day per
                // burn.
                if (this.lastMenu != 58 && this.lastMenu != 59 && this.heroFlags >= 6) {
                    this.heroFlags = 0;
                    if (this.fuel > 0) {
                        --this.fuel;
                        ++this.bonusScore;
                        // Every 192 burns set readyFlag once and restart the count.
                        if (this.bonusScore == 192) {
                            this.bonusScore = 0;
                            this.readyFlag = 1;
                        }

                        this.coinCount += 80;
                        this.subCounter += 32;
                    }
                }
            }

            // Fuel from 0 to 128 maps to 0 to 64 pixels. For example, fuel 96 gives 48.
            this.fillHeight = this.fuel * 64 >> 7;
            if (this.fillHeight > 64) {
                this.fillHeight = 64;
            }

            // Only the top fillHeight rows of the fill sprite are clipped in, and its y is shifted
            // so the fill rises from the gauge bottom.
            this.paintSpriteClipped(gaugeX, 64 + (gaugeY - this.fillHeight), 786433, this.screenGraphics2, this.screenGraphics, 0, 64 - this.fillHeight, 27, 64);
            if (this.attackFlag == 0) {
                if (this.cooldown > 0) {
                    this.paintSprite(88, 162, 393228 + this.levelNumber, this.screenGraphics2, this.screenGraphics);
                } else if (this.direction > 0) {
                    if (this.direction == 1 && this.alertFlag == 0) {
                        int digitsY = 175;
                        if (this.actionSelect == 0) {
                            this.drawDigits(104, digitsY, this.ammoCount, 1, 10, this.screenGraphics2);
                        }

                        if (this.actionSelect == 1) {
                            this.drawDigits(104, digitsY, this.bestScore, 1, 10, this.screenGraphics2);
                        }

                        this.paintSprite(88, 164, 851968 + this.actionSelect, this.screenGraphics2, this.screenGraphics);
                        if (this.attackPhase == 0) {
                            this.paintSprite(43, 177, 1048576, this.screenGraphics2, this.screenGraphics);
                            this.paintSprite(133, 177, 1048577, this.screenGraphics2, this.screenGraphics);
                        }
                    }
                } else {
                    this.paintSprite(88, 164, 65566 + this.menuSelection2, this.screenGraphics2, this.screenGraphics);
                    if (this.bonusFlag == 0) {
                        this.paintSprite(43, 177, 1048576, this.screenGraphics2, this.screenGraphics);
                        this.paintSprite(133, 177, 1048577, this.screenGraphics2, this.screenGraphics);
                    }
                }
            }

            // The timer shows 60+dayCount in three digits, so dayCount -30 shows "030".
            this.drawDigits(124, 4, 60 + this.dayCount, 2, 10, this.screenGraphics2);
            int maxWidth = 50;
            if (this.autoFire == 1) {
                // With autoFire 1 the ratio is exactly maxWidth, so the marker sits at the far
                // left. columnX[2] equal to 60 would divide by zero in either branch.
                this.offsetY = (this.columnX[2] - 60) * maxWidth / (this.columnX[2] - 60);
            } else {
                this.offsetY = this.dayCount * maxWidth / (this.columnX[2] - 60);
            }

            // The marker moves right to left as dayCount grows. For example, dayCount 0 leaves it
            // at maxWidth from the left edge of its range.
            this.offsetY = maxWidth - this.offsetY;
            int right = 168;
            this.paintSprite(right - 63, 2, 786436, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - 4, 2, 786437, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - 55, 20, 786434, this.screenGraphics2, this.screenGraphics);
            this.paintSprite(right - this.offsetY - 8, 20, 786435, this.screenGraphics2, this.screenGraphics);
            this.drawList();
        }

        // ammo is clamped here after all modes have run, before drawMeter scales it against 128.
        if (this.ammo > 128) {
            this.ammo = 128;
        }

        this.drawMeter();
    }

    public void drawHeader(int x, int y) {
        this.paintSprite(x + 10, y + 17 - 3, 458755, this.screenGraphics2, this.screenGraphics);
        this.drawDigits(x + 21, y, this.labelIndex, 1, 10, this.screenGraphics2);
    }

    public void drawBar() {
        this.screenGraphics2.setColor(0);
        // Black backing for the three-stage combo bar. Each stage is 35 px wide and each combo
        // point fills 8 px (35/4).
        this.screenGraphics2.fillRect(36 - 1, 20, 103 + 3, 6);
        int barW = 35;
        int step1 = barW / 4;
        int step2 = barW / 4;
        int step3 = barW / 4;
        // Combo 1 to 4 fills green leftward from x=141. Combo 5 to 8 keeps the right stage full
        // and fills yellow in the middle stage. Above 8, red fills the left stage. For example,
        // combo 10 draws 16 px red.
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
        // Ammo from 0 to 128 maps to 0 to 46 px, and gaugeHeight holds the empty part. The clip
        // width 46-gaugeHeight is the filled width.
        this.gaugeHeight = this.ammo * 46 >> 7;
        this.gaugeHeight = 46 - this.gaugeHeight;
        int y = 4;
        if (this.mode2 == 4) {
            y = 174;
        } else if (this.mode2 == 6) {
            y += 11;
        }

        int x = 88;
        if (this.mode2 == 6) {
            x = 32;
        }

        // In mode 2 with no lives left, a different meter sprite pair is used.
        if (this.lives == 0 && this.mode2 == 2) {
            this.paintSprite(x, y, 589899, this.screenGraphics2, this.screenGraphics);
            this.paintSpriteClipped(x, y, 589898, this.screenGraphics2, this.screenGraphics, 0, 0, 46 - this.gaugeHeight, 14);
        } else {
            this.paintSprite(x, y, 851987, this.screenGraphics2, this.screenGraphics);
            this.paintSpriteClipped(x, y, 851986, this.screenGraphics2, this.screenGraphics, 0, 0, 46 - this.gaugeHeight, 14);
        }

    }

    public void drawList() {
        int top = this.floorY2 - 64 - 8 - this.cameraY;
        int offset = 0;
        int x = 149;
        // In mode 6 energy rises by one every 18 frames while animMode is 0. Elsewhere energy is
        // capped at 128.
        if (this.mode2 == 6 && this.animMode == 0) {
            ++this.heroState;
            if (this.heroState == 18) {
                this.heroState = 0;
                ++this.energy;
            }
        }

        if (this.energy > 128) {
            this.energy = 128;
        }

        if (this.mode2 == 4) {
            if (this.energy == 128) {
                this.fullFlag = 1;
            } else {
                this.fullFlag = 0;
            }

            if (this.fullFlag == 1) {
                // When energy is full in mode 4, the cap sprite alternates on odd frames, but only
                // while screenId is 0.
                if ((this.frameCount2 & 1) != 0 && this.screenId == 0) {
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

        // Ten 5-px segments, so offset ends at 50. Energy from 0 to 128 maps to a 0 to 50 px
        // marker rise. For example, 64 gives 25.
        for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
            this.paintSprite(x, top + offset, 851991, this.screenGraphics2, this.screenGraphics);
            offset += 5;
        }

        this.paintSprite(x, top + offset, 851989, this.screenGraphics2, this.screenGraphics);
        this.barHeight = this.energy * offset >> 7;
        this.paintSprite(x, top + offset - 5 - this.barHeight, 851990, this.screenGraphics2, this.screenGraphics);
    }

    /**
     * Fills two 88x192 red images with a tile grid on an 11x13 pitch. bgImageB is tiled from the
     * right edge leftward, and bgImageA from the left edge.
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
            // Starting at width and stepping down past -13 covers partly visible tiles at both
            // edges.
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
     * Sums the frame widths of a 10- or 8-glyph sequence and stores half of it in animFrame3, for
     * centering. In the 8-glyph branch the ninth entry of altDigitOrder is never read.
     */
    public void computeChecksum() {
        this.menuX = 0;
        if (this.extended == 1) {
            for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
                this.menuX += this.getFrameWidth(1114139 + this.digitOrder[this.loopIndex]);
            }
        } else {
            for (this.loopIndex = 0; this.loopIndex < 8; ++this.loopIndex) {
                this.menuX += this.getFrameWidth(1114139 + this.altDigitOrder[this.loopIndex]);
            }
        }

        this.animFrame3 = this.menuX >> 1;
    }

    public void createButtonImage(int type) {
        int imgW = 64;
        int imgH = 48;
        this.buttonImage = Image.createImage(imgW, imgH);
        Graphics g = this.buttonImage.getGraphics();

        // type 0 draws white then red diagonal bands from corner to corner, then a white cross
        // with a narrower red cross on top. The cross arms are 1/4 and then 1/8 of each side.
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
            // This rect is imgW/2 wide, starting at 2/3 of imgW, and the part past the image edge
            // is cut off by the image bounds.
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

    public void buildBackground() {
        int unusedX = 0;
        int unusedY = 0;
        this.background = Image.createImage(176, 192);
        this.screenGraphics2.setClip(0, 0, 176, 192);
        this.setClip(0, 0, 176, 192);
        Graphics graphics = this.background.getGraphics();
        graphics.setColor(7249698);
        graphics.fillRect(0, 0, 176, 192);
        graphics.setColor(11698505);

        for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
            // rectData holds 4 shorts per rect: x, y, w, h. Each y is drawn 11 px lower.
            this.loopIndex <<= 2;
            graphics.fillRect(this.rectData[this.loopIndex], this.rectData[this.loopIndex + 1] + 11, this.rectData[this.loopIndex + 2], this.rectData[this.loopIndex + 3]);
            this.loopIndex >>= 2;
        }

        for (this.loopIndex = 0; this.loopIndex < 98; ++this.loopIndex) {
            // animTable indexes triples in positionTable: x, y, frame.
            this.menuX = this.animTable[this.loopIndex] * 3;
            this.paintSprite(this.positionTable[this.menuX], this.positionTable[this.menuX + 1], 983040 + this.positionTable[this.menuX + 2], graphics, this.screenGraphics);
        }

        graphics = null;
        System.gc();
    }

    public void buildLevelImage() {
        int unusedX = 0;
        int unusedY = 0;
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
            // A levelTable entry of -1 gives -3 and is skipped. Other entries are offset by 147,
            // that is 49 triples, to reach the level's part of positionTable.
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

    public void drawItems() {
        int unusedX = 0;
        int unusedY = 0;
        // rowData[10] and [11] give the base and point count of the item path, where each point is
        // an x,y pair.
        short base = this.rowData[10];
        int halfH = this.rowData[11] >> 1;
        if (this.mode2 == 2 && this.lives == 0) {
            // The bar is filled from the end of the path backwards, in proportion to energy/128.
            // In mode 2 with no lives it fills at half rate.
            this.enemyState = (byte) ((this.energy >> 1) * halfH >> 7);
        } else {
            this.enemyState = (byte) (this.energy * halfH >> 7);
        }

        for (this.loopIndex = halfH - 1; this.loopIndex > halfH - 1 - this.enemyState; --this.loopIndex) {
            this.menuX = base + (this.loopIndex << 1);
            this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851985, this.screenGraphics2, this.screenGraphics);
        }

    }

    public void animateTiles() {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;

        // Each of 10 rows reveals its point groups in thirds as animStates goes from 0 to 7.
        // Points with index mod 3 equal to 0 show for states 0 to 3, 1 for states 2 to 5, and 2
        // for states 4 to 7. At 8 the row stops.
        for (int slot = 0; slot < 10; ++slot) {
            short base = this.rowData[slot << 1];
            int count = this.rowData[(slot << 1) + 1] >> 1;
            int state = this.animStates[slot];
            if (state < 8) {
                if (state >= 0 && state < 4) {
                    for (this.loopIndex = 0; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        // The frame cycles over 4 sprites, offset by point index, so neighbouring
                        // points are out of phase.
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.frameCount2 + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state >= 2 && state < 6) {
                    for (this.loopIndex = 1; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.frameCount2 + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state >= 4 && state < 8) {
                    for (this.loopIndex = 2; this.loopIndex < count; this.loopIndex += 3) {
                        this.menuX = base + (this.loopIndex << 1);
                        this.paintSprite(this.playerPos[0] + this.positionTable[this.menuX] - this.cameraX, this.playerPos[1] + this.positionTable[this.menuX + 1] - this.cameraY, 851981 + (this.frameCount2 + this.loopIndex & 3), this.screenGraphics2, this.screenGraphics);
                    }
                }

                if (state < 8) {
                    ++state;
                }

                this.animStates[slot] = (byte) state;
            }
        }

    }

    public void collectVisible() {
        this.spriteCount = 0;
        this.spawnCount = 0;

        for (this.loopIndex = this.firstSprite; this.loopIndex < this.endIndex; ++this.loopIndex) {
            this.screenX = this.objX[this.loopIndex];
            this.lastY = this.objY[this.loopIndex];
            this.screenX += this.codes[this.loopIndex];
            this.lastY += this.spriteDy[this.loopIndex];
            // Only the ±260 px window matters, since it lies inside the ±352 test.
            if (this.screenX < this.cameraX + 352 && this.screenX > this.cameraX - 352 && this.screenX > this.cameraX - 260 && this.screenX < this.cameraX + 260) {
                this.menuX = this.loopIndex << 3;
                // mapTiles uses 8 bytes per object. Byte 3 bit 2 puts the object in activeIdx
                // instead of drawing it. Bit 1 hides it. Otherwise it is drawn and listed in
                // spriteFrames.
                if ((this.mapTiles[this.menuX + 3] & 2) == 0) {
                    if ((this.mapTiles[this.menuX + 3] & 1) == 0) {
                        this.paintSprite(this.screenX - this.cameraX, this.lastY - this.cameraY, this.objImage[this.loopIndex] + this.mapTiles[this.menuX + 0], this.screenGraphics2, this.screenGraphics);
                        this.spriteFrames[this.spawnCount] = (short) this.loopIndex;
                        ++this.spawnCount;
                    }
                } else {
                    this.activeIdx[this.spriteCount] = (short) this.loopIndex;
                    ++this.spriteCount;
                }
            }
        }

    }

}
