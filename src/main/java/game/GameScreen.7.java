package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public long frameTime;
    public long lastTime = 0L;
    public StringBuffer textBuffer = null;
    public Graphics screenGraphics2;
    public Graphics screenGraphics;
    public int level = 1;
    public StringBuffer[] labels;
    public int cursor = 0;
    public static int contentWidth;
    public static StringBuffer[] messages;
    public int[] slots;

    // Key input
    public int keyState2;
    public int keyFlags;
    public int lastKey2;
    public int charIndex;
    public int[] activeKeyMap;

    public RandomSource random;
    public int itemCount;
    public byte direction;
    public byte[] actorStates;
    public int bulletCount;
    public int count;
    public byte cooldown;
    public int[] columnX;
    public int index;
    public short[] codes;
    public Image background;
    public int blockSize = 64;
    public int[] defaultSelection;
    public boolean overflow;
    public byte inputMode = 0;
    public byte menuSelection = 0;
    public byte animMode2 = 0;
    public byte mode2 = 0;

    // Layout / display
    public int layoutMode = 1;
    public int[] targetY;
    public int fadeValue;
    public int scrollX;
    public int screenId = 1;
    public int animSpeed = 1;
    public int difficulty2;
    public int dirty = 0;
    public int screenTimer = 0;
    public int drawFlags = 0;
    public int[] frameSequence;
    public int currentFrame = 1;
    public int contentY = 0;
    public int itemIndex2 = 0;

    // Menu item layout
    public int[] itemX;
    public int[] prevX;
    public int[] itemWidths;
    public int[] itemState;
    public int enabledMask = 0;
    public Image[] itemImages;

    // Text entry
    public int caretPos;
    public int prevKeyTick;
    public int lastKey;
    public int[] savedSelection;
    public StringBuffer input;
    public int flagA;
    public int flagB;
    public byte[] recordBuf;
    public char[] playerName;
    public char[] nameBuf;

    // Player stats
    public int score;
    public int dayCount;
    public int timeLimit;
    public int bonus;
    public int frameTicks;
    public int fuel;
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
    public int cameraTargetX;
    public int checksum = 4000;

    // Save state
    public byte soundOn;
    public byte selectedIndex;
    public byte cheatFlag;
    public byte hardMode;
    public byte autoPlay;
    public byte hudPart3;
    public byte hudPart4;
    public byte gridOn;
    public byte hudPart6;
    public byte hudPart7;
    public byte nameLength;
    public byte maxNameLength;
    public byte hasWeapon;
    public byte hasKey;
    public int price;
    public int amountDue;

    /**
     * Drives one step of text entry per call and returns 0 while editing, -1 on cancel (flag 128),
     * 1 on confirm (flag 16), and 128 when nothing changed. The first call, with screenTimer and
     * animMode2 both 0, only sets up the buffer and caret.
     */
    public int editText(char[] chars, int maxLen) {
        Object unused = null;
        if (this.screenTimer == 0 && this.animMode2 == 0) {
            this.caretPos = 0;
            this.prevKeyTick = 0;
            this.input = new StringBuffer().append(chars);
            // Swaps in the default key map and keeps the previous one in savedSelection, so both
            // exit paths below can restore it.
            if (this.activeKeyMap != this.defaultSelection) {
                this.resetKeys();
                this.savedSelection = this.activeKeyMap;
                this.activeKeyMap = this.defaultSelection;
            }

            return 0;
        } else {
            if (this.keyFlags != 0) {
                this.prevKeyTick = this.screenTimer;

                // Digit keys cycle through the characters assigned to that key
                if (this.lastKey2 >= 48 && this.lastKey2 <= 57) {
                    StringBuffer keyChars = this.getMessage(65574 + (this.lastKey2 - 48));
                    // Pressing a different digit than last time commits the pending character and
                    // moves on. When lastKey is 0, nothing is pending and the caret stays where it
                    // is.
                    if (this.lastKey != this.lastKey2) {
                        if (this.lastKey != 0 && this.caretPos < maxLen - 1) {
                            ++this.caretPos;
                        }

                        this.charIndex = 0;
                        this.lastKey = this.lastKey2;
                    }

                    // The modulo keeps charIndex inside the key's character list however high it
                    // has counted, for example index 7 on a 3-character key picks index 1.
                    this.input.setCharAt(this.caretPos, keyChars.charAt(this.charIndex % keyChars.length()));
                    return 0;
                }

                // Clearing lastKey here means the next digit press writes at the caret instead of
                // first advancing it.
                this.lastKey = 0;
                if ((this.keyFlags & '\u0080') != 0) {
                    this.resetKeys();
                    this.activeKeyMap = this.savedSelection;
                    return -1;
                }

                if ((this.keyFlags & 16) != 0) {
                    this.resetKeys();
                    this.activeKeyMap = this.savedSelection;
                    return 1;
                }

                // Flags 1 and 2 move the caret left and right, clamped to 0 and maxLen - 1.
                if (this.caretPos > 0 && (this.keyFlags & 1) != 0) {
                    --this.caretPos;
                }

                if (this.caretPos < maxLen - 1 && (this.keyFlags & 2) != 0) {
                    ++this.caretPos;
                }

                // Up/down step the character under the caret through the alphabet
                if ((this.keyFlags & 12) != 0) {
                    String alphabet = this.getMessage(65573).toString();
                    // A character that is not in the alphabet gives -1, and the increment turns
                    // that into 0. Stepping up then lands on the first letter.
                    int pos = alphabet.indexOf(this.input.charAt(this.caretPos));
                    ++pos;
                    // Only a flag value of exactly 4 steps backward. The +1 and -2 together give a
                    // net -1, for example position 3 goes to 2. Any other combination that
                    // includes bit 4 or 8 steps forward.
                    if (this.keyFlags == 4) {
                        pos -= 2;
                    }

                    // Wraps at both ends, so the last letter steps up to the first and the first
                    // steps down to the last.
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
                this.charIndex = 0;
                ++this.caretPos;
            }

            return 128;
        }
    }

    /**
     * Builds one menu item per call while inputMode is 0 and returns 128 until all total items
     * exist. After that it animates and reads keys. It returns -1 on back, the selected index on
     * confirm, or the index OR 128 while still running.
     */
    public int drawMenu(Graphics graphics, int[] ids, int offset, int total, int style) {
        if (this.inputMode == 0) {
            if (this.screenTimer == 0) {
                // Drops the previous menu's item images before collecting garbage, so their memory
                // can be reclaimed before new images are created.
                for (int slot = 0; slot < 15; ++slot) {
                    this.itemImages[slot] = null;
                }

                this.itemIndex2 = 0;
                this.enabledMask = 0;
                this.overflow = false;
                System.gc();
                this.contentY = 0;
            }

            // itemX holds x,y pairs and itemWidths holds width,height pairs, at index 2 * slot.
            // Each item starts 6 pixels below the previous item's bottom.
            int y = this.contentY;
            if (this.itemIndex2 != 0) {
                y = this.itemX[1 + (this.itemIndex2 - 1 << 1)] + this.itemWidths[1 + (this.itemIndex2 - 1 << 1)] + 6;
            }

            // A negative id leaves the item disabled, because its bit in enabledMask is never set
            // and the cursor skips it.
            if (ids[this.itemIndex2 + offset] >= 0) {
                this.enabledMask |= 1 << this.itemIndex2;
            }

            this.buildItemImage(graphics, ids[this.itemIndex2 + offset], this.itemIndex2, y, style, 166, 176);
            ++this.itemIndex2;
            if (this.itemIndex2 != total) {
                return 128;
            }

            this.inputMode = 1;
            if ((this.drawFlags & 16) != 0) {
                // Clearing bit 0 makes the first item unselectable when flag 16 is set. If the
                // stored selection was 0, it moves to 1.
                this.enabledMask &= -2;
                if (this.itemState[this.screenId] == 0) {
                    this.itemState[this.screenId] = 1;
                }
            }

            // Centre the items vertically when they do not fill the screen
            if ((this.drawFlags & 32) != 0) {
                int bottom = 187;
                if (this.itemX[1 + (this.itemIndex2 - 1 << 1)] + this.itemWidths[1 + (this.itemIndex2 - 1 << 1)] < bottom) {
                    int first = 0;
                    if ((this.drawFlags & 16) != 0) {
                        ++first;
                    }

                    if (style == 4) {
                        ++first;
                    }

                    // Example: if the last item ends at 147, the gap is 40 and every movable item
                    // shifts down by 20, which centres the block above 187. Items skipped by first
                    // keep their position.
                    int gap = bottom - (this.itemX[1 + (this.itemIndex2 - 1 << 1)] + this.itemWidths[1 + (this.itemIndex2 - 1 << 1)]);

                    while (first < this.itemIndex2) {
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

        if (this.animMode2 == 1) {
            if ((this.drawFlags & 64) == 0) {
                this.scrollX = 0;
                // Index of the selected item's y. If the item's bottom passes 187, the list
                // scrolls up just enough to show it.
                int last = (this.currentFrame << 1) + 1;
                if (this.itemX[last] + this.itemWidths[last] > 187) {
                    this.scrollX = 187 - (this.itemX[last] + this.itemWidths[last]);
                }
            }

            int delta = this.fadeValue - this.scrollX;
            if (delta != 0) {
                // fadeValue moves half the remaining distance each frame toward scrollX, for
                // example 40, 20, 10 and so on.
                this.fadeValue -= delta >> 1;
            }
        }

        int value;
        for (value = 0; value < this.itemIndex2; ++value) {
            this.drawItem(value);
        }

        if (this.overflow) {
            value = 1048589;
            int arrowX = 160;
            if (this.itemIndex2 == 1) {
                arrowX = this.itemX[0] + this.itemWidths[0] - 12;
            }

            // Both scroll arrows use the same base sprite id, value + 1 at the top and value at
            // the bottom. With a single item, the arrows sit at that item's right edge instead of
            // x 160.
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

            // Bit 128 tells the caller the menu is still open. The low bits carry the current
            // selection.
            return this.currentFrame | 128;
        } else {
            // In free-scroll mode a fresh press moves 8 pixels and a held key moves 2.
            if ((this.keyFlags & 4) != 0) {
                this.scrollX += 8;
            } else if ((this.keyFlags & 8) != 0) {
                this.scrollX -= 8;
            } else if ((this.keyState2 & 4) != 0) {
                this.scrollX += 2;
            } else if ((this.keyState2 & 8) != 0) {
                this.scrollX -= 2;
            } else {
                if ((this.keyFlags & 128) != 0) {
                    return -1;
                }

                if ((this.keyFlags & 16) != 0) {
                    return 1;
                }
            }

            int last = (this.itemIndex2 - 1 << 1) + 1;
            // Stops the content from scrolling so far that the last item's bottom rises above
            // about 187 minus a 10 pixel margin.
            if (this.scrollX + this.itemX[last] + this.itemWidths[last] + 10 + 5 < 192) {
                this.scrollX = 187 - this.itemX[last] - this.itemWidths[last] - 10;
            }

            // The content never scrolls down past its starting position.
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }

            return 128;
        }
    }

    /**
     * Draws one built item at its animated position and, when it is selected, draws the markers at
     * both of its sides.
     */
    public void drawItem(int slot) {
        int base = slot << 1;
        // With animSpeed 0 the item is drawn only during the first 4 ticks.
        if (this.animSpeed == 0 && this.screenTimer >= 4) {
            return;
        }

        int x = this.itemX[base];
        int y = this.itemX[base + 1];
        if (this.screenId != 24) {
            if (this.animMode2 == 0) {
                // Slides in from targetY to the final y over 10 ticks. At tick 0 it is at targetY
                // and at tick 10 it reaches y. Screen 24 skips this animation.
                y = this.targetY[base + 1] + this.screenTimer * (y - this.targetY[base + 1]) / 10;
            } else if (this.animMode2 == 2) {
                // Slides out by targetY/5 per tick in animMode2 2.
                y += this.screenTimer * this.targetY[base + 1] / 5;
            }
        }

        // The non-selectable first item (flag 16) never animates.
        if ((this.drawFlags & 16) != 0 && base == 0) {
            y = this.itemX[base + 1];
        }

        this.screenGraphics2.drawImage(this.itemImages[slot], x, y + this.fadeValue, 0);
        if (this.animMode2 == 1) {
            // Records whether any item reaches past the 192 pixel bottom while scrolling, which
            // decides whether the scroll arrows are drawn.
            if (y + this.fadeValue + this.itemWidths[base + 1] > 192) {
                this.overflow = true;
            }
        } else {
            this.overflow = false;
        }

        // Selection markers on both sides of the current item
        if (slot == this.currentFrame && (this.drawFlags & 8) == 0) {
            if ((this.animMode2 != 2 || this.prevX[base] < 172) && ((this.drawFlags & 128) == 0 || this.animMode2 != 0)) {
                paintSprite(-(getFrameWidth(this.flagA) >> 1) + this.itemX[base], y + (this.itemImages[slot].getHeight() >> 1) + this.fadeValue, this.flagA, this.screenGraphics2, this.screenGraphics);
            }

            if ((this.animMode2 != 2 || this.prevX[base] + this.itemWidths[base] > 4) && ((this.drawFlags & 128) == 0 || this.animMode2 != 0)) {
                paintSprite(this.itemImages[slot].getWidth() - 1 + (getFrameWidth(this.flagB) >> 1) + this.itemX[base], y + (this.itemImages[slot].getHeight() >> 1) + this.fadeValue, this.flagB, this.screenGraphics2, this.screenGraphics);
            }
        }

        // Keeps the last drawn position, which the marker checks above use on the next frame
        // during slide-out.
        this.prevX[base] = x;
        this.prevX[base + 1] = y;
    }

    /**
     * Renders a framed item image for one slot, stores its x,y and width,height, and returns its
     * height. Some screens and slots use fixed heights and extra content instead of the message
     * text.
     */
    public int buildItemImage(Graphics graphics, int messageId, int slot, int y, int style, int textWidth, int areaWidth) {
        int height = this.drawWrappedText(this.getMessage(messageId), null, 88, 0, 17, 0, 0, 0, 16, textWidth, 0, -1, 0, 0, 0) + 1;
        int textHeight = height;
        boolean custom = false;
        if (this.screenId == 26 && slot == 1) {
            if (this.mode2 == 4) {
                height = 22;
            }

            if (this.mode2 == 5) {
                height = 22;
            }

            if (this.mode2 == 2) {
                height = 21;
            }

            custom = true;
        }

        if (this.screenId == 25 || this.screenId == 7) {
            height += 60;
        }

        if (this.screenId == 20 && slot == 1) {
            if (this.difficulty2 == 32) {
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

        // Centres the label vertically. For example, a height of 30 with a text height of 20 gives
        // (34 - 20) >> 1 = 7.
        int labelY = height + 4 - textHeight >> 1;
        // Rounds the width up to a multiple of 8. For example, a contentWidth of 100 gives 113,
        // which becomes 112. The width is then raised to at least 176 minus two marker widths.
        int width = contentWidth + 6 + 7 >> 3 << 3;
        int base = slot << 1;
        if (width < 176 - (getFrameWidth(this.flagA) << 1)) {
            width = 176 - (getFrameWidth(this.flagA) << 1);
        }

        // Centres the item horizontally in areaWidth. For example, a width of 160 in 176 gives x
        // 8.
        this.itemX[base] = areaWidth - width >> 1;
        this.itemX[base + 1] = y;
        int slotIndex = base >> 1;
        this.itemImages[slotIndex] = Image.createImage(width, height);
        Graphics g = this.itemImages[slotIndex].getGraphics();
        this.setClipRect(0, 0, 176, 208);

        // Frame: tiled background rows, then top and bottom borders
        int row;
        // Tiles the background in 22-pixel rows of 18-pixel columns. The last column is pinned to
        // width - 18, so it may overlap the previous tile.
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
                if (this.mode2 == 4) {
                    // Writes count and bulletCount as a side effect of rendering. Screen 40 later
                    // shows these values.
                    this.count = (this.candidateA >> 2) / 100;
                    this.bulletCount = (this.candidateA >> 1) / 100;
                    paintSprite(18, 4, 851992, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateA, 4, 10, g);
                }

                if (this.mode2 == 5) {
                    this.bulletCount = this.candidateB / 150;
                    this.count = this.bulletCount >> 2;
                    paintSprite(20, 4, 851993, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateB, 4, 10, g);
                }

                if (this.mode2 == 2) {
                    this.bulletCount = this.candidateC / 300;
                    this.count = this.bulletCount >> 2;
                    paintSprite(23, 4, 851994, g, this.screenGraphics);
                    this.drawDigits(width - 70, 6, this.candidateC, 4, 10, g);
                }
            }
        }

        if (this.screenId == 40 && slotIndex == 1) {
            paintSprite(23, 4, 851968, g, this.screenGraphics);
            paintSprite(23, 34, 851969, g, this.screenGraphics);
            this.drawDigits(width - 40, 13, this.bulletCount, 1, 10, g);
            this.drawDigits(width - 40, 43, this.count, 1, 10, g);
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
            if (this.difficulty2 == 32) {
                row += 14;
                paintSprite(left - 16, row, 851995, g, this.screenGraphics);
                row += 14;
                paintSprite(left + 4 + 6, row, 786437, g, this.screenGraphics);
                this.drawDigits(left + 18 + 16, row + 2, this.amountDue, 4, 10, g);
            }

            row += 22;
            g.setColor(9644800);
            g.fillRect(4, row, width - 8, 2);
            row += 14;
            paintSprite(left - 16, row, 851996, g, this.screenGraphics);
            // The grand total is the sum of the three best values plus amountDue. amountDue is
            // drawn as its own line only when difficulty2 is 32, but it is always added.
            this.price = this.bestA + this.bestB + this.bestC + this.amountDue;
            this.drawDigits(left + 18 + 16, row + 2, this.price, 4, 10, g);
        }

        if (!custom) {
            if (this.screenId != 25 && this.screenId != 7) {
                this.drawLabel(messageId, g, slotIndex, labelY, textWidth, 6699525);
            } else {
                this.drawLabel(messageId, g, slotIndex, labelY + 32 - 2, textWidth, 6699525);
            }
        }

        // The slide-in start equals the final position. With layoutMode 1 it starts 192 pixels
        // lower, so the item rises into place.
        this.targetY[slotIndex << 1] = this.itemX[slotIndex << 1];
        this.targetY[(slotIndex << 1) + 1] = this.itemX[(slotIndex << 1) + 1];
        if (this.layoutMode == 1) {
            this.targetY[(slotIndex << 1) + 1] += 192;
        }

        int offset = slotIndex << 1;
        this.itemWidths[offset] = width;
        this.itemWidths[offset + 1] = height;
        this.dirty = 0;
        Object unused = null;
        return height;
    }

    public void drawLabel(int messageId, Graphics graphics, int slot, int y, int textWidth, int color) {
        this.drawWrappedText(this.getMessage(messageId), graphics, this.itemImages[slot].getWidth() >> 1, y + 1, 17, 0, 0, 0, 16, textWidth, 0, color, 1, 0, 14651454);
    }

    public void clearImages() {
        for (int n = 0; n < 15; ++n) {
            this.itemImages[n] = null;
        }

        System.gc();
    }

    /**
     * Defaults for a new game. columnX becomes 1, 2 and 3 times timeLimit, for example 120, 240
     * and 360.
     */
    public void initDefaults() {
        this.playerName = null;
        this.playerName = new char[8];
        this.score = 0;
        this.dayCount = 0;
        this.timeLimit = 120;
        this.bonus = 0;
        this.frameTicks = 0;
        this.fuel = 0;
        this.ammo = 64;
        this.energy = 0;
        this.ammoCount = 2;
        this.bestScore = 1;
        this.bestA = 0;
        this.bestB = 0;
        this.bestC = 0;
        this.candidateA = 0;
        this.candidateB = 0;
        this.candidateC = 0;
        this.cameraTargetX = 0;
        this.soundOn = 0;
        this.selectedIndex = 0;
        this.cheatFlag = 0;
        this.hardMode = 0;
        this.autoPlay = 0;
        this.hudPart3 = 0;
        this.hudPart4 = 0;
        this.gridOn = 0;
        this.hudPart6 = 0;
        this.hudPart7 = 0;
        this.hasKey = 1;
        this.nameLength = 8;
        this.maxNameLength = 8;
        this.hasWeapon = 0;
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
        if (section == 0) {
            // Stored as a single byte, so levels above 127 read back as negative.
            this.recordBuf[5] = (byte)this.level;
            this.recordBuf[6] = this.menuSelection;
            writeIntLE(this.checksum, this.recordBuf, 7);
        } else if (section == 1) {
            int n;
            // Name bytes occupy offsets 11 to 18, which holds 8 characters before the stats start
            // at 19. Each char keeps only its low 8 bits.
            for (n = 0; n < this.nameLength; ++n) {
                this.recordBuf[11 + n] = (byte)this.playerName[n];
            }

            writeIntLE(this.score, this.recordBuf, 19);
            writeIntLE(this.dayCount, this.recordBuf, 23);
            writeIntLE(this.timeLimit, this.recordBuf, 27);
            writeIntLE(this.bonus, this.recordBuf, 31);
            writeIntLE(this.frameTicks, this.recordBuf, 35);
            writeIntLE(this.fuel, this.recordBuf, 39);
            writeIntLE(this.ammo, this.recordBuf, 43);
            writeIntLE(this.energy, this.recordBuf, 47);
            writeIntLE(this.ammoCount, this.recordBuf, 51);
            writeIntLE(this.bestScore, this.recordBuf, 55);
            writeIntLE(this.bestA, this.recordBuf, 59);
            writeIntLE(this.bestB, this.recordBuf, 63);
            writeIntLE(this.bestC, this.recordBuf, 67);
            writeIntLE(this.candidateA, this.recordBuf, 71);
            writeIntLE(this.candidateB, this.recordBuf, 75);
            writeIntLE(this.candidateC, this.recordBuf, 79);
            writeIntLE(this.cameraTargetX, this.recordBuf, 83);
            this.recordBuf[87] = this.soundOn;
            this.recordBuf[88] = this.selectedIndex;
            this.recordBuf[89] = this.cheatFlag;
            this.recordBuf[90] = this.hardMode;
            this.recordBuf[91] = this.autoPlay;
            this.recordBuf[92] = this.hudPart3;
            this.recordBuf[93] = this.hudPart4;
            this.recordBuf[94] = this.gridOn;
            this.recordBuf[95] = this.hudPart6;
            this.recordBuf[96] = this.hudPart7;
            this.recordBuf[97] = this.nameLength;
            this.recordBuf[98] = this.maxNameLength;
            this.recordBuf[99] = this.hasWeapon;
            this.recordBuf[100] = 0;
        } else if (section == 2) {
            this.recordBuf[100] = 1;
        }

        // The length field must be 101, because loadStore rejects any record whose first int is
        // not 101.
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
     * Restores the stats when byte 100 is 0 and otherwise falls back to the defaults. The section
     * argument is not consulted.
     */
    public void unpackState(int section) {
        if (this.recordBuf[100] == 0) {
            this.checksum = readIntLE(this.recordBuf, 19);
            this.score = readIntLE(this.recordBuf, 19);
            this.dayCount = readIntLE(this.recordBuf, 23);
            this.timeLimit = readIntLE(this.recordBuf, 27);
            this.bonus = readIntLE(this.recordBuf, 31);
            this.frameTicks = readIntLE(this.recordBuf, 35);
            this.fuel = readIntLE(this.recordBuf, 39);
            this.ammo = readIntLE(this.recordBuf, 43);
            this.energy = readIntLE(this.recordBuf, 47);
            this.ammoCount = readIntLE(this.recordBuf, 51);
            this.bestScore = readIntLE(this.recordBuf, 55);
            this.bestA = readIntLE(this.recordBuf, 59);
            this.bestB = readIntLE(this.recordBuf, 63);
            this.bestC = readIntLE(this.recordBuf, 67);
            this.candidateA = readIntLE(this.recordBuf, 71);
            this.candidateB = readIntLE(this.recordBuf, 75);
            this.candidateC = readIntLE(this.recordBuf, 79);
            this.cameraTargetX = readIntLE(this.recordBuf, 83);
            this.soundOn = this.recordBuf[87];
            this.selectedIndex = this.recordBuf[88];
            this.cheatFlag = this.recordBuf[89];
            this.hardMode = this.recordBuf[90];
            this.autoPlay = this.recordBuf[91];
            this.hudPart3 = this.recordBuf[92];
            this.hudPart4 = this.recordBuf[93];
            this.gridOn = this.recordBuf[94];
            this.hudPart6 = this.recordBuf[95];
            this.hudPart7 = this.recordBuf[96];
            this.nameLength = this.recordBuf[97];
            this.maxNameLength = this.recordBuf[98];
            this.hasWeapon = this.recordBuf[99];
            this.playerName = null;
            // nameLength comes from the record, so the name array is resized to match it.
            this.playerName = new char[this.nameLength];

            for (int n = 0; n < this.nameLength; ++n) {
                this.playerName[n] = (char)this.recordBuf[11 + n];
            }

            this.columnX[0] = this.timeLimit;
            this.columnX[1] = this.timeLimit + this.timeLimit;
            this.columnX[2] = this.timeLimit + (this.timeLimit << 1);
            // This branch runs only when byte 100 is 0, so hasKey always becomes 0 here.
            this.hasKey = this.recordBuf[100];
        } else {
            this.initDefaults();
        }

    }

    public void loadStore() {
        byte[] data = loadRecord(new StringBuffer().append("S0").toString(), 0);
        // Accepts only a record whose first int is 101. Anything else, including a missing record,
        // resets to level 1 with byte 100 set to 1, so unpackState later chooses the defaults.
        if (data != null && readIntLE(data, 0) == 101) {
            this.level = data[5];
            this.menuSelection = data[6];

            for (int n = 0; n < 101; ++n) {
                this.recordBuf[n] = data[n];
            }

        } else {
            this.level = 1;

            for (int n = 0; n < 101; ++n) {
                this.recordBuf[n] = 0;
            }

            this.recordBuf[100] = 1;
        }
    }

    /**
     * The arrays must exist before loadStore, which writes into recordBuf. Slot arrays hold 15
     * items as x,y or width,height pairs.
     */
    public void initialize(GameScreen screen) {
        this.itemState = new int[47];
        this.itemX = new int[30];
        this.targetY = new int[15];
        this.prevX = new int[30];
        this.itemWidths = new int[30];
        this.itemImages = new Image[15];
        this.playerName = new char[8];
        this.nameBuf = new char[8];
        this.columnX = new int[3];
        this.recordBuf = new byte[101];
        this.frameSequence = new int[48];
        // Reads 48 ints into frameSequence and closes the stream before the stored record is
        // loaded.
        InputStream stream = getResourceStream("D8");
        readInts(stream, this.frameSequence, 0, 48);
        closeStream(stream);
        this.random.setSeed(System.currentTimeMillis());
        this.loadStore();
        this.loadSpriteData();
        this.loadResources2();
    }

    /**
     * Drops the reference before collecting garbage, so the image memory can be freed.
     */
    public void releaseBackground() {
        this.background = null;
        System.gc();
    }

    public void showMessage(int messageId, StringBuffer text, StringBuffer other) {
        this.setText(text, other);
        this.messages[0] = new StringBuffer().append((Object) this.getMessage(messageId));
    }
}
