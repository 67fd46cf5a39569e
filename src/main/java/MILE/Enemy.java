package MILE;

// an enemy; state is its health, 0 while dying, -1 for a free slot
final class Enemy
{
    int state;
    int type;
    /**
     * Row of Game.enemySpawns this enemy was spawned from.
     */
    int spawnIndex;
    int x;
    int y;
    int z;
    int facing;
    int homing;
    int attackTimer;
    int walkAnim;
    int deathFrame;
    int distSq;
    int aimDir;
}
