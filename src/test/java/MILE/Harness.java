package MILE;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

// starts MILEENTRY in MicroEmulator's headless mode in this JVM and plays it through GameView's keys
final class Harness
{
    /**
     * MIDP reports the keypad digits, * and # by their ASCII codes, so UP is key 2 and FIRE key 5.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, JUMP_RIGHT = 51, ROLL_LEFT = 55,
            STAR = 42, HASH = 35, BACK = -4;

    static void startMidlet() throws Exception
    {
        // Loading the MIDlet with the system class loader lets the tests read and write the same
        // static Game fields the game runs on.
        Headless.main(new String[] {"--usesystemclassloader", "MILE.MILEENTRY"});
        // A set canvas and gameState -4 mark the flag screen.
        waitFor("the flag screen", () -> Game.canvas != null && Game.gameState == -4);
    }

    // starts the game in English, skips the splash and waits for the main menu
    static void toMenu() throws Exception
    {
        startMidlet();
        press(FIRE);
        waitFor("the splash", () -> Game.gameState == 0);
        // Pushing the frame counter past the splash's wait skips it.
        Game.frameCounter = 91;
        waitFor("the main menu", () -> Game.gameState == 1);
        // Two frames so the menu has been drawn before any pixel is read.
        frames(2);
    }

    // a new game from the main menu without a save: difficulty, both story pages, then level 1
    static void newGame(int difficulty) throws Exception
    {
        press(FIRE);
        // The cursor starts on the first difficulty, so each DOWN picks the next one.
        for(int i = 0; i < difficulty; i++)
            press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("level 1", () -> Game.gameState == 2);
        frames(2);
    }

    // holds a key over two frames of the frame loop
    static void press(int key) throws Exception
    {
        // Held for two frames so at least one whole frame sees the key down, wherever in a frame
        // the press lands.
        Game.canvas.keyPressed(key);
        frames(2);
        Game.canvas.keyReleased(key);
        frames(2);
    }

    /**
     * Holds the key for count frames, then gives the release one frame to register.
     */
    static void hold(int key, int count) throws Exception
    {
        Game.canvas.keyPressed(key);
        frames(count);
        Game.canvas.keyReleased(key);
        frames(1);
    }

    // waits for the frame loop to finish count frames; on the flag screen it has none, so this sleeps
    static void frames(int count) throws Exception
    {
        if(Game.gameState == -4)
        {
            Thread.sleep(150 * count);
            return;
        }
        // end is fixed before waiting, so frames already run do not count.
        int end = Game.canvas.frameCount + count;
        waitFor(count + " frames", () -> Game.canvas.frameCount >= end);
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception
    {
        // Every wait fails after 30 seconds, naming what it waited for, so a stuck game fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while(!done.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    // stops the frame loop by showing another screen, so a test can set the game up or call it directly
    static void freeze() throws Exception
    {
        // Showing a Form hides the canvas, which stops the frame loop.
        Display.getDisplay(MILEENTRY.instance).setCurrent(new Form(""));
        waitFor("the game to be hidden", () -> !Game.canvas.isShown());
        int frame;
        // Waits until frameCount holds still for 200 ms, so a frame already under way ends before
        // the test touches state.
        do
        {
            frame = Game.canvas.frameCount;
            Thread.sleep(200);
        } while(frame != Game.canvas.frameCount);
    }

    /**
     * Shows the game again, which restarts the frame loop.
     */
    static void thaw() throws Exception
    {
        Display.getDisplay(MILEENTRY.instance).setCurrent(Game.canvas);
        waitFor("the game to be shown", () -> Game.canvas.isShown());
        frames(2);// spawning follows the camera of the frame before
    }

    // a frozen level with no mercenaries, no banner and the hero standing at x, y
    static void clearScene(int x, int y) throws Exception
    {
        freeze();
        // -1 marks a spawn gone, as a kill does; spawns with column 3 at 10 or more keep their
        // state.
        for(int i = Game.enemyRanges[Game.worldLevel][0]; i < Game.enemyRanges[Game.worldLevel][1]; i++)
            if(Game.enemySpawns[i][3] < 10)
                Game.enemySpawns[i][0] = -1;
        // -1 frees each of the six enemy slots.
        for(int i = 0; i < 6; i++)
            Game.enemies[i].state = -1;
        Game.bannerActive = 0;
        Game.bannerY = 0;
        Game.hero.x = x;
        Game.hero.y = y;
        // z on the floor, so the hero neither falls nor stands inside a box.
        Game.hero.z = Game.getFloorHeight(x, y, 4);
        Game.hero.dx = Game.hero.dy = Game.hero.dz = 0;
        // -1 means no jump, roll, shot or punch under way; the landing and roll checks wait for
        // -1.
        Game.hero.jumpTimer = Game.hero.rollTimer = Game.hero.shootTimer = Game.hero.meleeTimer = -1;
        // 34 is full health, the cap the pickups keep.
        Game.hero.health = 34;
        Game.hero.facing = 1;
    }

    // stands the hero on a level's exit tile and waits for the next level
    static void trigger(int tileX, int tileY) throws Exception
    {
        int next = Game.worldLevel + 1;
        // Tiles are 24 pixels wide and 12 deep, so this is the tile's centre; tile 90, 1 gives
        // 2172, 18.
        clearScene(tileX * 24 + 12, tileY * 12 + 6);
        thaw();
        // next + 1 because worldLevel counts from 0.
        waitFor("level " + (next + 1), () -> Game.worldLevel == next && Game.gameState == 2);
        frames(2);// the first ends the frame that showed the loading text
    }

    // how many pixels of row y of the last frame are white, the colour of the placeholder font
    static int whitePixels(int y) throws Exception
    {
        // MicroEmulator's GameCanvas holds the drawn frame in its field offscreenBuffer, which
        // needs setAccessible to read.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        // One row as wide as the screen.
        int row[] = new int[GameView.screenWidth];
        ((Image)buffer.get(Game.canvas)).getRGB(row, 0, row.length, 0, y, row.length, 1);
        int count = 0;
        // getRGB gives ARGB, so 0xffffffff is opaque white.
        for(int pixel : row)
            if(pixel == 0xffffffff)
                count++;
        return count;
    }

    // puts a player in a sound slot that records what the game calls on it
    static List<String> record(Slot slot)
    {
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // A dynamic proxy stands in for Player without a media backend.
        slot.player = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            if(method.getName().equals("getState"))// started if the last start came after the last stop
                return calls.lastIndexOf("start") > calls.lastIndexOf("stop") ? Player.STARTED : Player.PREFETCHED;
            Class<?> type = method.getReturnType();
            // Primitive returns get 0 because null cannot be unboxed; other calls get null.
            return type == int.class ? (Object)0 : type == long.class ? (Object)0L : null;
        });
        return calls;
    }
}
