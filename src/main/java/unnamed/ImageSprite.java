/*
 * Draws a sprite's current animation frame at a stored pixel position, mirrored when getFlip()
 * returns -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageSprite extends BaseSprite
{
  private int posX;
  private int posY;
  
  public ImageSprite(ResourceLoader res)
  {
    super(res);
  }
  
  public ImageSprite(ResourceLoader res, int posX, int posY) {
    super(res);
    this.posX = posX;
    this.posY = posY;
  }
  
  public ImageSprite(ResourceLoader res, int posX, int posY, int action) {
    super(res);
    this.posX = posX;
    this.posY = posY;
    
    setAnimIndex(action);
  }
  
  public final void draw(Graphics gfx)
  {
    boolean flipX = getFlip() == -1;
    drawAt(gfx, action, frameIndex, posX, posY, flipX, null);
  }
  
  /**
   * Subtracts the camera offset, turning the stored world position into screen coordinates, and
   * passes offsetData on. The one-argument draw uses the position unchanged.
   */
  public final void draw(Graphics gfx, short[] offsetData) {
    boolean flipX = getFlip() == -1;
    drawAt(gfx, action, frameIndex, posX - Camera.cameraX, posY - Camera.cameraY, flipX, offsetData);
  }
  
  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }
  
  public final void setX(int x) {
    posX = x;
  }
  
  public final void setY(int y) {
    posY = y;
  }
}
