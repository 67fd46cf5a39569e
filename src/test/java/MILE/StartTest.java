package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 1 and 2: the flag screen, then the splash and the main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void a_flagScreenLoadsTheChosenLanguage() throws Exception
    {
        startMidlet();
        // Six DOWNs stop on the last flag, 4; UP then gives 3, Italian.
        for(int i = 0; i < 6; i++)
            press(DOWN);
        press(UP);
        assertEquals(3, Game.language);// the last flag stops the cursor
        press(FIRE);
        waitFor("the splash", () -> Game.gameState == 0);
        // The version label takes the chosen language at once.
        assertEquals("VERSIONE 0.1.49", Messages.versionLabel);
    }

    @Test
    public void b_splashLeadsToTheMainMenuWithTheTune() throws Exception
    {
        assertNotNull(Game.splashImages[2]);
        // gameState 3 loads the title tune; recording here sees the menu start it.
        waitFor("the title tune to load", () -> Game.gameState == 3);
        List<String> tune = record(Game.canvas.music);
        waitFor("the main menu", () -> Game.gameState == 1);
        frames(2);
        // The splash image is freed once the menu shows.
        assertNull(Game.splashImages[2]);
        assertEquals(0, Game.menuScreen);
        assertEquals(1, Game.menuCursor);// Continue is skipped without a save
        assertTrue(tune.contains("start"));
        assertEquals("NUOVA PARTITA", UiStrings.texts[9]);// the chosen language's labels
        assertEquals("NEW GAME", Game.loadStringTable("/T_en", 48)[9]);
        assertTrue(whitePixels(83) > 0);// the menu's first item
    }
}
