/*
 * Plain mutable record of the hero's state (position, velocity, tile cell, facing, health,
 * weapons, ammo and action timers), with no methods of its own.
 */
package MILE;

// the hero
final class Player
{
    int x;
    int y;
    int z;
    int dx;
    int dy;
    int dz;
    int prevX;
    int prevY;
    int tileX;
    int tileY;
    int facing;
    int health;
    int weapon;
    /**
     * These three arrays have four slots each, matching the four per-weapon hero animation tables
     * in TileData.
     */
    int ammo[] = new int[4];
    int unlockedWeapons[] = new int[4];
    int unlockedWeaponsBackup[] = new int[4];
    int jumpTimer;
    int rollTimer;
    int shootTimer;
    int meleeTimer;
    int meleeTarget;
    int deathFrame;
    int moveTicks;
    int runTicks;
    int aimAngle;
}
