package game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {
    public long startTime;
    public long frameDelay;
    public boolean paused = false;
    public long timer = 0L;
    public StringBuffer textBuffer = null;
    public StringBuffer textBuffer2 = null;
    public int frameCount = 0;
    public Graphics screenGraphics;
    public Graphics screenGraphics2;
    public int level = 1;
    public byte gameMode;
    public byte[] settings;
    public StringBuffer[] texts;
    public Player[] players;
    public int counter = 0;
    public static Font font;
    public static int contentWidth;
    public static StringBuffer[] messages;
    public static int textOffset;
    public static int imageWidth;
    public static int imageHeight;
    public int keyQueueTail;
    public int keyQueueHead;
    public int heldKeys;
    public int queuedKeys;
    public int[] pressedKeyQueue;
    public int[] releasedKeyQueue;
    public int currentKeys;
    public int previousKeys;
    public int newlyPressedKeys;
    public int lastKeyCode;
    public int lastKeyTime;
    public int keyRepeatCount;
    public int[] keyMap;
    public int cameraX;
    public int cameraY;
    public int bufferCols;
    public int bufferRows;
    public int bufferWidth;
    public int bufferHeight;
    public int mapCols;
    public int mapRows;
    public int mapWidth;
    public int mapHeight;
    public int mapSize;
    public byte[] blockTiles;
    public byte[] mapData;
    public byte[] tileAttributes;
    public int viewX;
    public int viewY;
    public Image tileBuffer;
    public Graphics tileBufferGraphics;
    public Image tileSheet;
    public StringBuffer tileSheetFile = null;
    public StringBuffer mapFile = null;
    public int loadState = 80;
    public int verticalGap;
    public int hitObjectIndex;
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
    public int playerOffsetY;
    public int tilePixelX;
    public int tilePixelY;
    public byte soundId;
    public byte soundRepeat;
    public byte nearbyCount;
    public int status;
    public short[] markerX;
    public int[] markerStates;
    public byte finishStep;
    public byte finished;
    public int finishCounter;
    public byte jumpOffset;
    public int scoreHundreds;
    public int firstObject;
    public int lastObject;
    public int objectIndex;
    public int loopIndex;
    public int objectX;
    public int objectY;
    public int objectBase;
    public int stepCount;
    public byte[] objectData;
    public short[] nearbyObjects;
    public byte[] hitboxes;
    public byte[] collisionResults;
    public short[] objectBaseX;
    public short[] objectBaseY;
    public short[] objectOffsetX;
    public short[] objectOffsetY;
    public int[] objectTypes;
    public int[] playerPosition;
    public byte levelType = 0;
    public int nextState = 1;
    public int state = 1;
    public int energy;
    public int collected;
    public int score;
    public byte eventCount;

    /**
     * Draws word-wrapped text. Words are split on spaces, '@' forces a line break and
     * '&N' is replaced by message N. Returns the y position after the last line.
     */
    public static int drawText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor, int face, int style,
            int size, int lineHeight, int maxWidth, int maxHeight, int color, int flags, int outlineColor, int extra) {
        String text = buffer.toString();
        font = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(font);
        }
        String word = "";
        int height = lineHeight;
        if ((flags & 4) != 0) {
            // The text resumes where the previous paged call stopped. textOffset must stay within
            // the text, or substring throws.
            text = text.substring(textOffset);
        }
        int pos = 0;
        int consumed = 0;
        StringBuffer line = new StringBuffer();
        int length = text.length();
        contentWidth = 0;
        int startY = y;
        if ((flags & 2) != 0) {
            // When measuring, y counts the total height from 0. The recursive call then halves it
            // to centre the block.
            y = 0;
        }
        while (consumed < length) {
            int space = text.indexOf(" ", pos);
            if (space == -1) {
                // With no further space, the last word runs to the final character. The end of the
                // text is treated as one more word boundary.
                space = text.length() - 1;
            }
            word = text.substring(pos, space + 1);
            int breakAt = word.indexOf("@");
            if (breakAt != -1) {
                word = word.substring(0, breakAt);
                // The '@' itself counts as consumed, so the loop still ends even though '@' never
                // reaches a line.
                consumed++;
            } else if (word.indexOf("&") != -1) {
                int messageNumber = 0;
                int end;
                for (end = 1; end < word.length(); end++) {
                    char ch = word.charAt(end);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    // The digits after '&' form a decimal number. For "&12" the result is 1*10+2 =
                    // 12, which selects messages[11].
                    messageNumber = 10 * messageNumber + (ch - 48);
                }
                // Message numbers are 1-based. "&0", or a bare '&' with no digits, gives index -1
                // and throws.
                String replacement = messages[messageNumber - 1].toString();
                // The placeholder is spliced into the text and pos is left unchanged. The next
                // pass therefore reads the inserted message words in place of the "&N" marker.
                text = new StringBuffer().append(text.substring(0, pos)).append(replacement)
                        .append(text.substring(pos + end)).toString();
                // The marker is counted as consumed and the text length grows by the message
                // length. Together these keep the consumed-versus-length test for the last line
                // balanced.
                consumed += end;
                length += replacement.length();
                word = "";
            } else {
                pos += word.length();
            }
            int width = font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    + line.length() * 0;
            // A line is emitted when adding the word would overflow it, when all remaining text is
            // already in the line, or when an '@' forces a break. An overflowing word carries over
            // and starts the next line.
            if (width > maxWidth || consumed + line.length() >= length || breakAt != -1) {
                if (breakAt != -1) {
                    // The part before '@' joins this line only if it fits. pos skips past the '@'
                    // only in that case, so a piece that does not fit is read again on the next
                    // line.
                    if (width < maxWidth) {
                        line.append(word);
                        pos += breakAt + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    // A section sign serves as a non-breaking space. It keeps words together while
                    // wrapping and is drawn as a plain space.
                    String lineText = line.toString().replace('\u00a7', ' ');
                    if (graphics != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = lineText.length() * 0 >> 1;
                        }
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutline(lineText, graphics, x - shift, y, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(lineText, x - shift, y, anchor);
                    }
                    int lineWidth = font.stringWidth(lineText) + lineText.length() * 0;
                    if (lineWidth > contentWidth) {
                        contentWidth = lineWidth;
                    }
                }
                // Emitted characters count toward consumed. This is how the loop reaches length
                // and ends.
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
                height += lineHeight;
                // In paged mode, drawing stops once the next line would pass maxHeight. The rest
                // is kept for the next call through textOffset.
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
                // The offset moves past the lines drawn. It does not include the pending word,
                // which was not drawn, so that word starts the next page.
                textOffset += pos - word.length();
            } else {
                textOffset = 0;
            }
        }
        return y;
    }

    public static Image loadImage(String name) {
        // All images are read from the /KL/ folder of the jar. On success, imageWidth and
        // imageHeight hold the size of the last loaded image.
        String path = new StringBuffer().append("/KL/").append(name).toString();
        try {
            Image image = Image.createImage(path);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            return image;
        } catch (Exception e) {
            // Any load failure returns null, so callers must check for it.
            return null;
        }
    }

    public static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int borderColor,
            int fillColor, Graphics graphics) {
        int innerWidth = width - 4;
        if (graphics != null) {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, width - 1, height - 1);
            // The fill scales to the inner width, which leaves a 2-pixel margin on each side. For
            // example, value 3 of 4 in a 44-wide bar fills 3*40/4 = 30 pixels. A maxValue of 0
            // throws.
            int fillWidth = value * innerWidth / maxValue;
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
        }
    }

    /** Maps a device key code to an index into the key map. */
    public int keyIndex(int keyCode) {
        // Keys 0 to 9 map to indices 0 to 9, '*' to 10 and '#' to 11. Fixed negative codes are
        // checked before getGameAction, so those device codes never fall through to game actions.
        if (keyCode == 48) {
            return 0;
        }
        if (keyCode == 49) {
            return 1;
        }
        if (keyCode == 50) {
            return 2;
        }
        if (keyCode == 51) {
            return 3;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 6;
        }
        if (keyCode == 55) {
            return 7;
        }
        if (keyCode == 56) {
            return 8;
        }
        if (keyCode == 57) {
            return 9;
        }
        if (keyCode == 42) {
            return 10;
        }
        if (keyCode == 35) {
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
        int gameAction = getGameAction(keyCode);
        if (gameAction == 1) {
            return 23;
        }
        if (gameAction == 6) {
            return 24;
        }
        if (gameAction == 2) {
            return 25;
        }
        if (gameAction == 5) {
            return 26;
        }
        if (gameAction == 8) {
            return 27;
        }
        if (gameAction == 9) {
            return 28;
        }
        if (gameAction == 10) {
            return 29;
        }
        if (gameAction == 11) {
            return 30;
        }
        if (gameAction == 12) {
            return 31;
        }
        // Any unmatched key maps to index 34, so keyMap needs at least 35 entries.
        return 34;
    }

    public void keyReleased(int keyCode) {
        releaseKey(keyMap[keyIndex(keyCode)]);
    }

    public void keyPressed(int keyCode) {
        lastKeyTime = frameCount;
        if (lastKeyCode == keyCode) {
            // keyRepeatCount counts consecutive presses of the same key.
            keyRepeatCount++;
        } else {
            keyRepeatCount = 1;
        }
        lastKeyCode = keyCode;
        pressKey(keyMap[keyIndex(keyCode)]);
    }

    public void pressKey(int key) {
        heldKeys |= key;
        // Press and release queues are 16-slot rings that share one head. Bits are ORed in, so
        // events that land in the same slot merge instead of overwriting.
        pressedKeyQueue[keyQueueHead++] |= key;
        keyQueueHead &= 0xf;
    }

    public void releaseKey(int key) {
        // -1 - key equals ~key, so this clears the key's bits.
        heldKeys &= -1 - key;
        releasedKeyQueue[keyQueueHead++] |= key;
        keyQueueHead &= 0xf;
    }

    public void updateKeys() {
        currentKeys = heldKeys;
        // Only bits that are set now and were clear in the previous update count as newly pressed.
        newlyPressedKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    /** Applies one queued key event, so short presses between frames are not lost. */
    public void pollKeyQueue() {
        // The release is applied before the press. A key pressed and released in the same slot
        // therefore stays down for this poll.
        queuedKeys &= -1 - releasedKeyQueue[keyQueueTail];
        queuedKeys |= pressedKeyQueue[keyQueueTail];
        pressedKeyQueue[keyQueueTail] = 0;
        releasedKeyQueue[keyQueueTail] = 0;
        // The tail stops at the head, so an empty queue is polled again without moving.
        if (keyQueueTail != keyQueueHead) {
            keyQueueTail = keyQueueTail + 1 & 0xf;
        }
        currentKeys = queuedKeys;
        newlyPressedKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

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
        newlyPressedKeys = 0;
        previousKeys = 0;
        currentKeys = 0;
        queuedKeys = 0;
        heldKeys = 0;
        keyQueueHead = 0;
        // Setting the tail to 15 one slot behind head 0 makes the first poll read an empty slot
        // before catching up.
        keyQueueTail = 15;
    }

    public void releaseLevel() {
        tileSheetFile = null;
        mapFile = null;
        mapData = null;
        tileBuffer = null;
        tileSheet = null;
        // References are dropped first so that the collector can reclaim the map and images.
        System.gc();
    }

    /** Loads the level in steps; each call performs one step and returns the new load state. */
    public int loadLevel(StringBuffer tileSheetName, StringBuffer mapName, int mapEntry, StringBuffer blockFileName,
            int blockEntry, int extra) {
        if (loadState == 80) {
            // The load steps always run in the order 80, 20, 40, 60, 65. Blocks must load before
            // the map, and the map before the buffer, because drawing needs all three.
            tileSheet = loadImage(tileSheetName.toString());
            loadState = 20;
            return 20;
        }
        if (loadState == 20) {
            InputStream stream = openResource(blockFileName.toString());
            seekEntry(stream, blockEntry);
            byte blockCount = readByte(stream);
            // Each block is 4x4 tile indices, taking 16 bytes. The count byte is signed, so a
            // count above 127 is negative and throws.
            blockTiles = new byte[blockCount * 4 * 4];
            for (int block = 0; block < blockCount; block++) {
                readFully(stream, blockTiles, block * 4 * 4, 16);
            }
            int tileCount = unsigned(readByte(stream));
            // The stored byte is the highest tile index, so the table holds one more entry than
            // that value.
            tileCount++;
            tileAttributes = new byte[tileCount];
            readFully(stream, tileAttributes, 0, tileCount);
            closeStream(stream);
            loadState = 40;
            return 40;
        }
        if (loadState == 40) {
            InputStream stream = openResource(mapName.toString());
            seekEntry(stream, mapEntry);
            // The map size bytes are signed and are read as 1 byte each. Each map cell names one
            // block.
            mapCols = readByte(stream);
            mapRows = readByte(stream);
            mapSize = mapCols * mapRows;
            mapData = new byte[mapSize];
            readFully(stream, mapData, 0, mapSize);
            closeStream(stream);
            // A block is 4 tiles of 16 pixels, so one map cell is 64 pixels wide.
            mapWidth = mapCols * 4 * 16;
            mapHeight = mapRows * 4 * 16;
            cameraX = 0;
            cameraY = 0;
            loadState = 60;
            return 60;
        }
        if (loadState == 60) {
            // The ring buffer is 12x13 tiles, or 192x208 pixels. It is one tile larger than the
            // 176x192 view in each direction, so a newly exposed edge can be drawn before it
            // appears.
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
        // After the buffer step, state 65, the next call resets to 80, so a later load starts
        // over.
        loadState = 80;
        return 80;
    }

    public void centerCamera(int x, int y) {
        // The view is 176x192, so subtracting its half size, 88 and 96, centres the point.
        // Clamping to the map edges is applied last, so maps smaller than the view pin the camera
        // to 0.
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
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > mapWidth - 176) {
            x = mapWidth - 176;
        }
        if (y > mapHeight - 192) {
            y = mapHeight - 192;
        }
        int edgeX;
        // The step is limited to 16 pixels, one tile. This way only one new column and one new row
        // need drawing per call.
        if (cameraX <= x) {
            if (cameraX + 16 < x) {
                x = cameraX + 16;
            }
            // When moving right, the exposed column lies at the right edge of the view. When
            // moving left, it lies at the new left edge. The same holds vertically.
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
        drawColumn(edgeX, cameraY);
        drawRow(cameraX, edgeY, -1);
    }

    public void redrawBuffer() {
        for (int row = 0; row < bufferRows; row++) {
            drawRow(cameraX, cameraY + (row << 4), -1);
        }
    }

    public void drawColumn(int x, int y) {
        if (x < 0) {
            // Negative coordinates are mirrored, and an x past the map is clamped to its last
            // pixel. This keeps block indexes inside mapData.
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        int col = x >> 4;
        // Buffer positions wrap modulo the buffer size. Map tile (col,row) always lands in the
        // same buffer cell, and drawMap undoes the wrap.
        int bufferCol = col % bufferCols;
        int row = y >> 4;
        int bufferRow = row % bufferRows;
        int tileCol = col & 3;
        int tileRow = row & 3;
        int block = (col >> 2) + (row >> 2) * mapCols;
        // A block's 16 tiles start at mapData value * 16, with a row stride of 4. For example,
        // block 3, column 1, row 2 gives 48+1+8 = 57.
        int tile = (mapData[block] << 4) + tileCol + (tileRow << 2);
        // The tile count is capped so the column never reads below the last map row.
        int count = mapHeight - 1 - y >> 4;
        if (count >= bufferRows) {
            count = bufferRows;
        }
        for (int n = 0; n < count; n++) {
            drawTile(bufferCol, bufferRow, blockTiles[tile]);
            bufferRow++;
            if (bufferRow == bufferRows) {
                bufferRow = 0;
            }
            if (++tileRow == 4) {
                block += mapCols;
                tileRow = 0;
                // Crossing into the next block row moves one map row down, a step of mapCols.
                tile = (mapData[block] << 4) + tileCol + (tileRow << 2);
            } else {
                tile += 4;
            }
        }
    }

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
            // A count of -1 fills from x to the map edge, capped at the buffer width.
            tiles = mapWidth - 1 - x >> 4;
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
            if (++tileCol == 4) {
                block++;
                tileCol = 0;
                tile = (mapData[block] << 4) + tileCol + tileRowOffset;
            } else {
                tile++;
            }
        }
    }

    public void drawTile(int col, int row, int tile) {
        if (tile < 0) {
            // Tile bytes are signed. Adding 256 maps them to the unsigned 0 to 255 range.
            tile += 256;
        }
        int x = col << 4;
        int y = row << 4;
        // The tile sheet is 16 tiles wide. Tile n sits at column n&15 and row n>>4.
        int sheetX = (tile & 0xf) << 4;
        // The clip limits drawing to one 16x16 cell, so the whole sheet can be drawn offset behind
        // it.
        tileBufferGraphics.setClip(x, y, 16, 16);
        tileBufferGraphics.drawImage(tileSheet, -sheetX + x, -(tile >> 4 << 4) + y, 0x10 | 4);
    }

    /** Copies the wrapping tile buffer to the screen. */
    public void drawMap() {
        if (textBuffer == null && textBuffer2 == null) {
            screenGraphics.setClip(viewX, viewY, 176, 192);
        } else {
            screenGraphics.setClip(viewX, viewY, 176, 192);
        }
        int offsetX = cameraX % bufferWidth;
        int offsetY = cameraY % bufferHeight;
        // The buffer wraps, so up to four copies are drawn. Each is shifted by a whole buffer
        // width or height to cover the part of the view that crosses the wrap seam.
        screenGraphics.drawImage(tileBuffer, viewX - offsetX, viewY - offsetY, 0x10 | 4);
        if (bufferWidth - offsetX < 176) {
            screenGraphics.drawImage(tileBuffer, viewX - offsetX + bufferWidth, viewY - offsetY, 0x10 | 4);
        }
        if (bufferHeight - offsetY < 192) {
            screenGraphics.drawImage(tileBuffer, viewX - offsetX, viewY - offsetY + bufferHeight, 0x10 | 4);
            if (bufferWidth - offsetX < 176) {
                screenGraphics.drawImage(tileBuffer, viewX - offsetX + bufferWidth, viewY - offsetY + bufferHeight,
                        0x10 | 4);
            }
        }
    }

    /** Returns the attribute bits of the tile at the given map pixel. */
    public byte tileAt(int x, int y) {
        // The intermediate block and tile positions are kept in fields. tilePixelX and tilePixelY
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
        // Only the low 4 bits of a tile's attribute are returned.
        tileValue = tileAttributes[tileValue] & 0xf;
        tilePixelY = (blockRow << 6) + (subRow << 4);
        tilePixelX = (blockCol << 6) + (subCol << 4);
        return (byte) tileValue;
    }

    public void checkCollisions() {
        objectIndex = 0;
        while (objectIndex < nearbyCount) {
            // Objects with flag 2 are skipped unless their type is 589890.
            if ((objectData[(nearbyObjects[objectIndex] << 3) + 3] & 2) == 0
                    || objectTypes[nearbyObjects[objectIndex]] == 589890) {
                if (collisionResults[3] == 0) {
                    // Slot 3 holds the first hit and slot 4 tests one pixel higher against the
                    // other objects. The pass stops once both are set.
                    collisionResults[3] = collide(playerPosition[0] - playerOffsetX,
                            playerPosition[1] - jumpOffset - 4 + playerOffsetY, (byte) playerWidth, (byte) playerHeight,
                            nearbyObjects[objectIndex], objectData[(nearbyObjects[objectIndex] << 3) + 6]);
                    handleCollision(objectIndex, 3);
                    if (collisionResults[3] != 0) {
                        hitObjectIndex = objectIndex;
                        // After a hit, the scan restarts from index 0, because handleCollision may
                        // have cleared slot 3.
                        objectIndex = 0;
                    }
                } else if (collisionResults[4] == 0 && hitObjectIndex != objectIndex) {
                    collisionResults[4] = collide(playerPosition[0] - playerOffsetX,
                            playerPosition[1] - jumpOffset - 4 + playerOffsetY - 1, (byte) playerWidth,
                            (byte) playerHeight, nearbyObjects[objectIndex],
                            objectData[(nearbyObjects[objectIndex] << 3) + 6]);
                }
                if (collisionResults[3] != 0 && collisionResults[4] != 0) {
                    return;
                }
            }
            objectIndex++;
        }
    }

    /** Tests the player box against an object's hitbox and returns the collision kind, 0 for none. */
    public byte collide(int x, int y, byte width, byte height, short object, byte hitbox) {
        objectDataIndex = object << 3;
        objectX = objectBaseX[object] + objectOffsetX[object];
        objectY = objectBaseY[object] + objectOffsetY[object];
        // In level type 4, any object below the player counts as hit, with kind 21, whatever the
        // hitbox.
        if (levelType == 4 && objectY > playerPosition[1]) {
            return 21;
        }
        if (levelType == 2) {
            y -= 16;
            objectY -= 16;
        }
        // Each hitbox takes 4 bytes: x offset, y offset, width and height.
        objectX += hitboxes[(hitbox << 2) + 0];
        objectY += hitboxes[(hitbox << 2) + 1];
        verticalGap = y - height - objectY;
        if ((objectData[objectDataIndex + 3] & 0x40) != 0 || (objectData[objectDataIndex + 3] & 8) != 0
                || objectTypes[object] == 589890) {
            byte hitboxWidth = hitboxes[(hitbox << 2) + 2];
            byte hitboxHeight = hitboxes[(hitbox << 2) + 3];
            // The test is a horizontal overlap: the player's left edge inside the box, its right
            // edge inside, or the player spanning the box.
            if (x >= objectX && x <= objectX + hitboxWidth || x + width >= objectX && x + width <= objectX + hitboxWidth
                    || x < objectX && x + width >= objectX + hitboxWidth) {
                if ((objectData[objectDataIndex + 3] & 8) != 0) {
                    // With flag 8, the vertical test uses a 20-pixel band measured from the
                    // player's top.
                    int top = y - (height - 20);
                    if ((objectY <= top && objectY > top - 20
                            || objectY + hitboxHeight < top && objectY + hitboxHeight > top - 20
                            || objectY + hitboxHeight > top && objectY < top - 20)
                            && (objectData[objectDataIndex + 3] & 8) != 0) {
                        return 15;
                    }
                } else if (objectY <= y && objectY > y - height
                        || objectY + hitboxHeight < y && objectY + hitboxHeight > y - height
                        || objectY + hitboxHeight > y && objectY < y - height) {
                    if (objectTypes[object] == 589890) {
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
        objectIndex = firstObject;
        while (objectIndex < lastObject) {
            objectX = objectBaseX[objectIndex] + objectOffsetX[objectIndex];
            objectY = objectBaseY[objectIndex] + objectOffsetY[objectIndex];
            if (objectY > playerPosition[1] - 144 && objectY < playerPosition[1] + 144) {
                objectBase = objectIndex << 3;
                if ((objectData[objectBase + 3] & 1) == 0 && (objectData[objectBase + 3] & 4) == 0) {
                    if (levelType == 4) {
                        if ((objectData[objectBase + 3] & 2) == 0) {
                            nearbyObjects[nearbyCount] = (short) objectIndex;
                            nearbyCount++;
                        }
                    } else if (objectX > playerPosition[0] - 128 && objectX < playerPosition[0] + 32
                            && ((objectData[objectBase + 3] & 2) == 0 || objectTypes[objectIndex] == 589890)) {
                        nearbyObjects[nearbyCount] = (short) objectIndex;
                        nearbyCount++;
                    }
                }
            }
            objectIndex++;
        }
    }

    public void handleCollision(int nearbyIndex, int slot) {
        // The type is read through the objectIndex field, not through nearbyIndex. Both point to
        // the same object only when the caller passes objectIndex.
        objectType = objectTypes[nearbyObjects[objectIndex]];
        objectBase = nearbyObjects[nearbyIndex] << 3;
        if (collisionResults[slot] == 14) {
            if (objectType == 524303) {
                if (levelType == 5) {
                    markerStates[0] = 1;
                    markerStates[1] = 0;
                } else {
                    collected += 16;
                    // Collected is capped at 128, which is eight pickups of 16. Score grows only
                    // while below the cap.
                    if (collected >= 128) {
                        collected = 128;
                    } else {
                        score += 10;
                    }
                    soundId = 26;
                    soundRepeat = -1;
                    scoreHundreds = score / 100;
                }
            }
            if (objectType == 524305) {
                soundId = 34;
                if (collected > 0) {
                    if (collected >= 128) {
                        score += 100;
                    } else {
                        // Delivery scores 10 per pickup. At the 128 cap it gives a flat 100,
                        // greater than the 80 that 8 pickups would give.
                        score += (collected >> 4) * 10;
                    }
                    collected = 0;
                    scoreHundreds = score / 100;
                }
                soundRepeat = -1;
            }
            objectData[objectBase + 5] = 0;
            // Flag 1 marks the object consumed, so collectNearbyObjects skips it from then on.
            objectData[objectBase + 3] |= 1;
            objectTypes[nearbyObjects[objectIndex]] = 0;
            collisionResults[slot] = 0;
        } else if (collisionResults[slot] == 15) {
            soundId = 27;
            soundRepeat = -1;
            objectData[objectBase + 5] = 0;
            objectData[objectBase + 3] |= 1;
            collisionResults[slot] = 0;
            objectTypes[nearbyObjects[objectIndex]] = 0;
            // Each hit costs 32 energy with a floor of 0. Reaching 0 switches both states to 26.
            if (energy - 32 > 0) {
                energy -= 32;
            } else {
                energy = 0;
            }
            if (energy == 0) {
                eventCount++;
                state = 26;
                nextState = 26;
                startTransition(6, 0, level, 1);
            }
        } else {
            if (collisionResults[slot] == 21) {
                objectData[objectBase + 5] = 0;
                objectData[objectBase + 3] |= 1;
                collisionResults[slot] = 0;
                objectTypes[nearbyObjects[objectIndex]] = 0;
                loopIndex = 0;
                while (loopIndex < 3) {
                    // Markers are matched by their base x. Each marker owns a pair of entries in
                    // markerStates.
                    if (objectBaseX[nearbyObjects[objectIndex]] == markerX[loopIndex]) {
                        markerStates[(loopIndex << 1) + 0] = 1;
                        markerStates[(loopIndex << 1) + 1] = 0;
                    }
                    loopIndex++;
                }
                return;
            }
            // The finished check stops the finish sequence from restarting on repeated contact.
            if (collisionResults[slot] == 22 && finished == 0) {
                soundId = 38;
                soundRepeat = -1;
                finishStep = 0;
                finishCounter = 0;
                finished = 1;
                collisionResults[slot] = 0;
                eventCount++;
            }
        }
    }
}
