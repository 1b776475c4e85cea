/*
 * Drives the game's main menu and its screens through Phone, pressing keys and reading game fields
 * such as the selection, the menu state and the page. Each test starts on a fresh phone with no
 * records and quits at the end, so scores or sound settings saved by one test never reach the
 * next. Tests that call Phone.start partway through check that a change was saved, because start
 * keeps the records. One test builds a SpriteSheet directly instead of going through the menu.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu and its screens, on the headless phone. */
public class MenuTest {

    @Before
    public void start() {
        // fresh deletes the record stores before starting, so the defaults hold here.
        Phone.fresh();
    }

    @After
    public void stop() {
        // quit ends the MIDlet on its event thread, and the next start waits for a class loader
        // other than this run's.
        Phone.quit();
    }

    private static byte selected() {
        return (Byte) Phone.get("DakarCanvas", "selectedIndex");
    }

    private static byte menuState() {
        return (Byte) Phone.get("DakarCanvas", "menuState");
    }

    private static byte page() {
        return (Byte) Phone.get("DakarCanvas", "optionIndex");
    }

    /** Moves the main menu's selection to entry i and acts on it with the right soft key. */
    private static void choose(int i) {
        // Steps toward i, RIGHT when below it and LEFT when above. The game starts on entry 2, so
        // choose(0) presses LEFT twice and choose(3) presses RIGHT once.
        while (selected() != i) {
            Phone.press(selected() < i ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void startEndsOnTheMainMenuWithPlaySelected() {
        // Scene 1 with menuIndex 0 is the main menu list that Phone.start waits for.
        assertEquals(1, Phone.scene());
        assertEquals(0, (byte) (Byte) Phone.get("DakarCanvas", "menuIndex"));
        assertEquals("jugar>", GameConstants.menuItems[0][selected()]);
    }

    @Test
    public void aSheetReadInShortPiecesFromAFrameOnKeepsItsFramesAndTables() {
        // A stream that gives one byte a call, as a packed resource may.
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[] {9, 9, 1, 2, 3, 4, 5, 6, 7, 8}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // Frames of 4x2, 8x2 and 4x4 pixels at 2 bits, the first skipped; one palette for all,
        // an alpha flag each.
        SpriteSheet sheet = new SpriteSheet(stream, null, (short) 2, (short) 1, new byte[] {3},
                new boolean[] {true, false, true}, (byte) 8, new short[] {4, 2, 8, 2, 4, 4});
        // The byte counts come from the sizes. 4x2 pixels at 2 bits is 2 bytes, the skipped 9, 9.
        // 8x2 is 4 bytes, 1 to 4. 4x4 is 4 bytes, 5 to 8.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, sheet.packedFrames[0]);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, sheet.packedFrames[1]);
        // Only the entries of kept frames remain, shifted down to index 0.
        assertArrayEquals(new short[] {8, 2, 4, 4}, sheet.frameSizes);
        assertArrayEquals(new byte[] {3}, sheet.paletteIndexes);
        assertArrayEquals(new boolean[] {false, true}, sheet.alphaFlags);
    }

    @Test
    public void leftAndRightMoveTheSelectionAroundTheMenu() {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // The selection starts at 2, so two RIGHT presses reach 4, the next one wraps to 0, and
        // LEFT wraps back to 4.
        assertEquals(4, selected());
        Phone.press(Phone.RIGHT);
        assertEquals(0, selected());
        Phone.press(Phone.LEFT);
        assertEquals(4, selected());
    }

    @Test
    public void recordsAreResetByTheLeftSoftKeyAndStayResetAfterARestart() {
        // This is the game's own array, so these writes change its records directly before
        // saveScores stores them.
        int[] scores = (int[]) Phone.get("MainClass", "hiScores");
        scores[0] = 90000;
        scores[4] = 400000;
        Phone.call("MainClass", "saveScores", (byte) 0);
        choose(0);
        assertEquals(0, menuState());
        // UP on the first page leaves it at 0.
        Phone.press(Phone.UP);
        assertEquals(0, page());
        // The reset on page 0 restores only the first score. Entry 4 keeps 400000 until the reset
        // on page 1.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(GameConstants.scoreThresholds[0], scores[0]);
        assertEquals(400000, scores[4]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, page());
        Phone.press(Phone.LEFT_SOFT);
        // start keeps the records, so this checks that both resets were saved and not only made in
        // memory.
        Phone.start();
        assertArrayEquals(GameConstants.scoreThresholds, (int[]) Phone.get("MainClass", "hiScores"));
    }

    @Test
    public void controlsShowNineHelpPagesAndTheRightSoftKeyGoesBack() {
        choose(1);
        assertEquals(2, menuState());
        // Ten presses against nine pages: the page stops at 8 rather than wrapping.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(8, page());
        Phone.press(Phone.UP);
        assertEquals(7, page());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menuState());
        // Back lands on the main menu list, not on a submenu.
        assertEquals(0, (byte) (Byte) Phone.get("DakarCanvas", "menuIndex"));
    }

    @Test
    public void theSoundOptionTogglesAndIsKeptAfterARestart() {
        choose(3);
        // choose(3) opens menuIndex 1, where soundOn is 1 on a fresh phone.
        assertEquals(1, (byte) (Byte) Phone.get("DakarCanvas", "menuIndex"));
        assertEquals(1, Phone.get("MainClass", "soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get("MainClass", "soundOn"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        // A restart still reading 0 shows the choice was saved.
        Phone.start();
        assertEquals(0, Phone.get("MainClass", "soundOn"));
    }

    @Test
    public void exitEndsTheMidlet() {
        choose(4);
        // running reads MainClass.instance, so exit must clear it.
        assertFalse(Phone.running());
    }

    @Test
    public void playOnePlayerShowsTheIntroOfStageOne() {
        choose(2);
        // choose(2) opens row 2 of menuItems, whose selection starts on one player.
        assertEquals("1 jugador>", GameConstants.menuItems[2][selected()]);
        Phone.press(Phone.RIGHT_SOFT);
        // waitFor polls for up to 60 seconds for scene 3.
        Phone.waitFor("the stage intro", () -> Phone.scene() == 3);
        assertEquals(0, (byte) (Byte) Phone.get("DakarCanvas", "stageIndex"));
        assertEquals(0, (byte) (Byte) Phone.get("DakarCanvas", "currentPlayer"));
        // The first route name shows the stage data was loaded.
        assertEquals("TANGER > N\u00c9MA", ((String[]) Phone.get("DakarCanvas", "routeNames"))[0]);
    }
}
