/*
 * Plays level 1 at difficulty 0 through banners, movement, combat, pickups, sounds, lifts and
 * death. Each test places the hero with clearScene on a known spot of the level's own map, then
 * lets the frame loop run. The tests share one game and one hero and run in name order, so each
 * builds on the state the last one left; f moves on to level 5 and g ends the game. Spawn entries
 * are edited while the game is frozen: index 0 holds health, index 2 the tile row and index 4 the
 * x position, as test c sets them.
 */
package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 11, 7, 8, 9, 15, 10 and 13, played on the levels' own data
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * Game.hero is read once after setup; each test then reads and writes this object directly.
     */
    static Player hero;

    @BeforeClass
    public static void level1() throws Exception
    {
        toMenu();
        newGame(0);
        hero = Game.hero;
    }

    @Test
    public void a_bannersShowAndPageWithFire() throws Exception
    {
        // A level opens with its briefing banner, text block 0.
        assertEquals(1, Game.bannerActive);// the briefing
        assertEquals(0, Game.bannerTextBase);
        // Six frames let the banner slide in to its full height before row 2 is checked for text.
        frames(6);
        assertTrue(whitePixels(2) > 0);
        press(FIRE);
        assertEquals(0, Game.bannerActive);

        // Tile 35, 2 is marked: 35 * 24 + 12 = 852 and 2 * 12 + 6 = 30 centre the hero on it.
        // There HASH opens banner text 12. That banner has three pages: after two FIREs bannerPage
        // is 2 and the banner is still open, and the third FIRE closes it.
        clearScene(35 * 24 + 12, 2 * 12 + 6);// a marked tile
        thaw();
        press(HASH);
        assertEquals(1, Game.bannerActive);
        assertEquals(12, Game.bannerTextBase);
        press(FIRE);
        press(FIRE);
        assertEquals(2, Game.bannerPage);
        assertEquals(1, Game.bannerActive);
        press(FIRE);
        assertEquals(0, Game.bannerActive);
    }

    @Test
    public void b_heroWalksRunsJumpsRollsAndIsBlocked() throws Exception
    {
        clearScene(1250, 18);
        thaw();
        Game.canvas.keyPressed(RIGHT);
        // After two frames walking has begun. From then on each frame moves the hero 3 pixels, and
        // after ten more frames of holding the key the hero runs at 6 a frame.
        frames(2);
        int x = hero.x;
        frames(1);
        assertEquals(x + 3, hero.x);// walking
        frames(10);
        x = hero.x;
        frames(1);
        assertEquals(x + 6, hero.x);// running
        Game.canvas.keyReleased(RIGHT);
        frames(2);

        // Holding UP raises y and holding DOWN lowers it.
        int y = hero.y;
        hold(UP, 3);
        assertTrue(hero.y > y);
        y = hero.y;
        hold(DOWN, 3);
        assertTrue(hero.y < y);

        // A jump with JUMP_RIGHT carries the hero more than 30 pixels right. It ends with
        // jumpTimer back at -1 and z back at 0.
        x = hero.x;
        Game.canvas.keyPressed(JUMP_RIGHT);
        waitFor("the jump", () -> hero.z > 0);
        Game.canvas.keyReleased(JUMP_RIGHT);
        waitFor("the landing", () -> hero.jumpTimer == -1);
        assertEquals(0, hero.z);
        assertTrue(hero.x > x + 30);

        // A roll to the left moves the hero more than 30 pixels left and turns it to facing 0.
        x = hero.x;
        press(ROLL_LEFT);
        waitFor("the roll", () -> hero.rollTimer == -1);
        assertTrue(hero.x < x - 30);
        assertEquals(0, hero.facing);

        // From x 230 the hero walks right for 12 frames and must stop before the barrel. The
        // hero's x plus 4 stays below 264, the left edge of tile 11 (11 * 24).
        clearScene(230, 30);// a barrel two tiles to the right
        thaw();
        hold(RIGHT, 12);
        assertTrue(hero.x > 250 && hero.x + 4 < 264);
    }

    @Test
    public void c_heroTargetsShootsKillsPunchesAndIsHurt() throws Exception
    {
        clearScene(1250, 30);
        // Three mercenaries with health 5 stand on row 2. The hero faces right, so the target must
        // be spawn 1, the nearest one ahead, and not spawn 0 behind it.
        int place[][] = {{1210, 0}, {1280, 1}, {1310, 2}};// behind, nearest ahead, further ahead
        for(int[] at : place)
        {
            Game.enemySpawns[at[1]][0] = 5;
            Game.enemySpawns[at[1]][2] = 2;
            Game.enemySpawns[at[1]][4] = (short)at[0];
        }
        thaw();
        assertEquals(1, Game.enemies[Game.targetIndex].spawnIndex);
        press(FIRE);
        // One pistol shot uses one round and takes one point of health, 5 to 4.
        assertEquals(19, hero.ammo[0]);
        assertEquals(4, Game.enemySpawns[1][0]);

        // At health 1 the next shot kills the enemy. Its spawn entry falls to -1, and targeting
        // moves on to spawn 2.
        Game.enemySpawns[1][0] = 1;
        frames(1);
        press(FIRE);
        waitFor("the enemy to fall", () -> Game.enemySpawns[1][0] == -1);
        frames(1);
        assertEquals(2, Game.enemies[Game.targetIndex].spawnIndex);

        // With no ammo, spawn 2 is moved 10 pixels ahead on the hero's row so that it attacks.
        // FIRE then punches instead of shooting.
        freeze();
        hero.ammo[0] = 0;
        Game.enemySpawns[2][4] = (short)(hero.x + 10);
        Game.enemySpawns[2][2] = (short)(hero.y / 12);
        thaw();
        waitFor("the enemy to hurt the hero", () -> hero.health < 34);
        press(FIRE);
        waitFor("the punched enemy to fall", () -> Game.enemySpawns[2][0] == -1);

        clearScene(230, 30);// the barrel at tile 11, 2
        hero.ammo[0] = 20;
        thaw();
        // The barrel raises the floor at x 276 to 24. Target indexes from 100 up name barrels
        // rather than enemies. Once the barrel is shot, barrelData[0][0] is 0 and the floor is
        // back to 0.
        assertEquals(24, Game.getFloorHeight(276, 30, 4));
        assertTrue(Game.targetIndex >= 100);
        press(FIRE);
        assertEquals(0, Game.barrelData[0][0]);
        assertEquals(0, Game.getFloorHeight(276, 30, 4));
    }

    @Test
    public void d_pickupsAndTheWeaponKey() throws Exception
    {
        // A pickup is collected in the frames right after thaw. This ammo box adds 25, 20 to 45,
        // and sets pickupData[3][0] to 0.
        clearScene(38 * 24 + 12, 3 * 12 + 6);// ammo
        hero.ammo[0] = 20;
        thaw();
        assertEquals(45, hero.ammo[0]);
        assertEquals(0, Game.pickupData[3][0]);

        clearScene(17 * 24 + 12, 3 * 12 + 6);// health
        hero.health = 30;
        thaw();
        assertEquals(34, hero.health);

        // The machine gun pickup unlocks weapon 1, selects it and sets effectId to 0.
        clearScene(70 * 24 + 12, 3 * 12 + 6);// the machine gun
        thaw();
        assertEquals(1, hero.weapon);
        assertEquals(1, hero.unlockedWeapons[1]);
        assertEquals(0, Game.effectId);

        // STAR is held until the weapon changes. Weapons 2 and 3 are locked, so the next weapon
        // after 1 is 0.
        Game.canvas.keyPressed(STAR);
        waitFor("the next weapon", () -> hero.weapon != 1);
        Game.canvas.keyReleased(STAR);
        assertEquals(0, hero.weapon);// 2 and 3 are locked
    }

    @Test
    public void e_shotsAndExplosionsPlayTheirSounds() throws Exception
    {
        clearScene(1250, 30);
        // Slot 1 plays the shot sound and slot 2 the explosion; weapon 3's shot sets off the
        // explosion sound. With soundEnabled at 0, slot 1 must get no call at all.
        List<String> shot = record(Game.canvas.screen.slots[1]);
        List<String> explosion = record(Game.canvas.screen.slots[2]);
        hero.weapon = 0;
        thaw();
        press(FIRE);
        assertTrue(shot.contains("start"));

        freeze();
        hero.weapon = 3;
        hero.unlockedWeapons[3] = 1;
        thaw();
        press(FIRE);
        assertTrue(explosion.contains("start"));

        freeze();
        Game.canvas.soundEnabled = 0;
        hero.weapon = 0;
        shot.clear();
        thaw();
        press(FIRE);
        Game.canvas.soundEnabled = 1;
        assertTrue(shot.isEmpty());
    }

    @Test
    public void f_liftsCarryTheHero() throws Exception
    {
        // Lift 0 starts at the bottom moving up at speed 12. It picks up the hero standing at z 0,
        // holds it at 72 when its speed turns negative at the top, and then the hero's z follows
        // the lift's z on the way down.
        Platform lift = Game.platforms[0];// vertical, 0 to 72
        clearScene(lift.x, 54);
        lift.z = 0;
        lift.speed = 12;// just turned at the bottom
        thaw();
        waitFor("the ride up", () -> lift.carrying == 1);
        waitFor("the top", () -> lift.speed < 0);
        frames(1);
        assertEquals(72, hero.z);
        waitFor("the ride down", () -> lift.z < 60);
        frames(1);
        assertEquals(lift.z, hero.z);

        freeze();
        // From level index 2, exits 90, 1 and 196, 2 load levels 4 and 5.
        Game.worldLevel = 2;// on to level 5, which has horizontal lifts
        trigger(90, 1);
        trigger(196, 2);
        Platform across = Game.platforms[3];
        clearScene(across.x, 54);
        // Dropped from z 130 onto lift 3, the hero must land at 120. While the lift moves away
        // from startX, the hero keeps the same x offset from it.
        hero.z = 130;
        thaw();
        waitFor("the landing on the lift", () -> across.carrying == 1);
        int x = hero.x - across.x;
        frames(15);
        assertEquals(120, hero.z);
        assertEquals(x, hero.x - across.x);
        assertTrue(across.x != across.startX);
    }

    @Test
    public void g_deathRestoresTheWeaponsOfTheLevelStart() throws Exception
    {
        freeze();
        // The backup is copied before a weapon flag is flipped. After health 0 the death animation
        // reaches frame 3, the game returns to the menu, and the unlocked weapons match the copy
        // again.
        int start[] = hero.unlockedWeaponsBackup.clone();
        hero.unlockedWeapons[2] = 1 - start[2];
        hero.health = 0;
        thaw();
        waitFor("the main menu", () -> Game.gameState == 1);
        assertEquals(3, hero.deathFrame);
        assertArrayEquals(start, hero.unlockedWeapons);
    }
}
