/*
 * Keeps a wrap-around off-screen tile cache of 416 by 240 plus 32 pixels and repaints only the
 * columns and rows that newly come into view. updateDirtyRegion works out the visible tile span
 * and passes strips to drawTiles, and renderWorld copies the cache to the 400 by 240 screen in up
 * to four pieces. When flag 2 or 4 is set, loadLevel turns on scrolling mode. In that mode the
 * camera is scaled into a narrower world, layer 1 is left out of the cache, and layer 1 is drawn
 * straight to the screen over an overlay image. buildMinimap builds one pixel per tile from the
 * collision codes, and drawViewport and drawQueuedSprites draw a window of it with actor dots.
 * initCache must run before clearCache or any tile drawing, and buildMinimap must run before the
 * minimap methods.
 */
package unnamed;

import game.CGame;
import game.IoUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{

    /**
     * Both dimensions are whole multiples of 16, so a tile never straddles the cache's wrap edge.
     */
    public static int cacheWidth;   // Off-screen cache width
    public static int cacheHeight; // Off-screen cache height
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    public static TileMap tileMap;
    public static Image overlayImage;
    /**
     * Set by loadLevel. It controls the camera scaling in updateDirtyRegion and renderWorld and
     * whether layer 1 goes into the cache.
     */
    private static boolean scrolling;
    /**
     * Moved by Camera.updateCamera and read by renderWorld as the left x of the first overlay
     * copy.
     */
    public static int overlayOffsetX;
    private static short overlayY;
    /**
     * The tile span that is currently cached. Because it is static, it is shared by every renderer
     * instance.
     */
    private static int dirtyLeft;
    private static int dirtyRight;
    private static int dirtyTop;
    private static int dirtyBottom;
    /**
     * When false, renderWorld skips the cache copy, the overlay and the direct layer-1 pass.
     */
    public static boolean scrollEnabled;
    // World dimensions
    private static int worldWidth;
    private static int worldHeight;
    // World width/height pairs (per level)
    private static short[] worldSizes = {464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240, 464, 240};
    // Background overlay Y position (per level)
    private static short[] mapOffsets = {320, 320, 320, 224, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320};
    // Map background images (per level)
    private static String[] mapNames = {"mocheng", "mocheng", "mocheng", "chengzheng", "zhaoze", "zhaoze", "tushuguan", "tushuguan", "mocheng", "mocheng", "mocheng", "mocheng", "tushuguan", "tushuguan", "tushuguan", "tushuguan", "zhaoze", "zhaoze", "zhaoze", "zhaoze", "zhaoze", "mocheng"};

    // Layer indices
    private static byte layerBack = 0;
    private static byte layerObjects = 1;
    private static byte layerEffects = 2;

    // Minimap image (generated from collision data)
    private static Image minimapImage = null;

    /**
     * Size in tiles of the minimap window, set by buildMinimap. The half sizes centre that window
     * on the tracked point in drawViewport.
     */
    private short viewTilesW = 0;
    private short viewTilesH = 0;
    private short viewHalfW = 0;
    private short viewHalfH = 0;
    /**
     * Screen position of the minimap window's top-left corner.
     */
    private int minimapX = 0;
    private int minimapY = 0;
    private int viewX = 0;  // Top-left viewport X
    private int viewY = 0;
    /**
     * Entries are actor ids stored from index 1 upward; see queueSprite.
     */
    private int[] spriteQueue = new int[30];
    private int spriteQueueSize = 0;

    /**
     * The map is stored in a static field, so a new renderer replaces the map used by every static
     * method and by the other instances.
     */
    public TileRenderer(TileMap tileMap)
    {
        TileRenderer.tileMap = tileMap;
    }

    public static void initCache()
    {
        // 26 x 17 tiles of 16 pixels
        cacheWidth = 416;
        cacheHeight = 272;

        // Must run before clearCache or drawTiles, since both draw through cacheGraphics.
        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();
    }

    /**
     * Must run before updateDirtyRegion and renderWorld, because both read scrolling and the world
     * size. levelIndex indexes all three per-level tables.
     */
    public static void loadLevel(int levelIndex)
    {
        // Flags 2 and 4 enable the background overlay image
        if (CGame.hasFlag((byte) 2) || CGame.hasFlag((byte) 4))
        {
            scrolling = true;
            // worldSizes stores width/height pairs, so level n reads entries 2n and 2n+1. Level 3,
            // for example, gives 464 x 240.
            worldWidth = worldSizes[levelIndex * 2];
            worldHeight = worldSizes[levelIndex * 2 + 1];
            overlayImage = IoUtil.loadImage(mapNames[levelIndex]);
            overlayY = mapOffsets[levelIndex];
        }
        else
        {
            scrolling = false;
            // With no overlay image, renderWorld skips the overlay and Camera skips the overlay
            // offset.
            overlayImage = null;
        }
    }

    /**
     * Draw a range of tiles into the off-screen cache.
     *
     * @param startCol left column (inclusive)
     * @param startRow top row (inclusive)
     * @param endCol   right column (inclusive)
     * @param endRow   bottom row (inclusive)
     */
    private void drawTiles(int startCol, int startRow, int endCol, int endRow)
    {
        // Clamp to map bounds
        if (startCol < 0)
        {
            startCol = 0;
        }
        if (startRow < 0)
        {
            startRow = 0;
        }
        if (endCol >= tileMap.cols)
        {
            endCol = tileMap.cols - 1;
        }
        if (endRow >= tileMap.rows)
        {
            endRow = tileMap.rows - 1;
        }

        // A tile's cache position is its pixel position modulo the cache size. Row 20 lands at 320
        // % 272 = 48, and column 30 lands at 480 % 416 = 64.
        int cacheY = (startRow << 4) % cacheHeight;
        for (int row = startRow; row <= endRow; ++row)
        {
            int cacheX = (startCol << 4) % cacheWidth;
            for (int col = startCol; col <= endCol; ++col)
            {

                for (int layer = 0; layer < tileMap.layerCount; ++layer)
                {
                    int tileIdx = col + row * tileMap.cols;
                    int gfxId = -1;

                    // Determine graphics ID based on layer
                    if (layer == 0)
                    {
                        // Ids below -1 are read as their low 8 bits, so -2 becomes 254. -1 stays
                        // negative and marks an empty cell.
                        gfxId = tileMap.layer0Ids[tileIdx];
                        if (gfxId < -1)
                        {
                            gfxId &= 255;
                        }
                    }
                    else if (layer == layerObjects)
                    {
                        gfxId = tileMap.layer1Ids[tileIdx];
                        if (gfxId < -1)
                        {
                            gfxId &= 255;
                        }
                    }
                    else if (layer == layerEffects)
                    {
                        gfxId = tileMap.layer2At(col, row);
                    }

                    if (gfxId >= 0)
                    {
                        if (layer == 0)
                        {
                            // Lookup runs in two stages. Entry gfxId*2 of the table gives a type
                            // and a transform, and entry type*2 of the sprite table gives the
                            // sprite index and frame. Anchor 20 is TOP|LEFT in MIDP Graphics.
                            int type = tileMap.layer0Table[gfxId * 2] & 255;
                            byte anim = tileMap.layer0Table[gfxId * 2 + 1];
                            byte spIdx = tileMap.layer0Sprites[type * 2];
                            int frameIdx = tileMap.layer0Sprites[type * 2 + 1] & 255;
                            TileMap.tileSprites[spIdx].draw(cacheGraphics, frameIdx, cacheX, cacheY, 20, anim);
                        }
                        else if (layer == 1 && scrolling == false)
                        {
                            // Layer 1 is cached only on non-scrolling levels. On scrolling levels
                            // renderWorld draws it directly so it sits above the overlay.
                            int type = tileMap.layer1Table[gfxId * 2] & 255;
                            byte anim = tileMap.layer1Table[gfxId * 2 + 1];
                            byte spIdx = tileMap.layer1Sprites[type * 2];
                            int frameIdx = tileMap.layer1Sprites[type * 2 + 1] & 255;
                            TileMap.tileSprites[spIdx].draw(cacheGraphics, frameIdx, cacheX, cacheY, 20, anim);
                        }
                    }
                    else if (layer == 0)
                    {
                        // No tile, draw black background
                        cacheGraphics.setColor(0);
                        // An empty base cell is filled so that stale pixels from an earlier wrap
                        // do not show through. The clip is left set afterwards.
                        cacheGraphics.setClip(cacheX, cacheY, 16, 16);
                        cacheGraphics.fillRect(cacheX, cacheY, 16, 16);
                    }
                }

                // Wraps back to the cache's left edge after column 25, matching the modulo applied
                // to the starting position.
                cacheX += 16;
                if (cacheX >= cacheWidth)
                {
                    cacheX -= cacheWidth;
                }

            }

            cacheY += 16;
            if (cacheY >= cacheHeight)
            {
                cacheY -= cacheHeight;
            }
        }
    }

    /**
     * Draw the minimap overlay.
     */
    public static void drawMinimap(Graphics g)
    {
        final int INSET = 3;
        // The minimap is drawn at one pixel per tile, centred on the screen point 200,120.
        int offsetX = 200 - (tileMap.cols >> 1);
        int offsetY = 120 - (tileMap.rows >> 1);
        g.drawImage(minimapImage, offsetX, offsetY, 20);

        // Draw player position
        if (CGame.player.minimapColor != -1)
        {
            // Positions are 8.8 fixed point: the first shift gives pixels and the second gives
            // 16-pixel tiles.
            int mapCol = CGame.player.posXFixed >> 8 >> 4;
            int mapRow = CGame.player.posYFixed >> 8 >> 4;
            g.setColor(CGame.player.minimapColor);
            // The marker is 2 pixels wide and 4 tall, with its bottom edge on the player's row.
            g.fillRect(mapCol + offsetX, mapRow + offsetY - INSET, 2, INSET + 1);
        }

        // Draw border
        g.setColor(4081246);
        // drawRect covers width+1 by height+1 pixels, so the outline surrounds the image.
        g.drawRect(offsetX, offsetY, tileMap.cols, tileMap.rows);
    }

    /**
     * Clips to the destination rectangle, then offsets the whole cache so that cache point
     * srcX,srcY lands at dstX,dstY. The clip stays set for the caller to reset.
     */
    private static void drawCachedRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY)
    {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(cacheImage, dstX - srcX, dstY - srcY, 20);
    }

    public static void clearCache()
    {
        // The minimap is discarded as well, so buildMinimap must run again before any minimap
        // drawing.
        minimapImage = null;
        cacheGraphics.setColor(0);
        cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
        cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
    }

    public final void drawViewport(int x, int y, Graphics g)
    {
        // x and y are pixels and are turned into tiles. At x = 800 with viewHalfW = 30, the window
        // starts at column 50 - 30 = 20.
        viewX = (x >> 4) - viewHalfW;
        viewY = (y >> 4) - viewHalfH;

        // Clamp to map bounds
        if (viewX < 0)
        {
            viewX = 0;
        }
        else if (viewX > tileMap.cols - viewTilesW)
        {
            viewX = tileMap.cols - viewTilesW;
        }

        if (viewY < 0)
        {
            viewY = 0;
        }
        else if (viewY > tileMap.rows - viewTilesH)
        {
            viewY = tileMap.rows - viewTilesH;
        }

        // Transform 0 copies the window unrotated.
        g.drawRegion(minimapImage, viewX, viewY, viewTilesW, viewTilesH, 0, minimapX, minimapY, 20);
        g.setClip(0, 0, 400, 240);
    }

    public final void updateDirtyRegion(int x, int y, boolean update)
    {
        int worldX, worldY;

        if (scrolling)
        {
            // Scales the camera range 0 to pixelWidth-400 onto 0 to worldWidth-400. With a world
            // width of 464, a pixelWidth of 1200 and x = 400, this gives 64 * 400 / 800 = 32.
            worldX = (worldWidth - 400) * x / (tileMap.pixelWidth - 400);
            worldY = (worldHeight - 240) * y / (tileMap.pixelHeight + 1 - 240);
        }
        else
        {
            worldX = x;
            worldY = y;
        }

        int left = worldX / 16;
        // Spans 26 columns and 17 rows, which is exactly cacheWidth/16 by cacheHeight/16, so the
        // cache holds the whole span without overlap.
        int right = left + (50 >> 1);
        int top = worldY / 16;
        int bottom = top + (30 >> 1) + 1;

        if (update)
        {
            // A full repaint records the new span, so the strip checks below find nothing to do.
            drawTiles(left, top, right, bottom);
            dirtyLeft = left;
            dirtyTop = top;
            dirtyRight = right;
            dirtyBottom = bottom;
        }

        // Update vertical dirty region (left-right columns)
        if (dirtyLeft != left || dirtyRight != right)
        {
            int dirtyStart, dirtyEnd;

            // Only the columns that entered view are drawn, over the new row span. Moving right by
            // 2 columns redraws the old right+1 through the new right.
            if (dirtyLeft < left) // camera moved right
            {
                dirtyStart = dirtyRight + 1;
                dirtyEnd = right;
            }
            else
            {
                dirtyStart = left;
                dirtyEnd = dirtyLeft - 1;
            }

            drawTiles(dirtyStart, top, dirtyEnd, bottom);
            dirtyLeft = left;
            dirtyRight = right;
        }

        // Update horizontal dirty region (top-bottom rows)
        if (dirtyTop != top || dirtyBottom != bottom)
        {
            int dirtyStart, dirtyEnd;

            // Works the same way for rows, using the new column span so that a diagonal move also
            // fills the corner.
            if (dirtyTop < top) // camera moved down
            {
                dirtyStart = dirtyBottom + 1;
                dirtyEnd = bottom;
            }
            else
            {
                dirtyStart = top;
                dirtyEnd = dirtyTop - 1;
            }

            drawTiles(left, dirtyStart, right, dirtyEnd);
            dirtyTop = top;
            dirtyBottom = bottom;
        }
    }

    /**
     * Render the complete world view to the screen.
     * @param g screen graphics
     * @param cameraX camera world X in pixels
     * @param cameraY camera world Y in pixels
     */
    public final void renderWorld(Graphics g, int cameraX, int cameraY)
    {
        int screenX, screenY;
        int rightX, bottomY;

        if (scrolling)
        {
            // Uses the same scaling as updateDirtyRegion, so the cache offsets match the tiles
            // that were drawn there.
            int targetX = (worldWidth - 400) * cameraX / (tileMap.pixelWidth - 400);
            screenX = targetX % cacheWidth;
            rightX = (targetX + 400) % cacheWidth;
        }
        else
        {
            screenX = cameraX % cacheWidth;
            rightX = (cameraX + 400) % cacheWidth;
        }

        if (scrolling)
        {
            // With the listed world height of 240, screenY and bottomY both become 0. The
            // vertical-wrap branch then runs, and its second piece has zero height.
            if (cameraY >= worldHeight - 240)
            {
                screenY = worldHeight - 240;
                bottomY = 0;
            }
            else
            {
                screenY = cameraY;
                bottomY = (cameraY + 240) % cacheHeight;
            }
        }
        else // not scrolling
        {
            screenY = cameraY % cacheHeight;
            bottomY = (cameraY + 240) % cacheHeight;
        }

        if (scrollEnabled)
        {
            // The cache wraps around; copy it in up to four pieces
            if (rightX > screenX)
            {
                // rightX > screenX means the screen's span does not cross the cache's right edge.
                if (bottomY > screenY)
                {
                    drawCachedRegion(g, screenX, screenY, 400, 240, 0, 0);
                }
                else // wraps vertically
                {
                    drawCachedRegion(g, screenX, screenY, 400, 240 - bottomY, 0, 0);
                    drawCachedRegion(g, screenX, 0, 400, bottomY, 0, 240 - bottomY);
                }
            }
            else // wraps horizontally
            {
                if (bottomY > screenY)
                {
                    // Example: with targetX = 300, screenX is 300 and rightX is 700 % 416 = 284. A
                    // 116-wide piece comes from cache x 300, and a 284-wide piece from cache x 0
                    // is placed at screen x 116.
                    drawCachedRegion(g, screenX, screenY, 400 - rightX, 240, 0, 0);
                    drawCachedRegion(g, 0, screenY, rightX, 240, 400 - rightX, 0);
                }
                else // wraps in both directions
                {
                    drawCachedRegion(g, screenX, screenY, 400 - rightX, 240 - bottomY, 0, 0);
                    drawCachedRegion(g, screenX, 0, 400 - rightX, bottomY, 0, 240 - bottomY);
                    drawCachedRegion(g, 0, screenY, rightX, 240 - bottomY, 400 - rightX, 0);
                    drawCachedRegion(g, 0, 0, rightX, bottomY, 400 - rightX, 240 - bottomY);
                }
            }
            // The last piece's clip would hide everything drawn after the map.
            g.setClip(0, 0, 400, 240);
        }

        // Draw background image overlay (only when overlay image exists).
        // Check flags 0x0002 or 0x0004.
        if ((CGame.hasFlag((byte) 2) || CGame.hasFlag((byte) 4)) && overlayImage != null && scrollEnabled)
        {
            g.setClip(0, 0, 400, 240);

            int dy;
            // With flag 4 the overlay stays fixed vertically; otherwise it moves with
            // Camera.cameraY. Anchor 36 is BOTTOM|LEFT, so overlayY is the image's bottom edge.
            if (CGame.hasFlag((byte) 4))
            {
                dy = 0;
            }
            else
            {
                dy = Camera.cameraY;
            }

            // Drawn twice so the image wraps horizontally
            g.drawImage(overlayImage, overlayOffsetX, overlayY - dy, 36);
            // The second copy sits one image width to the left when the offset is non-negative and
            // to the right when it is negative. With a width of 300 and an offset of 100, the
            // copies sit at 100 and -200.
            int sign = (overlayOffsetX >= 0) ? 1 : -1;
            g.drawImage(overlayImage, overlayOffsetX - sign * overlayImage.getWidth(), overlayY - dy, 36);
        }

        // On scrolling levels layer 1 is drawn directly over the background
        if (scrolling && scrollEnabled)
        {
            // Converts the camera's pixel position into a starting tile and a pixel offset within
            // that tile. Tiles are then placed relative to that tile and shifted back by the
            // offset.
            short tileY = (short) (cameraY / 16);
            short tileX = (short) (cameraX / 16);
            byte ofsX = (byte) (cameraX % 16);
            byte ofsY = (byte) (cameraY % 16);

            int endY = tileY + (30 >> 1);
            int endX = tileX + (50 >> 1);

            for (int row = tileY; row <= endY; ++row)
            {
                if (row < 0)
                {
                    continue;
                }
                if (row >= tileMap.rows)
                {
                    break;
                }

                for (int col = tileX; col <= endX; ++col)
                {
                    if (col < 0)
                    {
                        continue;
                    }
                    if (col >= tileMap.cols)
                    {
                        break;
                    }

                    int drawX = (col - tileX) * TileMap.tileW - ofsX;
                    int drawY = (row - tileY) * TileMap.tileH - ofsY;
                    int gfxId;

                    // Layer 0
                    gfxId = tileMap.layer0Ids[tileMap.cols * row + col];
                    if (gfxId != -1)
                    {
                        gfxId &= 255;
                    }
                    if (scrolling == false && gfxId >= 0)
                    {
                        byte type = tileMap.layer0Table[gfxId * 2];
                        byte anim = tileMap.layer0Table[gfxId * 2 + 1];
                        byte spIdx = tileMap.layer0Sprites[type * 2];
                        byte frameIdx = tileMap.layer0Sprites[type * 2 + 1];
                        TileMap.tileSprites[spIdx].draw(g, frameIdx, drawX, drawY, 20, anim);
                    }

                    // Layer 1
                    gfxId = tileMap.layer1Ids[tileMap.cols * row + col];
                    // Every negative id other than -1 is reduced to its low 8 bits, so only -1
                    // skips the tile.
                    if (gfxId != -1)
                    {
                        gfxId &= 255;
                    }
                    if (gfxId >= 0)
                    {
                        int type = tileMap.layer1Table[gfxId * 2] & 255;
                        byte anim = tileMap.layer1Table[gfxId * 2 + 1];
                        byte spIdx = tileMap.layer1Sprites[type * 2];
                        int frameIdx = tileMap.layer1Sprites[type * 2 + 1] & 255;
                        TileMap.tileSprites[spIdx].draw(g, frameIdx, drawX, drawY, 20, anim);
                    }

                }
            }
        }

    }

    /**
     * Queue a sprite for minimap position rendering.
     * @param actor      the player or NPC sprite
     */
    public final void queueSprite(Entity actor)
    {
        // Actors with a negative colour or a negative id are not queued.
        if (actor.minimapColor >= 0)
        {
            // The queue is pre-incremented, so entries fill indices 1 to 29 and any further calls
            // are dropped.
            if (spriteQueueSize < spriteQueue.length - 1)
            {
                if (actor.actorId >= 0)
                {
                    ++spriteQueueSize;
                    spriteQueue[spriteQueueSize] = actor.actorId;
                }
            }
        }
    }

    public final void drawQueuedSprites(Graphics g)
    {
        final int INSET = 2;
        // Drains the queue down to index 1; index 0 is never filled by queueSprite. The loop ends
        // with spriteQueueSize at 0.
        while (spriteQueueSize > 0)
        {
            // The stored actor id goes through CGame.actorSlots to find the index into
            // CGame.actors.
            Entity actor = CGame.actors[CGame.actorSlots[spriteQueue[spriteQueueSize]]];
            int relX = (actor.posXFixed >> 8 >> 4) - viewX;
            int relY = (actor.posYFixed >> 8 >> 4) - viewY;

            // Positions are in tiles relative to the window chosen by the last drawViewport call.
            // The strict > 0 check leaves out the window's first row and column.
            if (relX < viewTilesW && relX > 0 && relY < viewTilesH && relY > 0)
            {
                g.setColor(actor.minimapColor);
                // The dot is 1 pixel wide and 3 tall, with its bottom on the actor's row.
                g.fillRect(minimapX + relX, minimapY + relY - INSET, 1, INSET + 1);
                --spriteQueueSize;
            }
            else
            {
                --spriteQueueSize;
            }
        }
    }

    /**
     * Build the minimap image from collision data.
     */
    public final void buildMinimap()
    {
        // Minimap view size in tiles; clamped to map dims.
        final int VIEW_TILES_W = 60;
        final int VIEW_TILES_H = 40;

        int[] pixels = new int[tileMap.cols * tileMap.rows];

        // Each pixel is the colour for one tile's collision code, in row-major order, so tiles
        // must hold at least cols*rows entries.
        for (int i = pixels.length - 1; i >= 0; --i)
        {
            // The listed codes share one colour, code 17 gets a second, and every other code gets
            // a default.
            switch (tileMap.tiles[i])
            {
                case 4:
                case 5:
                case 6:
                    pixels[i] = 0xffffffff;
                    break;
                case 8:
                case 9:
                case 10:
                    pixels[i] = 0xffffffff;
                    break;
                case 12:
                    pixels[i] = 0xffffffff;
                    break;
                case -120:
                case -119:
                case -116:
                    pixels[i] = 0xffffffff;
                    break;
                case -124:
                case -123:
                case -122:
                    pixels[i] = 0xffffffff;
                    break;
                case 17:
                    pixels[i] = -256;
                    break;
                default:
                    pixels[i] = 0x80133a97;
            }
        }

        // The final true makes createRGBImage keep each pixel's alpha byte.
        minimapImage = Image.createRGBImage(pixels, tileMap.cols, tileMap.rows, true);

        // Clamp view size to map tile dims
        viewTilesH = (VIEW_TILES_H > tileMap.rows) ? (short) tileMap.rows : VIEW_TILES_H;
        viewTilesW = (VIEW_TILES_W > tileMap.cols) ? (short) tileMap.cols : VIEW_TILES_W;
        viewHalfW = (short) (viewTilesW >> 1);
        viewHalfH = (short) (viewTilesH >> 1);
        // Centres the window on the screen point 367,23. A 60 by 40 window starts at 337,3.
        minimapX = 367 - (viewTilesW >> 1);
        minimapY = 23 - (viewTilesH >> 1);
    }
}
