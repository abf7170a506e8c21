/**
 * Constants shared by the canvas, the level screen and the rider physics.
 */
public interface GameConfig {
    /** Number of levels; levelIds and the saved scores run over them. */
    int levelCount = 30;

    /** Time limit of each level, in seconds. */
    int[] timeLimits = {
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90 };
}
