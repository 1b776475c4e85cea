/*
 * Simulates and draws one car on a tiled stage that wraps horizontally every 3840 pixels. Once per
 * frame update() samples the ground under the car, runs any skid, spin or bounce, applies
 * steering, acceleration and braking to a scalar speed that updatePosVel turns into a 16.16
 * velocity, moves the car, then executes the track line commands it has crossed, which steer it
 * round curves, set respawn points, spawn pickups and end the race. Three gauges fill while
 * driving and shift speedCap between four levels. drawCar, drawSparks and drawEffects render what
 * update left, and placeAt must run before the first update.
 */
package dakar;

import javax.microedition.lcdui.Graphics;

public class Player implements GameConstants {

    // Current read position in the track line data
    public static short trackIndex;
    /**
     * Direction 0..31 of the body sprite. While a turn is active it leads heading by steerLean
     * steps, and during a skid or spin it holds a pose taken from skidPoses or spinPoses instead.
     */
    public byte carDirection;
    /**
     * Direction used for the drawing offsets and the shadow. drawCar resets it from carDirection
     * on every draw and replaces it with a spinSector-based value while sliding, and checkSparks
     * reads the value left by the last draw.
     */
    public byte drawDirection;
    // Position in 16.16 fixed point
    public int posX;
    public int posY;
    /**
     * Set outside this class; every draw call adds 4 and 40 pixels to it plus the scaled
     * carOffsets of the current direction.
     */
    public short screenX;
    public short screenY;
    // Heading in tenths of a direction step (0..319)
    public short headingAngle;
    /**
     * Copy of headingAngle taken by placeAt and again at each respawn.
     */
    public short startHeadingAngle;
    public boolean finished;
    /**
     * Scalar speed. updatePosVel derives velX and velY from it, and deriveSpeed rebuilds it from
     * them at the start of every frame, so the two forms must be kept in step.
     */
    public short speed;
    public boolean sliding;
    /**
     * 0 when not sliding, 1 for a spin that ends in a respawn, and 2 for a three-frame skid that
     * simply ends.
     */
    public byte slideType;
    /**
     * 0 when idle, 1 while a turn moves heading, and 2 while carDirection eases back to heading
     * after the key is released.
     */
    public byte steerState;
    public boolean bouncing;
    public boolean bounceLanding;
    public boolean bounceHold;
    /**
     * Set by checkDriftStart to 1 or 2 from the mix of bump cells, used only to choose the bounce
     * tier, and then cleared again.
     */
    public short bumpType;
    public byte speedLevel;
    /**
     * A higher speedLevel picks a lower cap, running from 22528 at level 0 down to 15018 at level
     * 3.
     */
    public static final short[] speedCaps = {22528, 18773, 16896, 15018};
    /**
     * Counts frames spent on surface 2, up to 40. terrainLockTimer blocks the count while it is
     * non-zero, and a terrain pickup empties the gauge.
     */
    public int terrainGauge;
    public short terrainLockTimer;
    /**
     * Accumulates accelLevel each frame up to 650 unless driveLockTimer is running.
     */
    public int driveGauge;
    public short driveLockTimer;
    /**
     * Grows with each skid or spin started in startTurn and is clamped at 250 by updateTimers.
     * slideLockTimer blocks the growth while it runs.
     */
    public int slideGauge;
    public short slideLockTimer;
    /**
     * Badge flags for drawEffects. A gauge state is 1 when the gauge fills and 2 when a pickup
     * empties a full gauge. A lock state is 1 when the lock starts and 2 when its timer runs out.
     * drawEffects zeroes every flag after drawing, so each badge shows for one frame.
     */
    public byte driveGaugeState;
    public byte terrainGaugeState;
    public byte slideGaugeState;
    public byte driveLockState;
    public byte terrainLockState;
    public byte slideLockState;
    /**
     * Four shared slots of {flags, x, y}. Bit 0x8000 marks an active slot, bit 0x4000 records that
     * the kind came from the low nibble of the stage cell, and the low four bits hold the kind.
     */
    public static short[][] pickups = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Pairs of x,y offsets indexed by direction * 2. Every use scales them by 12/8 with integer
     * division, so -11 becomes -16.
     */
    public static final byte[] carOffsets = {-5, -11, -5, -11, -6, -12, -6, -12, -8, -12, -9, -12, -9, -12, -10, -11, -10, -11,
            -12, -10, -12, -7, -12, -6, -12, -4, -12, -4, -12, -3, -11, -3, -10, -3, -9, -3, -8, -3, -8, -3, -8, -3, -7,
            -3, -7, -3, -6, -2, -5, -3, -4, -3, -3, -3, -3, -4, -3, -4, -3, -6, -3, -7, -3, -10};
    /**
     * Extra x,y offset pairs for the shadow, added on top of carOffsets and scaled the same way.
     */
    public static final byte[] shadowOffsets = {1, 3, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, -1, 3, 1, 0, 0, 0, 0, -1, 0, -2, 0,
            -1, 0, -1, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, -1, 0, 0, 0, -1, 0, -1, 1, 0, 0, 0, -1, 0, -1, 1, -2, 0, -1,
            0, 0, 0, 0};
    /**
     * Acceleration gain indexed by accelStep / 3, so index 0..9, and scaled by 12/8 when used. 650
     * gives 975 per frame.
     */
    public static final short[] accelTable = {8, 12, 18, 27, 42, 73, 128, 225, 393, 650};
    /**
     * Indexed by brakeStep, which advances once per braking frame and stops at 9.
     */
    public static final short[] brakeTable = {400, 640, 820, 1200, 1500, 1800, 2200, 2636, 3000, 3400};
    /**
     * Wheel positions per direction relative to the car offset, where spawnParticles places dust
     * for the first wheel; rightWheelOffsets serves the second wheel.
     */
    public static final byte[] leftWheelOffsets = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1,
            5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14,
            4, 13, 4, 12, 3, 10, 3};
    public static final byte[] rightWheelOffsets = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9,
            2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10,
            14, 9, 14, 9, 15, 8, 14, 7};
    /**
     * Rank of each tile type. updateSurface keeps the highest-ranked of the four sampled cells,
     * and a later cell must rank strictly higher to replace an earlier one. Types 3..18 and 21
     * rank 10, so any such cell wins over plain ground.
     */
    public static final byte[] surfacePriority = {0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3, 10};
    /**
     * Per spinSector, a direction and a transform for spinDirection 1, followed by a direction and
     * a transform for spinDirection 2, used when a skid starts.
     */
    public static final short[][] skidPoses = {{19, 90, 19, 16384}, {17, 90, 17, 8282}, {19, 180, 19, 8282},
            {17, 180, 17, 8192}, {19, 270, 19, 8192}, {17, 270, 17, 8462}, {19, 0, 19, 16474}, {17, 0, 17, 16384}};
    /**
     * Two drawDirection values per spinSector, the first for spinDirection 1 and the second for 2,
     * used while a spin is drawn.
     */
    public static final byte[] spinFrames = {8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};
    /**
     * Row spinSector * 2 + (spinDirection - 1) holds four direction/transform pairs that applyPose
     * cycles through as spinPoseStep goes 0..3.
     */
    public static final short[][] spinPoses = {{19, 180, 20, 180, 20, 8282, 19, 8282}, {19, 16474, 20, 16474, 20, 0, 19, 0},
            {17, 16384, 18, 16384, 18, 0, 17, 0}, {17, 180, 18, 180, 18, 8192, 17, 8192},
            {19, 270, 20, 270, 20, 8192, 19, 8192}, {19, 16384, 20, 16384, 20, 90, 19, 90},
            {17, 270, 18, 270, 18, 8462, 17, 8462}, {17, 8282, 18, 8282, 18, 90, 17, 90},
            {19, 0, 20, 0, 20, 16474, 19, 16474}, {19, 8282, 20, 8282, 20, 180, 19, 180},
            {17, 0, 18, 0, 18, 16384, 17, 16384}, {17, 8192, 18, 8192, 18, 180, 17, 180},
            {19, 90, 20, 90, 20, 16384, 19, 16384}, {19, 8192, 20, 8192, 20, 270, 19, 270},
            {17, 90, 18, 90, 18, 8282, 17, 8282}, {17, 8462, 18, 8462, 18, 270, 17, 270}};
    /**
     * Triples per speed tier: frames per spin step, total steps, and the divisor of the starting
     * speed that gives the per-frame deceleration. Tier 3 steps every frame for 20 steps and loses
     * speed / 30 per frame.
     */
    public static final byte[] spinParams = {2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30};
    /**
     * Four arcs of eight frames. speedTier starts animFrame at 0, 8, 16 or 24, so faster cars use
     * the taller arcs at the front.
     */
    public static final byte[] bounceTable = {0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2,
            3, 4, 3, 2, 1};
    /**
     * Short arc for frames 0..3 of a landing after a fast bounce.
     */
    public static final byte[] smallBounceTable = {0, 2, 3, 2};
    /**
     * Slide heading indexed by surface - 3 for edge types 3..18. computeHeadingAlign uses this
     * table when heading is below 4 or at least 21, and headingTableB otherwise; the two differ
     * only at indices 6 and 7.
     */
    public static final byte[] headingTableA = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
    public static final byte[] headingTableB = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
    /**
     * Cells sampled by updateSurface: [0] at the rounded grid point, [1] 12 pixels to its right,
     * [2] 12 pixels below, [3] below and to the right.
     */
    public static byte[] surfaceCells = new byte[4];
    /**
     * Per direction, a body frame index and a transform, so seventeen frames (0..16) serve all 32
     * directions. drawCar adds 13 to the index when reading enemySprites.
     */
    public static final short[][] bodyFrames = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 8192}, {2, 8192}, {1, 8192},
            {0, 8192}, {16, 8192}, {15, 8192}, {14, 8192}, {13, 8192}, {12, 8192}, {11, 8192}, {10, 8192}, {9, 8192},
            {8, 8192}, {7, 8192}, {6, 8192}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0},
            {14, 0}, {15, 0}, {16, 0}};
    public static final short[][] shadowFrames = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 8192}, {2, 8192}, {1, 8192},
            {0, 8192}, {1, 270}, {2, 270}, {3, 270}, {4, 270}, {3, 16654}, {2, 16654}, {1, 16654}, {0, 180}, {1, 180},
            {2, 180}, {3, 180}, {4, 16384}, {3, 16384}, {2, 16384}, {1, 16384}, {0, 16384}, {1, 90}, {2, 90}, {3, 90},
            {4, 90}, {3, 16474}, {2, 16474}, {1, 16474}};
    /**
     * Squared-distance limits, three per curveIndex, that split the distance from a curve centre
     * into rings 0..3.
     */
    public static final int[] sectorLimits = {5184, 9216, 14400, 14400, 20736, 28224, 69696, 82944, 97344};
    /**
     * Slope limits for |dy| * 256 / |dx|. Each limit reached moves the angular sector on by 2.
     */
    public static final short[] angleThresholds = {25, 78, 137, 210, 312, 479, 844, 2599, 32767};
    /**
     * Read by chooseTurnSlot at the angular sector for curveDirection 0 and at sector + 1 for
     * curveDirection 1, giving the base heading at that point of the curve.
     */
    public static final byte[] sectorTable = {16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 17, 1,
            18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25,
            9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};
    /**
     * 0 when driving freely, 1 while following a curve around curveCenterA/B, and 2 while easing
     * toward targetHeading after a straight command met during a curve.
     */
    private byte lineMode;
    /**
     * 1 when the curve came from the two-way command 3328; it switches chooseTurnSlot to the
     * faster key rate of 8.
     */
    private byte lineVariant;
    /**
     * Per-frame displacement in 16.16 fixed point, added to posX and posY at the end of update.
     */
    private int velX;
    private int velY;
    /**
     * Integer part of the velocity, captured before this frame's changes and used to launch dust
     * particles.
     */
    private short velXInt;
    private short velYInt;
    private byte heading;
    private byte targetHeading;
    /**
     * Direction the car returns to in free mode when no key is held.
     */
    private byte restHeading;
    /**
     * Tenths of a direction moved per frame by a key: 4 in free mode, otherwise the lineSteerRate
     * computed by chooseTurnSlot in the previous frame.
     */
    private byte steerRate;
    private byte lineSteerRate;
    private byte curveDirection;
    private byte curveIndex;
    /**
     * Curve centre in rotated coordinates: A is compared with y + x and B with y - x of the car.
     */
    private short curveCenterA;
    private short curveCenterB;
    private byte steerDirection;
    private byte leftSteerCount;
    private byte rightSteerCount;
    /**
     * How many directions carDirection leads heading during a turn; it only grows while that gap
     * is under 4.
     */
    private byte steerLean;
    private byte bounceHoldFrames;
    /**
     * Speed lost per frame while bouncing, set to 64 when a bounce starts.
     */
    private short bounceDecel;
    private byte bobPhase;
    /**
     * Four dust slots of {flags and frame, x, y, vx, vy}. Bit 0x8000 marks a live slot and the low
     * bits count frames.
     */
    private short[][] particles = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    private byte brakeStep;
    private byte accelStep;
    private short speedCap;
    private boolean curveBrake;
    private byte surface;
    private byte lastSlideSurface;
    private byte surfaceSearchIndex;
    private byte slideHeading;
    private boolean chainedSpin;
    private byte spinPoseStep;
    private byte spinDirection;
    private byte spinSector;
    private short skidTransform;
    private byte spinStepFrames;
    private byte spinSteps;
    private short spinDecel;
    private byte spinEndDelay;
    private byte spinFrameCounter;
    private byte spinStepCount;
    private byte respawnHeading;
    private short respawnX;
    private short respawnY;
    private short respawnTrackIndex;
    /**
     * Animation frame shared by bounces and spins; it picks the bounceTable entry and gates
     * pickups, dust and the terrain gauge at multiples of 8.
     */
    private byte animFrame;
    private byte skidFrames;
    /**
     * Per-frame amount added to driveGauge, equal to the accelStep bucket while accelerating, 1 at
     * the cap, and 0 otherwise.
     */
    private byte accelLevel;
    private short tileX;
    private short tileY;
    private short tileId;
    private boolean altLine;
    /**
     * 1 after command 1024 until the next straight or curve command; it makes any key restart a
     * turn and raises the curve key rate.
     */
    private byte lineLocked;
    private short lineLimit;
    private short lineCommand;
    /**
     * Link number carried over from the last tile change; command 3072 compares it to skip a block
     * of records.
     */
    private byte lineLink;
    private short tileColumn;
    private short tileRowOffset;
    /**
     * Eight (dx, dy) pairs for the neighbour code in the low three bits of command 2816, one tile
     * width (768) or height (384) in each direction.
     */
    private final short[] turnOffsets = {-768, 384, -768, 0, -768, -384, 0, -384, 768, -384, 768, 0, 768, 384, 0, 384};

    /**
     * Puts the car at pixel (x, y), facing direction 16 and stopped, with every gauge, lock, slide
     * and bounce cleared and the speed cap back at level 0. Only the flag word of each dust and
     * pickup slot is cleared.
     */
    public void placeAt(short x, short y) {
        setTile(x, y);
        // setTile must run first because tileId selects the first line record of the tile under
        // the car.
        trackIndex = DakarCanvas.lineOffsetData[tileId];
        lineLink = 16;
        // Shifting by 16 converts the pixel coordinates into 16.16 fixed point.
        posX = x << 16;
        posY = y << 16;
        drawDirection = 16;
        carDirection = 16;
        heading = 16;
        targetHeading = 16;
        restHeading = 16;
        headingAngle = (short) (heading * 10);
        startHeadingAngle = headingAngle;
        speed = 0;
        slideLockTimer = 0;
        slideLockState = 0;
        driveLockTimer = 0;
        driveLockState = 0;
        terrainLockState = 0;
        terrainLockTimer = 0;
        slideGauge = 0;
        driveGauge = 0;
        terrainGauge = 0;
        slideGaugeState = 0;
        driveGaugeState = 0;
        terrainGaugeState = 0;
        slideType = 0;
        steerState = 0;
        surface = 0;
        sliding = false;
        chainedSpin = false;
        bumpType = 0;
        speedCap = 22528;
        speedLevel = 0;
        // With speed 0 this zeroes velX and velY.
        updatePosVel();
        finished = false;
        altLine = false;
        bounceLanding = false;
        bouncing = false;
        bounceHold = false;
        animFrame = 0;
        for (int i = 0; i < 4; i++) {
            particles[i][0] = 0;
            pickups[i][0] = 0;
        }
    }

    public void update() {
        // The ground is sampled first, so that slide detection, gauges and dust all see this
        // frame's surface.
        updateSurface();
        // updateTurn advances or ends the current slide, possibly respawning, before startTurn
        // checks whether a new one begins.
        updateTurn();
        startTurn();
        // chooseTurnSlot at the end of the previous frame chose lineSteerRate; free driving always
        // uses 4.
        if (lineMode == 0) {
            steerRate = 4;
        } else {
            steerRate = lineSteerRate;
        }
        updateTimers();
        // Taken before steering and braking change velX, and read later by spawnParticles.
        velXInt = (short) (velX >> 16);
        velYInt = (short) (velY >> 16);
        // Rebuilds speed from the velocity, so any direct change to velX or velY also changes
        // speed.
        deriveSpeed();
        updateStepState();
        returnHeading();
        updateSpeed();
        updateParticles();
        applyWallBrake();
        updateDrift();
        checkDriftStart();
        spawnParticles();
        // The car moves only after every speed and heading change of this frame.
        posX += velX;
        posY += velY;
        // Sets lineSteerRate and curveBrake for the next frame; applyWallBrake and updateSpeed
        // have already read the old values this frame.
        chooseTurnSlot();
        checkSparks();
        // Runs last, so track lines are tested against the new position.
        followTrack();
    }

    public void drawCar() {
        drawDirection = carDirection;
        // Three cases: sliding draws a pose frame with a bounce only during spins, bouncing raises
        // the shadow by the arc, and plain driving adds a small body jitter. Each case draws the
        // shadow before the body.
        if (sliding) {
            byte bounce;
            if (slideType == 1) {
                if (spinDirection == 1) {
                    // A spin shows one of two frames per sector, chosen by spin direction.
                    drawDirection = spinFrames[spinSector * 2];
                } else {
                    drawDirection = spinFrames[spinSector * 2 + 1];
                }
                // The spin reuses the bounce arc that speedTier chose, so a fast spin hops higher;
                // a stopped car does not hop.
                bounce = (byte) (bounceTable[animFrame] * 12 / 8);
                if (speed == 0) {
                    bounce = 0;
                }
            } else {
                // A skid shows sector * 4, one of the directions 0, 4, ..., 28.
                drawDirection = (byte) (spinSector * 4);
                bounce = 0;
            }
            // Only the shadow is shifted by bounce, down and right, so the gap between shadow and
            // body shows the hop height.
            DakarCanvas.directGraphics.drawImage(DakarCanvas.stageBackSprites.frameImages[shadowFrames[drawDirection][0] + 0],
                    screenX + 4 + carOffsets[drawDirection * 2] * 12 / 8 + shadowOffsets[drawDirection * 2] * 12 / 8 + bounce,
                    screenY + 40 + carOffsets[drawDirection * 2 + 1] * 12 / 8 + shadowOffsets[drawDirection * 2 + 1] * 12 / 8 + bounce,
                    0, shadowFrames[drawDirection][1]);
            // A slide draws the pose frame carDirection + 13 directly with skidTransform, instead
            // of mapping through bodyFrames as the other branches do.
            DakarCanvas.directGraphics.drawImage(DakarCanvas.enemySprites.frameImages[carDirection + 13],
                    screenX + 4 + carOffsets[drawDirection * 2] * 12 / 8, screenY + 40 + carOffsets[drawDirection * 2 + 1] * 12 / 8,
                    0, skidTransform);
        } else if (bouncing) {
            byte bounce;
            if (bounceLanding) {
                bounce = (byte) (smallBounceTable[animFrame] * 12 / 8);
            } else {
                bounce = (byte) (bounceTable[animFrame] * 12 / 8);
            }
            DakarCanvas.directGraphics.drawImage(DakarCanvas.stageBackSprites.frameImages[shadowFrames[carDirection][0] + 0],
                    screenX + 4 + carOffsets[carDirection * 2] * 12 / 8 + shadowOffsets[carDirection * 2] * 12 / 8 + bounce,
                    screenY + 40 + carOffsets[carDirection * 2 + 1] * 12 / 8 + shadowOffsets[carDirection * 2 + 1] * 12 / 8 + bounce,
                    0, shadowFrames[carDirection][1]);
            DakarCanvas.directGraphics.drawImage(DakarCanvas.enemySprites.frameImages[bodyFrames[carDirection][0] + 13],
                    screenX + 4 + carOffsets[carDirection * 2] * 12 / 8, screenY + 40 + carOffsets[carDirection * 2 + 1] * 12 / 8,
                    0, bodyFrames[carDirection][1]);
        } else {
            DakarCanvas.directGraphics.drawImage(DakarCanvas.stageBackSprites.frameImages[shadowFrames[carDirection][0] + 0],
                    screenX + 4 + carOffsets[carDirection * 2] * 12 / 8 + shadowOffsets[carDirection * 2] * 12 / 8,
                    screenY + 40 + carOffsets[carDirection * 2 + 1] * 12 / 8 + shadowOffsets[carDirection * 2 + 1] * 12 / 8,
                    0, shadowFrames[carDirection][1]);
            // Random vertical jitter of the body while driving
            byte bob;
            // Moving cars get bob 1 when the random value reaches 4 on surface 2, or 5 elsewhere.
            if ((byte) DakarCanvas.randomUpTo(5) >= (surface == 2 ? 4 : 5) && speed != 0) {
                bob = 1;
            } else {
                bob = 0;
            }
            // With a full terrain gauge on any other ground, the body flips between raised and
            // level on every draw.
            if (surface != 2 && terrainGauge >= 40) {
                bob = (byte) (bobPhase ^ 1);
            }
            if (finished || DakarCanvas.playerFinished[DakarCanvas.currentPlayer] == 1) {
                bob = 0;
            }
            // Remembered so that the next draw can toggle from it.
            bobPhase = bob;
            DakarCanvas.directGraphics.drawImage(DakarCanvas.enemySprites.frameImages[bodyFrames[carDirection][0] + 13],
                    screenX + 4 + carOffsets[carDirection * 2] * 12 / 8,
                    screenY + 40 + carOffsets[carDirection * 2 + 1] * 12 / 8 - bob * 12 / 8, 0, bodyFrames[carDirection][1]);
        }
    }

    /**
     * Draws the live dust slots with image (low 14 bits + 5) of stageBackSprites. A slot launched
     * with frame 0 shows images 5 and 6 and one launched with frame 2 shows 7 and 8, because
     * updateParticles frees it on the following count.
     */
    public void drawSparks() {
        for (int i = 0; i < 4; i++) {
            if ((particles[i][0] & 0x8000) != 0) {
                // During a spin the dust is drawn at the car instead of at its own world position.
                if (slideType == 1) {
                    DakarCanvas.directGraphics.drawImage(DakarCanvas.stageBackSprites.frameImages[(particles[i][0] & 0x3fff) + 5],
                            screenX + carOffsets[drawDirection * 2] + 4, screenY + carOffsets[drawDirection * 2 + 1] + 40, 0, 0);
                } else {
                    DakarCanvas.directGraphics.drawImage(DakarCanvas.stageBackSprites.frameImages[(particles[i][0] & 0x3fff) + 5],
                            particles[i][1] - DakarCanvas.cameraX, particles[i][2] - DakarCanvas.cameraY, 0, 0);
                }
            }
        }
    }

    /**
     * Drive, terrain and slide badges sit at x 2, 28 and 54, with images 4/0, 5/1 and 6/2 for
     * filled/emptied. All lock badges share x 107.
     */
    public void drawEffects(Graphics graphics) {
        if (terrainGaugeState == 1) {
            drawBadge((byte) 5, (short) 28, graphics);
        } else if (terrainGaugeState == 2) {
            drawBadge((byte) 1, (short) 28, graphics);
        }
        terrainGaugeState = 0;
        if (driveGaugeState == 1) {
            drawBadge((byte) 4, (short) 2, graphics);
        } else if (driveGaugeState == 2) {
            drawBadge((byte) 0, (short) 2, graphics);
        }
        driveGaugeState = 0;
        if (slideGaugeState == 1) {
            drawBadge((byte) 6, (short) 54, graphics);
        } else if (slideGaugeState == 2) {
            drawBadge((byte) 2, (short) 54, graphics);
        }
        slideGaugeState = 0;
        if (driveLockState == 1) {
            drawBadge((byte) 7, (short) 107, graphics);
        } else if (driveLockState == 2) {
            drawBadge((byte) 3, (short) 107, graphics);
        } else if (driveLockTimer != 0 && driveLockTimer < 30) {
            if (DakarCanvas.frameCounter % 8 == 0) {
                drawBadge((byte) 7, (short) 107, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawBadge((byte) 3, (short) 107, graphics);
            }
        }
        driveLockState = 0;
        if (terrainLockState == 1) {
            drawBadge((byte) 8, (short) 107, graphics);
        } else if (terrainLockState == 2) {
            drawBadge((byte) 3, (short) 107, graphics);
        } else if (terrainLockTimer != 0 && terrainLockTimer < 30) {
            if (DakarCanvas.frameCounter % 8 == 0) {
                drawBadge((byte) 8, (short) 107, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawBadge((byte) 3, (short) 107, graphics);
            }
        }
        terrainLockState = 0;
        if (slideLockState == 1) {
            drawBadge((byte) 9, (short) 107, graphics);
        } else if (slideLockState == 2) {
            drawBadge((byte) 3, (short) 107, graphics);
        } else if (slideLockTimer != 0 && slideLockTimer < 30) {
            if (DakarCanvas.frameCounter % 8 == 0) {
                drawBadge((byte) 9, (short) 107, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawBadge((byte) 3, (short) 107, graphics);
            }
        }
        slideLockState = 0;
    }

    // Runs the track line commands that the car has crossed
    public void followTrack() {
        // lineData[trackIndex] holds a limit word and lineData[trackIndex + 1] a command word,
        // followed by its arguments. Nothing runs until the car crosses the limit; then commands
        // run in a chain until one ends it. When altLine is set, the following record is also
        // tried and trackIndex moves past the first.
        if (!finished) {
            short x = (short) (posX >> 16);
            short y = (short) (posY >> 16);
            short sum = (short) (y + x);
            short diff = (short) (y - x);
            lineLimit = DakarCanvas.lineData[trackIndex];
            lineCommand = DakarCanvas.lineData[trackIndex + 1];
            if (!touchesTrack(x, y, sum, diff)) {
                if (!altLine) {
                    return;
                }
                lineLimit = DakarCanvas.lineData[trackIndex + 2];
                lineCommand = DakarCanvas.lineData[trackIndex + 3];
                if (!touchesTrack(x, y, sum, diff)) {
                    return;
                }
                trackIndex += 2;
            }
            boolean done = false;
            // Crossing a line ends the alternative, so only the first crossing after command 1024
            // can use it.
            altLine = false;
            while (!done) {
                lineCommand = DakarCanvas.lineData[trackIndex + 1];
                // Bits 8..12 of the command word select the action; the low byte carries its
                // parameter.
                short command = (short) (lineCommand & 0x1f00);
                // With bits 13..14 equal to 0x4000, the record is stepped over and nothing runs.
                if ((lineCommand & 0x6000) == 16384) {
                    trackIndex += 2;
                    done = true;
                } else if (command == 512) {
                    // Straight command: aim at the direction in the low byte. If the car was
                    // following a curve, switch to easing toward that direction.
                    lineVariant = 0;
                    lineLocked = 0;
                    targetHeading = (byte) (lineCommand & 0xff);
                    if (lineMode == 1) {
                        lineMode = 2;
                    }
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 768) {
                    lineVariant = 0;
                    lineLocked = 0;
                    // Curve command: the low two bits pick the sectorLimits triple, bit 0x80 the
                    // direction, and the next two words the centre offset, which is scaled by 12/8
                    // and added to the tile origin in the same rotated axes.
                    lineMode = 1;
                    curveIndex = (byte) (lineCommand & 3);
                    if ((lineCommand & 0x80) == 0) {
                        curveDirection = 0;
                    } else {
                        curveDirection = 1;
                    }
                    curveCenterA = (short) (DakarCanvas.lineData[trackIndex + 2] * 12 / 8 + (tileY + tileX));
                    curveCenterB = (short) (DakarCanvas.lineData[trackIndex + 3] * 12 / 8 + (tileY - tileX));
                    done = advanceTrack(lineCommand, (short) 4);
                } else if (command == 3328) {
                    lineMode = 1;
                    lineVariant = 1;
                    curveIndex = (byte) (lineCommand & 3);
                    // Holding keyHeld 54 at the moment of crossing picks the second centre pair and
                    // the other curve direction.
                    if (DakarCanvas.keyHeld == 54) {
                        curveDirection = 1;
                        curveCenterA = (short) (DakarCanvas.lineData[trackIndex + 4] * 12 / 8 + (tileY + tileX));
                        curveCenterB = (short) (DakarCanvas.lineData[trackIndex + 5] * 12 / 8 + (tileY - tileX));
                    } else {
                        curveDirection = 0;
                        curveCenterA = (short) (DakarCanvas.lineData[trackIndex + 2] * 12 / 8 + (tileY + tileX));
                        curveCenterB = (short) (DakarCanvas.lineData[trackIndex + 3] * 12 / 8 + (tileY - tileX));
                    }
                    done = advanceTrack(lineCommand, (short) 6);
                } else if (command == 1792) {
                    // Finish line: after this, followTrack stops reading lines and updateSpeed
                    // brakes by 3300 per frame.
                    finished = true;
                    DakarCanvas.frameCounter = 0;
                    DakarCanvas.racing = 0;
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 1536) {
                    DakarCanvas.racing = 1;
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 2304) {
                    // Carries no action; it only moves the read position.
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 0) {
                    // Shows the cursor sprite chosen by the low byte and decodes its frames.
                    DakarCanvas.cursorVisible = true;
                    DakarCanvas.cursorIndex = (byte) (lineCommand & 0xff);
                    DakarCanvas.cursorSprites.decodeFrames((byte) DakarCanvas.cursorFrames[DakarCanvas.cursorIndex][0], (byte) 1);
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 256) {
                    DakarCanvas.cursorVisible = false;
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 2048) {
                    // Respawn point: heading from the low five bits and position from two scaled
                    // offsets relative to the tile origin. The read position is stored after
                    // advancing, so a respawn resumes after this record.
                    respawnHeading = (byte) (lineCommand & 0x1f);
                    respawnX = (short) (DakarCanvas.lineData[trackIndex + 2] * 12 / 8 + tileX);
                    respawnY = (short) (DakarCanvas.lineData[trackIndex + 3] * 12 / 8 + tileY);
                    done = advanceTrack(lineCommand, (short) 4);
                    respawnTrackIndex = trackIndex;
                } else if (command == 1280) {
                    // Pickup: a low byte of 0 reads the kind from the high nibble of this tile's
                    // stage cell, any other value from the low nibble, which is tagged with 0x4000
                    // so clearSpark marks the same nibble.
                    short cell = (short) DakarCanvas.stageDataVariant[tileRowOffset + tileColumn];
                    short kind;
                    if ((lineCommand & 0xff) == 0) {
                        kind = (short) ((cell & 0xf0) >> 4 | 0x8000);
                    } else {
                        kind = (short) (cell & 0xf | 0xc000);
                    }
                    // 15 marks an already collected pickup
                    if ((kind & 0xf) != 15) {
                        // The first free slot takes the pickup; when all four are busy it is not
                        // spawned.
                        for (int i = 0; i < 4; i++) {
                            if ((pickups[i][0] & 0x8000) == 0) {
                                pickups[i][0] = kind;
                                pickups[i][1] = (short) (DakarCanvas.lineData[trackIndex + 2] * 12 / 8 + tileX);
                                pickups[i][2] = (short) (DakarCanvas.lineData[trackIndex + 3] * 12 / 8 + tileY);
                                break;
                            }
                        }
                    }
                    done = advanceTrack(lineCommand, (short) 4);
                } else if (command == 1024) {
                    // Lets the next crossing test also use the following record.
                    altLine = true;
                    lineLocked = 1;
                    done = advanceTrack(lineCommand, (short) 2);
                } else if (command == 2560) {
                    // Steps over the low byte plus 2 words, so a low byte of 3 moves 5 words.
                    done = advanceTrack(lineCommand, (short) (byte) ((lineCommand & 0xff) + 2));
                } else if (command == 2816) {
                    // Move to a neighbouring tile, wrapping horizontally
                    short nextX = (short) (tileX + turnOffsets[(lineCommand & 7) << 1]);
                    // Tile x is kept in 768..4607. Crossing either end shifts the car, camera,
                    // curve centre and live pickups by one stage width, 3840 pixels, which is 3840
                    // << 16 = 251658240 in posX's fixed point. Because A is y + x and B is y - x,
                    // they move in opposite directions.
                    if (nextX >= 4608) {
                        nextX = (short) (nextX - 3840);
                        DakarCanvas.cameraX -= 3840;
                        posX -= 251658240;
                        DakarCanvas.lastCameraX -= 3840;
                        curveCenterA = (short) (curveCenterA - 3840);
                        curveCenterB = (short) (curveCenterB + 3840);
                        for (int i = 0; i < 4; i++) {
                            if ((pickups[i][0] & 0x8000) != 0) {
                                short[] pickup = pickups[i];
                                pickup[1] = (short) (pickup[1] - 3840);
                            }
                        }
                    } else if (nextX < 768) {
                        nextX = (short) (nextX + 3840);
                        DakarCanvas.cameraX += 3840;
                        posX += 251658240;
                        DakarCanvas.lastCameraX += 3840;
                        curveCenterA = (short) (curveCenterA + 3840);
                        curveCenterB = (short) (curveCenterB - 3840);
                        for (int i = 0; i < 4; i++) {
                            if ((pickups[i][0] & 0x8000) != 0) {
                                short[] pickup = pickups[i];
                                pickup[1] = (short) (pickup[1] + 3840);
                            }
                        }
                    }
                    setTile(nextX, (short) (tileY + turnOffsets[((lineCommand & 7) << 1) + 1]));
                    // The link number sits in bits 3..7, the read position restarts at the new
                    // tile's first record, and the chain stops.
                    lineLink = (byte) ((lineCommand & 0xf8) >> 3);
                    trackIndex = DakarCanvas.lineOffsetData[tileId];
                    done = true;
                } else if (command == 3072) {
                    // Matching link: skip a block of lineData[trackIndex + 2] words plus this
                    // three-word header and stop; otherwise only the header is stepped over.
                    if ((lineCommand & 0x1f) == lineLink) {
                        trackIndex += DakarCanvas.lineData[trackIndex + 2] + 3;
                        done = true;
                    } else {
                        done = advanceTrack(lineCommand, (short) 3);
                    }
                }
            }
        }
    }

    private void drawBadge(byte index, short x, Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, 2) is the badge's top-left corner.
        graphics.drawImage(DakarCanvas.enemySprites.frameImages[index], x, 2, 20);
    }

    /**
     * Finds the ground at the car's offset point. x is wrapped into 0..3839, while a point above
     * the stage stops the car and leaves the previous surface. The point is rounded to the
     * 12-pixel grid and the 2x2 cells from there are sampled: x 100 has remainder 4 and samples 96
     * and 108, while x 103 has remainder 7 and samples 108 and 120.
     */
    private void updateSurface() {
        short x = (short) ((posX >> 16) + carOffsets[carDirection * 2] * 12 / 8);
        if (x >= 3840) {
            x = (short) (x - 3840);
        } else if (x < 0) {
            x = (short) (x + 3840);
        }
        short y = (short) ((posY >> 16) + carOffsets[carDirection * 2 + 1] * 12 / 8);
        if (y < 0) {
            speed = 0;
            updatePosVel();
            return;
        }
        byte xRem = (byte) (x % 12);
        byte yRem = (byte) (y % 12);
        short baseX = (short) (x / 12 * 12);
        short baseY = (short) (y / 12 * 12);
        if (yRem >= 6) {
            baseY += 12;
        }
        if (xRem >= 6) {
            baseX = (short) DakarCanvas.wrapAdd(baseX, 12);
        }
        surfaceCells[0] = tileTypeAt(baseX, baseY);
        surfaceCells[1] = tileTypeAt((short) DakarCanvas.wrapAdd(baseX, 12), baseY);
        surfaceCells[2] = tileTypeAt(baseX, (short) (baseY + 12));
        surfaceCells[3] = tileTypeAt((short) DakarCanvas.wrapAdd(baseX, 12), (short) (baseY + 12));
        // surface starts at 0, which ranks lowest, and takes the highest-ranked cell, with ties
        // keeping the earlier cell.
        surface = 0;
        for (int i = 0; i < 4; i++) {
            if (surfacePriority[surfaceCells[i]] > surfacePriority[surface]) {
                surface = surfaceCells[i];
            }
        }
    }

    /**
     * Advances a bounce. While bounceHold is set, animFrame pauses and bounceHoldFrames counts
     * down, so a value of 2 holds two frames and 0 or less holds one. A landing runs frames 0..3
     * with a hold at 2.
     */
    private void updateDrift() {
        if (bouncing) {
            if (bounceHold) {
                bounceHoldFrames--;
                if (bounceHoldFrames <= 0) {
                    bounceHold = false;
                }
            } else {
                animFrame++;
                if (bounceLanding) {
                    if (animFrame == 2) {
                        bounceHold = true;
                        bounceHoldFrames = 1;
                    } else if (animFrame == 4) {
                        bounceLanding = false;
                        bouncing = false;
                    }
                } else {
                    // Frames 4, 12, 20 and 28 are the peaks of the arcs, where the car hangs for a
                    // moment.
                    if (animFrame % 4 == 0 && (animFrame / 4 & 1) != 0) {
                        bounceHold = true;
                    }
                    // At the end of an arc, a car still above 11264 starts a short landing hop; a
                    // slower car stops bouncing.
                    if (animFrame % 8 == 0) {
                        if (speed > 11264) {
                            bounceLanding = true;
                            animFrame = 0;
                        } else {
                            bouncing = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a bounce when the ground is bump type 19 or 20 and no bounce or spin is under way.
     * Only the first three cells are counted, and a tie counts as the higher bump.
     */
    private void checkDriftStart() {
        if (!bouncing && slideType != 1 && (surface == 19 || surface == 20)) {
            int lowBumps = 0;
            int highBumps = 0;
            for (int i = 0; i < 3; i++) {
                if (surfaceCells[i] == 19) {
                    lowBumps++;
                }
                if (surfaceCells[i] == 20) {
                    highBumps++;
                }
            }
            if (lowBumps > highBumps) {
                bumpType = 1;
            } else {
                bumpType = 2;
            }
            if (bumpType != 0) {
                // bumpSpeed only chooses the arc: speed 20000 on a high bump gives 16000, so tier
                // 2 with animFrame 8 and one hold frame, and the arc runs frames 9..16 with its
                // peak at 12. The car itself then slows by bounceDecel per frame.
                short bumpSpeed = 0;
                if (bumpType == 1) {
                    bumpSpeed = (short) (speed * 1 / 2);
                } else if (bumpType == 2) {
                    bumpSpeed = (short) (speed * 4 / 5);
                }
                bounceDecel = 64;
                bumpType = 0;
                steerState = 0;
                sliding = false;
                // A bounce cancels any turn lean and aligns the car with the line's target
                // heading.
                heading = targetHeading;
                headingAngle = (short) (heading * 10);
                carDirection = drawDirection = heading;
                bounceLanding = false;
                bounceHoldFrames = (byte) (speedTier(bumpSpeed) - 1);
                animFrame++;
                bounceHold = false;
                bouncing = true;
                updatePosVel();
            }
        }
    }

    /**
     * A skid ends after skidFrames reaches 0. A spin loses spinDecel per frame and advances its
     * pose every spinStepFrames frames, and every eighth step lengthens the step by a frame. At
     * tier 1 with {1, 16, 25} it takes 8 one-frame steps and 8 two-frame steps, then waits 7
     * frames before the respawn.
     */
    private void updateTurn() {
        if (sliding) {
            if (slideType == 2) {
                skidFrames--;
                if (skidFrames == 0) {
                    sliding = false;
                    slideType = 0;
                    carDirection = heading;
                }
            } else if (spinEndDelay == 0) {
                speed -= spinDecel;
                if (speed < 0) {
                    speed = 0;
                }
                updatePosVel();
                spinFrameCounter++;
                if (spinFrameCounter == spinStepFrames) {
                    spinFrameCounter = 0;
                    spinStepCount++;
                    animFrame++;
                    if (spinStepCount % 8 == 0) {
                        spinStepFrames++;
                    }
                    spinPoseStep++;
                    if (spinPoseStep == 4) {
                        spinPoseStep = 0;
                    }
                    applyPose(spinPoseStep);
                    // A spin ends on its step count, or early once it has lost all speed.
                    if (spinStepCount == spinSteps || speed == 0) {
                        spinEndDelay = 7;
                        speed = 0;
                        updatePosVel();
                    }
                }
            } else {
                spinEndDelay--;
                if (spinEndDelay == 0) {
                    sliding = false;
                    // After finishing, the car stays where the spin left it.
                    if (!finished) {
                        // Put the car back at the last respawn point
                        restHeading = respawnHeading;
                        heading = respawnHeading;
                        headingAngle = (short) (heading * 10);
                        startHeadingAngle = headingAngle;
                        carDirection = drawDirection = respawnHeading;
                        slideType = 0;
                        chainedSpin = false;
                        lineMode = 0;
                        DakarCanvas.cursorVisible = false;
                        trackIndex = respawnTrackIndex;
                        posX = respawnX << 16;
                        posY = respawnY << 16;
                        setTile(respawnX, respawnY);
                        bumpType = 0;
                        // Sampling the ground again at the respawn point keeps the next startTurn
                        // from reacting to the spot where the spin ended.
                        updateSurface();
                        DakarCanvas.needRedraw = true;
                    }
                }
            }
        }
    }

    /**
     * Starts a skid or spin when an edge cell (types 3..18 or 21) lies under the car and no bounce
     * is running. If the car is already sliding on that same type, another edge type among the
     * four cells is needed; each candidate must leave the car heading within 16 steps past its
     * slide heading, otherwise the next distinct edge cell is tried.
     */
    private void startTurn() {
        if (!bouncing) {
            surfaceSearchIndex = 0;
            if (surface >= 3 && surface < 19 || surface == 21) {
                if (sliding && surface == lastSlideSurface && !findSurfaceHeading(surfaceSearchIndex)) {
                    return;
                }
                while (!computeHeadingAlign()) {
                    if (!findSurfaceHeading(surfaceSearchIndex)) {
                        return;
                    }
                }
                lastSlideSurface = surface;
                // A spin that starts during a spin keeps its direction and pose and only
                // continues.
                if (slideType == 1) {
                    chainedSpin = true;
                } else {
                    spinPoseStep = 0;
                }
                // Distance between heading and slide heading, folded to 1..16: heading 2 against
                // slide heading 29 gives 27, then 5.
                byte delta = (byte) Math.abs(heading - slideHeading);
                if (delta >= 16) {
                    delta = (byte) ((byte) (delta - 32) * -1);
                }
                // Large angles (8..15) reverse the slide heading by 16: 8..11 always spin, 12..15
                // skid unless already spinning, and a distance of exactly 16 starts nothing.
                if (delta >= 8) {
                    if (delta < 12) {
                        slideType = 1;
                    } else {
                        if (delta >= 16) {
                            return;
                        }
                        if (chainedSpin) {
                            slideType = 1;
                        } else {
                            slideType = 2;
                        }
                    }
                    slideHeading += 16;
                    if (slideHeading >= 32) {
                        slideHeading -= 32;
                    }
                } else if (delta >= 4) {
                    slideType = 1;
                } else if (delta > 0) {
                    if (chainedSpin) {
                        slideType = 1;
                    } else {
                        slideType = 2;
                    }
                } else {
                    // No angle difference starts a spin only on surface 21, where the slide
                    // heading is the car's own heading.
                    if (surface != 21) {
                        return;
                    }
                    slideType = 1;
                }
                sliding = true;
                byte offset = (byte) (slideHeading - heading);
                if (offset < 0) {
                    offset += 32;
                }
                // The side of the slide heading decides the spin sense: 16 or more steps past the
                // heading gives direction 1.
                if (!chainedSpin) {
                    if (offset >= 16) {
                        spinDirection = 1;
                    } else {
                        spinDirection = 2;
                    }
                }
                // Find which of the 8 sectors the slide heading falls into; the first one wraps past 0
                byte sectorStart = 30;
                byte sectorEnd = 2;
                for (byte sector = 0; sector < 8; sector++) {
                    if (sectorStart > sectorEnd
                            ? slideHeading >= sectorStart || slideHeading < sectorEnd
                            : slideHeading >= sectorStart && slideHeading < sectorEnd) {
                        spinSector = sector;
                        break;
                    }
                    sectorStart += 4;
                    if (sectorStart > 31) {
                        sectorStart -= 32;
                    }
                    sectorEnd += 4;
                }
                if (slideType == 2) {
                    if (slideGauge < 250 && slideLockTimer == 0) {
                        // A skid at the top cap of 22528 adds 60 to the slide gauge, a spin there
                        // adds 120.
                        slideGauge += 40 + speed * 20 / 22528;
                    }
                    if (spinDirection == 2) {
                        carDirection = (byte) skidPoses[spinSector][2];
                        skidTransform = skidPoses[spinSector][3];
                    } else {
                        carDirection = (byte) skidPoses[spinSector][0];
                        skidTransform = skidPoses[spinSector][1];
                    }
                    skidFrames = 3;
                    // A skid costs a third of the speed: 18000 becomes 12000.
                    speed -= speed / 3;
                } else {
                    if (slideGauge < 250 && slideLockTimer == 0) {
                        slideGauge += 80 + speed * 40 / 22528;
                    }
                    if (!chainedSpin) {
                        applyPose((byte) 0);
                        // speedTier also starts animFrame at the tier's bounce arc, which drawCar
                        // uses for the hop during the spin.
                        byte tier = speedTier(speed);
                        spinStepFrames = spinParams[tier * 3];
                        spinSteps = spinParams[tier * 3 + 1];
                        spinDecel = (short) (speed / spinParams[tier * 3 + 2]);
                        spinFrameCounter = 0;
                        spinStepCount = 0;
                    } else {
                        applyPose(spinPoseStep);
                    }
                }
                // The car now travels along the slide heading and any turn in progress is dropped.
                heading = slideHeading;
                headingAngle = (short) (heading * 10);
                resetTurnState();
                updatePosVel();
                return;
            }
        }
    }

    /**
     * Returns tier 0..3 for a speed and, as a side effect, sets animFrame to that tier's arc
     * start: 16000 is above 15018, so tier 2 and frame 8.
     */
    private byte speedTier(short value) {
        int tier = 0;
        animFrame = 24;
        if (value > 18773) {
            tier = 3;
            animFrame = 0;
        } else if (value > 15018) {
            tier = 2;
            animFrame = 8;
        } else if (value > 11264) {
            tier = 1;
            animFrame = 16;
        }
        return (byte) tier;
    }

    /**
     * Sets carDirection and skidTransform from pose step 0..3 of the current sector and spin
     * sense.
     */
    private void applyPose(byte step) {
        if (spinDirection == 1) {
            carDirection = (byte) spinPoses[spinSector * 2][step * 2];
            skidTransform = spinPoses[spinSector * 2][step * 2 + 1];
        } else {
            carDirection = (byte) spinPoses[spinSector * 2 + 1][step * 2];
            skidTransform = spinPoses[spinSector * 2 + 1][step * 2 + 1];
        }
    }

    /**
     * Picks the slide heading for the current edge surface and reports whether the car's heading
     * lies 0..15 steps past it, counting upward with wrap. Heading 2 on surface 3 gives slide
     * heading 15, and 34 - 15 = 19, so it fails.
     */
    private boolean computeHeadingAlign() {
        if (surface == 21) {
            slideHeading = this.heading;
            return true;
        }
        byte heading = this.heading;
        if (this.heading < 4 || this.heading >= 21) {
            slideHeading = headingTableA[surface - 3];
        } else {
            slideHeading = headingTableB[surface - 3];
        }
        if (heading < slideHeading) {
            heading += 32;
        }
        if ((byte) (heading - slideHeading) < 16) {
            return true;
        }
        return false;
    }

    /**
     * Scans surfaceCells from start for an edge cell of a different type. A hit becomes the
     * surface and the next scan resumes after it; otherwise the resume index ends at 4.
     */
    private boolean findSurfaceHeading(byte start) {
        int i;
        for (i = start; i < 4; i++) {
            byte cell = surfaceCells[i];
            if (cell != surface && (cell >= 3 && cell < 19 || cell == 21)) {
                surface = cell;
                surfaceSearchIndex = (byte) (i + 1);
                return true;
            }
        }
        surfaceSearchIndex = (byte) i;
        return false;
    }

    /**
     * Three-level lookup for a pixel x in 0..3839. stageData holds five 768x384 blocks per row,
     * superData 4x8 squares of 96 pixels per block, and blockData 8x8 cells of 12 pixels. For x
     * 1000, y 500: stageData[6], superData[block * 32 + 10], blockData[sb * 64 + 11].
     */
    private byte tileTypeAt(short x, short y) {
        byte block = DakarCanvas.stageData[y / 384 * 5 + x / 768];
        int superBlock = DakarCanvas.superData[block * 4 * 8 + y % 384 / 96 * 8 + x % 768 / 96];
        short cell;
        // Values above 63 refer to a horizontally mirrored block
        if (superBlock > 63) {
            superBlock -= 64;
            // The column index is reversed (7 - column), and the type is remapped through
            // frameOrder.
            short mirrored = DakarCanvas.blockData[superBlock * 8 * 8 + y % 96 / 12 * 8 + (7 - x % 96 / 12)];
            cell = (short) DakarCanvas.frameOrder[(byte) (mirrored & 0x1f)];
        } else {
            cell = DakarCanvas.blockData[superBlock * 8 * 8 + y % 96 / 12 * 8 + x % 96 / 12];
        }
        // Only the low five bits are the tile type, 0..31.
        return (byte) (cell & 0x1f);
    }

    /**
     * The table holds two entries per direction. The second is negated, so a positive entry moves
     * the car toward smaller y; with speed 0 both components are 0.
     */
    private void updatePosVel() {
        velX = speed * DakarCanvas.cosSenTable[heading * 2] / 1024;
        velY = -(speed * DakarCanvas.cosSenTable[heading * 2 + 1]) / 1024;
    }

    /**
     * Inverts updatePosVel using the larger velocity component, which divides by the larger table
     * entry. A zero entry instead falls back to shifting by 16.
     */
    private void deriveSpeed() {
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        if (absX > absY) {
            int factor = Math.abs(DakarCanvas.cosSenTable[heading * 2]);
            if (factor != 0) {
                speed = (short) (absX * 1024 / factor);
            } else {
                speed = (short) (absX * 1024 >> 16);
            }
        } else {
            int factor = Math.abs(DakarCanvas.cosSenTable[heading * 2 + 1]);
            if (factor != 0) {
                speed = (short) (absY * 1024 / factor);
            } else {
                speed = (short) (absY * 1024 >> 16);
            }
        }
    }

    /**
     * While a curve asks for a sharper heading than the car has, it loses 405 per frame, but never
     * drops below 7168 this way.
     */
    private void applyWallBrake() {
        if (lineMode == 1 && !sliding && curveBrake) {
            speed -= 405;
            if (speed < 7168) {
                speed = 7168;
            }
            updatePosVel();
        }
    }

    /**
     * Braking applies when keyHeld is 53 at a speed of 7168 or more, when finished, while bouncing,
     * or above the cap (for example after the cap dropped). Key braking grows from 600 to 5100 per
     * frame and never goes below 7168.
     */
    private void updateSpeed() {
        accelLevel = 0;
        // Braking and accelerating are exclusive, and sliding or bouncing skip acceleration;
        // curveBrake blocks acceleration without starting a key brake.
        if (!sliding && (DakarCanvas.keyHeld == 53 && speed >= 7168 || finished || bouncing || speed > speedCap)) {
            accelStep = 0;
            // After the finish the car loses 3300 per frame down to 0.
            if (finished) {
                speed -= 3300;
                if (speed <= 0) {
                    speed = 0;
                }
            } else if (bouncing) {
                speed -= bounceDecel;
            } else {
                speed -= brakeTable[brakeStep] * 12 / 8;
                brakeStep++;
                if (brakeStep > 9) {
                    brakeStep = 9;
                }
                if (speed < 7168) {
                    speed = 7168;
                }
            }
            updatePosVel();
        } else if (!curveBrake && !sliding && !bouncing) {
            // Leaving the brake restarts the brake ramp at its gentlest step.
            brakeStep = 0;
            if (speed < speedCap) {
                if (accelStep == 0) {
                    // A fresh acceleration starts from the current speed: from 0 it is step 15, so
                    // a gain of 73 * 12 / 8 = 109; from 11264 it is step 9, a gain of 40. Each
                    // frame adds 3 steps, or 2 in steer state 1, up to 27.
                    accelStep = (byte) ((5 - speed * 5 / 22528) * 3);
                }
                short gain = (short) (accelTable[accelStep / 3] * 12 / 8);
                // Turning costs gain: 80% while heading moves, 90% while the body straightens.
                if (steerState == 1) {
                    gain = (short) (gain * 8 / 10);
                    accelStep += 2;
                } else if (steerState == 2) {
                    gain = (short) (gain * 9 / 10);
                    accelStep += 3;
                } else {
                    accelStep += 3;
                }
                speed += gain;
                if (speed > speedCap) {
                    speed = speedCap;
                }
                if (accelStep > 27) {
                    accelStep = 27;
                }
                updatePosVel();
                accelLevel = (byte) (accelStep / 3);
            } else {
                // At the cap the drive gauge still fills by 1 per frame.
                accelLevel = 1;
            }
        } else {
            accelLevel = 0;
        }
    }

    /**
     * Applies keys to heading when no line turn is active: keyHeld 54 lowers headingAngle by
     * steerRate and 52 raises it. With no key in free mode, the car turns 7 tenths per frame
     * toward restHeading the short way: heading 30 toward 2 is 28 down, so it goes up through 31
     * and 0.
     */
    private void returnHeading() {
        if (steerState == 0 && speed != 0 && !sliding && !bouncing) {
            if (DakarCanvas.keyHeld == 54 && !finished) {
                stepForward((short) steerRate);
            } else if (DakarCanvas.keyHeld == 52 && !finished) {
                stepBackward((short) steerRate);
            } else if (lineMode == 0 && heading != restHeading) {
                if (heading > restHeading) {
                    if (heading - restHeading < 16) {
                        stepForward((short) 7);
                    } else {
                        stepBackward((short) 7);
                    }
                } else if (restHeading - heading < 16) {
                    stepBackward((short) 7);
                } else {
                    stepForward((short) 7);
                }
            }
        }
    }

    /**
     * Lowers headingAngle and then recomputes the direction and velocity.
     */
    private void stepForward(short amount) {
        decHeading(amount);
        snapHeading();
    }

    private void stepBackward(short amount) {
        incHeading(amount);
        snapHeading();
    }

    /**
     * Keeps headingAngle in 0..319: 3 - 7 gives 316.
     */
    private void decHeading(short amount) {
        headingAngle -= amount;
        if (headingAngle < 0) {
            headingAngle += 320;
        }
    }

    private void incHeading(short amount) {
        headingAngle += amount;
        if (headingAngle >= 320) {
            headingAngle -= 320;
        }
    }

    /**
     * Rounds to the nearest direction, so 14 gives 1 and 316 gives 32, which wraps to 0. It also
     * sets carDirection, which drops any lean.
     */
    private void snapHeading() {
        heading = (byte) ((headingAngle + 5) / 10);
        if (heading >= 32) {
            heading = 0;
        }
        carDirection = heading;
        updatePosVel();
    }

    private void resetTurnState() {
        steerState = 0;
        rightSteerCount = 0;
        leftSteerCount = 0;
        steerLean = 0;
    }

    /**
     * State 1 keeps turning while the same key is held. Releasing, or pressing the other key,
     * either ends the turn if the body already matches heading or moves to state 2. State 2 swings
     * the body back two directions per frame until it matches; pressing the original key, or any
     * key when lineLocked is 1, starts a new turn at once. Idle turns start here only in line
     * modes.
     */
    private void updateStepState() {
        if (steerState == 1) {
            if (DakarCanvas.keyHeld == 54) {
                if (steerDirection == 1) {
                    stepToward();
                } else if (heading == carDirection) {
                    resetTurnState();
                } else {
                    steerState = 2;
                    stepPoseDown();
                }
            } else if (DakarCanvas.keyHeld == 52) {
                if (steerDirection == 2) {
                    stepAway();
                } else if (heading == carDirection) {
                    resetTurnState();
                } else {
                    steerState = 2;
                    stepPoseUp();
                }
            } else if (heading == carDirection) {
                resetTurnState();
            } else {
                steerState = 2;
                stepPose();
            }
        } else if (steerState == 2) {
            if (DakarCanvas.keyHeld == 54) {
                if (steerDirection != 1 && lineLocked != 1) {
                    stepPoseDown();
                } else {
                    steerState = 0;
                    beginStep();
                }
            } else if (DakarCanvas.keyHeld == 52) {
                if (steerDirection != 2 && lineLocked != 1) {
                    stepPoseUp();
                } else {
                    steerState = 0;
                    beginStep();
                }
            } else {
                stepPose();
            }
        } else if (lineMode != 0) {
            beginStep();
        }
    }

    private void beginStep() {
        if (DakarCanvas.keyHeld == 54 && !sliding && !bouncing) {
            steerDirection = 1;
            steerState = 1;
            steerLean = 0;
            stepToward();
        } else if (DakarCanvas.keyHeld == 52 && !sliding && !bouncing) {
            steerDirection = 2;
            steerState = 1;
            steerLean = 0;
            stepAway();
        }
    }

    /**
     * Turns heading down by steerRate. In lineMode 2 the turn stops at targetHeading: next 10 with
     * target 8 is 2 steps away and keeps turning, while 0 steps or 16 and more snap heading to the
     * target. The step sum drives the lean, which grows by 1 per 4 units while under 4 and places
     * the body that far ahead of heading.
     */
    private void stepToward() {
        decHeading((short) steerRate);
        byte next = (byte) ((headingAngle + 5) / 10);
        if (next == 32) {
            next = 0;
        }
        byte step;
        if (lineMode == 2) {
            byte remaining = stepsDownCount(next, targetHeading);
            if (remaining < 16 && remaining != 0) {
                if (next != heading) {
                    heading = next;
                    updatePosVel();
                    step = 1;
                } else {
                    step = steerRate;
                    if (step == 0) {
                        step = 1;
                    }
                }
            } else {
                heading = targetHeading;
                headingAngle = (short) (heading * 10);
                updatePosVel();
                step = 0;
            }
        } else if (next != heading) {
            heading = next;
            updatePosVel();
            step = 4;
        } else {
            step = steerRate;
            if (step == 0) {
                step = 4;
            }
        }
        leftSteerCount += step;
        byte lean = (byte) (next - carDirection);
        if (lean < 0) {
            lean += 32;
        }
        if (lean < 4 && leftSteerCount >= 4) {
            leftSteerCount = 0;
            steerLean++;
        }
        carDirection = rotateBack(heading, steerLean);
    }

    /**
     * Mirror of stepToward: heading turns up and the body leads it upward.
     */
    private void stepAway() {
        incHeading((short) steerRate);
        byte next = (byte) ((headingAngle + 5) / 10);
        if (next == 32) {
            next = 0;
        }
        byte step;
        if (lineMode == 2) {
            byte remaining = stepsUpCount(next, targetHeading);
            if (remaining < 16 && remaining != 0) {
                if (next != heading) {
                    heading = next;
                    updatePosVel();
                    step = 1;
                } else {
                    step = steerRate;
                    if (step == 0) {
                        step = 1;
                    }
                }
            } else {
                heading = targetHeading;
                headingAngle = (short) (heading * 10);
                updatePosVel();
                step = 0;
            }
        } else if (next != heading) {
            heading = next;
            updatePosVel();
            step = 4;
        } else {
            step = steerRate;
            if (step == 0) {
                step = 4;
            }
        }
        rightSteerCount += step;
        byte lean = (byte) (carDirection - next);
        if (lean < 0) {
            lean += 32;
        }
        if (lean < 4 && rightSteerCount >= 4) {
            rightSteerCount = 0;
            steerLean++;
        }
        carDirection = rotateForward(heading, steerLean);
    }

    /**
     * Moves the body down by up to two directions, ending the turn as soon as it meets heading.
     */
    private void stepPoseDown() {
        for (int i = 0; i < 2; i++) {
            carDirection = rotateBack(carDirection, (byte) 1);
            if (carDirection == heading) {
                steerState = 0;
                rightSteerCount = 0;
                leftSteerCount = 0;
                break;
            }
        }
    }

    private void stepPoseUp() {
        for (int i = 0; i < 2; i++) {
            carDirection = rotateForward(carDirection, (byte) 1);
            if (carDirection == heading) {
                steerState = 0;
                rightSteerCount = 0;
                leftSteerCount = 0;
                break;
            }
        }
    }

    private void stepPose() {
        if (steerDirection == 1) {
            stepPoseUp();
        } else {
            stepPoseDown();
        }
    }

    /**
     * Counts single steps up from `from` to `to` with wrap: 30 to 2 is 4. Both must lie in 0..31
     * for the loop to end.
     */
    private byte stepsUpCount(byte from, byte to) {
        byte count = 0;
        while (from != to) {
            from = rotateForward(from, (byte) 1);
            count++;
        }
        return count;
    }

    private byte stepsDownCount(byte from, byte to) {
        byte count = 0;
        while (from != to) {
            from = rotateBack(from, (byte) 1);
            count++;
        }
        return count;
    }

    /**
     * Sets next frame's lineSteerRate and curveBrake. In lineMode 2, while a turn is active the
     * rate is 1 with the matching key held and 10 without it, as long as the target is 1..15 steps
     * away. Once it is reached, a key gives 3 and no key snaps heading to it. With no turn active,
     * easing ends and restHeading becomes the target.
     */
    private void chooseTurnSlot() {
        curveBrake = false;
        if (lineMode != 0) {
            if (lineMode == 2) {
                if (steerState != 0) {
                    if (curveDirection == 0) {
                        byte steps = stepsUpCount(heading, targetHeading);
                        if (steps < 16 && steps != 0) {
                            if (DakarCanvas.keyHeld == 54) {
                                lineSteerRate = 1;
                            } else {
                                lineSteerRate = 10;
                            }
                        } else if (DakarCanvas.keyHeld == 54) {
                            lineSteerRate = 3;
                        } else {
                            lineSteerRate = 0;
                            heading = targetHeading;
                            headingAngle = (short) (heading * 10);
                            updatePosVel();
                        }
                    } else {
                        byte steps = stepsDownCount(heading, targetHeading);
                        if (steps < 16 && steps != 0) {
                            if (DakarCanvas.keyHeld == 52) {
                                lineSteerRate = 1;
                            } else {
                                lineSteerRate = 10;
                            }
                        } else if (DakarCanvas.keyHeld == 52) {
                            lineSteerRate = 3;
                        } else {
                            lineSteerRate = 0;
                            heading = targetHeading;
                            headingAngle = (short) (heading * 10);
                            updatePosVel();
                        }
                    }
                } else {
                    lineMode = 0;
                    restHeading = targetHeading;
                }
            } else {
                // On a curve the car is located in rotated coordinates around the centre, and its
                // squared distance picks ring 0..3 from the curve's three limits.
                short x = (short) (posX >> 16);
                short y = (short) (posY >> 16);
                short sum = (short) (y + x);
                short diff = (short) (y - x);
                int dx = sum - curveCenterA;
                int dy = diff - curveCenterB;
                int distSq = dx * dx + dy * dy;
                int ring;
                if (distSq < sectorLimits[curveIndex * 3]) {
                    ring = 0;
                } else if (distSq < sectorLimits[curveIndex * 3 + 1]) {
                    ring = 1;
                } else if (distSq < sectorLimits[curveIndex * 3 + 2]) {
                    ring = 2;
                } else {
                    ring = 3;
                }
                // Leaves the rates from the previous frame unchanged, because the slope below
                // divides by dx.
                if (dx == 0) {
                    return;
                }
                // Pick the angular sector of the car around the curve centre
                short sector = 0;
                // The quadrant bases are 0 (dx > 0, dy >= 0), 18 (dx > 0, dy < 0), 36 (dx < 0, dy
                // < 0) and 54 (dx < 0, dy >= 0).
                if (dx > 0) {
                    if (dy < 0) {
                        dy = -dy;
                        sector += 18;
                    }
                } else {
                    dx = -dx;
                    sector += 36;
                    if (dy < 0) {
                        dy = -dy;
                    } else {
                        sector += 18;
                    }
                }
                // dx 100, dy 50 gives slope 128, which reaches 25 and 78 but not 137, so the
                // sector becomes base + 4.
                short slope = (short) (dy * 256 / dx);
                for (int i = 0; i < 9 && slope >= angleThresholds[i]; i++) {
                    sector += 2;
                }
                if (curveDirection == 0) {
                    // Inner rings aim behind the base heading and outer rings ahead of it: base 14
                    // in ring 2 gives target 15.
                    byte base = sectorTable[sector];
                    byte target;
                    if (ring == 0) {
                        target = rotateBack(base, (byte) 2);
                    } else if (ring == 1) {
                        target = rotateBack(base, (byte) 1);
                    } else if (ring == 3) {
                        target = rotateForward(base, (byte) 2);
                    } else {
                        target = rotateForward(base, (byte) 1);
                    }
                    // Holding the curve key turns at rate 3, or 8 on a two-way or locked line.
                    // Without it the heading is pulled at 16, and being more than 2 steps off also
                    // brakes the car.
                    byte steps = stepsUpCount(heading, target);
                    if (steps < 16 && steps != 0) {
                        if (DakarCanvas.keyHeld == 54) {
                            if (lineVariant == 0 && lineLocked == 0) {
                                lineSteerRate = 3;
                            } else {
                                lineSteerRate = 8;
                            }
                        } else {
                            if (steps > 2) {
                                curveBrake = true;
                            }
                            lineSteerRate = 16;
                        }
                    } else if (DakarCanvas.keyHeld == 54) {
                        if (lineVariant == 0 && lineLocked == 0) {
                            lineSteerRate = 3;
                        } else {
                            lineSteerRate = 8;
                        }
                    } else {
                        lineSteerRate = 0;
                    }
                } else {
                    byte base = sectorTable[sector + 1];
                    byte target;
                    if (ring == 0) {
                        target = rotateForward(base, (byte) 2);
                    } else if (ring == 1) {
                        target = rotateForward(base, (byte) 1);
                    } else if (ring == 3) {
                        target = rotateBack(base, (byte) 2);
                    } else {
                        target = rotateBack(base, (byte) 1);
                    }
                    byte steps = stepsDownCount(heading, target);
                    if (steps < 16 && steps != 0) {
                        if (DakarCanvas.keyHeld == 52) {
                            if (lineVariant == 0 && lineLocked == 0) {
                                lineSteerRate = 3;
                            } else {
                                lineSteerRate = 8;
                            }
                        } else {
                            if (steps > 2) {
                                curveBrake = true;
                            }
                            lineSteerRate = 16;
                        }
                    } else if (DakarCanvas.keyHeld == 52) {
                        if (lineVariant == 0 && lineLocked == 0) {
                            lineSteerRate = 3;
                        } else {
                            lineSteerRate = 8;
                        }
                    } else {
                        lineSteerRate = 0;
                    }
                }
            }
        }
    }

    /**
     * Steps a direction down `times` times, wrapping below 0 to 31.
     */
    private byte rotateBack(byte direction, byte times) {
        for (int i = 0; i < times; i++) {
            direction--;
            if (direction < 0) {
                direction += 32;
            }
        }
        return direction;
    }

    private byte rotateForward(byte direction, byte times) {
        for (int i = 0; i < times; i++) {
            direction++;
            if (direction >= 32) {
                direction = 0;
            }
        }
        return direction;
    }

    /**
     * With bit 0x8000 of the command clear, the line is crossed when value is below limit; with it
     * set, when value is above limit. Limit 1000 and value 999 with the bit clear counts as
     * crossed.
     */
    private boolean crossedLimit(short value, short limit) {
        if ((lineCommand & 0x8000) == 0) {
            if (value >= limit) {
                return false;
            }
        } else if (value <= limit) {
            return false;
        }
        return true;
    }

    /**
     * The tile origin is taken before wrapping and the column after, so x 4000 gives tileX 3840
     * and column 0. Only one stage width is undone.
     */
    private void setTile(short x, short y) {
        tileX = (short) (x / 768 * 768);
        tileY = (short) (y / 384 * 384);
        if (x >= 3840) {
            x = (short) (x - 3840);
        } else if (x < 0) {
            x = (short) (x + 3840);
        }
        tileRowOffset = (short) (y / 384 * 5);
        tileColumn = (short) (x / 768);
        tileId = (short) DakarCanvas.stageData[tileRowOffset + tileColumn];
    }

    /**
     * Collects pickups at the car's probe point, which uses the offsets of the body frame index. A
     * pickup stays live while its tile is the probe's tile or the car's current tile; otherwise
     * clearSpark drops it and marks it collected. Collection needs the probe's own tile, an
     * overlap, and a bounce or spin at an arc boundary.
     */
    private void checkSparks() {
        short x = (short) ((posX >> 16) + carOffsets[bodyFrames[drawDirection][0] * 2] * 12 / 8);
        short y = (short) ((posY >> 16) + carOffsets[bodyFrames[drawDirection][0] * 2 + 1] * 12 / 8);
        short cellX = (short) (x / 768 * 768);
        short cellY = (short) (y / 384 * 384);
        for (int i = 0; i < 4; i++) {
            if ((pickups[i][0] & 0x8000) != 0) {
                short pickupX = (short) (pickups[i][1] / 768 * 768);
                short pickupY = (short) (pickups[i][2] / 384 * 384);
                if (cellX == pickupX && cellY == pickupY || tileX == pickupX && tileY == pickupY) {
                    if ((cellX == pickupX & cellY == pickupY) && sparkInRange(x, y, bodyFrames[drawDirection][0], i)
                            && (!bouncing || animFrame % 8 == 0) && (slideType != 1 || animFrame % 8 == 0)) {
                        DakarCanvas.playSound(DakarCanvas.winSound);
                        byte kind = (byte) (pickups[i][0] & 0xf);
                        // Kinds 0..2 empty the drive, terrain or slide gauge, and kinds 3..5 do
                        // the same and start that lock while cancelling the other two. Kinds 6..8
                        // add time: kind 7 adds (7 - 5) * 3 * 1000 = 6000, capped at 99000.
                        if (kind == 0) {
                            hitCoin();
                        } else if (kind == 1) {
                            hitTerrainPickup();
                        } else if (kind == 2) {
                            hitBoost();
                        } else if (kind >= 6 && kind <= 8) {
                            DakarCanvas.remainingTime[DakarCanvas.currentPlayer] += (kind - 5) * 3 * 1000;
                            if (DakarCanvas.remainingTime[DakarCanvas.currentPlayer] > 99000) {
                                DakarCanvas.remainingTime[DakarCanvas.currentPlayer] = 99000;
                            }
                        } else if (kind == 3) {
                            hitCoin();
                            driveLockTimer = 150;
                            driveLockState = 1;
                            slideLockTimer = 0;
                            terrainLockTimer = 0;
                        } else if (kind == 4) {
                            hitTerrainPickup();
                            terrainLockState = 1;
                            terrainLockTimer = 200;
                            driveLockTimer = 0;
                            slideLockTimer = 0;
                        } else if (kind == 5) {
                            hitBoost();
                            slideLockState = 1;
                            slideLockTimer = 200;
                            driveLockTimer = 0;
                            terrainLockTimer = 0;
                        }
                        clearSpark(i);
                    }
                } else {
                    clearSpark(i);
                }
            }
        }
    }

    /**
     * A full gauge earns the next higher cap and a badge, and the gauge is emptied either way.
     */
    private void hitCoin() {
        if (driveGauge >= 650) {
            lowerSpeedCap();
            driveGaugeState = 2;
        }
        driveGauge = 0;
    }

    private void hitTerrainPickup() {
        if (terrainGauge >= 40) {
            lowerSpeedCap();
            terrainGaugeState = 2;
        }
        terrainGauge = 0;
    }

    private void hitBoost() {
        if (slideGauge >= 250) {
            lowerSpeedCap();
            slideGaugeState = 2;
        }
        slideGauge = 0;
    }

    /**
     * True when any corner of the box from (x, y) to (x + first size entry, y + second size entry)
     * lies in the inclusive 24x24 square at the pickup. The top corners are tried when the top
     * edge is in range, the bottom corners otherwise.
     */
    private boolean sparkInRange(short x, short y, short frame, int index) {
        if (y >= pickups[index][2] && y <= pickups[index][2] + 24) {
            if (x >= pickups[index][1] && x <= pickups[index][1] + 24
                    || x + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2] >= pickups[index][1]
                    && x + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2] <= pickups[index][1] + 24) {
                return true;
            }
        } else if (y + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2 + 1] >= pickups[index][2]
                && y + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2 + 1] <= pickups[index][2] + 24
                && (x >= pickups[index][1] && x <= pickups[index][1] + 24
                || x + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2] >= pickups[index][1]
                && x + DakarCanvas.enemySprites.frameSizes[(frame + 13) * 2] <= pickups[index][1] + 24)) {
            return true;
        }
        return false;
    }

    /**
     * Frees the slot and writes 15 into the nibble the pickup came from, using the 0x4000 tag, so
     * followTrack's check skips it from then on. x is taken modulo 3840 to find the stage column.
     */
    private void clearSpark(int index) {
        pickups[index][0] &= 0x7fff;
        byte cell = DakarCanvas.stageDataVariant[pickups[index][2] / 384 * 5 + pickups[index][1] % 3840 / 768];
        byte marked;
        if ((pickups[index][0] & 0x4000) == 0) {
            marked = (byte) (cell | 0xf0);
        } else {
            marked = (byte) (cell | 0xf);
        }
        DakarCanvas.stageDataVariant[pickups[index][2] / 384 * 5 + pickups[index][1] % 3840 / 768] = marked;
    }

    /**
     * The limit word keeps its axis in bits 14..15 and a 14-bit offset whose bit 13 is a sign:
     * 0x3FF0 becomes 0xFFF0, which is -16. The axes are x, y + x, y and y - x, and the offset is
     * added to the tile origin along the same axis.
     */
    private boolean touchesTrack(short x, short y, short sum, short diff) {
        short limit;
        if ((lineLimit & 0x2000) != 0) {
            limit = (short) (lineLimit | 0xc000);
        } else {
            limit = (short) (lineLimit & 0x3fff);
        }
        // The top two bits choose the axis the line is measured along
        int axis = lineLimit & 0xc000;
        if (axis == 0) {
            if (crossedLimit(x, (short) (limit + tileX))) {
                return true;
            }
        } else if (axis == 16384) {
            if (crossedLimit(sum, (short) (limit + (tileY + tileX)))) {
                return true;
            }
        } else if (axis == 32768) {
            if (crossedLimit(y, (short) (limit + tileY))) {
                return true;
            }
        } else if (crossedLimit(diff, (short) (limit + (tileY - tileX)))) {
            return true;
        }
        return false;
    }

    /**
     * When bits 13..14 are clear, the whole record is stepped over and the chain stops. Otherwise
     * the position moves one word less, so the next command word follows the arguments directly
     * without its own limit word: a two-word record moves by 1 and the next command is read at the
     * old index + 2.
     */
    private boolean advanceTrack(short command, short step) {
        if ((command & 0x6000) == 0) {
            trackIndex += step;
            return true;
        }
        trackIndex += step - 1;
        return false;
    }

    /**
     * Moving on ground types 0 or 2 launches up to one dust puff per wheel, each into the first
     * free slot. 0x8000 or 0x8002 picks start frame 0 or 2, the net offsets are +0 and +36 pixels,
     * and the puff drifts at two thirds of the car's integer velocity with its first step already
     * applied.
     */
    private void spawnParticles() {
        if (speed > 0 && (surface == 0 || surface == 2) && (!bouncing || animFrame % 8 == 0) && (slideType != 1 || animFrame % 8 == 0)) {
            for (int wheel = 0; wheel < 2; wheel++) {
                int slot = 0;
                while (slot < 4) {
                    if ((particles[slot][0] & 0x8000) != 0) {
                        slot++;
                        continue;
                    }
                    particles[slot][0] = DakarCanvas.randomUpTo(1) == 0 ? (short) -32768 : (short) -32766;
                    if (wheel == 0) {
                        particles[slot][1] = (short) ((posX >> 16) + carOffsets[carDirection * 2] * 12 / 8 + leftWheelOffsets[carDirection * 2] * 12 / 8 - 4 + 4);
                        particles[slot][2] = (short) ((posY >> 16) + carOffsets[carDirection * 2 + 1] * 12 / 8 + leftWheelOffsets[carDirection * 2 + 1] * 12 / 8 - 4 + 40);
                    } else {
                        particles[slot][1] = (short) ((posX >> 16) + carOffsets[carDirection * 2] * 12 / 8 + rightWheelOffsets[carDirection * 2] * 12 / 8 - 4 + 4);
                        particles[slot][2] = (short) ((posY >> 16) + carOffsets[carDirection * 2 + 1] * 12 / 8 + rightWheelOffsets[carDirection * 2 + 1] * 12 / 8 - 4 + 40);
                    }
                    particles[slot][3] = (short) (velXInt * 2 / 3);
                    particles[slot][4] = (short) (velYInt * 2 / 3);
                    particles[slot][1] += (short) (velXInt * 2 / 3);
                    particles[slot][2] += (short) (velYInt * 2 / 3);
                    break;
                }
            }
        }
    }

    /**
     * Moves each puff by its velocity and frees it when its frame count reaches 2 or 4, so each
     * puff lasts two updates. Every puff is cleared once the car finishes.
     */
    private void updateParticles() {
        for (int i = 0; i < 4; i++) {
            if ((particles[i][0] & 0x8000) != 0) {
                particles[i][0]++;
                particles[i][1] += particles[i][3];
                particles[i][2] += particles[i][4];
                if ((particles[i][0] & 7) == 2 || (particles[i][0] & 7) == 4 || finished) {
                    particles[i][0] = 0;
                }
            }
        }
    }

    /**
     * The terrain gauge fills one per frame on surface 2, paused mid-bounce and mid-spin except at
     * arc boundaries. Each gauge that fills moves speedLevel up once, which lowers the cap. Lock
     * timers count down and flag their badge when they reach 0.
     */
    private void updateTimers() {
        if (terrainGauge < 40 && terrainLockTimer == 0 && surface == 2 && (!bouncing || animFrame % 8 == 0) && (slideType != 1 || animFrame % 8 == 0)) {
            terrainGauge++;
            if (terrainGauge == 40) {
                terrainGaugeState = 1;
                raiseSpeedCap();
            }
        }
        if (driveGauge < 650 && driveLockTimer == 0) {
            driveGauge += accelLevel;
            if (driveGauge >= 650) {
                driveGauge = 650;
                driveGaugeState = 1;
                raiseSpeedCap();
            }
        }
        // startTurn can push the slide gauge past 250, for example 230 + 60; the overshoot is
        // clamped here.
        if (slideGauge > 250) {
            slideGauge = 250;
            slideGaugeState = 1;
            raiseSpeedCap();
        }
        if (driveLockTimer != 0) {
            driveLockTimer--;
            if (driveLockTimer == 0) {
                driveLockState = 2;
            }
        }
        if (terrainLockTimer != 0) {
            terrainLockTimer--;
            if (terrainLockTimer == 0) {
                terrainLockState = 2;
            }
        }
        if (slideLockTimer != 0) {
            slideLockTimer--;
            if (slideLockTimer == 0) {
                slideLockState = 2;
            }
        }
    }

    /**
     * Moves to the next lower cap, 22528 to 18773 from level 0, and stops at level 3.
     */
    private void raiseSpeedCap() {
        speedLevel++;
        if (speedLevel == 4) {
            speedLevel = 3;
        }
        speedCap = speedCaps[speedLevel];
    }

    /**
     * Moves back to the next higher cap, stopping at level 0's 22528.
     */
    private void lowerSpeedCap() {
        speedLevel--;
        if (speedLevel < 0) {
            speedLevel = 0;
        }
        speedCap = speedCaps[speedLevel];
    }
}
