package MILE;

// a barrel on screen, or its explosion
final class SpriteBounds
{
    int state;
    /**
     * Row of Game.barrelData; its first column becomes 0 once destroyed.
     */
    int dataIndex;
    int x;
    int y;
    int z;
    int aimDir;
}
