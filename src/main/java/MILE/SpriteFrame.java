package MILE;

// a pickup on screen
final class SpriteFrame
{
    int active;
    int dataIndex;
    int x;
    int z;
    int y;
    /**
     * kind 0 adds ammo, 4 adds health, 7 gives weapon 3 ammo.
     */
    int kind;
}
