/*
 * Loads and draws a tile-based scene from packed resources using MIDP graphics. initResource reads
 * the index in /in.bin once; loadScene then reads one scene's tile layers, objects, attribute
 * masks and effect script, and flags the images that scene uses. Images are decoded from numbered
 * .bin files only when loadImage() runs over the flagged indices, so callers first flag images
 * (loadScene, loadAct, loadImage(int) or loadImage(boolean[])), optionally drop unflagged ones
 * with clearImage, and then call loadImage(). An image ID holds the image index shifted left by
 * three and a drawRegion transform in its low three bits. All drawing is offset by the shared
 * camera windowX and windowY; paintEffect plays an effect script that moves that camera and its
 * acts between keyframes and pages dialogue text.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Scene {

    private Scene() {
    }

    /**
     * Pixel size of one map tile, read by initResource; used to turn tile coordinates into pixel
     * coordinates.
     */
    static int mapTileWidth,
            mapTileHeight;
    /**
     * Palettes indexed by colour-table number; each one maps a pixel byte (0..255) to an ARGB int
     * for createRGBImage.
     */
    private static int colorTables[][];
    /**
     * Per image index, the character that names its resource file: a byte holding '3' opens
     * /3.bin.
     */
    private static byte imageFile[];
    private static boolean imageHaveAlpha[];
    /**
     * Byte offset of each image's data inside its file; imageLen, imageWidth and imageHeight
     * follow the same index.
     */
    private static int imagePos[];
    private static short imageLen[],
            imageWidth[],
            imageHeight[];
    /**
     * Palette number per image; a negative value means the bytes are encoded image data rather
     * than palette indices.
     */
    private static byte imageColorTable[];
    /**
     * Eight slots per image index, but only slot index << 3 is filled, so an image ID masked with
     * ~7 reaches the image whatever its transform bits.
     */
    protected static Image allImage[];
    /**
     * Offsets of each scene record and each map record in /in.bin, counted from mapPosSkip.
     */
    private static int scenePos[],
            mapPos[];
    /**
     * The first two entries per scene are a start offset and a count; the entries they point to
     * are image indices the scene needs.
     */
    private static short sceneUseImageID[];
    /**
     * actFrameID[2 * act] is the start of the act's frame list and actFrameID[2 * act + 1] its
     * frame count; frameBrickID does the same from frame ID to bricks, and brickImageID holds each
     * brick's image ID with transform bits.
     */
    private static short actFrameID[],
            frameBrickID[],
            brickImageID[];
    /**
     * Signed pixel offset of each brick from the act's origin; the mirrored drawing path negates
     * the x offset.
     */
    private static byte brickImageX[],
            brickImageY[];
    /**
     * Byte offset in /in.bin where scene and map records begin; loadScene skips to it plus
     * scenePos.
     */
    private static int mapPosSkip;
    /**
     * Decodes every flagged image that is not already in memory, reading each image's bytes from
     * its file with one forward-only stream per run of images that share a file.
     */
    static final void loadImage() {
        InputStream ins = null;
        DataInputStream dis = null;
        int curPos = -1;
        int preStart = -1;
        byte preData[] = null;
        char iFile = '0';
        try {
            for (int i = 0; i < imageNeedLoad.length; i++) {
                // The flag is cleared before anything is loaded, so a flagged image that is
                // already present is simply unflagged.
                final boolean tb = imageNeedLoad[i];
                imageNeedLoad[i] = false;
                if (tb) {
                    if (allImage[i << 3] != null) {
                        continue;
                    }
                    final char ifi = ((char) imageFile[i]);
                    // When the file character differs from the previous image's, the stream is
                    // reopened at byte 0 and the read cache is reset.
                    if (ifi != iFile) {
                        if (ins != null) {
                            ins.close();
                            ins = null;
                            dis = null;
                        }
                        curPos = 0;
                        preData = null;
                        preStart = -1;
                        iFile = ifi;
                        ins = "".getClass().getResourceAsStream(
                                "/" + iFile + ".bin");
                        dis = new DataInputStream(ins);
                    }
                    // Two consecutive image entries with the same offset reuse the bytes already
                    // read, for example one pixel block drawn with two palettes.
                    if (preStart != imagePos[i]) {
                        // The stream only moves forward, so images of one file must come in
                        // ascending imagePos order; skipBytes with a negative count does not go
                        // back.
                        dis.skipBytes(imagePos[i] - curPos);
                        preData = null;
                        int len = imageLen[i];
                        preData = new byte[len];
                        dis.readFully(preData);
                        preStart = imagePos[i];
                        curPos = preStart + len;
                    }
                    int len = preData.length;
                    final int ic = imageColorTable[i];
                    // Paletted image: each byte becomes one ARGB pixel, so the data length must
                    // equal width times height for createRGBImage.
                    if (ic >= 0 && colorTables[ic].length > 0) {
                        final int colorTable[] = colorTables[ic];
                        int r[] = new int[len];
                        for (int m = 0; m < len; m++) {
                            r[m] = colorTable[(preData[m] & 0xff)];
                        }
                        allImage[i << 3] = Image.createRGBImage(r, imageWidth[i],
                                imageHeight[i], imageHaveAlpha[i]);
                    } else {
                        // Without a palette the bytes are passed to createImage as an encoded
                        // image, such as PNG.
                        allImage[i << 3] = Image.createImage(preData, 0,
                                preData.length);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure ends the loop; images after the failing one keep their flags set for a
            // later call.
            ex.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Frees every image whose flag is not set. It must run after the flags are set and before
     * loadImage(), because loadImage() clears every flag.
     */
    static final void clearImage() {
        final int len = allImage.length;
        int in = 0;
        for (int i = 0; i < len; i += 8, in++) {
            if (!imageNeedLoad[in]) {
                allImage[i] = null;
            }
        }
    }
    /**
     * Per image index, whether the next loadImage() should have the image in memory.
     */
    private static boolean imageNeedLoad[];

    /**
     * Reads the resource index in /in.bin once; a second call returns at once because of inited.
     */
    static final void initResource() {
        if (inited) {
            return;
        }
        inited = true;

        final InputStream ins = "".getClass().getResourceAsStream("/in.bin");
        final DataInputStream dis = new DataInputStream(ins);
        try {
            int n;
            int i;
            // The leading int of the file is read and discarded.
            dis.readInt();
            mapTileWidth = dis.readUnsignedByte();
            mapTileHeight = dis.readUnsignedByte();

            n = dis.readUnsignedByte();
            int colorTableList[][] = new int[n][];
            for (i = 0; i < n; i++) {
                int colorCount = dis.readInt();
                int colorTable[] = new int[colorCount];
                for (int m = 0; m < colorCount; m++) {
                    colorTable[m] = dis.readInt();
                }
                colorTableList[i] = colorTable;
            }
            colorTables = colorTableList;
            n = dis.readShort();
            imageNeedLoad = new boolean[n];
            allImage = new Image[(n << 3)];
            imageFile = new byte[n];
            imagePos = new int[n];
            imageLen = new short[n];
            imageWidth = new short[n];
            imageHeight = new short[n];
            imageColorTable = new byte[n];
            imageHaveAlpha = new boolean[n];
            for (i = 0; i < n; i++) {
                imageFile[i] = dis.readByte();
                // Offsets are read as unsigned shorts, so image data can start anywhere in the
                // first 65535 bytes of its file.
                imagePos[i] = dis.readUnsignedShort();
                imageLen[i] = dis.readShort();
                imageWidth[i] = dis.readShort();
                imageHeight[i] = dis.readShort();
                imageColorTable[i] = dis.readByte();
                imageHaveAlpha[i] = dis.readBoolean();
            }

            // For every image ID, the ID of the same image with the horizontally mirrored
            // transform. For ID 21 (image 2, transform 5) this is 16 + FLIP_MAP[5] = 23.
            actImageFlip = new short[(n << 3)];
            i = (n << 3);
            while (--i >= 0) {
                actImageFlip[i] = (short) ((i & 0xffffff8)
                        + FLIP_MAP[(i & 7)]);
            }
            n = dis.readUnsignedByte();
            scenePos = new int[n];
            for (i = 0; i < n; i++) {
                scenePos[i] = dis.readInt();
            }
            n = dis.readUnsignedByte();
            mapPos = new int[n];
            for (i = 0; i < n; i++) {
                mapPos[i] = dis.readInt();
            }

            n = dis.readShort();
            actFrameID = new short[n];
            for (i = 0; i < n; i++) {
                actFrameID[i] = dis.readShort();
            }

            n = dis.readShort();
            frameBrickID = new short[n];
            for (i = 0; i < n; i++) {
                frameBrickID[i] = dis.readShort();
            }

            n = dis.readShort();
            brickImageID = new short[n];
            brickImageX = new byte[n];
            brickImageY = new byte[n];
            for (i = 0; i < n; i++) {
                brickImageID[i] = dis.readShort();
                brickImageX[i] = dis.readByte();
                brickImageY[i] = dis.readByte();
            }

            n = dis.readShort();
            sceneUseImageID = new short[n];
            for (i = 0; i < n; i++) {
                sceneUseImageID[i] = dis.readShort();
            }

            // Read last, so scene and map offsets count from this base, not from the start of the
            // file.
            mapPosSkip = dis.readInt();
            // Empties the item pool so no item survives a reload.
            clearItem();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            try {
                ins.close();
            } catch (Throwable ex1) {
                ex1.printStackTrace();
            }
        }
    }
    /**
     * Fixed pool of 20 animated items; item_acts holds -1 for a free slot.
     */
    private final static int ITEM_NUM = 20;
    private final static short item_acts[] = new short[(ITEM_NUM)];
    private final static byte item_flips[] = new byte[(ITEM_NUM)];
    private final static short item_x[] = new short[(ITEM_NUM)];
    private final static short item_y[] = new short[(ITEM_NUM)];
    private final static byte item_frame[] = new byte[(ITEM_NUM)];

    /**
     * Takes the first free slot, starts its animation at frame 0 and returns the slot index, or -1
     * when all 20 slots are in use.
     */
    static final int initItem(final short iAct, final short x, final short y,
            final byte flip) {
        for (int i = 0; i < (ITEM_NUM); i++) {
            if (item_acts[i] < 0) {
                item_acts[i] = iAct;
                item_frame[i] = 0;
                item_flips[i] = flip;
                item_x[i] = x;
                item_y[i] = y;
                return i;
            }
        }
        return -1;
    }

    static final void clearItem() {
        final int n = item_acts.length;
        for (int i = 0; i < n; i++) {
            item_acts[i] = -1;
        }
    }

    /**
     * Marks the slot free; the index must be one that initItem returned.
     */
    static final void delItem(final int item) {
        item_acts[item] = -1;
    }

    static final void moveItem(final int item, final short newx,
            final short newy) {
        item_x[item] = newx;
        item_y[item] = newy;
    }

    /**
     * Switching act restarts the animation at frame 0, because the old frame number may not exist
     * in the new act.
     */
    static final void setItemAct(final int item, final short iAct,
            final byte flip) {
        item_flips[item] = flip;
        item_acts[item] = iAct;
        item_frame[item] = 0;
    }

    /**
     * Draws the item's current frame and stores the next frame number that paintAct returns, so
     * each call moves the animation on by one.
     */
    static final int paintItem(final Graphics g, final int item) {
        item_frame[item] = (byte) paintAct(g, item_acts[item],
                item_flips[item], item_frame[item], item_x[item], item_y[item]);
        return item_frame[item];
    }

    /**
     * Reads one scene and the map it uses from /in.bin into the public layer, object and mask
     * arrays, then flags the scene's images for loading.
     */
    static final void loadScene(int iScene) {
        final InputStream ins = "".getClass().getResourceAsStream("/in.bin");
        final DataInputStream dis = new DataInputStream(ins);
        try {
            dis.skipBytes(mapPosSkip + scenePos[iScene]);
            int iMap = dis.readUnsignedByte();
            int n;

            mapWidth = dis.readUnsignedByte();
            mapHeight = dis.readUnsignedByte();

            // allBO counts all background objects; the sceneBO objects that belong to the scene
            // are read here into the tail of the arrays, and the map's own objects are read later
            // into the front.
            int allBO = dis.readShort();
            int sceneBO = dis.readShort();
            bgObjID = new short[allBO];
            bgObjX = new short[allBO];
            bgObjY = new short[allBO];
            int nMapBo = allBO - sceneBO;
            int tileW = mapTileWidth;
            int tileH = mapTileHeight;
            for (int i = nMapBo; i < allBO; i++) {
                bgObjID[i] = dis.readShort();
                // Positions are stored as tile numbers 0..255 and turned into pixels here, so with
                // 16-pixel tiles a stored 5 becomes 80.
                bgObjX[i] = (short) ((dis.readByte() & 0xff) * tileW);
                bgObjY[i] = (short) ((dis.readByte() & 0xff) * tileH);
            }

            int allFO = dis.readShort();
            int sceneFO = dis.readShort();
            frObjID = new short[allFO];
            frObjX = new short[allFO];
            frObjY = new short[allFO];
            int nMapFo = allFO - sceneFO;
            for (int i = nMapFo; i < allFO; i++) {
                frObjID[i] = dis.readShort();
                frObjX[i] = (short) ((dis.readByte() & 0xff) * tileW);
                frObjY[i] = (short) ((dis.readByte() & 0xff) * tileH);
            }

            // Each mask layer starts as 0xff in every cell, and runs of (id, start cell, length)
            // overwrite it: id 2, start 10, length 3 sets cells 10, 11 and 12.
            n = dis.readUnsignedByte();
            attrMask = new byte[n][];
            int len = mapWidth * mapHeight;
            for (int i = 0; i < n; i++) {
                int nb = dis.readUnsignedShort();
                byte mask[] = new byte[len];
                for (int m = 0; m < len; m++) {
                    mask[m] = (byte) 0xff;
                }
                while (--nb >= 0) {
                    byte id = dis.readByte();
                    int pos = dis.readUnsignedShort();
                    int end = dis.readUnsignedByte() + pos;
                    for (; pos < end; pos++) {
                        mask[pos] = id;
                    }
                }
                attrMask[i] = mask;
            }

            // The effect script block is kept raw; initEffect later decodes one effect from it.
            int efDataLen = dis.readShort();
            effectData = new byte[efDataLen];
            dis.readFully(effectData);

            int sceneDataLen = dis.readShort();
            // Reaches the map record at mapPosSkip + mapPos[iMap] only if sceneDataLen equals the
            // bytes read since the scene record began.
            dis.skipBytes(mapPos[iMap] - scenePos[iScene] - sceneDataLen);

            n = dis.readUnsignedByte();

            bgTileID = new short[n][];
            for (int i = 0; i < n; i++) {
                bgTileID[i] = loadLayer(dis, len);
            }
            n = dis.readUnsignedByte();

            frTileID = new short[n][];
            for (int i = 0; i < n; i++) {
                frTileID[i] = loadLayer(dis, len);
            }

            // The map's shared objects fill indices 0 to nMapBo - 1, ahead of the scene objects
            // already stored.
            for (int i = 0; i < nMapBo; i++) {
                bgObjID[i] = dis.readShort();
                bgObjX[i] = (short) ((dis.readByte() & 0xff) * tileW);
                bgObjY[i] = (short) ((dis.readByte() & 0xff) * tileH);
            }
            for (int i = 0; i < nMapFo; i++) {
                frObjID[i] = dis.readShort();
                frObjX[i] = (short) ((dis.readByte() & 0xff) * tileW);
                frObjY[i] = (short) ((dis.readByte() & 0xff) * tileH);
            }
            // Negative IDs refer to acts, whose drawing point is moved half a tile right and one
            // full tile down from the cell corner.
            int halfTileW = (tileW / 2);
            for (int i = 0; i < bgObjID.length; i++) {
                if (bgObjID[i] < 0) {
                    bgObjX[i] += halfTileW;
                    bgObjY[i] += tileH;
                }
            }
            for (int i = 0; i < frObjID.length; i++) {
                if (frObjID[i] < 0) {
                    frObjX[i] += halfTileW;
                    frObjY[i] += tileH;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            try {
                ins.close();
            } catch (Throwable ex1) {
                ex1.printStackTrace();
            }
        }
        // Scene number times two indexes its (start, count) pair in sceneUseImageID.
        iScene <<= 1;
        int pos = sceneUseImageID[iScene];
        int end = sceneUseImageID[iScene + 1] + pos;
        for (; pos < end; pos++) {
            imageNeedLoad[sceneUseImageID[pos]] = true;
        }
    }

    /**
     * Reads one tile layer of len cells. A leading count of 0xffff means every cell follows in
     * order; any other count gives that many (tile ID, cell index) pairs and leaves all other
     * cells at -1, which paintTile skips.
     */
    private static final short[] loadLayer(final DataInputStream dis, int len)
            throws IOException {
        final short layer[] = new short[len];
        final int count = dis.readShort() & 0xffff;
        if (count == 0xffff) {
            for (int m = 0; m < len; m++) {
                layer[m] = dis.readShort();
            }
        } else {
            int m = len;
            while (--m >= 0) {
                layer[m] = -1;
            }
            for (m = 0; m < count; m++) {
                short id = dis.readShort();
                int pos = dis.readShort();
                layer[pos] = id;
            }
        }
        return layer;
    }

    /**
     * Flags every image used by any brick of any frame of the act. The loop bound is fixed before
     * i is reused for the frame ID.
     */
    static final void loadAct(int i) {
        i <<= 1;
        int pos = actFrameID[i];
        int end = actFrameID[i + 1] + pos;
        for (; pos < end; pos++) {

            i = actFrameID[pos] << 1;
            int p = frameBrickID[i];
            int e = p + frameBrickID[i + 1];
            for (; p < e; p++) {
                // Shifting the image ID right by three drops the transform bits and leaves the
                // image index.
                imageNeedLoad[(brickImageID[p] >> 3)] = true;
            }
        }
    }

    /**
     * Flags the image that the given image ID refers to.
     */
    static final void loadImage(final int i) {
        imageNeedLoad[(i >> 3)] = true;
    }

    /**
     * Draws one image ID at screen coordinates; a nonzero transform goes through drawRegion over
     * the whole image.
     */
    static final void drawImage(final Graphics g, final int imgID,
            final int x, final int y, final int anchor) {
        final Image img = allImage[imgID & ~7];
        final int tileFlip = imgID & 7;
        if (tileFlip == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tileFlip,
                    x, y, anchor);
        }
    }
    /** Horizontally mirrored counterpart of each of the eight image transforms. */
    private static final int FLIP_MAP[] = {2, 3, 0, 1, 6, 7, 4, 5};
    private static short actImageFlip[];

    /**
     * Draws one frame of an act at a world position and returns the next frame number, wrapping to
     * 0 after the last: with 4 frames, frame 3 returns 0.
     */
    static final int paintAct(final Graphics g, final int iAct, final int flip,
            int iFrame, int x, int y) {
        final int tiframe = iFrame;
        x -= windowX;
        y -= windowY;
        final int _iAct = iAct << 1;
        final int nFrame = actFrameID[(_iAct + 1)];

        // Acts more than 60 pixels outside the window are not drawn, but their frame still
        // advances.
        if (x < -60 || y < -60 || x > windowW + 60 || y > windowH + 60) {
            return (iFrame + 1) >= nFrame ? 0 : iFrame + 1;
        }

        int pos = actFrameID[_iAct];
        // The act's frame list starts at actFrameID[2 * act]; the frame ID found there, times two,
        // indexes its brick range.
        iFrame = actFrameID[(pos + iFrame)] << 1;
        int p = frameBrickID[iFrame];
        int e = p + frameBrickID[iFrame + 1];

        if (flip == 0) {
            for (; p < e; p++) {
                Image img = allImage[(brickImageID[p] & ~7)];
                int tileFlip = brickImageID[p] & 7;
                if (tileFlip == 0) {
                    g.drawImage(img, x + brickImageX[p], y + brickImageY[p],
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            tileFlip, x + brickImageX[p], y + brickImageY[p],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Mirroring uses the flipped image ID, negates the x offset and anchors at the right
            // edge, so each brick reflects around the act's origin.
            for (; p < e; p++) {
                int id = actImageFlip[brickImageID[p]];
                Image img = allImage[(id & ~7)];
                int tileFlip = id & 7;
                if (tileFlip == 0) {
                    g.drawImage(img, x - brickImageX[p], y + brickImageY[p],
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            tileFlip, x - brickImageX[p], y + brickImageY[p],
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        return ((tiframe + 1) >= nFrame ? 0 : tiframe + 1);
    }

    /**
     * Chooses the frame from GCanvas.loop modulo the act's frame count, so acts drawn this way
     * need no stored frame.
     */
    static final void paintAct(final Graphics g, final int iAct, final int flip,
            int x, int y) {
        final int nFrame = actFrameID[((iAct << 1) + 1)];
        paintAct(g, iAct, flip, GCanvas.loop % nFrame, x, y);
    }

    /**
     * Draws each layer's tiles that overlap the window. With windowX 100 and 16-pixel tiles,
     * columns 6 to 17 are drawn, since (100 + 176 - 1) / 16 + 1 = 18 is the end bound, clamped to
     * mapWidth.
     */
    private final static void paintTile(final short tileID[][],
            final Graphics g) {
        int itx = windowX / mapTileWidth, ity = windowY / mapTileHeight;
        int iendx = (windowX + windowW - 1) / mapTileWidth + 1;
        if (iendx > mapWidth) {
            iendx = mapWidth;
        }
        if (iendx < 0) {
            iendx = 0;
        }
        int iendy = (windowY + windowH - 1) / mapTileHeight + 1;
        if (iendy > mapHeight) {
            iendy = mapHeight;
        }
        if (iendy < 0) {
            iendy = 0;
        }
        if (itx < 0) {
            itx = 0;
        }
        if (ity < 0) {
            ity = 0;
        }
        int x, y, tn, tileFlip;
        final int tileW = mapTileWidth, tileH = mapTileHeight;
        Image img;
        // Layers are drawn in array order, so later layers cover earlier ones.
        for (int i = 0; i < tileID.length; i++) {
            final short tiles[] = tileID[i];
            for (y = ity; y < iendy; y++) {
                final int yw = y * mapWidth, yt = y * tileH;
                for (x = itx; x < iendx; x++) {
                    // A negative cell is empty and draws nothing.
                    if ((tn = tiles[yw + x]) < 0) {
                        continue;
                    }
                    img = allImage[tn & ~7];
                    tileFlip = tn & 7;
                    if (tileFlip == 0) {
                        g.drawImage(img, x * tileW - windowX, yt - windowY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(img, 0, 0, img.getWidth(),
                                img.getHeight(), tileFlip, x * tileW - windowX,
                                yt - windowY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Background tile layers first, then background objects over them.
     */
    static final void paintBG(final Graphics g) {
        paintTile(bgTileID, g);
        paintObjs(g, bgObjID, bgObjX, bgObjY);
    }

    /**
     * Foreground layers and objects, drawn after acts so they cover them.
     */
    static final void paintFR(final Graphics g) {
        paintTile(frTileID, g);
        paintObjs(g, frObjID, frObjX, frObjY);
    }

    /**
     * A non-negative ID draws that image at its world position; a negative ID draws act -1 - id,
     * so -1 is act 0 and -3 is act 2.
     */
    private final static void paintObjs(final Graphics g, final short ids[],
            final short x[], final short y[]) {
        final int len = ids.length;
        Image img;
        int id;
        int tileFlip;
        for (int i = 0; i < len; i++) {
            if ((id = ids[i]) >= 0) {
                img = allImage[(id & ~7)];
                tileFlip = id & 7;
                if (tileFlip == 0) {
                    g.drawImage(img, x[i] - windowX, y[i] - windowY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            tileFlip, x[i] - windowX, y[i] - windowY,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                paintAct(g, -1 - id, 0, x[i], y[i]);
            }
        }
    }
    /**
     * Decoded state of the current effect: keyframe indices, camera points, dialogue lines and,
     * per act track, positions, act numbers, flips and start frames.
     */
    static int nEffectFrame,
            iEffectFrame,
            iEffectStr,
            iEffectStrFrame;
    static int effectStrkeyIndex[],
            iEffectStrAct[];
    static String effectStr[];
    static byte effectStrPos[];
    static int effectWinkeyIndex[],
            iEffectWin,
            effectWinX[],
            effectWinY[];
    static int effectActkeyIndex[][],
            iEffectAct[],
            effectAct[][];
    static byte effectActFlip[][],
            effectActFrame[][];
    static int effectActX[][],
            effectActY[][];

    /**
     * Decodes effect id from effectData and resets playback to frame 0. The first entries of
     * effectData are 4 bytes per effect: a big-endian unsigned 16-bit offset, then a length.
     */
    static void initEffect(int id) {
        iEffectWin = 0;
        iEffectFrame = 0;
        iEffectStr = -1;
        id *= 4;
        byte buf[] = effectData;
        int pos = ((buf[id] & 0xff) << 8) + (buf[id + 1] & 0xff);
        int len = ((buf[id + 2] & 0xff) << 8) + (buf[id + 3] & 0xff);
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, pos, len);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int i;
            int m;
            int base;
            nEffectFrame = dis.readShort();
            {
                int n = dis.readShort();
                effectActkeyIndex = new int[n][];
                iEffectAct = new int[n];
                effectAct = new int[n][];
                effectActFlip = new byte[n][];
                effectActX = new int[n][];
                effectActY = new int[n][];
                effectActFrame = new byte[n][];
                {
                    int nwFrame = dis.readShort();
                    effectWinkeyIndex = new int[nwFrame];
                    effectWinX = new int[nwFrame];
                    effectWinY = new int[nwFrame];
                    // Keyframe frame numbers are stored as deltas and summed here: deltas 0, 10, 5
                    // give keyframes 0, 10, 15.
                    for (i = 0, base = 0; i < nwFrame; i++) {
                        base += dis.readUnsignedByte();
                        effectWinkeyIndex[i] = base;
                        effectWinX[i] = dis.readShort();
                        effectWinY[i] = dis.readShort();
                    }
                    int nStrFrame = dis.readShort();

                    effectStrkeyIndex = new int[nStrFrame];
                    iEffectStrAct = new int[nStrFrame];
                    effectStr = new String[nStrFrame];
                    effectStrPos = new byte[nStrFrame];
                    for (i = 0, base = 0; i < nStrFrame; i++) {
                        base += dis.readUnsignedByte();
                        effectStrkeyIndex[i] = base;
                        iEffectStrAct[i] = dis.readShort();
                        effectStrPos[i] = dis.readByte();
                        effectStr[i] = dis.readUTF();
                    }
                    for (m = 0; m < n; m++) {
                        int nActFrame = dis.readShort();

                        for (i = 0, base = 0, effectActkeyIndex[m] = new int[nActFrame],
                                effectActX[m] = new int[nActFrame],
                                effectActY[m] = new int[nActFrame],
                                effectAct[m] = new int[nActFrame],
                                effectActFlip[m] = new byte[nActFrame],
                                effectActFrame[m] = new byte[nActFrame],
                                iEffectAct[m] = 0; i < nActFrame; i++) {
                            base += dis.readUnsignedByte();
                            effectActkeyIndex[m][i] = base;
                            effectActX[m][i] = dis.readShort();
                            effectActY[m][i] = dis.readShort();
                            effectAct[m][i] = dis.readShort();
                            effectActFlip[m][i] = dis.readByte();
                            effectActFrame[m][i] = dis.readByte();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays one frame of the effect: places the camera, draws background, acts and foreground,
     * adds black bands and text, then advances the frame unless text waits for a key. Returns the
     * frame number after the step.
     */
    static int paintEffect(Graphics g) {
        boolean canAdd;
        {
            int winx, winy;
            iEffectWin = findIndex(effectWinkeyIndex, iEffectWin, iEffectFrame);

            // Between two camera keys the point is interpolated: keys at frames 10 and 20 with x 0
            // and 40 give x = 0 + 40 * 5 / 10 = 20 at frame 15.
            if (iEffectWin < effectWinkeyIndex.length - 1
                    && iEffectFrame != effectWinkeyIndex[iEffectWin]) {
                int dis = iEffectFrame - effectWinkeyIndex[iEffectWin];
                int len = effectWinkeyIndex[iEffectWin + 1]
                        - effectWinkeyIndex[iEffectWin];
                winx = effectWinX[iEffectWin]
                        + (effectWinX[iEffectWin + 1] - effectWinX[iEffectWin])
                        * dis / len;
                winy = effectWinY[iEffectWin]
                        + (effectWinY[iEffectWin + 1] - effectWinY[iEffectWin])
                        * dis / len;
            } else {
                winx = effectWinX[iEffectWin];
                winy = effectWinY[iEffectWin];
            }
            // The camera point becomes the window centre.
            windowX = winx - (windowW / 2);
            windowY = winy - (windowH / 2);
        }
        paintBG(g);
        {
            int act, x, y, frame;
            for (int i = 0; i < iEffectAct.length; i++) {
                final int teffectActkeyIndex[] = effectActkeyIndex[i];
                iEffectAct[i] = findIndex(teffectActkeyIndex, iEffectAct[i],
                        iEffectFrame);
                int tiEffectAct = iEffectAct[i];
                // A track draws nothing until the frame reaches its first key, and an act number
                // below 0 hides the track at that key.
                if (tiEffectAct > 0 || teffectActkeyIndex[0] <= iEffectFrame) {

                    final int teffectAct[] = effectAct[i];
                    act = teffectAct[tiEffectAct];
                    if (act >= 0) {
                        final byte teffectActFlip[] = effectActFlip[i];
                        final byte teffectActFrame[] = effectActFrame[i];
                        final int teffectActX[] = effectActX[i];
                        final int teffectActY[] = effectActY[i];
                        int flip = teffectActFlip[tiEffectAct];

                        int dis = iEffectFrame - teffectActkeyIndex[tiEffectAct];
                        if (tiEffectAct < teffectActkeyIndex.length - 1
                                && iEffectFrame != teffectActkeyIndex[tiEffectAct]) {
                            int len = teffectActkeyIndex[tiEffectAct + 1]
                                    - teffectActkeyIndex[tiEffectAct];
                            x = teffectActX[tiEffectAct]
                                    + (teffectActX[tiEffectAct + 1] - teffectActX[tiEffectAct])
                                    * dis / len;
                            y = teffectActY[tiEffectAct]
                                    + (teffectActY[tiEffectAct + 1] - teffectActY[tiEffectAct])
                                    * dis / len;
                        } else {
                            x = teffectActX[tiEffectAct];
                            y = teffectActY[tiEffectAct];
                            frame = teffectActFrame[tiEffectAct];
                        }

                        int nFrame = actFrameID[((act << 1) + 1)];
                        // The act's frame starts at the key's stored frame and advances one per
                        // effect frame, wrapping at the act's frame count.
                        frame = (teffectActFrame[tiEffectAct] + dis) % nFrame;
                        try {
                            paintAct(g, act, flip, frame, x, y);
                        } catch (Exception ex) {
                            // A failing act is reported by number and skipped, so one bad track
                            // does not stop the rest of the frame.
                            System.out.println(" act NO " + act);
                        }

                    }
                }
            }
        }

        paintFR(g);
        {
            // Black bands of BLACK_HEIGHT are painted over the top and bottom of the screen, over
            // the foreground.
            g.setColor(0);
            g.fillRect(0, 0, windowW, BLACK_HEIGHT);
            g.fillRect(0, windowH - BLACK_HEIGHT, windowW, BLACK_HEIGHT);
        }
        {
            canAdd = true;
            // Only a line whose keyframe equals the current frame is shown, and only the first
            // such line.
            for (int i = 0; i < effectStrkeyIndex.length; i++) {
                if (effectStrkeyIndex[i] != iEffectFrame) {
                    continue;
                }
                // A newly reached line starts at character 0 in the default colour with its
                // portrait at frame 0.
                if (iEffectStr != i) {
                    iEffectStr = i;
                    iStrPos = 0;
                    iEffectStrFrame = 0;
                    preColor = TXT_COLOR_DEFAULT;
                }

                int t = showTxt(g, effectStr[i], iStrPos, effectStrPos[i],
                        iEffectStrAct[i]);
                // While a text is shown the effect frame does not advance; FIRE or DOWN pages through
                // the text, and only once it has all been shown does the frame move on.
                canAdd = false;
                if (GCanvas.isKey(GCanvas.FIRE | GCanvas.DOWN)) {
                    if ((iStrPos = t) <= 0) {
                        canAdd = true;
                    }
                }

                break;
            }
        }


        if (canAdd) {
            iEffectFrame++;
        }
        // Frames run from 0 to nEffectFrame inclusive; passing it restarts the effect and every
        // key index from the beginning.
        if (iEffectFrame > nEffectFrame) {
            iEffectFrame = 0;
            iEffectWin = 0;
            iEffectStr = -1;
            for (int i = 0; i < iEffectAct.length; i++) {
                iEffectAct[i] = 0;
            }

        }
        // Keys are cleared every frame, so a press is handled by at most one frame.
        GCanvas.clearKey();
        return iEffectFrame;
    }

    /**
     * Moves a key index forward by at most one step when the next key has been reached; it never
     * goes back, so it depends on the frame rising one at a time from where the index was reset.
     */
    private static int findIndex(final int keys[], int start, final int find) {
        if (start >= keys.length - 1) {
            return start;
        }
        if (keys[start + 1] <= find) {
            return start + 1;
        } else {
            return start;
        }
    }

    /**
     * Drops the decoded effect arrays; initEffect must run again before paintEffect.
     */
    static void clearEffect() {
        effectStrkeyIndex = null;
        iEffectStrAct = null;
        effectStr = null;
        effectStrPos = null;

        effectWinkeyIndex = null;
        effectWinX = null;
        effectWinY = null;

        effectActkeyIndex = null;
        iEffectAct = null;
        effectAct = null;
        effectActFlip = null;
        effectActFrame = null;
        effectActX = null;
        effectActY = null;


    }
    /**
     * Text colour carried over between pages, so a '<' section split across pages keeps its
     * colour; iStrPos is the character where the current page begins.
     */
    private static int preColor;
    private static int iStrPos;

    /**
     * Draws a two-line text box; '<' and '>' switch to and from the key colour.
     * Returns the index where the text continues, or -1 when it all fits.
     */
    static int showTxt(final Graphics g, final String s, int i, final int pos,
            int actID) {
        final int len = s.length();
        int iTop = 0;
        int left = 3;
        int right = windowW - 3;
        int h = 50;
        // pos 0 puts the 50-pixel box at the top, 1 at the bottom and 2 in the middle.
        if (pos == 1) {
            iTop = windowH - h;
        } else if (pos == 2) {
            iTop = (windowH - h) / 2;
        }
        GCanvas.paintTxtBg(g, 0, iTop, windowW, h);
        // A portrait act takes 38 pixels beside the text: on the left for pos 1 or 2, on the right
        // for pos 0.
        if (actID >= 0) {
            if (pos != 0) {
                left += 38;
                // windowX and windowY are added because paintAct subtracts them again, which
                // leaves the portrait at fixed screen coordinates.
                iEffectStrFrame = paintAct(g, actID, 0, iEffectStrFrame,
                        20 + windowX, iTop + 20
                        + windowY);
            } else {
                right -= 38;
                iEffectStrFrame = paintAct(g, actID, 0, iEffectStrFrame,
                        right - 20 + windowX, iTop
                        + 20 + windowY);
            }
        }

        g.setColor(preColor);
        int ix = left;
        iTop += 3;
        int nLine = 2;
        for (; i < len; i++) {
            char c = s.charAt(i);
            if (c == '<') {
                g.setColor(TXT_COLOR_KEY);
                preColor = TXT_COLOR_KEY;
            } else if (c == '>') {
                g.setColor(TXT_COLOR_DEFAULT);
                preColor = TXT_COLOR_DEFAULT;
            } else {
                int n = 16;
                // Characters whose high byte is zero take 8 pixels and all others 16; between x 3
                // and 173 that fits 21 narrow characters per line.
                if ((c & 0xff00) == 0) {
                    n = 8;
                }
                // A character that would pass the right edge starts the second line; one that
                // overflows the second line ends the page and its index is returned.
                if (ix + n > right) {
                    nLine--;
                    if (nLine <= 0) {
                        return i;
                    }
                    ix = left;
                    iTop += 16;
                }
                // Each character is drawn first in black one pixel down and right as a shadow,
                // then in the current colour.
                g.setColor(0);
                g.drawChar(c, ix + 1, iTop + 1, Graphics.TOP
                        | Graphics.LEFT);
                g.setColor(preColor);
                g.drawChar(c, ix, iTop, Graphics.TOP | Graphics.LEFT);
                ix += n;
            }
        }
        // A finished text resets the colour so the next line starts in the default.
        preColor = TXT_COLOR_DEFAULT;
        return -1;
    }

    /**
     * Same drawing as drawImage: the low three bits of the ID pick the drawRegion transform.
     */
    static void paintImage(Graphics g, int imageID, int x, int y, int ang) {
        Image img = allImage[(imageID & ~7)];
        int tileFlip = imageID & 7;
        if (tileFlip == 0) {
            g.drawImage(img, x, y, ang);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tileFlip,
                    x, y, ang);
        }

    }

    /**
     * Returns, per image index, whether the image is in memory. The array has allImage.length
     * entries, but only entries below the image count can be true.
     */
    static boolean[] getImageLoadInfo() {
        final int len = allImage.length;
        boolean r[] = new boolean[len];
        for (int i = 0; i < len; i++) {
            if (allImage[i] != null) {
                r[i / 8] = true;
            }
        }
        return r;
    }

    /**
     * Adds the given flags to the current ones without clearing any; pairs with getImageLoadInfo
     * to restore a set of loaded images.
     */
    static void loadImage(boolean needLoad[]) {
        final int len = needLoad.length;
        for (int i = 0; i < len; i++) {
            if (needLoad[i]) {
                imageNeedLoad[i] = true;
            }
        }
    }
    /**
     * Map size in tiles; tile layers and masks are row-major, cell x + y * mapWidth.
     */
    static int mapWidth,
            mapHeight;
    static short bgTileID[][],
            frTileID[][];
    /**
     * Per mask layer, one byte per cell; 0xff where no run set a value.
     */
    static byte attrMask[][];
    static short bgObjID[],
            bgObjX[],
            bgObjY[],
            frObjID[],
            frObjX[],
            frObjY[];
    private static byte effectData[];
    /**
     * World position of the screen's top-left corner; every draw subtracts it.
     */
    static int windowX,
            windowY;
    /**
     * Fixed screen size in pixels, used for culling, centring and text layout.
     */
    static final int windowW = 176,
            windowH = 208;
    private static final int TXT_COLOR_DEFAULT = 0xffffff;
    private static final int TXT_COLOR_KEY = 0xff0000;
    /**
     * Two bands of 68 pixels leave 208 - 136 = 72 visible pixels in the middle during an effect.
     */
    private static final int BLACK_HEIGHT = 68;
    /**
     * Set on the first initResource call so the index is read once.
     */
    private static boolean inited;
}
