package MILE;

// a sprite part queued to be drawn
final class ObjectState
{
    int state;
    /**
     * The image this part is cut from, with its size.
     */
    SpriteImage image;
    int x;
    int y;
    int width;
    int height;
    int sourceX;
    int sourceY;
    int flip;
}
