/*
 * Turns a requested view centre into the top-left corner of a 400 by 240 view and writes that
 * view's box into cameraRect. The corner is first clamped to the tile map's pixel size, and also
 * to mapBounds when bounded is set. It then either jumps to the clamped corner or moves part of
 * the way there, and it shifts TileRenderer.overlayOffsetX by about half of the horizontal
 * movement. All state is static and shared, and TileRenderer.tileMap must be set before
 * updateCamera runs.
 */
package unnamed;

import game.CGame;

/**
 * Camera viewport tracking.
 * The camera is clamped to map boundaries.
 */
public final class Camera
{

    public static Entity target;     // Actor to track (player)
    public static boolean bounded; // Clamp to map bounds

    /**
     * Rewritten by every updateCamera call. The cast to short keeps only the low 16 bits of each
     * coordinate.
     */
    public static short[] cameraRect = new short[4]; // {left, top, right, bottom}
    public static short[] mapBounds = new short[4];   // {minX, minY, maxX, maxY}

    public static int cameraX;
    public static int cameraY;
    /**
     * These defaults are half of the 400 by 240 view, so the first computed top-left corner is
     * 0,0.
     */
    public static int viewCenterX = 200;
    public static int viewCenterY = 120;

    /**
     * Only stores the centre; the camera does not move until updateCamera reads it.
     */
    public static void setViewCenter(int x, int y)
    {
        viewCenterX = x;
        viewCenterY = y;
    }

    /**
     * Update camera position to follow the view center.
     *
     */
    public static void updateCamera(boolean useLerp)
    {
        // In the branch where the vertical axis dominates and deltaY is positive, this starting
        // value is kept, so 30 is the vertical cap.
        int stepY = 30; // vertical step for this frame
        int viewLeft = viewCenterX - 200;  // HALF_WIDTH
        int viewTop = viewCenterY - 120;   // HALF_HEIGHT
        int prevCamX = cameraX;

        // mapBounds is applied first and the tile map's pixel size second, so the tighter limit
        // wins. Each far edge stays one pixel inside: with mapBounds[2] = 1000, viewLeft is capped
        // at 599.
        if (bounded)
        {
            if (viewLeft < mapBounds[0])
            {
                viewLeft = mapBounds[0];
            }
            if (viewLeft >= mapBounds[2] - 400)  // SCREEN_WIDTH
            {
                viewLeft = mapBounds[2] - 400 - 1;
            }
            if (viewTop < mapBounds[1])
            {
                viewTop = mapBounds[1];
            }
            if (viewTop >= mapBounds[3] - 240)   // SCREEN_HEIGHT
            {
                viewTop = mapBounds[3] - 240 - 1;
            }
            if (viewLeft < 0)
            {
                viewLeft = 0;
            }
            if (viewLeft >= TileRenderer.tileMap.pixelWidth - 400)
            {
                viewLeft = TileRenderer.tileMap.pixelWidth - 400 - 1;
            }
            if (viewTop < 0)
            {
                viewTop = 0;
            }
            if (viewTop >= TileRenderer.tileMap.pixelHeight - 240)
            {
                viewTop = TileRenderer.tileMap.pixelHeight - 240 - 1;
            }
        }
        else
        {
            if (viewLeft < 0)
            {
                viewLeft = 0;
            }
            if (viewLeft >= TileRenderer.tileMap.pixelWidth - 400)
            {
                viewLeft = TileRenderer.tileMap.pixelWidth - 400 - 1;
            }
            if (viewTop < 0)
            {
                viewTop = 0;
            }
            if (viewTop >= TileRenderer.tileMap.pixelHeight - 240)
            {
                viewTop = TileRenderer.tileMap.pixelHeight - 240 - 1;
            }
        }

        // With useLerp false, the else branch places the camera directly on the clamped corner.
        if (useLerp)
        {
            // Step toward the target; the dominant axis is limited to 30 before halving.
            int deltaX = viewLeft - cameraX;
            int deltaY = viewTop - cameraY;
            int dx, dy;
            if (deltaX >= 0)
            {
                dx = deltaX;
            }
            else
            {
                dx = -deltaX;
            }
            if (deltaY >= 0)
            {
                dy = deltaY;
            }
            else
            {
                dy = -deltaY;
            }

            // Each move is limited along the dominant axis, and the other axis is scaled with an
            // 8.8 fixed-point slope. For deltaX = 90 and deltaY = 45, the slope is 128, which gives a step
            // of 30 by 15 before halving.
            if (dx > dy)
            {
                if (dx > 30)
                {
                    int slope = (deltaY << 8) / deltaX;
                    if (deltaX > 0)
                    {
                        deltaX = 30;
                    }
                    else
                    {
                        deltaX = -30;
                    }
                    stepY = deltaX * slope >> 8;
                }
                else
                {
                    // The horizontal axis dominates but the distance is within 30, so both deltas
                    // are used whole before halving.
                    stepY = deltaY;
                }
            }
            else if (dx < dy && dy > 30)
            {
                // Vertical axis dominates. Example: deltaX = 20 and deltaY = -80 give a slope of
                // -64 and stepY = -30, so deltaX becomes -30 * -64 >> 8 = 7.
                int slope = (deltaX << 8) / deltaY;
                if (deltaY <= 0)
                {
                    stepY = -30;
                }
                deltaX = stepY * slope >> 8;
            }
            else
            {
                // Also reached when dx equals dy, including 0 and 0; neither delta is capped in
                // that case.
                stepY = deltaY;
            }

            // Steps larger than 5 are halved and smaller ones are applied whole, so the camera
            // lands exactly on the target. A delta of 4 moves 4, and a delta of 30 moves 15.
            if (Math.abs(deltaX) > 5)
            {
                cameraX += (deltaX / 2);  // halve horizontal step
            }
            else
            {
                cameraX += deltaX;
            }
            // Integer division truncates toward zero, so a step of -15 moves -7.
            cameraY += Math.abs(stepY) > 5 ? stepY / 2 : stepY;  // halve vertical step
        }
        else
        {
            // Resetting the centre from the clamped corner keeps a later eased update from chasing
            // a centre that lies outside the bounds.
            cameraX = viewLeft;
            cameraY = viewTop;
            viewCenterX = cameraX + 200;
            viewCenterY = cameraY + 120;
        }

        int camLeft;
        int camTop;
        int camRight;
        int camBottom;

        camLeft = cameraX;
        camTop = cameraY;
        // The right and bottom edges are one screen width and height past the corner.
        camRight = cameraX + 400;   // SCREEN_WIDTH
        camBottom = cameraY + 240;   // SCREEN_HEIGHT

        cameraRect[0] = (short) camLeft;
        cameraRect[1] = (short) camTop;
        cameraRect[2] = (short) camRight;
        cameraRect[3] = (short) camBottom;

        // Moves the overlay by half the camera movement. Displacements of -1, 0 or 1 are applied
        // whole, and 3 becomes 1.
        if (TileRenderer.overlayImage != null)
        {
            if (CGame.hasFlag((byte) 2) || CGame.hasFlag((byte) 4))
            {
                int displacement = prevCamX - cameraX;
                if (Math.abs(displacement) >= 2)
                {
                    displacement = displacement / 2;
                }
                TileRenderer.overlayOffsetX += displacement;
                // Java's % keeps the sign of the offset, so the result stays strictly between
                // minus and plus the image width.
                TileRenderer.overlayOffsetX = TileRenderer.overlayOffsetX
                        % TileRenderer.overlayImage.getWidth();
            }
        }
    }

}
