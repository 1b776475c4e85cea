/*
 * Runs a tile-map racing game on one full-screen canvas, with most state kept in static fields.
 * run does one frame of logic in updateScreen, repaints synchronously, sleeps to hold a minimum
 * frame time and reschedules itself with callSerially; paint hands off to renderScreen, which
 * draws according to sceneId. Scenes change through changeScene, where 127 means the next scene in
 * a fixed order: title, loading, menu, stage intro, race, stage times, totals, then the next intro
 * or the end screen. Key handlers mostly set pendingScene, so the change lands at the start of the
 * next frame. The race view is built from stage, super-block and block tables into two 168-pixel
 * images that swap each frame, so only the strips exposed by camera movement are redrawn.
 */
package dakar;

import cashu.Authentication;
import cashu.Pecan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas principal du jeu : écran titre, chargement, menus, course
 * et tableaux des temps.
 */
public class DakarCanvas extends FullCanvas implements Runnable, GameConstants {

    /** Largeur de l'écran */
    public static int screenWidth;
    /** Hauteur de l'écran */
    public static int screenHeight;

    /** Instance courante du canvas */
    public static DakarCanvas instance;

    /** Client réseau Pecan */
    public static Pecan network;

    /** Classes dessin */    
    public static DirectGraphics directGraphics;

    /** Sprites de l'écran titre */
    public static SpriteSheet backgroundSprites;

    /** Joueur actif */
    public static Player player;

    /** Bruitages */
    public static Sound startSound;
    public static Sound titleSound;
    public static Sound introSound;
    public static Sound lapSound;
    public static Sound winSound;
    public static Sound failSound;
    public static Sound scoreSound;

    public static short paletteColors[];

    /** Table des cosinus et sinus */
    public static int cosSenTable[] = new int[64];

    /** Jeu en pause (non nul) */
    public static byte paused;
    /** Ligne choisie dans le menu pause */
    public static byte menuSelection;
    /** Valeur des touches*/
    public static byte keyHeld;

    /** Bandes noires autour du circuit */
    public static Image bottomImage;
    /**
     * Both are created as black images in loading step 4. renderGame draws sideImage at x 0 and x
     * 172 and bottomImage at y 204 after all race sprites, covering the left, right and bottom
     * edges of the 168-pixel track area at (4, 40).
     */
    public static Image sideImage;

    /** Curseur */
    public static SpriteSheet cursorSprites;
    /** Chiffres du compteur */
    public static SpriteSheet digitSprites;
    /** Police */
    public static SpriteSheet fontSprites;

    /** État de l'envoi du score ou de l'inscription */
    public static byte registerStatus;

    public static String statusMessage;

    /** Fond des écrans */
    public static SpriteSheet panelSprites;
    /** Sprites imagenes 4bits*/
    public static SpriteSheet imageSprites;
    /** Sprites de la barre de progression */
    public static SpriteSheet stageBackSprites;

    /** Sprites des obstacles et de la barre de progression */
    public static SpriteSheet enemySprites;
    /** Tables tuiles*/
    public static byte stageData[] = new byte[200];
    /**
     * Filled by loadStageVariant with one 200-byte table, chosen by stage and trackVariant out of
     * three variants per stage.
     */
    public static byte stageDataVariant[] = new byte[200];
    /**
     * 64 blocks of 8 x 8 tile entries, each tile 12 pixels square. In an entry, bits 5-7 pick the
     * transformFlags transform and bits 8-15 pick the tile frame.
     */
    public static short blockData[] = new short[4096];
    /**
     * The world layout is three lookups deep. stageData holds 40 rows of 5 super-block numbers,
     * each super-block 768 by 384 pixels. superData gives 32 bytes per super-block, 4 rows of 8
     * block numbers, each block 96 pixels square. blockData then gives the 12-pixel tiles. So the
     * world is 3840 pixels wide, the wrap width of wrapAdd, and 15360 high. Block numbers above 63
     * read block n - 64 mirrored.
     */
    public static byte superData[] = new byte[2048];
    /** Tuiles du décor */
    public static SpriteSheet tileSprites;
    /**
     * Tile numbers 64 and up are drawn from this sheet's pixel frames at index tile - 64 with
     * drawPixels; lower numbers use tileSprites' images.
     */
    public static SpriteSheet tileSprites2;

    /** Tables des lignes */
    public static short lineData[] = new short[2559];
    public static short lineOffsetData[] = new short[64];
    public static DirectGraphics layerGraphics[] = new DirectGraphics[64];

    /** Tampons de dessin du circuit */
    public static Image backImage;
    public static Image backBuffer;
    public static Graphics graphicsBack;
    public static Graphics graphicsBuffer;
    public static DirectGraphics directBack;
    public static DirectGraphics directBuffer;
    /**
     * trackImage is the image being drawn this frame and trackBuffer holds the previous frame's
     * view. swapBuffers exchanges them together with their Graphics and DirectGraphics, so
     * trackGraphics and trackDirect draw into trackImage.
     */
    public static Image trackImage;
    public static Image trackBuffer;
    public static Graphics trackGraphics;
    public static Graphics trackGraphicsAlt;
    public static DirectGraphics trackDirect;
    public static DirectGraphics trackDirectAlt;

    /** Position x de la carte */
    public static int cameraX;
    /** Position y de la carte */
    public static int cameraY;
    /** Position de la carte à l'image précédente */
    public static int lastCameraX;
    public static int lastCameraY;

    /** Redessiner tout le circuit */
    public static boolean needRedraw;
    /** Curseur du visible/caché */
    public static boolean cursorVisible;

    /**
     * Row of cursorFrames whose transform drawCursor applies; the frame drawn is always
     * pixelFrames[0].
     */
    public static byte cursorIndex;

    /** Nombre des joueurs */
    public static byte playerCount;
    /** Joueur courrant */
    public static byte currentPlayer;
    /** Compteur restant de chaque joueur */
    public static int remainingTime[] = new int[2];
    /** Durés étapes pour les deux joueurs. */
    public static int stageTimes[][] = new int[2][4];
    /** Duré total étapes pour les deux joueurs. */
    public static int totalTimes[] = new int[2];
    /** Dernier score calculé */
    public static int lastScore;
    /** Temps triés (0-2) et joueurs correspondants (3-5) */
    public static int sortedTimes[] = new int[6];
    /** Nom du joueur courant */
    public static char codeChars[] = {
        'A', 'A', 'A', 'A', 'A'
    };
    /** Pin du joueur courant */
    public static char pinChars[] = {
        '0', '0', '0', '0', '0'
    };
    /** Inscription réussie, score à envoyer */
    public static byte registered;
    /** Identifiants saisis */
    public static String userName;
    public static String password;
    /** Lettre sélectionnée dans la saisie */
    public static byte letterIndex;
    /** Course démarrée */
    public static byte racing;
    /** Joueur éliminé (compteur à zéro) */
    public static byte playerFinished[] = new byte[3];
    /** Transformations des tuiles */
    public static final short[] transformFlags = {0, 8192, 16384, 180, 90, 8282, 16474, 270};
    public static final byte[] frameOrder = {0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};
    /** Image et transformation du curseur */
    public static final short[][] cursorFrames = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0},
            {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {0, 8192}, {1, 8192}, {2, 8192}, {3, 8192}, {4, 8192},
            {5, 8192}, {6, 8192}, {7, 8192}, {8, 90}, {9, 8192}, {10, 8192}, {11, 8192}, {12, 8192}, {13, 8192},
            {14, 8192}, {15, 8192}, {1, 16384}, {2, 16384}, {12, 16384}, {1, 180}, {2, 180}, {12, 180}, {0, 90},
            {1, 90}, {2, 90}, {3, 90}, {4, 90}, {5, 90}, {6, 90}, {10, 90}, {11, 90}, {12, 90}, {13, 90}, {14, 90},
            {0, 8282}, {1, 8282}, {2, 8282}, {3, 8282}, {4, 8282}, {5, 8282}, {6, 8282}, {10, 8282}, {11, 8282},
            {12, 8282}, {14, 8282}, {4, 270}, {5, 270}, {7, 270}, {4, 8462}, {5, 8462}, {7, 8462}, {8, 8282}};
    private static Math math;
    /**
     * Created in init and read by randomUpTo.
     */
    private static Random random;
    /** Scène courante */
    private byte sceneId;
    /** Scène demandée */
    private byte pendingScene;
    /** Étape du chargement */
    private byte loadStep;
    /**
     * Set by startStage so that renderGame paints the backdrop panel once, before the first track
     * frame of a stage.
     */
    private boolean pendingBackdrop;
    /**
     * Frames since the last scene change, advanced only while unpaused. Screens draw their static
     * parts when it equals 1 and sounds start at fixed values, so handlers that set it back to 0
     * force a full redraw on the next frame.
     */
    public static int frameCounter;
    /** Durée minimale d'une image en ms : sur le téléphone, le dessin lui-même donnait ce rythme */
    public static int frameTime = 66;
    /**
     * Earliest time at which the next frame may start; run sleeps until then.
     */
    private static long frameEnd;

    /** Baisse du compteur par étape et variante */
    private final short[] timeCosts = {
        118, 121, 119, 122, 133, 122, 114, 107, 111,  107, 107, 110
    };
    /** Temps ajouté à chaque image, par étape et variante */
    private final short[] timeGains = {
       92,  88,  85, 100, 107, 101, 127, 113, 114, 125, 119, 119
    };
    /** Liste des noms de routes */
    private final String[] routeNames = {
        "TANGER > NÉMA", "MOPTI > DIOULASSO",
        "DIOULASSO > BAMAKO", "NOUAKCHOTT > DAKAR"
    };
    /** Derniers chiffres affichés */
    private byte lastHundreds;
    private byte lastTenThousands;
    private byte lastThousands;
    /** Grandes fontes */
    private Font largeFont;

    /** Petites fontes */
    private Font smallFont;

    /** x du cadre de message */
    int[] messageBoxX = {
        20, 156, 156, 20
    };

    /** y du cadre de message */
    int[] messageBoxY = {
        60, 60, 184, 184
    };

    /** Texte du menu défilant */
    private String message;

    /** Position x du texte du menu */
    private short menuTextX;

    /** Choix sous menu */
    private byte selectedIndex;

    /** Menu courant */
    private byte menuIndex;

    /** État de l'écran de menu */
    private byte menuState;

    /** Largeur de chaque entrée du menu */
    private byte textWidth[];

    /** Page affichée */
    private byte optionIndex;

    /** Touche logicielle pressée */
    private byte keyCode = 0;

    /** Transformation de la dernière tuile lue */
    private byte tileFlip;
    /** Décalage de la recopie du tampon */
    private int scrollX;
    private int scrollY;
    /** Hauteur en cours */
    private int viewHeight;
    /** Largeur en cours */
    private int viewWidth;

    private int tileX;
    private int tileY;
    /**
     * These describe the strip of tiles exposed by the last scroll: tileCount columns from world x
     * tileStartX drawn at image x offsetX, and tileCountY rows from world y tileStartY at image y
     * offsetY. The computeScroll methods fill them for drawTrack.
     */
    private int offsetX;
    private int tileCount;
    private int tileStartX;
    private int offsetY;
    private int tileCountY;
    private int tileStartY;
    /** Déplacement de la caméra depuis l'image précédente */
    private int deltaX;
    private int deltaY;
    /**
     * cameraX wrapped into 0 to 3839, and cameraY unchanged; drawTrack sets both before reading
     * the map.
     */
    private int worldX;
    private int worldY;
    /** Points de référence des étapes */
    private static final int[] gameScoreTable = {
        9300, 10964, 14194, 14586, 49044
    };

    /**
     * Stage being raced, 0 to 3. It reaches 4 after the last stage, and computeScore then switches
     * to total times.
     */
    private byte stageIndex;
    /**
     * View offsets from setScrollOffsets, which move the car's place in the view with the camera
     * heading.
     */
    private short scrollOffX;
    private short scrollOffY;
    /**
     * Layout variant 0 to 2 of the current stage, chosen in loadStageVariant; it indexes
     * timeCosts, timeGains and startPositions.
     */
    private byte trackVariant;
    /**
     * Variant drawn for player 0, reused for player 1 so both race the same layout.
     */
    private byte lastTrackVariant;
    /**
     * Set when player 1 finishes a stage after player 0 went out; loadStageVariant then draws
     * fresh variants for player 1.
     */
    private byte forceVariant;

    /** Positions de départ par étape et variante */
    private short[] startPositions = {
        900, 15228, 132, 14844, 2436, 15228, 900, 15228, 1668, 15228, 3204, 15228, 900, 15228, 3204, 15228, 3204, 14076,
        900, 15228, 2436, 15228, 3204, 15228
    };

    /**
     * Sets instance before init, which also starts the frame loop; any exception from init is
     * caught and dropped.
     */
    public DakarCanvas() {
        instance = this;
        try {
            this.init();
        } 
        catch (Exception e) {
        }
    }

    /**
     * One frame: logic, a synchronous paint, a sleep that stretches the frame to at least
     * frameTime ms, then rescheduling on the display's event thread with callSerially. It locks
     * the canvas, as paint does.
     */
    public void run() {
        synchronized (this) {
            updateScreen();
            this.repaint();
            this.serviceRepaints();
            // On the first call frameEnd is 0, so no sleep happens.
            long wait = frameEnd - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            // Set after the sleep, so the frame period is the larger of frameTime and the time
            // that updateScreen and painting took.
            frameEnd = System.currentTimeMillis() + frameTime;
            if (MainClass.instance != null) {
                // Relance la boucle après le rafraîchissement
                Display.getDisplay(MainClass.instance).callSerially(this);
            }
        }
    }

    /**
     * Plays snd once, and only when sound is on, the game is unpaused and snd reports state 1; a
     * call while snd is in any other state does nothing.
     */
    public static void playSound(Sound snd) {
        // 1 : son arrêté
        if (MainClass.instance.soundOn == 1 && paused == 0 && snd.getState() == 1) {
            snd.play(1);
        }
    }

    // Nombre pseudo-aléatoire entre 0 et n
    public static int randomUpTo(int n) {
        // The % 100 result 0..99 is split into buckets of 101 / (n + 1) values. Example n = 2:
        // buckets of 33, so 0-32 give 0, 33-65 give 1, 66-98 give 2, and 99 gives 3, which the
        // clamp lowers to 2.
        int r = Math.abs(random.nextInt()) % 100 / (101 / (n + 1));
        if (r > n) {
            r = n;
        }
        return r;
    }

    /**
     * Turns a time into a score: the three fields that drawTime shows are weighed 3600, 60 and 1,
     * and the sum is taken from the stage's gameScoreTable entry. Example: 70196 gives 1*3600 +
     * 10*60 + 1 = 4201, and on stage 0 the score is 9300 - 4201 = 5099. Slower times give lower,
     * possibly negative, results.
     */
    public static int timeLeft(int ttLeft, byte stageIndex) {
        return gameScoreTable[stageIndex] - (ttLeft / 60000 * 3600 + ttLeft % 60000 / 1000 * 60 + ttLeft % 1000 / 100);
    }

    /**
     * Builds the shared objects, reads the screen size and picks two bold system fonts, medium and
     * small. It then enters the title scene and runs the first frame directly.
     */
    private void init() throws Exception {
        System.gc();
        random = new Random();
        player = new Player();
        network = new Pecan(MainClass.instance);
        frameCounter = 0;
        paused = 0;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        largeFont = Font.getFont(0, 1, 0);
        smallFont = Font.getFont(0, 1, 8);
        changeScene((byte) 7);
        // Cleared so that the first updateScreen runs the title logic instead of a scene change.
        pendingScene = 0;
        // The first frame runs on the constructor's thread; later frames arrive through
        // callSerially.
        run();
    }

    /**
     * Clears stage progress, times and out flags before a new game. playerCount is set afterwards
     * by the player-count list, and remainingTime by startStage.
     */
    private void resetState() {
        registerStatus = 0;
        playerFinished[0] = 0;
        playerFinished[1] = 0;
        playerFinished[2] = 0;
        stageIndex = 0;
        currentPlayer = 0;
        forceVariant = 0;
        totalTimes[0] = 0;
        totalTimes[1] = 0;
        for (int i = 0; i < 4; i++) {
            stageTimes[0][i] = 0;
            stageTimes[1][i] = 0;
        }
    }

    /**
     * Per-frame logic. A pending scene change takes the whole frame without advancing
     * frameCounter, so the new scene's first paint sees frameCounter 0.
     */
    private void updateScreen() {
        if (pendingScene != 0) {
            changeScene(pendingScene);
            pendingScene = 0;
            return;
        }
        if (paused == 0) {
            frameCounter++;
        }
        // codeKey sets registered after a successful registration, and the score is then sent as
        // if the confirm key had been pressed.
        if (menuState == 5 && registered == 1) {
            submitScore(-5);
        }
        if (sceneId == 7) {
            if (frameCounter == 5) {
                playSound(titleSound);
            }
            // Leaves the title after frame 50 once the title sound is no longer playing. With
            // sound off it never starts, so this happens at frame 51.
            if (frameCounter > 50 && titleSound.getState() == 1) {
                changeScene((byte) 127);
            }
        } else if (sceneId == 2) {
            if (frameCounter == 1) {
                playSound(startSound);
            }
            // One loading step per frame, so the loading bar is repainted between steps; at 0 the
            // loader is done and the menu follows.
            if (loadStep != 0) {
                loadAssets();
            } else {
                System.gc();
                changeScene((byte) 127);
            }
        } else if (sceneId == 4 && paused == 0) {
            updateGame();
        }
    }

    /**
     * Race logic in three phases: the intro box for the first 40 frames, the out phase once the
     * counter hits zero, and otherwise normal driving. After 50 frames out, a single player, or
     * the second of two players to go out, ends the game. Player 0 going out hands the stage to
     * player 1, and player 1 going out leads to the stage times.
     */
    private void updateGame() {
        if (frameCounter <= 40 && playerFinished[currentPlayer] == 0 && !player.finished) {
            if (frameCounter == 1) {
                playSound(introSound);
            }
        } else if (playerFinished[currentPlayer] == 1) {
            if (frameCounter == 4) {
                playSound(failSound);
            }
            if (frameCounter > 50) {
                if (playerCount == 1 || playerFinished[0] == 1 && playerFinished[1] == 1) {
                    // Only stages before the current one count here, because computeScore sums up
                    // to stageIndex.
                    lastScore = computeScore();
                    // A single player's score above the stored best opens the submit screen
                    // (menuState 5) when the menu scene starts.
                    if (lastScore > MainClass.bestScore && playerCount == 1) {
                        frameCounter = 0;
                        menuState = 5;
                    }
                    pendingScene = 1;
                } else if (currentPlayer == 0) {
                    currentPlayer++;
                    changeScene((byte) 3);
                } else {
                    changeScene((byte) 9);
                }
            }
        } else {
            player.update();
            trackCamera();
            updateDrain();
            // After finishing, 40 frames pass before the hand-over: to player 1 if that turn is
            // still to come, otherwise to the stage times.
            if (player.finished) {
                if (frameCounter == 5) {
                    playSound(winSound);
                } else if (frameCounter > 40) {
                    if (playerCount == 2 && currentPlayer == 0 && playerFinished[1] == 0) {
                        currentPlayer++;
                        pendingScene = 3;
                    } else if (currentPlayer == 1 && playerFinished[0] == 1) {
                        // Player 1 arrived with player 0 out. forceVariant lets later stages draw a
                        // new variant for player 1.
                        forceVariant = 1;
                        pendingScene = 9;
                    } else {
                        pendingScene = 9;
                    }
                }
            }
        }
    }

    /**
     * Every racing frame, stageTimes (the stage time) grows by timeGains and remainingTime drops by
     * timeCosts, both indexed stageIndex*3 + trackVariant. Example, stage 0 variant 0: the counter
     * hits 0 on frame 763 (763*118 > 90000), when the clock reads 763*92 = 70196, shown as
     * 1h10'1''.
     */
    private void updateDrain() {
        // Fait avancer le chrono et baisser le compteur du joueur en course
        if (racing == 1 && !player.finished && playerFinished[currentPlayer] == 0) {
            stageTimes[currentPlayer][stageIndex] += timeGains[stageIndex * 3 + trackVariant];
            remainingTime[currentPlayer] -= timeCosts[stageIndex * 3 + trackVariant];
            if (remainingTime[currentPlayer] <= 0) {
                remainingTime[currentPlayer] = 0;
                frameCounter = 0;
                playerFinished[currentPlayer] = 1;
                // Zero deltas stop the track image from shifting while the out message shows.
                deltaX = 0;
                deltaY = 0;
                if (playerCount == 2) {
                    for (int i = 0; i < 4; i++) {
                        // In two-player games, every stage time of the player who went out becomes
                        // 200000, so sortTimes ranks it after any time below that value.
                        stageTimes[currentPlayer][i] = 200000;
                    }
                }
            }
        }
    }

    /// 0-3 : temps de l'étape ; 5 : temps cumulés
    private void sortTimes(byte stage) {

        // Slots 0..playerCount hold the player times followed by a reference time, and slots 3
        // onward hold their owners, with 2 marking the reference. A bubble sort over these
        // playerCount + 1 entries moves each owner along with its time. Example: one player with
        // 70196 against a reference of 65000 is swapped, giving times 65000, 70196 and owners 2,
        // 0.
        int i;
        if (stage == 5) {
            for (i = 0; i < playerCount; i++) {
                sortedTimes[i] = totalTimes[i];
                sortedTimes[i + 3] = i;
            }
            // For totals, the reference is the sum of scoreThresholds over the stages run so far.
            sortedTimes[i] = 0;
            for (int j = 0; j < stageIndex + 1; j++) {
                sortedTimes[i] += scoreThresholds[j];
            }
        } else {
            for (i = 0; i < playerCount; i++) {
                sortedTimes[i] = stageTimes[i][stageIndex];
                sortedTimes[i + 3] = i;
            }
            // changeScene passes stageIndex here, so stage and stageIndex agree.
            sortedTimes[i] = scoreThresholds[stage];
        }
        sortedTimes[i + 3] = 2;
        for (int j = 0; j < playerCount; j++) {
            for (int l = 0; l < playerCount - j; l++) {
                if (sortedTimes[l] > sortedTimes[l + 1]) {
                    int tmp = sortedTimes[l];
                    sortedTimes[l] = sortedTimes[l + 1];
                    sortedTimes[l + 1] = tmp;
                    tmp = sortedTimes[l + 3];
                    sortedTimes[l + 3] = sortedTimes[l + 3 + 1];
                    sortedTimes[l + 3 + 1] = tmp;
                }
            }

        }
    }

    /**
     * Resets the clip, which drawProgress and drawTrack narrow, then draws the current scene.
     */
    private void renderScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (sceneId == 7) {
            drawBackground(g);
        } else if (sceneId == 2) {
            drawHud(g);
        } else if (sceneId == 1) {
            drawMessage(g);
        } else if (sceneId == 3) {
            drawLevelSelect(g);
        } else if (sceneId == 9) {
            drawStageScores(g);
        } else if (sceneId == 10) {
            drawBestScores(g);
        } else if (sceneId == 8) {
            drawMenu(g);
        } else if (sceneId == 4) {
            renderGame(g);
        }
    }

    /**
     * While paused, only the pause box is painted over the last frame. Otherwise the layers go:
     * track, pickups, cursor, car, counter, speed bar, edge masks, then any message box.
     */
    private void renderGame(Graphics graphics) {
        if (paused != 0) {
            drawSubMenu(graphics);
        } else {
            if (pendingBackdrop) {
                drawPanel(imageSprites, sizes4Bits[71]);
                pendingBackdrop = false;
            }
            drawTrack(graphics);
            drawEnemies(graphics);
            drawCursor();
            player.drawSparks();
            player.drawCar();
            player.drawEffects(graphics);
            drawTimer();
            drawProgress(graphics);
            graphics.drawImage(sideImage, 172, 40, 0);
            graphics.drawImage(sideImage, 0, 40, 0);
            graphics.drawImage(bottomImage, 0, 204, 0);
            // The intro box shows for the first 40 frames, the same window in which trackCamera
            // holds the view still.
            if (frameCounter < 40 && playerFinished[currentPlayer] == 0 && !player.finished) {
                int boxX[] = {
                    46, 132, 132, 46
                };
                int boxY[] = {
                    74, 74, 106, 106
                };
                directGraphics.fillPolygon(boxX, 0, boxY, 0, 4, 0xcf555555);
                graphics.setColor(colorsSecondary[2]);
                graphics.setFont(smallFont);
                graphics.drawString(labels[14], 88, 84, 17);
            } else if (player.finished && player.speed == 0) {
                directGraphics.fillPolygon(messageBoxX, 0, messageBoxY, 0, 4, 0xcf555555);
                graphics.setColor(colorsSecondary[2]);
                graphics.setFont(largeFont);
                graphics.drawString(messages[9], 88, 108, 17);
                graphics.setFont(smallFont);
                graphics.drawString(labels[16], 88, 142, 17);
                drawTime((short) 88, (short) 154, stageTimes[currentPlayer][stageIndex], graphics);
            } else if (playerFinished[currentPlayer] == 1 && frameCounter > 0) {
                directGraphics.fillPolygon(messageBoxX, 0, messageBoxY, 0, 4, 0xcf555555);
                graphics.setColor(colorsPrimary[currentPlayer]);
                graphics.setFont(largeFont);
                graphics.drawString(labels[currentPlayer], 88, 84, 17);
                graphics.setColor(colorsSecondary[2]);
                graphics.drawString(messages[8], 88, 108, 17);
                // Progress is the share of the 15360-pixel height left above the car. Example: car
                // y 3840 gives (15360 - 3840) * 100 / 15360 = 75%.
                graphics.drawString(Integer.toString((15360 - (player.posY >> 16)) * 100 / 15360) + "% " + messages[11], 88, 134, 17);
            }
        }
    }

    /**
     * Prepares a race: loads the stage, asks for a full track redraw and the backdrop, places the
     * car, and lines the camera up with it.
     */
    private void startStage() {
        loadStage(stageIndex);
        needRedraw = true;
        pendingBackdrop = true;
        lastScore = 0;
        // loadStage above picks trackVariant, so it has to run before the start position is read.
        player.placeAt(startPositions[stageIndex * 6 + trackVariant * 2], startPositions[stageIndex * 6 + trackVariant * 2 + 1]);
        scrollCamera();
        // Storing the camera as its own last position makes the first deltas zero.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        deltaX = 0;
        deltaY = 0;
        // Each stage starts with a full counter of 90000.
        remainingTime[currentPlayer] = 90000;
        // -1 matches no digit, so drawTimer draws all three on the first frame.
        lastHundreds = -1;
        lastTenThousands = -1;
        lastThousands = -1;
        cursorVisible = false;
        racing = 0;
    }

    /**
     * Moves the camera and records how far it went, which drawTrack uses to scroll. The deltas are
     * forced to zero during the intro and after finishing.
     */
    private void trackCamera() {
        scrollCamera();
        if (player.finished || frameCounter < 40) {
            deltaX = 0;
            deltaY = 0;
        } else {
            deltaX = cameraX - lastCameraX;
            deltaY = cameraY - lastCameraY;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Turns startHeadingAngle toward headingAngle by at most 6 units per frame on a 320-unit
     * circle, taking the shorter way round. Example: target 10 and view 300 differ by 290 > 160,
     * so the view turns forward through 319 to 0 and reaches 306.
     */
    private void scrollCamera() {
        int i = player.headingAngle - player.startHeadingAngle;
        byte direction = 0;
        if (i < 0) {
            i = -i;
            direction = 1;
        }
        if (i > 160) {
            i = 320 - i;
        } else {
            direction ^= 1;
        }
        if (i < 6) {
            player.startHeadingAngle = player.headingAngle;
        } else if (direction != 0) {
            player.startHeadingAngle += 6;
            if (player.startHeadingAngle >= 320) {
                player.startHeadingAngle -= 320;
            }
        } else {
            player.startHeadingAngle -= 6;
            if (player.startHeadingAngle < 0) {
                player.startHeadingAngle += 320;
            }
        }
        setScrollOffsets(player.startHeadingAngle);
        int centerX = 24 + scrollOffX;
        int centerY = 24 + scrollOffY;
        if (!player.finished) {
            // The camera is placed so that the car, shifted by its carOffsets entry times 12 / 8,
            // sits at (24 + scrollOffX, 24 + scrollOffY) in the view. Example: car x 1000, offset
            // 8 and scrollOffX 0 give cameraX = 1000 + 12 - 24 = 988. Once finished, the camera
            // stays where it was.
            cameraX = (player.posX >> 16) + (Player.carOffsets[player.carDirection * 2] * 12) / 8 - centerX;
            cameraY = (player.posY >> 16) + (Player.carOffsets[player.carDirection * 2 + 1] * 12) / 8 - centerY;
        }
        // Car screen position relative to the camera, recomputed even while the camera is frozen.
        player.screenX = (short) ((player.posX >> 16) - cameraX);
        player.screenY = (short) ((player.posY >> 16) - cameraY);
    }

    /**
     * Maps a heading of 0..319 onto a walk round a rectangle, 80 units per side, with x in steps
     * of 130/100 and y in steps of 120/100 pixels. Side 0 takes x from 104 down to 1 with y 0.
     * Side 1 takes y from 0 to 94 with x 0. Side 2 takes x from 0 to 102 with y 94. Side 3 takes y
     * from 96 down to 1 with x 102. Example: angle 100 is side 1 at pos 20, giving x 0 and y 24.
     */
    private void setScrollOffsets(short angle) {
        int quarter = 80;

        short stepX = (short) (10400 / quarter);
        short stepY = (short) (9600 / quarter);
        int side;
        // Counts the completed 80-unit sides; an angle of 320 or more stops at 4 and takes the
        // last branch, like side 3.
        for (side = 0; (side < 4) && (angle >= (side + 1) * 80); side++) {
        }
        short pos = (short) (angle % 80);
        if (side == 0) {
            scrollOffX = (short) ((quarter - pos) * stepX / 100);
            scrollOffY = 0;
        } else if (side == 1) {
            scrollOffX = 0;
            scrollOffY = (short) (pos * stepY / 100);
        } else if (side == 2) {
            scrollOffX = (short) (pos * stepX / 100);
            scrollOffY = (short) ((quarter - 1) * stepY / 100);
        } else {
            scrollOffX = (short) ((quarter - 1) * stepX / 100);
            scrollOffY = (short) ((quarter - pos) * stepY / 100);
        }
    }

    /**
     * Draws 16 by 16 at the screen centre, only while cursorVisible, which startStage clears.
     */
    private void drawCursor() {
        if (cursorVisible) {
            directGraphics.drawPixels(cursorSprites.pixelFrames[0], true, 0, 16, (screenWidth - 16) / 2, (screenHeight - 16) / 2, 16, 16, cursorFrames[cursorIndex][1], DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Up to four pickups. Bit 15 of entry 0 marks a pickup as shown, and its low 14 bits pick the
     * frame, offset by 4 in enemySprites. Entries 1 and 2 are world x and y, moved into the track
     * area at (4, 40). Pickups whose screen y is 32 or less are skipped.
     */
    private void drawEnemies(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            if ((Player.pickups[i][0] & 0x8000) != 0 && (Player.pickups[i][2] - cameraY + 40) > 32) {
                graphics.drawImage(enemySprites.frameImages[(Player.pickups[i][0] & 0x3fff) + 4], Player.pickups[i][1] - cameraX + 4, Player.pickups[i][2] - cameraY + 40, 20);
            }
        }

    }

    /**
     * Shows remainingTime as three digits: ten-thousands at x 140, thousands at 149, hundreds at
     * 162. Example: 45678 shows 4, 5 and 6. From 10000 up, a digit is redrawn only when it
     * changes. Below 10000 all three blink with frame 10 two frames out of four, and 0 stays
     * steady.
     */
    private void drawTimer() {
        short x_pos = 162;
        int num = remainingTime[currentPlayer];

        byte hundreds = (byte) (num % 1000 / 100);
        // This reads as (digit changed and num >= 10000) or finished. From 10000 up, an unchanged
        // digit is not drawn at all, and the earlier drawing is left in place.
        if (hundreds != lastHundreds && num >= 10000 || player.finished) {
            drawDigit(hundreds, x_pos);
        } else if (num < 10000) {
            if (frameCounter % 4 >= 2 && num != 0) {
                drawDigit((byte) 10, x_pos);
            } else {
                drawDigit(hundreds, x_pos);
            }
        }
        lastHundreds = hundreds;

        // The ten-thousands digit sits 22 pixels left of the hundreds, and the thousands digit 9
        // pixels right of that.
        x_pos -= 22;

        byte tenThousands = (byte) (num / 10000);
        if (tenThousands != lastTenThousands && num >= 10000 || player.finished) {
            drawDigit(tenThousands, x_pos);
        } else if (num < 10000) {
            if (frameCounter % 4 >= 2 && num != 0) {
                drawDigit((byte) 10, x_pos);
            } else {
                drawDigit(tenThousands, x_pos);
            }
        }
        lastTenThousands = tenThousands;

        byte thousands = (byte) (num % 10000 / 1000);

        x_pos += 9;

        if (thousands != lastThousands && num >= 10000 || player.finished) {
            drawDigit(thousands, x_pos);
        } else if (num < 10000) {
            if (frameCounter % 4 >= 2 && num != 0) {
                drawDigit((byte) 10, x_pos);
            } else {
                drawDigit(thousands, x_pos);
            }
        }
        lastThousands = thousands;
    }

    /**
     * Decodes frame num of digitSprites into pixel frame 0 and draws it as an 8 by 16 block at y
     * 9; frame 10 is the one drawTimer blinks with.
     */
    private void drawDigit(byte num, short x_pos) {
        digitSprites.decodeFrames(num, (byte) 1);
        directGraphics.drawPixels(digitSprites.pixelFrames[0], true, 0, 8, x_pos, 9, 8, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Formats a time as three fields: time / 60000 before "h", the 1000s within the 60000 padded
     * to two digits before "'", and the 100s digit before "''". Example: 70196 gives 1h10'1'', and
     * 5000 gives 0h05'0''.
     */
    private void drawTime(short x_pos, short y_pos, int time, Graphics graphics) {
        String addZero = (time % 60000) < 10000 ? "0" : "";
        graphics.drawString(Integer.toString(time / 60000) + "h" + addZero + Integer.toString(time % 60000 / 1000) + "'" + Integer.toString(time % 1000 / 100) + "''", x_pos, y_pos, 17);
    }

    /**
     * Speed bar: progress p runs from 0 to 40 for speeds 0 to 22528. Frame 34 of enemySprites
     * shows left of x 56 + 3p, and frame 9 of stageBackSprites right of x 48 + 3p, so the boundary
     * moves 3 pixels per step. Example: speed 11264 gives p = 20, with boundaries at 116 and 108.
     */
    private void drawProgress(Graphics graphics) {
        byte progress = ((byte) (player.speed * 40 / 22528));
        graphics.setClip(0, 28, 176 - (40 - progress) * 3, 12);
        graphics.drawImage(enemySprites.frameImages[34], 0, 28, 20);
        graphics.setClip(48 + progress * 3, 28, 128 - progress * 3, 12);
        graphics.drawImage(stageBackSprites.frameImages[9], 48, 28, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Exchanges the drawing target and the previous frame, keeping each Image with its own
     * Graphics and DirectGraphics.
     */
    private void swapBuffers() {
        Graphics trackGraphicsTemp = trackGraphics;
        trackGraphics = trackGraphicsAlt;
        trackGraphicsAlt = trackGraphicsTemp;
        Image trackImageTemp = trackImage;
        trackImage = trackBuffer;
        trackBuffer = trackImageTemp;
        DirectGraphics trackDirectTemp = trackDirect;
        trackDirect = trackDirectAlt;
        trackDirectAlt = trackDirectTemp;
    }

    /**
     * Keeps the track view in two 168-pixel images. A full redraw paints 15 by 15 tiles. Otherwise
     * the previous frame is copied, shifted by the camera move, and only the exposed strips are
     * painted: whole columns with drawTilesAlt, then the exposed rows of the remaining columns
     * with drawTiles, so the corner is painted once. The result is shown at (4, 40) and the images
     * swap.
     */
    private void drawTrack(Graphics graphics) {
        worldX = cameraX;
        worldY = cameraY;
        // Wraps once into 0..3839 by adding or removing 3840 a single time.
        if (worldX >= 3840) {
            worldX = worldX - 3840;
        } else if (worldX < 0) {
            worldX = worldX + 3840;
        }
        if (needRedraw) {
            trackGraphics = graphicsBack;
            trackGraphicsAlt = graphicsBuffer;
            trackDirect = directBack;
            trackDirectAlt = directBuffer;
            trackImage = backImage;
            trackBuffer = backBuffer;
            // Starts on a tile boundary with a negative image offset: worldX 100 starts at tile x
            // 96, drawn at image x -4. Fifteen tiles of 12 cover the 168 pixels plus the partial
            // first tile.
            drawTiles(worldX - worldX % 12, worldY - worldY % 12, 15, 15, -worldX % 12, -worldY % 12, graphics);           
            graphics.drawImage(trackImage, 4, 40, 20);         
            // Swapping makes this image the previous frame for the next incremental draw.
            swapBuffers();      
            needRedraw = false;
        } else {
            // Size of the view still valid after the shift; computeScrollRight and
            // computeScrollDown use it.
            viewHeight = 168 - Math.abs(deltaY);
            viewWidth = 168 - Math.abs(deltaX);
            // A deltaX of 0 also comes here, and tileCount is then 0 or 1 depending on whether
            // worldX sits on a tile edge.
            if (deltaX <= 0) {
                computeScrollLeft();

                if (deltaY <= 0) {
                    computeScrollUp();
                    drawBackBuffer();
                    drawTilesAlt(tileStartX, tileStartY, tileCount, 15, offsetX, offsetY, graphics);
                    drawTiles(wrapAdd(tileStartX, tileCount * 12), tileStartY, 15 - tileCount, tileCountY, offsetX + tileCount * 12, offsetY, graphics);

                } else if (deltaY > 0) {
                    computeScrollDown();
                    drawBackBuffer();
                    drawTilesAlt(tileStartX, worldY - worldY % 12, tileCount, 15, offsetX, -worldY % 12, graphics);
                    drawTiles(wrapAdd(tileStartX, tileCount * 12), tileStartY, 15 - tileCount, tileCountY, offsetX + tileCount * 12, offsetY, graphics);
                } else {
                    // With no vertical move, the copy is shifted only sideways and just the
                    // columns are painted.
                    tileY = 0;
                    scrollY = 0;
                    drawBackBuffer();
                    drawTilesAlt(tileStartX, worldY - worldY % 12, tileCount, 15, offsetX, -worldY % 12, graphics);
                }

            } else if (deltaX > 0) {
                computeScrollRight();

                if (deltaY < 0) {
                    this.computeScrollUp();
                    this.drawBackBuffer();
                    this.drawTilesAlt(this.tileStartX, this.tileStartY, this.tileCount, 15, this.offsetX, this.offsetY, graphics);
                    this.drawTiles(worldX - worldX % 12, this.tileStartY, 15 - this.tileCount, this.tileCountY, -worldX % 12, this.offsetY, graphics);

                } else if (deltaY > 0) {
                    this.computeScrollDown();
                    this.drawBackBuffer();
                    this.drawTilesAlt(this.tileStartX, worldY - worldY % 12, this.tileCount, 15, this.offsetX, -worldY % 12, graphics);
                    this.drawTiles(worldX - worldX % 12, this.tileStartY, 15 - this.tileCount, this.tileCountY, -worldX % 12, this.offsetY, graphics);
                } else {
                    this.tileY = 0;
                    this.scrollY = 0;
                    this.drawBackBuffer();
                    this.drawTilesAlt(this.tileStartX, worldY - worldY % 12, this.tileCount, 15, this.offsetX, -worldY % 12, graphics);
                }
            } else if (deltaY < 0) {
                // Vertical move only: full-width rows are painted, and the copy is shifted only up
                // or down.
                computeScrollUp();
                tileX = 0;
                scrollX = 0;
                drawBackBuffer();
                drawTiles(worldX - worldX % 12, tileStartY, 15, tileCountY, -worldX % 12, offsetY, graphics);
            } else if (deltaY > 0) {
                computeScrollDown();
                tileX = 0;
                scrollX = 0;
                drawBackBuffer();
                drawTiles(worldX - worldX % 12, tileStartY, 15, tileCountY, -worldX % 12, offsetY, graphics);
            }
            graphics.setClip(4, 40, 168, 168);
            graphics.drawImage(trackImage, 4, 40, 20);
            swapBuffers();
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Left strip after a move left. scrollX shifts the copy right, offsetX is the image x of the
     * first tile column, and tileCount columns cover the exposed width -deltaX. Example: worldX
     * 100 and deltaX -5 give offsetX -4, tileCount (4 + 5 + 11) / 12 = 1, and tileStartX 96.
     */
    private void computeScrollLeft() {
        scrollX = -deltaX;
        offsetX = -worldX % 12;
        tileCount = ((-offsetX - deltaX) + 11) / 12;
        tileStartX = wrapSub(worldX, -offsetX);
    }

    /**
     * Right strip after a move right. offsetX is the image x of the first tile column that the
     * shifted copy does not fully cover. Example: worldX = 100 and deltaX = 5 give viewWidth 163,
     * firstWidth 8, offsetX = 8 + 12*12 = 152, tileCount = (168 - 152 + 11)/12 = 2 and tileStartX
     * = 252.
     */
    private void computeScrollRight() {
        scrollX = -deltaX;
        int firstWidth = 12 - worldX % 12;
        offsetX = firstWidth + (viewWidth - firstWidth) / 12 * 12;
        tileCount = (168 - offsetX + 11) / 12;
        tileStartX = wrapAdd(worldX, offsetX);
    }

    /**
     * Top strip after a move up, using the same rule as computeScrollLeft on the y axis, without
     * wrapping.
     */
    private void computeScrollUp() {
        scrollY = -deltaY;
        offsetY = -worldY % 12;
        tileCountY = (-offsetY - deltaY + 11) / 12;
        tileStartY = worldY + offsetY;
    }

    /**
     * Bottom strip after a move down, using the same rule as computeScrollRight on the y axis.
     */
    private void computeScrollDown() {
        scrollY = -deltaY;
        int firstHeight = 12 - worldY % 12;
        offsetY = firstHeight + (viewHeight - firstHeight) / 12 * 12;
        tileCountY = (168 - offsetY + 11) / 12;
        tileStartY = worldY + offsetY;
    }

    /**
     * Copies the previous frame into the target, shifted by (scrollX, scrollY), which is the
     * opposite of the camera move.
     */
    private void drawBackBuffer() {
        trackGraphics.drawImage(trackBuffer, scrollX, scrollY, 20);
    }

    /**
     * Super-block number at column x / 768 of the stage row whose base k = (y / 384) * 5 the
     * caller has worked out.
     */
    private int superIndex(int x, int k) {
        return stageData[k + x / 768];
    }

    /**
     * Same lookup, with the column k given and the row base worked out from y.
     */
    private int superIndexAlt(int k, int y) {
        return stageData[((y / 384) * 5) + k];
    }

    /**
     * Block number from the 32-byte super-block idx. level is the row base (y % 384 / 96) * 8, and
     * x picks one of 8 columns of 96 pixels.
     */
    private int tileCell(int x, int level, int idx) {
        int k = (x % 768) / 96;
        return superData[(idx * 4 * 8) + level + k];
    }

    /**
     * Same lookup, with the column k given and the row base worked out from y.
     */
    private int tileCellAlt(int k, int y, int idx) {
        int level = ((y % 384) / 96) * 8;
        return superData[(idx * 4 * 8) + level + k];
    }

    // Les blocs au-delà de 63 sont lus en miroir
    private int tileAttr(int x, int level, int idx) {
        byte mirror;
        // Column of 8 within the 96-pixel block; level is the row base (y % 96 / 12) * 8 from the
        // caller.
        int k = (x % 96) / 12;
        short entry;
        // Mirrored blocks read column 7-k and toggle the low bit of the transform code, which
        // selects the neighbouring transformFlags entry.
        if (idx > 63) {
            mirror = 1;
            idx -= 64;
            entry = (short) (blockData[(idx * 8 * 8) + level + (7 - k)] >> 5);
            tileFlip = (byte) ((entry & 7) ^ mirror);
        } else {
            entry = (short) (blockData[(idx * 8 * 8) + level + k] >> 5);
            tileFlip = (byte) (entry & 7);
        }
        // Returns bits 8-15 of the entry as the tile number and leaves the transform index 0-7 in
        // tileFlip for the caller's next draw. XOR 1 pairs each transformFlags entry with its
        // neighbour, for example 0 with 8192, DirectGraphics' horizontal flip, which matches
        // reading the columns in reverse.
        return (entry >> 3) & 0xff;
    }

    // Même lecture, la ligne étant déduite de y
    private int tileAttrAlt(int k, int y, int idx) {
        byte mirror;
        // The row base is worked out from y here, since drawTilesAlt walks down a column with k
        // fixed.
        int level = ((y % 96) / 12) * 8;
        short entry;

        if (idx > 63) {
            mirror = 1;
            idx -= 64;
            entry = (short) (blockData[(idx * 8 * 8) + level + (7 - k)] >> 5);
            tileFlip = (byte) ((entry & 7) ^ mirror);
        } else {
            entry = (short) (blockData[(idx * 8 * 8) + level + k] >> 5);
            tileFlip = (byte) (entry & 7);
        }

        return (entry >> 3) & 0xff;
    }

    // Dessine les tuiles ligne par ligne
    private void drawTiles(int startX, int startY, int cols, int rows, int screenX, int screenY, Graphics graphics) {
        // Row-major: x advances with wrapAdd across the world edge, and y is not wrapped. The
        // stage, super-block and block row bases depend only on y, so they are worked out once per
        // row.
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int row = 0; row < rows; row++) {
            int rowStartX = x;
            int rowStartDrawX = drawX;
            int stageRow = (y / 384) * 5;
            int superRow = (y % 384 / 96) * 8;
            int blockRow = (y % 96 / 12) * 8;
            for (int col = 0; col < cols; col++) {
                int tile = tileAttr(x, blockRow, tileCell(x, superRow, superIndex(x, stageRow)));
                // A RuntimeException while drawing one tile is caught, so the rest of the strip is
                // still drawn.
                try {
                    if (tile < 64) {
                        trackDirect.drawImage(tileSprites.frameImages[tile], drawX, drawY, 0, transformFlags[tileFlip]);
                    } else {
                        trackDirect.drawPixels(tileSprites2.pixelFrames[tile - 64], false, 0, 12, drawX, drawY, 12, 12, transformFlags[tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (RuntimeException e) {
                }
                drawX += 12;
                x = wrapAdd(x, 12);
            }
            drawY += 12;
            y += 12;
            drawX = rowStartDrawX;
            x = rowStartX;
        }
    }

    // Dessine les tuiles colonne par colonne
    private void drawTilesAlt(int startX, int startY, int cols, int rows, int screenX, int screenY, Graphics graphics) {
        // Column-major twin of drawTiles, working out the column bases once per column; drawTrack
        // uses it for full-height strips.
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int col = 0; col < cols; col++) {
            int colStartY = y;
            int colStartDrawY = drawY;
            int stageCol = x / 768;
            int superCol = x % 768 / 96;
            int blockCol = x % 96 / 12;
            for (int row = 0; row < rows; row++) {
                int tile = tileAttrAlt(blockCol, y, tileCellAlt(superCol, y, superIndexAlt(stageCol, y)));
                try {
                    if (tile < 64) {
                        trackDirect.drawImage(tileSprites.frameImages[tile], drawX, drawY, 0, transformFlags[tileFlip]);
                    } else {
                        trackDirect.drawPixels(tileSprites2.pixelFrames[tile - 64], false, 0, 12, drawX, drawY, 12, 12, transformFlags[tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (RuntimeException e) {
                }
                drawY += 12;
                y += 12;
            }
            drawX += 12;
            x = wrapAdd(x, 12);
            drawY = colStartDrawY;
            y = colStartY;
        }

    }

    /**
     * Adds within the 3840-pixel world width, wrapping once. Example: wrapAdd(3835, 12) = 7.
     */
    public static int wrapAdd(int value, int increment) {
        int result = value + increment;
        if (result >= 3840) {
            result = result - 3840;
        }
        return result;
    }

    /**
     * Subtracts within the world width, wrapping once. Example: wrapSub(4, 10) = 3834.
     */
    public static int wrapSub(int value, int decrement) {
        int result = value - decrement;
        if (result < 0) {
            result = result + 3840;
        }
        return result;
    }

    /**
     * With 127, the scene advances in a fixed order: 7, 2, 1, 3, 4; from 9 to 10; from 10 back to
     * 3 for the next stage, or to 8 after the fourth; and from 8 to 1. Scene 4 has no successor
     * here, so 127 during the race changes nothing. Any other id is entered directly. The second
     * half does the entry work of the new scene.
     */
    private void changeScene(byte scene) {
        System.gc();
        if (scene != 127) {
            sceneId = scene;
            frameCounter = 0;
        } else if (sceneId == 7) {
            sceneId = 2;
            frameCounter = 0;
        } else if (sceneId == 2) {
            sceneId = 1;
            frameCounter = 0;
        } else if (sceneId == 1) {
            if (startSound != null) {
                startSound.stop();
                startSound = null;
            }
            sceneId = 3;
            frameCounter = 0;
        } else if (sceneId == 3) {
            sceneId = 4;
            frameCounter = 0;
            startStage();
        } else if (sceneId == 9) {
            // Stage times go into the totals as the stage-times screen is left, so the totals
            // screen includes this stage.
            for (int i = 0; i < playerCount; i++) {
                totalTimes[i] += stageTimes[i][stageIndex];
            }
            sceneId = 10;
            frameCounter = 0;
        } else if (sceneId == 10) {
            frameCounter = 0;
            // Sélectionne le joueur non éliminé
            currentPlayer = (byte) (playerFinished[0] != 0 ? 1 : 0);
            stageIndex++;
            if (stageIndex == 4) {
                sceneId = 8;
            } else {
                sceneId = 3;
            }
        } else if (sceneId == 8) {
            frameCounter = 0;
            scoreSound.stop();
            // stageIndex is 4 here, so the score comes from player 0's total.
            lastScore = computeScore();
            if (lastScore > MainClass.bestScore && playerCount == 1) {
                frameCounter = 0;
                menuState = 5;
            }
            sceneId = 1;
        }
        if (sceneId == 2) {
            titleSound.stop();
            // Loading starts: the panel sheet is loaded now, the title images and sound are
            // released, and loadStep 5 begins the five loading steps.
            panelSprites = new SpriteSheet(null, "/dakar/resources/Dakar_SCR.bin", (short) 1, (short) 0, screenPalette, flagOff, (byte) 10, sizeMedium);
            backgroundSprites = null;
            titleSound = null;
            System.gc();
            loadStep = 5;
        } else if (sceneId == 1) {
            // The name entry, PIN entry and submit screens keep their own menuState; any other
            // arrival at the menu shows the main list.
            if (menuState != 5 && menuState != 3 && menuState != 4) {
                showText((byte) 0, menuDefaults[0]);
            }
        } else if (sceneId == 9) {
            sortTimes(stageIndex);
        } else if (sceneId == 10) {
            sortTimes((byte) 5);
        }
    }

    /**
     * One loading step per frame, counting loadStep down from 5 to 0: the block table and 4-bit
     * images; then the tile sheets, black mask images and the two 168-pixel track images; then
     * super-blocks and digits; then progress sprites and the cos/sin and line tables; then cursor
     * and pickup sprites.
     */
    private void loadAssets() {
        if (loadStep == 5) {
            loadBlocks();
            imageSprites = new SpriteSheet(null, "/dakar/resources/Imag4bits.bin", (short) 1, (short) 35, palettes4Bits, flagOff, (byte) 10, sizes4Bits);
        } else if (loadStep == 4) {
            loadPalette();
            sideImage = DirectUtils.createImage(4, screenHeight - 40, 0xff000000);
            bottomImage = DirectUtils.createImage(screenWidth, 4, 0xff000000);
            backImage = DirectUtils.createImage(168, 168, 0xff000000);
            backBuffer = DirectUtils.createImage(168, 168, 0xff000000);
            graphicsBack = backImage.getGraphics();
            graphicsBuffer = backBuffer.getGraphics();
            directBack = DirectUtils.getDirectGraphics(graphicsBack);
            directBuffer = DirectUtils.getDirectGraphics(graphicsBuffer);
        } else if (loadStep == 3) {
            loadSuper();
            digitSprites = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short) 11, (short) 10, palettes3Bits, flagOff, (byte) 9, sizes3Bits);
        } else if (loadStep == 2) {
            stageBackSprites = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short) 21, (short) 0, palettes3Bits, alphas3Bits, (byte) 5, sizes3Bits);
            loadCosSen();
            loadLines();
        } else if (loadStep == 1) {
            cursorSprites = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short) 16, (short) 21, palettes3Bits, flagOn, (byte) 9, sizes3Bits);
            enemySprites = new SpriteSheet(null, "/dakar/resources/Imag4bits.bin", (short) 35, (short) 0, palettes4Bits, flagOff, (byte) 6, sizes4Bits);
        }
        loadStep--;
    }

    /**
     * Reads 4096 big-endian shorts. An IOException is swallowed, leaving the rest of blockData as
     * it was.
     */
    private void loadBlocks() {
        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");

            owner = null;
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 4096; i++) {
                blockData[i] = dis.readShort();
            }
            is.close();
            is = null;
            dis.close();
            dis = null;

        } catch (IOException e) {
        }
    }

    /**
     * Reads 174 bytes, adds 6 to each, and passes them to both tile sheets cut from CARACTER.BIN:
     * tileSprites for tile numbers below 64, and tileSprites2 for the rest. An IOException during
     * the reads skips creating the sheets.
     */
    private void loadPalette() {

        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
            byte[] paletteOffsets = new byte[174];
            short[] size = {12, 12};
            for (int i = 0; i < paletteOffsets.length; i++) {
                paletteOffsets[i] = (byte) (is.read() + 6);
            }

            tileSprites = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short) 64, (short) 0, paletteOffsets, flagOff, (byte) 6, size);
            tileSprites2 = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short) 110, (short) 64, paletteOffsets, flagOff, (byte) 18, size);
            paletteOffsets = null;
            size = null;
            owner = null;
            is.close();
            is = null;

        } catch (IOException e) {
        }
    }

    /**
     * Reads stage index's 200-byte table of 40 rows by 5 super-blocks, after skipping 200 bytes
     * per earlier stage.
     */
    private void loadStages(byte index) {
        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
            is.skip(40 * 5 * index);
            is.read(stageData);
            is.close();
            is = null;
            owner = null;

        } catch (IOException e) {
        }
    }

    private void loadStageVariant(byte index) {
        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
            // A new variant is drawn for player 0, or for player 1 once player 0 is out and
            // forceVariant is set. Otherwise player 1 reuses player 0's variant, so both race the
            // same layout.
            if (currentPlayer == 0 || playerFinished[0] == 1 && forceVariant == 1) {
                trackVariant = (byte) randomUpTo(2);
                lastTrackVariant = trackVariant;
            } else {
                trackVariant = lastTrackVariant;
            }
            // Three 200-byte variants per stage. Example: stage 2, variant 1 starts at 200*3*2 +
            // 200 = 1400.
            is.skip(40 * 5 * 3 * index + 40 * 5 * trackVariant);
            is.read(stageDataVariant);
            is.close();
            is = null;
            owner = null;

        } catch (IOException e) {
        }
    }

    /**
     * Reads the whole 2048-byte super-block table in one call.
     */
    private void loadSuper() {
        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
            is.read(superData);
            is.close();
            is = null;
            owner = null;

        } catch (IOException e) {
        }
    }

    /**
     * Reads 64 big-endian ints into cosSenTable.
     */
    private void loadCosSen() {
        try {
            Object owner = new Object();
            InputStream is = owner.getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 64; i++) {
                cosSenTable[i] = dis.readInt();
            }

            is.close();
            is = null;
            owner = null;
            dis.close();
            dis = null;

        } catch (IOException e) {
        }
    }

    /**
     * Reads both stage tables; the variant read also sets trackVariant, which startStage needs
     * next.
     */
    private void loadStage(byte index) {
        loadStages(index);
        loadStageVariant(index);
        System.gc();
    }

    /**
     * Reads 2559 shorts from one resource and 64 from a second, into lineData and lineOffsetData.
     * Closing a DataInputStream also closes the stream it wraps.
     */
    private void loadLines() {
        try {
            Object obj = new Object();
            InputStream inputstream = obj.getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            for (int i = 0; i < 2559; i++) {
                lineData[i] = datainputstream.readShort();
            }

            datainputstream.close();
            inputstream = obj.getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
            datainputstream = new DataInputStream(inputstream);
            for (int j = 0; j < 64; j++) {
                lineOffsetData[j] = datainputstream.readShort();
            }

            inputstream.close();
            inputstream = null;
            obj = null;
            datainputstream.close();
            datainputstream = null;

        } catch (IOException e) {
        }
    }

    /**
     * Unpacks frame 0 of sheet one screen-wide row at a time, reading row i from offset i *
     * screenWidth, and draws each as a 1-pixel line from y 0 down to h - 1; only one row buffer is
     * held at once.
     */
    private void drawPanel(SpriteSheet sheet, short h) {

        short[] row = new short[screenWidth];
        for (int i = 0; i < h; i++) {
            sheet.decodeRow(sheet.packedFrames[0], row, sheet.paletteIndexes[0], screenWidth, i * screenWidth, 0);
            directGraphics.drawPixels(row, false, 0, screenWidth, 0, i, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        row = null;        
        System.gc();
    }

    /**
     * Stage intro: the stage title is drawn twice, one pixel apart in two colours, and the player
     * label takes that player's colour.
     */
    private void drawLevelSelect(Graphics graphics) {
        drawPanelBg((short) 51);
        graphics.setColor(0);
        graphics.fillRect(0, 51, screenWidth, sizeMedium[1]);
        graphics.setFont(largeFont);
        graphics.setColor(0xff643f55);
        graphics.drawString(labels[11] + Integer.toString(stageIndex + 1), 89, 80, 17);
        graphics.setColor(0xffedb311);
        graphics.drawString(labels[11] + Integer.toString(stageIndex + 1), 88, 79, 17);
        graphics.setFont(smallFont);
        graphics.drawString(labels[7], 88, 188, 17);
        graphics.setColor(0xff6da39f);
        graphics.drawString(routeNames[stageIndex], 88, 102, 17);
        graphics.setColor(currentPlayer == 0 ? 0xffee3624 : 0xff0088ce);
        graphics.drawString(labels[currentPlayer], 88, 123, 17);
        graphics.drawString(labels[14], 88, 137, 17);
        drawSubMenu(graphics);
    }

    /**
     * Lists the sorted stage entries, the reference entry among them. A single player who matched
     * or beat the stored record for this stage sees label 3 blinking in place of the first row,
     * and the record is stored and saved while frameCounter is still 0. Later rows show the gap to
     * the first in 1000-unit steps: 70196 and 72500 give +2'.
     */
    private void drawStageScores(Graphics graphics) {
        drawPanelBg((short) 51);
        graphics.setColor(0xff330000);
        graphics.fillRect(0, 51, screenWidth, sizeMedium[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xff6da39f);
        graphics.drawString(labels[11] + Integer.toString(stageIndex + 1) + labels[12], 89, 76, 17);

        for (int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(colorsPrimary[sortedTimes[i + 3]]);
            if (i == 0 && playerCount == 1 && sortedTimes[3] != 2 && sortedTimes[0] <= MainClass.hiScores[stageIndex] && playerFinished[sortedTimes[i + 3]] == 0 && frameCounter % 8 < 4) {
                graphics.drawString(labels[3], 14, 106, 20);
                if (frameCounter == 0) {
                    MainClass.hiScores[stageIndex] = sortedTimes[0];
                    MainClass.instance.saveScores((byte) 0);
                }
            } else {
                graphics.drawString(labels[sortedTimes[i + 3]], 14, 106 + i * 14, 20);
                if (playerFinished[sortedTimes[i + 3]] == 1) {
                    graphics.drawString(labels[5], 72, 106 + i * 14, 20);
                } else {
                    drawTime((short) 104, (short) (106 + i * 14), sortedTimes[i], graphics);
                }
            }
            if (i > 0 && playerFinished[sortedTimes[i + 3]] == 0) {
                graphics.drawString("+" + Integer.toString(sortedTimes[i] / 1000 - sortedTimes[0] / 1000) + "'", 142, 106 + i * 14, 20);
            }
        }

        graphics.setColor(0xff6da39f);
        graphics.drawString(labels[7], 88, 188, 17);
        drawSubMenu(graphics);
    }

    /**
     * Same layout for the totals, against the overall record hiScores[4], which is only set after
     * the last stage (stageIndex 3).
     */
    private void drawBestScores(Graphics graphics) {
        drawPanelBg((short) 51);
        graphics.setColor(0xff003300);
        graphics.fillRect(0, 51, screenWidth, sizeMedium[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xffedb311);
        graphics.drawString((stageIndex == 3 ? labels[8] : labels[9]) + labels[10], 89, 76, 17);
        for (int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(colorsSecondary[sortedTimes[i + 3]]);
            if (i == 0 && playerCount == 1 && sortedTimes[3] != 2 && sortedTimes[0] <= MainClass.hiScores[4] && frameCounter % 8 < 4 && stageIndex == 3) {
                graphics.drawString(labels[4], 14, 106, 20);
                if (frameCounter == 0) {
                    MainClass.hiScores[4] = sortedTimes[0];
                    MainClass.instance.saveScores((byte) 0);
                }
            } else {
                graphics.drawString(labels[sortedTimes[i + 3]], 14, 106 + i * 14, 20);
                if (playerFinished[sortedTimes[i + 3]] == 1) {
                    graphics.drawString(labels[5], 72, 106 + i * 14, 20);
                } else {
                    drawTime((short) 104, (short) (106 + i * 14), sortedTimes[i], graphics);
                }
            }
            if (i > 0 && playerFinished[sortedTimes[i + 3]] == 0) {
                graphics.drawString("+" + Integer.toString(sortedTimes[i] / 1000 - sortedTimes[0] / 1000) + "'", 142, 106 + i * 14, 20);
            }
        }

        graphics.setColor(0xffedb311);
        graphics.drawString(labels[7], 88, 188, 17);
        drawSubMenu(graphics);
    }

    /**
     * End screen: starts the score sound on frame 1, blinks label 6 three frames on and three off,
     * and lists only the players still in, 16 pixels apart.
     */
    private void drawMenu(Graphics graphics) {
        if (frameCounter == 1) {
            playSound(scoreSound);
        }
        drawPanelBg((short) 51);
        graphics.setColor(0);
        graphics.fillRect(0, 51, screenWidth, sizeMedium[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xffedb311);
        if (frameCounter % 6 < 3) {
            graphics.drawString(labels[6], 88, 70, 17);
        }
        graphics.drawString(labels[17], 88, 94, 17);
        int i = 114;
        for (int j = 0; j < playerCount; j++) {
            graphics.setColor(colorsPrimary[j]);
            if (playerFinished[j] == 0) {
                graphics.drawString(labels[j], 88, i, 17);
                i += 16;
            }
        }

        graphics.setColor(0xffedb311);
        graphics.drawString(labels[18], 88, i + 2, 17);
        graphics.drawString(labels[7], 88, 188, 17);
        drawSubMenu(graphics);
    }

    /**
     * Loading screen: the panel and caption are drawn on frame 0. Every frame redraws the bar,
     * which fills by a fifth of loadingBarSize[0] per finished step.
     */
    private void drawHud(Graphics graphics) {
        if (frameCounter == 0) {
            drawPanelBg(sizeMedium[1]);
            graphics.setColor(0xff555555);
            graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
            graphics.setColor(0);
            graphics.fillRect(0, 188, screenWidth, 1);
            fontSprites.paletteIndexes[0] = 3;
            drawText(messages[2], 4, 190, 4);
        }
        graphics.setColor(0);
        graphics.fillRect(textWidth(messages[2]) + 8, 194, loadingBarSize[0] + 2, loadingBarSize[1] + 2);
        graphics.setColor(0xffff0000);
        graphics.fillRect(textWidth(messages[2]) + 9, 195, (loadingBarSize[0] / 5) * (5 - loadStep), loadingBarSize[1]);
    }

    /**
     * Title animation: a 7 by 6 grid of frames 2 to 5, cycling each frame with odd rows two frames
     * ahead, a line over every second row, then two images jittered by shake and hidden now and
     * then.
     */
    private void drawBackground(Graphics graphics) {
        int frameOffset = frameCounter % 4;
        int period = randomUpTo(15) + 1;
        int shake = frameCounter % period;
        // shake is 0 in the first half of each random period and 1 in the second. Example with
        // period 4: frames 0 and 1 give 0, frames 2 and 3 give 1.
        shake = (shake * 2) / period;
        int y = 0;
        for (int row = 0; row < 7; row++) {
            int frame = frameOffset + (row % 2) * 2;
            if (frame >= 4) {
                frame = 0;
            }
            int x = 0;
            for (int col = 0; col < 6; col++) {
                graphics.drawImage(backgroundSprites.frameImages[2 + frame], x, y, 0);
                frame++;
                if (frame >= 4) {
                    frame = 0;
                }
                x += backgroundSprites.frameSizes[4];
            }
            
            y += backgroundSprites.frameSizes[5];
        }              
        graphics.setColor(153, 170, 0);
        for (int line = 0; line < screenHeight / 2; line++) {
            graphics.fillRect(0, line * 2, screenWidth, 1);
        }
        // Skips the image on frames divisible by a random 30 to 34, so it flickers.
        if (frameCounter % (30 + randomUpTo(5)) != 0) {
            directGraphics.drawImage(backgroundSprites.frameImages[0], 0 + randomUpTo(4) * shake, 88 + randomUpTo(3) * shake, 0, 0);
        }
        if (frameCounter % (20 + randomUpTo(6)) != 0) {
            directGraphics.drawImage(backgroundSprites.frameImages[1], 70 + randomUpTo(2) * shake, 138 + randomUpTo(1) * shake, 0, 0);
        }
    }

    /**
     * Opens a list menu. It builds the scrolling strip from all entries joined and stores each
     * entry's pixel width, as a byte, for drawDialog. A selection of 127 keeps the current choice.
     */
    private void showText(byte menu, byte selection) {
        if (selection != 127) {
            selectedIndex = selection;
        }
        menuIndex = menu;
        menuState = 1;
        message = "";
        textWidth = new byte[menuItems[menuIndex].length];
        for (int i = 0; i < menuItems[menuIndex].length; i++) {
            String s = menuItems[menuIndex][i];
            // The first entry of menu 1 also shows checkOptions for the current soundOn value.
            if (menuIndex == 1 && i == 0) {
                s += checkOptions[MainClass.instance.soundOn];
            }
            message += s;
            textWidth[i] = (byte) textWidth(s);
        }

        // Three copies let drawDialog centre the strip on the middle copy, with text on both
        // sides.
        message += message + message;
    }

    /**
     * Goes to name entry; changeScene(1) keeps menuState 3 instead of showing the main list.
     */
    private void goRegister() {
        menuState = 3;
        letterIndex = 0;
        frameCounter = 0;
        changeScene((byte) 1);
    }

    /**
     * Moves from name entry to PIN entry; frameCounter 0 makes the next frame redraw the screen.
     */
    private void goCodeEntry() {
        menuState = 4;
        letterIndex = 0;
        frameCounter = 0;
    }

    /**
     * Shows page 0 of the records screen, redrawn on the next frame.
     */
    private void goHome() {
        menuState = 0;
        optionIndex = 0;
        frameCounter = 0;
    }

    /**
     * Shows help page 0, redrawn on the next frame.
     */
    private void goOptions() {
        menuState = 2;
        frameCounter = 0;
        optionIndex = 0;
    }

    /**
     * menuState picks the screen: 0 records, 1 list menu, 2 help pages, 3 name entry, 4 PIN entry,
     * 5 score submit.
     */
    private void drawMessage(Graphics graphics) {
        if (menuState == 1) {
            drawDialog(graphics);
        } else if (menuState == 0) {
            drawScoreScreen(graphics);
        } else if (menuState == 2) {
            drawOptions(graphics);
        } else if (menuState == 3) {
            drawCodeEntry(graphics, codeChars);
        } else if (menuState == 4) {
            drawCodeEntry(graphics, pinChars);
        } else if (menuState == 5) {
            drawRegister(graphics);
        }
    }

    /**
     * Frame 1 draws the panel. Later frames redraw the scrolling strip on the bottom bar and the
     * two soft-key boxes, each lit orange while handleKey runs with that key in keyCode.
     */
    private void drawDialog(Graphics graphics) {
        if (frameCounter == 1) {
            drawPanelBg(sizeMedium[1]);
        } else if (frameCounter >= 1) {
            // The strip is not redrawn while a key is being handled. menuTextX starts at the
            // centre, skips the first copy and the entries before the selection, then centres the
            // selected entry.
            if (keyCode == 0) {
                menuTextX = (short) (screenWidth / 2);
                for (int i = 0; i < menuItems[menuIndex].length; i++) {
                    menuTextX -= textWidth[i];
                }

                for (int i = 0; i < selectedIndex; i++) {
                    menuTextX -= textWidth[i];
                }

                menuTextX -= (textWidth[selectedIndex] / 2 - textWidth(">") / 2);
                graphics.setColor(0xff555555);
                graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
                fontSprites.paletteIndexes[0] = 4;
                drawText(message, menuTextX, 191, 4);
                fontSprites.paletteIndexes[0] = 3;
                String s = "<" + menuItems[menuIndex][selectedIndex];
                if (menuIndex == 1 && selectedIndex == 0) {
                    s += checkOptions[MainClass.instance.soundOn];
                }
                // The selected entry is drawn again in palette 3 with a leading "<", centred over
                // the strip.
                drawText(s, screenWidth / 2 - (textWidth[selectedIndex] / 2 + textWidth(">") / 2) - 1, 191, 4);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 188, screenWidth, 1);
            graphics.fillRect(0, 188, 20, screenHeight - 188);
            if (keyCode == -6 || keyCode == -5) {
                graphics.setColor(0xffff7f00);
                graphics.fillRect(1, 189, 18, (screenHeight - 188) - 2);
            }
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 20, 188, 20, screenHeight - 188);
            if (keyCode == -7 || keyCode == -5) {
                graphics.setColor(0xffff7f00);
                graphics.fillRect(screenWidth - 19, 189, 18, (screenHeight - 188) - 2);
            }
            drawText(messages[10], 3, 191, 4);
            drawText(messages[10], screenWidth - 17, 191, 4);
        }
    }

    /**
     * Frame 1 draws the frame, caption and arrows. Later frames redraw the five character cells,
     * 19 pixels apart, lighting the one at letterIndex. In PIN entry, registerStatus 2 or 3 adds
     * the in-progress or failure box.
     */
    private void drawCodeEntry(Graphics graphics, char chars[]) {
        int top = 55;
        int left = 40;
        if (frameCounter == 1) {
            int titleId = menuState == 3 ? 12 : 29;
            drawFrame(graphics, (byte) titleId, (byte) 7, (byte) 10);
            drawText(messages[titleId + 1], screenWidth / 2, top + 20, 1);
            graphics.setColor(0xffff7f00);
            graphics.fillRect(left, top + 55, 96, 20);
            drawText("<", left - 8, top + 56, 1);
            drawText(">", left + 96 + 7, top + 56, 1);
            drawText("^", screenWidth / 2, top + 38, 1);
            drawText("_", screenWidth / 2, top + 76, 1);
        } else if (frameCounter >= 1) {
            for (int n = 0; n < 5; n++) {
                int color = 0xff555555;
                if (n == letterIndex) {
                    color = 0xffff7f00;
                }
                graphics.setColor(color);
                graphics.fillRect(left + 1 + n * 19, top + 56, 18, 18);
                drawText(new String(chars, n, 1), left + 6 + n * 19, top + 58, 4);
            }
        }
        if (menuState == 4) {
            if (registerStatus == 2) {
                drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
                drawText(messages[18], screenWidth / 2, 140, 1);
            } else if (registerStatus == 3) {
                drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
                drawText(messages[19], screenWidth / 2, 140, 1);
            }
        }
    }

    /**
     * Runs only with registerStatus 0 or 2. A confirm key, or status 2 left by a fresh
     * registration, sends lastScore through network. Success stores it as bestScore and shows
     * status 5; failure shows status 6; each is held on screen by busyWait before the menu
     * returns. A "User Not Registered" failure goes to name entry instead. Key -6 returns without
     * sending.
     */
    private void submitScore(int key) {
        // Cleared first, so updateScreen triggers the send only once per registration.
        registered = 0;
        if (registerStatus != 0 && registerStatus != 2) {
            return;
        }
        if (key == -7 || key == -5 || registerStatus == 2) {
            try {
                registerStatus = 1;
                this.repaint();
                this.serviceRepaints();
                Hashtable hashtable = new Hashtable();
                hashtable.put("U_score", "N:" + Integer.toString(lastScore));
                hashtable.put("U_command", "SCOREH");
                hashtable.put("A", network.getAppProperty("ARL"));
                hashtable.put("U_G_CREATEPLAYER", "true");
                network.sendRecv(hashtable);
                MainClass.bestScore = lastScore;
                MainClass.instance.saveScores((byte) 0);
                registerStatus = 5;
                this.repaint();
                this.serviceRepaints();
                busyWait(600000);
            } catch (Exception exception) {
                if ("User Not Registered".equals(exception.getMessage())) {
                    goRegister();
                    return;
                }
                registerStatus = 6;
                this.repaint();
                this.serviceRepaints();
                busyWait(600000);
            }
            menuState = 1;
            changeScene((byte) 1);
        } else if (key == -6) {
            menuState = 1;
            changeScene((byte) 1);
        }
    }

    /**
     * Spins i times to keep a status message on screen; the j-- and j++ cancel out, so the loop
     * simply counts while blocking the frame thread.
     */
    private void busyWait(int i) {
        for (int j = 0; j < i; j++) {
            j--;
            j++;
        }
    }

    /**
     * Player 0's score. With stageIndex 4 it is the total time against entry 4 of gameScoreTable;
     * otherwise it is the sum over completed stages 0 to stageIndex - 1, so 0 at stageIndex 0.
     */
    private int computeScore() {
        if (stageIndex == 4) {
            return timeLeft(totalTimes[0], (byte) 4);
        }
        int i = 0;
        for (int j = 0; j < stageIndex; j++) {
            i += timeLeft(stageTimes[0][j], (byte) j);
        }

        return i;
    }

    /**
     * A confirm or soft key moves from name entry to PIN entry, then registers. Keys -3 and -4
     * move the cursor round the five cells, and -1 and -2 step the character.
     */
    private void codeKey(int key) {
        if (key == -7 || key == -5 || key == -6) {
            if (menuState == 3) {
                userName = new String(codeChars);
                goCodeEntry();
            } else {
                password = new String(pinChars);
                try {
                    registerStatus = 2;
                    this.repaint();
                    this.serviceRepaints();
                    busyWait(600000);
                    // Status 2 stays set, so after the switch to menuState 5, updateScreen sends
                    // the score straight away.
                    Authentication.registerUser(network, userName, password);
                    menuState = 5;
                    changeScene((byte) 1);
                    registered = 1;
                } catch (Exception exception) {
                    registerStatus = 3;
                    this.repaint();
                    this.serviceRepaints();
                    busyWait(600000);
                    menuState = 1;
                    changeScene((byte) 1);
                }
            }
        } else if (key == -3) {
            letterIndex--;
            if (letterIndex < 0) {
                letterIndex = 4;
            }
        } else if (key == -4) {
            letterIndex++;
            if (letterIndex > 4) {
                letterIndex = 0;
            }
        } else if (key == -1) {
            if (menuState == 3) {
                // Characters cycle A..Z then 0..9: stepping down from A passes '@' and lands on 9,
                // and from 0 passes '/' and lands on Z.
                codeChars[letterIndex]--;
                if (codeChars[letterIndex] == '@') {
                    codeChars[letterIndex] = '9';
                } else if (codeChars[letterIndex] == '/') {
                    codeChars[letterIndex] = 'Z';
                }
            } else {
                pinChars[letterIndex]--;
                if (pinChars[letterIndex] == '@') {
                    pinChars[letterIndex] = '9';
                } else if (pinChars[letterIndex] == '/') {
                    pinChars[letterIndex] = 'Z';
                }
            }
        } else if (key == -2) {
            if (menuState == 3) {
                // Stepping up from Z passes '[' and lands on 0, and from 9 passes ':' and lands on
                // A.
                codeChars[letterIndex]++;
                if (codeChars[letterIndex] == '[') {
                    codeChars[letterIndex] = '0';
                } else if (codeChars[letterIndex] == ':') {
                    codeChars[letterIndex] = 'A';
                }
            } else {
                pinChars[letterIndex]++;
                if (pinChars[letterIndex] == '[') {
                    pinChars[letterIndex] = '0';
                } else if (pinChars[letterIndex] == ':') {
                    pinChars[letterIndex] = 'A';
                }
            }
        }
    }

    /**
     * Frame 1 draws the score and prompts. Every frame adds the status box for registerStatus 1 to
     * 6; status 0 shows none.
     */
    private void drawRegister(Graphics graphics) {
        if (frameCounter == 1) {
            drawFrame(graphics, (byte) 14, (byte) 15, (byte) 16);
            drawText(messages[21], screenWidth / 2, 148, 1);
            drawText(messages[22], screenWidth / 2, 162, 1);
            drawText(messages[24], screenWidth / 2, 60, 1);
            drawText(Integer.toString(lastScore), screenWidth / 2, 80, 1);
        }
        if (registerStatus == 1) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[17], screenWidth / 2, 140, 1);
        } else if (registerStatus == 2) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[18], screenWidth / 2, 140, 1);
        } else if (registerStatus == 3) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[19], screenWidth / 2, 140, 1);
        } else if (registerStatus == 4) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[20], screenWidth / 2, 140, 1);
        } else if (registerStatus == 5) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[23], screenWidth / 2, 140, 1);
        } else if (registerStatus == 6) {
            drawFrame(graphics, (byte) 14, (byte) 7, (byte) 7);
            drawText(messages[28], screenWidth / 2, 140, 1);
        }
    }

    /**
     * Two pages. Page 0 lists the four stage records in drawTime's format. Page 1 shows the
     * overall record and, when bestScore exceeds timeLeft of scoreThresholds[0] on stage 0, the
     * best submitted score. The arrows show which way another page lies.
     */
    private void drawScoreScreen(Graphics graphics) {
        if (frameCounter == 1) {
            drawFrame(graphics, (byte) 5, (byte) 4, (byte) 3);
            if (optionIndex == 0) {
                for (int i = 0; i < 4; i++) {
                    String s = MainClass.hiScores[i] % 60000 < 10000 ? "0" : "";
                    drawText(labels[11] + Integer.toString(i + 1) + "  " + Integer.toString(MainClass.hiScores[i] / 60000) + "h" + s + Integer.toString(MainClass.hiScores[i] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[i] % 1000 / 100) + "''", 40, 65 + 25 * i, 4);
                }
            } else {
                drawText(labels[15], 88, 54, 1);
                String s1 = MainClass.hiScores[4] % 60000 < 10000 ? "0" : "";
                drawText(Integer.toString(MainClass.hiScores[4] / 60000) + "h" + s1 + Integer.toString(MainClass.hiScores[4] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[4] % 1000 / 100) + "''", 88, 74, 1);
                if (MainClass.bestScore > timeLeft(scoreThresholds[0], (byte) 0)) {
                    drawText(messages[25], 88, 104, 1);
                    drawText(messages[26], 88, 124, 1);
                    drawText(Integer.toString(MainClass.bestScore) + messages[27], 88, 144, 1);
                }
            }
        }
        if (optionIndex > 0) {
            drawText("^", screenWidth / 2, 188, 1);
        }
        if (optionIndex < 1) {
            drawText("_", screenWidth / 2, 193, 1);
        }
    }

    /**
     * Pages 0 and 1 are text only. Pages 2 to 8 show pickup frame optionIndex + 2 from
     * enemySprites above the text.
     */
    private void drawOptions(Graphics graphics) {
        int i = 56;
        if (frameCounter == 1) {
            drawFrame(graphics, (byte) 6, (byte) 7, (byte) 3);
            if (optionIndex < 2) {
                drawText(helpTexts[optionIndex][0], screenWidth / 2, i, 1);
                for (int j = 0; j < helpTexts[optionIndex].length - 1; j++) {
                    drawText(helpTexts[optionIndex][j + 1], 40, i + 15 * (j + 1), 4);
                }
            } else if (optionIndex < 9) {
                graphics.drawImage(enemySprites.frameImages[(optionIndex - 2) + 4], screenWidth / 2 - sizes4Bits[8] / 2, i + 2, 0);
                drawText(helpTexts[optionIndex][0], screenWidth / 2, (i + 10) + sizes4Bits[9], 1);
                for (int k = 0; k < helpTexts[optionIndex].length - 1; k++) {
                    drawText(helpTexts[optionIndex][k + 1], 40, (i + 10 + sizes4Bits[9]) + 15 * (k + 1), 4);
                }
            }
        }
        if (optionIndex > 0) {
            drawText("^", screenWidth / 2, 188, 1);
        }
        if (optionIndex < helpTexts.length - 1) {
            drawText("_", screenWidth / 2, 193, 1);
        }
    }

    /**
     * Common dialog: the panel, a translucent box (inset 4 pixels on the entry and submit screens,
     * 30 otherwise), an orange title bar, and the bottom bar with messages leftId and rightId
     * aligned left and right.
     */
    private void drawFrame(Graphics graphics, byte titleId, byte leftId, byte rightId) {
        drawPanelBg(sizeMedium[1]);
        int ys[] = {
            30, 30, screenHeight - 30, screenHeight - 30
        };
        if (menuState == 5 || menuState == 3 || menuState == 4) {
            int xs[] = {
                4, screenWidth - 4 + 1, screenWidth - 4 + 1, 4
            };
            directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0xcf555555);
        } else {
            int xs[] = {
                30, screenWidth - 30 + 1, screenWidth - 30 + 1, 30
            };
            directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0xcf555555);
        }
        fontSprites.paletteIndexes[0] = 3;
        graphics.setColor(0xffff7f00);
        graphics.fillRect(30, 30, screenWidth - 60, 17);
        drawText(messages[titleId], screenWidth / 2, 32, 1);
        graphics.setColor(0xff555555);
        graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
        graphics.setColor(0);
        graphics.fillRect(0, 188, screenWidth, 1);
        drawText(messages[leftId], 2, 191, 4);
        drawText(messages[rightId], screenWidth - 2, 191, 8);
    }

    /**
     * Acts on the chosen list entry. In the main list: 0 records, 1 help, 2 new game, 3 menu 1, 4
     * quit. In the player list: entries 0 and 1 start the stage intro with one or two players, and
     * entry 2 goes back. In menu 1: entry 0 toggles sound, and the others save and go back.
     */
    private void selectOption() {
        if (menuIndex == 0) {
            if (selectedIndex == 0) {
                goHome();
            } else if (selectedIndex == 1) {
                goOptions();
            } else if (selectedIndex == 2) {
                // resetState runs before the player-count list opens, so going back leaves a
                // cleared game.
                resetState();
                showText((byte) 2, menuDefaults[2]);
            } else if (selectedIndex == 3) {
                showText((byte) 1, menuDefaults[1]);
            } else if (selectedIndex == 4) {
                MainClass.quit();
            }
        } else if (menuIndex == 2) {
            if (selectedIndex == 0) {
                playerCount = 1;
                // From scene 1, 127 leads to the stage intro.
                changeScene((byte) 127);
            } else if (selectedIndex == 1) {
                playerCount = 2;
                changeScene((byte) 127);
            } else if (selectedIndex == 2) {
                showText((byte) 0, menuDefaults[0]);
            }
        } else if (menuIndex == 1) {
            if (selectedIndex == 0) {
                // ~soundOn & 1 turns 0 into 1 and 1 into 0.
                MainClass.instance.soundOn = (byte) (~MainClass.instance.soundOn & 1);
                showText((byte) 1, (byte) 127);
            } else {
                showText((byte) 0, menuDefaults[0]);
                MainClass.instance.saveScores((byte) 0);
            }
        }
    }

    /**
     * Key -7 returns to the list. Key -6 resets the records of the page shown and saves them. Keys
     * -1 and -2 page between 0 and 1. frameCounter 0 makes the page redraw.
     */
    private void scoreKey(int k) {
        if (k == -7) {
            showText((byte) 0, menuDefaults[0]);
        } else if (k == -6) {
            if (optionIndex == 0) {
                MainClass.copyDefaultScores();
            } else {
                MainClass.resetRaidScore();
            }
            MainClass.instance.saveScores((byte) 0);
        } else if (k == -1 && optionIndex != 0) {
            optionIndex--;
        } else if (k == -2 && optionIndex < 1) {
            optionIndex++;
        }
        frameCounter = 0;
    }

    /**
     * Key -7 returns to the list, and -1 and -2 move through the help pages within range;
     * frameCounter 0 makes the page redraw.
     */
    private void menuKey(int k) {
        if (k == -7) {
            showText((byte) 0, menuDefaults[0]);
        } else if (k == -1 && optionIndex != 0) {
            optionIndex--;
        } else if (k == -2 && optionIndex < helpTexts.length - 1) {
            optionIndex++;
        }
        frameCounter = 0;
    }

    /**
     * Bitmap font starting at character 32, each advance taken from glyphWidths[c - 32].
     * Characters below 32 give a negative index. anchor 8 right-aligns, 1 centres, and any other
     * value draws from x.
     */
    private void drawText(String s, int x, int y, int anchor) {
        byte bytes[] = s.getBytes();
        int width = textWidth(s);
        if (anchor == 8) {
            x -= width;
        } else if (anchor == 1) {
            x -= width / 2;
        }
        // One glyph buffer, sized to the sheet's frame, is reused for every character of the call.
        short glyph[] = new short[fontSprites.frameSizes[0] * fontSprites.frameSizes[1]];
        for (int i = 0; i < s.length(); i++) {
            if (x > -10 || x < screenWidth) {
                fontSprites.decodeFrame(glyph, (byte) (bytes[i] - 32));
                directGraphics.drawPixels(glyph, true, 0, fontSprites.frameSizes[0], x, y, fontSprites.frameSizes[0], fontSprites.frameSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // The advance is the glyph's own width, not the frame width, so neighbouring frames
            // may overlap.
            x += glyphWidths[bytes[i] - 32];
        }
        glyph = null;
    }

    /**
     * Uses the same advances as drawText, so drawText's centring and right alignment match what it
     * draws.
     */
    private int textWidth(String s) {
        byte bytes[] = s.getBytes();
        int length = s.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += glyphWidths[bytes[i] - 32];
        }
        return width;
    }

    /**
     * Draws the two-row pause box only while paused, with the row at menuSelection lit; the race
     * and the between-stage screens call it.
     */
    private void drawSubMenu(Graphics graphics) {
        int i = 64;
        if (paused != 0) {
            graphics.setColor(0);
            graphics.fillRect(31, i, 112, 26);
            graphics.setColor(0xff555555);
            graphics.fillRect(32, i + 1, 110, 24);
            graphics.setColor(0xffff7f00);
            graphics.fillRect(32, i + 1 + menuSelection * 12, 110, 12);
            graphics.setFont(smallFont);
            graphics.setColor(0xffffff);
            graphics.drawString(messages[0], screenWidth / 2, i + 3, 17);
            graphics.drawString(messages[1], screenWidth / 2, i + 15, 17);
        }
    }

    private void drawPanelBg(short height) {
        drawPanel(panelSprites, height);
    }

    /**
     * Keys -6 and -7, and -5 outside an unpaused race, go to handleKey with keyCode holding the
     * key for drawDialog's highlight. Everything else is a direction or fire key; 52, 54 and 53
     * are the digit keys 4, 6 and 5.
     */
    protected void keyPressed(int key) {
        // && binds tighter than ||, so only -5 carries the scene condition.
        if (key == -6 || key == -7 || key == -5 && (sceneId != 4 || paused != 0)) {
            keyCode = (byte) key;
            handleKey(key);
            keyCode = 0;
        } else {
            if (key == -1) {
                softLeft();
            } else if (key == -2) {
                softRight();
            } else if (key == -3 || key == 52) {
                keyUp(52);
            } else if (key == -4 || key == 54) {
                keyDown(54);
            } else if (key == 53 || key == -5) {
                keyFire(53);
            }
            // Outside the menu, loading and race scenes, any such key advances the scene on the
            // next frame; this skips the title and starts a stage from its intro.
            if (paused == 0 && sceneId != 1 && sceneId != 2 && sceneId != 4) {
                pendingScene = 127;
            }
        }
    }

    /**
     * Any release clears keyHeld, so the last direction or fire key counts as held until then.
     */
    protected void keyReleased(int key) {
        keyHeld = 0;
    }

    /**
     * In the menu scene it repaints first, so the pressed key's box shows lit, then dispatches on
     * menuState. Scenes 3, 9 and 10 advance. Elsewhere, except on the title, it toggles pause, and
     * leaving the pause with row 1 chosen returns to the menu.
     */
    protected void handleKey(int key) {
        if (sceneId == 1) {
            repaint();
            serviceRepaints();
            if (menuState == 1) {
                selectOption();
            } else if (menuState == 0) {
                scoreKey(key);
            } else if (menuState == 3 || menuState == 4) {
                codeKey(key);
            } else if (menuState == 5) {
                submitScore(key);
            } else {
                menuKey(key);
            }
        } else if (sceneId == 3 || sceneId == 9 || sceneId == 10) {
            pendingScene = 127;
        } else if(paused == 0 && sceneId != 7) {
            paused = -1;
            menuSelection = 0;
        } else if (paused!= 0) {
            paused = 0;
            if (menuSelection != 0) {
                pendingScene = 1;
            }
        }
    }

    /**
     * In the menu scene it pages back or steps a character down; while paused it selects row 0.
     */
    protected void softLeft() {
        if (sceneId == 1) {
            if (menuState == 2) {
                menuKey(-1);
            } else if (menuState == 0) {
                scoreKey(-1);
            } else if (menuState == 3 || menuState == 4) {
                codeKey(-1);
            }
        } else if (paused != 0 && menuSelection != 0) {
            menuSelection = 0;
        }
    }

    /**
     * In the menu scene it pages forward or steps a character up; while paused it selects row 1.
     */
    protected void softRight() {
        if (sceneId == 1) {
            if (menuState == 2) {
                menuKey(-2);
            } else if (menuState == 0) {
                scoreKey(-2);
            } else if (menuState == 3 || menuState == 4) {
                codeKey(-2);
            }
        } else if (paused != 0 && menuSelection != 1) {
            menuSelection = 1;
        }
    }

    /**
     * Moves the list choice back, wrapping to the last entry, and reaching the default entry
     * rebuilds the list with showText. In name or PIN entry it moves the cursor left, and in the
     * race it records the key.
     */
    protected void keyUp(int key) {
        if (sceneId == 1) {
            if (menuState == 3 || menuState == 4) {
                codeKey(-3);
                return;
            }
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (menuItems[menuIndex].length - 1);
            }
            menuTextX += textWidth[selectedIndex];
            if (menuDefaults[menuIndex] == selectedIndex) {
                showText(menuIndex, menuDefaults[menuIndex]);
            }
        } else if (sceneId == 4) {
            keyHeld = (byte) key;
        }
    }

    protected void keyFire(int key) {
        if (sceneId == 4) {
            keyHeld = (byte) key;
        }
    }

    /**
     * Moves the list choice forward, wrapping to 0, and reaching the default entry rebuilds the
     * list with showText. In name or PIN entry it moves the cursor right, and in the race it
     * records the key.
     */
    protected void keyDown(int key) {
        if (sceneId == 1) {
            if (menuState == 3 || menuState == 4) {
                codeKey(-4);
                return;
            }
            menuTextX -= textWidth[selectedIndex];
            selectedIndex++;
            if (selectedIndex > menuItems[menuIndex].length - 1) {
                selectedIndex = 0;
            }
            if (menuDefaults[menuIndex] == selectedIndex) {
                showText(menuIndex, menuDefaults[menuIndex]);
            }
        } else if (sceneId == 4) {
            keyHeld = (byte) key;
        }
    }

    /**
     * The first Graphics seen gives the static DirectGraphics that all drawing helpers use
     * afterwards. It is synchronised with run.
     */
    protected synchronized void paint(Graphics graphics) {
        if (DakarCanvas.directGraphics == null) {
            DakarCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        renderScreen(graphics);
    }

    /**
     * Pauses, with row 0 chosen, when the canvas is hidden, except on the title, loading and menu
     * screens.
     */
    protected void hideNotify() {
        if (sceneId != 7 && sceneId != 2 && sceneId != 1) {
            paused = -1;
            menuSelection = 0;
        }
    }
}
