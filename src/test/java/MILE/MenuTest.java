/*
 * Drives the main menu through settings, help, about and exit on one shared MIDlet, in name order,
 * so the exit test runs last. Sound toggling is checked three ways: the soundEnabled flag, the int
 * at the start of record 1 in the record store, and the calls logged by proxy players put into the
 * music and effect slots. Hiding the game behind a Form must stop every sound, and showing it
 * again must restart the tune. Text screens are checked by counting white pixels on one row of the
 * last frame.
 */
package MILE;

import static MILE.Harness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// jobs 5 and 6: settings, help and about; exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void mainMenu() throws Exception
    {
        toMenu();
    }

    static int savedSound() throws Exception
    {
        // Opens the store without creating it, so this throws if the settings were never saved.
        RecordStore store = RecordStore.openRecordStore("XXX", false);
        byte record[] = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    @Test
    public void a_settingsTurnSoundOffAndOnShowHelpAndAbout() throws Exception
    {
        List<String> tune = record(Game.canvas.music);
        press(DOWN);
        press(FIRE);
        assertEquals(1, Game.menuScreen);
        // FIRE on the first settings item switches sound off; RIGHT on the same item switches it
        // back on, and each change is written at once.
        press(FIRE);
        assertEquals(0, Game.canvas.soundEnabled);
        assertEquals(0, savedSound());
        assertTrue(tune.contains("stop"));
        press(RIGHT);
        assertEquals(1, Game.canvas.soundEnabled);
        assertEquals(1, savedSound());
        assertTrue(tune.contains("start"));

        List<String> shot = record(Game.canvas.screen.slots[1]);
        List<String> explosion = record(Game.canvas.screen.slots[2]);
        freeze();// another screen hides the game
        assertEquals("stop", tune.get(tune.size() - 1));
        assertTrue(shot.contains("stop") && explosion.contains("stop"));
        thaw();
        assertEquals("start", tune.get(tune.size() - 1));

        press(DOWN);
        press(FIRE);
        assertEquals(5, Game.menuScreen);
        assertTrue(whitePixels(62) > 0);
        press(RIGHT);
        // The second RIGHT leaves the scroll at 1, so paging stops at the last page instead of
        // running past it.
        press(RIGHT);
        assertEquals(1, Game.menuScroll);// two pages
        press(LEFT);
        assertEquals(0, Game.menuScroll);
        press(FIRE);
        assertEquals(1, Game.menuScreen);

        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(3, Game.menuScreen);
        frames(2);
        assertEquals("VERSION 0.1.49", Messages.versionLabel);
        // The about screen draws its text lines, version label included, and the test expects
        // white pixels on row 62.
        assertTrue(whitePixels(62) > 0);// the version's line
        press(BACK);
        assertEquals(1, Game.menuScreen);
    }

    @Test
    public void b_exitAsksFirstAndYesEndsTheMidlet() throws Exception
    {
        while(Game.menuScreen != 0)
            press(BACK);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, Game.menuScreen);
        press(FIRE);// No
        assertEquals(0, Game.menuScreen);
        press(BACK);
        assertEquals(4, Game.menuScreen);
        press(DOWN);
        // The key is pressed without the paired release that press would send, because press waits
        // for frames that a stopped frame loop never delivers.
        Game.canvas.keyPressed(FIRE);// Yes
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MILEENTRY.instance);
        // If frameCount stays the same for half a second, the frame loop ended with the MIDlet.
        int frame = Game.canvas.frameCount;
        Thread.sleep(500);
        assertEquals(frame, Game.canvas.frameCount);
    }
}
