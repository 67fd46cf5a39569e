package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 3 and 12: a new game, with and without a save; the pause menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    @BeforeClass
    public static void mainMenu() throws Exception
    {
        toMenu();
    }

    @Test
    public void a_newGameTellsTheStoryAndStartsLevel1() throws Exception
    {
        press(FIRE);
        assertEquals(6, Game.menuScreen);// no save: straight to the difficulty
        press(DOWN);
        // One DOWN picks normal, difficulty 1.
        press(FIRE);
        // gameState 4 is the story.
        assertEquals(4, Game.gameState);
        assertEquals(1, Game.difficulty);
        assertTrue(whitePixels(42) > 0);// the story's first line
        press(FIRE);
        // menuSection 1 is the second story page.
        assertEquals(1, Game.menuSection);
        press(FIRE);
        waitFor("level 1", () -> Game.gameState == 2);
        frames(2);
        assertEquals(0, Game.worldLevel);
        assertEquals(48, Game.hero.x);
        assertEquals(4, Game.hero.y);
        assertEquals(7, Game.enemySpawns[0][0]);// normal: 5 + 2
        assertEquals(1, Game.savedGame);// saved
    }

    @Test
    public void b_pauseResumesTogglesSoundAndQuits() throws Exception
    {
        freeze();
        Game.worldLevel = 2;// on to level 4, the one without banners
        trigger(90, 1);
        // BACK opens the pause menu.
        press(BACK);
        assertEquals(1, Game.pauseStage);
        int x = Game.hero.x;
        // An unchanged x while RIGHT is held shows the game is paused.
        hold(RIGHT, 3);
        assertEquals(x, Game.hero.x);// paused
        press(FIRE);// Resume
        assertEquals(0, Game.pauseStage);
        press(BACK);
        press(DOWN);
        press(FIRE);// sound
        assertEquals(0, Game.audioEnabled);
        // A second FIRE turns sound back on.
        press(FIRE);
        assertEquals(1, Game.audioEnabled);
        // Recorded before Quit, so the main menu starting the tune is seen.
        List<String> tune = record(Game.canvas.music);
        press(DOWN);
        press(FIRE);// Quit
        waitFor("the main menu", () -> Game.gameState == 1);
        frames(1);
        assertTrue(tune.contains("start"));
    }

    // after level 4 too, the story has its text
    @Test
    public void c_newGameOverASaveAsksFirst() throws Exception
    {
        frames(2);
        // The save made by the first test puts the cursor on Continue.
        assertEquals(0, Game.menuCursor);// Continue, now that there is a save
        press(DOWN);
        press(FIRE);
        // A new game over a save asks first, on screen 2.
        assertEquals(2, Game.menuScreen);
        press(FIRE);// No
        assertEquals(0, Game.menuScreen);
        // Back on the main menu, DOWN to New Game again; Yes sits below No.
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);// Yes
        assertEquals(6, Game.menuScreen);
        // Two DOWNs pick hard.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(whitePixels(42) > 0);
        press(FIRE);
        press(FIRE);
        waitFor("level 1", () -> Game.gameState == 2);
        frames(2);
        assertEquals(2, Game.difficulty);
        assertEquals(11, Game.enemySpawns[0][0]);// hard: 5 + 2 * 3
    }
}
