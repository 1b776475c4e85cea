package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A one-player score above the best, sent to the tournament on the "Nuevo Record!" screen. */
public class TournamentTest {

    @After
    public void stop() {
        Phone.quit();
    }

    /** A one-player game that finishes the given number of stages, then runs out of time. */
    private static void gameOver(int stages) {
        Phone.newGame(1, 0);
        for (int s = 0; s < stages; s++) {
            Phone.race(0);
            Phone.throughResults();
        }
        Phone.race(53);
        Phone.waitFor("the menu", () -> Phone.scene() == 1);
    }

    private static byte menuState() {
        return (Byte) Phone.get("DakarCanvas", "menuState");
    }

    private static byte status() {
        return (Byte) Phone.get("DakarCanvas", "registerStatus");
    }

    /** Types text into the name or PIN entry with Up/Down and Left/Right, then confirms it. */
    private static void enter(String text, String field) {
        char[] chars = (char[]) Phone.get("DakarCanvas", field);
        for (int i = 0; i < text.length(); i++) {
            while (chars[i] != text.charAt(i)) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** "Si", then the name and PIN entries, when the score is refused for want of a user. */
    private static void sendAs(String name, String pin) {
        assertEquals(5, menuState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, menuState());
        enter(name, "codeChars");
        assertEquals(4, menuState());
        enter(pin, "pinChars");
        Phone.waitFor("the menu", () -> menuState() == 1);
    }

    private static Object best(String name) {
        return Phone.call("cashu.Pecan", "get", "score dakar " + name);
    }

    @Test
    public void yesRegistersTheUserSendsTheScoreAndKeepsItAsTheBest() {
        Phone.fresh();
        gameOver(1);
        int score = (Integer) Phone.get("DakarCanvas", "lastScore");
        assertTrue(score > (Integer) Phone.get("MainClass", "bestScore"));
        sendAs("Z9A0B", "12345");
        assertEquals(5, status());
        assertEquals(Integer.toString(score), best("Z9A0B"));
        Phone.start();
        assertEquals(score, Phone.get("MainClass", "bestScore"));
        assertTrue(score > DakarCanvas.timeLeft(GameConstants.scoreThresholds[0], (byte) 0));
    }

    @Test
    public void noGoesBackToTheMenuAndSendsNothing() {
        Phone.fresh();
        gameOver(1);
        assertEquals(5, menuState());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, menuState());
        assertEquals(0, status());
        assertEquals(1, Phone.get("MainClass", "bestScore"));
    }

    @Test
    public void aKnownNameNeedsItsPin() {
        Phone.fresh();
        gameOver(1);
        sendAs("RALLY", "11111");
        Phone.start();
        gameOver(2);
        sendAs("RALLY", "22222");
        assertEquals(3, status());
        int best = (Integer) Phone.get("MainClass", "bestScore");
        gameOver(2);
        sendAs("RALLY", "11111");
        assertEquals(5, status());
        assertTrue((Integer) Phone.get("MainClass", "bestScore") > best);
        assertEquals(Phone.get("MainClass", "bestScore").toString(), best("RALLY"));
    }

    @Test
    public void aSendThatFailsShowsTheSendError() {
        Phone.fresh();
        // Without the JAR's descriptor there is no ARL to put in the request.
        Phone.start(false);
        gameOver(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> menuState() == 1);
        assertEquals(6, status());
        assertEquals(1, Phone.get("MainClass", "bestScore"));
    }
}
