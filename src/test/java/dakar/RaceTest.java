/*
 * Plays whole races through Phone, the way a player goes through the menu, the stage intros and
 * the results. Each test starts a new game on a fresh phone with a fixed track variant, then
 * drives with no key or with a key held. It checks finishes, pickup time bonuses, saved records,
 * the two-player turn order and ranking, the car staying in bounds, drawing across the track wrap,
 * and the pause box. The helpers read the current player and stage from DakarCanvas, so they must
 * be called while a game is running.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Races on the stage data, through the menu, the intros and the results as a player sees them. */
public class RaceTest {

    /** Time bonus of the pickups met from each start, stage * 3 + variant: kinds 6, 7 and 8. */
    private static final int[] TIME_BONUS = {3000, 6000, 9000, 0, 0, 0, 0, 0, 0, 3000, 6000, 9000};

    @After
    public void stop() {
        // Without this, the next test's fresh would quit a MIDlet still mid-race.
        Phone.quit();
    }

    private static int player() {
        return (Byte) Phone.get("DakarCanvas", "currentPlayer");
    }

    private static byte stage() {
        return (Byte) Phone.get("DakarCanvas", "stageIndex");
    }

    private static boolean out(int player) {
        // An entry of 1 means that player is out of the stage.
        return ((byte[]) Phone.get("DakarCanvas", "playerFinished"))[player] == 1;
    }

    private static int stageTime(int player) {
        // stageTimes is indexed by player, then stage.
        return ((int[][]) Phone.get("DakarCanvas", "stageTimes"))[player][stage()];
    }

    /** What the pickups added to the counter: the counter drops by timeCosts for every timeGains of time. */
    private static int timeBonus() {
        // Same indexing as TIME_BONUS. For example, stage 1 on variant 2 gives index 5.
        int i = stage() * 3 + (Byte) Phone.get("DakarCanvas", "trackVariant");
        short damage = ((short[]) Phone.get("DakarCanvas", "timeCosts"))[i];
        short speed = ((short[]) Phone.get("DakarCanvas", "timeGains"))[i];
        // Adds back the time the drive drained and removes the 90000 the counter is taken to start
        // from. With timeGains 10, timeCosts 20, a stage time of 30000 and 33000 left, this gives
        // 33000 - 90000 + 60000 = 3000.
        return ((int[]) Phone.get("DakarCanvas", "remainingTime"))[player()] - 90000 + stageTime(player()) / speed * damage;
    }

    @Test
    public void everyStartIsDrivenToItsFinishWithNoKeyOnToTheCongratulationsAndRecords() {
        for (int variant = 0; variant < 3; variant++) {
            // Each variant starts fresh, so records from an earlier variant cannot affect this
            // one.
            Phone.fresh();
            Phone.newGame(1, variant);
            for (int s = 0; s < 4; s++) {
                Phone.race(0);
                assertTrue("stage " + s + " variant " + variant + " finished", (Boolean) Phone.get("Player", "finished"));
                // Only stages 0 and 3 have pickups, worth 3000, 6000 and 9000 by variant.
                assertEquals(TIME_BONUS[s * 3 + variant], timeBonus());
                Phone.throughResults();
            }
            Phone.waitFor("the congratulations", () -> Phone.scene() == 8);
            if (variant == 0) {
                final int[] records = ((int[]) Phone.get("MainClass", "hiScores")).clone();
                int[] times = ((int[][]) Phone.get("DakarCanvas", "stageTimes"))[0];
                // On a fresh phone, this run's four stage times and its total all become the
                // records.
                assertArrayEquals(new int[] {times[0], times[1], times[2], times[3],
                        ((int[]) Phone.get("DakarCanvas", "totalTimes"))[0]}, records);
                // Reading the same records after a restart shows they were saved.
                Phone.start();
                assertArrayEquals(records, (int[]) Phone.get("MainClass", "hiScores"));
            }
        }
    }

    @Test
    public void brakingAllTheWayRunsOutOfTime() {
        Phone.fresh();
        Phone.newGame(1, 2);
        // Holding key 53 for the whole stage leaves no time, and one player out returns to the
        // menu.
        Phone.race(53);
        assertTrue(out(0));
        assertEquals(0, ((int[]) Phone.get("DakarCanvas", "remainingTime"))[0]);
        Phone.waitFor("the menu", () -> Phone.scene() == 1);
    }

    @Test
    public void holdingATurnKeyKeepsTheCarInTheWorld() {
        for (int key : new int[] {52, 54}) {
            Phone.fresh();
            Phone.newGame(1, 0);
            Phone.startRace();
            // The turn is only held once the car is moving quickly.
            Phone.waitFor("the car to be under way", () -> (Short) Phone.get("Player", "speed") > 15000);
            Phone.hold(key);
            int skids = 0;
            while (Phone.scene() == 4 && !out(0)) {
                // Positions are 16.16 fixed point, so shifting right by 16 gives whole pixels.
                int x = (Integer) Phone.get("Player", "posX") >> 16;
                int y = (Integer) Phone.get("Player", "posY") >> 16;
                assertTrue("x " + x, x >= 0 && x < 4608 + 168);
                assertTrue("y " + y, y >= 0 && y < 15360);
                skids += (Boolean) Phone.get("Player", "sliding") ? 1 : 0;
                Phone.sleep(1);
            }
            Phone.release(key);
            // At least one poll must have seen the car sliding.
            assertTrue(skids > 0);
        }
    }

    @Test
    public void twoPlayersRaceInTurnsAndAreListedSortedWithTheReference() {
        Phone.fresh();
        Phone.newGame(2, 1);
        Phone.race(0);
        Phone.waitFor("the second player's intro", () -> Phone.scene() == 3);
        assertEquals(1, player());
        Phone.race(53);
        assertTrue(out(1));
        Phone.waitFor("the stage times", () -> Phone.scene() == 9);
        int[] sorted = (int[]) Phone.get("DakarCanvas", "sortedTimes");
        assertTrue(Arrays.toString(sorted), sorted[0] <= sorted[1] && sorted[1] <= sorted[2]);
        // A player who ran out of time gets a stage time of 200000.
        assertEquals(200000, stageTime(1));
        // After the three sorted times come their owners in order: player 0, the reference at
        // index 2, then player 1.
        assertArrayEquals(new int[] {0, 2, 1}, Arrays.copyOfRange(sorted, 3, 6));
    }

    @Test
    public void theTrackScrollsLeftAndUpAcrossTheWrapOnTheLastRow() throws Exception {
        Phone.fresh();
        Phone.newGame(1, 0);
        Phone.startRace();
        // Waits for one drawn frame, so the pause starts from a frame that was actually drawn.
        Phone.waitFor("a drawn frame", () -> !(Boolean) Phone.get("DakarCanvas", "needRedraw"));
        // Paused, the race leaves the camera alone.
        Phone.press(Phone.LEFT_SOFT);
        // The view's left edge 5 pixels short of the wrap at 3840, on the stage's last row.
        Phone.set("DakarCanvas", "cameraX", 3835);
        Phone.set("DakarCanvas", "cameraY", 15000);
        Phone.set("DakarCanvas", "deltaX", -3);
        Phone.set("DakarCanvas", "deltaY", -5);
        // The test passes if drawTrack returns without throwing.
        Phone.call("DakarCanvas", "drawTrack", Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void theSoftKeyPausesAndThePauseBoxContinuesOrGoesBackToTheMenu() {
        Phone.fresh();
        Phone.newGame(1, 0);
        Phone.startRace();
        Phone.press(Phone.LEFT_SOFT);
        int frame = (Integer) Phone.get("DakarCanvas", "frameCounter");
        Phone.sleep(100);
        // frameCounter stays the same while the race is paused.
        assertEquals(frame, Phone.get("DakarCanvas", "frameCounter"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT on the first entry of the pause box resumes the race.
        Phone.waitFor("the race to go on", () -> (Integer) Phone.get("DakarCanvas", "frameCounter") > frame);
        assertEquals(4, Phone.scene());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        // RIGHT_SOFT, then DOWN, then LEFT_SOFT end on the menu.
        Phone.waitFor("the menu", () -> Phone.scene() == 1);
    }
}
