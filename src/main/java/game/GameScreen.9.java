package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

    public long startTime;
    public boolean paused;
    public long elapsed;
    public StringBuffer label;
    public int frameCount2;
    public int flags;
    public int mode;
    public byte currentScript;
    public byte kind;
    public byte[] data;
    public byte pairCount;
    public byte[] codes2;
    public StringBuffer[] labels;
    public short[] labelWidths;
    public int loadedSamples = 0;
    public Player[] players;
    public static StringBuffer[] messages;
    public int[] slots;
    public int[] counts;
    public int[] activeKeyMap;
    public RandomSource random;
    public byte[] tileData;
    public byte[] animData;
    public Image buf;
    public Graphics g;
    public StringBuffer textBuffer = null;
    public short[] scriptData;
    public byte keyCode = 0;
    public short bonusScore;
    public short introTimer;
    public byte alpha;
    public byte animMode;
    public int index;
    public short[] codes;
    public byte[] branchData;
    public Image buttonImage;
    public int[] defaultMap;
    public int[] alternateMap;
    public int[] defaultSelection;
    // sheet slot assigned to each sprite set, -1 when not loaded
    public byte[] imageSlot;
    public short[][] offsetX;
    public short[][] offsetY;
    public short[][] frameWidths;
    public short[][] frameHeights;
    public short[][] srcX;
    public short[][] srcY;
    public Image[] images;
    public int loadCounter = 0;
    public byte page;
    // text slot assigned to each page, -1 when not loaded
    public byte[] pageSlot;
    public StringBuffer[][] labelTable;
    public int pageCounter = 0;
    public int[][] tableCache;
    public GameMidlet app;
    public boolean hidden = false;
    public int hideCount = 0;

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
        byte b = imageSlot[slot];
        if(b >= 0)
        {
            images[(int)b] = null;
            srcY[(int)b] = null;
            srcX[(int)b] = null;
            frameHeights[(int)b] = null;
            frameWidths[(int)b] = null;
            offsetY[(int)b] = null;
            offsetX[(int)b] = null;
            imageSlot[slot] = -1;
            System.gc();
        }
    }

    public int acquireSlot(int slot)
    {
        // Slot 0 is the fallback that gets overwritten when every other slot is full, so a set in
        // slot 0 is reloaded rather than reused; a positive slot is returned as is.
        if(imageSlot[slot] > 0)
        {
            return (int)imageSlot[slot];
        }
        // Looks for a free sheet slot among 1 to 18 first and evicts slot 0 only when all of them
        // are taken.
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
        // A sheet slot serves one sprite set at a time, so any other set mapped to it is marked
        // unloaded before the slot is refilled.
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
        // The D0 header holds one 16-bit frame count per sprite set (19 of them), followed by
        // 12-byte frame records; this sums the counts of earlier sets to find this set's first
        // record.
        InputStream in = getClass().getResourceAsStream("D0");
        skipBytes(in, 0);
        int offset = 0;
        for(int j = 0; j < slot; j++)
        {
            offset += readShort(in);
        }
        int count = readShort(in);
        // Skips the rest of the count header, two bytes per remaining set, so the stream sits at
        // the start of the frame records.
        for(int j = 0; j < (19 - slot - 1) * 2; j++)
        {
            readUnsignedByte(in);
        }
        // Each frame record is six shorts (offset, size and anchor in x and y), hence 12 bytes per
        // frame.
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
        // A sprite id packs the sprite set in the high 16 bits and the frame index in the low 16
        // bits, for example 0x00030005 is frame 5 of set 3.
        int i = spriteId >> 16;
        int j = spriteId & 0xffff;
        int slot = imageSlot[i];
        if(slot < 0)
        {
            slot = loadSprite(i, 0);
        }
        // The top bit of the stored width is the mirror flag, so it is masked off to get the pixel
        // width.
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

    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;

    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Temporarily narrows the frame record to the clipped region, draws it, then restores the
     * saved width, height and offsets. The restore must stay after the draw, or later draws of the
     * same frame use the cut size.
     */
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
        // Keeps the mirror bit and subtracts the cut from the 15-bit width only.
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
        // The frame's anchor is subtracted so (x, y) names the anchor point rather than the
        // frame's top-left corner.
        int drawX = x - srcX[slot][j];
        int drawY = y - srcY[slot][j];
        int imageX = drawX;
        int imageY = drawY;
        int imageW = frameWidths[slot][j] & 32767;
        int imageH = frameHeights[slot][j] & 32767;
        // Trims the frame to the right and bottom edges of the clip rectangle set by setClip, then
        // to the left and top edges below; nothing is drawn if the result is empty.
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
                // With a mirrored frame, pixels trimmed from the left on screen come from the
                // right side of the source, so the source x counts back from the frame's right
                // edge.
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
        // Changing the page releases every loaded text table and reloads them, because the table
        // offsets read in loadPage depend on the current page.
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
        // A pageSlot[0] of -2 means the message table is wanted as well, so it is loaded alongside
        // page 0.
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

    public StringBuffer getMessage(int manualId)
    {
        int pageGroupId = manualId >> 16;
        int msg = manualId & 0xffff;
        int pageSlot = this.pageSlot[pageGroupId];
        if(pageSlot < 0)
        {
            pageSlot = loadPage(pageGroupId, 0);
        }
        return labelTable[pageSlot][msg];
    }

    public int acquirePage(int pageId)
    {
        // As with sprites, slot 0 is the eviction fallback, so only a positive slot is reused
        // directly.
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
        // These defaults are used only for the message table (pageId -2), where only the archive
        // id is read from the index.
        short labelOffset = 171;
        int archiveId = 171;
        int glyphCount = 5;
        InputStream in = getClass().getResourceAsStream("D7");
        skipBytes(in, 11576);
        if(pageId != -2)
        {
            readUnsignedByte(in);
            // Each index entry is a count byte followed by five (archive byte, offset short)
            // pairs, one per page; the pair for the current page is kept and the rest are skipped.
            for(int entry = 0; entry <= pageId; entry++)
            {
                int t = readUnsignedByte(in);
                int k;
                for(k = 0; k <= page; k++)
                {
                    archiveId = readUnsignedByte(in);
                    labelOffset = (short)readShort(in);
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
        skipBytes(in, (int)labelOffset);
        labelTable[slot] = new StringBuffer[glyphCount];
        for(int i = 0; i < glyphCount; i++)
        {
            labelTable[slot][i] = new StringBuffer();
            // characters are stored in up to three bytes, 7 bits each, high bit set when more follow
            int b = readUnsignedByte(in);
            // A zero byte ends each string.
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
                        // The third byte supplies bits 14 and up with no continuation flag, so a
                        // character takes at most three bytes.
                        code |= b << 14;
                    }
                }
                labelTable[slot][i].append((char)code);
                b = readUnsignedByte(in);
            }
        }
        closeStream(in);
        // The message table is loaded with pageId -2 and so is never recorded in pageSlot.
        if(pageId >= 0)
        {
            pageSlot[pageId] = (byte)slot;
        }
        return slot;
    }

    public int[] getPixelRuns(int setup)
    {
        // The 29 tables are read once on first use and kept for the screen's lifetime.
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
                    // Each packed entry keeps the low 10 bits as a position and moves the top 6
                    // bits up by 6, so the run length sits in bits 16 and above of the result.
                    int pos = packed & 1023;
                    int len = (packed & 64512) << 6;
                    tableCache[i][j] = len | pos;
                }
            }
            closeStream(in);
        }
        return tableCache[setup];
    }

    public GameScreen(GameMidlet midlet)
    {
        super(false);
        paused = false;
        elapsed = 0L;
        label = null;
        frameCount2 = 0;
        flags = 0;
        mode = 0;
        app = midlet;
    }

    /**
     * Losing visibility pauses play, unloads the script and clears bit 0 of flags; hideCount
     * counts how often this happened.
     */
    public void hideNotify()
    {
        paused = true;
        unloadScript(true);
        flags &= ~1;
        mode = 0;
        hidden = true;
        frameCount2 = 0;
        hideCount++;
    }

    public void showNotify()
    {
        // Returning from a hide resets playback state but leaves hidden set.
        flags &= ~1;
        loadedSamples = 0;
        mode = 0;
        frameCount2 = 0;
        paused = false;
    }

    public void loadResources()
    {
        currentScript = -1;
        // A failure while reading "SB" is ignored, so any field not yet read keeps its previous
        // value.
        try
        {
            InputStream in = getClass().getResourceAsStream("SB");
            kind = (byte)in.read();
            int dataLen = readShort(in);
            data = new byte[dataLen];
            readBytes(in, data, 0, dataLen);
            pairCount = (byte)in.read();
            codes2 = new byte[pairCount];
            readBytes(in, codes2, 0, pairCount);
            // Two width entries are read for each code pair.
            labelWidths = new short[pairCount << 1];
            readShorts(in, labelWidths, 0, pairCount << 1);
            int labelCount = in.read();
            labels = new StringBuffer[labelCount];
            for(int i = 0; i < labelCount; i++)
            {
                labels[i] = new StringBuffer();
                int ch = in.read();
                // Labels are zero-terminated single-byte strings.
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
        initPlayers(2, pairCount);
        slots = new int[16];
        counts = new int[16];
        resetKeys();
        // The clip starts at the full 176 by 208 screen.
        setClip(0, 0, 176, 208);
        imageSlot = new byte[19];
        offsetX = new short[19][];
        offsetY = new short[19][];
        frameWidths = new short[19][];
        frameHeights = new short[19][];
        srcX = new short[19][];
        srcY = new short[19][];
        images = new Image[19];
        // -1 marks a sprite set or page with no slot yet, so the first lookup triggers a load.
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
        random = new RandomSource();
        defaultMap = new int[35];
        alternateMap = new int[35];
        defaultSelection = new int[35];
        InputStream in = getResourceStream("D0");
        // Three 35-entry int tables are read in order: the default key map, the alternate map and
        // the default selection.
        skipBytes(in, 9266);
        readInts(in, defaultMap, 0, 35);
        readInts(in, alternateMap, 0, 35);
        readInts(in, defaultSelection, 0, 35);
        closeStream(in);
        // The default map starts active.
        activeKeyMap = defaultMap;
        slots = new int[16];
        counts = new int[16];
        resetKeys();
        initialize(this);
    }
}
