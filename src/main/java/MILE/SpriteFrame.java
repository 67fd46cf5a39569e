package MILE;

// a pickup on screen
final class SpriteFrame
{
    int speed;
    int delay;
    int startX;
    int startY;
    int endX;
    int endY;
}
