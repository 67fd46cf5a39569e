package MILE;

// a lift, vertical or horizontal
final class Platform
{
    int x;
    int z;
    /**
     * A horizontal lift runs x from startX to startX + range, e.g. 600 to 696.
     */
    int startX;
    int baseZ;
    int range;
    int row;
    int speed;
    int horizontal;
    int carrying;
    int heroAbove;
}
