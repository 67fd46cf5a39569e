/*
 * Plays one game at difficulty 2 through every level exit to the ending, then continues from the
 * save that game left. The tests share the game that level1 starts and run in name order, so b
 * depends on a having ended with level 6 saved. Each exit is reached by placing the hero on its
 * trigger tile with trigger, and mapCols is checked as a fingerprint of the map that loaded. The
 * second test overwrites level, difficulty and a weapon flag, and expects Continue to bring the
 * saved values back.
 */
package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 14 and 4: each level's trigger loads the next, the ending; Continue
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest
{
    @BeforeClass
    public static void level1() throws Exception
    {
        toMenu();
        // Difficulty 2 is chosen here because b later expects Continue to restore 2.
        newGame(2);
    }

    @Test
    public void a_eachTriggerLoadsTheNextLevelUpToTheEnding() throws Exception
    {
        clearScene(3000, 30);// facing the target of level 1
        thaw();
        press(FIRE);
        // A target spawn whose health entry is 0 counts as destroyed. Level 2 loads only after
        // that.
        assertEquals(0, Game.enemySpawns[15][0]);
        waitFor("level 2", () -> Game.worldLevel == 1 && Game.gameState == 2);
        frames(2);

        freeze();
        for(int i = 16; i < 19; i++)
            Game.enemySpawns[i][0] = 0;// its three targets destroyed
        trigger(235, 2);
        assertEquals(96, Game.mapCols);
        trigger(90, 1);
        assertEquals(200, Game.mapCols);
        trigger(196, 2);
        assertEquals(229, Game.mapCols);
        Game.hero.unlockedWeapons[3] = 1;
        // Weapon 3, unlocked on level 5, must be copied into unlockedWeaponsBackup as level 6
        // loads.
        trigger(225, 3);
        assertEquals(64, Game.mapCols);
        assertEquals(1, Game.hero.unlockedWeaponsBackup[3]);

        freeze();
        Game.enemySpawns[101][0] = 0;// the boss
        Game.bannerActive = 0;
        Game.bannerY = 0;
        thaw();
        // Clearing the banner first lets the closing banner, text base 16, open once the boss
        // entry is 0.
        waitFor("the closing banner", () -> Game.bannerActive == 1 && Game.bannerTextBase == 16);
        for(int page = 0; page < 5; page++)
            press(FIRE);
        waitFor("the ending", () -> Game.gameState == 4 && Game.subMenuMode == 1);
        frames(2);
        assertTrue(whitePixels(42) > 0);
        press(FIRE);
        waitFor("the main menu", () -> Game.gameState == 1);
    }

    @Test
    public void b_continueStartsTheSavedLevel() throws Exception
    {
        frames(2);
        Game.worldLevel = 0;
        Game.difficulty = 0;
        Game.hero.unlockedWeapons[3] = 0;
        // One FIRE is enough because with a save the cursor rests on Continue.
        press(FIRE);// Continue
        waitFor("level 6", () -> Game.gameState == 2);
        frames(2);
        assertEquals(5, Game.worldLevel);
        assertEquals(2, Game.difficulty);
        assertEquals(1, Game.hero.unlockedWeapons[3]);
        // 11 is hard's health, 5 + 2 * 3, so the restored difficulty was applied to the loaded
        // spawns.
        assertEquals(11, Game.enemySpawns[92][0]);
    }
}
