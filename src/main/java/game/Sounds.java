package game;

/**
 * Story text indexes in lang.dat: the first text trigger of each level, and the boss's opening text.
 * levelSounds[0] + 6 is the locked door text.
 */
public final class Sounds {
    public static final int[] levelSounds = {63, 70, 71, 72, 73, 74, 75, 76};
    public static final int[] levelTracks = {77, 77, 77, 77, 77, 77, 77, 77};
}
