package MILE;

// sprite animations: a frames table is {frame count, parts per frame, part index of each part of each frame},
// a parts table holds 6 values a part {sx, sy, w, h, anchor x, anchor y} cut from the sprite's image
final class TileData
{
    // hero.png, one table for each weapon
    static short heroParts[] = {0, 0, 24, 32, 12, 32};
    static short aimFrames0[] = {1, 1, 0};
    static short aimFrames1[] = {1, 1, 0};
    static short aimFrames2[] = {1, 1, 0};
    static short aimFrames3[] = {1, 1, 0};
    static short crouchFrames0[] = {1, 1, 0};
    static short crouchFrames1[] = {1, 1, 0};
    static short crouchFrames2[] = {1, 1, 0};
    static short crouchFrames3[] = {1, 1, 0};
    static short hurtFrames0[] = {1, 1, 0};
    static short hurtFrames1[] = {1, 1, 0};
    static short hurtFrames2[] = {1, 1, 0};
    static short hurtFrames3[] = {1, 1, 0};
    static short jumpFrames0[] = {1, 1, 0};
    static short jumpFrames1[] = {1, 1, 0};
    static short jumpFrames2[] = {1, 1, 0};
    static short jumpFrames3[] = {1, 1, 0};
    static short shootFrames0[] = {1, 1, 0};
    static short shootFrames1[] = {1, 1, 0};
    static short shootFrames2[] = {1, 1, 0};
    static short shootFrames3[] = {1, 1, 0};
    static short standFrames0[] = {1, 1, 0};
    static short standFrames1[] = {1, 1, 0};
    static short standFrames2[] = {1, 1, 0};
    static short standFrames3[] = {1, 1, 0};
    static short walkFrames0[] = {1, 1, 0};
    static short walkFrames1[] = {1, 1, 0};
    static short walkFrames2[] = {1, 1, 0};
    static short walkFrames3[] = {1, 1, 0};
    // a melee strike lasts dashFrames[1] frames
    static short dashFrames0[] = {1, 1, 0};
    static short dashFrames1[] = {1, 1, 0};
    static short dashFrames2[] = {1, 1, 0};

    // hero_death.png
    static short heroDeathFrames[] = {1, 1, 0};
    static short heroDeathParts[] = {0, 0, 32, 16, 16, 16};

    // roll.png
    static short rollFrames[] = {1, 1, 0};
    static short rollParts[] = {0, 0, 24, 16, 12, 16};

    // merc.png
    static short mercParts[] = {0, 0, 24, 32, 12, 32};
    static short mercStandFrames[] = {1, 1, 0};
    static short mercWalkFrames[] = {1, 1, 0};
    static short mercHighFrames[] = {1, 1, 0};
    static short mercLevelFrames[] = {1, 1, 0};
    static short mercLowFrames[] = {1, 1, 0};
    static short mercDeathFrames[] = {1, 1, 0};

    // explosion.png, also the target marker; an explosion ends after explosionFrames[0] frames
    static short explosionParts[] = {0, 0, 32, 32, 16, 32, 0, 0, 8, 8, 4, 4};
    static short explosionFrames[] = {3, 1, 0, 0, 0};
    static short targetFrames[] = {1, 1, 1};

    // lift.png
    static short liftFrames[] = {1, 1, 0};
    static short liftParts[] = {0, 0, 24, 8, 12, 0};

    // barrel.png
    static short barrelFrames[] = {1, 1, 0};
    static short barrelParts[] = {0, 0, 18, 24, 0, 0};
}
