/*
 * Calls game routines directly on a level 1 frozen by clearScene, so no frame runs between a call
 * and its assertions. Each test sets the fields a routine reads, including the key arrays
 * pressedKeys and keyStates at index 18 (fire) and 19 and 20 (cursor up and down). Afterwards each
 * test puts back the values the shared game needs. The class fixes no method order, so every test
 * sets up everything it depends on rather than relying on an earlier test. Covered are floor
 * height, text tables and glyph widths, the menu cursor, weapon damage and melee, pickups, lift
 * motion, banner paging and saving.
 */
package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules the jobs rest on, called directly on a frozen level 1
public class RulesTest
{
    static Player hero;

    @BeforeClass
    public static void frozenLevel() throws Exception
    {
        toMenu();
        newGame(0);
        clearScene(1250, 30);
        hero = Game.hero;
    }

    /**
     * With size 4, the box checked runs from x - 4 to x + 4 and from y - 2 to y + 2. For example,
     * x 3 puts a corner at -1, and y at mapRows * 12 - 2 reaches the row past the map; both give
     * 9999. Inside the map the floor is the highest of the corner tiles.
     */
    @Test
    public void floorIsTheHighestCornerAndOutsideTheMapIs9999()
    {
        assertEquals(0, Game.getFloorHeight(4, 30, 4));
        assertEquals(9999, Game.getFloorHeight(3, 30, 4));
        assertEquals(0, Game.getFloorHeight(100, 2, 4));
        assertEquals(9999, Game.getFloorHeight(100, 1, 4));
        assertEquals(0, Game.getFloorHeight(Game.mapCols * 24 - 5, 30, 4));
        assertEquals(9999, Game.getFloorHeight(Game.mapCols * 24 - 4, 30, 4));
        assertEquals(0, Game.getFloorHeight(100, Game.mapRows * 12 - 3, 4));
        assertEquals(9999, Game.getFloorHeight(100, Game.mapRows * 12 - 2, 4));

        // roomHeightMap is indexed [row][column] and counts in steps of 12. From x 116 the box
        // reaches 120, the first pixel of column 5; from y 34 it reaches 36, the first pixel of
        // row 3. So the floor there is 3 * 12 = 36, and moving one pixel back on either axis
        // misses the tile.
        Game.roomHeightMap[3][5] = 3;// the tile right of and behind the box's far corner
        assertEquals(36, Game.getFloorHeight(116, 34, 4));
        assertEquals(0, Game.getFloorHeight(115, 34, 4));
        assertEquals(0, Game.getFloorHeight(116, 33, 4));
        Game.roomHeightMap[3][5] = 0;
    }

    @Test
    public void textsAreLengthPrefixedOrPaddedLatin1()
    {
        // Asking for 48 entries gives an empty string for the last one. Asking for 2 gives an
        // array of just 2.
        String labels[] = Game.loadStringTable("/T_de", 48);
        assertEquals("ZURÜCK", labels[3]);
        assertEquals("", labels[47]);
        assertEquals(2, Game.loadStringTable("/T_de", 2).length);

        Game.language = 1;
        Game.loadTextBlock();
        Game.language = 0;
        assertEquals("DIESE T\uffdcR IST", Game.textLines[4]);// sign-extended, as drawText reads it
        // With its last argument 1, drawText returns the width: 6 for each of the 11 letters and 3
        // for each of the 2 spaces, 72 in all. The plain Ü from the table also measures 6, and a
        // character with no glyph measures like a space: 3 for +, 4 for the dot.
        assertEquals(6 * 11 + 3 * 2, Game.drawText(Game.textLines[4], 0, 0, 1));
        assertEquals(6 * 6, Game.drawText(labels[3], 0, 0, 1));
        assertEquals(3 + 4, Game.drawText("+.", 0, 0, 1));// no glyph: a space
    }

    @Test
    public void menuCursorSkipsContinueOnlyWithoutASave()
    {
        // At cursor 1 with up pressed, the cursor stays on 1 while there is no save, because
        // Continue at 0 is skipped. With a save the cursor moves to 0. With down pressed at 3, the
        // last of four items, the cursor stays at 3.
        int state = Game.gameState;
        Game.gameState = 1;
        Game.menuScreen = 0;
        Game.menuItemCount = 4;
        Game.menuCursor = 1;
        GameView.pressedKeys[19] = 1;
        Game.savedGame = 0;
        Game.moveMenuCursor();
        assertEquals(1, Game.menuCursor);
        Game.savedGame = 1;
        Game.moveMenuCursor();
        assertEquals(0, Game.menuCursor);
        GameView.pressedKeys[19] = 0;
        GameView.pressedKeys[20] = 1;
        Game.menuCursor = 3;
        Game.moveMenuCursor();
        assertEquals(3, Game.menuCursor);
        GameView.pressedKeys[20] = 0;
        Game.gameState = state;
    }

    @Test
    public void eachWeaponTakesItsDamageAndMeleeKillsOrHurtsTheBoss()
    {
        Enemy enemy = Game.enemies[0];
        enemy.spawnIndex = 0;
        enemy.type = 0;
        int damage[] = {1, 2, 3, 99};
        // Fire is held in both key arrays. Each updateHero call then shoots at target 0, taking
        // one round and 1, 2, 3 or 99 health for weapons 0 to 3.
        GameView.pressedKeys[18] = GameView.keyStates[18] = 1;
        for(int weapon = 0; weapon < 4; weapon++)
        {
            enemy.state = 100;
            Game.targetIndex = 0;
            hero.weapon = weapon;
            hero.ammo[weapon] = 5;
            hero.shootTimer = hero.meleeTimer = hero.meleeTarget = -1;
            Game.updateHero();
            assertEquals(100 - damage[weapon], enemy.state);
            assertEquals(4, hero.ammo[weapon]);
        }

        hero.weapon = 0;
        // With no ammo the hero strikes its meleeTarget. Type 2 loses 3 health, 10 to 7, while
        // type 0 drops straight to 0. meleeTimer is reset between the strikes so the second can
        // start.
        hero.ammo[0] = 0;// no ammo: a punch
        hero.meleeTarget = 0;
        enemy.type = 2;
        enemy.state = 10;
        hero.shootTimer = hero.meleeTimer = -1;
        Game.updateHero();
        assertEquals(7, enemy.state);
        enemy.type = 0;
        hero.meleeTimer = -1;
        Game.updateHero();
        assertEquals(0, enemy.state);
        GameView.pressedKeys[18] = GameView.keyStates[18] = 0;
        // Leaves enemy slot 0 free and spawn 0 at -1, the fallen mark.
        enemy.state = Game.enemySpawns[0][0] = -1;
    }

    /**
     * Puts pickup 0 at the hero's position with the given kind, runs collectPickups once and
     * checks that the pickup was used up.
     */
    static void collect(int type)
    {
        SpriteFrame pickup = Game.pickups[0];
        pickup.active = 1;
        pickup.dataIndex = 9;
        pickup.x = hero.x;
        pickup.y = hero.y;
        pickup.z = hero.z;
        pickup.kind = type;
        Game.collectPickups();
        assertEquals(0, pickup.active);
    }

    /**
     * Kind 0 adds ammo to weapon 0 and stops at 99. Kind 4 brings health up to no more than 34.
     * Kind 7 fills weapon 3 up to 99, selects weapon 3 and sets effectId 2.
     */
    @Test
    public void pickupsCapAmmoAt99AndHealthAt34()
    {
        hero.ammo[0] = 90;
        collect(0);
        assertEquals(99, hero.ammo[0]);
        hero.health = 30;
        collect(4);
        assertEquals(34, hero.health);
        hero.ammo[3] = 98;
        collect(7);
        assertEquals(99, hero.ammo[3]);
        assertEquals(3, hero.weapon);
        assertEquals(2, Game.effectId);
        hero.weapon = 0;
    }

    @Test
    public void liftsTurnAtTheirEndsAndEaseBackToTheirSpeed()
    {
        // Past the bottom, z is clamped to 0 and speed turns to 11. The lift then stays at 0 for
        // nine more calls and is at 2 after the tenth. At the top, 71 is clamped to 72 and speed
        // turns to -11.
        Platform lift = Game.platforms[0];// vertical, from 0 up to 72
        lift.z = 1;
        lift.speed = -2;
        Game.updatePlatformMovers();
        assertEquals(0, lift.z);
        assertEquals(11, lift.speed);
        for(int i = 0; i < 9; i++)
            Game.updatePlatformMovers();
        assertEquals(0, lift.z);
        Game.updatePlatformMovers();
        assertEquals(2, lift.z);
        lift.z = 71;
        Game.updatePlatformMovers();
        assertEquals(72, lift.z);
        assertEquals(-11, lift.speed);

        // A horizontal lift is clamped to startX + range, 600 + 96 = 696, and to startX, 600. Its
        // speed becomes 11 and -11 at those ends.
        lift.horizontal = 1;
        lift.startX = 600;
        lift.range = 96;
        lift.x = 695;
        lift.speed = -2;
        Game.updatePlatformMovers();
        assertEquals(696, lift.x);
        assertEquals(11, lift.speed);
        lift.x = 601;
        lift.speed = 2;
        Game.updatePlatformMovers();
        assertEquals(600, lift.x);
        assertEquals(-11, lift.speed);
        // Puts lift 0 back to vertical at x 348.
        lift.horizontal = 0;
        lift.x = 348;
    }

    @Test
    public void bannersPageWithFireOrAfterThreeSecondsThenClose() throws Exception
    {
        Game.startBanner(0, 8);// two pages
        // Six calls slide the banner down to bannerY 24, and fire turns to page 1. The banner
        // stays open for fps * 3 - 1 more calls and closes on the next one, after three seconds.
        // Six more calls slide it back to 0.
        for(int i = 0; i < 6; i++)
            Game.drawBanner();
        assertEquals(24, Game.bannerY);
        GameView.pressedKeys[18] = 1;
        Game.drawBanner();
        GameView.pressedKeys[18] = 0;
        assertEquals(1, Game.bannerPage);
        for(int i = 0; i < Game.canvas.fps * 3 - 1; i++)
            Game.drawBanner();
        assertEquals(1, Game.bannerActive);
        Game.drawBanner();
        assertEquals(0, Game.bannerActive);
        for(int i = 0; i < 6; i++)
            Game.drawBanner();
        assertEquals(0, Game.bannerY);
    }

    @Test
    public void settingsAndProgressRoundTripThroughTheRecordStore()
    {
        Game.audioEnabled = 0;
        Game.worldLevel = 4;
        Game.difficulty = 2;
        hero.unlockedWeapons[2] = 1;
        // loadSettings must bring back sound, level, difficulty and the weapon flags, and set
        // savedGame to 1. Sound and level 0 are then put back.
        Game.saveSettings();
        Game.audioEnabled = 1;
        Game.savedGame = 0;
        Game.worldLevel = 0;
        Game.difficulty = 0;
        hero.unlockedWeapons[2] = 0;
        Game.loadSettings();
        assertEquals(0, Game.audioEnabled);
        assertEquals(1, Game.savedGame);
        assertEquals(4, Game.worldLevel);
        assertEquals(2, Game.difficulty);
        assertEquals(1, hero.unlockedWeapons[2]);
        Game.audioEnabled = 1;
        Game.worldLevel = 0;
    }
}
