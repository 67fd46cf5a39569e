package MILE;

// a sound slot
final class Slot
{
    /**
     * Tests put a recording proxy here; the game stops it when hidden.
     */
    javax.microedition.media.Player player;
}
