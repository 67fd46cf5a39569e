package MILE;

// a sprite part queued to be drawn
final class ObjectState
{
    int state;
    SpriteImage target;
    int startCol;
    int startRow;
    int cost;
    int weight;
    int endCol;
    int endRow;
    int priority;
}
