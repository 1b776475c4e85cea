/*
 * Simulates and draws one car on a tiled stage that wraps horizontally. Each update samples the
 * surface tiles under the car and runs the spin, skid and jump states. It then turns the heading
 * from key codes or from targets set by the track script, and adjusts speed against a cap. Next it
 * moves the 16.16 fixed-point position, tests item pickups and executes the script commands whose
 * trigger lines have been crossed. spawn prepares the cell, script position and heading that
 * update reads, so it runs before the first update. render, renderEffects and renderPopups draw
 * the result; render also sets drawFrame and blinkPhase, and renderPopups clears the one-shot
 * event bytes after showing them.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car implements GameConstants
{

    /**
     * Index into DakarGame.lineData of the next trigger record of the track script. It is static,
     * so every Car shares one script position. spawn and each 0xB00 cell change set it to
     * DakarGame.lineDataOffsets of the current cell.
     */
    public static short trackPos;
    /**
     * frame is the direction sprite 0..31 that follows heading and leads it during key turns.
     * drawFrame is the index render actually drew, which differs from frame while sliding and is
     * read back by renderEffects and checkPickups.
     */
    public        byte  frame, drawFrame;
    /**
     * Position in 16.16 fixed point: the pixel coordinate is posX >> 16, so spawn shifts its
     * arguments left by 16 and the 0xB00 wrap moves posX by 0xA00 << 16.
     */
    public        int   posX, posY;
    public        short screenX, screenY;
    /**
     * Heading in tenths of a direction step, kept in 0..319. heading is its value rounded to the
     * nearest of 32 steps, so 315..319 round to 32 and are folded to 0.
     */
    public        short headingTenths, prevHeadingTenths;
    public        boolean finished;
    public        short speed;
    public        boolean sliding;
    /**
     * 0 for normal driving, 1 for a spin with bounce offsets, 2 for a short skid. chooseTurn picks
     * 1 or 2 from how far the heading is from the edge tile's direction, and updateSlide returns
     * it to 0.
     */
    public        byte mode;
    /**
     * 0 when no key turn is in progress, 1 while the key held in steerDir keeps turning, 2 while
     * frame is rotated back onto heading after the key changes or is released.
     */
    public        byte steerState;
    public        boolean airborne;
    public        boolean jumpPeak;
    public        boolean jumpPhase;
    public        short slideKind;
    public        byte speedTierIndex;
    /**
     * Speed caps indexed by speedTierIndex 0..3. Each filled charge meter moves the index up one,
     * which selects the next lower cap, and each spent full meter moves it back down.
     */
    public static final short[] speedCapTable = {0x4400, 0x38AA, 0x3300, 0x2D55};
    /**
     * boostCharge counts ticks on surface code 2 up to 40, nitroCharge sums dragRate up to 0x28A,
     * and repairCharge grows with each spin or skid up to 0xFA. Reaching a limit raises the
     * matching ready event and calls raiseSpeedCap.
     */
    public        int boostCharge;
    /**
     * boostTimer, nitroTimer and starTimer are tick countdowns started by item types 4, 3 and 5.
     * Only one runs at a time, because each of those pickups clears the other two.
     */
    public        short boostTimer;
    public        int nitroCharge;
    public        short nitroTimer;
    public        int repairCharge;
    public        short starTimer;
    /**
     * One-shot events read by renderPopups: 1 means a meter has filled or an effect has started, 2
     * means it was spent or ended. renderPopups sets each back to 0 after drawing its badge.
     */
    public        byte nitroReadyEvent;
    public        byte boostReadyEvent;
    public        byte repairReadyEvent;
    public        byte nitroEvent;
    public        byte boostEvent;
    public        byte starEvent;
    /**
     * Four shared item slots of {flags, x, y}. Bit 0x8000 marks a slot active, bit 0x4000 records
     * that the item came from the low nibble of its stage byte, and the low four bits are the item
     * type.
     */
    public static short[][] itemSlots = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Entries 0..3 hold the decoded image of each item slot; entry 4 is scratch space that
     * drawBadge overwrites on every call.
     */
    public static Image[] itemImages = new Image[5];

    /**
     * Two bytes per frame 0..31, an x and a y offset, added to the pixel position to place both
     * sprite layers and to find the point sampleTerrain reads.
     */
    public static final byte[] spriteOffsets = {-5, -11, -5, -11, -6, -12, -6, -12, -8, -12, -9, -12, -9, -12, -10, -11, -10, -11, -12, -10, -12, -7, -12,
            -6, -12, -4, -12, -4, -12, -3, -11, -3, -10, -3, -9, -3, -8, -3, -8, -3, -8, -3, -7, -3, -7, -3, -6, -2, -5, -3, -4, -3, -3, -3, -3, -4, -3,
            -4, -3, -6, -3, -7, -3, -10};

    /**
     * Extra x,y offsets per frame, added only for the lower layer drawn from carFrames.
     */
    public static final byte[] spriteShadows = {1, 3, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, -1, 3, 1, 0, 0, 0, 0, -1, 0, -2, 0, -1, 0, -1, 1, 0, 1, 1, 1,
            0, 0, 0, 1, 0, 0, 1, -1, 0, 0, 0, -1, 0, -1, 1, 0, 0, 0, -1, 0, -1, 1, -2, 0, -1, 0, 0, 0, 0};

    /**
     * Speed added per tick while below speedCap, indexed by decelCounter / 3 (0..9). The entries
     * grow, so acceleration rises the longer it lasts.
     */
    public static final short[] brakeDecel = {8, 12, 18, 27, 42, 73, 128, 225, 393, 650};
    /**
     * Speed removed per tick while above the cap or while key code 53 is held at speed 5120 or
     * more. slowdownIndex climbs to 9 and stays there until acceleration resets it, so the loss
     * grows from 128 to 3400 per tick.
     */
    public static final short[] slowdownTable = {128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400};

    /**
     * effectOffsetsA and effectOffsetsB give, per frame, the x,y offset within the sprite where
     * spawnEffect places its first and second particle.
     */
    public static final byte[] effectOffsetsA = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10,
            6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12,
            11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3};
    public static final byte[] effectOffsetsB = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1,
            8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12,
            8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7};

    /**
     * Priority of each surface code 0..21 when sampleTerrain picks one of the four sampled tiles.
     * The higher value wins, and code 0 has priority 0, so any sampled non-zero code replaces it.
     */
    public static final byte[] surfaceGrip =
            {0, 0x2, 0x1, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0x3, 0x3, 0xA};
    /**
     * One row per turnIndex 0..7: {frame, manipulation} for turnSide 1, then {frame, manipulation}
     * for turnSide 2. Used for the pose of a mode 2 skid.
     */
    public static final short[][] frameTable = {{19, 90, 19, 0x4000}, {17, 90, 17, 0x205A}, {19, 180,
            19, 0x205A}, {17, 180, 17, 0x2000}, {19, 270, 19, 0x2000}, {17, 270, 17, 0x210E}, {19, 0, 19, 0x405A},
            {17, 0, 17, 0x4000},};
    /**
     * Two draw frames per turnIndex, the first for turnSide 1; render uses them as drawFrame
     * during a mode 1 spin.
     */
    public static final byte[] turnSlots = {8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};
    /**
     * Two rows per turnIndex, the first for turnSide 1. Each row holds four {image, transform}
     * pairs, one per poseStep value 0..3.
     */
    public static final short[][] frameSequence = {{19, 180, 20, 180, 20, 0x205A, 19,
            0x205A}, {19, 0x405A, 20, 0x405A, 20, 0, 19, 0}, {17, 0x4000, 18, 0x4000, 18, 0, 17, 0},
            {17, 180, 18, 180, 18, 0x2000,
                    17, 0x2000}, {19, 270, 20, 270, 20, 0x2000, 19, 0x2000}, {19, 0x4000, 20, 0x4000, 20, 90, 19, 90},
            {17, 270, 18, 270, 18, 0x210E, 17, 0x210E}, {17, 0x205A, 18, 0x205A, 18, 90, 17, 90},
            {19, 0, 20, 0, 20, 0x405A, 19, 0x405A}, {19, 0x205A, 20, 0x205A, 20, 180, 19, 180},
            {17, 0, 18, 0, 18, 0x4000, 17, 0x4000}, {17, 0x2000, 18, 0x2000, 18, 180, 17, 180},
            {19, 90, 20, 90, 20, 0x4000, 19, 0x4000}, {19, 0x2000, 20, 0x2000, 20, 270, 19, 270},
            {17, 90, 18, 90, 18, 0x205A, 17, 0x205A}, {17, 0x210E, 18, 0x210E, 18, 270, 17, 270},};
    /**
     * Three bytes per speed tier 0..3 from speedTier: ticks per pose (sequenceLen), poses before
     * the spin stops (sequenceEnd), and the divisor that turns entry speed into per-tick friction.
     */
    public static final byte[] gearTable =
            {0x2, 0x8, 0xC, 0x2, 0xC, 0x13, 0x1, 0x10, 0x19, 0x1, 0x14, 0x1E};
    /**
     * Bounce offsets read by phase, eight per row. speedTier starts phase at 0, 8, 16 or 24, so
     * the fastest tier gets the row peaking at 12, tier 2 peaks at 8, and the two slowest peak at
     * 4.
     */
    public static final byte[] turnTable =
            {0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Bounce offsets for the second, shorter hop while jumpPeak is set, indexed by phase 0..3.
     */
    public static final byte[] driftTable = {0, 2, 3, 2};

    /**
     * Direction 0..31 assigned to each surface code 3..18, at index code − 3. isAligned uses this
     * table when heading is below 4 or at least 0x15.
     */
    public static final byte[] angleTableA = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};

    /**
     * Same mapping, used for headings 4..0x14. It differs from angleTableA only at indices 6 and
     * 7.
     */
    public static final byte[] angleTableB = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};

    /**
     * Surface codes of the four tiles sampleTerrain reads, in the order corner, right, below,
     * below-right. tryStartSlide counts only the first three.
     */
    public static       byte[]     surfaces  = new byte[4];
    /**
     * Per frame 0..31, the image index and DirectGraphics manipulation of the upper sprite layer.
     * checkPickups also uses its image index to pick sprite offsets and sizes.
     */
    public static final short[][]  itemFrames = {{0, 0x0}, {1, 0x0}, {2, 0x0}, {3, 0x0},
            {4, 0x0}, {3, 0x2000}, {2, 0x2000}, {1, 0x2000}, {0, 0x2000}, {16, 0x2000},
            {15, 0x2000},
            {14, 0x2000}, {13, 0x2000}, {12, 0x2000}, {11, 0x2000}, {10, 0x2000},
            {9, 0x2000}, {8, 0x2000}, {7, 0x2000},
            {6, 0x2000}, {5, 0x0}, {6, 0x0}, {7, 0x0}, {8, 0x0}, {9, 0x0}, {10, 0x0},
            {11, 0x0}, {12, 0x0}, {13, 0x0}, {14, 0x0},
            {15, 0x0}, {16, 0x0}};
    /**
     * Per frame 0..31, the image index (offset by 21 when drawn) and DirectGraphics manipulation
     * of the lower sprite layer.
     */
    public static final short[][]  carFrames  = {{0, 0x0}, {1, 0x0}, {2, 0x0},
            {3, 0x0}, {4, 0x0}, {3, 0x2000}, {2, 0x2000}, {1, 0x2000}, {0, 0x2000},
            {1, 0x10E}, {2, 0x10E}, {3, 0x10E}, {4, 0x10E}, {3, 0x410E}, {2, 0x410E},
            {1, 0x410E},
            {0, 0x6000}, {1, 0x6000}, {2, 0x6000}, {3, 0x6000}, {4, 0x4000}, {3, 0x4000},
            {2, 0x4000}, {1, 0x4000}, {0, 0x4000},
            {1, 0x5A}, {2, 0x5A}, {3, 0x5A}, {4, 0x5A}, {3, 0x405A}, {2, 0x405A},
            {1, 0x405A},};
    /**
     * Three ascending squared-distance limits per curveType; chooseAiTarget sorts the distance to
     * the script target into bands 0..3 with them.
     */
    public static final int[]      gripThresholds =
            {0x900, 0x1000, 0x1900, 0x1900, 0x2400, 0x3100, 0x7900, 0x9000, 0xA900};
    /**
     * Ascending limits for the slope |dy| * 256 / |dx|; each limit the slope reaches advances the
     * directionTable key by 2.
     */
    public static final short[]    slopeLimits =
            {0x19, 0x4E, 0x89, 0xD2, 0x138, 0x1DF, 0x34C, 0xA27, 0x7FFF};
    /**
     * 72 bytes in four groups of 18, one group per sign combination of the vector to the target,
     * each holding nine slope steps as pairs. chooseAiTarget reads the even byte of a pair when
     * aiFlag is 0 and the odd byte when it is 1.
     */
    public static final byte[] directionTable = {16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10,
            26, 9, 25, 8, 24, 16, 0, 17, 1, 18, 2,
            19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13,
            28, 12, 27, 11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};

    /**
     * 0 while steering is free, 1 while the car heads for a script target point (commands 0x300
     * and 0xD00), 2 while it makes the final turn to targetHeading after command 0x200.
     */
    private byte  steerPhase;
    /**
     * Set by command 0xD00 and cleared by 0x200 and 0x300. When set, chooseAiTarget gives the
     * counter-steer key a rate of 10 instead of 3.
     */
    private byte  curveFlag;
    /**
     * Per-tick displacement in 16.16 fixed point, assigned only by updateVelocity from speed and
     * heading.
     */
    private int   velX, velY;
    /**
     * Whole-pixel velocity captured at the start of update, before steering changes velX;
     * spawnEffect uses it for particle drift.
     */
    private short velXShort, velYShort;
    /**
     * Heading as one of 32 direction steps; its cosTable pair drives the velocity.
     */
    private byte  heading;
    private byte  targetHeading;
    /**
     * Heading that free steering drifts back to when no key is held. It is set on spawn, on a
     * respawn and when a 0x200 turn completes.
     */
    private byte  lastHeading;
    /**
     * Tenths of a direction step applied per steering call: 6 in free steering, otherwise the
     * aiTarget chosen on the previous tick.
     */
    private byte  steerRate;
    /**
     * Steer rate chosen by chooseAiTarget for the next tick. 0 stops turning, and 20 is the
     * largest value it picks.
     */
    private byte  aiTarget;
    /**
     * Direction in which the script expects the turn: 0 when the aim lies upward (increasing
     * steps), 1 when it lies downward.
     */
    private byte  aiFlag;
    private byte  curveType;
    /**
     * Script target point in rotated coordinates, x + y and y − x, computed as the record's
     * offsets plus the cell origin in the same form.
     */
    private short targetX, targetY;
    private byte  steerDir;
    /**
     * steerAcc and steerAccRight accumulate steps in each turn direction. Each time one reaches 4
     * while the frame lead is under 4, steerCount grows, and frame is drawn steerCount steps ahead
     * of heading.
     */
    private byte  steerAcc;
    private byte  steerAccRight;
    private byte  steerCount;
    /**
     * Ticks a jump hold lasts. It is set from the speed tier at takeoff and decremented while
     * jumpPhase is set.
     */
    private byte  jumpCounter;
    /**
     * Speed removed per tick while airborne; set to 64 at each takeoff.
     */
    private short jumpDrag;
    private byte  blinkPhase;
    /**
     * Four dust particles of {flags and counter, x, y, dx, dy}. Bit 0x8000 marks a live particle,
     * and the low bits count images from its start image.
     */
    private short[][] effects = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    private byte  slowdownIndex;
    /**
     * Three times the brakeDecel index used while accelerating, capped at 27. A value of 0 means
     * it is recomputed from the current speed.
     */
    private byte  decelCounter;
    private short speedCap;
    /**
     * Set by chooseAiTarget when the heading is more than two steps off the aim. It blocks
     * acceleration in applyDrag and makes applyFriction slow the car.
     */
    private boolean brakeHint;
    /**
     * surface is the code chosen under the car, lastSurface the edge code that started the current
     * slide, surfaceIdx where findSurface resumes its scan, and travelDir the edge direction the
     * car is pushed along.
     */
    private byte    surface, lastSurface, surfaceIdx, travelDir;
    /**
     * Set when a further edge is met during a mode 1 spin. It keeps the spin's side and pose
     * instead of starting a new sequence.
     */
    private boolean driftDecided;
    /**
     * Current pose 0..3 within a frameSequence row; turnSide picks one of the turnIndex's two rows
     * and turnIndex one of eight sectors of travelDir.
     */
    private byte    poseStep;
    private byte    turnSide;
    private byte    turnIndex;
    /**
     * DirectGraphics manipulation for the upper layer while sliding, taken from the same table
     * entry as frame.
     */
    private short frameTransform;
    private byte  sequenceLen;
    private byte  sequenceEnd;
    /**
     * Speed lost per tick during a spin, fixed when the spin starts.
     */
    private short friction;
    /**
     * Zero while a spin runs; set to 7 when it stops and counted down to the respawn.
     */
    private byte  slipTimer;
    private byte  sequencePos;
    private byte  ticks;
    private byte  targetDir;
    /**
     * Checkpoint recorded by command 0x800: the position, the direction (targetDir) and the script
     * position restored when a spin ends.
     */
    private short resetX, resetY;
    private short resetScript;
    /**
     * Shared tick counter of spins and jumps. It indexes turnTable and driftTable, and many checks
     * act only when it is a multiple of 8.
     */
    private byte    phase;
    private byte    skidTimer;
    private byte    dragRate;
    /**
     * Pixel origin of the 512 by 256 block whose script is running; offsets in script commands are
     * relative to it.
     */
    private short cellX, cellY;
    private short cellIndex;
    /**
     * Set by command 0x400: the next record holds an alternative trigger line two words further
     * on.
     */
    private boolean trackBranch;
    /**
     * Set by command 0x400 and cleared by 0x200 and 0x300. It lets a key restart a turn during
     * alignment and makes chooseAiTarget use rate 10 for counter-steering.
     */
    private byte    forceSteer;
    /**
     * Words of the record being executed. The top bit of probeY also sets the crossing direction
     * used by isBeyond.
     */
    private short probeX, probeY;
    /**
     * Five-bit value taken from the last 0xB00 cell change (16 after spawn); command 0xC00
     * compares against it.
     */
    private byte  trackSpeed;
    /**
     * Index parts into the stage byte arrays: cellRow is five times the block row, and cellColumn
     * is the wrapped block column.
     */
    private short cellColumn, cellRow;
    /**
     * Eight dx,dy pairs in pixels for stepping to a neighbouring block in command 0xB00, selected
     * by the low three bits of the command word.
     */
    private final short[] cellOffsets = {-0x200, 0x100, -0x200, 0, -0x200, -0x100, 0, -0x100, 0x200, -0x100, 0x200, 0, 0x200,
            0x100, 0, 0x100,};

    /**
     * Places the car at pixel (x, y), facing direction 16 and standing still, with every meter,
     * timer and state reset. setCell runs first because trackPos is looked up from the resulting
     * cellIndex. Only the flag words of effects and item slots are cleared; their coordinates are
     * left as they were.
     */
    public void spawn(short x, short y)
    {
        setCell(x, y);
        trackPos = DakarGame.lineDataOffsets[cellIndex];
        trackSpeed = 16;
        posX = x << 16;
        posY = y << 16;
        drawFrame = 16;
        frame = 16;
        heading = 16;
        targetHeading = 16;
        lastHeading = 16;
        headingTenths = (short) (heading * 10);
        prevHeadingTenths = headingTenths;
        speed = 0;
        starTimer = 0;
        starEvent = 0;
        nitroTimer = 0;
        nitroEvent = 0;
        boostEvent = 0;
        boostTimer = 0;
        repairCharge = 0;
        nitroCharge = 0;
        boostCharge = 0;
        repairReadyEvent = 0;
        nitroReadyEvent = 0;
        boostReadyEvent = 0;
        mode = 0;
        steerState = 0;
        surface = 0;
        sliding = false;
        driftDecided = false;
        slideKind = 0;
        speedCap = 0x4400;
        speedTierIndex = 0;
        // With speed 0 this zeroes velX and velY.
        updateVelocity();
        finished = false;
        trackBranch = false;
        jumpPeak = false;
        airborne = false;
        jumpPhase = false;
        phase = 0;
        for (int i = 0; i < 4; i++)
        {
            effects[i][0] = 0;
            itemSlots[i][0] = 0;
        }
    }

    /**
     * Advances the car one tick, and the order matters. Surfaces are sampled before the slide and
     * turn logic reads them. steerRate uses the aiTarget chosen at the end of the previous tick,
     * and updateTimers reads the dragRate set by the previous applyDrag. velXShort is captured
     * before steering changes velocity. chooseAiTarget, checkPickups and runTrackCommands see the
     * position after this tick's move.
     */
    public void update()
    {
        sampleTerrain();
        updateSlide();
        chooseTurn();
        // Free steering turns six tenths of a step per call; in script phases the rate comes from
        // chooseAiTarget.
        if (steerPhase == 0)
        {
            steerRate = 6;
        }
        else
        {
            steerRate = aiTarget;
        }
        updateTimers();
        velXShort = (short) (velX >> 16);
        velYShort = (short) (velY >> 16);
        computeSpeed();
        updateSteerMode();
        updateSteering();
        applyDrag();
        updateEffects();
        applyFriction();
        updateJump();
        tryStartSlide();
        spawnEffect();
        posX += velX;
        posY += velY;
        chooseAiTarget();
        checkPickups();
        runTrackCommands();
    }

    /**
     * Draws the car in two layers: a lower one from carFrames with extra offsets, and an upper one
     * at the plain frame offsets. The frames come from the slide, jump or driving state.
     */
    public void render(DirectGraphics dg)
    {
        // drawFrame follows frame except during a slide, where it is replaced below.
        drawFrame = frame;
        if (sliding)
        {
            byte ty;
            if (mode == 1)
            {
                if (turnSide == 1)
                {
                    drawFrame = turnSlots[(turnIndex << 1)];
                }
                else
                {
                    drawFrame = turnSlots[(turnIndex << 1) + 1];
                }
                // The bounce offset moves only the lower layer, diagonally by the same amount on
                // both axes; a standing car gets none.
                ty = turnTable[phase];
                if (speed == 0)
                {
                    ty = 0;
                }
                // Vibration fires once per eight phase steps, at the start of each bounce row.
                if (phase % 8 == 0)
                {
                    DakarGame.vibrate(200);
                }
            }
            else
            {
                // Outside a mode 1 spin, drawFrame is the sector's base direction turnIndex * 4,
                // so the lower layer of a skid shows one of eight fixed directions; turnIndex 3
                // gives frame 12.
                drawFrame = (byte) (turnIndex << 2);
                ty = 0;
            }
            dg.drawImage(DakarGame.hudSprite.frameImages[carFrames[drawFrame][0] + 21],
                    screenX + spriteOffsets[(drawFrame << 1)]
                            + spriteShadows[(drawFrame << 1)]
                            + ty,
                    screenY + spriteOffsets[(drawFrame << 1) + 1]
                            + spriteShadows[(drawFrame << 1) + 1]
                            + ty, 0, carFrames[drawFrame][1]);
            // During a slide the upper layer uses frame directly as the image index, with
            // frameTransform, both set from frameTable or frameSequence.
            dg.drawImage(DakarGame.hudSprite.frameImages[frame], screenX + spriteOffsets[(drawFrame << 1)],
                    screenY + spriteOffsets[(drawFrame << 1) + 1], 0, frameTransform);
        }
        else if (airborne)
        {
            int blink = 0;
            byte ty;
            // During the second hop the shorter driftTable row gives the offset; otherwise
            // turnTable continues from the phase set by speedTier.
            if (jumpPeak)
            {
                ty = driftTable[phase];
            }
            else
            {
                ty = turnTable[phase];
            }
            if (phase % 8 == 0)
            {
                DakarGame.vibrate(200);
            }
            dg.drawImage(DakarGame.hudSprite.frameImages[carFrames[frame][0] + 21],
                    screenX + spriteOffsets[(frame << 1)]
                            + spriteShadows[(frame << 1)]
                            + ty,
                    screenY + spriteOffsets[(frame << 1) + 1]
                            + spriteShadows[(frame << 1) + 1]
                            + ty, 0, carFrames[frame][1]);
            dg.drawImage(DakarGame.hudSprite.frameImages[itemFrames[frame][0]], screenX + spriteOffsets[(frame << 1)],
                    screenY + spriteOffsets[(frame << 1) + 1], 0, itemFrames[frame][1]);
        }
        else
        {
            dg.drawImage(DakarGame.hudSprite.frameImages[carFrames[frame][0] + 21], screenX + spriteOffsets[(frame << 1)]
                    + spriteShadows[(frame
                    << 1)], screenY
                    + spriteOffsets[(frame << 1) +
                    1] + spriteShadows[(frame << 1) + 1], 0, carFrames[frame][1]);
            byte blink;
            // The upper layer is lifted one pixel on ticks where randomInt(5) reaches the
            // threshold. The threshold is lower on surface code 2, so this jitter comes more often
            // there, and a stopped car never jitters.
            if ((byte) DakarGame.randomInt(5)
                    >= (surface == 0x2 ? 4 : 5)
                    && speed != 0)
            {
                blink = 1;
            }
            else
            {
                blink = 0;
            }
            if (surface == 0x2)
            {
                if (!finished)
                {
                    DakarGame.vibrate(10);
                }
            }
            else if (boostCharge >= 40)
            {
                // With a full boostCharge the lift alternates every frame through blinkPhase,
                // replacing the random choice.
                blink = (byte) (blinkPhase ^ 1);
                if (blink == 1 && !finished)
                {
                    DakarGame.vibrate(10);
                }
            }
            if (finished)
            {
                blink = 0;
            }
            blinkPhase = blink;
            dg.drawImage(DakarGame.hudSprite.frameImages[itemFrames[frame][0]], screenX + spriteOffsets[(frame << 1)],
                    screenY + spriteOffsets[(frame << 1) + 1] - blink, 0, itemFrames[frame][1]);
        }
    }

    /**
     * Draws live particles with image (flags & 0x3FFF) + 27, so the counter bits choose successive
     * images. During a mode 1 spin every particle is drawn at the car's sprite position; otherwise
     * its world coordinates are shifted by DakarGame.worldX and worldY.
     */
    public void renderEffects(DirectGraphics dg)
    {
        for (int i = 0; i < 4; i++)
        {
            if ((effects[i][0] & 0x8000) == 0)
            {
                continue;
            }
            if (mode == 1)
            {
                dg.drawImage(DakarGame.hudSprite.frameImages[(effects[i][0] & 0x3FFF) + 27],
                        screenX
                                + spriteOffsets[drawFrame <<
                                1], screenY
                                + spriteOffsets[(drawFrame <<
                                1) + 1], 0, 0);
            }
            else
            {
                dg.drawImage(DakarGame.hudSprite.frameImages[(effects[i][0] & 0x3FFF) + 27], effects[i][1] - DakarGame.worldX,
                        effects[i][2] - DakarGame.worldY, 0, 0);
            }
        }
    }

    /**
     * Draws HUD badges for the one-shot events and clears each event afterwards, so a badge
     * appears for one call only. The three timed effects share x = 66. When one has fewer than 30
     * ticks left, its icon and icon 3 alternate every four frames with nothing drawn in between,
     * and icon 3 is skipped after the finish.
     */
    public void renderPopups(Graphics g)
    {
        if (boostReadyEvent == 1)
        {
            drawBadge((byte) 5, (short) 25, g);
        }
        else if (boostReadyEvent == 2)
        {
            drawBadge((byte) 1, (short) 25, g);
        }
        boostReadyEvent = 0;
        if (nitroReadyEvent == 1)
        {
            drawBadge((byte) 4, (short) 7, g);
        }
        else if (nitroReadyEvent == 2)
        {
            drawBadge((byte) 0, (short) 7, g);
        }
        nitroReadyEvent = 0;
        if (repairReadyEvent == 1)
        {
            drawBadge((byte) 6, (short) 43, g);
        }
        else if (repairReadyEvent == 2)
        {
            drawBadge((byte) 2, (short) 43, g);
        }
        repairReadyEvent = 0;
        if (nitroEvent == 1)
        {
            drawBadge((byte) 7, (short) 66, g);
        }
        else if (nitroEvent == 2)
        {
            drawBadge((byte) 3, (short) 66, g);
        }
        else if (nitroTimer != 0 && nitroTimer < 30)
        {
            if (DakarGame.frameCounter % 8 == 0)
            {
                drawBadge((byte) 7, (short) 66, g);
            }
            else if (DakarGame.frameCounter % 8 == 4)
            {
                if (!finished)
                {
                    drawBadge((byte) 3, (short) 66, g);
                }
            }
        }
        nitroEvent = 0;
        if (boostEvent == 1)
        {
            drawBadge((byte) 8, (short) 66, g);
        }
        else if (boostEvent == 2)
        {
            drawBadge((byte) 3, (short) 66, g);
        }
        else if (boostTimer != 0 && boostTimer < 30)
        {
            if (DakarGame.frameCounter % 8 == 0)
            {
                drawBadge((byte) 8, (short) 66, g);
            }
            else if (DakarGame.frameCounter % 8 == 4)
            {
                if (!finished)
                {
                    drawBadge((byte) 3, (short) 66, g);
                }
            }
        }
        boostEvent = 0;
        if (starEvent == 1)
        {
            drawBadge((byte) 9, (short) 66, g);
        }
        else if (starEvent == 2)
        {
            drawBadge((byte) 3, (short) 66, g);
        }
        else if (starTimer != 0 && starTimer < 30)
        {
            if (DakarGame.frameCounter % 8 == 0)
            {
                drawBadge((byte) 9, (short) 66, g);
            }
            else if (DakarGame.frameCounter % 8 == 4)
            {
                if (!finished)
                {
                    drawBadge((byte) 3, (short) 66, g);
                }
            }
        }
        starEvent = 0;
    }

    // Executes the track script commands whose trigger line the car has crossed.
    public void runTrackCommands()
    {
        // After the finish no more commands run.
        if (finished)
        {
            return;
        }
        // Trigger lines can be vertical, horizontal or diagonal, so the rotated coordinates x + y
        // and y − x are computed once for hitsWall.
        short carX = (short) (posX >> 16);
        short carY = (short) (posY >> 16);
        short diag1 = (short) (carY + carX);
        short diag2 = (short) (carY - carX);
        boolean matched = false;
        // Each record starts with a trigger word in probeX and a command word in probeY. probeY is
        // loaded before hitsWall because isBeyond reads its top bit.
        probeX = DakarGame.lineData[trackPos];
        probeY = DakarGame.lineData[trackPos + 1];
        if (!hitsWall(carX, carY, diag1, diag2))
        {
            // Without a pending branch, an uncrossed line ends the call, and the same record is
            // tested again next tick.
            if (!trackBranch)
            {
                return;
            }
            // With a branch pending, the alternative trigger two words further on is tested; if it
            // is crossed, trackPos moves to it.
            probeX = DakarGame.lineData[trackPos + 2];
            probeY = DakarGame.lineData[trackPos + 3];
            if (!hitsWall(carX, carY, diag1, diag2))
            {
                return;
            }
            trackPos += 2;
        }
        trackBranch = false;
        // Commands chain. When bits 0x6000 of a command word are set, skipCommand stops one word
        // short, so lineData[trackPos + 1] is the next command word. The chain ends when a command
        // has neither bit set, or when a word has exactly 0x4000 of them.
        while (!matched)
        {
            probeY = DakarGame.lineData[trackPos + 1];
            // Bits 8..12 hold the command number; the low byte is its argument.
            short cmd = (short) (probeY & 0x1F00);
            if ((probeY & 0x6000) == 0x4000)
            {
                matched = true;
                trackPos += 2;
            }
            else if (cmd == 0x200)
            {
                curveFlag = 0;
                forceSteer = 0;
                // Sets the heading the car must turn to; an approach to a target point in progress
                // becomes the final turn toward it.
                targetHeading = (byte) (probeY & 0xFF);
                if (steerPhase == 1)
                {
                    steerPhase = 2;
                }
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0x300)
            {
                curveFlag = 0;
                forceSteer = 0;
                steerPhase = 1;
                // curveType picks the gripThresholds row, and bit 0x80 sets the expected turn
                // direction.
                curveType = (byte) (probeY & 3);
                if ((probeY & 0x80) == 0)
                {
                    aiFlag = 0;
                }
                else
                {
                    aiFlag = 1;
                }
                // The record's offsets plus the cell origin give the target in rotated
                // coordinates: cellY + cellX for the first, cellY − cellX for the second.
                targetX = (short) (DakarGame.lineData[trackPos + 2] + (cellY + cellX));
                targetY = (short) (DakarGame.lineData[trackPos + 3] + (cellY - cellX));
                matched = skipCommand(probeY, (short) 4);
            }
            else if (cmd == 0xD00)
            {
                steerPhase = 1;
                curveFlag = 1;
                curveType = (byte) (probeY & 3);
                // Like 0x300, but the record carries two target points, and the one used depends
                // on whether key code 54 is held when the line is crossed.
                if (DakarGame.keyCode == 54)
                {
                    aiFlag = 1;
                    targetX = (short) (DakarGame.lineData[trackPos + 4] + (cellY + cellX));
                    targetY = (short) (DakarGame.lineData[trackPos + 5] + (cellY - cellX));
                }
                else
                {
                    aiFlag = 0;
                    targetX = (short) (DakarGame.lineData[trackPos + 2] + (cellY + cellX));
                    targetY = (short) (DakarGame.lineData[trackPos + 3] + (cellY - cellX));
                }
                matched = skipCommand(probeY, (short) 6);
            }
            else if (cmd == 0x700)
            {
                // Crossing this line finishes the run: later calls return at once, and applyDrag
                // brings the car to a stop.
                finished = true;
                DakarGame.frameCounter = 0;
                DakarGame.accelerating = 0;
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0x600)
            {
                DakarGame.accelerating = 1;
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0x900)
            {
                // Command 0x900 is only consumed here.
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0)
            {
                // Shows the hint whose index is the argument, decoding its arrow image from
                // DakarGame.tileCoords.
                DakarGame.showHint = true;
                DakarGame.hintIndex = (byte) (probeY & 0xFF);
                DakarGame.arrowSprite.decodeFrames((byte) DakarGame.tileCoords[DakarGame.hintIndex][0], (byte) 1);
                DakarGame.arrowSprite.drawFrames((byte) 0, (byte) 1, null, null);
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0x100)
            {
                DakarGame.showHint = false;
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0x800)
            {
                // Records a respawn checkpoint: the direction from the low five bits, and the
                // position from the two argument words plus the cell origin.
                targetDir = (byte) (probeY & 0x1F);
                resetX = (short) (DakarGame.lineData[trackPos + 2] + cellX);
                resetY = (short) (DakarGame.lineData[trackPos + 3] + cellY);
                matched = skipCommand(probeY, (short) 4);
                // Saved after skipCommand, so a respawn resumes the script just past this command.
                resetScript = trackPos;
            }
            else if (cmd == 0x500)
            {
                // The stage byte of the current block holds two item nibbles. Argument 0 selects
                // the high nibble and any other value the low one; a nibble of 0xF means the item
                // was already taken.
                short tileValue = (short) DakarGame.stageSelectData[cellRow + cellColumn];
                short encoded;
                if ((probeY & 0xFF) == 0)
                {
                    // For a stage byte 0x3A, argument 0 gives 0x8003 and a nonzero argument gives
                    // 0xC00A.
                    encoded = (short) ((tileValue & 0xF0) >> 4 | 0x8000);
                }
                else
                {
                    encoded = (short) ((tileValue & 0xF) | 0xC000);
                }
                if ((encoded & 0xF) != 0xF)
                {
                    // The item goes into the first inactive slot; if all four are active it is not
                    // placed.
                    for (int i = 0; i < 4; i++)
                    {
                        if ((itemSlots[i][0] & 0x8000) == 0)
                        {
                            itemSlots[i][0] = encoded;
                            itemSlots[i][1] = (short) (DakarGame.lineData[trackPos + 2] + cellX);
                            itemSlots[i][2] = (short) (DakarGame.lineData[trackPos + 3] + cellY);
                            // Masking with 0x3FFF leaves the item type, so the slot image is
                            // stripSprite frame type + 4.
                            DakarGame.stripSprite.decodeFrames((byte) ((encoded & 0x3FFF) + 4), (byte) 1);
                            DakarGame.stripSprite.drawFrames((byte) 0, (byte) 1, itemImages[i], null);
                            break;
                        }
                    }
                }
                matched = skipCommand(probeY, (short) 4);
            }
            else if (cmd == 0x400)
            {
                // Arms the two-way trigger test for the next record and lets key presses restart
                // turns.
                trackBranch = true;
                forceSteer = 1;
                matched = skipCommand(probeY, (short) 2);
            }
            else if (cmd == 0xA00)
            {
                // The low byte plus 2 is the record length handed to skipCommand, so the argument
                // counts the extra words to step over.
                matched = skipCommand(probeY, (short) (byte) ((probeY & 0xFF) + 2));
            }
            else if (cmd == 0xB00)
            {
                // Moving into a neighbouring cell; wrap the horizontal coordinates around the track width.
                short shiftX = (short) (cellX + cellOffsets[((probeY & 7) << 1)]);
                // The horizontal extent is 0xA00 pixels, five blocks of 512. A step past either
                // end shifts the cell, posX, worldX, prevWorldX and every live item by 0xA00, so
                // cellX 0xA00 plus 0x200 becomes 0x200. Shifting x by −0xA00 changes x + y by
                // −0xA00 and y − x by +0xA00, which is why targetX and targetY move in opposite
                // directions.
                if (shiftX >= 0xC00)
                {
                    shiftX = (short) (shiftX - 0xA00);
                    DakarGame.worldX = DakarGame.worldX - 0xA00;
                    posX = posX - 0xA000000;
                    DakarGame.prevWorldX = DakarGame.prevWorldX - 0xA00;
                    targetX = (short) (targetX - 0xA00);
                    targetY = (short) (targetY + 0xA00);
                    for (int i = 0; i < 4; i++)
                    {
                        if ((itemSlots[i][0] & 0x8000) != 0)
                        {
                            short[] slot = itemSlots[i];
                            slot[1] = (short) (slot[1] - 0xA00);
                        }
                    }
                }
                else if (shiftX < 0x200)
                {
                    shiftX = (short) (shiftX + 0xA00);
                    DakarGame.worldX = DakarGame.worldX + 0xA00;
                    posX = posX + 0xA000000;
                    DakarGame.prevWorldX = DakarGame.prevWorldX + 0xA00;
                    targetX = (short) (targetX + 0xA00);
                    targetY = (short) (targetY - 0xA00);
                    for (int i = 0; i < 4; i++)
                    {
                        if ((itemSlots[i][0] & 0x8000) != 0)
                        {
                            short[] slot = itemSlots[i];
                            slot[1] = (short) (slot[1] + 0xA00);
                        }
                    }
                }
                // The script then restarts at the new block's own command list, and bits 3..7 of
                // the argument become trackSpeed for later 0xC00 tests.
                setCell(shiftX, (short) (cellY + cellOffsets[((probeY & 7) << 1) + 1]));
                trackSpeed = (byte) ((probeY & 0xF8) >> 3);
                trackPos = DakarGame.lineDataOffsets[cellIndex];
                matched = true;
            }
            else if (cmd == 0xC00)
            {
                // Conditional block: if the low five bits equal trackSpeed, the three-word header
                // and the lineData[trackPos + 2] words after it are skipped and the chain ends.
                // Otherwise only the header is consumed, like an ordinary command.
                int len = 3;
                if ((probeY & 0x1F) == trackSpeed)
                {
                    trackPos += len + DakarGame.lineData[trackPos + 2];
                    matched = true;
                }
                else
                {
                    matched = skipCommand(probeY, (short) len);
                }
            }
        }
    }

    /**
     * Decodes strip icon into the scratch image itemImages[4] and draws it at (x, 4); anchor 20 is
     * Graphics.TOP | Graphics.LEFT. The scratch image is reused, so each badge is drawn before the
     * next decode.
     */
    private void drawBadge(byte icon, short x, Graphics g)
    {
        DakarGame.stripSprite.decodeFrames(icon, (byte) 1);
        DakarGame.stripSprite.drawFrames((byte) 0, (byte) 1, itemImages[4], null);
        g.drawImage(itemImages[4], x, 4, 20);
    }

    /**
     * Finds the surface code under the car by reading four tiles around the 8-pixel grid corner
     * nearest the sprite anchor, and keeping the code with the highest priority.
     */
    private void sampleTerrain()
    {
        short centerX = (short) ((posX >> 16) + spriteOffsets[frame << 1]);
        // x wraps into 0..0xA00 − 1 like the stage. A y above the stage top stops the car and
        // skips sampling.
        if (centerX >= 0xA00)
        {
            centerX = (short) (centerX - 0xA00);
        }
        else if (centerX < 0)
        {
            centerX = (short) (centerX + 0xA00);
        }
        short centerY = (short) ((posY >> 16) + spriteOffsets[(frame << 1) + 1]);
        if (centerY < 0)
        {
            speed = 0;
            updateVelocity();
            return;
        }
        // Rounds to the nearest grid line. For centerX 21, localX is 5 and the base is 16, which
        // moves up to 24, so the tiles at x 24 and 32 are sampled.
        byte localX = (byte) (centerX % 8);
        byte localY = (byte) (centerY % 8);
        centerX = (short) (centerX / 8 * 8);
        centerY = (short) (centerY / 8 * 8);
        if (localY >= 4)
        {
            centerY = (short) (centerY + 8);
        }
        if (localX >= 4)
        {
            centerX = (short) DakarGame.wrapAdd(centerX, 8);
        }
        surfaces[0] = tileSurface(centerX, centerY);
        surfaces[1] = tileSurface((short) DakarGame.wrapAdd(centerX, 8), centerY);
        surfaces[2] = tileSurface(centerX, (short) (centerY + 8));
        surfaces[3] = tileSurface((short) DakarGame.wrapAdd(centerX, 8), (short) (centerY + 8));
        surface = 0;
        // The scan starts from code 0 and replaces only on a strictly higher priority, so among
        // equal priorities the earliest sample wins.
        for (int i = 0; i < 4; i++)
        {
            if (surfaceGrip[surfaces[i]] > surfaceGrip[surface])
            {
                surface = surfaces[i];
            }
        }
    }

    /**
     * Steps an active jump. phase advances one per tick, except while jumpPhase holds it for
     * jumpCounter ticks. In the first hop, holds start at phases 4, 12, 20 and 28. At the next
     * multiple of 8 the car lands or, above speed 0x2200, starts a second hop with phase reset to
     * 0, which holds one tick at phase 2 and lands at 4.
     */
    private void updateJump()
    {
        if (!airborne)
        {
            return;
        }
        if (jumpPhase)
        {
            jumpCounter--;
            if (jumpCounter <= 0)
            {
                jumpPhase = false;
            }
        }
        else
        {
            phase++;
            if (jumpPeak)
            {
                if (phase == 2)
                {
                    jumpPhase = true;
                    jumpCounter = 1;
                }
                else if (phase == 4)
                {
                    jumpPeak = false;
                    airborne = false;
                }
            }
            else
            {
                // For a tier 1 jump, phase starts at 17 (speedTier's 16 plus one), holds at 20,
                // and at 24 lands or hops again.
                if (phase % 4 == 0 && (phase / 4 & 1) != 0)
                {
                    jumpPhase = true;
                }
                if (phase % 8 == 0)
                {
                    if (speed > 0x2200)
                    {
                        jumpPeak = true;
                        phase = 0;
                    }
                    else
                    {
                        airborne = false;
                    }
                }
            }
        }
    }

    /**
     * Starts a jump when the chosen surface is code 0x13 or 0x14, on the ground and outside a
     * spin. The majority among the first three samples sets the takeoff amount: half the speed if
     * 0x13 wins, four fifths otherwise. Speed 0x4000 over 0x14 gives 0x3333, which is tier 2, so
     * phase becomes 8 and then 9.
     */
    private void tryStartSlide()
    {
        if (airborne)
        {
            return;
        }
        if (mode == 1)
        {
            return;
        }
        if (surface != 0x13
                && surface != 0x14)
        {
            return;
        }
        int leftCount = 0;
        int rightCount = 0;
        for (int k = 0; k < 3; k++)
        {
            if (surfaces[k] == 0x13)
            {
                leftCount++;
            }
            if (surfaces[k] == 0x14)
            {
                rightCount++;
            }
        }
        if (leftCount > rightCount)
        {
            slideKind = 1;
        }
        else
        {
            slideKind = 2;
        }
        if (slideKind != 0)
        {
            short amount = 0;
            if (slideKind == 1)
            {
                amount = (short) ((speed * 1) / 2);
            }
            else if (slideKind == 2)
            {
                amount = (short) ((speed * 4) / 5);
            }
            jumpDrag = 64;
            slideKind = 0;
            steerState = 0;
            sliding = false;
            // The car takes off facing targetHeading, with any key turn cancelled.
            heading = targetHeading;
            headingTenths = (short) (heading * 10);
            frame = drawFrame = heading;
            jumpPeak = false;
            // speedTier also sets phase, and incrementing it here begins the first hop one step
            // into its bounce row.
            jumpCounter = (byte) (speedTier(amount) - 1);
            phase++;
            jumpPhase = false;
            airborne = true;
            updateVelocity();
        }
    }

    /**
     * Runs a slide that chooseTurn started. A mode 2 skid ends after skidTimer ticks. A spin loses
     * friction each tick and steps its pose every sequenceLen ticks. It stops after sequenceEnd
     * poses or at zero speed, waits 7 ticks and then, unless finished, puts the car back at the
     * last 0x800 checkpoint.
     */
    private void updateSlide()
    {
        if (!sliding)
        {
            return;
        }
        if (mode == 2)
        {
            skidTimer--;
            if (skidTimer == 0)
            {
                sliding = false;
                mode = 0;
                frame = heading;
            }
        }
        else if (slipTimer == 0)
        {
            speed -= friction;
            if (speed < 0)
            {
                speed = 0;
            }
            updateVelocity();
            sequencePos++;
            if (sequencePos == sequenceLen)
            {
                sequencePos = 0;
                ticks++;
                phase++;
                if (ticks % 8 == 0)
                {
                    // Every eight poses, a pose lasts one tick longer: with sequenceLen 1 the
                    // first eight poses take one tick each, and the next eight take two.
                    sequenceLen++;
                }
                poseStep++;
                if (poseStep == 4)
                {
                    poseStep = 0;
                }
                applyFrame(poseStep);
                if (ticks == sequenceEnd || speed == 0)
                {
                    slipTimer = 7;
                    speed = 0;
                    updateVelocity();
                }
            }
            return;
        }
        else
        {
            slipTimer--;
            if (slipTimer == 0)
            {
                sliding = false;
                if (!finished)
                {
                    lastHeading = targetDir;
                    heading = targetDir;
                    headingTenths = (short) (heading * 10);
                    prevHeadingTenths = headingTenths;
                    frame = drawFrame = targetDir;
                    mode = 0;
                    driftDecided = false;
                    steerPhase = 0;
                    DakarGame.showHint = false;
                    trackPos = resetScript;
                    posX = resetX << 16;
                    posY = resetY << 16;
                    // setCell follows the position change so cellX, cellY and cellIndex match the
                    // checkpoint, and sampleTerrain refreshes surface for the new spot.
                    setCell(resetX, resetY);
                    slideKind = 0;
                    sampleTerrain();
                    DakarGame.needsRedraw = true;
                }
            }
            return;
        }
    }

    /**
     * Starts or redirects a slide over an edge tile, code 3..18 or 0x15. It looks for a sampled
     * edge whose direction heading has passed by 0..15 steps and measures the gap. The gap picks
     * mode 1 or 2, and the heading then becomes the edge direction. It also adds to repairCharge
     * and sets the spin or skid pose.
     */
    private void chooseTurn()
    {
        if (airborne)
        {
            return;
        }
        surfaceIdx = 0;
        if (surface < 3 || surface >= 19 && surface != 0x15)
        {
            return;
        }
        // While already sliding on the same edge, the code continues only if findSurface switches
        // surface to another sampled edge code.
        if (!sliding || surface != lastSurface || findSurface(surfaceIdx))
        {
            while (!isAligned())
            {
                if (!findSurface(surfaceIdx))
                {
                    return;
                }
            }
            lastSurface = surface;
            if (mode == 1)
            {
                driftDecided = true;
            }
            else
            {
                poseStep = 0;
            }
            // diff is the circular distance 0..16 between heading and travelDir. Heading 2 and
            // travelDir 30 give 28, which folds to 4 and starts a mode 1 spin.
            byte diff = (byte) Math.abs(heading - travelDir);
            if (diff >= 0x10)
            {
                diff = (byte) ((byte) (diff - 32) * -1);
            }
            // From 8 to 15 steps apart the car turns around: travelDir flips by 16. A gap of 8..11
            // gives a spin, and 12..15 a skid unless a spin is already running. Exactly 16 does
            // nothing.
            if (diff >= 8)
            {
                if (diff < 0xC)
                {
                    mode = 1;
                }
                else if (diff >= 0x10)
                {
                    return;
                }
                else if (driftDecided)
                {
                    mode = 1;
                }
                else
                {
                    mode = 2;
                }
                travelDir += 0x10;
                if (travelDir >= 32)
                {
                    travelDir -= 32;
                }
            }
            else if (diff >= 4)
            {
                mode = 1;
            }
            else if (diff > 0)
            {
                // A gap of 1..3 steps gives a skid, or a spin when one is already running; a gap
                // of 0 counts only on code 0x15.
                if (driftDecided)
                {
                    mode = 1;
                }
                else
                {
                    mode = 2;
                }
            }
            else if (surface == 0x15)
            {
                mode = 1;
            }
            else
            {
                return;
            }
            sliding = true;
            // side is travelDir − heading mod 32, and 16 or more selects turnSide 1. A running
            // spin keeps its side.
            byte side = (byte) (travelDir - heading);
            if (side < 0)
            {
                side += 32;
            }
            if (!driftDecided)
            {
                if (side >= 0x10)
                {
                    turnSide = 1;
                }
                else
                {
                    turnSide = 2;
                }
            }
            // Finds the four-wide sector holding travelDir: idx 0 covers 30..1 with wrap, idx 1
            // covers 2..5, and so on. travelDir 13 falls in 10..13, so turnIndex is 3.
            byte lo = 30;
            byte hi = 2;
            for (byte idx = 0; idx < 8; idx++)
            {
                if (lo > hi
                        ? travelDir >= lo || travelDir < hi
                        : travelDir >= lo && travelDir < hi)
                {
                    turnIndex = idx;
                    break;
                }
                else
                {
                    lo += 4;
                    if (lo > 31)
                    {
                        lo -= 32;
                    }
                    hi += 4;
                }
            }
            if (mode == 2)
            {
                DakarGame.vibrate(200);
                if (repairCharge < 0xFA && starTimer == 0)
                {
                    // A skid adds 40 plus up to 20 scaled by speed over 0x4400. Speed 0x3300 adds
                    // 55 and then loses a third, ending at 0x2200.
                    repairCharge += (40 + ((speed * 0x14) / 0x4400));
                }
                if (turnSide == 2)
                {
                    frame = (byte) frameTable[turnIndex][2];
                    frameTransform = frameTable[turnIndex][3];
                }
                else
                {
                    frame = (byte) frameTable[turnIndex][0];
                    frameTransform = frameTable[turnIndex][1];
                }
                skidTimer = 3;
                speed -= speed / 3;
            }
            else
            {
                DakarGame.vibrate(500);
                if (repairCharge < 0xFA && starTimer == 0)
                {
                    // A spin adds 80 plus up to 40, scaled the same way.
                    repairCharge += (80 + ((speed * 40) / 0x4400));
                }
                if (!driftDecided)
                {
                    applyFrame((byte) 0);
                    // The spin's length and friction are fixed from the speed at entry. Speed
                    // 0x3000 is tier 2, so each pose lasts 1 tick, the spin stops after 16 poses,
                    // and friction is 0x3000 / 25 = 491.
                    byte tier = speedTier(speed);
                    sequenceLen = gearTable[(tier * 3)];
                    sequenceEnd = gearTable[(tier * 3) + 1];
                    friction = (short) (speed / gearTable[(tier * 3) + 2]);
                    sequencePos = 0;
                    ticks = 0;
                }
                else
                {
                    applyFrame(poseStep);
                }
            }
            // The car now travels along the edge direction, and any key turn is cancelled.
            heading = travelDir;
            headingTenths = (short) (heading * 10);
            resetSteer();
            updateVelocity();
        }
    }

    /**
     * Sorts a speed into tier 0..3 at 0x2200, 0x2D55 and 0x38AA, each strictly exceeded. As a side
     * effect it sets phase to the start of the matching turnTable row: 24, 16, 8 or 0.
     */
    private byte speedTier(short amount)
    {
        int tier = 0;
        phase = 24;
        if (amount > 0x38AA)
        {
            tier = 3;
            phase = 0;
        }
        else if (amount > 0x2D55)
        {
            tier = 2;
            phase = 8;
        }
        else if (amount > 0x2200)
        {
            tier = 1;
            phase = 16;
        }
        return (byte) tier;
    }

    /**
     * Sets frame and frameTransform from pose step 0..3 of the frameSequence row chosen by
     * turnIndex and turnSide.
     */
    private void applyFrame(byte step)
    {
        if (turnSide == 1)
        {
            frame = (byte) frameSequence[(turnIndex << 1)][step << 1];
            frameTransform = frameSequence[(turnIndex << 1)][(step << 1) + 1];
        }
        else
        {
            frame = (byte) frameSequence[(turnIndex << 1) + 1][step << 1];
            frameTransform = frameSequence[(turnIndex << 1) + 1][(step << 1) + 1];
        }
    }

    /**
     * On code 0x15 the edge takes the car's own heading and always matches. Otherwise travelDir
     * comes from the angle table, and the edge is accepted when heading is 0..15 steps above it,
     * counting around the circle. travelDir 27 and heading 3 give 35 − 27 = 8, which is accepted.
     */
    private boolean isAligned()
    {
        if (surface == 0x15)
        {
            travelDir = heading;
            return true;
        }
        byte current = heading;
        if (heading < 4 || heading >= 0x15)
        {
            travelDir = angleTableA[surface - 3];
        }
        else
        {
            travelDir = angleTableB[surface - 3];
        }
        if (current < travelDir)
        {
            current += 32;
        }
        if ((byte) (current - travelDir) < 0x10)
        {
            return true;
        }
        return false;
    }

    /**
     * Scans the samples from index start for an edge code that differs from the current surface,
     * and switches to it. surfaceIdx is left one past the hit, so repeated calls from chooseTurn
     * try each sample once. On failure surfaceIdx is 4 and surface is unchanged.
     */
    private boolean findSurface(byte start)
    {
        int i;
        for (i = start; i < 4; i++)
        {
            byte candidate = surfaces[i];
            if (candidate != surface && (candidate >= 3 && candidate < 19 || candidate == 0x15))
            {
                surface = candidate;
                surfaceIdx = (byte) (i + 1);
                return true;
            }
        }
        surfaceIdx = (byte) i;
        return false;
    }

    /**
     * stageData has five 512x256 blocks per row. Each block holds 8x4 clusters of 64x64 pixels,
     * and each cluster holds 8x8 tiles of 8 pixels. A cluster number above 63 stands for a
     * mirrored cluster: its columns are read right to left and the tile id goes through
     * DakarGame.tileOrder. The low five bits of the tile are the surface code.
     */
    private byte tileSurface(short x, short y)
    {
        // For x 700 and y 300: the block byte is stageData[1 * 5 + 1]. The cluster row is (300 %
        // 256) / 64 = 0 and the column (700 % 512) / 64 = 2. The tile row is (300 % 64) / 8 = 5
        // and the column (700 % 64) / 8 = 7, or 7 − 7 = 0 in a mirrored cluster.
        byte block = DakarGame.stageData[(y / 256 * 5) + x / 512];
        int superIdx = ((x % 512) / 64);
        int clusterIdx = DakarGame.superData[(block << 2 << 3) + ((y % 256) / 64 << 3) + ((x % 512) /
                64)];
        short cell;
        if (clusterIdx > 63)
        {
            clusterIdx -= 64;
            short raw = DakarGame.blockData[(clusterIdx << 3 << 3) + ((y % 64) / 8 << 3) + (7 - (x % 64) / 8)];
            cell = (short) DakarGame.tileOrder[(byte) (raw & 0x1F)];
        }
        else
        {
            cell = DakarGame.blockData[(clusterIdx << 3 << 3) + ((y % 64) / 8 << 3) + ((x % 64) / 8)];
        }
        return (byte) (cell & 0x1F);
    }

    /**
     * Projects speed onto the heading with the x,y pair stored for it in DakarGame.cosTable,
     * scaled by 1/1024 into 16.16 units; the y part is negated. Every change to speed or heading
     * is followed by this call, or the car would keep the old velocity.
     */
    private void updateVelocity()
    {
        velX = speed * DakarGame.cosTable[heading << 1] / 1024;
        velY = -(speed * DakarGame.cosTable[(heading << 1) + 1]) / 1024;
    }

    /**
     * Recovers speed from the current velocity by dividing the larger component by its cosTable
     * factor, the inverse of updateVelocity. The larger component comes with the larger factor and
     * so loses less to rounding. A zero factor scales the shifted component down by 65536 instead.
     */
    private void computeSpeed()
    {
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        if (absX > absY)
        {
            int factor = Math.abs(DakarGame.cosTable[heading << 1]);
            if (factor != 0)
            {
                speed = (short) ((absX << 10) / factor);
            }
            else
            {
                speed = (short) ((absX << 10) >> 16);
            }
        }
        else
        {
            int factor = Math.abs(DakarGame.cosTable[(heading << 1) + 1]);
            if (factor != 0)
            {
                speed = (short) ((absY << 10) / factor);
            }
            else
            {
                speed = (short) ((absY << 10) >> 16);
            }
        }
    }

    /**
     * While heading for a script target, brakeHint sheds 270 speed per tick, down to a floor of
     * 5120.
     */
    private void applyFriction()
    {
        if (steerPhase == 1 && !sliding)
        {
            if (!brakeHint)
            {
                return;
            }
            speed -= 270;
            if (speed < 5120)
            {
                speed = 5120;
            }
            updateVelocity();
        }
    }

    /**
     * Adjusts speed once per tick and sets dragRate, which updateTimers adds to nitroCharge on the
     * next tick. Speed falls when key code 53 is held at 5120 or more, after the finish, in the
     * air, or above the cap. Otherwise, unless brakeHint is set, it rises toward speedCap in
     * growing steps.
     */
    private void applyDrag()
    {
        dragRate = 0;
        if (sliding)
        {
            dragRate = 0;
        }
        else if (DakarGame.keyCode == 53 && speed >= 5120
                || finished
                || airborne
                || speed > speedCap)
        {
            decelCounter = 0;
            if (finished)
            {
                // After the finish the car loses 0x898 per tick until it stops.
                speed -= 0x898;
                if (speed <= 0)
                {
                    speed = 0;
                }
            }
            else if (airborne)
            {
                speed -= jumpDrag;
            }
            else
            {
                // Each further tick above the cap removes a larger amount, never going below 5120.
                speed -= slowdownTable[slowdownIndex];
                slowdownIndex++;
                if (slowdownIndex > 9)
                {
                    slowdownIndex = 9;
                }
                if (speed < 5120)
                {
                    speed = 5120;
                }
            }
            updateVelocity();
        }
        else if (!brakeHint
                && !sliding
                && !airborne)
        {
            slowdownIndex = 0;
            if (speed < speedCap)
            {
                // A fresh acceleration starts further up brakeDecel the slower the car is. At
                // speed 0 the counter is 15, index 5, step 73; at speed 0x2200 it is 9, index 3,
                // step 27.
                if (decelCounter == 0)
                {
                    decelCounter = (byte) ((5 - ((speed * 5) / 0x4400)) * 3);
                }
                short step = brakeDecel[(decelCounter / 3)];
                // Steering state 1 keeps 80 % of the step and climbs the table more slowly; state
                // 2 keeps 90 %.
                if (steerState == 1)
                {
                    step = (short) ((step * 8) / 10);
                    decelCounter += 2;
                }
                else if (steerState == 2)
                {
                    step = (short) ((step * 9) / 10);
                    decelCounter += 3;
                }
                else
                {
                    decelCounter += 3;
                }
                speed += step;
                if (speed > speedCap)
                {
                    speed = speedCap;
                }
                if (decelCounter > 27)
                {
                    decelCounter = 27;
                }
                updateVelocity();
                // dragRate is the table index 0..9 reached, so long acceleration fills nitroCharge
                // faster; at the cap it is 1.
                dragRate = (byte) (decelCounter / 3);
            }
            else
            {
                dragRate = 1;
            }
        }
        else
        {
            dragRate = 0;
        }
    }

    /**
     * Free key steering: key code 54 lowers and 52 raises the heading by steerRate tenths each
     * tick. With no key and no script phase, the heading drifts back to lastHeading by 9 tenths
     * per tick the shorter way round. Heading 2 and lastHeading 30 are 28 apart going up, so it
     * goes down through 1, 0 and 31. Nothing happens during a key turn state, at a standstill,
     * while sliding or in the air.
     */
    private void updateSteering()
    {
        if (steerState != 0)
        {
            return;
        }
        if (speed == 0)
        {
            return;
        }
        if (sliding)
        {
            return;
        }
        if (airborne)
        {
            return;
        }
        if (DakarGame.keyCode == 54 && !finished)
        {
            steerLeft((short) steerRate);
        }
        else if (DakarGame.keyCode == 52 && !finished)
        {
            steerRight((short) steerRate);
        }
        else if (steerPhase == 0)
        {
            if (heading == lastHeading)
            {
                return;
            }
            if (heading > lastHeading)
            {
                if (heading - lastHeading < 0x10)
                {
                    steerLeft((short) 9);
                }
                else
                {
                    steerRight((short) 9);
                }
            }
            else if (lastHeading - heading < 0x10)
            {
                steerRight((short) 9);
            }
            else
            {
                steerLeft((short) 9);
            }
        }
    }

    private void steerLeft(short amount)
    {
        decreaseHeading(amount);
        normalizeHeading();
    }

    private void steerRight(short amount)
    {
        increaseHeading(amount);
        normalizeHeading();
    }

    private void decreaseHeading(short amount)
    {
        headingTenths -= amount;
        if (headingTenths < 0)
        {
            headingTenths += 320;
        }
    }

    private void increaseHeading(short amount)
    {
        headingTenths += amount;
        if (headingTenths >= 320)
        {
            headingTenths -= 320;
        }
    }

    /**
     * Rounds to the nearest direction step, so 184 tenths gives 18 and 185 gives 19, then points
     * the sprite and the velocity at it.
     */
    private void normalizeHeading()
    {
        heading = (byte) ((headingTenths + 5) / 10);
        if (heading >= 32)
        {
            heading = 0;
        }
        frame = heading;
        updateVelocity();
    }

    private void resetSteer()
    {
        steerState = 0;
        steerAccRight = 0;
        steerAcc = 0;
        steerCount = 0;
    }

    /**
     * Runs the key turn states, which start only while steerPhase is not 0. In state 1 the key
     * matching steerDir continues the turn. Another key or no key ends the state if frame already
     * equals heading, or else switches to state 2, which rotates frame back to heading. In state
     * 2, pressing the turn's key again, or any key after command 0x400, restarts a turn.
     */
    private void updateSteerMode()
    {
        if (steerState == 1)
        {
            if (DakarGame.keyCode == 54)
            {
                if (steerDir == 1)
                {
                    applyLeftTurn();
                }
                else
                {
                    if (heading == frame)
                    {
                        resetSteer();
                    }
                    else
                    {
                        steerState = 2;
                        alignLeft();
                    }
                }
            }
            else if (DakarGame.keyCode == 52)
            {
                if (steerDir == 2)
                {
                    applyRightTurn();
                }
                else
                {
                    if (heading == frame)
                    {
                        resetSteer();
                    }
                    else
                    {
                        steerState = 2;
                        alignRight();
                    }
                }
            }
            else if (heading == frame)
            {
                resetSteer();
            }
            else
            {
                steerState = 2;
                alignSteer();
            }
        }
        else if (steerState == 2)
        {
            if (DakarGame.keyCode == 54)
            {
                if (steerDir == 1 || forceSteer == 1)
                {
                    steerState = 0;
                    startSteer();
                }
                else
                {
                    alignLeft();
                }
            }
            else if (DakarGame.keyCode == 52)
            {
                if (steerDir == 2 || forceSteer == 1)
                {
                    steerState = 0;
                    startSteer();
                }
                else
                {
                    alignRight();
                }
            }
            else
            {
                alignSteer();
            }
        }
        else
        {
            if (steerPhase == 0)
            {
                return;
            }
            startSteer();
        }
    }

    /**
     * Begins a key turn in the pressed direction, with steerCount from 0. Nothing starts in the
     * air or while sliding.
     */
    private void startSteer()
    {
        if (DakarGame.keyCode == 54 && !sliding && !airborne)
        {
            steerDir = 1;
            steerState = 1;
            steerCount = 0;
            applyLeftTurn();
        }
        else if (DakarGame.keyCode == 52 && !sliding && !airborne)
        {
            steerDir = 2;
            steerState = 1;
            steerCount = 0;
            applyRightTurn();
        }
    }

    /**
     * Turns heading down by steerRate tenths and moves frame ahead of it. In steerPhase 2 the turn
     * stops at targetHeading: once the rounded heading reaches or passes it, heading snaps to it.
     * frame is heading minus steerCount, and steerCount grows by one each time steerAcc reaches 4
     * while the lead is under 4 steps, so the sprite leads by about four steps at most.
     */
    private void applyLeftTurn()
    {
        decreaseHeading((short) steerRate);
        byte rounded = (byte) ((headingTenths + 5) / 10);
        if (rounded == 32)
        {
            rounded = 0;
        }
        byte step;
        if (steerPhase == 2)
        {
            // dist is 0 at the target and 16 or more once the rounded heading has gone past it,
            // counted downward.
            byte dist = distanceBackward(rounded, targetHeading);
            if (dist < 0x10 && dist != 0)
            {
                if (rounded != heading)
                {
                    heading = rounded;
                    updateVelocity();
                    step = 1;
                }
                else
                {
                    step = steerRate;
                    if (step == 0)
                    {
                        step = 1;
                    }
                }
            }
            else
            {
                heading = targetHeading;
                headingTenths = (short) (heading * 10);
                updateVelocity();
                step = 0;
            }
        }
        else if (rounded != heading)
        {
            heading = rounded;
            updateVelocity();
            step = 4;
        }
        else
        {
            step = steerRate;
            if (step == 0)
            {
                step = 4;
            }
        }
        steerAcc += step;
        // delta is the lead of the rounded heading over frame; rounded 10 and frame 8 give 2.
        byte delta = (byte) (rounded - frame);
        if (delta < 0)
        {
            delta += 32;
        }
        if (delta < 4)
        {
            if (steerAcc >= 4)
            {
                steerAcc = 0;
                steerCount++;
            }
        }
        frame = rotateBack(heading, steerCount);
    }

    /**
     * Works like applyLeftTurn for increasing headings, using steerAccRight and a frame that leads
     * upward.
     */
    private void applyRightTurn()
    {
        increaseHeading((short) steerRate);
        byte rounded = (byte) ((headingTenths + 5) / 10);
        if (rounded == 32)
        {
            rounded = 0;
        }
        byte step;
        if (steerPhase == 2)
        {
            byte dist = distanceForward(rounded, targetHeading);
            if (dist < 0x10 && dist != 0)
            {
                if (rounded != heading)
                {
                    heading = rounded;
                    updateVelocity();
                    step = 1;
                }
                else
                {
                    step = steerRate;
                    if (step == 0)
                    {
                        step = 1;
                    }
                }
            }
            else
            {
                heading = targetHeading;
                headingTenths = (short) (heading * 10);
                updateVelocity();
                step = 0;
            }
        }
        else if (rounded != heading)
        {
            heading = rounded;
            updateVelocity();
            step = 4;
        }
        else
        {
            step = steerRate;
            if (step == 0)
            {
                step = 4;
            }
        }
        steerAccRight += step;
        byte delta = (byte) (frame - rounded);
        if (delta < 0)
        {
            delta += 32;
        }
        if (delta < 4)
        {
            if (steerAccRight >= 4)
            {
                steerAccRight = 0;
                steerCount++;
            }
        }
        frame = rotateForward(heading, steerCount);
    }

    /**
     * Rotates frame down by up to two steps per tick. Reaching heading ends the key turn state and
     * clears both accumulators, and steerCount is left for startSteer to reset.
     */
    private void alignLeft()
    {
        for (int i = 0; i < 2; i++)
        {
            frame = rotateBack(frame, (byte) 1);
            if (frame == heading)
            {
                steerState = 0;
                steerAccRight = 0;
                steerAcc = 0;
                break;
            }
        }
    }

    private void alignRight()
    {
        for (int i = 0; i < 2; i++)
        {
            frame = rotateForward(frame, (byte) 1);
            if (frame == heading)
            {
                steerState = 0;
                steerAccRight = 0;
                steerAcc = 0;
                break;
            }
        }
    }

    /**
     * With no key held, frame rotates against the direction in which it was leading.
     */
    private void alignSteer()
    {
        if (steerDir == 1)
        {
            alignRight();
        }
        else
        {
            alignLeft();
        }
    }

    /**
     * Number of single upward steps from from to to, 0..31. Both must lie in 0..31, because
     * rotateForward only yields values in that range and the loop ends only when they match.
     */
    private byte distanceForward(byte from, byte to)
    {
        byte count = 0;
        while (from != to)
        {
            from = rotateForward(from, (byte) 1);
            count++;
        }
        return count;
    }

    private byte distanceBackward(byte from, byte to)
    {
        byte count = 0;
        while (from != to)
        {
            from = rotateBack(from, (byte) 1);
            count++;
        }
        return count;
    }

    /**
     * Chooses aiTarget, the steer rate for the next tick, and brakeHint, which is reset each tick.
     * In steerPhase 2 it only finishes the turn to targetHeading; in steerPhase 1 it aims at the
     * script's target point.
     */
    private void chooseAiTarget()
    {
        brakeHint = false;
        if (steerPhase == 0)
        {
            return;
        }
        if (steerPhase == 2)
        {
            // The final turn ends once the key turn state is idle, and lastHeading takes the
            // target so free steering then holds it.
            if (steerState == 0)
            {
                steerPhase = 0;
                lastHeading = targetHeading;
                return;
            }
            if (aiFlag == 0)
            {
                // If targetHeading is 1..15 steps upward, the rate is 10, or 1 while key code 54
                // pushes against the turn. Otherwise key code 54 gets rate 3, and with no key the
                // heading snaps to the target.
                byte dist = distanceForward(heading, targetHeading);
                if (dist < 0x10 && dist != 0)
                {
                    if (DakarGame.keyCode == 54)
                    {
                        aiTarget = 1;
                    }
                    else
                    {
                        aiTarget = 10;
                    }
                }
                else if (DakarGame.keyCode == 54)
                {
                    aiTarget = 3;
                }
                else
                {
                    aiTarget = 0;
                    heading = targetHeading;
                    headingTenths = (short) (heading * 10);
                    updateVelocity();
                }
            }
            else
            {
                byte dist = distanceBackward(heading, targetHeading);
                if (dist < 0x10 && dist != 0)
                {
                    if (DakarGame.keyCode == 52)
                    {
                        aiTarget = 1;
                    }
                    else
                    {
                        aiTarget = 10;
                    }
                }
                else if (DakarGame.keyCode == 52)
                {
                    aiTarget = 3;
                }
                else
                {
                    aiTarget = 0;
                    heading = targetHeading;
                    headingTenths = (short) (heading * 10);
                    updateVelocity();
                }
            }
            return;
        }
        short x = (short) (posX >> 16);
        short y = (short) (posY >> 16);
        short diag1 = (short) (y + x);
        short diag2 = (short) (y - x);
        // Distances are taken in the rotated x + y and y − x coordinates in which the target is
        // stored.
        int deltaX = diag1 - targetX;
        int deltaY = diag2 - targetY;
        int distSq = (deltaX * deltaX + deltaY * deltaY);
        int band;
        // band 0 is the closest, and band 3 lies beyond all three limits.
        if (distSq < gripThresholds[(curveType * 3)])
        {
            band = 0;
        }
        else if (distSq < gripThresholds[(curveType * 3) + 1])
        {
            band = 1;
        }
        else if (distSq < gripThresholds[(curveType * 3) + 2])
        {
            band = 2;
        }
        else
        {
            band = 3;
        }
        // A zero deltaX would divide by zero below; aiTarget then keeps last tick's value.
        if (deltaX == 0)
        {
            return;
        }
        // Index into directionTable by quadrant and slope of the vector to the target.
        short key = 0;
        // Quadrant offsets: 0 for deltaX > 0 with deltaY ≥ 0, 0x12 for deltaX > 0 with deltaY < 0,
        // 0x36 for deltaX < 0 with deltaY ≥ 0, and 0x24 for deltaX < 0 with deltaY < 0. Both
        // deltas are then made positive.
        if (deltaX > 0)
        {
            if (deltaY < 0)
            {
                deltaY = -deltaY;
                key += 0x12;
            }
        }
        else
        {
            deltaX = -deltaX;
            key += 0x24;
            if (deltaY < 0)
            {
                deltaY = -deltaY;
            }
            else
            {
                key += 0x12;
            }
        }
        // deltaX 100 and deltaY −50 give key 0x12 and slope 50 * 256 / 100 = 128. That reaches the
        // limits 0x19 and 0x4E but not 0x89, so key becomes 0x12 + 4 = 22.
        short slope = (short) ((deltaY << 8) / deltaX);
        for (int i = 0; i < 9 && slope >= slopeLimits[i]; i++)
        {
            key += 2;
        }
        if (aiFlag == 0)
        {
            byte look = directionTable[key];
            byte candidate;
            // Closer bands shift the aim downward and farther bands upward, by up to two steps.
            if (band == 0)
            {
                candidate = rotateBack(look, (byte) 2);
            }
            else if (band == 1)
            {
                candidate = rotateBack(look, (byte) 1);
            }
            else if (band == 3)
            {
                candidate = rotateForward(look, (byte) 2);
            }
            else
            {
                candidate = rotateForward(look, (byte) 1);
            }
            byte dist = distanceForward(heading, candidate);
            // When the aim is 1..15 steps upward and key code 54 is not pressed, the rate is 20,
            // and an aim more than two steps away also sets brakeHint. Key code 54 gets rate 3, or
            // 10 when curveFlag or forceSteer is set. With the aim not ahead, only that key sets a
            // rate.
            if (dist < 0x10 && dist != 0)
            {
                if (DakarGame.keyCode == 54)
                {
                    if (curveFlag == 0 && forceSteer == 0)
                    {
                        aiTarget = 3;
                    }
                    else
                    {
                        aiTarget = 10;
                    }
                }
                else
                {
                    if (dist > 2)
                    {
                        brakeHint = true;
                    }
                    aiTarget = 20;
                }
            }
            else if (DakarGame.keyCode == 54)
            {
                if (curveFlag == 0 && forceSteer == 0)
                {
                    aiTarget = 3;
                }
                else
                {
                    aiTarget = 10;
                }
            }
            else
            {
                aiTarget = 0;
            }
        }
        else
        {
            // Mirror of the branch above for aiFlag 1: odd table bytes, reversed band shifts,
            // distances counted downward, and key code 52 as the counter key.
            byte look = directionTable[key + 1];
            byte candidate;
            if (band == 0)
            {
                candidate = rotateForward(look, (byte) 2);
            }
            else if (band == 1)
            {
                candidate = rotateForward(look, (byte) 1);
            }
            else if (band == 3)
            {
                candidate = rotateBack(look, (byte) 2);
            }
            else
            {
                candidate = rotateBack(look, (byte) 1);
            }
            byte dist = distanceBackward(heading, candidate);
            if (dist < 0x10 && dist != 0)
            {
                if (DakarGame.keyCode == 52)
                {
                    if (curveFlag == 0 && forceSteer == 0)
                    {
                        aiTarget = 3;
                    }
                    else
                    {
                        aiTarget = 10;
                    }
                }
                else
                {
                    if (dist > 2)
                    {
                        brakeHint = true;
                    }
                    aiTarget = 20;
                }
            }
            else if (DakarGame.keyCode == 52)
            {
                if (curveFlag == 0 && forceSteer == 0)
                {
                    aiTarget = 3;
                }
                else
                {
                    aiTarget = 10;
                }
            }
            else
            {
                aiTarget = 0;
            }
        }
    }

    /**
     * Steps value down one at a time, wrapping below 0, so 1 rotated back by 3 gives 30.
     */
    private byte rotateBack(byte value, byte steps)
    {
        for (int i = 0; i < steps; i++)
        {
            value--;
            if (value < 0)
            {
                value += 32;
            }
        }
        return value;
    }

    private byte rotateForward(byte value, byte steps)
    {
        for (int i = 0; i < steps; i++)
        {
            value++;
            if (value >= 32)
            {
                value = 0;
            }
        }
        return value;
    }

    /**
     * With the top bit of probeY clear, the line counts as crossed when value is below limit; with
     * it set, when value is above limit. Equality never counts.
     */
    private boolean isBeyond(short value, short limit)
    {
        if ((probeY & 0x8000) == 0)
        {
            if (value >= limit)
            {
                return false;
            }
        }
        else if (value <= limit)
        {
            return false;
        }
        return true;
    }

    /**
     * Sets cellX and cellY to the block origin of (x, y) before x is wrapped, but looks up the
     * block with x wrapped into 0..0xA00 − 1, since stageData rows are five blocks wide. Java
     * division truncates toward zero, so x −100 gives cellX 0 while its column comes from 2460,
     * which is column 4.
     */
    private void setCell(short x, short y)
    {
        cellX = (short) (x / 512 * 512);
        cellY = (short) (y / 256 * 256);
        if (x >= 0xA00)
        {
            x = (short) (x - 0xA00);
        }
        else if (x < 0)
        {
            x = (short) (x + 0xA00);
        }
        cellRow = (short) (y / 256 * 5);
        cellColumn = (short) (x / 512);
        cellIndex = (short) DakarGame.stageData[cellRow + cellColumn];
    }

    /**
     * Tests each active item against a probe point near the car. Items in the probe's block are
     * checked for overlap and collected on the ground or at phase multiples of 8. Items in neither
     * the probe's block nor the car's cell are dropped and marked taken in the stage data.
     */
    private void checkPickups()
    {
        // The probe uses the sprite offsets of the upper layer's image index, not those of frame
        // itself.
        short x = (short) ((posX >> 16) + spriteOffsets[itemFrames[drawFrame][0] << 1]);
        short y = (short) ((posY >> 16) + spriteOffsets[(itemFrames[drawFrame][0] << 1) + 1]);
        short baseX = (short) (x / 512 * 512);
        short calcCellY = (short) (y / 256 * 256);
        for (int i = 0; i < 4; i++)
        {
            if ((itemSlots[i][0] & 0x8000) != 0)
            {
                short itemCellX = (short) (itemSlots[i][1] / 512 * 512);
                short itemCellY = (short) (itemSlots[i][2] / 256 * 256);
                if (baseX == itemCellX && calcCellY == itemCellY || cellX == itemCellX && cellY
                        == itemCellY)
                {
                    if (baseX == itemCellX & calcCellY == itemCellY)
                    {
                        if (overlapsItem(x, y, itemFrames[drawFrame][0], i))
                        {
                            if (!airborne || phase % 8 == 0)
                            {
                                if (mode != 1 || phase % 8 == 0)
                                {
                                    DakarGame.playSound(DakarGame.endSound);
                                    byte type = (byte) (itemSlots[i][0] & 0xF);
                                    if (type == 0)
                                    {
                                        collectNitro();
                                    }
                                    else if (type == 1)
                                    {
                                        collectRepair();
                                    }
                                    else if (type == 2)
                                    {
                                        collectTurbo();
                                    }
                                    else if (type >= 6 && type <= 8)
                                    {
                                        // Types 6, 7 and 8 add 3000, 6000 and 9000 to the current
                                        // player's remaining time, capped at 99000.
                                        DakarGame.remainingTime[DakarGame.currentPlayer] += ((type - 5) * 3 * 1000);
                                        if (DakarGame.remainingTime[DakarGame.currentPlayer] > 99000)
                                        {
                                            DakarGame.remainingTime[DakarGame.currentPlayer] = 99000;
                                        }
                                    }
                                    else if (type == 3)
                                    {
                                        // Types 3, 4 and 5 do what types 0, 1 and 2 do, then start
                                        // a timed effect of 150, 200 or 200 ticks and cancel the
                                        // other two.
                                        collectNitro();
                                        nitroTimer = 150;
                                        nitroEvent = 1;
                                        starTimer = 0;
                                        boostTimer = 0;
                                    }
                                    else if (type == 4)
                                    {
                                        collectRepair();
                                        boostEvent = 1;
                                        boostTimer = 200;
                                        nitroTimer = 0;
                                        starTimer = 0;
                                    }
                                    else if (type == 5)
                                    {
                                        collectTurbo();
                                        starEvent = 1;
                                        starTimer = 200;
                                        nitroTimer = 0;
                                        boostTimer = 0;
                                    }
                                    // Every collected item is marked taken, including types with
                                    // no effect here.
                                    markItemTaken(i);
                                }
                            }
                        }
                    }
                }
                else
                {
                    markItemTaken(i);
                }
            }
        }
    }

    /**
     * Emptying a full meter reverses the cap change made when it filled and raises event 2; a
     * partial meter is simply emptied.
     */
    private void collectNitro()
    {
        if (nitroCharge >= 0x28A)
        {
            lowerSpeedCap();
            nitroReadyEvent = 2;
        }
        nitroCharge = 0;
    }

    /**
     * Same as collectNitro, for boostCharge.
     */
    private void collectRepair()
    {
        if (boostCharge >= 40)
        {
            lowerSpeedCap();
            boostReadyEvent = 2;
        }
        boostCharge = 0;
    }

    /**
     * Same as collectNitro, for repairCharge.
     */
    private void collectTurbo()
    {
        if (repairCharge >= 0xFA)
        {
            lowerSpeedCap();
            repairReadyEvent = 2;
        }
        repairCharge = 0;
    }

    /**
     * An item covers 16 pixels from its stored corner on each axis, inclusive at both ends. The
     * car overlaps when its top or bottom edge (y plus frame height) and its left or right edge (x
     * plus frame width) fall inside that range. The sizes come as width, height pairs from
     * hudSprite.frameSizes.
     */
    private boolean overlapsItem(short x, short y, short frameIdx, int slot)
    {
        if (y >= itemSlots[slot][2] && y <= itemSlots[slot][2] + 16)
        {
            if ((x >= itemSlots[slot][1] && x <= itemSlots[slot][1] + 16) || (x
                    + DakarGame.hudSprite.frameSizes[(frameIdx << 1)] >= itemSlots[slot][1]
                    && x + DakarGame.hudSprite.frameSizes[(frameIdx << 1)] <= itemSlots[slot][1] + 16))
            {
                return true;
            }
        }
        else if (y + DakarGame.hudSprite.frameSizes[(frameIdx << 1) + 1] >= itemSlots[slot][2]
                && y + DakarGame.hudSprite.frameSizes[(frameIdx << 1) + 1] <= itemSlots[slot][2] + 16)
        {
            if ((x >= itemSlots[slot][1] && x <= itemSlots[slot][1]
                    + 16) || (x + DakarGame.hudSprite.frameSizes[(frameIdx << 1)] >= itemSlots[slot][1] && x
                    + DakarGame.hudSprite.frameSizes[(frameIdx << 1)]
                    <= itemSlots[slot][1] + 16))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Deactivates the slot and writes 0xF into the stage nibble the item came from, so a later
     * 0x500 command skips it. A high-nibble item in stage byte 0x3A leaves 0xFA.
     */
    private void markItemTaken(int slot)
    {
        itemSlots[slot][0] &= 0x7FFF;
        byte tileVal = DakarGame.stageSelectData[(itemSlots[slot][2] / 256 * 5) + (itemSlots[slot][1] /
                512)];
        byte newVal;
        if ((itemSlots[slot][0] & 0x4000) == 0)
        {
            newVal = (byte) (tileVal | 0xF0);
        }
        else
        {
            newVal = (byte) (tileVal | 0xF);
        }
        DakarGame.stageSelectData[(itemSlots[slot][2] / 256 * 5) + (itemSlots[slot][1] / 512)] = newVal;
    }

    /**
     * Tests whether the car has crossed the trigger line in probeX. Bits 0xC000 choose the axis x,
     * x + y, y or y − x, and the low 14 bits are an offset from the cell origin on that axis, with
     * bit 0x2000 as the sign. 0x4100 tests x + y against cellY + cellX + 0x100, and 0x3F00 gives
     * offset 0xFF00, that is −256 on the x axis.
     */
    private boolean hitsWall(short x, short y, short diag1, short diag2)
    {
        short offsetVal;
        if ((probeX & 0x2000) != 0)
        {
            offsetVal = (short) (probeX | 0xC000);
        }
        else
        {
            offsetVal = (short) (probeX & 0x3FFF);
        }
        int type = (probeX & 0xC000);
        if (type == 0)
        {
            if (isBeyond(x, (short) (offsetVal + cellX)))
            {
                return true;
            }
        }
        else if (type == 0x4000)
        {
            if (isBeyond(diag1, (short) (offsetVal + (cellY + cellX))))
            {
                return true;
            }
        }
        else if (type == 0x8000)
        {
            if (isBeyond(y, (short) (offsetVal + cellY)))
            {
                return true;
            }
        }
        else if (isBeyond(diag2, (short) (offsetVal + (cellY - cellX))))
        {
            return true;
        }
        return false;
    }

    /**
     * Advances past a command of len words counted from its trigger word. With neither
     * continuation bit set, it moves the whole length and ends the chain; otherwise it stops one
     * word short, so trackPos + 1 is the next command word.
     */
    private boolean skipCommand(short command, short len)
    {
        if ((command & 0x6000) == 0)
        {
            trackPos += len;
            return true;
        }
        trackPos += len - 1;
        return false;
    }

    /**
     * Emits up to two dust particles per tick on surface codes 0 and 2, while moving and only on
     * the ground or at phase multiples of 8. Each goes into the first free slot of four, at the A
     * or B offset for the frame less 4 pixels. It drifts at two thirds of the car's pixel velocity
     * and is advanced one step at once; with no free slot it is skipped.
     */
    private void spawnEffect()
    {
        if (speed <= 0)
        {
            return;
        }
        if (surface != 0 && surface != 2)
        {
            return;
        }
        if (airborne && phase % 8 != 0)
        {
            return;
        }
        if (mode == 1 && phase % 8 != 0)
        {
            return;
        }
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                if ((effects[j][0] & 0x8000) != 0)
                {
                    continue;
                }
                // randomInt(1) selects the start image: flags 0x8000 or 0x8002.
                effects[j][0] = (DakarGame.randomInt(1) == 0 ? (short) 0x8000 : (short) 0x8002);
                if (i == 0)
                {
                    effects[j][1] = (short) (
                            (posX >> 16) + spriteOffsets[(frame << 1)] + effectOffsetsA[(frame << 1)] - 4);
                    effects[j][2] = (short) (
                            (posY >> 16) + spriteOffsets[(frame << 1) + 1] + effectOffsetsA[(frame << 1) + 1] - 4);
                }
                else
                {
                    effects[j][1] = (short) (
                            (posX >> 16) + spriteOffsets[(frame << 1)] + effectOffsetsB[(frame << 1)] - 4);
                    effects[j][2] = (short) (
                            (posY >> 16) + spriteOffsets[(frame << 1) + 1] + effectOffsetsB[(frame << 1) + 1] - 4);
                }
                effects[j][3] = (short) ((velXShort << 1) / 3);
                effects[j][4] = (short) ((velYShort << 1) / 3);
                effects[j][1] += (short) ((velXShort << 1) / 3);
                effects[j][2] += (short) ((velYShort << 1) / 3);
                break;
            }
        }
    }

    /**
     * Moves each live particle by its drift and counts its image up; it dies when the low three
     * bits reach 2 or 4, or at the finish. spawnEffect runs after this in update, so a particle
     * starting at 0 is drawn at counters 0 and 1, and one starting at 2 at counters 2 and 3, each
     * for two frames.
     */
    private void updateEffects()
    {
        for (int i = 0; i < 4; i++)
        {
            if ((effects[i][0] & 0x8000) == 0)
            {
                continue;
            }
            effects[i][0] = (short) (effects[i][0] + 1);
            effects[i][1] += effects[i][3];
            effects[i][2] += effects[i][4];
            if ((effects[i][0] & 7) == 2 || (effects[i][0] & 7) == 4 || finished)
            {
                effects[i][0] = 0;
            }
        }
    }

    /**
     * Fills the three meters, raises their ready events and counts down the effect timers.
     */
    private void updateTimers()
    {
        // boostCharge grows by one per tick on surface code 2, unless its effect timer is running
        // or the car is mid-bounce.
        if (boostCharge < 40
                && boostTimer == 0
                && surface == 0x2
                && (!airborne || phase % 8 == 0)
                && (mode != 1 || phase % 8 == 0))
        {
            boostCharge++;
            if (boostCharge == 40)
            {
                boostReadyEvent = 1;
                raiseSpeedCap();
            }
        }
        if (nitroCharge < 0x28A && nitroTimer == 0)
        {
            // dragRate is the value from the previous tick's applyDrag, since applyDrag runs later
            // in update.
            nitroCharge += dragRate;
            if (nitroCharge >= 0x28A)
            {
                nitroCharge = 0x28A;
                nitroReadyEvent = 1;
                raiseSpeedCap();
            }
        }
        // repairCharge only grows in chooseTurn while below 0xFA, so once it passes 0xFA it is
        // clamped and the event fires once.
        if (repairCharge > 0xFA)
        {
            repairCharge = 0xFA;
            repairReadyEvent = 1;
            raiseSpeedCap();
        }
        // Each timer raises event 2 on the tick it reaches 0.
        if (nitroTimer != 0)
        {
            nitroTimer--;
            if (nitroTimer == 0)
            {
                nitroEvent = 2;
            }
        }
        if (boostTimer != 0)
        {
            boostTimer--;
            if (boostTimer == 0)
            {
                boostEvent = 2;
            }
        }
        if (starTimer != 0)
        {
            starTimer--;
            if (starTimer == 0)
            {
                starEvent = 2;
            }
        }
    }

    /**
     * Moves speedTierIndex up one, stopping at 3, and loads the cap from speedCapTable.
     */
    private void raiseSpeedCap()
    {
        speedTierIndex++;
        if (speedTierIndex == 4)
        {
            speedTierIndex = 3;
        }
        speedCap = speedCapTable[speedTierIndex];
    }

    /**
     * Moves speedTierIndex down one, stopping at 0, and loads the cap from speedCapTable.
     */
    private void lowerSpeedCap()
    {
        speedTierIndex--;
        if (speedTierIndex < 0)
        {
            speedTierIndex = 0;
        }
        speedCap = speedCapTable[speedTierIndex];
    }
}
