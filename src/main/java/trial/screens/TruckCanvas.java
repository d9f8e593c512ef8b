/*
 * Runs one stage of a side-scrolling truck game on a fixed 128x160 canvas: reads a tile map from a
 * resource, moves the truck over ground heights derived from the tiles, draws the scene and turns
 * keys into held inputs. The constructor loads the level and starts a thread whose loop calls
 * update, repaint and serviceRepaints about every 66 ms; update, paint and onTruckDestroyed are
 * synchronized, so physics and drawing never overlap. The byte state sequences play: fade-in (6),
 * tutorial text (8), play (1), level complete (4), then a fade-out (7) that loads the next level.
 * When the loop stops, progress is saved and another screen shown.
 */
package trial.screens;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.gfx.Truck;
import trial.utils.ProgressSaver;
import trial.utils.TextRenderer;
import trial.utils.Units;

/**
 * The canvas is its own Runnable, so the thread created in startThread runs this object's run
 * method as the game loop.
 */
public class TruckCanvas extends Canvas implements Runnable {
    /**
     * Number of the loaded tile image; when it is 1, surfaceHeightAt, slopeAt and the launch check
     * in update add 100 to tile ids, so the second image's tiles reach their own case labels.
     */
    int tileSet;
    private byte state;     // 1: in game, 4: level complete, 5: pause, 6: fade-in, 7: fade-out with loading..., 8: tutorial text, 9: all levels finished
    private byte previousState;     // state before the pause or the canvas was hidden
    /**
     * Horizontal truck position as a Units value; Units.toInt gives the pixel column, to which
     * Truck offsets such as rearX and frontX are added. update keeps it at or above zero.
     */
    private long truckX;
    /**
     * Vertical truck position as a Units value, growing downward like screen y; a wheel bottom is
     * Units.toInt(truckY) plus rearBottom or frontBottom, and the wheel touches ground when that
     * equals surfaceHeightAt at the wheel's x.
     */
    private long truckY;
    private long fallSpeed;
    private long spinRate;
    /**
     * Horizontal displacement added to truckX each frame; update sets it to speed * 2500 while the
     * rear wheel is grounded, leaves it unchanged in the air, and zeroes it when a wall blocks the
     * move.
     */
    private long moveStep;
    private long accelTime;
    /**
     * Added to truckY every frame; ramp launches and wall bounces make it negative to lift the
     * truck, and update adds 2 * gravity each frame the rear wheel is not exactly on its ground.
     */
    private long verticalSpeed;
    /**
     * Set to 0 by resetLevel and by every launch or bounce; the first ground-contact case in
     * update requires it to differ from -1.
     */
    private long flipTimer;
    /**
     * truckY at the last moment the truck was judged on the ground; update compares the current Y
     * with it to tell a drop of more than 8 px from a small bump.
     */
    private long lastGroundY;
    /**
     * Pending rotation steps that adjustPitch spends one per call: a negative value steps the
     * angle down by one and counts up toward zero, a positive value steps it up and counts down.
     * Angles run 0 to 35 and wrap at both ends; 9 to 27 is the band the code treats as upright.
     */
    private int pitch;
    private boolean crashed;
    /**
     * Time the angle first left the range 8 to 28, or -1 while inside it; after 500 ms outside it,
     * on the ground and with no pitch pending, update calls truck.crash.
     */
    long steepSince;
    public static final long zeroDelay = Units.toFixed(1,0,0);
    /**
     * Added twice per frame to verticalSpeed while the rear wheel is not exactly on its ground.
     */
    public static final long gravity = Units.toFixed(1,0,3000);
    public static final long minStep = Units.toFixed(1,0,20);
    /**
     * Map size in tiles, read from the level data; pixelWidth and pixelHeight are these times 16.
     */
    private int columns;
    private int rows;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Visible tiles: 8 columns and 10 rows on the 128x160 screen; paint draws one extra column or
     * row when the camera sits between tile boundaries.
     */
    private byte viewCols;
    private byte viewRows;
    /**
     * Map indexed as [row][column] with row 0 at the top; 0 means empty, any other value is a tile
     * id whose image sits (id - 1) * 16 px down the tile strip. Top-row values of 1 become
     * checkpoints and are cleared on load.
     */
    private byte[][] tileGrid;
    /**
     * One image holding 16 px tiles stacked vertically; paint clips to a 16x16 cell and shifts the
     * whole image up so a single tile shows.
     */
    private Image tileImage;
    /**
     * Damage icon frames stacked 15 px apart; paint picks the frame by the lost-life count.
     */
    private Image hudImage;
    /**
     * Set on the second fade-in frame of levels from 3 on; paint shows the level label until 5 s
     * have passed since then.
     */
    private long levelStartTime;
    /**
     * Action of the key being held: a Canvas game action, -7, or 0 for none. update reads it only
     * while inputHeld is set.
     */
    private int lastInput;
    /**
     * True from a key press until any key is released; while set, keyPressed ignores further keys,
     * so only one input is active at a time.
     */
    private boolean inputHeld;
    /**
     * Shared singleton that supplies the truck, images, fonts, music and screen switching.
     */
    protected GameResources resources;

    // Game loop fields
    private boolean running;
    private Thread thread;
    /**
     * Sum of the measured frame durations since the loop started.
     */
    private int totalTime;

    /**
     * Frames run since the loop started; paint uses frameCount / 4 to shake the truck body by one
     * pixel every four frames.
     */
    private int frameCount;
    /**
     * The truck object owned by the shared resources; resetLevel calls its reset for each level
     * and each life.
     */
    private Truck truck;
    private long lastKeyTime;
    private long prevKeyTime;
    /**
     * Time of the last adjustPitch step; with no pitch pending the next step is taken only once
     * more than the limit (15 ms) has passed. Setting it to 0 forces an immediate step.
     */
    private long lastAdjustTime;

    /**
     * Cached ground heights and wheel-bottom pixels for the rear and front wheels, refreshed in
     * update and adjustPitch; adjustPitch reads frontSurfaceY, so it relies on update having set
     * it this frame.
     */
    private int rearSurfaceY;
    private int frontSurfaceY;
    private int rearY;
    private int frontY;
    /**
     * Smallest truck pixel x seen while the rear wheel is not exactly on its ground; resetLevel
     * sets it to 9999 for each life.
     */
    private int minX;
    /**
     * Running sum of the slope values under both wheels; each time it reaches +3 or -3 update
     * makes one speed call and moves the sum 3 back toward zero.
     */
    private int tiltCounter;
    private byte level; // 0-2: tutorial parts, from 3 on: Level 1, Level 2, etc.
    private byte tickIndex; // animation step for transitions
    /**
     * Also selects the damage icon frame: paint shifts the icon strip up by lives * 15 px.
     */
    private byte lives; // lost lives (0-4 before disqualification)
    private int[] checkpoints; // column indices of checkpoint markers (used as respawn points)
    /**
     * Number of valid entries in checkpoints, at most 20; entries are in increasing column order
     * because the top row is scanned left to right.
     */
    private byte checkpointCount;
    /**
     * Index of the tutorial line shown in state 8; reset to 0 when the fade-in ends and advanced
     * by releasing key -7.
     */
    private byte textIndex;
    /**
     * truckX saved on each grounded frame; resetLevel respawns at the last checkpoint at or left
     * of the tile containing it.
     */
    private long startX;
    /**
     * Parallax camera for the background, computed in paint from half of the truck's pixel x, so
     * the background scrolls at half the speed of the map.
     */
    private int camTileX;
    private byte scrollX;
    /**
     * Angle at the start of the latest update.
     */
    private byte lastAngle;
    private boolean firstKey;
    private int menuIndex; // highlighted pause-menu item (0=Continue, 1=Restart, 2=Quit)
    /**
     * While airborne, time of the last automatic pitch step; steps are spaced by speed * 4 ms, so
     * a truck at speed 50 gets one every 200 ms. -1 until the first airborne frame.
     */
    private long lastInputTime;
    /**
     * truckX at the end of the latest update, -1 right after a reset.
     */
    private long lastX;
    private int lastKeyCode;
    /**
     * Time the left key went down, or -1 when it is not held; in flight, the hold length picks how
     * many down steps are queued per frame.
     */
    long pressStart;
    /**
     * Time the left key was released or the truck left the ground, or -1 while left is held; more
     * than 350 ms after it, each airborne frame adds one to pitch.
     */
    long releaseTime;


    /**
     * Marks that both wheels were off the ground last frame, so the take-off time is recorded only
     * on the first airborne frame.
     */
    boolean airborneFlag;

    /**
     * Per-level tutorial lines.
     * Level 0: 3 lines about basic controls.
     * Level 1: 6 lines about jumps and the damage system.
     * Level 2: 1 line about crashing at full speed.
     */
    private String[][] tutorialLines = {
        {
            "Welcome to the tutorial of Monster Truck Challenge.",
            "To pause the game and go to the menu, press the left soft key",
            "Press up or '2' to accelerate and down or '8' to brake."
        },
        {
            "During a jump you can control your truck with left and right.",
            "If you land at an angle greater than 40\u00b0, you will sustain 1 damage point.",
            "So try to control your truck to land correctly.",
            "5 damage points result in a total loss.",
            "Damage is indicated by the icon at the top-left of the screen.",
            "When the truck is fully red you're disqualified."
        },
        {
            "When obstacles are too big and you try to pass them at full speed, you will crash!"
        }
    };

    /**
     * "#n" is the forced line break that drawWrappedText understands; the text after it starts on
     * a new line.
     */
    private String finalMessage = "You are now ready for the Monster Truck Challenge!#n Good Luck!";




    /**
     * Order matters: the truck must be taken from resources before loadLevel, because loadLevel
     * ends in resetLevel, which resets and measures it, and the thread starts last so the first
     * update sees a loaded map.
     */
    public TruckCanvas(byte level) {
        setFullScreenMode(true);
        this.resources = GameResources.getInstance();
        this.lastInput = 0;
        this.inputHeld = false;
        this.state = 1;
        this.truck = this.resources.truck;
        this.tileImage = null;
        this.hudImage = this.resources.handsImage;
        // The screen size is fixed at 128x160 throughout this class: 128 / 16 = 8 columns and 160
        // / 16 = 10 rows of tiles.
        this.viewCols = (byte)(128 / 16);
        this.viewRows = (byte)(160 / 16);
        this.level = level;
        this.loadLevel(this.level);
        this.startThread();
    }

    /**
     * Loads "/tiles" + set + ".png", e.g. set 1 gives "/tiles1.png". The old image is dropped and
     * the collector run first so both images need not be held at once; on a load error tileImage
     * stays null but tileSet still changes.
     */
    private void loadTiles(int set) {
        this.tileImage = null;
        System.gc();
        try {
            this.tileImage = Image.createImage("/tiles" + set + ".png");
        } catch (Exception ignored) {
        }
        this.tileSet = set;
    }

    /**
     * Level data as read here: one leading byte, then a table of three-byte big-endian offsets
     * indexed by localIndex; after the entry at localIndex * 3, the stream skips offset +
     * localIndex more bytes and finds columns, rows and the tile image number, one byte each,
     * followed by columns * rows tile bytes in row order. mapFileName picks the resource and
     * mapLocalIndex the entry within it.
     */
    private void loadLevel(byte levelIndex) {
        int imageIndex = 0;
        byte localIndex = this.resources.mapLocalIndex(levelIndex);
        try {
            byte[] oneByte = new byte[1];
            InputStream resourceAsStream = oneByte.getClass().getResourceAsStream(this.resources.mapFileName(levelIndex));
            // Each single-byte read is repeated until it actually returns a byte.
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            int pos;
            // skip may skip fewer bytes than asked, so the loop adds up what it got until
            // localIndex * 3 bytes are passed.
            for (pos = 0; pos < localIndex * 3; pos = (int)(pos + resourceAsStream.skip(localIndex * 3 - pos))) {}
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            // Offset bytes combine big-endian: bytes 1, 2 and 3 give 1 * 65536 + 2 * 256 + 3 =
            // 66051.
            int offsetHigh = this.readUnsigned(oneByte) * 256 * 256;
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            int offsetMid = offsetHigh + this.readUnsigned(oneByte) * 256;
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            int dataOffset = offsetMid + this.readUnsigned(oneByte);
            // This skip counts from the position just after the offset entry.
            for (pos = 0; pos < dataOffset + localIndex; pos = (int)(pos + resourceAsStream.skip(dataOffset + localIndex - pos))) {}
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            this.columns = this.readUnsigned(oneByte);
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            this.rows = this.readUnsigned(oneByte);
            while (resourceAsStream.read(oneByte, 0, 1) < 1) {}
            imageIndex = this.readUnsigned(oneByte);
            // Bulk read of the tile bytes; read can return fewer bytes than requested, so the loop
            // continues from pos, and an end of stream throws EOFException into the catch below.
            byte[] tileBytes = new byte[this.columns * this.rows];
            pos = 0;
            while (pos < this.columns * this.rows) {
                int count = resourceAsStream.read(tileBytes, pos, this.columns * this.rows - pos);
                if (count < 0) {
                    throw new EOFException();
                }
                pos += count;
            }
            resourceAsStream.close();
            resourceAsStream = null;
            // Copies the flat row-major bytes into [row][column]: byte pos * columns + col becomes
            // tileGrid[pos][col].
            this.tileGrid = new byte[this.rows][this.columns];
            for (pos = 0; pos < this.rows; ++pos) {
                for (int col = 0; col < this.columns; ++col) {
                    this.tileGrid[pos][col] = tileBytes[pos * this.columns + col];
                }
            }
            // Checkpoint markers live in the top row as value 1; up to 20 are recorded left to
            // right and cleared so they are neither drawn nor treated as ground by
            // surfaceHeightAt.
            this.checkpoints = new int[20];
            this.checkpointCount = 0;
            for (int col = 0; col < this.columns; ++col) {
                if (this.tileGrid[0][col] == 1 && this.checkpointCount < 20) {
                    this.checkpoints[this.checkpointCount] = col;
                    ++this.checkpointCount;
                    this.tileGrid[0][col] = 0;
                }
            }
            oneByte = null;
            tileBytes = null;
        } catch (Exception ignored) {
        }
        // Reached even when reading failed, since the catch above swallows any exception and keeps
        // whatever fields were already set; the pixel extents feed the camera and the end-of-level
        // test in update.
        this.pixelWidth = this.columns * 16;
        this.pixelHeight = this.rows * 16;
        this.loadTiles(imageIndex);
        // A new level starts with no lost lives and with startX at the same spawn value resetLevel
        // uses when no checkpoint has been passed.
        this.lives = 0;
        this.startX = Units.toFixed(1, 10, 0);
        this.resetLevel();
    }

    /**
     * Puts the truck back for a new level or a new life: it respawns at the last checkpoint whose
     * column is at or before the tile of startX, else at the default spawn. Example: checkpoints
     * in columns 20 and 50 and startX at pixel 700 (tile 43) give a spawn at pixel 20 * 16 + 10 =
     * 330. It then clears motion, timers and input state and starts a fade-in.
     */
    public void resetLevel() {
        this.truck.reset();
        int tile = Units.toInt(this.startX) / 16;
        long spawn = Units.toFixed(1, 10, 0);
        for (int cp = 0; cp < this.checkpointCount; ++cp) {
            if (tile >= this.checkpoints[cp]) {
                spawn = Units.toFixed(1, this.checkpoints[cp] * 16 + 10, 0);
            }
        }
        this.truckX = spawn;
        this.fallSpeed = Units.toFixed(1,0,0);
        this.spinRate = Units.toFixed(1,0,0);
        this.crashed = false;
        this.verticalSpeed = 0L;
        this.accelTime = 0L;
        this.moveStep = 0L;
        // Places the rear wheel bottom exactly on the ground height at the truck's pixel x, so the
        // first update finds the rear wheel grounded.
        this.truckY = Units.toFixed(1, this.surfaceHeightAt(Units.toInt(this.truckX)) - this.truck.rearBottom(), 0);
        this.lastGroundY = this.truckY;
        this.minX = 9999;
        this.flipTimer = 0L;
        this.state = 6; // fade-in
        // previousState is also 6, so a pause or hide during the fade resumes the fade.
        this.previousState = 6;
        this.tiltCounter = 0;
        this.tickIndex = 0;
        this.pitch = 0;
        this.steepSince = -1L;
        this.firstKey = true;
        this.lastX = -1L;
        this.lastAngle = this.truck.angle;
        this.lastInputTime = -1L;
        this.airborneFlag = false;
        this.releaseTime = -1L;
        this.pressStart = -1L;
    }

    /**
     * Turns a signed byte into 0..255 by adding 256 to negatives, e.g. -1 becomes 255 and 100
     * stays 100.
     */
    public int readUnsigned(byte[] oneByte) {
        char c1;
        if (oneByte[0] < 0) {
            c1 = (char)(oneByte[0] + 256);
        } else {
            c1 = (char)oneByte[0];
        }
        return c1;
    }

    /**
     * Draws, in order, the half-speed background, the map tiles, the truck and the overlay for the
     * current state. Transitions advance here rather than in update: each painted frame steps the
     * fade counters, and states 6, 7 and 8 change state from inside paint, so fades move one step
     * per drawn frame.
     */
    public synchronized void paint(Graphics g) {
        this.resources.update();
        byte subX = 0;
        int px = Units.toInt(this.truckX);
        int py = Units.toInt(this.truckY);
        byte cols = this.viewCols;
        byte rowsShown = this.viewRows;
        // The truck position is shifted 16 px right and down for the camera calculation and
        // shifted back after the tiles are drawn.
        px += 16;
        py += 16;
        int tileCamX;
        int tileCamY;
        byte subY;
        int halfWidth = 128 / 2;
        // Within 64 px (half the screen) of either map edge the camera is pinned to that edge;
        // otherwise the truck is centred and subX is the sub-tile offset, which needs one more
        // column. Example: px 200 gives tileCamX 200 / 16 - 4 = 8, subX 8 and 9 columns.
        if (px < halfWidth) {
            tileCamX = 0;
        } else if (px > this.pixelWidth - halfWidth) {
            tileCamX = this.columns - this.viewCols;
        } else {
            tileCamX = px / 16 - this.viewCols / 2;
            subX = (byte)(px % 16);
            if (subX != 0) {
                ++cols;
            }
        }
        // The background camera follows half the pixel x for parallax; past the right limit it
        // keeps its previous values, so the background stops with the map.
        int halfPx = px / 2;
        if (px < halfWidth) {
            this.camTileX = 0;
            this.scrollX = 0;
        } else if (px <= this.pixelWidth - halfWidth) {
            this.camTileX = halfPx / 16 - this.viewCols / 4;
            this.scrollX = (byte)(halfPx % 16);
        }
        // When the map has fewer rows than the screen, tileCamY goes negative so the map's bottom
        // meets the screen's bottom; e.g. 8 rows give tileCamY 8 - 10 = -2.
        if (py < 160 / 2) {
            if (this.rows < this.viewRows) {
                tileCamY = this.rows - this.viewRows;
            } else {
                tileCamY = 0;
            }
            subY = 0;
        } else if (py > this.pixelHeight - 160 / 2) {
            tileCamY = this.rows - this.viewRows;
            subY = 0;
        } else {
            tileCamY = py / 16 - this.viewRows / 2;
            subY = (byte)(py % 16);
            if (subY != 0) {
            ++rowsShown;
        }
        }
        // Background tile patterns per row type, scrolled at half speed
        int[][] frames = {{50, 50, 50, 50, 50, 52}, {51, 51, 51, 51, 51, 53}, {54}};
        // One extra column is drawn because scrollX can shift the row left by up to 15 px. Each
        // cell is clipped to 16x16 and the whole strip drawn shifted up, so only the chosen tile
        // shows; the vertical offset subY / 8 gives a slow vertical parallax.
        for (int tileCol = 0; tileCol < cols + 1; ++tileCol) {
            for (int tileRow = 0; tileRow < rowsShown; ++tileRow) {
                g.setClip(-this.scrollX + tileCol * 16, -subY / 8 + tileRow * 16, 16, 16);
                // Rows alternate between the first two patterns; the screen row equal to the map
                // row count uses the second and rows below it the third. Entries are picked by
                // (camTileX + tileCol) modulo the pattern length, so in the six-entry patterns
                // every sixth column gets the last tile.
                int frameSet = tileRow % 2;
                if (tileRow == this.rows) {
                    frameSet = 1;
                } else if (tileRow >= this.rows + 1) {
                    frameSet = 2;
                }
                // tile set 0 keeps its background tiles 4 rows further down in the image
                if (this.tileSet == 0) {
                    g.drawImage(this.tileImage, -this.scrollX + tileCol * 16, -subY / 8 + tileRow * 16 - (4 + frames[frameSet][(this.camTileX + tileCol) % frames[frameSet].length]) * 16, 0);
                } else {
                    g.drawImage(this.tileImage, -this.scrollX + tileCol * 16, -subY / 8 + tileRow * 16 - frames[frameSet][(this.camTileX + tileCol) % frames[frameSet].length] * 16, 0);
                }
            }
        }
        // Map tiles: positions outside the grid are skipped because the camera can be negative or
        // past the edge, and id 0 is empty; id n is drawn with the strip shifted up by (n - 1) *
        // 16.
        for (int tileCol = 0; tileCol < cols; ++tileCol) {
            if (tileCamX + tileCol < this.columns && (tileCamX + tileCol) >= 0) {
                for (int tileRow = 0; tileRow < rowsShown; ++tileRow) {
                    int gridRow = tileCamY + tileRow;
                    if (gridRow < this.rows && gridRow >= 0) {
                        if (this.tileGrid[gridRow][tileCamX + tileCol] != 0) {
                            g.setClip(-subX + tileCol * 16, -subY + tileRow * 16, 16, 16);
                            g.drawImage(this.tileImage, -subX + tileCol * 16, -subY + tileRow * 16 - (this.tileGrid[gridRow][tileCamX + tileCol] - 1) * 16, 0);
                        }
                    }
                }
            }
        }
        // Clip reset to the full screen before the truck is drawn, since the tile loops leave a
        // 16x16 clip.
        g.setClip(0, 0, 128, 160);
        // shift pixel position back to truck space
        px -= 16;
        py -= 16;
        // Truck screen position is its world pixel minus the camera origin in pixels.
        int truckPixelX = px - (tileCamX * 16 + subX);
        int truckPixelY = py - (tileCamY * 16 + subY);
        // Draw truck; it shakes by one pixel every four frames unless destroyed
        if (!this.truck.isDestroyed()) {
            if ((this.frameCount / 4 & 1) == 0) {
                // The last argument is true while paused.
                this.truck.draw(g, truckPixelX, truckPixelY, truckPixelY, this.state == 5);
            } else {
                this.truck.draw(g, truckPixelX, truckPixelY, truckPixelY - 1, this.state == 5);
            }
        } else {
            this.truck.draw(g, truckPixelX, truckPixelY, truckPixelY, this.state == 5);
        }
        g.setClip(0, 0, 128, 160);
        switch (state) {
            case 1: {
                // Damage icon: one 15 px frame per lost life
                g.setClip(6, 3, 22, 15);
                // Example: lives 2 draws the strip at y 3 - 30 = -27, so the third frame shows
                // through the clip at y 3 to 18.
                g.drawImage(this.hudImage, 6, 3 - this.lives * 15, 0);
                g.setClip(0, 0, 128, 160);
                // Show level name in top-right for the first 5 seconds of a level from 3 on
                if (this.level >= 3 && System.currentTimeMillis() - this.levelStartTime < 5000L) {
                    // Level 3 is labelled "Level 1", level 4 "Level 2" and so on.
                    TextRenderer.drawText(g, this.resources.menuFont, "Level " + (this.level - 3 + 1), 128 - 6, 3, Graphics.TOP | Graphics.RIGHT, false);
                }
                break;
            }
            case 4: {
                g.setColor(255, 255, 255);
                g.setFont(this.resources.menuFont);
                // level 2 is the last tutorial part: show completion message
                if (this.level == 2) {
                    TextRenderer.drawText(g, this.resources.menuFont, "TUTORIAL COMPLETE !", 128 / 2, 5, Graphics.TOP | Graphics.HCENTER, false);
                    drawWrappedText(g, this.finalMessage, 10, 25, 128 - 10, 160 / 3 * 2);
                } else {
                    TextRenderer.drawText(g, this.resources.boldFont, "LEVEL COMPLETE !", 128 / 2, 30, Graphics.TOP | Graphics.HCENTER, false);
                }
                // "Next" is drawn highlighted while key -7 is held down; the screen advances on
                // release in keyReleased.
                if (this.inputHeld && this.lastInput == -7) {
                    TextRenderer.drawText(g, this.resources.menuFont, "Next", 128 - 10, 160 - 5, Graphics.BOTTOM | Graphics.RIGHT, true);
                } else {
                    TextRenderer.drawText(g, this.resources.menuFont, "Next", 128 - 10, 160 - 5, Graphics.BOTTOM | Graphics.RIGHT, false);
                }
                break;
            }
            case 5: {
                g.setColor(255, 255, 255);
                g.setFont(this.resources.menuFont);
                TextRenderer.drawText(g, this.resources.boldFont, "Pause", 128 / 2, 20, Graphics.TOP | Graphics.HCENTER, false);
                TextRenderer.drawText(g, this.resources.menuFont, "Continue", 128 / 2, 50, Graphics.TOP | Graphics.HCENTER, false);
                TextRenderer.drawText(g, this.resources.menuFont, "Restart", 128 / 2, 70, Graphics.TOP | Graphics.HCENTER, false);
                TextRenderer.drawText(g, this.resources.menuFont, "Quit", 128 / 2, 90, Graphics.TOP | Graphics.HCENTER, false);
                // All three items are drawn plain first, then the selected one is drawn again with
                // the highlight flag.
                if (this.menuIndex == 0) {
                    TextRenderer.drawText(g, this.resources.menuFont, "Continue", 128 / 2, 50, Graphics.TOP | Graphics.HCENTER, true);
                }
                if (this.menuIndex == 1) {
                    TextRenderer.drawText(g, this.resources.menuFont, "Restart", 128 / 2, 70, Graphics.TOP | Graphics.HCENTER, true);
                }
                if (this.menuIndex == 2) {
                    TextRenderer.drawText(g, this.resources.menuFont, "Quit", 128 / 2, 90, Graphics.TOP | Graphics.HCENTER, true);
                }
                break;
            }
            // Fade-in: each of the 17 bands of 10 px (170 px, enough for 160) gets black lines
            // from offset tickIndex to 9, so as tickIndex rises from 0 the covered part shrinks.
            // At tickIndex 10 the tutorial text state begins with its first line.
            case 6: {
                g.setColor(0, 0, 0);
                for (int rowIndex = 0; rowIndex < 160 / 10 + 1; ++rowIndex) {
                    int lineOffset = this.tickIndex;
                    while (lineOffset < 10) {
                        g.drawLine(0, rowIndex * 10 + lineOffset, 128, rowIndex * 10 + lineOffset);
                        ++lineOffset;
                    }
                }
                ++this.tickIndex;
                if (this.tickIndex == 10) {
                    this.textIndex = 0;
                    this.state = 8;
                } else if (this.tickIndex == 1 && this.level >= 3) {
                    this.levelStartTime = System.currentTimeMillis();
                }
                break;
            }
            // Fade-out: each band gets black lines from offset 0 up to tickIndex, which grows by 2
            // per frame from 0 (update clears it on reaching the complete screen). The frame where
            // it reaches 14 shows "Loading..." and then either ends the run or loads the next
            // level, whose resetLevel starts a fade-in.
            case 7: {
                if (this.tickIndex < 14) {
                    g.setColor(0, 0, 0);
                }
                for (int rowIndex = 0; rowIndex < 160 / 10 + 1; ++rowIndex) {
                    int lineOffset = 0;
                    while (lineOffset < this.tickIndex) {
                        g.drawLine(0, rowIndex * 10 + lineOffset, 128, rowIndex * 10 + lineOffset);
                        ++lineOffset;
                    }
                }
                this.tickIndex += 2;
                if (this.tickIndex == 14) {
                    g.setFont(this.resources.menuFont);
                    g.setColor(255, 255, 255);
                    g.drawString("Loading...", 128 - 5, 160 - this.resources.menuFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
                }
            if (this.tickIndex == 14) {
                    // Level 19 is reached after level 18, which paint labels "Level 16"; there the
                    // run loop stops with state 9.
                    if (this.level == 16 + 3) {
                        this.state = 9;
                        this.running = false;
                    } else {
                        this.loadLevel(this.level);
                    }
                }
                break;
            }
            case 8: {
                // Levels from 3 on have no tutorial text, so play begins at once.
                if (this.level >= 3) {
                    this.state = 1;
                    break;
                }
                boolean okHeld = false;
                String line = this.tutorialLines[this.level][this.textIndex];
                drawWrappedText(g, line, 5, 5, 128 - 5, 160 / 3 * 2);
                if (this.inputHeld && this.lastInput == -7) {
                    okHeld = true;
                }
            // The last line of a tutorial part is confirmed with "Ok" and the others with "Next";
            // keyReleased uses the same test to start play.
            if (this.textIndex + 1 == this.tutorialLines[this.level].length) {
                    TextRenderer.drawText(g, this.resources.menuFont, "Ok", 128 - 10, 160 - 5, Graphics.BOTTOM | Graphics.RIGHT, okHeld);
                } else {
                    TextRenderer.drawText(g, this.resources.menuFont, "Next", 128 - 10, 160 - 5, Graphics.BOTTOM | Graphics.RIGHT, okHeld);
                }
            }
        }
    }

    /**
     * Returns the pixel y of the ground at pixelX, growing downward: the top of the first
     * non-empty tile in that column plus an offset inside the tile chosen by its id. Columns past
     * the right edge use the last column; an empty column returns (rows + 20) * 16, and unlisted
     * ids keep 16, the tile's bottom edge. Example: raw id 3 in set 0 as the top tile in row 5, at
     * pixel 10 of the tile, hits case 2 with offset 1, giving 1 + 5 * 16 = 81.
     */
    private int surfaceHeightAt(int pixelX) {
        int tileX = pixelX / 16;
        int pixelInTile = pixelX % 16;
        int surfaceH = 16;
        while (tileX >= this.columns) {
            --tileX;
        }
        int topRow;
        // Only empty cells are skipped, so the first tile of any other id defines the ground.
        for (topRow = 0; topRow < this.rows && this.tileGrid[topRow][tileX] == 0; ++topRow) {}
        if (topRow == this.rows) {
            return (this.rows + 20) * 16;
        }
        int tileId = this.tileGrid[topRow][tileX];
        // Bytes are signed, so ids above 127 come out negative and are brought back to 0..255.
        if (tileId < 0) {
            tileId += 256;
        }
        if (this.tileSet == 1) {
            tileId += 100;
        }
        // The switch is on tileId - 1, so case k handles raw id k + 1 of set 0 and raw id k - 99
        // of set 1; e.g. raw id 2 hits case 1 in set 0 and case 101 in set 1.
        switch (tileId - 1) {
            case 1: case 101: {
                int[] colOffsets = {8, 7, 7, 6, 5, 4, 4, 4, 4, 4, 5, 6, 6, 7, 7, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 2: case 103: {
                int[] colOffsets = {8, 8, 7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 0, 0, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 3: case 104: {
                int[] colOffsets = {0, 0, 0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 7, 8, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 4: case 105: {
                int[] colOffsets = {7, 7, 7, 6, 5, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 5: case 106: {
                int[] colOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 4, 5, 6, 7, 7, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 6: case 107: {
                int[] colOffsets = {16, 16, 16, 16, 16, 16, 16, 16, 15, 13, 11, 10, 9, 9, 8, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 7: case 108: {
                int[] colOffsets = {8, 8, 9, 10, 11, 12, 14, 15, 16, 16, 16, 16, 16, 16, 16, 16};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 0: case 23: case 24: case 31: case 39: case 46: case 100: case 142: {
                surfaceH = 8;
                break;
            }
            case 17: case 47: case 146: {
                surfaceH = 6;
                break;
            }
            case 11: case 112: case 135: {
                int[] colOffsets = {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 16: case 22: case 37: case 143: {
                surfaceH = 9;
                break;
            }
            case 12: case 113: {
                int[] colOffsets = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 13: case 114: case 116: {
                int[] colOffsets = {7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 14: case 115: case 117: {
                int[] colOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 15:
            case 8: case 109:
            case 18: case 32: case 44: case 49: case 58: case 111: case 139: case 152: {
                surfaceH = 0;
                break;
            }
            case 21: case 36: {
                surfaceH = 2;
                break;
            }
            case 19: case 25: case 40: case 45: case 50: case 54: case 110: case 137: {
                surfaceH = 0;
                break;
            }
            case 20: case 26: case 41: case 55: case 150: {
                surfaceH = 0;
                break;
            }
            case 9: case 27: case 42: case 56: case 138: case 151: {
                surfaceH = 0;
                break;
            }
            case 10: case 33: case 51: case 57: case 147: case 154: {
                surfaceH = 0;
                break;
            }
            case 38: case 145: {
                surfaceH = 5;
                break;
            }
            case 35: case 48: case 140: case 141: {
                surfaceH = 1;
                break;
            }
            case 28: case 43: {
                surfaceH = 3;
                break;
            }
            case 34: case 52: case 53: case 148: case 149: case 153: {
                surfaceH = 0;
                break;
            }
            case 29: {
                surfaceH = 7;
                break;
            }
            case 30: {
                surfaceH = 5;
                break;
            }
            case 102: {
                int[] colOffsets = {7, 7, 6, 4, 2, 1, 0, 0, 0, 1, 1, 3, 5, 7, 7, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 118: {
                int[] colOffsets = {0, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 4, 4, 3, 1, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 119: {
                int[] colOffsets = {8, 7, 7, 7, 7, 6, 6, 6, 6, 5, 5, 5, 5, 4, 4, 4};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 120: {
                int[] colOffsets = {4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 121: {
                int[] colOffsets = {16, 15, 15, 15, 15, 14, 14, 14, 14, 13, 13, 13, 13, 12, 12, 12};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 122: {
                int[] colOffsets = {12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15, 16, 16};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 123: {
                int[] colOffsets = {4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 124: {
                int[] colOffsets = {0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 125: {
                int[] colOffsets = {12, 11, 11, 11, 11, 10, 10, 10, 10, 9, 9, 9, 9, 8, 8, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 126: {
                int[] colOffsets = {8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 127: {
                int[] colOffsets = {8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 128: case 132: {
                int[] colOffsets = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 129: {
                int[] colOffsets = {16, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 9, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 130: {
                int[] colOffsets = {8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 131: {
                int[] colOffsets = {8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 133: {
                int[] colOffsets = {8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 134: {
                int[] colOffsets = {1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8};
                surfaceH = colOffsets[pixelInTile];
                break;
            }
            case 136: {
                surfaceH = pixelInTile;
                break;
            }
            case 144: {
                surfaceH = 4;
                break;
            }
        }
        return surfaceH + topRow * 16;
    }

    /**
     * Lifts the truck so its rear wheel bottom is not below the ground under the rear wheel; it
     * never moves the truck down. Called after each angle change because rotating changes
     * rearBottom.
     */
    private void clampRearUp() {
        int surface = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
        int bottom = Units.toInt(this.truckY) + this.truck.rearBottom();
        if (bottom > surface) {
            this.truckY -= Units.toFixed(1, bottom - surface, 0);
        }
    }

    /**
     * Same lift as clampRearUp; called after the angle search and after snapping the angle to 18.
     */
    private void clampRearRetry() {
        int surface = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
        int bottom = Units.toInt(this.truckY) + this.truck.rearBottom();
        if (bottom > surface) {
            this.truckY -= Units.toFixed(1, bottom - surface, 0);
        }
    }

    /**
     * One physics step, in this order: early exits, held-key speed changes, slope effects on
     * speed, front and rear wall checks with ramp launches, the horizontal move, the vertical
     * move, fitting the angle to the ground, gravity and falling out of the map, wheel suspension
     * offsets, the steep-angle crash timer, and one step of any pending pitch. Many steps read the
     * truck's current angle, so reordering them changes what later checks see.
     */
    private synchronized void update() {
        this.lastAngle = this.truck.angle;
        // Suspension offsets are cleared each frame and recomputed near the end.
        this.truck.bodyOffset = 0;
        this.truck.wheelOffset = 0;
        // Only states below 4 simulate; the complete screen, pause, fades and tutorial text freeze
        // the truck.
        if (this.state >= 4) {
            return;
        }
        // Stage cleared: truck reached end of level — show completion screen
        if (Units.toInt(this.truckX) > this.pixelWidth + 4) {
            this.resources.playMusic(2);
            this.state = 4;
            this.tickIndex = 0;
            return;
        }
        // Destroyed truck: wait 1.5s, then take the next life
        if (this.truck.isDestroyed()) {
            if (System.currentTimeMillis() - this.truck.destroyedTime > 1500L) {
                this.onTruckDestroyed();
            }
            return;
        }
        this.truck.setAngle(this.truck.angle);
        // Stays true unless UP is held, so braking with DOWN also gets the two coasting decelerate
        // calls below in addition to its own.
        boolean coasting = true;
        // Only react to held keys during gameplay (state 1)
        if (this.inputHeld && this.state == 1) {
            switch (this.lastInput) {
                case Canvas.UP: {
                    // Up/2 — accelerate
                    coasting = false;
                    // Throttle and brake act only with the rear wheel on the ground and the angle
                    // in the upright band 9 to 27.
                    if (this.isRearGrounded() && (this.truck.angle >= 9 && this.truck.angle <= 27)) {
                        this.truck.accelerate(true);
                        if (this.firstKey) {
                            this.firstKey = false;
                        }
                    }
                    break;
                }
                case Canvas.DOWN: {
                    // Down/8 — brake
                    if (this.isRearGrounded() && (this.truck.angle >= 9 && this.truck.angle <= 27)) {
                        this.truck.decelerate(true);
                        if (this.firstKey) {
                            this.firstKey = false;
                        }
                    }
                    break;
                }
                case Canvas.FIRE: {
                    // Fire/5 — drop the held input
                    this.inputHeld = false;
                    break;
                }
            }
        }
        // Coasting makes two decelerate calls per frame and clamps a negative result to zero; a
        // reversing truck (negative speed) is untouched here.
        if (coasting && this.truck.speed > 0) {
            this.truck.decelerate(false);
            this.truck.decelerate(false);
            if (this.truck.speed < 0) {
                this.truck.speed = 0;
            }
        }
        // On the ground, the slopes under the wheels drive speed calls, and the ground Y and
        // respawn position are recorded.
        if (this.isRearGrounded()) {
            int tiltRear = this.slopeAt(Units.toInt(this.truckX) + this.truck.rearX());
            int tiltFront = this.slopeAt(Units.toInt(this.truckX) + this.truck.frontX());
            // A positive slope under the rear wheel asks adjustPitch for one angle step,
            // refreshing the cached surfaces.
            if (tiltRear > 0) {
                this.adjustPitch(true, 15);
            }
            // With the front wheel within 8 px of its ground and slope -3 under the rear wheel,
            // the truck gets an extra accelerate call, and speed rises by one when the result
            // stays below 125.
            if (Math.abs(Units.toInt(this.truckY) + this.truck.frontBottom() - this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX())) <= 8 && tiltRear == -3) {
                this.truck.accelerate(true);
                int tiltNext = this.truck.speed + 1;
                if (tiltNext < 125) {
                    this.truck.speed++;
                }
            }
            int tiltSum = tiltRear + tiltFront;
            // On level ground, forward motion gets one decelerate call, reversing gets one
            // accelerate call, or six when speed is -20 or below.
            if (tiltSum == 0) {
                if (this.truck.speed != 0) {
                    if (this.truck.speed < 0) {
                        if (this.truck.speed <= -20) {
                            this.truck.accelerate(false);
                            this.truck.accelerate(false);
                            this.truck.accelerate(false);
                            this.truck.accelerate(false);
                            this.truck.accelerate(false);
                            this.truck.accelerate(false);
                        } else {
                            this.truck.accelerate(false);
                        }
                    } else {
                        this.truck.decelerate(false);
                    }
                }
            } else {
                // On slopes the sum builds up in tiltCounter; e.g. slopes -2 and -2 give -4, so
                // one decelerate call runs (five when speed is above 50) and -1 is carried to the
                // next frame.
                this.tiltCounter += tiltSum;
                if (this.tiltCounter >= 3) {
                    this.truck.accelerate(false);
                    this.tiltCounter -= 3;
                } else if (this.tiltCounter <= -3) {
                    this.truck.decelerate(false);
                    if (this.truck.speed > 50) {
                        this.truck.decelerate(false);
                        this.truck.decelerate(false);
                        this.truck.decelerate(false);
                        this.truck.decelerate(false);
                    }
                    this.tiltCounter += 3;
                }
            }
            // Example: speed 64 gives moveStep 160000. The launch check below compares moveStep
            // with 160000, 320000 and 480000, i.e. speeds 64, 128 and 192.
            this.moveStep = this.truck.speed * 2500;
            this.lastGroundY = this.truckY;
            this.startX = this.truckX;
        }
        // Front wall check: every pixel column the front reach crosses this frame is tested;
        // ground more than slope px above the front wheel and above the previous column counts as
        // a wall. The allowance is 10 px when upright and 5 px otherwise.
        boolean canMove = true;
        int startCol = Units.toInt(this.truckX) + this.truck.frontReachX();
        int endCol = Units.toInt(this.truckX + this.moveStep) + this.truck.frontReachX();
        int slope = 10;
        if (this.truck.angle < 9 || this.truck.angle > 27) {
            slope -= 5;
        }
        for (int col = startCol + 1; col <= endCol; ++col) {
            int wallTop = this.surfaceHeightAt(col);
            if (wallTop < Units.toInt(this.truckY) + this.truck.frontBottom() - slope && wallTop < this.surfaceHeightAt(col - 1) - slope + 2
                    && wallTop < Units.toInt(this.truckY) + this.truck.frontBottom() - slope && wallTop < this.surfaceHeightAt(col - 1) - slope) {
                // a wall ahead stops the truck; at speed it bounces up
                if (this.truck.angle >= 9 && this.truck.angle <= 27) {
                    // slope is reused here to hold the speed. Upright at speed 30 or more the
                    // truck bounces: speed 45 gives pitch -(45 - 10) / 10 = -3 and verticalSpeed
                    // -(45 / 10) * 2 = -8.
                    slope = this.truck.speed;
                    if (slope >= 30) {
                        this.pitch = -(slope - 10) / 10;
                        this.verticalSpeed = -slope / 10 * 2;
                        this.flipTimer = 0L;
                    }
                }
                // The truck is placed so its front reach sits one pixel before the wall column,
                // and the move is cancelled.
                this.truckX = Units.toFixed(1, col - 1 - this.truck.frontReachX(), 0);
                canMove = false;
            }
        }
        // Tile row holding the rear wheel bottom, used to find the ramp tile under it.
        int baseRow = (Units.toInt(this.truckY) + this.truck.rearBottom()) / 16;
        if (canMove) {
            // Rear check, only when the front is clear: a step higher than wallLimit (13 upright,
            // 3 tilted) is examined, and it blocks the move only when it rises more than 14 px
            // above the rear wheel and more than 13 px above the previous column.
            int reachStart = Units.toInt(this.truckX) + this.truck.rearReachX();
            int reachEnd = Units.toInt(this.truckX + this.moveStep) + this.truck.rearReachX();
            int wallLimit = 13;
            if (this.truck.angle < 9 || this.truck.angle > 27) {
                wallLimit = 3;
            }
            for (int tx = reachStart + 1; tx <= reachEnd; ++tx) {
                int wallTop = this.surfaceHeightAt(tx);
                if (wallTop <= Units.toInt(this.truckY) + this.truck.rearBottom() - wallLimit && wallTop <= this.surfaceHeightAt(tx - 1) - wallLimit + 2) {
                    if (wallTop < Units.toInt(this.truckY) + this.truck.rearBottom() - 9 - 5 && wallTop < this.surfaceHeightAt(tx - 1) - 8 - 5) {
                        canMove = false;
                    }
                } else if (Units.toInt(this.truckY) + this.truck.rearBottom() + 5 >= this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX()) && this.truck.speed > 40) {
                    // fast enough on a ramp tile: launch the truck
                    int tileCol = tx / 16;
                    // Launch path, taken when no step is found, the rear wheel is within 5 px of
                    // its ground and speed exceeds 40; the tile column is clamped to the last map
                    // column as in surfaceHeightAt.
                    while (tileCol >= this.columns) {
                        --tileCol;
                    }
                    // If the row above also has a tile here, the wheel is on that upper tile, so
                    // the row moves up by one.
                    if (baseRow != 0 && this.tileGrid[baseRow - 1][tileCol] != 0) {
                        --baseRow;
                    }
                    // wallLimit is reused to hold the unsigned tile id, plus 100 for tile set 1,
                    // so the cases below match the numbering of surfaceHeightAt.
                    wallLimit = this.tileGrid[baseRow][tileCol];
                    if (wallLimit < 0) {
                        wallLimit += 256;
                    }
                    if (this.tileSet == 1) {
                        wallLimit += 100;
                    }
                    // Extra initial pitch from speed: moveStep of at least 480000, 320000 or
                    // 160000 gives -4, -3 or -2; it is dropped when pitch is already pending or
                    // the angle is below 11.
                    int bonus = 0;
                    if (this.moveStep >= 480000L) {
                        bonus = -4;
                    } else if (this.moveStep >= 320000L) {
                        bonus = -3;
                    } else if (this.moveStep >= 160000L) {
                        bonus = -2;
                    }
                    int edgeMargin = 3;
                    if (this.pitch != 0 || this.truck.angle < 11) {
                        bonus = 0;
                    }
                    // Launches fire only when upright, and only at one exact pixel inside the tile
                    // (13 or 12 with edgeMargin 3, or 7), so each crossing triggers once; all but
                    // case 1 also need a neighbouring cell to the right to be empty. Example for
                    // case 1 with moveStep 200000: bonus -2, and at pixel 13 pitch becomes -2 and
                    // verticalSpeed -(200000 / 12) * 3 = -49998.
                    if (this.truck.angle >= 9 && this.truck.angle <= 27) {
                        switch (wallLimit - 1) {
                            case 1: case 101:
                                if (tx % 16 == 16 - edgeMargin) {
                                    this.pitch = bonus;
                                    this.verticalSpeed = -this.moveStep / 12L * 3L;
                                    this.flipTimer = 0L;
                                }
                                break;
                            case 2: case 103:
                                if (this.tileGrid[baseRow - 1][tileCol + 1] == 0) {
                                    if (tx % 16 == 15 - edgeMargin) {
                                        this.pitch = -3;
                                        this.verticalSpeed = -this.moveStep / 10L * 2L * 3L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            case 6:
                            case 107:
                            case 119:
                            case 121:
                            case 125:
                            case 129:
                                if (this.tileGrid[baseRow][tileCol + 1] == 0) {
                                    if (tx % 16 == 15 - edgeMargin) {
                                        this.pitch = -3;
                                        this.verticalSpeed = -this.moveStep / 10L * 2L * 2L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            case 4:
                            case 102:
                            case 105:
                                if (this.tileGrid[baseRow - 1][tileCol + 1] == 0) {
                                    if (tx % 16 == 7) {
                                        this.pitch = bonus - 1;
                                        this.verticalSpeed = -this.moveStep / 10L * 3L * 3L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            case 11:
                            case 112:
                            case 135:
                                if (this.tileGrid[baseRow - 1][tileCol + 1] == 0) {
                                    if (tx % 16 == 15 - edgeMargin) {
                                        this.verticalSpeed = -this.moveStep / 10L * 3L * 3L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            case 123:
                            case 127:
                            case 131:
                                if (this.tileGrid[baseRow - 1][tileCol + 1] == 0) {
                                    if (tx % 16 == 15 - edgeMargin) {
                                        this.pitch = -3;
                                        this.verticalSpeed = -this.moveStep / 10L * 2L * 2L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            case 13:
                            case 114:
                            case 116:
                                if (this.tileGrid[baseRow - 1][tileCol + 1] == 0) {
                                    if (tx % 16 == 7) {
                                        this.pitch = bonus - 1;
                                        this.verticalSpeed = -this.moveStep / 10L * 2L * 3L;
                                        this.flipTimer = 0L;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Rear tile column before the move, compared after it.
        int rearColBefore = (Units.toInt(this.truckX) + this.truck.rearX()) / 16;
        // Reversing is refused when the ground 11 px behind the rear reach at the new position is
        // more than 5 px higher than at the current one.
        if (canMove) {
            if (this.truck.speed < 0) {
                int behind = Units.toInt(this.truckX) + this.truck.rearReachX() - 11;
                int wallTop = this.surfaceHeightAt(Units.toInt(this.truckX + this.moveStep) + this.truck.rearReachX() - 11);
                if (this.surfaceHeightAt(behind) > wallTop + 5) {
                    canMove = false;
                }
            }
        }
        // The left end of the map is a hard stop at 0; a blocked move zeroes moveStep so the truck
        // does not keep that displacement through the air.
        if (canMove) {
            this.truckX += this.moveStep;
            if (this.truckX < 0L) {
                this.truckX = 0L;
            }
        } else {
            this.moveStep = 0L;
        }
        int rearCol = (Units.toInt(this.truckX) + this.truck.rearX()) / 16;
        baseRow = (Units.toInt(this.truckY) + this.truck.rearBottom()) / 16;
        if (rearColBefore != rearCol) {
            if (baseRow > 0 && this.tileGrid[baseRow - 1][rearCol] == 0) {
                ++baseRow;
            }
        }
        // Vertical motion, followed by a lift that keeps the rear wheel from sinking into the
        // ground.
        this.truckY += this.verticalSpeed;
        this.clampRearUp();
        boolean rearLower = false;
        boolean frontLower = false;
        boolean isFlat = false;
        int bestAngle = this.truck.angle;
        int bestGap = 999;
        this.rearSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
        this.frontSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX());
        this.rearY = Units.toInt(this.truckY) + this.truck.rearBottom();
        this.frontY = Units.toInt(this.truckY) + this.truck.frontBottom();
        // isFlat means the rear wheel rests exactly on its ground; rearLower and frontLower
        // compare the two ground heights, a larger y meaning lower ground.
        if (this.rearSurfaceY == this.rearY) {
            isFlat = true;
        }
        if (this.rearSurfaceY > this.frontSurfaceY) {
            rearLower = true;
        } else if (this.rearSurfaceY < this.frontSurfaceY) {
            frontLower = true;
        }
        // Y before the angle search, restored before each candidate angle.
        long savedY = this.truckY;
        boolean needsRetry = false;
        boolean needsAdjust = false;
        boolean isAirborne = false;
        // Both wheels above the ground: air control. Holding left for more than 400, 700 or 1000
        // ms queues 2, 3 or 4 down steps each frame; once left is released, or 350 ms after
        // take-off without a press, each frame queues one up step.
        if (!this.isRearGrounded() && !this.isFrontGrounded()) {
            if (!this.airborneFlag) {
                this.airborneFlag = true;
                this.releaseTime = System.currentTimeMillis();
                this.pressStart = -1L;
            }
            if (this.releaseTime == -1L) {
                int held = (int)(System.currentTimeMillis() - this.pressStart);
                if (held > 1000) {
                    this.pitch -= 4;
                } else if (held > 700) {
                    this.pitch -= 3;
                } else if (held > 400) {
                    this.pitch -= 2;
                }
            } else if (this.pressStart == -1L && System.currentTimeMillis() - this.releaseTime > 350L) {
                ++this.pitch;
            }
            // Besides that, an up step is added every speed * 4 ms while pitch is not negative.
            if (this.lastInputTime == -1L) {
                this.lastInputTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.lastInputTime > this.truck.speed * 4) {
                this.lastInputTime = System.currentTimeMillis();
                if (this.pitch >= 0) {
                    ++this.pitch;
                }
            }
            isAirborne = true;
        } else {
            // On the ground: with both wheels at or above their ground and the rear exactly on it,
            // one adjustPitch step runs and the ground Y is recorded; an angle of 28 or more
            // queues 35 - angle up steps, e.g. angle 30 gives pitch 5, five steps up to 35.
            this.airborneFlag = false;
            if (this.rearY <= this.rearSurfaceY && this.frontY <= this.frontSurfaceY && this.flipTimer != -1L) {
                if (isFlat) {
                    this.adjustPitch(frontLower, 15);
                    this.lastGroundY = this.truckY;
                }
            } else if (this.truck.angle >= 28) {
                this.pitch = 35 - this.truck.angle;
            } else if (this.rearSurfaceY == this.frontSurfaceY) {
                this.settleOnSurface();
                if (this.pitch == 0 && (this.truck.angle >= 9 && this.truck.angle <= 27)) {
                    this.truck.setAngle((byte)18);
                    this.clampRearRetry();
                    this.lastGroundY = this.truckY;
                }
            } else {
                // Otherwise a front wheel more than 4 px below its ground asks for the angle
                // search; when the rear ground is not the lower one, a pitch step follows too.
                int kerbLimit = 4;
                if (rearLower && this.frontY > this.frontSurfaceY + kerbLimit) {
                    needsRetry = true;
                } else if (this.frontY > this.frontSurfaceY + kerbLimit) {
                    needsRetry = true;
                    needsAdjust = true;
                }
            }
        }
        // try the upright angles and keep the one whose front sits closest to the ground
        if (needsRetry && this.truck.angle >= 9 && this.truck.angle <= 27 && this.pitch == 0) {
            // Candidates run from 9 to 19: with the rear ground lower only up to 18, with it
            // higher only from 18, all of them when level. The kept angle leaves the front wheel
            // at most 6 px inside its ground with the smallest distance; when none qualifies the
            // current angle stays.
            for (int tries = 9; tries <= 19; ++tries) {
                if ((this.rearSurfaceY <= this.frontSurfaceY || tries <= 18) && (this.rearSurfaceY >= this.frontSurfaceY || tries >= 18)) {
                    this.truckY = savedY;
                    this.truck.setAngle((byte)tries);
                    this.clampRearUp();
                    if (frontLower) {
                        this.rearSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
                        this.frontSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX());
                    }
                    int frontY2 = Units.toInt(this.truckY) + this.truck.frontBottom();
                    int gap = this.frontSurfaceY - frontY2;
                    if (gap >= -6 && Math.abs(gap) < bestGap) {
                        bestGap = Math.abs(gap);
                        bestAngle = tries;
                    }
                }
            }
            // Y is restored before the chosen angle is applied, so the search itself leaves no
            // movement behind.
            this.rearSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
            this.truckY = savedY;
            this.truck.setAngle((byte)bestAngle);
            this.clampRearRetry();
        }
        if (needsAdjust) {
            this.adjustPitch(frontLower, 15);
        }
        // Rear wheel not exactly on its ground: gravity applies, and a truck more than 7 rows
        // below the map loses a life at once.
        if (Units.toInt(this.truckY) + this.truck.rearBottom() != this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX())) {
            if (Units.toInt(this.truckX) < this.minX) {
                this.minX = Units.toInt(this.truckX);
            }
            this.verticalSpeed += 2L * gravity;
        if (Units.toInt(this.truckY) > (this.rows + 7) * 16) {
                this.onTruckDestroyed();
                return;
            }
        } else {
            this.crashed = false;
        }
        // If the front wheel is at least 3 px above its ground or the truck has dropped at most 8
        // px since lastGroundY, only a front wheel more than 8 px inside its ground triggers a
        // lift and alignToGround; a larger drop otherwise runs settleOnSurface.
        if (!this.isFrontGrounded() && this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX()) - (Units.toInt(this.truckY) + this.truck.frontBottom()) >= 3
                || Units.toInt(this.truckY) - Units.toInt(this.lastGroundY) <= 8) {
            if (this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX()) - (Units.toInt(this.truckY) + this.truck.frontBottom()) < -8) {
                this.clampRearUp();
                this.alignToGround();
            }
        } else {
            this.settleOnSurface();
        }
        // Uphill under the rear wheel: lastAdjustTime 0 forces an immediate angle step.
        if (this.isRearGrounded() && this.slopeAt(Units.toInt(this.truckX) + this.truck.rearX()) > 0) {
            this.lastAdjustTime = 0L;
            this.adjustPitch(true, 15);
        }
        // Suspension: a front gap of 1 to 4 px lowers the wheel by the gap and the body by at most
        // 2; a wheel 1 to 4 px inside the ground raises the wheel by that much and the body by the
        // excess over 2. Examples: gap 3 gives body 2 and wheel 3; gap -3 gives wheel -3 and body
        // -1. Larger gaps get no offset, deeper overlaps realign the angle.
        this.frontSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX());
        this.frontY = Units.toInt(this.truckY) + this.truck.frontBottom();
        int fallDiff = this.frontSurfaceY - this.frontY;
        if (fallDiff > 0) {
            if (fallDiff > 4) {
            } else {
                if (fallDiff > 4) {
                    fallDiff = 3;
                }
                if (fallDiff <= 2) {
                    this.truck.wheelOffset = fallDiff;
                    this.truck.bodyOffset = fallDiff;
                } else {
                    this.truck.bodyOffset = 2;
                    this.truck.wheelOffset = fallDiff;
                }
            }
        } else if (fallDiff >= -4) {
            if (fallDiff < -4) {
                fallDiff = -4;
            }
            if (fallDiff >= -2) {
                this.truck.wheelOffset = fallDiff;
            } else {
                this.truck.bodyOffset = fallDiff + 2;
                this.truck.wheelOffset = fallDiff;
            }
        } else {
        this.alignToGround();
        }
        // lying at a steep angle for more than half a second wrecks the truck
        if ((this.truck.angle < 8 || this.truck.angle > 28) && !this.truck.isDestroyed()) {
            // The range 8 to 28 is one wider on each side than the upright band; while airborne or
            // with pitch pending the timer keeps running without a crash.
            if (this.steepSince == -1L) {
                this.steepSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.steepSince > 500L && !isAirborne && this.pitch == 0) {
                this.truck.crash((byte)0);
            }
        } else {
            this.steepSince = -1L;
        }
        this.settleOnSurface();
        // On the ground with no pitch pending, an angle of 9 or less gets one down step, applied
        // straight away by the call below.
        if (this.truck.angle <= 9 && this.pitch == 0 && !isAirborne) {
            --this.pitch;
        }
        // Any pending pitch is spent one step per frame.
        if (this.pitch != 0) {
            this.adjustPitch(false, 15);
        }
        this.lastX = this.truckX;
    }

    /**
     * Tries every upright angle 9 to 27 from the same Y, lifting the rear onto the ground each
     * time, and keeps the one that leaves the front wheel on or above its ground by the smallest
     * gap; with no such angle the current one stays. Y is restored and the rear lifted again for
     * the chosen angle.
     */
    private void alignToGround() {
        int best = 999;
        long savedY = this.truckY;
        int bestAngle = this.truck.angle;
        for (int tries = 9; tries <= 27; ++tries) {
            this.truckY = savedY;
            this.truck.setAngle((byte)tries);
            this.clampRearUp();
            int gap = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX()) - (Units.toInt(this.truckY) + this.truck.frontBottom());
            if (gap >= 0 && gap < best) {
                best = gap;
                bestAngle = tries;
            }
        }
        this.truckY = savedY;
        this.truck.setAngle((byte)bestAngle);
        this.clampRearUp();
    }

    /**
     * Takes at most one angle step per call, and only when pitch is pending or more than limit ms
     * passed since the last step. Negative pitch steps the angle down (0 wraps to 35) and positive
     * steps it up (35 wraps to 0), each moving pitch one toward zero. With no pitch it probes the
     * 10 px behind the front wheel and acts only if the ground there is all below the wheel: an
     * angle of 9 or less steps down, otherwise an up step is tried while the front is above its
     * ground.
     */
    private void adjustPitch(boolean recheck, int limit) {
        int angle = this.truck.angle;
        int frontTop = Units.toInt(this.truckY) + this.truck.frontBottom();
        if (this.pitch != 0 || System.currentTimeMillis() - this.lastAdjustTime > limit) {
            boolean raise = false;
            boolean lower = false;
            boolean reverse = false;
            if (this.pitch < 0) {
                raise = true;
                reverse = true;
                ++this.pitch;
            } else if (this.pitch <= 0) {
                int probe = 10;
                boolean clear = true;
                while (probe > 0) {
                    if (this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX() - probe) - frontTop <= 0) {
                        clear = false;
                    }
                    --probe;
                }
                if (this.truck.angle <= 9 && clear) {
                    raise = true;
                } else if (this.truck.angle < 35 && this.frontSurfaceY - frontTop > 0 && clear) {
                    lower = true;
                }
            } else {
                lower = true;
                reverse = true;
                --this.pitch;
            }
            if (raise) {
                if (this.truck.angle > 0) {
                    this.truck.setAngle((byte)(this.truck.angle - 1));
                } else {
                    this.truck.setAngle((byte)35);
                }
            } else if (lower) {
                if (angle == 35) {
                    this.truck.setAngle((byte)0);
                } else {
                    this.truck.setAngle((byte)(angle + 1));
                }
                this.clampRearUp();
                // recheck refreshes both cached ground heights after the lift, so the gap test
                // below uses current values.
                if (recheck) {
                    this.rearSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
                    this.frontSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX());
                }
                int newFront = Units.toInt(this.truckY) + this.truck.frontBottom();
                int gapNew = this.frontSurfaceY - newFront;
                if (reverse || gapNew >= 0 || angle == 35) {
                    if (angle == 35) {
                        angle = 0;
                    } else {
                        ++angle;
                    }
                }
                this.truck.setAngle((byte)angle);
                this.clampRearUp();
            }
            // Rear ground is refreshed and the step time recorded even when the probe blocked the
            // step.
            this.rearSurfaceY = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX());
            this.lastAdjustTime = System.currentTimeMillis();
        }
    }

    /**
     * Acts only when the front wheel is more than 5 px inside its ground: the truck is lifted so
     * the front wheel sits on it. After a lift, angles 9 to 12 return, and angles 21 to 27 at
     * speed above 30 queue 2 * (angle - 19) up steps, e.g. angle 24 gives 10.
     */
    private void settleOnSurface(){
        int surface = this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX());
        int front = Units.toInt(this.truckY) + this.truck.frontBottom();
        if (front > surface + 5) {
            this.truckY += Units.toFixed(1, surface - front, 0);
            if (this.truck.angle > 8 && this.truck.angle < 13) {
                return;
            }
            if ( this.truck.angle >= 21 && this.truck.angle < 28 && this.truck.speed > 30) {
                this.pitch += 2 * (this.truck.angle - 19);
            }
        }
    }

    /**
     * A wheel counts as grounded when its bottom is at or below the ground height, so a truck sunk
     * into a slope still counts as grounded.
     */
    public boolean isRearGrounded() {
        if (Units.toInt(this.truckY) + this.truck.rearBottom() >= this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.rearX())) {
            return true;
        }
        return false;
    }

    /**
     * Exact contact only, unlike isFrontGrounded.
     */
    public boolean isFrontOnSurface() {
        if (Units.toInt(this.truckY) + this.truck.frontBottom() == this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX())) {
            return true;
        }
        return false;
    }

    public boolean isFrontGrounded() {
        if (Units.toInt(this.truckY) + this.truck.frontBottom() >= this.surfaceHeightAt(Units.toInt(this.truckX) + this.truck.frontX())) {
            return true;
        }
        return false;
    }

    /**
     * Returns a signed slope value from -3 to 3 for the ground at pixelX; update sends positive
     * sums to accelerate and negative ones to decelerate. The scan skips empty cells and cells
     * whose signed value is above 44, so it can pick a lower tile than surfaceHeightAt does; a
     * column with none returns 0.
     */
    public int slopeAt(int pixelX) {
        int tileX = pixelX / 16;
        int pixelInTile = pixelX % 16;
        while (tileX >= this.columns) {
            --tileX;
        }
        int topRow;
        for (topRow = 0; topRow < this.rows && (this.tileGrid[topRow][tileX] == 0 || this.tileGrid[topRow][tileX] > 44); ++topRow) {}
        if (topRow == this.rows) {
            return 0;
        }
        int tileId = this.tileGrid[topRow][tileX];
        if (tileId < 0) {
            tileId += 256;
        }
        if (this.tileSet == 1) {
            tileId += 100;
        }
        // This switch is on tileId itself, so case k here is the tile that surfaceHeightAt handles
        // as case k - 1; e.g. raw id 3 of set 0 is case 3 here and case 2 there. Half-tile cases
        // return their value on one side of pixel 8 and 0 on the other.
        switch (tileId) {
            case 2: case 102:
                if (pixelInTile < 8) {
                    return -1;
                }
                return 1;
            case 3: case 104:
                return -2;
            case 4: case 105:
                return 2;
            case 7: case 108:
                return -1;
            case 8: case 109:
                return 1;
            case 12: case 113:
                return -3;
            case 13: case 114:
                return 3;
            case 14: case 115: case 117:
                if (pixelInTile < 8) {
                    return -2;
                }
                break;
            case 15: case 116: case 118:
                if (pixelInTile > 8) {
                    return 2;
                }
                break;
            case 5: case 106:
                if (pixelInTile < 8) {
                    return -3;
                }
                break;
            case 6: case 107:
                if (pixelInTile > 8) {
                    return 3;
                }
                break;
            case 103:
                if (pixelInTile < 8) {
                    return -2;
                }
                return 2;
        }
        return 0;
    }

    /**
     * Word-wraps text from (x, y) in menuFont: the last space seen is the break point, and once
     * the text since lineStart is wider than width - 20 px the line up to that break is drawn and
     * the next starts after it. Lines are font height + 5 px apart, and whatever remains after the
     * loop is drawn as the last line.
     */
    private void drawWrappedText(Graphics g,String text, int x, int y, int width, int maxHeight) {
        int lineCount = 0;
        int lineStart = 0;
        int breakAt = 0;
        int lineHeight = this.resources.menuFont.getHeight() + 5;
        boolean needBreak = false;   // forced newline marker
        boolean newlineFlag = false;
        char ch;
        int index;
        g.setFont(this.resources.menuFont);
        g.setColor(255, 255, 255);
        try {
            for (index = 0; index < text.length(); ++index) {
                ch = text.charAt(index);
                // "#n" forces a break: breakAt is put on the '#', and lineStart later moves past
                // both '#' and 'n'. Any other character after '#' is consumed without effect.
                if (ch == '#') {
                    switch (text.charAt(++index)) {
                        case 'n': {
                            breakAt = index - 1;
                            newlineFlag = true;
                            needBreak = true;
                            break;
                        }
                    }
                } else {
                    if (ch == ' ') {
                        breakAt = index;
                    }
                    if (this.resources.menuFont.substringWidth(text, lineStart, index - lineStart) > width - 20) {
                        needBreak = true;
                    }
                }
                if (!needBreak) continue;
                // substring(lineStart, breakAt) excludes the break character; breakAt then moves
                // past the current index for the next line.
                TextRenderer.drawText(g, this.resources.menuFont, text.substring(lineStart, breakAt), x, y + lineCount * lineHeight, 0, false);
                ++lineCount;
                lineStart = breakAt + 1;
                if (newlineFlag) {
                    ++lineStart;
                }
                breakAt = index + 1;
                newlineFlag = false;
                needBreak = false;
            }
        } catch (Exception ex) {
        }
        // Also reached after an exception in the loop, e.g. a '#' as the last character; the text
        // from lineStart on is drawn as the final line.
        if (lineStart != text.length()) {
            TextRenderer.drawText(g, this.resources.menuFont, text.substring(lineStart, text.length()), x, y + lineCount * lineHeight, 0, false);
        }
    }

    /**
     * Drops the map, tile image and checkpoint references and asks for garbage collection; run
     * calls it once the loop has stopped.
     */
    private void releaseMemory() {
        this.tileGrid = null;
        this.tileImage = null;
        this.checkpoints = null;
        System.gc();
    }

    private void setKeyCode(int keyCode) {
        this.lastKeyCode = keyCode;
    }


    /**
     * Turns a press into a held input. -6 and -7 skip getGameAction and get action 0. While paused
     * presses are ignored, since the pause menu works on release, and while another key is held
     * they are ignored too. -6 pauses from any other state; -7 is marked held in every state so
     * the Next and Ok labels can highlight. In play, keys 2, 4, 5, 6 and 8 map straight to actions
     * and other keys go through getGameAction, with GAME_A also accelerating; LEFT starts the
     * air-control hold timer.
     */
    public void keyPressed(int keyCode) {
        this.setKeyCode(keyCode);
        int action;
        if (this.lastKeyCode == -6 || this.lastKeyCode == -7) {
            action = 0;
        } else {
            action = this.getGameAction(this.lastKeyCode);
        }
        this.lastKeyCode = keyCode;
        if (this.state == 5) {
            return;
        }
        // firstKey is set before the hold check, so every press outside pause sets it.
        this.firstKey = true;
        if (this.inputHeld) {
            return;
        }
        this.lastInput = 0;
        this.prevKeyTime = this.lastKeyTime;
        this.lastKeyTime = System.currentTimeMillis();
        if (keyCode == -6) {

            this.setPaused(true);
            return;

        }
        if (keyCode == -7) {
            this.lastInput = -7;
            this.inputHeld = true;
        }
        if (this.state == 1) {
            switch (keyCode) {
                case -7: {
                    this.lastInput = -7;
                    this.inputHeld = true;
                    break;
                }
                case Canvas.KEY_NUM2: { this.lastInput = Canvas.UP; this.inputHeld = true; break; }
                case Canvas.KEY_NUM4: { this.pressStart = System.currentTimeMillis(); this.releaseTime = -1L; this.lastInput = Canvas.LEFT; this.inputHeld = true; break; }
                case Canvas.KEY_NUM5: { this.lastInput = Canvas.FIRE; this.inputHeld = true; break; }
                case Canvas.KEY_NUM6: { this.lastInput = Canvas.RIGHT; this.inputHeld = true; break; }
                case Canvas.KEY_NUM8: { this.lastInput = Canvas.DOWN; this.inputHeld = true; break; }
                case -6: { this.resetLevel(); this.lastInput = -6; break; }
                default: {
                    switch (action) {
                        case Canvas.UP: case Canvas.GAME_A: { this.lastInput = Canvas.UP; this.inputHeld = true; break; }
                        case Canvas.FIRE: { this.lastInput = Canvas.FIRE; this.inputHeld = true; break; }
                        case Canvas.RIGHT: { this.lastInput = Canvas.RIGHT; this.inputHeld = true; break; }
                        case Canvas.DOWN: { this.lastInput = Canvas.DOWN; this.inputHeld = true; break; }
                        case Canvas.LEFT: { this.pressStart = System.currentTimeMillis(); this.releaseTime = -1L; this.lastInput = Canvas.LEFT; this.inputHeld = true; break; }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Any release clears inputHeld. Releasing -7 advances the screens: on the complete screen
     * level 2 ends the run and any other level moves to the next one through the fade-out; in
     * tutorial text it shows the next line, or starts play after the last. In play, releasing left
     * stamps releaseTime for air control.
     */
    public void keyReleased(int keyCode) {
        setKeyCode(keyCode);
        int action;
        if (this.lastKeyCode == -6 || this.lastKeyCode == -7) {
            action = 0;
        } else {
            action = this.getGameAction(this.lastKeyCode);
        }
        this.lastKeyCode = keyCode;
        this.inputHeld = false;
        if (keyCode == -7) {
            switch (this.state) {
                case 4: {
                    if (this.level == 2) {
                        this.running = false;
                    } else {
                        ++this.level;
                        this.state = 7;
                    }
                    break;
                }
                case 8: {
                    if (this.textIndex + 1 == this.tutorialLines[this.level].length) {
                        this.state = 1;
                    } else {
                        ++this.textIndex;
                    }
                    break;
                }
            }
            return;
        }
        if (keyCode == -6) {
            return;
        }
        if (this.state == 1) {
            switch (keyCode) {
                case Canvas.KEY_NUM4: {this.pressStart = -1L; this.releaseTime = System.currentTimeMillis();break;}
                default :  switch (action) {case Canvas.LEFT: { this.pressStart = -1L; this.releaseTime = System.currentTimeMillis(); break;} }

            }
        }
        else if (this.state == 5) {
            // Pause menu: 2 or UP moves up, 8 or DOWN moves down, both wrapping over the three
            // items (up from Continue goes to Quit), and 5 or FIRE picks the highlighted item.
            // Restart costs a life through onTruckDestroyed; Quit stops the loop.
            int choice = -1;
            switch (keyCode) {
                case Canvas.KEY_NUM2: this.pressStart = -1L; this.releaseTime = System.currentTimeMillis(); choice = 0; break;
                case Canvas.KEY_NUM8: choice = 1; break;
                case Canvas.KEY_NUM5: choice = 2; break;
                default :  switch (action) {
                            case Canvas.UP:  choice = 0; break;
                            case Canvas.DOWN:  choice = 1; break;
                            case Canvas.FIRE:  choice = 2; break;
                }
                }
            if (choice == 0) {
                if (this.menuIndex == 0) {
                    this.menuIndex = 2;
                } else {
                    --this.menuIndex;
                }
            }
            if (choice == 1) {
                if (this.menuIndex == 2) {
                    this.menuIndex = 0;
                } else {
                    ++this.menuIndex;
                }
            }
            if (choice == 2) {
                // Unpausing first restores previousState, so the resetLevel reached through
                // Restart can then set the fade-in state over it.
                this.setPaused(false);
                if (this.menuIndex == 1) {
                    this.onTruckDestroyed();
                }
                if (this.menuIndex == 2) {
                    this.running = false;
                }
            }
            return;
        }
    }

    /**
     * Pausing saves the current state and highlights Continue; unpausing returns to the saved
     * state. Presses are ignored while paused, so keys never overwrite the saved state with 5.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            this.previousState = this.state;
            this.state = 5;
            this.menuIndex = 0;
        } else {
            this.state = this.previousState;
        }
    }

    protected void showNotify() {
    }

    /**
     * Hiding the canvas pauses the game; if it was already paused the earlier saved state is kept,
     * so Continue still returns to the game. showNotify does nothing, so the game stays paused
     * when shown again.
     */
    protected void hideNotify() {
        if (this.state != 5) {
            this.previousState = this.state;
        }
        this.state = 5;
    }


    /**
     * Starts the game loop on a new thread; the constructor calls it once.
     */
    public void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Game loop: each frame runs update, asks for a paint and waits for it, then sleeps the rest
     * of the 66 ms budget. An exception in a frame is swallowed and the loop goes on. Once running
     * is false, the map is freed, progress is saved with the current level, and a screen is
     * chosen: tutorial levels (below 3) go to screen 13, finishing every level (state 9) to 9, and
     * any other end to 10.
     */
    public void run() {
        // ~15 FPS target
        this.running = true;
        byte targetFPSFreq = 66;
        this.frameCount = 0;
        this.totalTime = 0;
        int frameTime;
        // Game loop continues until running = false
        while (this.running) {
            long loopStart = System.currentTimeMillis();
            try {
                update();
                repaint();
                serviceRepaints();
            } catch (Exception ignored) {
            }
            frameTime = (int) (System.currentTimeMillis() - loopStart);
            this.totalTime += frameTime;
            ++this.frameCount;
            // No sleep when the frame took 66 ms or more, or when the loop is about to stop.
            if (frameTime < targetFPSFreq && this.running) {
                try {
                    Thread.sleep(targetFPSFreq - frameTime);
                } catch (Exception ignored) {
                }
            }
        }
        this.thread = null;
        this.releaseMemory();
        new ProgressSaver().saveProgress(this.level);
        if (this.level < 3) {
            this.resources.trial.showScreen((byte) 13);
        } else {
            if (this.state == 9) {
                this.resources.trial.showScreen((byte) 9);
            } else {
                this.resources.trial.showScreen((byte) 10);
            }
        }
    }

    /**
     * Called by update 1.5 s after the truck is destroyed, by update when the truck falls out of
     * the map, and by Restart in the pause menu. With fewer than 4 lost lives it adds one and
     * respawns through resetLevel; with 4 lost, tutorial levels clear the count and respawn, while
     * real levels end the run once 3 s have passed since destruction, update calling this every
     * frame until then.
     */
    public synchronized void onTruckDestroyed() {

        if (this.lives < 4) {
            ++this.lives;
            this.resetLevel();
        } else if (this.level < 3) {
            this.lives = 0;
            this.resetLevel();
        } else if (System.currentTimeMillis() - this.truck.destroyedTime > 3000L) {
            this.running = false;
        }


    }

}
