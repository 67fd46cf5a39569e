/*
 * Runs a small side-scrolling shooter as a state machine driven by the static gameState code:
 * paint() is called once per frame and draws or updates whatever that code selects (language
 * choice, splash, menu, loading screens, story text or the game itself). A change of mode is
 * requested by setting nextState and returnState, switching gameState to 3 and raising
 * canvas.frameDone; enterNextState later copies nextState into gameState and runs the matching
 * loader. During play, updateFrame spawns enemies, pickups and barrels from static tables whenever
 * they come near the camera, moves everything, resolves shooting and level triggers, and then
 * renders through a depth-ordered draw queue. Almost all state is static and shared by every
 * method, and settings plus progress are kept in an MIDP record store.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the whole game in static fields and methods, so canvas must be attached through
 * attachCanvas before any other method draws, loads or reads input.
 */
final class Game
{

    /**
     * Flag strip for the language picker; loaded and freed inside loadStartAssets, around the
     * blocking chooseLanguage loop.
     */
    static SpriteImage flagImage;
    /**
     * View through which every draw, key read, resource read and sound call goes; set once by
     * attachCanvas.
     */
    static GameView canvas;
    Slot []slots = { null, null, null, null };
    /**
     * Width and height of the current room in tiles, set by buildRoomTiles; drawTileMap uses
     * roomCols as the row stride of roomTileIds.
     */
    static int roomCols;
    static int roomRows;
    static SpriteImage heroDeathImage;
    static SpriteImage pickupsImage;
    static SpriteImage explosionImage;
    static SpriteImage mercImage;
    static SpriteImage barrelImage;
    static SpriteImage heroImage;
    static SpriteImage liftImage;
    static SpriteImage rollImage;
    static SpriteImage tobyImage;
    /**
     * Animation tables for the hero, picked by drawHero from TileData according to hero.weapon
     * every frame before any of them is drawn.
     */
    static short heroWalkFrames[];
    static short heroJumpFrames[];
    static short heroShootFrames[];
    static short heroCrouchFrames[];
    static short heroAimFrames[];
    static short heroHurtFrames[];
    static short heroStandFrames[];
    static short heroDashFrames[];
    /**
     * Per-level script counters used by checkLevelTriggers and drawLevelCounters; initGame zeroes
     * all 16 entries at the start of each level.
     */
    static int roomProgress[] = new int[16];
    /**
     * 1 while a text banner should be shown; it also blocks hero controls and enemy attacks.
     */
    static int bannerActive = 0;
    /**
     * Current slide height of the banner in pixels, from 0 (hidden) to 24 (fully shown); the HUD
     * is pushed down by the same amount.
     */
    static int bannerY = 0;
    /**
     * Text lines currently in use: the 58-line help text in the front end, or the 44-line level
     * block during play; drawBanner and drawStory index into it.
     */
    static String textLines[];
    static byte textBytes[];
    /**
     * First line in textLines of the running banner and how many lines it has; pages are four
     * lines each.
     */
    static int bannerTextBase = 0;
    static int bannerTextCount = 0;
    /**
     * Frames the banner page has been fully visible; a page turns after three seconds.
     */
    static int bannerTimer = 0;
    static int bannerPage = 0;
    /**
     * Chosen difficulty 0..2, taken from the difficulty menu cursor; it raises enemy health in
     * initGame and enemy fire rate in updateEnemies.
     */
    static int difficulty = 0;
    /**
     * Pause state: 0 playing, 1 pause menu shown, 2 quit back to the front end.
     */
    static int pauseStage = 0;
    /**
     * 0 makes drawStory show story text, 1 makes it show the ending texts.
     */
    static int subMenuMode = 0;
    /**
     * Frames left for the message drawn above the hero, and which message (UiStrings entry 27 +
     * effectId) it is.
     */
    static int effectTimer = 0;
    static int effectId;
    /**
     * Number of platforms in use for the current level; only platforms[0..platformCount-1] exist
     * and are updated.
     */
    static int platformCount = 0;
    /**
     * Extra vertical screen offset applied when drawing platforms; 12 on level 1, otherwise 0.
     */
    static int platformYOffset = 0;
    static Platform platforms[] = new Platform[16];
    /**
     * Rectangles {source x, source y, width, height} inside pickupsImage; rows are indexed by
     * pickup kind for pickups and by weapon number for the HUD icon.
     */
    static int hudSpriteRects[][] = {{50, 24, 9, 18}, {48, 7, 14, 17}, {14, 0, 15, 13}, {0, 21, 22, 21}, {0, 0, 14, 12}, {22, 21, 25, 10}, {29, 0, 26, 8}, {22, 32, 26, 11}};
    /**
     * Pool of six live pickups, refilled every frame from pickupData by spawnPickups.
     */
    static SpriteFrame pickups[] = new SpriteFrame[6];
    /**
     * Per level, a half-open range [start, end) of rows in pickupData; for example level 1 uses
     * rows 14 to 25.
     */
    static int pickupRanges[][] = {{0, 13}, {14, 26}, {26, 31}, {31, 44}, {44, 60}, {60, 63}};
    /**
     * Pickup rows {present flag, tile column, tile row, kind}; world x is column*24+12 and y is
     * row*12, and the flag is cleared for good when the pickup is collected.
     */
    static short pickupData[][] = {{1, 17, 3, 4}, {1, 63, 2, 4}, {1, 102, 0, 4}, {1, 38, 3, 0}, {1, 70, 3, 5}, {1, 87, 1, 1}, {1, 95, 2, 1}, {1, 108, 0, 1}, {1, 117, 1, 1}, {1, 114, 0, 0}, {1, 21, 2, 0}, {1, 41, 0, 0}, {1, 58, 0, 0}, {1, 80, 2, 0}, {1, 32, 2, 4}, {1, 134, 0, 4}, {1, 181, 3, 4}, {1, 174, 0, 7}, {1, 185, 3, 3}, {1, 205, 1, 3}, {1, 141, 0, 1}, {1, 210, 0, 0}, {1, 43, 2, 1}, {1, 26, 4, 5}, {1, 72, 0, 0}, {1, 108, 0, 1}, {1, 29, 1, 0}, {1, 58, 0, 1}, {1, 40, 0, 0}, {1, 35, 1, 4}, {1, 59, 1, 4}, {1, 12, 1, 6}, {1, 91, 1, 4}, {1, 160, 0, 4}, {1, 200, 0, 0}, {1, 20, 2, 2}, {1, 40, 2, 0}, {1, 60, 1, 1}, {1, 80, 0, 0}, {1, 100, 2, 2}, {1, 120, 0, 0}, {1, 140, 1, 1}, {1, 160, 2, 0}, {1, 180, 2, 2}, {1, 39, 3, 4}, {1, 186, 3, 4}, {1, 105, 1, 4}, {1, 146, 0, 4}, {1, 185, 3, 6}, {1, 25, 1, 5}, {1, 29, 3, 0}, {1, 75, 0, 1}, {1, 95, 0, 0}, {1, 107, 0, 1}, {1, 125, 0, 0}, {1, 150, 0, 1}, {1, 172, 0, 0}, {1, 175, 0, 1}, {1, 190, 0, 2}, {1, 212, 3, 2}, {1, 40, 1, 4}, {1, 52, 1, 0}, {1, 30, 0, 1}};
    /**
     * Pool of four live barrels, refilled from barrelData by spawnBarrels.
     */
    static SpriteBounds barrels[] = new SpriteBounds[4];
    /**
     * Per level, a half-open range into barrelData; a pair such as {33, 0} or {0, 0} gives an
     * empty loop, so those levels have no barrels.
     */
    static int barrelRanges[][] = {{0, 17}, {17, 33}, {33, 0}, {0, 0}, {33, 43}, {0, 0}};
    /**
     * Barrel rows {present flag, tile column, tile row}; the flag is cleared when the barrel is
     * shot.
     */
    static short barrelData[][] = {{1, 11, 2}, {1, 13, 3}, {1, 19, 3}, {1, 22, 1}, {1, 24, 0}, {1, 70, 2}, {1, 71, 2}, {1, 71, 3}, {1, 87, 2}, {1, 97, 3}, {1, 101, 3}, {1, 102, 2}, {1, 107, 1}, {1, 107, 0}, {1, 119, 3}, {1, 121, 0}, {1, 121, 1}, {1, 18, 3}, {1, 18, 2}, {1, 19, 2}, {1, 34, 2}, {1, 55, 2}, {1, 61, 2}, {1, 62, 2}, {1, 93, 2}, {1, 95, 2}, {1, 119, 0}, {1, 133,2}, {1, 142,2}, {1, 143,2}, {1, 169,2}, {1, 205,2}, {1, 222,2}, {1, 23,3}, {1, 70,3}, {1, 71,3}, {1, 100,3}, {1, 163,1}, {1, 165,1}, {1, 214,3}, {1, 214,2}, {1, 214,1}, {1, 215,3}};

    /**
     * Per-room grids indexed [row][column] from the .con and .col files: a nonzero collision cell
     * pushes bodies sideways, and a height cell times 12 gives the floor height in pixels.
     */
    static byte[][] roomCollision;
    static byte[][] roomHeightMap;
    /**
     * Grid size set by loadGrid, so it reflects whichever grid was loaded last; getFloorHeight and
     * clampHeroPosition depend on it.
     */
    static int mapCols;
    static int mapRows;

    /**
     * Current mode code: -4 language choice, -2 loading bar, -1 first start, 0 splash, 1 front-end
     * menu, 2 playing, 3 one-frame loading overlay, 4 story text.
     */
    static int gameState = -1;
    /**
     * Mode that enterNextState will enter next, and the mode the loading overlay falls back to
     * after its single frame.
     */
    static int nextState = -1;
    static int returnState = 0;

    /**
     * Frames since the last mode change; reset by enterNextState, incremented at the end of paint,
     * and used for splash timing, blinking and looping animations.
     */
    static int frameCounter;
    /**
     * Set to 1 to make updateFrame reload the world images once; cleared by destroyFrontEnd,
     * drawStory and updateFrame.
     */
    static int needsReload = 0;

    /**
     * 120 sprite slots filled during a game frame and drawn in one pass; a slot's position in the
     * array decides its drawing order.
     */
    static ObjectState[] drawQueue = new ObjectState[120];

    /**
     * Screen-space position of the aim marker and the chosen target: -1 means none, 0..5 an enemy
     * slot, 100..103 a barrel slot plus 100.
     */
    static int targetX = 32;
    static int targetY = 32;
    static int targetIndex = 0;

    /**
     * Level index 0..5 into roomBounds, enemyRanges, pickupRanges and barrelRanges; saved and
     * restored with the settings.
     */
    static int worldLevel = 0;
    /**
     * Counts down in updateFrame: at 2 the screen is filled black, at 1 pendingLevel is loaded and
     * a fade-in starts.
     */
    static int transitionPhase = 0;
    static int pendingLevel = 0;
    /**
     * When 1 and the screen is fully faded out, updateFrame switches to the story screen (if
     * hasExitOption is set) or the loading overlay.
     */
    static int exitRequested = 0;
    static int hasExitOption = 0;
    static int menuSection = 2;
    
    /**
     * Room rectangles {left column, top row, right column, bottom row} in tiles of the whole map;
     * loadRoom multiplies columns by 24 and rows by 12, so level 1 spans x 0..5664 and y 204..372.
     */
    static short roomBounds[][] = new short[][]
    {
        {0, 0, 131, 16}, {0, 17, 236, 31}, {0, 32, 96, 45}, {0, 48, 200, 66}, {0, 67, 229, 97}, {0, 98, 64, 111}
    };

    /**
     * Index of the room's top-left tile as if the room's own stride covered the map
     * (top*roomCols+left); drawTileMap subtracts it to index roomTileIds.
     */
    static int roomOffset = 0;
    /**
     * The single player object, created in loadStartAssets before loadSettings writes its unlocked
     * weapons.
     */
    static Player hero;
    /**
     * Pool of six live enemies, refilled every frame from enemySpawns by spawnEnemies.
     */
    static Enemy enemies[] = new Enemy[6];
    /**
     * Per level, a half-open range [start, end) of rows in enemySpawns.
     */
    static int enemyRanges[][] = {{0, 16}, {16, 42}, {42, 53}, {53, 71}, {71, 92}, {92, 102}};
    /**
     * Enemy rows {health state, tile column, tile row, type, world x}: state above 0 is alive, 0
     * dying and -1 gone; initGame recomputes the health and the x column, and the live enemy
     * writes its state and x back here so a respawned slot carries on where it left off.
     */
    static short enemySpawns[][] =
    {
        {5, 9, 2, 0, 0}, {5, 14, 2, 0, 0}, {5, 16, 2, 0, 0}, {5, 28, 0, 0, 0}, {5, 46, 0, 0, 0}, {5, 60, 0, 0, 0}, {5, 61, 1, 0, 0}, {5, 79, 1, 0, 0}, {5, 88, 2, 0, 0}, {5, 90, 0, 0, 0}, {5, 95, 1, 0, 0}, {5, 110, 3, 0, 0}, {5, 117, 0, 0, 0}, {5, 118, 2, 0, 0}, {5, 121, 3, 0, 0}, {1, 126, 2, 10, 0}, {20, 188, 3, 11, 0}, {20, 201, 3, 11, 0}, {20, 214, 3, 11, 0},
        {5, 18, 0, 0, 0}, {5, 22, 1, 0, 0}, {5, 31, 1, 0, 0}, {5, 32, 0, 0, 0}, {5, 45, 0, 0, 0}, {5, 59, 1, 0, 0}, {5, 72, 1, 0, 0}, {5, 87, 2, 0, 0}, {5, 91, 1, 0, 0}, {5, 93, 0, 0, 0}, {5, 111, 0, 0, 0}, {5, 131, 2, 0, 0}, {5, 134, 0, 0, 0}, {5, 159, 1, 0, 0}, {5, 179, 1, 0, 0}, {5, 180, 2, 0, 0}, {5, 186,
            1, 0, 0}, {5, 189, 0, 0, 0}, {5, 200, 0, 0, 0}, {5, 201, 1, 0, 0}, {5, 207, 0, 1, 0}, {5, 214, 2, 0, 0}, {5, 225, 0, 0, 0},
        {5, 10, 1, 0, 0}, {5, 16, 1, 0, 0}, {5, 18, 0, 0, 0}, {5, 19, 1, 0, 0}, {5, 47, 0, 0, 0}, {5, 50, 1, 0, 0}, {5, 58, 1, 0, 0}, {5, 65, 0, 0, 0}, {5, 70, 0, 0, 0}, {5, 80, 0, 0, 0}, {5, 81, 1, 0, 0}, {5, 15, 1, 0, 0}, {5, 16, 2, 0, 0}, {5, 19, 2, 0, 0}, {5, 38, 0, 0, 0}, {5, 42, 1, 0, 0}, {5, 59, 1, 0, 0}, {5, 66,
            2, 0, 0}, {5, 79, 0, 0, 0}, {5, 81, 2, 0, 0}, {5, 95, 0, 0, 0}, {5, 97, 1, 0, 0}, {5, 112, 0, 0, 0}, {5, 120, 2, 0, 0}, {5, 122, 0, 0, 0}, {5, 123, 2, 0, 0}, {5, 168, 1, 0, 0}, {5, 170, 2, 0, 0}, {5, 174, 0, 0, 0},
        {5, 11, 2, 0, 0}, {5, 24, 1, 0, 0}, {5, 26, 0, 0, 0}, {5, 34, 0, 0, 0}, {5, 50, 2, 0, 0}, {5, 81, 2, 0, 0}, {5, 97, 0, 0, 0}, {5, 104, 3, 0, 0}, {5, 122, 1, 0, 0}, {5, 122,
            0, 0, 0}, {5, 128, 0, 0, 0}, {5, 136, 2, 0, 0}, {5, 138, 1, 0, 0}, {5, 161, 3, 0, 0}, {5, 163, 3, 0, 0}, {5, 175, 1, 0, 0}, {5, 177, 0, 0, 0}, {5, 202, 3, 0, 0}, {5, 204, 2, 0, 0}, {5, 205, 3, 0, 0}, {5, 219, 1, 0, 0},
        {5, 13, 2, 0, 0}, {5, 15, 1, 0, 0}, {5, 18, 0, 0, 0}, {5, 20, 1, 0, 0}, {5, 32, 1, 0, 0}, {5, 40, 2, 0, 0}, {5, 42, 1, 0, 0}, {5, 48, 0, 0, 0}, {5, 50, 0, 0, 0}, {15, 60, 1, 2, 0}
    };
    /**
     * Open record store handle, kept only for the duration of saveSettings or loadSettings and set
     * back to null after closing.
     */
    static RecordStore saveStore;
    /**
     * 1 when sound is on; mirrored into canvas.soundEnabled whenever it changes.
     */
    static int audioEnabled = 1;
    /**
     * 1 once a game has been started; it selects the start-menu labels and whether a new game
     * first shows the overwrite warning.
     */
    static int savedGame = 0;
    /**
     * Page (0 or 1) shown by drawHelp and drawAbout.
     */
    static int menuScroll = 0;
    /**
     * Vertical scroll of the language flag column, eased one pixel per frame toward the selected
     * flag.
     */
    static int menuOffsetY = 0;

    /**
     * Alpha of the black fade layer (0..255) and its direction: 1 fading out, -1 fading in, 0
     * still.
     */
    static int fadeAlpha = 0;
    static int fadeDirection = 0;

    /**
     * State of the linear congruential generator in nextRandom.
     */
    static int randomSeed = 564356;
    static int worldWidth = 2048;

    static int worldHeight = 512;

    /**
     * Room rectangle in pixels, derived from roomBounds in loadRoom and used for clamping and for
     * turning world y and z into screen y.
     */
    static int roomOriginX = 0;

    static int roomOriginY = 0;

    static int roomRight = 0;
    static int roomBottom = 0;

    /**
     * Percentage shown by the loading bar in state -2.
     */
    static int loadProgress = 0;

    /**
     * Whole raw tile map (236 columns) while buildRoomTiles runs; dropped afterwards to free
     * memory.
     */
    static byte mapData[];
    /**
     * Room-sized copies of the map: roomTiles holds the raw tile keys while tiles are built,
     * roomTileIds holds indexes into tileImages, with -1 for tiles that got none.
     */
    static byte roomTiles[];
    static byte roomTileIds[];

    // tile lookup tables
    static byte tileKeyIndex[];
    /**
     * uniqueTileKeys[k] is the raw key whose picture sits in tileImages[k]; tileKeyIndex maps
     * key-1 back to k.
     */
    static int uniqueTileKeys[];

    /**
     * One 24x12 picture per distinct tile of the current room; drawTileMap skips ids of 42 and
     * above.
     */
    static SpriteImage tileImages[] =  new SpriteImage[42];
    static SpriteImage fontImage;
    static SpriteImage splashImages[] = new SpriteImage[3];
    static SpriteImage logoImage;
    static SpriteImage tilesetImage;

    /**
     * Selected entry of the visible menu, kept between 0 and menuItemCount-1 by moveMenuCursor.
     */
    static int menuCursor = 0;
    static int menuItemCount = 4; // options visible

    /**
     * Front-end screen: 0 start, 1 settings, 2 overwrite warning, 3 about, 4 exit, 5 help, 6
     * difficulty; previousMenuScreen detects a change so the cursor can be reset.
     */
    static int menuScreen = 0;
    static int previousMenuScreen = 0;

    /**
     * Language index 0..4 into Messages.languageCodes and the per-language tables; languageChosen
     * turns nonzero once a flag is confirmed.
     */
    static int language = 0;
    static int languageChosen = 0;

    /**
     * Stores the view and enters the first mode; since nextState starts at -1, the first call
     * loads the start assets and ends on the splash screen.
     */
    final void attachCanvas(GameView gv)
    {
        canvas = gv;
        enterNextState();
    }

    /**
     * Frame callback for drawing; the view argument is not needed because canvas is static.
     */
    static final void paintCanvas(GameView gv)
    {
        paint();
    }

    /**
     * Callback that releases the resources of the current front-end or game mode.
     */
    static final void updateCanvas(GameView gv)
    {
        update();
    }

    /**
     * Moves to nextState and resets frameCounter so time-based screens restart from zero.
     */
    final void enterNextState()
    {
        gameState = nextState;
        frameCounter = 0;
        // The initial state loads everything needed before the splash screen, including the
        // blocking language choice, then switches to the splash screen.
        if(gameState == -1)
        {
            loadStartAssets();
            gameState=0;
        }
        if(gameState == 1)
            initFrontEnd();
        if(gameState == 2)
            initGame();
    }

    /**
     * Dispatches the frame by gameState; updateMenu and updateFrame both read input and change
     * state as well as drawing.
     */
    static final void paint()
    {
        // The splash, start, loading-bar and game modes clear or cover the screen themselves, so
        // the black fill is skipped for them.
        if(gameState != 0 && gameState != -1 && gameState != -2 && gameState != 2)
        {
            canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0xff000000);
        }

        if(gameState == 4)
            drawStory();

        if(gameState == 0)
            drawSplash();

        if(gameState == 1)
            updateMenu();

        if(gameState == 2)
            updateFrame();

        if(gameState == 3)
            drawLoadingOverlay();

        // Bar width is loadProgress percent of the screen width, e.g. 40% of 128 pixels gives
        // (40*128)/100 = 51 pixels.
        if(gameState == -2)
        {// loading bar while the game loads
            drawLoadingScreen();
            canvas.fillScreenRect(0, GameView.screenHeight - 8, (loadProgress * GameView.screenWidth) / 100, 8, 0xffff0000);
        }

        if(gameState == -4)
        {// language flag selection
            canvas.fillScreenRect(0, 0, GameView.cameraWidth, GameView.cameraHeight, 0xff000000);
            // Flag j is drawn at centre + j*30 + 30 + menuOffsetY, so this offset puts the chosen
            // flag at the centre: language 2 gives -90 and 60+30-90 = 0.
            int i = -((language + 1) * 30);
            // Eases the column one pixel per frame toward its target, giving a scrolling effect
            // instead of a jump.
            if(menuOffsetY < i)
                menuOffsetY++;
            if(menuOffsetY > i)
                menuOffsetY--;
            for(int j = 0; j < 5; j++)
            {
                // Grey frame one pixel larger on each side than the 31x20 flag.
                canvas.fillScreenRect((GameView.cameraWidth - 31 >> 1) - 1, (GameView.cameraHeight >> 1) + (j * 30) + 30 + menuOffsetY - 1, 31 + 2, 20 + 2, 0xff7f7f7f);
                // Flags sit side by side in one strip, so flag j starts at source x j*31.
                GameView.drawClipped(flagImage, GameView.cameraWidth - 31 >> 1, (GameView.cameraHeight >> 1) + (j * 30) + 30 + menuOffsetY, 31, 20, j * 31, 0, 0);
                // Red 40x30 outline from 5 pixels above to 25 pixels below the selected flag's
                // top.
                if(j == language)
                {
                    canvas.fillScreenRect(GameView.cameraWidth - 40 >> 1, (GameView.cameraHeight >> 1) + menuOffsetY + (j * 30) + 30 - 5, 40, 1, 0xffff0000);
                    canvas.fillScreenRect(GameView.cameraWidth - 40 >> 1, (GameView.cameraHeight >> 1) + menuOffsetY + (j * 30) + 30 + 25, 40, 1, 0xffff0000);
                    canvas.fillScreenRect(GameView.cameraWidth - 40 >> 1, (GameView.cameraHeight >> 1) + menuOffsetY + (j * 30) + 30 - 5, 1, 30, 0xffff0000);
                    canvas.fillScreenRect((GameView.cameraWidth - 40 >> 1) + 40, (GameView.cameraHeight >> 1) + menuOffsetY + (j * 30) + 30 - 5, 1, 30, 0xffff0000);
                }
            }
        }
        frameCounter++;
    }

    /**
     * Releases the resources of the current mode: front-end sounds and images in state 1, game
     * data in state 2; other states are left alone.
     */
    static final void update()
    {
        if(gameState == 1)
            destroyFrontEnd();
        if(gameState == 2)
            destroyGame();
    }

    /**
     * Runs its own blocking frame loop until a flag is confirmed; each pass reads keys 19/20 to
     * move and 23 to confirm, then redraws, which paints the state -4 branch.
     */
    static final void chooseLanguage()
    {
        gameState = -4;
        while(languageChosen == 0)
        {
            if(GameView.pressedKeys[19] != 0)
                language--;
            if(GameView.pressedKeys[20] != 0)
                language++;
            // Clamped to the five flags drawn by paint.
            if(language < 0)
                language = 0;
            if(language > 4)
                language = 4;
            if(GameView.pressedKeys[23] != 0)
            {
                languageChosen++;
                frameCounter = 0;
            }
            // Keys are refreshed before the redraw so the next pass sees new presses.
            canvas.updateKeys();
            canvas.redraw();
            canvas.pause();
        }
    }

    /**
     * Loads the 48 length-prefixed UI strings for the chosen language.
     */
    static final void loadTitleStrings()
    {
        UiStrings.texts = loadStringTable("/T_" + Messages.languageCodes[language], 48);
    }

    /**
     * Help file holds 58 fixed-width lines of 24 bytes (1392 bytes) in a 2048-byte buffer; zero
     * bytes are padding and are skipped.
     */
    static final void loadHelpText()
    {
        textBytes = new byte[2048];
        canvas.readResource("/H_" + Messages.languageCodes[language], textBytes);
        textLines = new String[58];

        for(int i = 0; i < 58; i++)
        {
            textLines[i] = "";
            // Each byte is cast straight to char, so a negative byte such as -56 becomes 0xFFC8;
            // drawText accepts those sign-extended codes.
            for(int j = 0; j < 24; j++)
                if(textBytes[i * 24 + j] != 0)
                    textLines[i] += (char)textBytes[i * 24 + j];
        }
        // The raw buffer is dropped right away; only the strings stay in memory.
        textBytes = null;

    }

    /**
     * Loads the level's text block: 44 lines of 18 bytes (792 bytes) from a file numbered by
     * worldLevel+1, read the same way as the help text.
     */
    static final void loadTextBlock()
    {
        textBytes = new byte[44 * 18];
        canvas.readResource("/TT" + (worldLevel + 1) + "_" + Messages.languageCodes[language], textBytes);

        textLines = new String[44];
        for(int i = 0; i < 44; i++)
        {
            textLines[i] = "";
            for(int j = 0; j < 18; j++)
                if(textBytes[i * 18 + j] != 0)
                    textLines[i] += (char)textBytes[i * 18 + j];
        }

        textBytes = null;
    }

    // each entry is a length byte followed by that many characters
    final static String[] loadStringTable(String fileName, int count)
    {
        byte[] binData = new byte[10000];
        canvas.readResource(fileName, binData);
        String table[] = new String[count];
        int i = 0;
        for(int j = 0; i < binData.length && j < count; j++)
        {
            // Size byte is read signed, so one string holds up to 127 characters.
            int size = binData[i];
            i++;
            String s = "";
            for(int loop = 0; loop < size; loop++)
            {
                if(binData[i] < 0)
                    s += (char)(binData[i] + 256);  // bytes above 127 are accented characters
                else
                    s += (char)binData[i];
                i++;
            }
            table[j] = s;
        }
        return table;
    }

    /**
     * Order matters: the language must be chosen before any localised text is built, and hero must
     * exist before loadSettings writes its unlocked weapons.
     */
    final static void loadStartAssets()
    {
        GameView.logMemory(18);
        canvas.pause();
        flagImage = canvas.loadImage(flagImage, "/flag");
        chooseLanguage();
        flagImage = canvas.freeImage(flagImage);
        // Version label is built once from the chosen language and shown by drawAbout.
        Messages.versionLabel = UiStrings.versionLabels[language] + " " + "0.1.49";
        tileKeyIndex = new byte[256];
        uniqueTileKeys = new int[256];
        hero = new Player();
        // Draw queue entries are allocated once here and reused for the rest of the run.
        for(int i = 0; i < 120; i++)
            drawQueue[i] = new ObjectState();
        canvas.pause();
        // Restores sound, save flag, level, difficulty and weapons from the record store before
        // the sound setting is passed to the view.
        loadSettings();
        canvas.soundEnabled = audioEnabled;
        canvas.pause();

        GameView.logMemory(345);
        splashImages[0] = canvas.loadImage(splashImages[0], "/F/160_sonylogo.png");
        splashImages[1] = canvas.loadImage(splashImages[1], "/F/8bit_logo.png");
        splashImages[2] = canvas.loadImage(splashImages[2], "/F/S40_splash.png");
        logoImage = canvas.loadImage(logoImage, "/F/xxxname_eu.png");
        GameView.logMemory(346);
        GameView.logMemory(19);
    }

    /**
     * Shows three timed splash phases using frameCounter: with 15 fps, the first image until frame
     * 45, the second until 90, the third with the logo until 150, and then leaves for the menu.
     */
    static final void drawSplash()
    {
        canvas.pause();
        canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0xff000000);
        if(frameCounter < canvas.fps * 3)
        {
            GameView.drawImage(splashImages[0], GameView.screenWidth - splashImages[0].width >> 1, GameView.screenHeight - splashImages[0].height >> 1);

        } else
        if(frameCounter < canvas.fps * 6)
        {
            GameView.drawImage(splashImages[1], GameView.screenWidth - splashImages[1].width >> 1, GameView.screenHeight - splashImages[1].height >> 1);

        } else
        if(frameCounter < canvas.fps * 10)
        {
            GameView.drawImage(splashImages[2], GameView.screenWidth - splashImages[2].width >> 1, 0);
            GameView.drawImage(logoImage, GameView.screenWidth - logoImage.width >> 1, 97);
            // Draws a 104x12 part of the logo image from source (0,0) with transform 2 just below
            // the full logo.
            GameView.drawClipped(logoImage, GameView.screenWidth - logoImage.width >> 1, 120, 104, 12, 0, 0, 2);

        } else
        if(frameCounter > canvas.fps * 6)
        {
            // Sounds are loaded once the splash is over; the overlay in state 3 then restores
            // gameState to 0 and raises frameDone, and nextState 1 is what enterNextState will
            // enter.
            loadSounds();
            returnState = 0;
            nextState = 1;
            gameState = 3;
            // Splash pictures are freed so their memory is free before the menu loads.
            splashImages[0] = canvas.freeImage(splashImages[0]);
            splashImages[1] = canvas.freeImage(splashImages[1]);
            splashImages[2] = canvas.freeImage(splashImages[2]);
            logoImage = canvas.freeImage(logoImage);
        }
    }

    /**
     * Loads menu images and texts, then starts or stops the menu music according to the saved
     * sound setting.
     */
    static final void initFrontEnd()
    {
        logoImage = canvas.loadImage(logoImage, "/F/xxxname_eu.png");
        fontImage = canvas.loadImage(fontImage, "/font1.png");
        tobyImage = canvas.loadImage(tobyImage, "/toby.png");
        requestReload();
        menuScreen = 0;
        menuCursor = 0;

        loadTitleStrings();
        loadHelpText();
        // Sound 0 is the looping menu music; stopSound is called when audio is off so nothing
        // keeps playing.
        if(audioEnabled == 1)
            canvas.playSound(0, 0);
        else
            canvas.stopSound(0);

        System.out.println("InitFE Done");
        GameView.logMemory(20);
    }

    /**
     * Stops music, clears the reload request and frees the menu images and help text before play
     * begins.
     */
    static final void destroyFrontEnd()
    {
        canvas.stopSound(0);
        clearReload();
        tobyImage = canvas.freeImage(tobyImage);
        textLines = null;
        System.out.println("DestroyFE Done");
        GameView.logMemory(21);
    }

    final static void loadSounds()
    {
        canvas.loadSounds();
    }

    final static void requestReload()
    {
        needsReload = 1;
    }

    final static void clearReload()
    {
        needsReload = 0;
    }

    /**
     * Shows for a single frame: when heading into play it draws the episode number and loading
     * text, then drops back to returnState and raises frameDone; e.g. from the start menu it shows
     * "episode N / loading..." and returns to state 1.
     */
    final static void drawLoadingOverlay()
    {
        canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0xff000000);
        if(nextState == 2)
        {
            if(logoImage != null)
            {
                GameView.drawImage(logoImage, GameView.screenWidth - logoImage.width >> 1, 20);
                GameView.drawClipped(logoImage, GameView.screenWidth - logoImage.width >> 1, 43, 104, 12, 0, 0, 2);
            }
            drawTextAligned(Messages.episodeNames[language] + " " + (worldLevel + 1), 0, (GameView.screenHeight >> 1) - 8, 1);
            drawTextAligned(Messages.loadingTexts[language] + "...", 0, (GameView.screenHeight >> 1) + 8, 1);
        }
        gameState = returnState;
        canvas.frameDone = 1;
    }

    /**
     * Drawn in state -2, i.e. during the canvas.redraw calls inside initGame and buildRoomTiles,
     * with paint adding the progress bar below.
     */
    final static void drawLoadingScreen()
    {
        canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0xff000000);
        if(logoImage != null)
        {
            GameView.drawImage(logoImage, GameView.screenWidth - logoImage.width >> 1, 20);
            GameView.drawClipped(logoImage, GameView.screenWidth - logoImage.width >> 1, 43, 104, 12, 0, 0, 2);
        }
        if(fontImage == null)
            System.out.println("debug font sprite is null");
        drawTextAligned(Messages.episodeNames[language] + " " + (worldLevel + 1), 0, (GameView.screenHeight >> 1) - 8, 1);
        drawTextAligned(Messages.loadingTexts[language] + "...", 0, (GameView.screenHeight >> 1) + 8, 1);
        System.out.println("updating loading screen ");
    }

    /**
     * Builds a level while gameState is -2 so each redraw shows the loading bar, then resets hero,
     * enemies, pickups, platforms and barrels and ends in state 2.
     */
    final void initGame()
    {
        System.out.println("InitGame Start");
        frameCounter = 0;
        pauseStage = 0;
        bannerActive = 0;
        bannerY = 0;
        effectTimer = 0;
        subMenuMode = 0;
        gameState = -2;
        loadProgress = 20;
        canvas.redraw();
        // Level 0 starts with the first weapon only; later levels keep the weapons carried over,
        // and the backup is restored if the hero dies.
        if(worldLevel == 0)
        {
            hero.unlockedWeapons[0] = 1;
            hero.unlockedWeapons[1] = 0;
            hero.unlockedWeapons[2] = 0;
            hero.unlockedWeapons[3] = 0;
        }
        hero.unlockedWeaponsBackup[0] = hero.unlockedWeapons[0];
        hero.unlockedWeaponsBackup[1] = hero.unlockedWeapons[1];
        hero.unlockedWeaponsBackup[2] = hero.unlockedWeapons[2];
        hero.unlockedWeaponsBackup[3] = hero.unlockedWeapons[3];
        // Must run before anything below that calls getFloorHeight or touches roomHeightMap, since
        // it loads those grids and the room bounds.
        loadRoom(worldLevel);
        // Marks a game as started; saveSettings at the end of this method stores the flag with the
        // level.
        savedGame = 1;

        worldWidth = 384;
        worldHeight = 1572;

        // Fresh slots in the free state -1 so spawnEnemies can fill them.
        for(int i = 0; i < 6; i++)
        {
            enemies[i] = new Enemy();
            enemies[i].state = -1;
        }

        // enemy health depends on the chosen difficulty
        for(int i = enemyRanges[worldLevel][0]; i < enemyRanges[worldLevel][1]; i++)
        {
            if(difficulty == 2)
                enemySpawns[i][0] = (short)(5 + difficulty * 3);
            else
                enemySpawns[i][0] = (short)(5 + difficulty * 2);
            // World x is the centre of the tile column, e.g. column 9 gives 9*24+12 = 228;
            // resetting it puts moved enemies back at their start.
            enemySpawns[i][4] = (short)((enemySpawns[i][1] * 24) + 12);
            // Type 10 gets 1 health, type 2 a fixed 15, and type 11 gets 20 + 3*difficulty (20,
            // 23) or 28 on difficulty 2.
            if(enemySpawns[i][3] == 10)
                enemySpawns[i][0] = 1;
            if(enemySpawns[i][3] == 2)
                enemySpawns[i][0] = 15;
            if(enemySpawns[i][3] == 11)
            {
                if(difficulty == 2)
                    enemySpawns[i][0] = (short)(20 + difficulty * 4);
                else
                    enemySpawns[i][0] = (short)(20 + difficulty * 3);
            }
        }
        loadProgress = 100;
        canvas.redraw();
        hero.facing = 1;
        hero.health = 34;

        hero.jumpTimer = -1;
        hero.rollTimer = -1;
        hero.shootTimer = -1;
        hero.deathFrame = 0;
        hero.weapon = 0;
        hero.meleeTimer = -1;
        hero.x = roomOriginX + 48;
        hero.y = 4;
        // Hero starts on whatever floor lies under x = roomOriginX+48, y = 4, using a box of half
        // width 4.
        hero.z = getFloorHeight(hero.x - roomOriginX, hero.y, 4);
        hero.dz = 0;
        hero.dy = 0;
        hero.dx = 0;
        hero.ammo[0] = 20;
        hero.ammo[1] = 10;
        hero.ammo[2] = 5;
        hero.ammo[3] = 2;

        // Pickup slots are recreated and every pickup of the level is marked present again, so
        // collected ones come back on retry.
        for(int i = 0; i < 6; i++)
        {
            pickups[i] = new SpriteFrame();
            pickups[i].active = 0;
        }

        for(int i = pickupRanges[worldLevel][0]; i < pickupRanges[worldLevel][1]; i++)
            pickupData[i][0] = 1;

        // Level 0 has 6 lifts, level 1 has 2 (drawn 12 pixels lower), level 4 has 16, and other
        // levels none.
        platformCount = 0;
        platformYOffset = 0;
        if(worldLevel == 0)
            platformCount = 6;
        if(worldLevel == 1)
        {
            platformCount = 2;
            platformYOffset = 12;
        }
        if(worldLevel == 4)
            platformCount = 16;
        // Defaults: vertical lift starting downward at speed -2 on tile row 4 (row 3 on level 1);
        // each level's data below then sets positions and travel.
        for(int i = 0; i < platformCount; i++)
        {
            platforms[i] = new Platform();
            platforms[i].speed = -2;
            platforms[i].horizontal = 0;
            platforms[i].row = 4;
            if(worldLevel == 1)
                platforms[i].row = 3;
        }
        // Horizontal platforms get startX (left end of travel) and a fixed z; vertical ones get a
        // top offset baseZ and a travel range.
        if(worldLevel == 4)
        {
            platforms[0].x = 1044;
            platforms[0].baseZ = 144;
            platforms[0].range = 144;
            platforms[1].x = 1404;
            platforms[1].baseZ = 180;
            platforms[1].range = 180;
            platforms[2].x = 1476;
            platforms[2].baseZ = 180;
            platforms[2].range = 180;
            platforms[3].startX = platforms[3].x = 1620;
            platforms[3].z = platforms[3].baseZ = 120;
            platforms[3].horizontal = 1;
            platforms[3].range = 96;
            platforms[4].startX = platforms[4].x = 1812;
            platforms[4].z = platforms[4].baseZ = 120;
            platforms[4].horizontal = 1;
            platforms[4].range = 96;
            platforms[5].x = 2604;
            platforms[5].baseZ = 192;
            platforms[5].range = 192;
            platforms[6].x = 2628;
            platforms[6].baseZ = 192;
            platforms[6].range = 192;
            platforms[7].startX = platforms[7].x = 2748;
            platforms[7].z = platforms[7].baseZ = 96;
            platforms[7].horizontal = 1;
            platforms[7].range = 96;
            platforms[8].startX = platforms[8].x = 2964;
            platforms[8].z = platforms[8].baseZ = 48;
            platforms[8].horizontal = 1;
            platforms[8].range = 144;
            platforms[9].x = 3708;
            platforms[9].baseZ = 240;
            platforms[9].range = 240;
            platforms[10].x = 3732;
            platforms[10].baseZ = 240;
            platforms[10].range = 240;
            platforms[11].x = 4092;
            platforms[11].baseZ = 144;
            platforms[11].range = 144;
            platforms[12].x = 4116;
            platforms[12].baseZ = 144;
            platforms[12].range = 144;
            platforms[13].x = 4236;
            platforms[13].baseZ = 144;
            platforms[13].range = 72;
            platforms[14].startX = platforms[14].x = 4308;
            platforms[14].z = platforms[14].baseZ = 240;
            platforms[14].horizontal = 1;
            platforms[14].range = 120;
            platforms[15].x = 4764;
            platforms[15].baseZ = 132;
            platforms[15].range = 132;
        }
        if(worldLevel == 1)
        {
            platforms[0].x = 1524;
            platforms[0].baseZ = 96;
            platforms[0].range = 96;
            platforms[1].x = 1932;
            platforms[1].baseZ = 72;
            platforms[1].range = 72;
        }
        if(worldLevel == 0)
        {
            platforms[0].x = 348;
            platforms[0].baseZ = 72;
            platforms[0].range = 72;
            platforms[1].x = 612;
            platforms[1].baseZ = 72;
            platforms[1].range = 72;
            platforms[2].x = 1068;
            platforms[2].baseZ = 108;
            platforms[2].range = 72;
            platforms[3].x = 2220;
            platforms[3].baseZ = 120;
            platforms[3].range = 120;
            platforms[4].x = 2388;
            platforms[4].baseZ = 120;
            platforms[4].range = 120;
            platforms[5].x = 2700;
            platforms[5].baseZ = 120;
            platforms[5].range = 120;
        }
        // Each lift starts on the floor under its column at y = row*12-1; horizontal platforms are
        // reset to baseZ by updatePlatformMovers every frame.
        for(int i = 0; i < platformCount; i++)
            platforms[i].z = getFloorHeight(platforms[i].x - roomOriginX, platforms[i].row * 12 - 1, 0);
        // These three lifts start at the top of their travel instead.
        if(worldLevel == 4)
        {
            platforms[5].z = platforms[5].baseZ;
            platforms[9].z = platforms[9].baseZ;
            platforms[11].z = platforms[11].baseZ;
        }
        // Barrel slots start free (-1) for spawnBarrels.
        for(int i = 0; i < 4; i++)
        {
            barrels[i] = new SpriteBounds();
            barrels[i].state = -1;
        }
        for(int i = barrelRanges[worldLevel][0]; i < barrelRanges[worldLevel][1]; i++)
        {
            barrelData[i][0] = 1;
            // Two height units equal 24 pixels, which makes the barrel tile a solid block;
            // spawnBarrels subtracts those 24 pixels so the barrel stands on the original floor,
            // and shooting it removes the 2 again.
            roomHeightMap[barrelData[i][2]][barrelData[i][1]] += 2; // barrels raise the floor of their tile
        }
        // Level starts fully black and fades in.
        fadeAlpha = 255;
        fadeDirection = -1;
        if(worldLevel != 3)
            loadTextBlock();
        // Intro banner line counts are multiples of four because drawBanner shows four-line pages,
        // e.g. 12 lines give three pages.
        if(worldLevel == 0)
            startBanner(0, 4);
        if(worldLevel == 1)
            startBanner(0, 12);
        if(worldLevel == 2)
            startBanner(0, 24);
        if(worldLevel == 4)
            startBanner(0, 20);
        if(worldLevel == 5)
            startBanner(0, 16);
        // Level scripts start from scratch.
        for(int i = 0; i < 16; i++)
            roomProgress[i] = 0;
        // Saves level, difficulty and weapons so the start menu's continue option resumes here.
        saveSettings();

        System.out.println("InitGame end");
        GameView.logMemory(100);
        gameState = 2;
    }

    /**
     * Rebuilds the enemy pool every frame: all slots except dying ones are freed, then each living
     * spawn row within the window is copied into the first free slot; state and x are written back
     * to enemySpawns during play, so nothing is lost when a slot is refilled.
     */
    final static void spawnEnemies()
    {
        for(int i = 0; i < 6; i++)
        {
            if(enemies[i].state == 0)
            {
                // dying enemies keep their slot
            } else
                enemies[i].state = -1;
        }
        for(int i = enemyRanges[worldLevel][0]; i < enemyRanges[worldLevel][1]; i++)
        {
            if(enemySpawns[i][0] > 0)
            {
                // Window reaches 64 pixels left of the camera and 64 pixels past its right edge;
                // with cameraX 1000 and width 128 spawns with x from 937 to 1191 are live.
                if(enemySpawns[i][4] - GameView.cameraX > -64 && enemySpawns[i][4] - GameView.cameraX < GameView.cameraWidth + (2 * 32))
                    for(int j = 0; j < 6; j++)
                    {
                        if(enemies[j].state == -1)
                        {
                            enemies[j].spawnIndex = i;
                            enemies[j].x = enemySpawns[i][4];
                            // Centre of the tile row, e.g. row 2 gives y 30.
                            enemies[j].y = enemySpawns[i][2] * 12 + 6; // centre of the row
                            enemies[j].type = enemySpawns[i][3];
                            enemies[j].state = enemySpawns[i][0];
                            enemies[j].deathFrame = 0;
                            enemies[j].facing = 0;
                            enemies[j].attackTimer = -1;
                            enemies[j].walkAnim = -1;
                            enemies[j].z = getFloorHeight(enemies[j].x, enemies[j].y, 0);
                            // Setting j past the pool size leaves the inner loop once a slot is
                            // filled, so each spawn row takes at most one slot.
                            j = 99;
                        }
                    }
            }
        }
    }

    /**
     * Rebuilds the pickup pool every frame from rows still marked present whose x lies within 24
     * pixels of the visible area.
     */
    final static void spawnPickups()
    {
        for(int i = 0; i < 6; i++)
            pickups[i].active = 0;
        for(int i = pickupRanges[worldLevel][0]; i < pickupRanges[worldLevel][1]; i++)
        {
            if(pickupData[i][0] != 0 && pickupData[i][1] * 24 + 12 - GameView.cameraX > -24 && pickupData[i][1] * 24 + 12 - GameView.cameraX < GameView.cameraWidth + 24)
                for(int j = 0; j < 6; j++)
                {
                    if(pickups[j].active == 0)
                    {
                        pickups[j].active = 1;
                        pickups[j].dataIndex = i;
                        pickups[j].x = pickupData[i][1] * 24 + 12;
                        pickups[j].y = pickupData[i][2] * 12;
                        pickups[j].kind = pickupData[i][3];
                        pickups[j].z = getFloorHeight(pickups[j].x, pickups[j].y, 0);
                        j = 99;
                    }
                }
        }
    }

    /**
     * Only idle barrels (state 99) are freed; exploding barrels keep their slot until drawBarrels
     * finishes the animation and sets -1.
     */
    final static void spawnBarrels()
    {
        for(int i = 0; i < 4; i++)
        {
            if(barrels[i].state == 99)
                barrels[i].state = -1;
        }
        for(int i = barrelRanges[worldLevel][0]; i < barrelRanges[worldLevel][1]; i++)
        {
            if(barrelData[i][0] != 0 && barrelData[i][1] * 24 + 12 - GameView.cameraX > -24 && barrelData[i][1] * 24 + 12 - GameView.cameraX < GameView.cameraWidth + 24)
                for(int j = 0; j < 4; j++)
                {
                    if(barrels[j].state == -1)
                    {
                        barrels[j].state = 99;
                        barrels[j].dataIndex = i;
                        barrels[j].x = barrelData[i][1] * 24 + 12;
                        barrels[j].y = barrelData[i][2] * 12;
                        // Minus 24 cancels the two height units initGame added to the barrel's
                        // tile, so the barrel is drawn on the floor below it.
                        barrels[j].z = getFloorHeight(barrels[j].x, barrels[j].y, 0) - 24;
                        j = 99;
                    }
                }
        }
    }


    /**
     * Frees the game images and drops the map, texts and object pools so the front end has memory
     * again.
     */
    final static void destroyGame()
    {
        releaseImages();
        mapData = null;
        System.gc();
        textLines = null;
        textBytes = null;
        for(int i = 0; i < platformCount; i++)
            platforms[i] = null;
        for(int i = 0; i < 6; i++)
            pickups[i] = null;
        for(int i = 0; i < 6; i++)
            enemies[i] = null;
        System.out.println("DestroyGame end");
        GameView.logMemory(101);
    }

    /**
     * Draws the visible tiles: tx is the first column under the camera and two extra columns and
     * rows cover partly visible tiles, e.g. cameraX 100 starts at column 4 shifted left by 100%24
     * = 4 pixels.
     */
    final static void drawTileMap(int cameraX, int cameraY, int target)
    {
        int x = 0;
        int y = 0;
        int tx = cameraX / 24;
        int ty = cameraY / 12;
        int tx2 = tx + GameView.cameraWidth / 24 + 2;
        int ty2 = ty + GameView.cameraHeight / 12 + 2;

        // End columns and rows are clamped to the room so indexes stay inside roomTileIds.
        if(tx2 > roomCols + (roomOriginX / 24))
            tx2 = roomCols + (roomOriginX / 24);
        if(ty2 > roomRows + (roomOriginY / 12))
            ty2 = roomRows + (roomOriginY / 12);
        canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, 0x00000000);
        for(int i = tx; i < tx2; i++)
        {
            y = 0;
            for(int j = ty; j < ty2; j++)
            {
                // Row-major index inside the room array; subtracting roomOffset removes the room's
                // top-left corner.
                int index = j * roomCols + i - roomOffset;
                int tid = roomTileIds[index];
                // Ids are stored as bytes and read back unsigned, so the unused marker -1 becomes
                // 255 and fails the next test, leaving that tile undrawn.
                if(tid < 0)
                    tid += 0x100;
                if(tid < 42)
                    GameView.drawImage(tileImages[tid], x - (cameraX % 24) + GameView.originX, y - (cameraY % 12) + GameView.originY);
                y += 12;
            }
            x += 24;
        }
    }

    // draw = 0 draws the text, otherwise only measures it; returns the end x
    final static int drawText(String str, int x, int y, int draw)
    {
        int mapX = -1, index;
        char mapChar;
        for(index = 0; index < str.length(); index++)
        {
            mapChar = str.charAt(index);
            mapX = -1;
            // 'A'..'Z' and 'a'..'z' share glyphs 10..35, so text is drawn in one case.
            if(mapChar > 64 && mapChar <= 90)
                mapX = mapChar - 65 + 10;
            else if (mapChar > 96 && mapChar <= 122)
                mapX = mapChar - 97 + 10;
            else if (mapChar == ' ')
                mapX = -1;
            else {
                // Digits 0..9 skip the table and use their own value as the cell index.
                if (mapChar < 48 || mapChar >= 58) {
                    switch (mapChar) {
                        case 35:
                            mapX = 46;
                            break;
                        case 40:
                            mapX = 42;
                            break;
                        case 41:
                            mapX = 43;
                            break;
                        case 44:
                            mapX = 36;
                            break;
                        case 45:
                            mapX = 69;
                            break;
                        case 47:
                            mapX = 68;
                            break;
                        case 95:
                            mapX = 48;
                            break;
                        case 39:
                            mapX = 44;
                            break;
                        case 42:
                            mapX = 45;
                            break;
                        case 46:
                            mapX = 37;
                            break;
                        case 58:
                            mapX = 41;
                            break;
                        case 59:
                            mapX = 40;
                            break;
                        case 63:
                            mapX = 39;
                            break;
                        case 33:
                            mapX = 38;
                            break;
                        case 64:
                            mapX = 47;
                            break;
                        // accented capitals, also as sign-extended bytes
                        case 200:
                        case 0xffc8:
                            mapX = 49;
                            break;
                        case 201:
                        case 0xffc9:
                            mapX = 54;
                            break;
                        case 211:
                        case 0xffd3:
                        case 0xfff3:
                            mapX = 60;
                            break;
                        case 204:
                        case 0xffcc:
                            mapX = 50;
                            break;
                        case 205:
                        case 0xffcd:
                            mapX = 61;
                            break;
                        case 202:
                        case 0xffca:
                            mapX = 58;
                            break;
                        case 210:
                        case 0xffd2:
                            mapX = 52;
                            break;
                        case 217:
                        case 0xffd9:
                            mapX = 51;
                            break;
                        case 219:
                        case 0xffdb:
                            mapX = 55;
                            break;
                        case 192:
                        case 0xffc0:
                            mapX = 53;
                            break;
                        case 193:
                        case 0xffc1:
                            mapX = 59;
                            break;
                        case 196:
                        case 0xffc4:
                            mapX = 65;
                            break;
                        case 220:
                        case 0xffdc:
                            mapX = 63;
                            break;
                        case 214:
                        case 0xffd6:
                            mapX = 64;
                            break;
                        case 199:
                        case 0xffc7:
                            mapX = 56;
                            break;
                        case 209:
                        case 0xffd1:
                            mapX = 62;
                            break;
                        case 212:
                        case 0xffd4:
                            mapX = 57;
                            break;
                        case 191:
                        case 0xffbf:
                            mapX = 66;
                            break;
                        case 161:
                        case 0xffa1:
                            mapX = 67;
                            break;
                        }
                    } else {
                        mapX = mapChar - 48;
                    }
            }
            // Unknown characters and spaces both leave mapX at -1 and advance only 3 pixels.
            if(mapX != -1)
            {
                if(draw == 0)
                    GameView.drawClipped(fontImage, x, y, 6, 6, mapX * 6, 0, 0);
                x += 6;
                // Cells 36 and 37 (comma and full stop) advance 4 pixels instead of 6 to tighten
                // punctuation.
                if(mapX == 36 || mapX == 37)
                    x -= 2;
            } else
                x += 3;
        }

        return x;
    }

    /**
     * Draws UiStrings entry textId with the given alignment mode.
     */
    final static void drawStringById(int textId, int x, int y, int alignment)
    {
        drawTextAligned(UiStrings.texts[textId], x, y, alignment);
    }

    /**
     * Any nonzero mode centres on the whole screen and ignores x: the text is first measured
     * without drawing, e.g. 60 pixels wide on a 128-pixel screen starts at 34.
     */
    final static void drawTextAligned(String str, int x, int y, int mode)
    {
        int nextOffset = 0;
        if(mode != 0)// centred on screen
        {
            nextOffset = drawText(str, x, y, 1) - x;
            drawText(str, (GameView.screenWidth - nextOffset) >> 1, y, 0);
        } else
            drawText(str, x, y, 0);
    }

    final static void drawStory()
    {
        GameView.drawImage(tobyImage, GameView.screenWidth - 24 >> 1, 2);

        if(subMenuMode == 0)
        {
            for(int i = 0; i < 13; i++)
            {
                int o;
                // Bound check keeps the index inside textLines when it holds fewer lines than the
                // page needs.
                if((o = ((2 - menuSection) * 13) + i + 32) < textLines.length)
                    drawTextAligned(textLines[o], 8 + GameView.originX, (i * 7) + 30 + 10, 1);
            }
        } else
        {
            // Ending: difficulties 0 and 1 add one more line (string 19 or 20); difficulty 2 uses
            // string 46 in place of the third line.
            if(difficulty < 2)
            {
                drawTextAligned(UiStrings.texts[43], 8 + GameView.originX, 40, 1);
                drawTextAligned(UiStrings.texts[44], 8 + GameView.originX, 47, 1);
                drawTextAligned(UiStrings.texts[45], 8 + GameView.originX, 54, 1);
                drawTextAligned(UiStrings.texts[18 + difficulty + 1], 8 + GameView.originX, 61, 1);
            } else
            {
                drawTextAligned(UiStrings.texts[43], 8 + GameView.originX, 40, 1);
                drawTextAligned(UiStrings.texts[44], 8 + GameView.originX, 47, 1);
                drawTextAligned(UiStrings.texts[46], 8 + GameView.originX, 54, 1);
            }
        }

        // Confirm or key 24 first steps from page 2 to page 1; on page 1 it leaves through the
        // state-3 overlay, which returns to returnState, with nextState as set by whoever opened
        // the story.
        if(GameView.pressedKeys[23] != 0 || GameView.pressedKeys[24] != 0)
        {
            if(menuSection > 1)
            {
                menuSection--;
                return;
            }
            clearReload();
            hasExitOption = 0;
            menuSection = 0;
            gameState = 3;
            subMenuMode = 0;
        }
    }

    /**
     * Lays out menuItemCount entries from UiStrings starting at firstLine, 8 pixels apart from y
     * 53+mY; the selected entry blinks, visible on 4 of every 8 frames.
     */
    final static void drawMenuItems(int firstLine, int mY)
    {
        for(int i = 0; i < menuItemCount; i++)
        {
            if(i == menuCursor)
            {
                if((frameCounter & 7) <= 3)
                    drawTextAligned(UiStrings.texts[firstLine + i],8 +  GameView.originX, (i * 8) + 53 + GameView.originY + mY, 1);
            } else
                drawTextAligned(UiStrings.texts[firstLine + i],8 +  GameView.originX, (i * 8) + 53 + GameView.originY + mY, 1);
        }
    }

    /**
     * Two-choice quit dialog: choice 0 or the back key returns to the start menu, the other sets
     * canvas.stopped together with frameDone.
     */
    final static void drawExitMenu()
    {
        menuItemCount = 2;
        drawMenuItems(16, 26 + 8 + canvas.spare);
        drawStringById(40, 0, 20 + GameView.originY + canvas.spare, 1);
        drawStringById(41, 0, 28 + GameView.originY + canvas.spare, 1);
        drawStringById(42, 0, 36 + GameView.originY + canvas.spare, 2);
        if(GameView.pressedKeys[17] != 0)
            menuScreen = 0;
        if(GameView.pressedKeys[23] != 0)
        {
            if(menuCursor == 0)
            {
                menuScreen = 0;
                return;
            }
            canvas.frameDone = 1;
            canvas.stopped = 1;// exit game
        }
    }

    /**
     * Confirming stores the cursor as difficulty and opens the story screen on page 2; its exit
     * then goes through the overlay with returnState 1 and nextState 2 to start the game.
     */
    final static void drawDifficultyMenu()
    {
        menuItemCount = 3;
        drawMenuItems(18, 10 + canvas.spare + 20);
        if(GameView.pressedKeys[17] != 0)
            menuScreen = 0;
        if(GameView.pressedKeys[23] != 0)
        {
            gameState = 4;
            hasExitOption = 1;
            menuSection = 2;
            returnState = 1;
            nextState = 2;
            difficulty = menuCursor;
        }
    }

    /**
     * Help shows two pages of eight lines (0..7 and 8..15) chosen with left/right; lines after the
     * first are drawn one row lower, leaving a gap under the heading.
     */
    final static void drawHelp()
    {
        menuItemCount = 1;
        if(menuScroll > 0 && GameView.pressedKeys[21] != 0)
            menuScroll--;
        if(menuScroll < 1 && GameView.pressedKeys[22] != 0)
            menuScroll++;
        for(int i = 0; i < 8; i++)
        {
            if(i == 0)
                drawTextAligned(textLines[i + (menuScroll * 8)], 0, (i * 8) + 20 + 40, 1);
            else
                drawTextAligned(textLines[i + (menuScroll * 8)], 0, ((i + 1) * 8) + 20 + 40, 1);
        }
        // Confirm or back on the single entry returns to the settings screen.
        if((GameView.pressedKeys[23] != 0 || GameView.pressedKeys[17] != 0) && menuCursor == 0)
            menuScreen = 1;
    }

    final static void drawAbout()
    {
        menuItemCount = 1;
        if(menuScroll > 0 && GameView.pressedKeys[21] != 0)
            menuScroll--;
        if(menuScroll < 1 && GameView.pressedKeys[22] != 0)
            menuScroll++;
        for(int i = 0; i < 8; i++)
        {
            if(i == 0 && menuScroll == 0)// first line shows the version
                drawTextAligned(Messages.versionLabel, 0, (i * 8) + 20 + 40, 1);
            else
                drawTextAligned(textLines[i + (menuScroll * 8) + 16], 0, (i * 8) + 20 + 40, 1);
        }
        if((GameView.pressedKeys[23] != 0 || GameView.pressedKeys[17] != 0) && menuCursor == 0)
            menuScreen = 1;
    }

    /**
     * Shown when a new game is chosen while a save exists: choice 0 or back returns to the start
     * menu, the other goes on to the difficulty screen.
     */
    final static void drawOverwriteWarning()
    {
        menuItemCount = 2;
        drawMenuItems(16, 26 + 8 + canvas.spare);
        drawStringById(35, 0, 18 + GameView.originY + canvas.spare, 1);
        drawStringById(36, 0, 26 + GameView.originY + canvas.spare, 1);
        drawStringById(37, 0, 34 + GameView.originY + canvas.spare, 2);
        drawStringById(38, 0, 42 + GameView.originY + canvas.spare, 3);
        drawStringById(39, 0, 50 + GameView.originY + canvas.spare, 3);
        if(GameView.pressedKeys[17] != 0)
            menuScreen = 0;
        if(GameView.pressedKeys[23] != 0)
        {
            if(menuCursor == 0)
            {
                menuScreen = 0;
                return;
            }
            menuScreen = 6;
        }
    }

    /**
     * Settings list: labels come from strings 0..3 with sound on and 4..7 with sound off, so the
     * first entry shows the current state; entry 1 opens help, 2 about, 3 returns.
     */
    final static void drawSettingsMenu()
    {
        menuItemCount = 4;
        if(audioEnabled == 0)
            drawMenuItems(4, 8 + canvas.spare + 20);
        else
            drawMenuItems(0, 8 + canvas.spare + 20);

        if(menuCursor == 0)
        {
            // Left or right on the sound entry toggles sound, restarts or stops the music and
            // saves the setting at once.
            if(GameView.pressedKeys[21] != 0 || GameView.pressedKeys[22] != 0)
            {
                audioEnabled ^= 1;
                canvas.soundEnabled = audioEnabled;
                if(audioEnabled == 1)
                    canvas.playSound(0, 0);
                else
                    canvas.stopSound(0);
                saveSettings();
            }
        }

        if(GameView.pressedKeys[17] != 0)
        {
            menuScreen = 0;
        }

        if(GameView.pressedKeys[23] != 0)
        {
            if(menuCursor == 0)
            {
                audioEnabled ^= 1;
                canvas.soundEnabled = audioEnabled;
                saveSettings();
                if(audioEnabled == 1)
                    canvas.playSound(0, 0);
                else
                    canvas.stopSound(0);
            } else if(menuCursor == 1)
            {
                menuScreen = 5;
                menuScroll = 0;
                return;
            } else if(menuCursor == 2)
            {
                menuScreen = 3;
                menuScroll = 0;
                return;
            } else
            {
                menuScreen = 0;
            }
        }
    }

    /**
     * Start menu with four entries; its labels come from strings 8..11 before any game was started
     * and 12..15 afterwards.
     */
    final static void drawStartMenu()
    {
        menuItemCount = 4;
        if(savedGame == 0)
        {
            drawMenuItems(8, 8 + canvas.spare + 20);
        } else
        {
            drawMenuItems(12, 8 + canvas.spare + 20);
        }
        // Keeps a level read from storage inside the six valid room indexes.
        if(worldLevel < 0)
            worldLevel = 0;
        if(worldLevel > 5)
            worldLevel = 5;
        if(GameView.pressedKeys[17] != 0)
        {
            menuScreen = 4;
            return;
        }
        if(GameView.pressedKeys[23] != 0)
        {
            // Continue reloads the stored level, difficulty and weapons, then goes through the
            // overlay into play.
            if(menuCursor == 0)
            {
                loadSettings();
                gameState = 3;
                returnState = 1;
                nextState = 2;
            } else if(menuCursor == 1)
            {

                // New game restarts from level 0, via the overwrite warning when a save exists,
                // straight to the difficulty screen otherwise.
                if(savedGame == 1)
                {
                    menuScreen = 2;
                    worldLevel = 0;
                } else
                {
                    menuScreen = 6;
                    worldLevel = 0;
                }
            } else if(menuCursor == 2)
            {
                menuScreen = 1;
            } else if(menuCursor == 3)
            {
                menuScreen = 4;
            }
        }
    }

    /**
     * Moves the cursor with keys 19/20 and clamps it to the menu; on the start menu without a
     * save, entry 0 (continue) is skipped, so pressing up at entry 1 stays at 1.
     */
    final static void moveMenuCursor()
    {
        if(GameView.pressedKeys[19] != 0)
        {
            menuCursor--;
        }
        if(GameView.pressedKeys[20] != 0)
        {
            menuCursor++;
        }
        if(menuCursor >= menuItemCount)
        {
            menuCursor = menuItemCount - 1;
        }
        if(menuCursor < 0)
        {
            menuCursor = 0;
        }
        if(gameState == 1)
        {
            if(savedGame == 0)
            {
                if(menuScreen == 0 && menuCursor == 0)
                    menuCursor = 1;
            }
        }
    }

    /**
     * Menu frame: resets the cursor when the screen differs from the previous frame's, draws the
     * logo on the start, settings and difficulty screens, runs that screen's handler and then
     * moves the cursor.
     */
    final static void updateMenu()
    {
        if(previousMenuScreen != menuScreen)
            menuCursor = 0;
        previousMenuScreen = menuScreen;

        if(menuScreen < 2 || menuScreen == 6)
        {
            GameView.drawImage(logoImage, GameView.screenWidth - logoImage.width >> 1, 20);
            GameView.drawClipped(logoImage, GameView.screenWidth - logoImage.width >> 1, 43, 104, 12, 0, 0, 2);
        }
        if(menuScreen == 2)
        {
            drawOverwriteWarning();
        } else
        if(menuScreen == 4)
        {
            drawExitMenu();
        } else
        if(menuScreen == 0)
        {
            drawStartMenu();
        } else
        if(menuScreen == 1)
        {
            drawSettingsMenu();
        } else
        if(menuScreen == 3)
        {
            drawAbout();
        } else
        if(menuScreen == 5)
        {
            drawHelp();
        } else
        if(menuScreen == 6)
        {
            drawDifficultyMenu();
        }

        moveMenuCursor();
    }

    /**
     * Frees all game and menu images; mapData is dropped first so the garbage collector can
     * reclaim both.
     */
    final static void releaseImages()
    {
        mapData = null;
        heroDeathImage = canvas.freeImage(heroDeathImage);
        pickupsImage = canvas.freeImage(pickupsImage);
        explosionImage = canvas.freeImage(explosionImage);
        mercImage = canvas.freeImage(mercImage);
        barrelImage = canvas.freeImage(barrelImage);
        heroImage = canvas.freeImage(heroImage);
        rollImage = canvas.freeImage(rollImage);
        liftImage = canvas.freeImage(liftImage);
        tobyImage = canvas.freeImage(tobyImage);
        fontImage = canvas.freeImage(fontImage);
        System.gc();
    }

    final static void reloadGameImages()
    {
        loadWorldImages();
    }

    /**
     * Per-level script run each frame after movement, keyed on hero tile position and on
     * enemySpawns states; a level is finished by raising frameDone, setting returnState and
     * nextState to 2, gameState to 3 and incrementing worldLevel, so initGame builds the next
     * level.
     */
    final static void checkLevelTriggers() {
        if (worldLevel == 0) {
            if (GameView.pressedKeys[15] != 0) {
                if (hero.tileX == 2 && hero.tileY == 3) {
                    startBanner(4, 4);
                }
                if (hero.tileX == 35 && hero.tileY == 2 && roomProgress[1] == 0)
                {
                    roomProgress[1] = 1;
                    startBanner(12, 12);
                }
            }
            if (hero.tileX == 34 && roomProgress[0] == 0)
            {
                roomProgress[0] = 1;
                startBanner(8, 4);
            }
            // Once spawn 15 (the type-10 target on level 0) is destroyed, roomProgress[2] counts
            // frames; drawLevelCounters plays an explosion from it and after four seconds the
            // level ends.
            if (enemySpawns[15][0] <= 0) {
                roomProgress[2]++;
            }
            if (roomProgress[2] > canvas.fps * 4) {
                canvas.frameDone = 1;
                returnState = 2;
                nextState = 2;
                gameState = 3;
                worldLevel++;
            }
        }
        if (worldLevel == 1) {
            // Level 1 counters 0..2 are advanced by drawLevelCounters while each of spawns 16..18
            // explodes, so each banner starts on the frame its counter is exactly 1.
            if (roomProgress[0] == 1) {
                startBanner(28, 4);
            }
            if (roomProgress[1] == 1) {
                startBanner(32, 4);
            }
            if (roomProgress[2] == 1) {
                startBanner(40, 4);
            }
            if (hero.tileX == 143 && roomProgress[3] == 0) {
                roomProgress[3] = 1;
                startBanner(12, 16);
            }
            // Column 235 is the exit: with all three targets destroyed the level ends, otherwise
            // the reminder banner is shown once.
            if (hero.tileX == 235)
            {
                if (roomProgress[0] == 0 || roomProgress[1] == 0 || roomProgress[2] == 0)// reminder that all three are needed
                {
                    if (roomProgress[4] == 0) {
                        roomProgress[4] = 1;
                        startBanner(36, 4);
                    }
                } else {
                    canvas.frameDone = 1;
                    returnState = 2;
                    nextState = 2;
                    gameState = 3;
                    worldLevel++;
                }
            }
        }
        if (worldLevel == 2) {
            if (hero.tileX == 87 && roomProgress[0] == 0) {
                roomProgress[0] = 1;
                startBanner(24, 4);
            }
            if (hero.tileY == 1 && (hero.tileX == 90 || hero.tileX == 91)) {
                canvas.frameDone = 1;
                returnState = 2;
                nextState = 2;
                gameState = 3;
                worldLevel++;
            }
        }
        if (worldLevel == 3) {
            if (hero.tileY == 2 && (hero.tileX == 196 || hero.tileX == 197)) {
                canvas.frameDone = 1;
                returnState = 2;
                nextState = 2;
                gameState = 3;
                worldLevel++;
            }
        }
        if (worldLevel == 4) {
            if (hero.tileY == 3 && hero.tileX == 225) {
                canvas.frameDone = 1;
                returnState = 2;
                nextState = 2;
                gameState = 3;
                worldLevel++;
            }
        }
        // Final level: once spawn 101 is destroyed, roomProgress[0] counts frames and a 20-line
        // banner starts on the first one; the check above runs before the increment, so the banner
        // has slid in before bannerY == 0 can end the game.
        if (worldLevel == 5) {
            if (roomProgress[0] > 0 && bannerY == 0)
            {
                // After the ending banner has slid away, opens the ending text with one page; its
                // exit leads to the front end.
                subMenuMode = 1;
                gameState = 4;
                hasExitOption = 1;
                menuSection = 1;
                returnState = 2;
                nextState = 1;
            }
            if (enemySpawns[101][0] <= 0) {
                if (roomProgress[0] == 0) {
                    // The fire press is cleared so the same press does not skip the first banner
                    // page.
                    GameView.pressedKeys[18] = 0;
                    startBanner(16, 20);
                }
                roomProgress[0]++;
            }
        }
    }

    /**
     * One game frame: a level transition takes priority, then either the play step or the pause
     * menu runs, followed by pause, quit, death and exit checks.
     */
    final static void updateFrame()
    {
        if(transitionPhase != 0)
        {
            // Phase 2 blacks out the screen; phase 1 loads pendingLevel and starts a fade-in; the
            // rest of the frame is skipped in both.
            if(transitionPhase == 2)
            {
                fadeAlpha = 255;
                canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, (fadeAlpha << 24));
            } else
            {
                loadRoom(pendingLevel);
                fadeDirection = -1;
            }
            transitionPhase--;
            return;
        }

        if(needsReload == 1)
        {
            clearReload();
            reloadGameImages();
        }
        if(pauseStage == 0)
        {
            spawnBarrels();
            spawnPickups();
            spawnEnemies();
            updatePlatformMovers();
            updateEnemies();
            findNearestTarget();
            findMeleeTarget();
            updateHero();
            nudgeOutOfWalls();
            collectPickups();
            checkLevelTriggers();
            renderGame();
        } else// game paused
        {
            // Pause menu with three entries, labels 21..23 with sound on and 24..26 with sound
            // off; entry 0 resumes, 1 toggles sound, 2 raises pauseStage to 2 to quit.
            menuItemCount = 3;
            canvas.fillScreenRect((GameView.screenWidth - 100 >> 1) - 2, (GameView.screenHeight - 50 >> 1) - 2, 100 + 4, 40 + 4, 0xff7f7f7f);
            canvas.fillScreenRect(GameView.screenWidth - 100 >> 1, GameView.screenHeight - 50 >> 1, 100, 40, 0xff0f0f0f);
            if(audioEnabled == 1)
                drawMenuItems(21, 18);
            else
                drawMenuItems(24, 18);
            moveMenuCursor();
            if(GameView.pressedKeys[23] != 0)
            {
                if(menuCursor == 2)
                    pauseStage++;
                else
                if(menuCursor == 1)
                {
                    audioEnabled ^= 1;
                    canvas.soundEnabled = audioEnabled;
                } else
                    pauseStage--;
            }
        }
        if(GameView.pressedKeys[16] != 0)
        {
            GameView.logMemory(0);
        }
        // Key 17 toggles pause and is consumed here so no menu handler sees the same press.
        if(GameView.pressedKeys[17] != 0)// pause
        {
            menuCursor = 0;
            pauseStage ^= 1;
            GameView.pressedKeys[17] = 0;
        }
        if(pauseStage == 2)
        {
            canvas.frameDone = 1;
            returnState = 2;
            nextState = 1;
        }
        // drawHero sets health to -1 after the death animation; weapons found during this level
        // are taken back from the backup and play returns to the front end.
        if(hero.health == -1)// player death
        {
            hero.unlockedWeapons[0] = hero.unlockedWeaponsBackup[0];
            hero.unlockedWeapons[1] = hero.unlockedWeaponsBackup[1];
            hero.unlockedWeapons[2] = hero.unlockedWeaponsBackup[2];
            hero.unlockedWeapons[3] = hero.unlockedWeaponsBackup[3];
            canvas.frameDone = 1;
            returnState = 2;
            nextState = 1;
        }
        // Leaves play once the screen is fully faded to black.
        if(exitRequested == 1 && fadeAlpha == 255)
        {
            if(hasExitOption != 0)
            {
                gameState = 4;
            } else
            {
                gameState = 3;
            }
        }
    }

    /**
     * Pushes bodies out of blocked cells: the hero, when standing on the floor, and each living
     * ground enemy move 2 pixels right when their cell is marked in roomCollision, and back 2
     * pixels if that step put them below a higher floor.
     */
    static final void nudgeOutOfWalls()
    {
        // nudge the hero out of blocked tiles
        if(hero.z == getFloorHeight(hero.x - roomOriginX, hero.y, 4))
        {
            if(roomCollision[hero.y / 12][hero.x / 24] != 0)
                hero.x += 2;
            if(hero.z < getFloorHeight(hero.x - roomOriginX, hero.y, 4))
                hero.x -= 2;
        }

        for(int i = 0; i < 6; i++)
        {
            if(enemies[i].state > 0 && enemies[i].type < 10)
            {
                if(roomCollision[enemies[i].y / 12][enemies[i].x / 24] != 0)
                    enemies[i].x += 2;
                if(enemies[i].z < getFloorHeight(enemies[i].x - roomOriginX, enemies[i].y, 4))
                    enemies[i].x -= 2;
                // Moved x goes back into the spawn table so the next respawn starts at the new
                // place.
                enemySpawns[enemies[i].spawnIndex][4] = (short)enemies[i].x;
            }
        }
    }

    /**
     * Builds a room: frees world sprites, derives the pixel bounds from roomBounds (level 1: 0,
     * 204, 5664, 372), builds tile pictures, reloads sprites and then loads the height and
     * collision grids.
     */
    static final void loadRoom(int level)
    {
        heroDeathImage = canvas.freeImage(heroDeathImage);
        pickupsImage = canvas.freeImage(pickupsImage);
        explosionImage = canvas.freeImage(explosionImage);
        mercImage = canvas.freeImage(mercImage);
        barrelImage = canvas.freeImage(barrelImage);
        heroImage = canvas.freeImage(heroImage);
        rollImage = canvas.freeImage(rollImage);
        liftImage = canvas.freeImage(liftImage);
        tobyImage = canvas.freeImage(tobyImage);
        System.gc();
        worldLevel = level;
        roomOriginX = roomBounds[worldLevel][0] * 24;
        roomOriginY = roomBounds[worldLevel][1] * 12;
        roomRight = roomBounds[worldLevel][2] * 24;
        roomBottom = roomBounds[worldLevel][3] * 12;
        canvas.setBounds(roomOriginX, roomOriginY, roomRight, roomBottom);
        // Needs the room bounds set just above, since it reads roomOriginX, roomRight and the
        // other bounds.
        buildRoomTiles(level);
        loadWorldImages();
        mapData = null;
        roomHeightMap = null;
        roomCollision = null;
        // Collision grid is loaded last, so mapCols and mapRows end up holding its size.
        roomHeightMap = loadGrid("/L/" + (1 + worldLevel) + ".col");
        roomCollision = loadGrid("/L/" + (1 + worldLevel) + ".con");
    }

    // highest floor under a box of the given half width, 9999 when outside the map
    static final int getFloorHeight(int x, int y, int halfWidth)
    {
        int halfDepth = halfWidth >> 1;
        // Outside the grid the height is 9999, higher than any body, so movement into it is
        // reverted by the callers.
        if(x - halfWidth < 0)
            return 9999;
        if(y - halfDepth < 0)
            return 9999;
        if((x + halfWidth) / 24 >= mapCols)
            return 9999;
        if((y + halfDepth) / 12 >= mapRows)
            return 9999;
        byte height = roomHeightMap[(y - halfDepth) / 12][(x - halfWidth) / 24];
        byte sample;
        if((sample = roomHeightMap[(y + halfDepth) / 12][(x - halfWidth) / 24]) > height)
            height = sample;
        if((sample = roomHeightMap[(y + halfDepth) / 12][(x + halfWidth) / 24]) > height)
            height = sample;
        if((sample = roomHeightMap[(y - halfDepth) / 12][(x + halfWidth) / 24]) > height)
            height = sample;
        return height * 12;
    }

    /**
     * Grid file layout: byte 0 holds the column count (read unsigned), byte 4 the row count, and
     * cells follow row by row from byte 8; a grid must fit the 4096-byte buffer.
     */
    static final byte[][] loadGrid(String fileName)
    {
        byte[] data = new byte[4096];
        int pos = 8;
        // Fewer than two bytes read counts as a failed load and null is returned.
        if(canvas.readResource(fileName, data) < 2)
        {
            System.out.println("Error Loading: " + fileName);
            return null;
        }
        mapCols = data[0];
        if(mapCols < 0)
            mapCols += 256;
        mapRows = data[4];
        byte[][] grid = new byte[mapRows][mapCols];
        for(int row = 0; row < mapRows; row++)
        {
            for(int col = 0; col < mapCols; col++)
                grid[row][col] = data[pos++];
        }
        System.out.println("Loaded: " + fileName + ": " + mapCols + "*" + mapRows);
        return grid;
    }

    /**
     * Loads every sprite sheet used during play; a loadImage call is given the current image
     * reference as its first argument.
     */
    static final void loadWorldImages()
    {
        explosionImage = canvas.loadImage(explosionImage, "/explosion.png");
        heroImage = canvas.loadImage(heroImage, "/hero.png");
        mercImage = canvas.loadImage(mercImage, "/merc.png");
        rollImage = canvas.loadImage(rollImage, "/roll.png");
        heroDeathImage = canvas.loadImage(heroDeathImage, "/hero_death.png");
        pickupsImage = canvas.loadImage(pickupsImage, "/pickups_and_hud.png");
        fontImage = canvas.loadImage(fontImage, "/font1.png");
        liftImage = canvas.loadImage(liftImage, "/lift.png");
        barrelImage = canvas.loadImage(barrelImage, "/barrel.png");
        tobyImage = canvas.loadImage(tobyImage, "/toby.png");
    }

    // cuts the tiles used by the room out of the six tile sheets
    static final void buildRoomTiles(int room)
    {
        for(int i = 0; i < 42; i++)
            tileImages[i] = canvas.freeImage(tileImages[i]);
        if(tilesetImage == null)
            tilesetImage = canvas.loadImage(tilesetImage, "/L/1.png");
        mapData = null;
        // 26196 bytes are 111 rows of 236 columns.
        mapData = new byte[26196];
        canvas.readResource("/L/xxxmap.dat", mapData);
        int tileCount = 0;
        int left = roomOriginX / 24;
        int right = roomRight / 24;
        int top = roomOriginY / 12;
        int bottom = roomBottom / 12;
        roomCols = right - left;
        roomRows = bottom - top;
        // With top > 0 this is the index drawTileMap must subtract, because its index is computed
        // from absolute map rows and columns.
        roomOffset = top * roomCols + left;
        System.out.println("*** Room " + room + " is " + left + "x" + top + " - " + right + "x" + bottom);
        roomTileIds = null;
        roomTileIds = new byte[roomCols * roomRows];
        roomTiles = null;
        roomTiles = new byte[roomCols * roomRows];
        int pos = 0;
        for(int row = top; row < bottom; row++)
        {
            for(int col = left; col < right; col++)
                roomTiles[pos++] = mapData[row * 236 + col];
        }
        mapData = null;
        // Every cell starts unmapped so tiles whose key no sheet covers stay undrawn.
        for(int i = 0; i < roomCols * roomRows; i++)
            roomTileIds[i] = -1;
        for(int sheet = 0; sheet < 6; sheet++)
        {
            // Each sheet moves the loading bar 10 percent, from 30 to 80.
            loadProgress = 30 + sheet * 10;
            canvas.redraw();
            for(int row = top; row < bottom; row++)
            {
                for(int col = left; col < right; col++)
                {
                    int isNew = 1;
                    int key;
                    if((key = roomTiles[(row - top) * roomCols + col - left]) < 0)
                        key += 256;
                    // Keys 1..30 belong to sheet 0, 31..60 to sheet 1 and so on up to 180; a key
                    // is handled only in the pass of its own sheet.
                    if((sheet != 0 || key < 31) && (sheet != 1 || key >= 31 && key < 61)
                            && (sheet != 2 || key >= 61 && key < 91) && (sheet != 3 || key >= 91 && key < 121)
                            && (sheet != 4 || key >= 121 && key < 151) && (sheet != 5 || key >= 151 && key < 181))
                    {
                        int k;
                        // Linear search over the pictures built so far; a repeated key reuses the
                        // existing picture, while a new one leaves k equal to tileCount.
                        for(k = 0; k < tileCount; k++)
                        {
                            if(key == uniqueTileKeys[k])
                            {
                                isNew = 0;
                                roomTileIds[(row - top) * roomCols + (col - left)] = (byte)k;
                            }
                        }
                        if(isNew == 1)
                        {
                            uniqueTileKeys[k] = key;
                            roomTileIds[(row - top) * roomCols + (col - left)] = (byte)tileCount;
                            int index = key;
                            if(key < 0)
                                index += 256;
                            index--;
                            tileKeyIndex[index] = (byte)tileCount;
                            // Picture position inside its sheet: index 44 on sheet 1 gives 14,
                            // i.e. column 4, row 1.
                            int sheetIndex = index - sheet * 30;
                            // Existing sprite objects are reused and overwritten, so only missing
                            // ones are created.
                            if(tileImages[tileCount] == null)
                                tileImages[tileCount] = canvas.createSprite(tileImages[tileCount], 24, 12);
                            if(tilesetImage != null)
                                canvas.copyRegion(tilesetImage, tileImages[tileCount], sheetIndex % 10 * 24, sheetIndex / 10 * 12, 24, 12, 0, 0);
                            tileCount++;
                        }
                    }
                }
            }
            // Current sheet is freed before the next one (files 2..6) is loaded, so at most one
            // sheet is in memory.
            tilesetImage = canvas.freeImage(tilesetImage);
            System.gc();
            if(sheet != 5)
                tilesetImage = canvas.loadImage(tilesetImage, "/L/" + (sheet + 2) + ".png");
        }
        tilesetImage = canvas.freeImage(tilesetImage);
        System.gc();
        roomTiles = null;
        System.out.println("and has " + tileCount + " unique tiles.");
        System.out.println(" ");
    }

    /**
     * Marks all 120 slots empty before the frame queues its sprites.
     */
    static final void clearDrawQueue()
    {
        for(int i = 0; i < 120; i++)
            drawQueue[i].state = 0;
    }

    /**
     * Draws from slot 119 down to 0, so low slots are drawn last and end up on top.
     */
    static final void flushDrawQueue()
    {
        for(int i = 119; i >= 0; i--)
        {
            if(drawQueue[i].state != 0)
                canvas.drawSprite(drawQueue[i].image, drawQueue[i].x, drawQueue[i].y, drawQueue[i].width, drawQueue[i].height, drawQueue[i].sourceX, drawQueue[i].sourceY, drawQueue[i].flip);
        }
    }

    // queue slots are ordered by depth so nearer sprites are drawn last
    static final int findFreeDrawSlot(int depth)
    {
        for(int i = depth * 2; i >= 0; i--)
        {
            if(drawQueue[i].state == 0)
                return i;
        }
        return -1;
    }

    // depth == -1 draws at once, otherwise the parts are queued by their depth
    final static void queueSprite(SpriteImage image, short frames[], short parts[], int frame, int x, int y, int flip, int depth)
    {
        int o = -1;
        int frameCount = frames[0];
        int entries = frames[1];

        // Each entry is a part index; negative entries are skipped.
        if(entries <= 3) {// single part frame
            for (int i = 0; i < entries; i++) {
                if ((o = frames[2 + ((frame % frameCount) * entries) + i] * 6) < 0)
                    continue;
                int slotIndex;
                if (depth != -1)
                    slotIndex = findFreeDrawSlot(depth);
                else
                    slotIndex = 0;
                if (slotIndex == -1)
                    continue;
                // Unflipped parts start at x - anchor x; flipped ones mirror the anchor to x -
                // width + anchor x, e.g. width 20, anchor 8 at x 100 gives 92 or 88.
                if (flip == 0) {
                    if (depth != -1) {
                        drawQueue[slotIndex].image = image;
                        drawQueue[slotIndex].x = (x - parts[o + 4]);
                        drawQueue[slotIndex].y = (y - parts[o + 5]);
                        drawQueue[slotIndex].width = parts[o + 2];
                        drawQueue[slotIndex].height = parts[o + 3];
                        drawQueue[slotIndex].sourceX = parts[o + 0];
                        drawQueue[slotIndex].sourceY = parts[o + 1];
                        drawQueue[slotIndex].flip = flip;
                        drawQueue[slotIndex].state = 1;
                    } else {
                        // Immediate drawing adds GameView.originY itself; queued entries store the
                        // position without it.
                        GameView.drawClipped(image, (x - parts[o + 4]), (y - parts[o + 5]) + GameView.originY,
                                parts[o + 2], parts[o + 3], parts[o + 0], parts[o + 1], flip);
                    }
                } else {
                    if (depth != -1) {
                        drawQueue[slotIndex].image = image;
                        drawQueue[slotIndex].x = (x - parts[o + 2] + parts[o + 4]);
                        drawQueue[slotIndex].y = (y - parts[o + 5]);
                        drawQueue[slotIndex].width = parts[o + 2];
                        drawQueue[slotIndex].height = parts[o + 3];
                        drawQueue[slotIndex].sourceX = parts[o + 0];
                        drawQueue[slotIndex].sourceY = parts[o + 1];
                        drawQueue[slotIndex].flip = flip;
                        drawQueue[slotIndex].state = 1;
                    } else {
                        GameView.drawClipped(image, (x - parts[o + 2] + parts[o + 4]), (y - parts[o + 5]) + GameView.originY,
                                parts[o + 2], parts[o + 3], parts[o + 0], parts[o + 1], flip);
                    }
                }
            }
        }
        else // multipart frame with its own offset
        {
            // Longer records hold a part in entry 0, an x offset in entry 1, a y offset in entry 3
            // and further parts from entry 4 on; the loop visits entry 0 and entries 4..entries-1,
            // and the offsets are added to every part's anchor.
            for (int i = 0; i < entries - 3; i++) {
                if(i == 0)
                    if ((o = frames[2 + ((frame % frameCount) * entries) + 0] * 6) < 0)
                        continue;
                if(i >= 1)
                    if ((o = frames[2 + ((frame % frameCount) * entries) + 3 + i] * 6) < 0)
                        continue;
                int slotIndex;
                if (depth != -1)
                    slotIndex = findFreeDrawSlot(depth);
                else
                    slotIndex = 0;
                if (slotIndex == -1)
                    continue;
                if (flip == 0) {
                    if (depth != -1) {
                        drawQueue[slotIndex].image = image;
                        drawQueue[slotIndex].x = (x - (parts[o + 4] + frames[2 + ((frame % frameCount) * entries) + 1]));
                        drawQueue[slotIndex].y = (y - (parts[o + 5] + frames[2 + ((frame % frameCount) * entries) + 3]));
                        drawQueue[slotIndex].width = parts[o + 2];
                        drawQueue[slotIndex].height = parts[o + 3];
                        drawQueue[slotIndex].sourceX = parts[o + 0];
                        drawQueue[slotIndex].sourceY = parts[o + 1];
                        drawQueue[slotIndex].flip = flip;
                        drawQueue[slotIndex].state = 1;
                    } else {
                        GameView.drawClipped(image, (x - (parts[o + 4] + frames[2 + ((frame % frameCount) * entries) + 1])), (y - (parts[o + 5] + frames[2 + ((frame % frameCount) * entries) + 3])) + GameView.originY,
                                parts[o + 2], parts[o + 3], parts[o + 0], parts[o + 1], flip);
                    }
                } else {
                    if (depth != -1) {
                        drawQueue[slotIndex].image = image;
                        drawQueue[slotIndex].x = (x - parts[o + 2] + (parts[o + 4] + frames[2 + ((frame % frameCount) * entries) + 1]));
                        drawQueue[slotIndex].y = (y - (parts[o + 5] + frames[2 + ((frame % frameCount) * entries) + 3]));
                        drawQueue[slotIndex].width = parts[o + 2];
                        drawQueue[slotIndex].height = parts[o + 3];
                        drawQueue[slotIndex].sourceX = parts[o + 0];
                        drawQueue[slotIndex].sourceY = parts[o + 1];
                        drawQueue[slotIndex].flip = flip;
                        drawQueue[slotIndex].state = 1;
                    } else {
                        GameView.drawClipped(image, (x - parts[o + 2] + (parts[o + 4] + frames[2 + ((frame % frameCount) * entries) + 1])), (y - (parts[o + 5] + frames[2 + ((frame % frameCount) * entries) + 3])) + GameView.originY,
                                parts[o + 2], parts[o + 3], parts[o + 0], parts[o + 1], flip);
                    }
                }
            }
        }
    }

    /**
     * Runs living ground enemies (type below 10): each turns toward the hero, walks toward him in
     * homing mode, and may fire a shot that damages him at random.
     */
    static final void updateEnemies() {
        int enemyCount = 0;
        for (int i = 0; i < 6; i++) {
            if (enemies[i].state > 0 && enemies[i].type < 10)
            {
                enemies[i].facing = 0;
                if (hero.x > enemies[i].x) {
                    enemies[i].facing = 1;
                }
                // Range m is 72 pixels, or 128 for type 1; enemies inside it are counted in
                // enemyCount, which accumulates over the slots checked so far.
                int m = 72;
                if (enemies[i].type == 1)
                    m = 128;
                if (absValue(hero.x - enemies[i].x) < m) {
                    enemyCount++;
                }
                // With fewer than three enemies close, a distant enemy starts homing; it stops
                // within 36 pixels of the hero.
                if (enemyCount < 3 && enemies[i].homing == 0 && absValue(hero.x - enemies[i].x) > m) {
                    enemies[i].homing = 1;
                }
                if (absValue(hero.x - enemies[i].x) < 36)
                {
                    enemies[i].homing = 0;
                }
                if (enemies[i].homing != 0)// walk towards the hero while the floor stays level
                {
                    // Steps 6 pixels a frame toward the hero if the floor one tile ahead is level
                    // with the current one, so enemies do not walk off ledges or into steps.
                    int floorHeight = getFloorHeight(enemies[i].x - roomOriginX, enemies[i].y, 4);
                    if (enemies[i].facing == 0) {
                        if (getFloorHeight(enemies[i].x - 24 - roomOriginX, enemies[i].y, 4) == floorHeight)
                        {
                            enemies[i].walkAnim = 0;
                            enemies[i].x -= 6;
                            enemySpawns[enemies[i].spawnIndex][4] = (short)enemies[i].x;
                        }
                    } else {
                        if (getFloorHeight(enemies[i].x + 24 - roomOriginX, enemies[i].y, 4) == floorHeight)
                        {
                            enemies[i].walkAnim = 0;
                            enemies[i].x += 6;
                            enemySpawns[enemies[i].spawnIndex][4] = (short)enemies[i].x;
                        }
                    }
                }
                // Squared 3D distance to the hero; 24*24 = 576 marks point-blank range.
                enemies[i].distSq = (absValue(enemies[i].x - hero.x) * absValue(enemies[i].x - hero.x)) + (absValue(enemies[i].z - hero.z) * absValue(enemies[i].z - hero.z)) + (absValue(enemies[i].y - hero.y) * absValue(enemies[i].y - hero.y));
                // Shooting needs the hero within half a screen horizontally and alive, the enemy
                // not homing and not mid-attack, and no banner shown.
                if (absValue(enemies[i].x - hero.x) < GameView.cameraWidth >> 1 && hero.health > 0 && enemies[i].homing == 0 && bannerActive == 0 && enemies[i].attackTimer == -1)
                {
                    // Chance per frame is roughly 1 in 4 at point blank and otherwise 1 in
                    // 26-difficulty, e.g. 1 in 24 on difficulty 2; a hit costs 2 health, plus 2
                    // more at point blank when hero.meleeTarget is not 0.
                    if (absValue(nextRandom()) % (enemies[i].distSq < 24 * 24 ? 4 : (26 - difficulty)) == 1)
                    {
                        enemies[i].attackTimer = 0;
                        hero.health -= 2;
                        if (enemies[i].distSq < 24 * 24) // point blank
                        {
                            if (hero.meleeTarget != 0)
                                hero.health -= 2;
                        }
                        canvas.playSound(2, 1);
                    }
                }
                // Attack pose lasts three frames (timer 0..2) and then ends.
                if(enemies[i].attackTimer != -1)
                {
                    enemies[i].attackTimer++;
                    if(enemies[i].attackTimer >= 3)
                        enemies[i].attackTimer = -1;
                }
            }
        }
    }

    /**
     * Steps to the next unlocked weapon, wrapping from 3 to 0; with needAmmo nonzero the weapon
     * also needs ammo; after four tries nothing matched and the loop has come back to the starting
     * weapon. From weapon 0 with weapons 0 and 2 unlocked it picks 2.
     */
    static final void cycleWeapon(int needAmmo)
    {
        for(int tries = 0; tries < 4; tries++)
        {
            if(needAmmo == 0)
            {
                hero.weapon++;
            }
            else
            {
                hero.weapon++;
            }
            if(hero.weapon == 4)
                hero.weapon = 0;
            if(hero.unlockedWeapons[hero.weapon] == 1)
            {
                if(needAmmo == 0)
                    break;
                if(hero.ammo[hero.weapon] > 0)
                    break;
            }
        }
    }

    /**
     * Enemies inside the blast box (|dx| < 32, |dz| < 32, |dy| < 18) die at once and the death is
     * written to the spawn table; the hero in the same box loses 14 health.
     */
    static final void applyExplosionDamage(int b)
    {
        for(int i = 0; i < 6; i++)
        {
            if(enemies[i].state > 0)
            {
                if(absValue(barrels[b].x - enemies[i].x) < 32 && absValue(barrels[b].z - enemies[i].z) < 32 && absValue(barrels[b].y - enemies[i].y) < 18)
                {
                    enemies[i].state = 0;
                    enemySpawns[enemies[i].spawnIndex][0] = (short)enemies[i].state;
                }
            }
        }
        if(absValue(barrels[b].x - hero.x) < 32 && absValue(barrels[b].z - hero.z) < 32 && absValue(barrels[b].y - hero.y) < 18)
            hero.health -= 14;
    }

    /**
     * Shows message 27+ef above the hero for three seconds' worth of frames.
     */
    static final void setEffect(int ef)
    {
        effectTimer = canvas.fps * 3;
        effectId = ef;
    }

    /**
     * Player step: reads controls into velocities, moves along x and y separately and undoes each
     * move that runs into a higher floor or a lift, applies gravity and landing, rides platforms
     * and advances the action timers.
     */
    final static void updateHero()
    {
        hero.prevX = hero.x;
        hero.prevY = hero.y;

        // Negative health is clamped to 0 so drawHero's check for exactly 0 starts the death
        // animation; the -1 it sets afterwards is caught by updateFrame before this runs again.
        if(hero.health <= 0)
        {
            hero.health = 0;
        }

        // Falling speed grows by 2 per frame and is capped at 64.
        hero.dz -= 2;// gravity
        if(hero.dz < -64)
            {
                hero.dz = -64;
            }
        if(bannerActive == 0)
        {
            // Key 14 is read as held, so the weapon keeps cycling every frame while it is down.
            if(GameView.keyStates[14] != 0)
                cycleWeapon(0);
            if(hero.shootTimer == -1)
            {
                // Melee needs a fire press with a weapon other than 3 and either no ammo or an
                // enemy close enough; type 2 loses 3 health, other enemies die outright, and with
                // no enemy near it only plays the dash animation.
                if(hero.meleeTimer == -1 && GameView.pressedKeys[18] != 0 && hero.weapon != 3 && (hero.ammo[hero.weapon] == 0 || hero.meleeTarget != -1))
                {
                    hero.meleeTimer = 0;
                    if(hero.meleeTarget != -1)
                    {
                        if(enemies[hero.meleeTarget].type == 2)
                            enemies[hero.meleeTarget].state -= 3;
                        else
                            enemies[hero.meleeTarget].state = 0;
                        if(enemies[hero.meleeTarget].state <= 0)
                        {
                            enemies[hero.meleeTarget].state = 0;
                        }
                        enemySpawns[enemies[hero.meleeTarget].spawnIndex][0] = (short)enemies[hero.meleeTarget].state;
                    }
                }
                // Weapon 1 fires every frame while fire is held; the others fire once per press;
                // each shot uses one round.
                if(hero.meleeTimer == -1 && hero.ammo[hero.weapon] > 0 && ((GameView.pressedKeys[18] != 0 && hero.weapon != 1) || (GameView.keyStates[18] != 0 && hero.weapon == 1)))
                {
                    hero.shootTimer = 1;
                    hero.ammo[hero.weapon]--;
                    if(hero.weapon == 3)
                        canvas.playSound(3, 1);
                    else
                        canvas.playSound(2, 1);

                    // Empty weapon shows message 3.
                    if(hero.ammo[hero.weapon] == 0)
                        setEffect(3);
                    if(targetIndex != -1)
                    {
                        if(targetIndex < 100)
                        {
                            if(enemies[targetIndex].state > 0)
                            {
                                // Damage per shot is 1, 2, 3 or 99 for weapons 0..3; a kill shows
                                // one of messages 4..7 half of the time.
                                if(hero.weapon == 0)
                                    enemies[targetIndex].state--;
                                if(hero.weapon == 1)
                                    enemies[targetIndex].state -= 2;
                                if(hero.weapon == 2)
                                    enemies[targetIndex].state -= 3;
                                if(hero.weapon == 3)
                                    enemies[targetIndex].state -= 99;
                                if(enemies[targetIndex].state <= 0)
                                {
                                    enemies[targetIndex].state = 0;
                                    if((nextRandom() & 1) == 0)
                                        setEffect(4 + (nextRandom() & 3));
                                }
                                enemySpawns[enemies[targetIndex].spawnIndex][0] = (short)enemies[targetIndex].state;
                            }
                        }
                        else if(barrels[targetIndex - 100].state == 99)
                        {
                            // Shot barrel explodes: blast damage, its row removed from barrelData
                            // for good, and its tile lowered by 2 height units again so the floor
                            // there returns to normal.
                            canvas.playSound(3, 1);
                            applyExplosionDamage(targetIndex - 100);
                            barrels[targetIndex - 100].state = 0;
                            barrelData[barrels[targetIndex - 100].dataIndex][0] = 0;
                            roomHeightMap[barrels[targetIndex - 100].y / 12][barrels[targetIndex - 100].x / 24] -= 2;
                        }
                    }
                }
            }

            // Jump keys give an upward speed of 9 and a sideways speed of 5 in the chosen
            // direction; a new jump waits until landing resets jumpTimer to -1.
            if(hero.jumpTimer == -1 && GameView.pressedKeys[4] != 0)// jump left
            {
                hero.dz = 9;
                hero.dx = -5;
                hero.facing = 0;
                hero.jumpTimer++;
            }
            if(hero.jumpTimer == -1 && GameView.pressedKeys[6] != 0)// jump right
            {
                hero.dz = 9;
                hero.dx = 5;
                hero.facing = 1;
                hero.jumpTimer++;
            }

            // Roll keys give a sideways speed of 8 for six frames; rolling is not allowed with
            // weapon 3.
            if(hero.rollTimer == -1 && hero.weapon != 3 && GameView.pressedKeys[10] != 0)// roll left
            {
                hero.dx = -8;
                hero.facing = 0;
                hero.rollTimer++;
            }
            if(hero.rollTimer == -1 && hero.weapon != 3 && GameView.pressedKeys[12] != 0)// roll right
            {
                hero.dx = 8;
                hero.facing = 1;
                hero.rollTimer++;
            }

            // Walking is read only when neither jumping nor rolling, so those keep their speed;
            // left/right move 3 pixels on x, keys 19/20 move 2 pixels on y.
            if(hero.jumpTimer == -1 && hero.rollTimer == -1)
            {
                if(GameView.keyStates[21] != 0)
                {
                    hero.moveTicks++;
                    hero.dx = -3;
                    hero.dy = 0;
                    hero.facing = 0;
                } else
                if(GameView.keyStates[22] != 0)
                {
                    hero.moveTicks++;
                    hero.dx = 3;
                    hero.dy = 0;
                    hero.facing = 1;
                } else
                if(GameView.keyStates[19] != 0)
                {
                    hero.moveTicks++;
                    hero.runTicks = 0;
                    hero.dy = 2;
                    hero.dx = 0;
                } else
                if(GameView.keyStates[20] != 0)
                {
                    hero.moveTicks++;
                    hero.runTicks = 0;
                    hero.dy = -2;
                    hero.dx = 0;
                } else// stand still
                {
                    if(hero.jumpTimer == -1)
                    {
                        hero.dx = 0;
                        hero.dy = 0;
                        hero.runTicks = 0;
                        hero.moveTicks = 0;
                    }
                }

                // After more than 10 frames held, left or right doubles the speed to 6 and
                // runTicks makes drawHero use the run animation.
                if((GameView.keyStates[21] != 0 || GameView.keyStates[22] != 0) && hero.moveTicks > 10)// run after holding a direction
                {
                    if(GameView.keyStates[21] != 0)
                        hero.dx -= 3;
                    else
                        hero.dx += 3;
                    hero.runTicks = hero.moveTicks;
                }

            }
        } else
        {
            if(hero.jumpTimer == -1)
            {
                hero.dx = 0;
                hero.dy = 0;
                hero.runTicks = 0;
                hero.moveTicks = 0;
            }
        }
        hero.x += hero.dx;

        clampHeroPosition();

        // Floor in front higher than the hero's z acts as a wall, so the x move is undone.
        if(getFloorHeight(hero.x - roomOriginX, hero.y, 4) > hero.z)// blocked by a higher floor
        {
            hero.x = hero.prevX;
        }

        for(int o = 0; o < platformCount; o++)
        {
            // Lift column is 16 pixels either side of its x and 12 pixels around its row; a hero
            // less than 48 pixels below its top cannot walk into it.
            if(absValue(hero.x - platforms[o].x) < 16 && absValue(hero.y - platforms[o].row * 12) < 12)
            {
                if(hero.z < platforms[o].z && absValue(hero.z - platforms[o].z) < 48 && hero.z != platforms[o].z)
                    hero.x = hero.prevX;
            }
        }

        hero.y += hero.dy;

        clampHeroPosition();

        if(getFloorHeight(hero.x - roomOriginX, hero.y, 4) > hero.z)
        {
            hero.y = hero.prevY;
        }

        for(int o = 0; o < platformCount; o++)
        {
            if(absValue(hero.x - platforms[o].x) < 16 && absValue(hero.y - platforms[o].row * 12) < 12)
            {
                if(hero.z < platforms[o].z && absValue(hero.z - platforms[o].z) < 48 && hero.z != platforms[o].z)
                    hero.y = hero.prevY;
            }
        }

        hero.z += hero.dz;
        int floorHeight;
        // Landing when the floor is at or above z puts the hero on the floor and ends the jump.
        if((floorHeight = getFloorHeight(hero.x - roomOriginX, hero.y, 4)) >= hero.z && floorHeight >= 0)
        {// landed
            hero.z = floorHeight;
            hero.dz = 0;
            hero.jumpTimer = -1;
        }

        // Falling 256 pixels below zero kills the hero.
        if(hero.z < -256)
        {
            hero.health = 0;
        }
        for(int o = 0; o < platformCount; o++)
        {
            platforms[o].carrying = 0;
            // heroAbove from the previous frame means the hero can land on a lift only after
            // having been at or above its top, not from below.
            if(absValue(hero.x - platforms[o].x) < 16 && absValue(hero.y - platforms[o].row * 12) < 12 && platforms[o].heroAbove == 1)
            {
                if(hero.z < platforms[o].z)
                {// standing on the platform
                    hero.z = platforms[o].z;
                    hero.dz = 0;
                    hero.jumpTimer = -1;
                    platforms[o].carrying = 1;
                }
            }
            if(hero.z >= platforms[o].z)
                platforms[o].heroAbove = 1;
            else
                platforms[o].heroAbove = 0;
        }

        if(hero.jumpTimer != -1)
            hero.jumpTimer++;
        // Roll lasts frames 0..5 and shooting frames 1..3; each then ends with -1.
        if(hero.rollTimer != -1)
        {
            hero.rollTimer++;
            if(hero.rollTimer >= 6)
                hero.rollTimer = -1;
        }
        if(hero.shootTimer != -1)
        {
            hero.shootTimer++;
            if(hero.shootTimer >= 4)
                hero.shootTimer = -1;
        }
        // Tile coordinates used by checkLevelTriggers.
        hero.tileX = hero.x / 24;
        hero.tileY = hero.y / 12;
    }

    /**
     * Keeps the hero inside the room horizontally and inside the loaded grid's rows.
     */
    static final void clampHeroPosition()
    {
        if(hero.x < roomOriginX)
            hero.x = roomOriginX;
        if(hero.x >= roomRight)
            hero.x = roomRight - 1;
        if(hero.y < 1)
            hero.y = 1;
        if(hero.y >= mapRows * 12)
            hero.y = (mapRows * 12) - 1;
    }

    /**
     * Picks an enemy in melee reach (|dz| < 8, |dx| < 16, |dy| < 12, ground type); the last slot
     * that matches wins, and nothing is chosen while a melee attack is running.
     */
    final static void findMeleeTarget()
    {
        hero.meleeTarget = -1;
        for(int i = 0; i < 6; i++)
        {
            if(hero.meleeTimer == -1 && enemies[i].state > 0)
            {
                if(absValue(enemies[i].z - hero.z) < 8 && absValue(enemies[i].x - hero.x) < 16 && absValue(enemies[i].y - hero.y) < 12 && enemies[i].type < 10)
                {
                    hero.meleeTarget = i;
                }
            }
        }
    }

    // picks the closest target in front of the hero; barrels are numbered from 100
    final static void findNearestTarget()
    {
        int nearestDistance = 9999;
        int nearest = 0;
        for(int i = 0; i < 4; i++)
        {
            if(barrels[i].state > 0)
            {
                int distanceX = absValue(barrels[i].x - hero.x);
                barrels[i].aimDir = (((barrels[i].y + barrels[i].z - (hero.y + hero.z)) * 32) / (distanceX + 1));
                if(barrels[i].aimDir < -8)
                    barrels[i].aimDir = 1;
                else if(barrels[i].aimDir > 8)
                    barrels[i].aimDir = 3;
                else
                    barrels[i].aimDir = 2;
                // Targets whose aim point lies within 4 pixels of the top or bottom of the view,
                // or outside it, are skipped.
                int barrelAimY = roomBottom - 1 - barrels[i].y - barrels[i].z - 16;
                if(barrelAimY - GameView.cameraY < 4 || barrelAimY - GameView.cameraY > GameView.cameraHeight - 4)
                    continue;
                if(barrels[i].x >= hero.x && hero.facing == 1)
                {
                    if(distanceX < nearestDistance)
                    {
                        nearestDistance = distanceX;
                        targetX = barrels[i].x;
                        targetY = barrelAimY;
                        nearest = i + 100;
                    }
                }
                if(barrels[i].x <= hero.x && hero.facing == 0)
                {
                    if(distanceX < nearestDistance)
                    {
                        nearestDistance = distanceX;
                        targetX = barrels[i].x;
                        targetY = barrelAimY;
                        nearest = i + 100;
                    }
                }
            }
        }
        for(int i = 0; i < 6; i++)
        {
            if(enemies[i].state > 0)
            {
                enemies[i].aimDir = 0;
                int distanceX = absValue(enemies[i].x - hero.x);
                enemies[i].aimDir = (((enemies[i].y + enemies[i].z - (hero.y + hero.z)) * 32) / (distanceX + 1));
                if(enemies[i].aimDir < -8)
                    enemies[i].aimDir = 1;
                else if(enemies[i].aimDir > 8)
                    enemies[i].aimDir = 3;
                else
                    enemies[i].aimDir = 2;
                int enemyAimY = roomBottom - 1 - enemies[i].y - enemies[i].z - 16;
                if(enemyAimY - GameView.cameraY < 4 || enemyAimY - GameView.cameraY > GameView.screenHeight - 4)
                    continue;
                if(enemies[i].x >= hero.x && hero.facing == 1)
                {
                    if(distanceX < nearestDistance)
                    {
                        nearestDistance = distanceX;
                        targetX = enemies[i].x;
                        targetY = enemyAimY;
                        nearest = i;
                    }
                }
                if(enemies[i].x <= hero.x && hero.facing == 0)
                {
                    if(distanceX < nearestDistance)
                    {
                        nearestDistance = distanceX;
                        targetX = enemies[i].x;
                        targetY = enemyAimY;
                        nearest = i;
                    }
                }
            }
        }
        // A target is chosen only with ammo left and within half a screen; the hero's pose mirrors
        // the target's slope (target low gives pose 3, high gives pose 1).
        targetIndex = -1;
        if(hero.ammo[hero.weapon] > 0)
        {
            hero.aimAngle = 0;
            if(nearestDistance < GameView.cameraWidth >> 1)
            {
                if(nearest < 100)
                {
                    targetIndex = nearest;
                    if(enemies[nearest].aimDir == 1)
                        hero.aimAngle = 3;
                    else if(enemies[nearest].aimDir == 3)
                        hero.aimAngle = 1;
                    else
                    {
                        hero.aimAngle = 2;
                    }
                    return;
                }
                targetIndex = nearest;
                if(barrels[nearest - 100].aimDir == 1)
                    hero.aimAngle = 3;
                else if(barrels[nearest - 100].aimDir == 3)
                    hero.aimAngle = 1;
                else
                    hero.aimAngle = 2;
            }
        }
    }

    /**
     * Draws every occupied enemy slot at screen y roomBottom-1-y-z, queued by its y depth; a
     * targeted enemy gets a health bar 3 pixels per point, drawn 40 pixels higher for type 11.
     */
    final static void drawEnemies()
    {
        for(int i = 0; i < 6; i++)
        {
            if(enemies[i].state != -1)
            {
                int enemyScreenX = enemies[i].x;
                int enemyScreenY = roomBottom - 1 - enemies[i].y - enemies[i].z;

                int d = enemies[i].facing ^ 1;
                int t = 0;
                if(i == targetIndex)
                {
                    if(enemies[i].type == 11)
                        t = -40;
                    if(enemies[i].state > 0)// health bar
                    {
                        canvas.fillScreenRect(enemyScreenX - GameView.cameraX - (enemies[i].state * 3 >> 1) - 1, enemyScreenY - GameView.cameraY - 38 - 1 + t + GameView.originY, (enemies[i].state * 3) + 2, 5, 0xff0f0f0f);
                        canvas.fillScreenRect(enemyScreenX - GameView.cameraX - (enemies[i].state * 3 >> 1), enemyScreenY - GameView.cameraY - 38 + t + GameView.originY, enemies[i].state * 3, 3, 0xffff0000);
                    }
                }

                if(enemies[i].type < 10)
                {
                    // Dying enemies play three death frames, then become -1 in both slot and spawn
                    // table, so they never spawn again.
                    if(enemies[i].state == 0)// dying
                    {
                        queueSprite(mercImage, TileData.mercDeathFrames, TileData.mercParts, enemies[i].deathFrame++, enemyScreenX, enemyScreenY, d, enemies[i].y);
                        if(enemies[i].deathFrame >= 3)
                        {
                            enemies[i].state = -1;
                            enemySpawns[enemies[i].spawnIndex][0] = (short)enemies[i].state;
                        }
                    } else
                    if(enemies[i].attackTimer != -1)
                    {
                        if(enemies[i].aimDir == 3)
                        {
                            queueSprite(mercImage, TileData.mercHighFrames, TileData.mercParts, enemies[i].attackTimer, enemyScreenX, enemyScreenY, d, enemies[i].y);
                        }
                        if(enemies[i].aimDir == 2)
                        {
                            queueSprite(mercImage, TileData.mercLevelFrames, TileData.mercParts, enemies[i].attackTimer, enemyScreenX, enemyScreenY, d, enemies[i].y);
                        }
                        if(enemies[i].aimDir == 1)
                        {
                            queueSprite(mercImage, TileData.mercLowFrames, TileData.mercParts, enemies[i].attackTimer, enemyScreenX, enemyScreenY, d, enemies[i].y);
                        }
                    } else
                    if(enemies[i].walkAnim != -1)
                    {
                        queueSprite(mercImage, TileData.mercWalkFrames, TileData.mercParts, frameCounter, enemyScreenX, enemyScreenY, d, enemies[i].y);
                    } else
                    if(enemies[i].aimDir == 3)
                    {
                        queueSprite(mercImage, TileData.mercHighFrames, TileData.mercParts, 0, enemyScreenX, enemyScreenY, d, enemies[i].y);
                    }
                    else if(enemies[i].aimDir == 1)
                    {
                        queueSprite(mercImage, TileData.mercLowFrames, TileData.mercParts, 0, enemyScreenX, enemyScreenY, d, enemies[i].y);
                    } else
                    {
                        queueSprite(mercImage, TileData.mercStandFrames, TileData.mercParts, 0, enemyScreenX, enemyScreenY, d, enemies[i].y);
                    }
                }
            }
        }
    }

    /**
     * Chooses the weapon's animation set, then one pose by priority: death, roll, falling, jump,
     * run, walk, melee, shooting, standing; each is queued at the hero's y depth.
     */
    final static void drawHero()
    {
        int heroScreenX = hero.x;
        int heroScreenY = roomBottom - 1 - hero.y - hero.z;

        int d = hero.facing ^ 1;
        // animation set of the selected weapon
        if(hero.weapon == 0)
        {
            heroWalkFrames = TileData.walkFrames0;
            heroJumpFrames = TileData.jumpFrames0;
            heroShootFrames = TileData.shootFrames0;
            heroCrouchFrames = TileData.crouchFrames0;
            heroAimFrames = TileData.aimFrames0;
            heroHurtFrames = TileData.hurtFrames0;
            heroStandFrames = TileData.standFrames0;
            heroDashFrames = TileData.dashFrames0;
        }
        if(hero.weapon == 1)
        {
            heroWalkFrames = TileData.walkFrames1;
            heroJumpFrames = TileData.jumpFrames1;
            heroShootFrames = TileData.shootFrames1;
            heroCrouchFrames = TileData.crouchFrames1;
            heroAimFrames = TileData.aimFrames1;
            heroHurtFrames = TileData.hurtFrames1;
            heroStandFrames = TileData.standFrames1;
            heroDashFrames = TileData.dashFrames1;
        }
        if(hero.weapon == 2)
        {
            heroWalkFrames = TileData.walkFrames2;
            heroJumpFrames = TileData.jumpFrames2;
            heroShootFrames = TileData.shootFrames2;
            heroCrouchFrames = TileData.crouchFrames2;
            heroAimFrames = TileData.aimFrames2;
            heroHurtFrames = TileData.hurtFrames2;
            heroStandFrames = TileData.standFrames2;
            heroDashFrames = TileData.dashFrames2;
        }
        if(hero.weapon == 3)
        {
            heroWalkFrames = TileData.walkFrames3;
            heroJumpFrames = TileData.jumpFrames3;
            heroShootFrames = TileData.shootFrames3;
            heroCrouchFrames = TileData.crouchFrames3;
            heroAimFrames = TileData.aimFrames3;
            heroHurtFrames = TileData.hurtFrames3;
            heroStandFrames = TileData.standFrames3;
        }

        if(hero.health == -1)
            return;
        if(hero.health == 0)
        {
            // After three death frames health becomes -1, which updateFrame turns into a return to
            // the front end.
            queueSprite(heroDeathImage, TileData.heroDeathFrames, TileData.heroDeathParts, hero.deathFrame++, heroScreenX, heroScreenY, d, hero.y);
            if(hero.deathFrame >= 3)
            {
                hero.health = -1;
                return;
            }
        } else
        {
            if(hero.rollTimer != -1)// rolling
            {
                // Roll frame follows rollTimer-1, capped at 5.
                int frame = hero.rollTimer - 1;
                if(frame >= 5)
                    frame = 5;
                queueSprite(rollImage, TileData.rollFrames, TileData.rollParts, frame, heroScreenX, heroScreenY, d, hero.y);
            } else
            if(hero.dz < 0)// falling
            {
                queueSprite(heroImage, heroWalkFrames, TileData.heroParts, 5, heroScreenX, heroScreenY, d, hero.y);
            } else if(hero.jumpTimer != -1)
            {
                queueSprite(heroImage, heroWalkFrames, TileData.heroParts, 0, heroScreenX, heroScreenY, d, hero.y);
            } else if(hero.runTicks != 0)
            {
                queueSprite(heroImage, heroJumpFrames, TileData.heroParts, hero.moveTicks, heroScreenX, heroScreenY, d, hero.y);
            } else if(hero.moveTicks != 0)
            {
                queueSprite(heroImage, heroShootFrames, TileData.heroParts, hero.moveTicks, heroScreenX, heroScreenY, d, hero.y);
            } else
            {
                if(hero.meleeTimer != -1)
                {
                    queueSprite(heroImage, heroDashFrames, TileData.heroParts, hero.meleeTimer++, heroScreenX, heroScreenY, d, hero.y);
                    // Melee ends once meleeTimer reaches the per-frame entry count stored in
                    // heroDashFrames[1].
                    if(hero.meleeTimer == heroDashFrames[1])
                    {
                        hero.meleeTimer = -1;
                        return;
                    }
                } else
                if(hero.shootTimer != -1)
                {
                    // Shot frames follow shootTimer-1 (0..2), with the crouch, aim or hurt set
                    // chosen by aimAngle.
                    if(hero.aimAngle == 1)
                        queueSprite(heroImage, heroCrouchFrames, TileData.heroParts, hero.shootTimer - 1, heroScreenX, heroScreenY, d, hero.y);
                    if(hero.aimAngle == 2 || hero.aimAngle == 0)
                        queueSprite(heroImage, heroAimFrames, TileData.heroParts, hero.shootTimer - 1, heroScreenX, heroScreenY, d, hero.y);
                    if(hero.aimAngle == 3)
                    {
                        queueSprite(heroImage, heroHurtFrames, TileData.heroParts, hero.shootTimer - 1, heroScreenX, heroScreenY, d, hero.y);
                        return;
                    }
                } else
                {
                    if(hero.aimAngle == 1)
                        queueSprite(heroImage, heroCrouchFrames, TileData.heroParts, 0, heroScreenX, heroScreenY, d, hero.y);
                    if(hero.aimAngle == 2)
                        queueSprite(heroImage, heroAimFrames, TileData.heroParts, 0, heroScreenX, heroScreenY, d, hero.y);
                    if(hero.aimAngle == 3)
                        queueSprite(heroImage, heroHurtFrames, TileData.heroParts, 0, heroScreenX, heroScreenY, d, hero.y);
                    if(hero.aimAngle <= 0)
                        queueSprite(heroImage, heroStandFrames, TileData.heroParts, 0, heroScreenX, heroScreenY, d, hero.y);
                }
            }
        }
    }

    /**
     * Moves the lifts: vertical ones travel between their bottom and top, horizontal ones between
     * startX and startX+range, and a platform carrying the hero moves him along.
     */
    static final void updatePlatformMovers()
    {
        for(int i = 0; i < platformCount; i++)
        {
            if(platforms[i].horizontal == 0)// vertical lift
            {
                // Lift starts at speed -2 going down; with the hero close and below it, it
                // switches to 2 and goes up.
                if(platforms[i].speed == -2)
                {
                    platforms[i].z += platforms[i].speed;
                    if(absValue(hero.x - platforms[i].x) < 16 && absValue(hero.y - mapRows * 12) < 12 && hero.z < platforms[i].z && absValue(hero.z - platforms[i].z) < 48)
                        platforms[i].speed = 2;
                }
                if(platforms[i].speed == 2)
                    platforms[i].z += platforms[i].speed;
                // Travel limits are relative to the floor under the lift: from baseZ-range+floor
                // up to baseZ+floor.
                int roofX = getFloorHeight(platforms[i].x, platforms[i].row * 3, 0);
                if(platforms[i].z < platforms[i].baseZ - platforms[i].range + roofX)
                {
                    platforms[i].z = platforms[i].baseZ - platforms[i].range + roofX;
                    // At a limit the speed is set to ±12; since movement needs exactly ±2, the
                    // lift pauses for 10 frames while the speed eases back, then moves the other
                    // way.
                    platforms[i].speed = 12;
                }
                if(platforms[i].z > platforms[i].baseZ + roofX)
                {
                    platforms[i].z = platforms[i].baseZ + roofX;
                    platforms[i].speed = -12;
                }
            } else// horizontal
            {
                // Horizontal platforms keep a fixed height; speed -2 moves right and 2 left, e.g.
                // platform 3 on level 4 runs between 1620 and 1716.
                platforms[i].z = platforms[i].baseZ;
                if(platforms[i].speed == -2)
                    platforms[i].x -= platforms[i].speed;
                if(platforms[i].speed == 2)
                    platforms[i].x -= platforms[i].speed;
                if(platforms[i].x > platforms[i].startX + platforms[i].range)
                {
                    platforms[i].x = platforms[i].startX + platforms[i].range;
                    platforms[i].speed = 12;
                }
                if(platforms[i].x < platforms[i].startX)
                {
                    platforms[i].x = platforms[i].startX;
                    platforms[i].speed = -12;
                }
            }
            // after turning the speed eases back to 2
            if(platforms[i].speed < -2)
                platforms[i].speed++;
            if(platforms[i].speed > 2)
                platforms[i].speed--;
            // Carrying flag was set by updateHero in the previous frame; the hero takes the lift's
            // new height or shifts with it horizontally.
            if (platforms[i].carrying != 0)// move the hero with the platform
            {
                if(platforms[i].horizontal == 0) hero.z = platforms[i].z;
                else {
                    if (platforms[i].speed == -2) hero.x -= platforms[i].speed;
                    if (platforms[i].speed == 2) hero.x -= platforms[i].speed;
                }
            }
        }

    }

    /**
     * Collects a pickup when the hero shares its tile and has exactly the same height.
     */
    static final void collectPickups()
    {
        for(int i = 0; i < 6; i++)
        {
            if(pickups[i].active != 0)
            {
                if(pickups[i].x / 24 == hero.x / 24 && pickups[i].y / 12 == hero.y / 12 && pickups[i].z == hero.z)
                {
                    pickups[i].active = 0;
                    pickupData[pickups[i].dataIndex][0] = 0;
                    canvas.playSound(1, 1);
                    // Ammo kinds 0..3 add 25, 15, 8 or 3 rounds; kind 4 adds 20 health, capped at
                    // 34.
                    if(pickups[i].kind == 0)
                        hero.ammo[0] += 25;
                    if(pickups[i].kind == 1)
                        hero.ammo[1] += 15;
                    if(pickups[i].kind == 2)
                        hero.ammo[2] += 8;
                    if(pickups[i].kind == 3)
                        hero.ammo[3] += 3;
                    if(pickups[i].kind == 4)
                    {// health
                        hero.health += 20;
                        if(hero.health > 34)
                            hero.health = 34;
                    }
                    // Kinds 5 and up unlock weapon kind-4, switch to it, add starting ammo and
                    // show messages 0..2; ammo stays capped at 99.
                    if(pickups[i].kind >= 5)
                    {// new weapon
                        hero.unlockedWeapons[pickups[i].kind - 4] = 1;
                        if(pickups[i].kind - 4 == 1)
                            setEffect(0);
                        if(pickups[i].kind - 4 == 2)
                            setEffect(1);
                        if(pickups[i].kind - 4 == 3)
                            setEffect(2);
                        hero.weapon = pickups[i].kind - 4;
                        if(hero.weapon == 1)
                            hero.ammo[1] += 20;
                        if(hero.weapon == 2)
                            hero.ammo[2] += 10;
                        if(hero.weapon == 3)
                            hero.ammo[3] += 2;
                        if(hero.ammo[hero.weapon] > 99)
                            hero.ammo[hero.weapon] = 99;
                    }
                    if(pickups[i].kind < 4 && hero.ammo[pickups[i].kind] > 99)
                        hero.ammo[pickups[i].kind] = 99;
                }
            }
        }
    }

    /**
     * Pickups are drawn at once, centred on x with their bottom on the floor, using the rectangle
     * of their kind.
     */
    final static void drawPickups()
    {
        for(int i = 0; i < 6; i++)
        {
            if(pickups[i].active != 0)
                GameView.drawClipped(pickupsImage, pickups[i].x - GameView.cameraX - (hudSpriteRects[pickups[i].kind][2] >> 1), roomBottom - GameView.cameraY - pickups[i].z - pickups[i].y - hudSpriteRects[pickups[i].kind][3] + GameView.originY, hudSpriteRects[pickups[i].kind][2], hudSpriteRects[pickups[i].kind][3], hudSpriteRects[pickups[i].kind][0], hudSpriteRects[pickups[i].kind][1], 0);
        }
    }

    /**
     * Idle barrels (state 99) are queued at their row depth; after a hit the state counts
     * explosion frames until it reaches the frame count in explosionFrames[0] and the slot is
     * freed.
     */
    static final void drawBarrels()
    {
        for(int i = 0; i < 4; i++)
        {
            if(barrels[i].state == 99)
            {
                queueSprite(barrelImage, TileData.barrelFrames, TileData.barrelParts, 0, barrels[i].x - 9, (roomBottom - barrels[i].z - barrels[i].y) - 25 - 8, 0, barrels[i].y + 6);
            } else
            {
                if(barrels[i].state != -1)// exploding
                {
                    queueSprite(explosionImage, TileData.explosionFrames, TileData.explosionParts, barrels[i].state++, barrels[i].x, (roomBottom - barrels[i].z - barrels[i].y) - 8, 0, barrels[i].y + 6);
                    if(barrels[i].state == TileData.explosionFrames[0])
                        barrels[i].state = -1;
                }
            }
        }
    }

    /**
     * Lifts are drawn at once (depth -1) before the queue is flushed, so queued sprites appear
     * over them.
     */
    final static void drawPlatforms()
    {
        for(int i = 0; i < platformCount; i++)
        {
            queueSprite(liftImage, TileData.liftFrames, TileData.liftParts, frameCounter, (platforms[i].x - GameView.cameraX), roomBottom - 1 - (mapRows * 12) - 1 - platforms[i].z - (platforms[i].row * 2) - GameView.cameraY + 24 + platformYOffset, 0, -1);
        }
    }

    /**
     * Level 0 plays the objective explosion while roomProgress[2] counts; level 1 plays an
     * explosion for each destroyed target and advances its counter, which checkLevelTriggers
     * reads. Depth 59 queues these at the back.
     */
    static final void drawLevelCounters()
    {
        if(worldLevel == 0 && roomProgress[2] > 0)
        {
            queueSprite(explosionImage, TileData.explosionFrames, TileData.explosionParts, roomProgress[2] - 1, 3036, roomBottom - 16 - 36, 0, 59);
        }
        if(worldLevel == 1)
        {
            for(int i = 0; i < 3; i++)
            {
                if(enemySpawns[16 + i][0] <= 0)
                    queueSprite(explosionImage, TileData.explosionFrames, TileData.explosionParts, roomProgress[i]++, enemySpawns[16 + i][1] * 24 + 12, roomBottom - 48 - (enemySpawns[16 + i][2] * 12), 0, 59);
            }
        }
    }

    /**
     * Frame drawing: camera follows the hero's screen position, then tiles, queued sprites, the
     * target marker (drawn at once so it sits on top), banner, HUD and the fade layer.
     */
    final static void renderGame()
    {
        canvas.pause();
        canvas.updateCamera(hero.x, roomBottom - 1 - hero.y - hero.z, 1);
        drawTileMap(GameView.cameraX, GameView.cameraY, 0);

        clearDrawQueue();
        drawBarrels();
        drawPickups();
        drawPlatforms();
        drawHero();
        drawEnemies();
        drawLevelCounters();
        flushDrawQueue();

        // target marker
        if(targetIndex != -1)
        {

            // Marker is raised 48 pixels for type 11 and 16 for other non-ground types.
            if(targetIndex < 100)
            {
                if(enemies[targetIndex].type < 10)
                    queueSprite(explosionImage, TileData.targetFrames, TileData.explosionParts, frameCounter, targetX - GameView.cameraX, targetY - GameView.cameraY, 0, -1);
                else if(enemies[targetIndex].type == 11)
                    queueSprite(explosionImage, TileData.targetFrames, TileData.explosionParts, frameCounter, targetX - GameView.cameraX, targetY - GameView.cameraY - 48, 0, -1);
                else
                    queueSprite(explosionImage, TileData.targetFrames, TileData.explosionParts, frameCounter, targetX - GameView.cameraX, targetY - GameView.cameraY - 16, 0, -1);
            } else
            {
                queueSprite(explosionImage, TileData.targetFrames, TileData.explosionParts, frameCounter, targetX - GameView.cameraX, targetY - GameView.cameraY, 0, -1);
            }
        }

        drawBanner();
        drawHud();

        if(fadeDirection == 1)
        {
            // Fade changes by 576/fps per frame, e.g. 36 at 16 fps, so a full fade takes about
            // seven frames.
            fadeAlpha += 576 / canvas.fps;
            if(fadeAlpha >= 0xff)
            {
                fadeAlpha = 0xff;
                fadeDirection = 0;
            }
        }
        if(fadeDirection == -1)
        {
            fadeAlpha -= 576 / canvas.fps;
            if(fadeAlpha <= 0)
            {
                fadeAlpha = 0;
                fadeDirection = 0;
            }
        }

        if(fadeAlpha != 0)
            canvas.fillScreenRect(0, 0, GameView.screenWidth, GameView.screenHeight, fadeAlpha << 24);
    }

    /**
     * Starts a banner of count lines from base; the count should be a multiple of four, as the
     * last page is (count/4)-1, e.g. 12 lines give pages 0..2.
     */
    static final void startBanner(int base, int count)
    {
        bannerTextBase = base;
        bannerTextCount = count;
        bannerActive = 1;
        bannerTimer = 0;
        bannerPage = 0;
    }

    // message banner sliding in from the top, four lines per page
    static final void drawBanner()
    {
        int i = 0;
        if(bannerActive == 1)
        {
            bannerY += 4;
            if(bannerY > 24)
                bannerY = 24;
        }
        if(bannerActive == 0)
        {
            bannerY -= 4;
            if(bannerY < 0)
                bannerY = 0;
        }

        if(bannerY == 0)
            return;
        if(bannerY == 24)
            bannerTimer++;
        if(bannerTimer >= canvas.fps * 3 || GameView.pressedKeys[18] != 0)
        {
            bannerTimer = 0;
            if(bannerPage == (bannerTextCount / 4) - 1)
                bannerActive = 0;
            else
                bannerPage++;
        }

        int bY = bannerY;
        canvas.fillScreenRect(0, bY - 24, GameView.screenWidth, 24, 0xff0f0f0f);
        GameView.drawImage(tobyImage, 0, bY - 24);
        if(bannerY != 0)
        {
            drawTextAligned(textLines[bannerTextBase + i + (bannerPage << 2)], 26,     (bY - 24) + 0 + i, 0);
            drawTextAligned(textLines[bannerTextBase + i + (bannerPage << 2) + 1], 26, (bY - 24) + 6 + i, 0);
            drawTextAligned(textLines[bannerTextBase + i + (bannerPage << 2) + 2], 26, (bY - 24) + 12 + i, 0);
            drawTextAligned(textLines[bannerTextBase + i + (bannerPage << 2) + 3], 26, (bY - 24) + 18 + i, 0);
        }
    }

    /**
     * HUD is shifted down by bannerY so the banner does not cover it.
     */
    static final void drawHud()
    {
        int i = bannerY;
        // Health bar is health+13 pixels wide (47 at full health) with a 3-pixel end cap; it
        // blinks at 8 health or less.
        if((frameCounter & 7) > 3 || hero.health > 8)// health bar blinks when low
        {
            GameView.drawClipped(pickupsImage, 2, 2 + i, hero.health + 13, 8,   0, 13, 0);
            GameView.drawClipped(pickupsImage, 2 + (hero.health + 13) - 3, 2 + i, 3, 8,   45, 13, 0);
        }

        // Weapon icon in the top right uses rows 0..3 of hudSpriteRects, and the ammo count is
        // drawn 12 pixels left of it.
        GameView.drawClipped(pickupsImage, (GameView.screenWidth - 2) - hudSpriteRects[hero.weapon][2], 2 + i, hudSpriteRects[hero.weapon][2], hudSpriteRects[hero.weapon][3], hudSpriteRects[hero.weapon][0], hudSpriteRects[hero.weapon][1], 0);
        drawTextAligned("" + hero.ammo[hero.weapon], (GameView.screenWidth - 2) - hudSpriteRects[hero.weapon][2] - 6 * 2, 2 + i, 0);

        if(effectTimer > 0)// message above the hero
        {
            int heroAnchorX = hero.x;
            int heroAnchorY = roomBottom - 1 - hero.y - hero.z;
            // Message is centred over the hero using its stored half width, 42 pixels above his
            // feet.
            drawStringById(27 + effectId, heroAnchorX - GameView.cameraX - UiStrings.messageHalfWidths[effectId], heroAnchorY - 42 - GameView.cameraY + GameView.originY, 0);
            effectTimer--;
        }
    }

    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows.
     */
    final static int absValue(int a)
    {
        if(a < 0)
            return -a;

        return a;
    }

    /**
     * Writes eight ints (32 bytes) as record 1 in the order loadSettings reads them; errors end
     * the save quietly.
     */
    final static void saveSettings()
    {
        try
        {
            // A store is deleted first; failure is ignored.
            RecordStore.deleteRecordStore("Dusk");
        } catch(RecordStoreException rse) {}

        try {
            byte[] rc;
            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;
                dos = new DataOutputStream(baos);
                dos.writeInt(audioEnabled);
                dos.writeInt(savedGame);
                dos.writeInt(worldLevel);
                dos.writeInt(difficulty);
                dos.writeInt(hero.unlockedWeapons[0]);
                dos.writeInt(hero.unlockedWeapons[1]);
                dos.writeInt(hero.unlockedWeapons[2]);
                dos.writeInt(hero.unlockedWeapons[3]);
                rc = baos.toByteArray();
                dos.close();
            } catch(IOException ioe)
            {
                throw new RecordStoreException();
            }

            try {
                saveStore = RecordStore.openRecordStore("XXX", true);
            } catch(RecordStoreException rse) {}
            try {
                // setRecord fails when record 1 does not exist yet; addRecord then creates it, and
                // the first record of a new store gets id 1.
                saveStore.setRecord(1, rc, 0, rc.length);
            } catch(RecordStoreException rse) {
                saveStore.addRecord(rc, 0, rc.length);
            }
            if(saveStore != null)
            {
                try {
                    saveStore.closeRecordStore();
                } catch(RecordStoreException rse) {}
                saveStore = null;
            }
        } catch(RecordStoreException rse)
        {
            return;
        }
    }

    /**
     * Reads the eight ints back in the order saveSettings wrote them; a missing store or record
     * leaves the current values, and the store is closed afterwards.
     */
    final static void loadSettings()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("XXX", true);
            byte[] rc;
            if((rc = saveStore.getRecord(1)) != null)
            {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rc);
                    DataInputStream dis;
                    dis = new DataInputStream(bais);
                    audioEnabled = dis.readInt();
                    savedGame = dis.readInt();
                    worldLevel = dis.readInt();
                    difficulty = dis.readInt();
                    hero.unlockedWeapons[0] = dis.readInt();
                    hero.unlockedWeapons[1] = dis.readInt();
                    hero.unlockedWeapons[2] = dis.readInt();
                    hero.unlockedWeapons[3] = dis.readInt();
                    dis.close();
                } catch(IOException ioe) {}
            }
        } catch(RecordStoreException rse) {}
        if(saveStore != null)
        {
            try {
                saveStore.closeRecordStore();
            } catch(RecordStoreException rse) {}
            saveStore = null;
        }
    }

    /**
     * Linear congruential step with 32-bit wrap-around; the seed can be negative, so results lie
     * between -32767 and 32767 and callers use absValue or a bit mask.
     */
    static final int nextRandom()
    {
        randomSeed = (randomSeed * 1103515245) + 12345;
        return ((randomSeed / 65536) % 32768);
    }

}
