/*
 * Rides the first level, pressing the switch keys at set x positions, and records each effect the
 * level's objects have on the rider or the scene. It then checks that the ride ends complete, at
 * the last route object, with every collectible taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class RideTest extends GameDriver {
    /**
     * A TreeSet keeps the effect names sorted, which is why the expected list below is in
     * alphabetical order.
     */
    private final Set<String> seen = new TreeSet<String>();
    /**
     * activeIndex at the start of the ride; a larger value later means a checkpoint was passed.
     */
    private int checkpoint;

    @Test
    public void switchingBringsTheRiderPastEveryObjectAndCheckpointToTheGoal() {
        rideNewGame(false);
        Object[] route = (Object[]) get(scene(), "route");
        checkpoint = (Integer) get(scene(), "activeIndex");
        assertEquals(11, ((MapObject) route[checkpoint]).getGroup());

        ride(150, '1'); // the bridge over the gap turns solid, the floors go
        ride(290, '1'); // past the gap: the floors come back
        assertTrue(((boolean[]) get(scene(), "buttonOn"))[0]);
        key('2'); // the lift in the shaft turns solid
        assertFalse(((boolean[]) get(scene(), "buttonOn"))[1]);
        // With no bound on x and no key to press, the loop runs until the state leaves 3 or its 80
        // second limit passes.
        ride(Integer.MAX_VALUE, 0);

        assertEquals(7, sceneState());
        assertEquals(0, get(scene(), "exitMode")); // level complete
        assertSame(route[route.length - 1], route[(Integer) get(scene(), "activeIndex")]);
        assertEquals("[accelerating, buttonLockTimer, checkpoint, grayscale, ignoreSlope, pushed, reversed, "
                + "steepMode, stuck, teleported, timeBonus, timePenalty, walls-all-on]", seen.toString());
        assertEquals(3, get(scene(), "collectedCount"));
        assertEquals(get(scene(), "totalCollectibles"), get(scene(), "collectedCount"));
    }

    /** Lets the level run until the rider reaches x (or the level ends), noting what the objects do; then presses key. */
    private void ride(int x, int key) {
        // Each pass, about every 10 ms, notes the flags that are on, so an effect is caught only
        // if it is still on at a poll.
        long end = System.currentTimeMillis() + 80000;
        int lastX = riderX();
        while (sceneState() == 3 && riderX() < x && System.currentTimeMillis() < end) {
            VehiclePhysics rider = rider();
            note(Sprite.grayscale, "grayscale");
            note(rider.accelerating, "accelerating");
            note(Sprite.active, "walls-all-on");
            note(rider.ignoreSlope, "ignoreSlope");
            note((Integer) get(scene(), "timeBonus") > 0, "timeBonus");
            note(rider.reversed, "reversed");
            note((Integer) get(scene(), "buttonLockTimer") > 0, "buttonLockTimer");
            note(rider.stuck, "stuck");
            note((Integer) get(scene(), "timePenalty") > 0, "timePenalty");
            note(rider.steepMode, "steepMode");
            note((Boolean) get(rider, "touching"), "pushed");
            note((Integer) get(scene(), "activeIndex") > checkpoint, "checkpoint");
            // A jump of more than 100 world units between two polls counts as a teleport.
            note(riderX() - lastX > 100, "teleported");
            lastX = riderX();
            pause(10);
        }
        if (key != 0) {
            key(key);
        }
    }

    private void note(boolean on, String what) {
        if (on) {
            seen.add(what);
        }
    }
}
