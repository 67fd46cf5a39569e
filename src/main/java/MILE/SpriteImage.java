package MILE;

import javax.microedition.lcdui.Image;

// an image with its size
final class SpriteImage
{
    Image image;
    /**
     * Pixel size of image, kept alongside it.
     */
    int width;
    int height;
}
