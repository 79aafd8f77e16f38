package unnamed;

import game.IoUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene: size, the two drawn layers with their tables, the tile
 * sheets and the collision codes. One instance is shared (getInstance).
 *
 * /bin/map.bin, big-endian (DataInputStream), in the style of keyArray.bin:
 *
 *   short count                       number of maps; map i is the map of scene id i
 *   int   offset[count + 1]           byte offset of each record, relative to the end of this
 *                                     table (offset[0] = 0, offset[count] = total length)
 *   record (one per scene id):
 *     short cols                      width in 16-pixel tiles
 *     short rows                      height in 16-pixel tiles
 *     byte  layerCount                drawn layers, 1 or 2
 *     byte  tiles[cols * rows]        row-major collision codes (see tileAt)
 *     byte  layer0Ids[cols * rows]    row-major graphic id per cell, -1 = none (drawn black);
 *                                     other negative values stand for id & 255
 *     byte  layer1Ids[cols * rows]    the same for layer 1, always present (-1 = none)
 *     short n0                        entries in layer0Table
 *     byte  layer0Table[2 * n0]       per graphic id: {type (unsigned), transform 0..7}
 *     short s0                        entries in layer0Sprites
 *     byte  layer0Sprites[2 * s0]     per type: {sheet index, frame (unsigned)}
 *     short n1, byte layer1Table[2 * n1], short s1, byte layer1Sprites[2 * s1]   (layer 1)
 *     byte  sheetCount
 *     UTF   sheetName[sheetCount]     writeUTF strings; each sheet is the image "/<name>.png"
 *                                     (IoUtil.loadImage) cut into 16x16 frames, left to right
 *                                     then top to bottom, so frame f of a sheet w pixels wide
 *                                     sits at ((f % (w / 16)) * 16, (f / (w / 16)) * 16)
 *
 * Transform codes (RegionDrawer): 0 none, 1 rot90, 2 rot180, 3 rot270, 4 flipH, 5 flipV,
 * 6 flipH+rot90, 7 flipH+rot270.
 * Collision codes: 0 empty, 4-6 shallow slope, 7 use the tile above, 8-9 medium slope,
 * 10 solid, 11 ledge edge, 12 45-degree slope, 13 wall, 17 ladder / drop-through platform;
 * bit 0x80 = the slope rises the other way.
 */
public final class TileMap
{

    public static final int tileW = 16;
    public static final int tileH = 16;

    private static TileMap instance;
    /**
     * Tile sheets loaded so far, by image name. Kept between scenes and dropped on a full release.
     */
    public static Hashtable cache;
    public static Frame[] tileSprites;
    /**
     * The raw code found by the last tileAt; bit 0x80 is the slope direction.
     */
    public static int lastTileCode;

    public int cols;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    public int layerCount;
    public byte[] tiles;
    public byte[] layer0Ids;
    public byte[] layer1Ids;
    public byte[] layer0Table;
    public byte[] layer1Table;
    public byte[] layer0Sprites;
    public byte[] layer1Sprites;
    private byte[] savedArea;

    public static TileMap getInstance()
    {
        if (instance == null)
        {
            instance = new TileMap();
        }
        return instance;
    }

    public void load(int sceneId, String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(IoUtil.openResource(path));
            int[] offsets = new int[dis.readShort() + 1];
            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = dis.readInt();
            }
            // The stream only reads forward, so the bytes before the record are read and dropped.
            readBytes(dis, offsets[sceneId]);
            cols = dis.readShort();
            rows = dis.readShort();
            pixelWidth = cols * tileW;
            pixelHeight = rows * tileH;
            layerCount = dis.readByte();
            tiles = readBytes(dis, cols * rows);
            layer0Ids = readBytes(dis, cols * rows);
            // Read even when layerCount is 1, because the file always holds layer 1.
            layer1Ids = readBytes(dis, cols * rows);
            // The count is read before readBytes runs, so each table follows its own count.
            // Entries are 2 bytes each.
            layer0Table = readBytes(dis, 2 * dis.readShort());
            layer0Sprites = readBytes(dis, 2 * dis.readShort());
            layer1Table = readBytes(dis, 2 * dis.readShort());
            layer1Sprites = readBytes(dis, 2 * dis.readShort());
            if (cache == null)
            {
                cache = new Hashtable();
            }
            // sheetCount is read as a signed byte.
            tileSprites = new Frame[dis.readByte()];
            for (int i = 0; i < tileSprites.length; i++)
            {
                String name = dis.readUTF();
                // A sheet used by several maps is loaded and cut only once. A missing image is
                // cached too, as a sheet that draws nothing.
                tileSprites[i] = (Frame) cache.get(name);
                if (tileSprites[i] == null)
                {
                    tileSprites[i] = makeSheet(IoUtil.loadImage(name));
                    cache.put(name, tileSprites[i]);
                }
            }
            dis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static byte[] readBytes(DataInputStream dis, int length) throws IOException
    {
        byte[] data = new byte[length];
        dis.readFully(data);
        return data;
    }

    /**
     * Cuts a sheet into 16x16 frames, left to right then top to bottom. A missing image gives a
     * sheet that draws nothing.
     */
    private static Frame makeSheet(Image image)
    {
        Frame sheet = new Frame(image);
        if (image != null)
        {
            // Truncates: a 40-pixel-wide sheet gives 2 columns. A 64x32 sheet gives 4 per row and
            // 8 frames, with frame 5 at (16, 16).
            int perRow = image.getWidth() / tileW;
            // Four shorts per frame: x, y, w and h.
            sheet.modules = new short[perRow * (image.getHeight() / tileH) * 4];
            for (int f = 0; f < sheet.modules.length / 4; f++)
            {
                sheet.modules[f * 4] = (short) (f % perRow * tileW);
                sheet.modules[f * 4 + 1] = (short) (f / perRow * tileH);
                sheet.modules[f * 4 + 2] = tileW;
                sheet.modules[f * 4 + 3] = tileH;
            }
        }
        return sheet;
    }

    /**
     * Drops the per-map arrays; a full release drops the sheets of this map as well.
     */
    public void release(boolean full)
    {
        tiles = null;
        layer0Ids = null;
        layer1Ids = null;
        layer0Table = null;
        layer1Table = null;
        layer0Sprites = null;
        layer1Sprites = null;
        // A restore by markArea after a release does nothing.
        savedArea = null;
        if (full)
        {
            // The cache is not touched, so its sheets stay for the next load.
            tileSprites = null;
        }
    }

    /**
     * A third layer is never stored, so there is nothing to draw.
     */
    public int layer2At(int col, int row)
    {
        return -1;
    }

    /**
     * Returns the collision type (low 7 bits) of a cell and keeps the raw code in flags. Cells
     * left of, right of or below the map are solid (10); cells above it are empty (0).
     */
    public int tileAt(int col, int row)
    {
        // Tested first, so cells above the map are empty even when they lie left or right of it.
        if (row < 0)
        {
            lastTileCode = 0;
        }
        else if (col < 0 || col >= cols || row >= rows)
        {
            lastTileCode = 10;
        }
        else
        {
            // The byte is sign-extended. Code 0x8A becomes -118, which still has bit 0x80 set, and
            // & 0x7F gives 10.
            lastTileCode = tiles[row * cols + col];
        }
        return lastTileCode & 0x7F;
    }

    /**
     * rect is {left, top, right, bottom} in pixels. With save, the codes of the covered cells are
     * kept and replaced by value (10 makes a barrier); without, the kept codes are written back
     * and value is ignored.
     */
    public void markArea(short[] rect, int value, boolean save)
    {
        // Pixels to cells by >> 4, with right and bottom inclusive: {20, 0, 47, 31} covers cols
        // 1..2 and rows 0..1, four cells. The rect must lie inside the map, because cells are
        // indexed without the bounds test tileAt makes.
        int left = rect[0] >> 4;
        int top = rect[1] >> 4;
        int right = rect[2] >> 4;
        int bottom = rect[3] >> 4;
        if (save)
        {
            // Only one area is kept, so a second save replaces the first. The restore must use the
            // same rect, since the codes are written back in the same order.
            savedArea = new byte[(right - left + 1) * (bottom - top + 1)];
        }
        else if (savedArea == null)
        {
            // A restore with nothing saved does nothing.
            return;
        }
        int n = 0;
        for (int row = top; row <= bottom; row++)
        {
            for (int col = left; col <= right; col++)
            {
                if (save)
                {
                    savedArea[n] = tiles[row * cols + col];
                    tiles[row * cols + col] = (byte) value;
                }
                else
                {
                    // savedArea is kept after a restore, so restoring again writes the same codes
                    // again.
                    tiles[row * cols + col] = savedArea[n];
                }
                n++;
            }
        }
    }
}
