package game;

/**
 * Story text indexes in lang.dat: the first text trigger of each level, and the boss's opening text.
 * levelTexts[0] + 6 is the locked door text.
 */
public final class StoryTexts {
    public static final int[] levelTexts = {63, 70, 71, 72, 73, 74, 75, 76};
    /**
     * Every level's boss opens with text 77, and BossTest expects 78 after it.
     */
    public static final int[] bossTexts = {77, 77, 77, 77, 77, 77, 77, 77};
}
