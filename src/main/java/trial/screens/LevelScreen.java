/*
 * Runs one level of a side-scrolling truck game on a 176x208 full-screen canvas. loadLevel reads
 * the level's tile map and a background map from resources. A worker thread then calls update and
 * repaint about every 66 ms until running is cleared. update moves the truck over terrain whose
 * height comes per pixel from groundHeight's tile profiles, and decides speed, jumps, pitch (pose)
 * and crashes; paint draws parallax background, terrain tiles, the truck sprite and the overlay
 * for the current state. Key handlers only record the held key, timestamps and state changes,
 * which the loop reads. When the loop ends, run records the level index, drops map data and
 * chooses the next menu screen.
 */
package trial.screens;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.gfx.BikeSprite;
import trial.utils.DeviceProbe;
import trial.utils.FixedMath;
import trial.utils.TextRenderer;

// ═══════════════════════════════════════════════════════════════════
//  LevelScreen — gameplay container
//  FullCanvas subclass.
//  Owns the game loop thread, all rendering, and all input.
//  States: 1 playing, 4 level complete, 5 paused, 6 fade in,
//          7 fade out and load, 8 tutorial text, 9 all levels done
// ═══════════════════════════════════════════════════════════════════

public class LevelScreen
    extends FullCanvas
    implements Runnable, SoundListener {

  /**
   * Read by both update and paint; update moves nothing once it is 4 or higher, so fades, pause
   * and tutorial pages freeze the truck.
   */
  private byte state;
  /**
   * State to return to when the pause menu is left with Continue or Restart.
   */
  private byte savedState;

  /**
   * Fixed-point position of the sprite origin; wheel offsets from the sprite getters are added
   * after FixedMath.toInt, and y grows downward as on screen.
   */
  private long truckX;
  private long truckY;
  private long sampleTime;
  private long groundOffset;
  /**
   * Horizontal fixed-point step added to truckX each frame, equal to truck.speed * 5000. It is set
   * only while grounded, so it stays constant through a jump.
   */
  private long speedStep;
  /**
   * Only cleared by resetLevel.
   */
  private long airTime;
  /**
   * Added to truckY every frame; negative values move the truck up. Each frame the front wheel is
   * off the ground it grows by 2 * GRAVITY_STEP.
   */
  private long verticalVelocity;
  /**
   * Set to 0 at each launch; the grounded pitch branch in update runs only while it is not -1.
   */
  private long jumpCounter;
  /**
   * truckY at the last grounded frame; update compares the current y with it to decide which wheel
   * clamp to run.
   */
  private long lastGroundY;
  /**
   * Queue of pending pose steps: negative values are consumed by adjustPitch as pose decrements,
   * positive values as increments, one step per call.
   */
  private int tilt;
  private boolean crashed;
  /**
   * Time the pose was first seen outside 8..28 while not crashed; -1 after resetLevel.
   */
  long overturnedSince;

  public static final long ZERO_TIME = FixedMath.toFixed(1, 0, 0);
  /**
   * Added twice per frame to verticalVelocity while the front wheel is not exactly on the ground.
   */
  public static final long GRAVITY_STEP = FixedMath.toFixed(1, 0, 3 * 1000);
  public static final long FRAME_STEP = FixedMath.toFixed(1, 0, 20);
  /**
   * Map size in 32-pixel tiles; pixelWidth and pixelHeight are the same sizes times 32.
   */
  private int mapWidth, mapHeight;
  private int pixelWidth, pixelHeight;
  /**
   * Whole tiles that fit the 176x208 screen, 5 by 6 after integer division.
   */
  private byte viewTilesX, viewTilesY;
  /**
   * Indexed [row][col]. Bytes are stored signed and read as 0..255, where 0 is empty and other
   * values select a tile image piece and a ground profile.
   */
  private byte[][] tileMap;
  /**
   * Indexed [row][col]; paint uses rows 0..4 as background layers and wraps columns by bgWidth.
   */
  private byte[][] backgroundMap;
  private byte bgWidth, bgHeight;
  private Image bgImage;
  /**
   * Selects both the background image and its entry in GameAssets.pieceCounts.
   */
  private byte bgImageIndex;

  private Image tileImage;
  private Image hudImage;

  /**
   * Set when a non-tutorial level's fade-in starts; the level banner shows for 5000 ms after it.
   */
  private long levelStartTime;

  /**
   * Either a game action constant (UP, DOWN, LEFT, RIGHT, FIRE) or the raw code -7; keyHeld stays
   * true from the press until any key is released.
   */
  private int lastKey;
  private boolean keyHeld;
  protected GameAssets game;
  private boolean running;
  private Thread thread;
  private int totalTime;
  /**
   * Counts loop iterations; paint also uses it to alternate the sprite bounce every 4 frames.
   */
  private int frameCount;
  private BikeSprite truck;
  /**
   * Timestamps of the latest and previous key presses; only recorded.
   */
  private long keyTime;
  private long prevKeyTime;
  /**
   * Time of the last adjustPitch step; with no pending tilt, steps are spaced by the delay
   * argument.
   */
  private long pitchStepTime;
  /**
   * Ground y under each wheel centre and each wheel's bottom y, cached within update and refreshed
   * by adjustPitch.
   */
  private int frontWheelSurface;
  private int rearSurface;
  private int frontWheelBottom;
  private int rearWheelBottom;
  /**
   * Smallest truck x seen while the front wheel is off the ground; 9999 is the reset value.
   */
  private int lowestX;
  /**
   * Running sum of front and rear slope values on sloped ground; each step past plus or minus 3
   * costs or gives one speed change and is then taken back out.
   */
  private int balance;
  /**
   * 0..2 are tutorial levels that index tutorialTexts; 3 and up are shown as "Level " + (index -
   * 2), and reaching 19 ends the game.
   */
  private byte levelIndex;
  /**
   * Frame counter for the fade-in (0..10) and fade-out (0..14 in steps of 2).
   */
  private byte stateTimer;
  /**
   * Retries used in this level; it also selects the 21-pixel-high HUD damage frame.
   */
  private byte retries;

  /**
   * Column indices of checkpoint markers in map order, at most 20.
   */
  private int[] checkpoints;
  private byte checkpointCount;

  /**
   * Current page within tutorialTexts[levelIndex].
   */
  private byte dialogIndex;
  /**
   * Truck x at the last grounded frame; resetLevel respawns at the last checkpoint at or before
   * its column.
   */
  private long trackStart;

  /**
   * Background column and pixel offset, taken from half the truck's pixel x so the background
   * scrolls at half speed.
   */
  private int scrollX;
  private byte scrollOffset;

  /**
   * Set true on each accepted key press and false when UP or DOWN takes effect.
   */
  private boolean firstPress;
  private int menuSelection;
  /**
   * Timer for the periodic nose-down step while airborne; -1 until the first airborne frame.
   */
  private long pitchTime;
  private long lastX;
  private byte truckPose;

  /**
   * Press and release times of LEFT, with -1 meaning unset; while airborne, their age sets how
   * fast the nose lifts or drops.
   */
  long pressTime;
  long releaseTime;
  /**
   * True from the first airborne frame until a wheel touches ground, so releaseTime is stamped
   * once per jump.
   */
  boolean airborneFlag;

  /**
   * One array of pages per tutorial level 0..2; state 8 shows page dialogIndex, and releasing -7
   * advances it.
   */
  private String[][] tutorialTexts = new String[][]{{"Welcome to the tutorial of Monster Truck Challenge.",
                                                     "To pause the game and go to the menu, press the left soft key",
                                                     "Press up or '2' to accelerate and down or '8' to brake."},
                                                    {"During a jump you can control your truck with left and right. If you land at an angle greater than 40\u00b0, you will sustain 1 damage point. So try to control your truck to land correctly.",
                                                     "5 damage points result in a total loss. Damage is indicated by the icon at the top-left of the screen.",
                                                     "When the truck is fully red you\'re disqualified."},
                                                    {"When obstacles are too big and you try to pass them at full speed, you will crash!"}};
  /**
   * "#n" is a forced line break understood by drawWrappedText.
   */
  private String readyText = "You are now ready for the Monster Truck Challenge!#n Good Luck!";

  // ─────────────────────────────────────────────────────────────
  public LevelScreen(byte level) {
    super();
    // Images, fonts, sprite and sound come from the shared GameAssets instance.
    this.game = GameAssets.getInstance();
    lastKey = 0;
    keyHeld = false;
    state = 1;
    truck = this.game.bike;
    tileImage = null;
    hudImage = this.game.handsImage;
    // 176/32 and 208/32 truncate to 5 and 6 tiles.
    viewTilesX = 176 / 32;
    viewTilesY = 208 / 32;
    levelIndex = level;
    // loadLevel ends with resetLevel, which sets state 6, so the level opens with a fade-in
    // regardless of the state set above.
    loadLevel(levelIndex);
    // Turns display light 0 to level 100 during play.
    DeviceControl.setLights(0, 100);
    // Started last so the loop's first update sees a loaded map and placed truck.
    startThread();
  }

  private void selectImage(int index) {
    this.tileImage = this.game.tileImages[index];
  }

  // ─────────────────────────────────────────────────────────────
  //  LEVEL DATA LOADER
  // ─────────────────────────────────────────────────────────────
  private void loadLevel(byte level) {
    int startTile = 0;
    // Position of this level's entry within the map resource.
    byte mapOffset = this.game.getMapOffset(level);
    try {
      byte[] buf = new byte[1];
      // Resource is opened through a class object, so the path from getMapPath is resolved like
      // any class resource.
      InputStream stream = buf.getClass().getResourceAsStream(this.game.getMapPath(level));

      int got = 0;
      // The first byte is read and discarded; the loop repeats while read returns 0.
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      // Entries are 3 bytes wide, so this moves to the entry for this level.
      stream.skip(mapOffset * 3);

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      // The entry is a 24-bit big-endian offset: first byte times 65536, second times 256, third
      // added below. Bytes 0, 1, 44 give 300.
      int high = unsignedByte(buf) * 256 * 256;

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      int offset = high + unsignedByte(buf) * 256;
      stream.read(buf, 0, 1);

      // Skips by the decoded offset plus mapOffset to reach the level record: width, height and
      // tile image index, each one byte, then width * height tile bytes.
      stream.skip(offset + unsignedByte(buf) + mapOffset);

      stream.read(buf, 0, 1);
      this.mapWidth = unsignedByte(buf);

      stream.read(buf, 0, 1);
      this.mapHeight = unsignedByte(buf);

      stream.read(buf, 0, 1);
      startTile = unsignedByte(buf);

      byte[] mapData = new byte[this.mapWidth * this.mapHeight];
      int filled = 0;
      // read may return fewer bytes than asked, so it is repeated until the whole map is in.
      while(filled < this.mapWidth * this.mapHeight) {
        filled += stream.read(mapData, filled, this.mapWidth * this.mapHeight - filled);
      }
      stream.close();
      buf = null;
      System.gc();
      this.tileMap = new byte[this.mapHeight][this.mapWidth];
      // Row-major copy: with width 100, byte 205 lands at row 2, column 5.
      for(int row = 0; row < this.mapHeight; ++row) {
        for(int col = 0; col < this.mapWidth; ++col) {
          this.tileMap[row][col] = mapData[row * this.mapWidth + col];
        }
      }

      // Checkpoint markers (value 1) in the first row are recorded and cleared, at most 20
      this.checkpoints = new int[20];
      this.checkpointCount = 0;
      for(int column = 0; column < this.mapWidth; ++column) {
        // Markers beyond the 20th are not recorded and stay in the map as tile value 1.
        if(this.tileMap[0][column] == 1 && this.checkpointCount < 20) {
          this.checkpoints[this.checkpointCount] = column;
          ++this.checkpointCount;
          this.tileMap[0][column] = 0;
        }
      }
      mapData = null;
      System.gc();
    } catch(Exception e) {
      System.out.println("Load Map Error " + e.toString());
    }

    try {
      byte[] buf = new byte[1];
      InputStream stream = buf.getClass().getResourceAsStream("/bg.dat");

      int got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      int skipped = 0;
      // Fixed at 0, so the skip loop below does not run and the first background entry is used for
      // every level.
      int bgOffset = 0;
      while(skipped < bgOffset * 3) {
        skipped = (int)(skipped + stream.skip(bgOffset * 3 - skipped));
      }

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      // Same 24-bit big-endian offset layout as the map file.
      int bgHigh = unsignedByte(buf) * 256 * 256;

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      int bgMid = bgHigh + unsignedByte(buf) * 256;

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }

      int bgSize = bgMid + unsignedByte(buf);

      int totalSkip = bgSize + bgOffset;
      skipped = 0;
      // skip may skip fewer bytes than requested, so it repeats until the total is reached.
      while(skipped < totalSkip) {
        skipped = (int)(skipped + stream.skip(totalSkip - skipped));
      }

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }
      // Background record: width, height and image index, each one byte, then width * height layer
      // bytes.
      this.bgWidth = (byte)unsignedByte(buf);

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }
      this.bgHeight = (byte)unsignedByte(buf);

      got = 0;
      while(got < 1) {
        got = stream.read(buf, 0, 1);
      }
      this.bgImageIndex = (byte)unsignedByte(buf);

      // The image index from the file picks one of the preloaded background images.
      this.bgImage = this.game.bgImages[this.bgImageIndex];

      byte[] bgData = new byte[this.bgWidth * this.bgHeight];
      int filled = 0;
      while(filled < this.bgWidth * this.bgHeight) {
        filled += stream.read(bgData, filled, this.bgWidth * this.bgHeight - filled);
      }
      stream.close();
      buf = null;
      this.backgroundMap = new byte[this.bgHeight][this.bgWidth];
      for(int row = 0; row < this.bgHeight; ++row) {
        for(int col = 0; col < this.bgWidth; ++col) {
          this.backgroundMap[row][col] = bgData[row * this.bgWidth + col];
        }
      }

      bgData = null;
    } catch(Exception e) {
      System.out.println("Load Map Error 2" + e.toString());
    }

    // Pixel extents used by the camera clamps in paint and the level-end test in update.
    this.pixelWidth = this.mapWidth * 32;
    this.pixelHeight = this.mapHeight * 32;

    // The third byte of the level record chooses the terrain tile image strip.
    this.selectImage(startTile);
    // Each loaded level starts with no retries used.
    this.retries = 0;
    // Puts the respawn reference at x = 10, so resetLevel spawns at the start unless a checkpoint
    // lies at column 0.
    this.trackStart = FixedMath.toFixed(1, 10, 0);
    this.resetLevel();
  }

  public void resetLevel() {
    this.truck.reset();
    // Tile column of the last grounded truck x.
    int tile = FixedMath.toInt(this.trackStart) / 32;
    long spawn = FixedMath.toFixed(1, 10, 0);
    // Checkpoints are stored left to right, so the last one at or before that column wins. With
    // checkpoints {12, 40} and trackStart at x 1500 (column 46), the spawn is 40 * 32 + 10 = 1290.
    for(int idx = 0; idx < this.checkpointCount; ++idx) {
      if(tile >= this.checkpoints[idx]) {
        spawn = FixedMath.toFixed(1, this.checkpoints[idx] * 32 + 10, 0);
      }
    }
    this.truckX = spawn;
    this.sampleTime = FixedMath.toFixed(1, 0, 0);
    this.groundOffset = FixedMath.toFixed(1, 0, 0);
    this.crashed = false;
    this.verticalVelocity = 0L;
    this.airTime = 0L;
    this.speedStep = 0L;
    // Places the truck so its front wheel bottom sits on the ground height found at truckX.
    this.truckY = FixedMath.toFixed(1, this.groundHeight(FixedMath.toInt(this.truckX)) - this.truck.getFrontWheelBottomY(), 0);
    this.lastGroundY = this.truckY;
    this.lowestX = 9999;
    this.jumpCounter = 0L;
    // Fade-in leads to state 8, which shows tutorial pages or passes straight to play.
    this.state = 6;
    this.savedState = 6;
    this.balance = 0;
    this.stateTimer = 0;
    this.tilt = 0;
    this.overturnedSince = -1L;
    this.firstPress = true;
    this.lastX = -1L;
    this.truckPose = this.truck.pose;
    this.pitchTime = -1L;
    this.airborneFlag = false;
    this.releaseTime = -1L;
    this.pressTime = -1L;
  }

  /**
   * Returns the first array element as 0..255; -1 comes back as 255.
   */
  public int unsignedByte(byte[] bytes) {
    char value;
    if(bytes[0] < 0) {
      value = (char)(bytes[0] + 256);
    } else {
      value = (char)bytes[0];
    }
    return value;
  }

  // ─────────────────────────────────────────────────────────────
  //  RENDER
  // ─────────────────────────────────────────────────────────────
  public synchronized void paint(Graphics graphics) {
    DirectUtils.getDirectGraphics(graphics);
    // Called once per drawn frame before any drawing.
    this.game.update();
    byte subX = 0;
    byte subY = 0;
    int truckPx = FixedMath.toInt(this.truckX);
    int truckPy = FixedMath.toInt(this.truckY);
    byte visCols = this.viewTilesX;
    byte visRows = this.viewTilesY;
    // The 32-pixel shift is used only for camera placement and is undone before the sprite is
    // drawn.
    truckPx += 32;
    truckPy += 32;
    int edgeMargin = 64;
    // With a 64-pixel margin, the camera stops following within 112 pixels of the map's right end.
    int rightEdge = 176 - edgeMargin;
    int startCol;
    // Left of the margin the view starts at column 0. Near the right end it shows the last columns
    // with a fixed 16-pixel shift. Otherwise it centres on the truck: at shifted x 500, startCol =
    // 15 - 2 = 13, subX = 20, and one extra column covers the partial tile.
    if(truckPx < edgeMargin) {
      startCol = 0;
    } else if(truckPx > this.pixelWidth - rightEdge) {
      startCol = this.mapWidth - this.viewTilesX - 1;
      subX = 16;
    } else {
      startCol = truckPx / 32 - this.viewTilesX / 2;
      subX = (byte)(truckPx % 32);
      if(subX != 0) {
        ++visCols;
      }
    }
    // The background follows half the truck x: at 500, halfPx 250 gives scrollX 7 - 1 = 6 and
    // offset 26. Near the right end both keep their last values.
    int halfPx = truckPx / 2;
    if(truckPx < edgeMargin) {
      this.scrollX = 0;
      this.scrollOffset = 16;
    } else if(truckPx <= this.pixelWidth - rightEdge) {
      this.scrollX = halfPx / 32 - this.viewTilesX / 4;
      this.scrollOffset = (byte)(halfPx % 32);
    }
    int startRow;
    // In the top half the view starts at row 0, or at a negative row that bottom-aligns a map
    // shorter than the screen. Near the bottom it clamps to the last rows; otherwise it centres
    // vertically with a pixel offset.
    if(truckPy < 208 / 2) {
      if(this.mapHeight < this.viewTilesY) {
        startRow = this.mapHeight - this.viewTilesY;
      } else {
        startRow = 0;
      }
      subY = 0;
    } else {
      if(truckPy > this.pixelHeight - 208 / 2) {
        startRow = this.mapHeight - this.viewTilesY;
        subY = 0;
      } else {
        startRow = truckPy / 32 - this.viewTilesY / 2;
        subY = (byte)(truckPy % 32);
        if(subY != 0) {
          ++visRows;
        }
      }
    }
    // One more column and row than visible, so partial tiles at the edges are filled.
    byte colCount = (byte)(visCols + 1);
    byte rowCount = (byte)(visRows + 1);
    // Five layers from backgroundMap rows 0..4. A non-zero value v selects the 32x32 piece v - 1
    // of the vertical background strip through a clip and an upward image offset, and subY / 12
    // gives a small vertical parallax.
    for(int layer = 0; layer < 5; ++layer) {
      for(int col = 0; col <= colCount; ++col) {
        int tile = this.backgroundMap[layer][(this.scrollX + col) % this.bgWidth];
        if(tile != 0) {
          tile = tile - 1;
          graphics.setClip(-this.scrollOffset + col * 32, -subY / 12 + layer * 32, 32, 32);
          graphics.drawImage(this.bgImage, -this.scrollOffset + col * 32, -subY / 12 + layer * 32 - tile * 32, 0);
        }
      }
    }
    // A band at y 160 and everything below row 6 is filled with fixed strip pieces picked from
    // pieceCounts for this background.
    for(int col = 0; col <= colCount; ++col) {
      graphics.setClip(-this.scrollOffset + col * 32, -subY / 12 + 160, 32, 32);
      Image img = this.bgImage;
      int px = -this.scrollOffset + col * 32;
      int py = -subY / 12 + 160;
      graphics.drawImage(img, px, py - (GameAssets.pieceCounts[this.bgImageIndex] - 1) * 32, 0);
    }
    for(int col = 0; col <= colCount; ++col) {
      for(int row = 6; row < rowCount; ++row) {
        graphics.setClip(-this.scrollOffset + col * 32, -subY / 12 + row * 32, 32, 32);
        Image img = this.bgImage;
        int px = -this.scrollOffset + col * 32;
        int py = -subY / 12 + row * 32;
        graphics.drawImage(img, px, py - GameAssets.pieceCounts[this.bgImageIndex] * 32, 0);
      }
    }
    try {
      // Lowers terrain by 16 pixels. subY keeps the changed value, so the truck position below is
      // lowered by the same amount.
      subY = (byte)(subY - 16);
      for(int col = 0; col < colCount; ++col) {
        if(startCol + col < this.mapWidth) {
          for(int row = 0; row < rowCount; ++row) {
            int mapRow = startRow + row;
            if(mapRow < this.mapHeight) {
              byte tileByte = this.tileMap[mapRow][startCol + col];
              char tileIdx;
              if(tileByte > 0) {
                tileIdx = (char)tileByte;
              } else {
                tileIdx = (char)(tileByte + 256);
              }
              if(tileIdx != 0) {
                graphics.setClip(-subX + col * 32, -subY + row * 32, 32, 32);
                // Like the background, the tile strip is clipped to one 32x32 cell and shifted up
                // by (index - 1) * 32 to show one piece.
                graphics.drawImage(this.tileImage, -subX + col * 32, -subY + row * 32 - (tileIdx - 1) * 32, 0);
              }
            }
          }
        }
      }
    } catch(Exception e) {
    }
    graphics.setClip(0, 0, 176, 208);
    truckPx -= 32;
    truckPy -= 32;
    // Sprite position relative to the view's top-left tile and pixel offset.
    int bikeX = truckPx - (startCol * 32 + subX);
    int bikeY = truckPy - (startRow * 32 + subY);
    if(!this.truck.isCrashed()) {
      // While not crashed, the fourth draw argument alternates between bikeY and bikeY - 1 every 4
      // frames; the last argument is true while paused.
      if((this.frameCount / 4 & 1) == 0) {
        this.truck.draw(graphics, bikeX, bikeY, bikeY, this.state == 5);
      } else {
        this.truck.draw(graphics, bikeX, bikeY, bikeY - 1, this.state == 5);
      }
    } else {
      this.truck.draw(graphics, bikeX, bikeY, bikeY, this.state == 5);
    }
    graphics.setClip(0, 0, 176, 208);
    switch(this.state) {
      case 1: {
        graphics.setClip(6, 3, 32, 21);
        // The HUD image holds stacked 21-pixel frames, one per retry count, shown through a 32x21
        // clip.
        graphics.drawImage(this.hudImage, 6, 3 - this.retries * 21, 0);
        graphics.setClip(0, 0, 176, 208);
        // For regular levels the banner shows the level number for 5 s from the start of the
        // fade-in; index 3 shows "Level 1".
        if(this.levelIndex >= 3 && System.currentTimeMillis() - this.levelStartTime < 5000L) {
          Font font = this.game.menuFont;
          String levelText = "Level " + (this.levelIndex - 3 + 1);
          TextRenderer.drawText(graphics, font, levelText, 176 - 6, 3, Graphics.TOP | Graphics.RIGHT, false);
        }
        break;
      }
      case 4: {
        // level complete
        graphics.setColor(255, 255, 255);
        graphics.setFont(this.game.menuFont);
        // Index 2 is the last tutorial level, so its completion screen adds readyText.
        if(this.levelIndex == 2) {
          Font font = this.game.menuFont;
          TextRenderer.drawText(graphics, font, "TUTORIAL COMPLETE !", 176 / 2, 30, Graphics.TOP | Graphics.HCENTER, false);
          String message = this.readyText;
          this.drawWrappedText(graphics, message, 10, 50, 176 - 10, 208 / 3 * 2);
        } else {
          Font titleFont = this.game.textFont;
          TextRenderer.drawText(graphics, titleFont, "LEVEL COMPLETE !", 176 / 2, 30, Graphics.TOP | Graphics.HCENTER, false);
        }
        // The "Next" label is highlighted while -7 is held down.
        if(this.keyHeld && this.lastKey == -7) {
          Font nextFont = this.game.menuFont;
          TextRenderer.drawText(graphics, nextFont, "Next", 176 - 10, 208 - 5, Graphics.BOTTOM | Graphics.RIGHT, true);
        } else {
          Font nextFont = this.game.menuFont;
          TextRenderer.drawText(graphics, nextFont, "Next", 176 - 10, 208 - 5, Graphics.BOTTOM | Graphics.RIGHT, false);
        }
        break;
      }
      case 5: {
        graphics.setColor(255, 255, 255);
        graphics.setFont(this.game.menuFont);
        Font titleFont = this.game.textFont;
        TextRenderer.drawText(graphics, titleFont, "Pause", 176 / 2, 20, Graphics.TOP | Graphics.HCENTER, false);
        // All three items are drawn plain, then the selected one is redrawn with the highlight
        // flag.
        Font font = this.game.menuFont;
        TextRenderer.drawText(graphics, font, "Continue", 176 / 2, 50, Graphics.TOP | Graphics.HCENTER, false);
        Font font2 = this.game.menuFont;
        TextRenderer.drawText(graphics, font2, "Restart", 176 / 2, 70, Graphics.TOP | Graphics.HCENTER, false);
        Font font3 = this.game.menuFont;
        TextRenderer.drawText(graphics, font3, "Quit", 176 / 2, 90, Graphics.TOP | Graphics.HCENTER, false);
        if(this.menuSelection == 0) {
          Font font4 = this.game.menuFont;
          TextRenderer.drawText(graphics, font4, "Continue", 176 / 2, 50, Graphics.TOP | Graphics.HCENTER, true);
        }
        if(this.menuSelection == 1) {
          Font font4 = this.game.menuFont;
          TextRenderer.drawText(graphics, font4, "Restart", 176 / 2, 70, Graphics.TOP | Graphics.HCENTER, true);
        }
        if(this.menuSelection == 2) {
          Font font4 = this.game.menuFont;
          TextRenderer.drawText(graphics, font4, "Quit", 176 / 2, 90, Graphics.TOP | Graphics.HCENTER, true);
        }
        break;
      }
      case 6: {
        int row;
        graphics.setColor(0, 0, 0);
        int rowIdx = 0;
        while(true) {
          if(rowIdx >= 208 / 10 + 1) {
            break;
          }
          // Each 10-row band has black lines from stateTimer down to row 9, so one more line per
          // band is uncovered each frame. The 21 bands cover 210 rows, and after 10 frames the
          // state moves to 8.
          for(row = this.stateTimer; row < 10; ++row) {
            graphics.drawLine(0, rowIdx * 10 + row, 176, rowIdx * 10 + row);
          }
          ++rowIdx;
        }
        ++this.stateTimer;
        if(this.stateTimer == 10) {
          this.dialogIndex = 0;
          this.state = 8;
        } else if(this.stateTimer == 1 && (this.levelIndex >= 3)) {
          this.game.playSound(4);
          this.levelStartTime = System.currentTimeMillis();
        }
        break;
      }
      case 7: {
        int rowIdx;
        if(this.stateTimer < 14) {
          graphics.setColor(0, 0, 0);
        }
        for(rowIdx = 0; rowIdx < 208 / 10 + 1; ++rowIdx) {
          for(byte lineOffset = 0; lineOffset < this.stateTimer; ++lineOffset) {
            graphics.drawLine(0, rowIdx * 10 + lineOffset, 176, rowIdx * 10 + lineOffset);
          }
        }
        this.stateTimer = (byte)(this.stateTimer + 2);
        if(this.stateTimer == 14) {
          graphics.setFont(this.game.menuFont);
          graphics.setColor(255, 255, 255);
          graphics.drawString("Loading...", 176 - 5, 208 - this.game.menuFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
        }
        if(this.stateTimer == 14) {
          byte levelByte = this.levelIndex;
          // 16 regular levels follow the 3 tutorial ones, so index 19 means the last level was
          // finished; state 9 and a stopped loop lead run to the win screen.
          if(levelByte == 16 + 3) {
            this.state = 9;
            this.running = false;
          } else {
            // Loading runs inside paint while the lock is held, so update waits until the new map
            // is ready; loadLevel then resets state to 6.
            this.loadLevel(this.levelIndex);
          }
        }
        break;
      }
      case 8: {
        boolean selected = false;
        // Tutorial levels show pages until the last one is confirmed; for other levels state 8
        // passes straight to play on the first frame.
        if(this.levelIndex < 3) {
          String text = this.tutorialTexts[this.levelIndex][this.dialogIndex];
          this.drawWrappedText(graphics, text, 5, 5, 176 - 5, 208 / 3 * 2);
          if(this.keyHeld && this.lastKey == -7) {
            selected = true;
          } else {
            selected = false;
          }
          // The last page's button reads "Ok" because releasing -7 there starts play instead of
          // turning the page.
          if(this.dialogIndex + 1 == this.tutorialTexts[this.levelIndex].length) {
            Font font = this.game.menuFont;
            TextRenderer.drawText(graphics, font, "Ok", 176 - 10, 208 - 5, Graphics.BOTTOM | Graphics.RIGHT, selected);
          } else {
            Font font = this.game.menuFont;
            TextRenderer.drawText(graphics, font, "Next", 176 - 10, 208 - 5, Graphics.BOTTOM | Graphics.RIGHT, selected);
          }
        } else {
          this.state = 1;
        }
        break;
      }
    }
  }

  // ─────────────────────────────────────────────────────────────
  //  GAME LOGIC
  // ─────────────────────────────────────────────────────────────
  private int groundHeight(int worldX) {
    int tileCol = worldX / 32;
    int pixelInTile = worldX % 32;
    int height = 32;
    // Columns past the right edge are clamped to the last column, so the ground continues flat
    // after the map.
    while(tileCol >= this.mapWidth) {
      --tileCol;
    }
    int tileRow;
    for(tileRow = 0; tileRow < this.mapHeight; ++tileRow) {
      if(this.tileMap[tileRow][tileCol] != 0) {
        break;
      }
    }
    if(tileRow == this.mapHeight) {
      // A column with no tiles reports ground 20 tiles below the map, so the truck falls until
      // update's limit of mapHeight + 7 tiles calls retryLevel.
      return (this.mapHeight + 20) * 32;
    }
    int tileValue = this.tileMap[tileRow][tileCol];
    if(tileValue < 0) {
      tileValue += 256;
    }
    // Stored values are 1-based; the cases below are value - 1, and any value without a case keeps
    // the initial 32, the bottom edge of the tile.
    tileValue -= 1;
    switch(tileValue) {
      case 0:
        height = 16;
        break;
      case 1:
        int[] shape5 = new int[]{16, 15, 14, 14, 14, 14, 15, 16, 16, 16, 16, 15, 14, 14, 13, 13, 13, 14, 14, 15, 15, 15, 16, 16, 15, 14, 14, 14, 15, 15, 15, 16};
        height = shape5[pixelInTile];
        break;
      case 2:
        int[] shape = new int[]{16, 16, 15, 15, 14, 14, 13, 13, 12, 11, 10, 9, 9, 8, 8, 8, 8, 8, 8, 9, 9, 10, 11, 12, 13, 13, 14, 14, 15, 15, 16, 16};
        height = shape[pixelInTile];
        break;
      case 3:
        int[] shape3 = new int[]{16, 15, 15, 14, 13, 12, 10, 8, 6, 5, 3, 2, 2, 1, 1, 0, 0, 1, 1, 2, 2, 3, 5, 7, 9, 11, 13, 14, 15, 15, 16, 16};
        height = shape3[pixelInTile];
        break;
      case 4:
        int[] shape2 = new int[]{16, 16, 16, 16, 15, 15, 15, 14, 14, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 5, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 0, 0};
        height = shape2[pixelInTile];
        break;
      case 5:
        int[] shape4 = new int[]{0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 14, 14, 15, 15, 15, 16, 16, 16, 16};
        height = shape4[pixelInTile];
        break;
      case 6:
        int[] shape8 = new int[]{16, 15, 15, 15, 14, 14, 13, 12, 11, 10, 9, 7, 6, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        height = shape8[pixelInTile];
        break;
      case 7:
        int[] shape6 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 6, 7, 9, 10, 11, 12, 13, 14, 14, 15, 15, 15, 16};
        height = shape6[pixelInTile];
        break;
      case 8:
        // Straight ramp from 32 at the tile's left edge to 17 at its right; pixel 10 gives 27.
        height = 32 - pixelInTile / 2;
        break;
      case 9:
        // Straight ramp from 16 down to 31 across the tile; pixel 10 gives 21.
        height = 16 + pixelInTile / 2;
        break;
      case 10:
      case 11:
      case 12:
      case 34:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 83:
      case 84:
      case 94:
      case 109:
      case 110:
      case 117:
      case 119:
      case 120:
      case 123:
      case 124:
      case 125:
      case 126:
        height = 0;
        break;
      case 13:
        int[] shape12 = new int[]{32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        height = shape12[pixelInTile];
        break;
      case 14:
        int[] shape11 = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
        height = shape11[pixelInTile];
        break;
      case 15:
        int[] shape9 = new int[]{16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        height = shape9[pixelInTile];
        break;
      case 16:
        int[] shape7 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        height = shape7[pixelInTile];
        break;
      case 17:
        int[] shape10 = new int[]{16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        height = shape10[pixelInTile];
        break;
      case 18:
        int[] shape14 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        height = shape14[pixelInTile];
        break;
      case 19:
        int[] shape13 = new int[]{0, 1, 2, 4, 6, 7, 8, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 9, 9, 8, 7, 6, 4, 2, 1, 0};
        height = shape13[pixelInTile];
        break;
      case 20:
        int[] shape16 = new int[]{16, 16, 16, 15, 15, 15, 14, 14, 14, 14, 14, 13, 13, 13, 12, 12, 12, 12, 12, 11, 11, 11, 10, 10, 10, 10, 10, 9, 9, 9, 8, 8};
        height = shape16[pixelInTile];
        break;
      case 21:
        int[] shape15 = new int[]{9, 9, 9, 10, 10, 10, 10, 10, 11, 11, 11, 12, 12, 12, 12, 12, 13, 13, 13, 14, 14, 14, 14, 14, 15, 15, 15, 16, 16, 16, 16, 16};
        height = shape15[pixelInTile];
        break;
      case 22:
        int[] shape18 = new int[]{32, 32, 32, 31, 31, 31, 30, 30, 30, 30, 30, 29, 29, 29, 28, 28, 28, 28, 28, 27, 27, 27, 26, 26, 26, 26, 26, 25, 25, 25, 24, 24};
        height = shape18[pixelInTile];
        break;
      case 23:
        int[] shape17 = new int[]{24, 24, 25, 25, 25, 26, 26, 26, 26, 26, 27, 27, 27, 28, 28, 28, 28, 28, 29, 29, 29, 30, 30, 30, 30, 30, 31, 31, 31, 32, 32, 32};
        height = shape17[pixelInTile];
        break;
      case 24:
        int[] shape20 = new int[]{8, 8, 8, 7, 7, 7, 6, 6, 6, 6, 6, 5, 5, 5, 4, 4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0};
        height = shape20[pixelInTile];
        break;
      case 25:
        int[] shape19 = new int[]{0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 8, 8, 8};
        height = shape19[pixelInTile];
        break;
      case 26:
        int[] shape22 = new int[]{24, 24, 24, 23, 23, 23, 22, 22, 22, 22, 22, 21, 21, 21, 20, 20, 20, 20, 20, 19, 19, 19, 18, 18, 18, 18, 18, 17, 17, 17, 16, 16};
        height = shape22[pixelInTile];
        break;
      case 27:
        int[] shape21 = new int[]{16, 16, 17, 17, 17, 18, 18, 18, 18, 18, 19, 19, 19, 20, 20, 20, 20, 20, 21, 21, 21, 22, 22, 22, 22, 22, 23, 23, 23, 24, 24, 24};
        height = shape21[pixelInTile];
        break;
      case 28:
        int[] shape24 = new int[]{16, 16, 15, 14, 14, 14, 13, 12, 12, 12, 11, 10, 10, 10, 9, 8, 8, 8, 7, 6, 6, 6, 5, 4, 4, 4, 3, 2, 2, 2, 1, 0};
        height = shape24[pixelInTile];
        break;
      case 29:
        int[] shape23 = new int[]{0, 1, 2, 2, 2, 3, 4, 4, 4, 5, 6, 6, 6, 7, 8, 8, 8, 9, 10, 10, 10, 11, 12, 12, 12, 13, 14, 14, 14, 15, 16, 16};
        height = shape23[pixelInTile];
        break;
      case 30:
        int[] shape26 = new int[]{32, 32, 31, 30, 30, 30, 29, 28, 28, 28, 27, 26, 26, 26, 25, 24, 24, 24, 23, 22, 22, 22, 21, 20, 20, 20, 19, 18, 18, 18, 17, 16};
        height = shape26[pixelInTile];
        break;
      case 31:
        int[] shape25 = new int[]{16, 17, 18, 18, 18, 19, 20, 20, 20, 21, 22, 22, 22, 23, 24, 24, 24, 25, 26, 26, 26, 27, 28, 28, 28, 29, 30, 30, 30, 31, 32, 32};
        height = shape25[pixelInTile];
        break;
      case 32:
        int[] shape28 = new int[]{16, 16, 15, 14, 14, 14, 13, 12, 12, 12, 11, 10, 10, 10, 9, 8, 8, 8, 7, 6, 6, 6, 5, 4, 4, 4, 3, 2, 2, 2, 1, 0};
        height = shape28[pixelInTile];
        break;
      case 33:
        int[] shape27 = new int[]{0, 1, 2, 2, 2, 3, 4, 4, 4, 5, 6, 6, 6, 7, 8, 8, 8, 9, 10, 10, 10, 11, 12, 12, 12, 13, 14, 14, 14, 15, 16, 16};
        height = shape27[pixelInTile];
        break;
      case 35:
        int[] shape29 = new int[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        height = shape29[pixelInTile];
        break;
      case 36:
        int[] shape33 = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        height = shape33[pixelInTile];
        break;
      case 37:
        int[] shape31 = new int[]{32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        height = shape31[pixelInTile];
        break;
      case 38:
        int[] shape35 = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
        height = shape35[pixelInTile];
        break;
      case 39:
        height = 0;
        break;
      case 40:
        height = 0;
        break;
      case 41:
        height = 0;
        break;
      case 42:
        int[] shape34 = new int[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        height = shape34[pixelInTile];
        break;
      case 43:
        height = 2;
        break;
      case 44:
        height = 2;
        break;
      case 45:
        height = 18;
        break;
      case 46:
        height = 18;
        break;
      case 47:
        height = 8;
        break;
      case 48:
        height = 10;
        break;
      case 49:
        height = 12;
        break;
      case 50:
        height = 16;
        break;
      case 51:
        height = 0;
        break;
      case 52:
        height = 0;
        break;
      case 53:
        height = 0;
        break;
      case 54:
        height = 0;
        break;
      case 55:
        height = 0;
        break;
      case 56:
        height = 0;
        break;
      case 57:
        height = 3;
        break;
      case 58:
        height = 16;
        break;
      case 59:
        height = 17;
        break;
      case 60:
        height = 13;
        break;
      case 66:
        height = 3;
        break;
      case 67:
        height = 5;
        break;
      case 68:
        height = 20;
        break;
      case 69:
        height = 20;
        break;
      case 70:
        height = 15;
        break;
      case 71:
        height = 16;
        break;
      case 77:
        height = 6;
        break;
      case 78:
        height = 2;
        break;
      case 79:
        height = 22;
        break;
      case 80:
        height = 15;
        break;
      case 81:
        height = 10;
        break;
      case 82:
        height = 16;
        break;
      case 85:
        height = 0;
        break;
      case 86:
        height = 0;
        break;
      case 87:
        height = 2;
        break;
      case 88:
        height = 4;
        break;
      case 89:
        height = 18;
        break;
      case 90:
        height = 20;
        break;
      case 91:
        height = 11;
        break;
      case 92:
        height = 16;
        break;
      case 93:
        height = 0;
        break;
      case 95:
        height = 0;
        break;
      case 96:
        height = 0;
        break;
      case 97:
        height = 4;
        break;
      case 98:
        height = 4;
        break;
      case 99:
        height = 7;
        break;
      case 100:
        height = 1;
        break;
      case 101:
        height = 1;
        break;
      case 102:
        height = 3;
        break;
      case 103:
        height = 14;
        break;
      case 104:
        height = 16;
        break;
      case 105:
        height = 13;
        break;
      case 106:
        height = 8;
        break;
      case 107:
        height = 3;
        break;
      case 108:
      case 111:
      case 112:
      case 113:
      case 114:
        height = 0;
        break;
      case 115:
        height = 0;
        break;
      case 116:
        int[] shape40 = new int[]{6, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 12, 13, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 23, 24};
        height = shape40[pixelInTile];
        break;
      case 118:
        int[] shape36 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5};
        height = shape36[pixelInTile];
        break;
      case 121:
        int[] shape39 = new int[]{16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        height = shape39[pixelInTile];
        break;
      case 122:
        int[] shape32 = new int[]{22, 21, 20, 20, 19, 18, 17, 16, 15, 15, 14, 13, 12, 11, 10, 9, 8, 8, 7, 6, 5, 4, 4, 3, 3, 2, 2, 2, 2, 1, 1, 1};
        height = shape32[pixelInTile];
        break;
      case 127:
        int[] shape30 = new int[]{1, 4, 5, 6, 6, 6, 6, 8, 9, 9, 9, 9, 9, 9, 9, 9, 8, 9, 9, 9, 6, 6, 7, 7, 7, 7, 6, 4, 3, 3, 3, 2};
        height = shape30[pixelInTile];
        break;
      case 128:
        int[] shape38 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        height = shape38[pixelInTile];
        break;
      case 129:
        int[] shape37 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
        height = shape37[pixelInTile];
        break;
      case 130:
        int[] shape42 = new int[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        height = shape42[pixelInTile];
        break;
      case 131:
        int[] shape41 = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        height = shape41[pixelInTile];
        break;
      case 132:
        int[] shape44 = new int[]{32, 32, 32, 32, 32, 32, 32, 32, 18, 15, 13, 11, 10, 9, 8, 7, 6, 5, 4, 4, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0};
        height = shape44[pixelInTile];
        break;
      case 133:
        int[] shape43 = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 4, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 18, 32, 32, 32, 32, 32, 32, 32, 32};
        height = shape43[pixelInTile];
        break;
      case 134:
        int[] shape46 = new int[]{32, 32, 32, 32, 28, 26, 24, 22, 20, 18, 17, 15, 13, 11, 10, 8, 7, 6, 5, 4, 4, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0};
        height = shape46[pixelInTile];
        break;
      case 135:
        int[] shape45 = new int[]{0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 16, 18, 20, 21, 23, 26, 27, 32, 32, 32, 32, 32};
        height = shape45[pixelInTile];
    }
    // Converts the in-tile offset into a world y by adding the tile row's top.
    return height + tileRow * 32;
  }

  /**
   * Lifts the truck so the front wheel bottom is not below the ground under the front wheel
   * centre, and does not push it down. Wheel bottom 140 over ground 137 raises truckY by 3.
   */
  private void clampTruckAhead() {
    int groundAhead = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
    int wheelBottom = FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY();
    if(wheelBottom > groundAhead) {
      this.truckY -= FixedMath.toFixed(1, wheelBottom - groundAhead, 0);
    }
  }

  /**
   * Performs the same front-wheel lift as clampTruckAhead; update calls it right after choosing a
   * new pose.
   */
  private void clampTruckBehind() {
    int groundAhead = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
    int wheelBottom = FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY();
    if(wheelBottom > groundAhead) {
      this.truckY -= FixedMath.toFixed(1, wheelBottom - groundAhead, 0);
    }
  }

  private synchronized void update() {
    this.truckPose = this.truck.pose;
    // Sprite draw offsets are rebuilt every frame near the end of update.
    this.truck.rearDrawY = 0;
    this.truck.bodyDrawY = 0;

    int decayAllowed;
    // Completion, pause, fades and tutorial pages stop all movement.
    if(this.state >= 4) {
      return;
    }
    // Passing 8 pixels beyond the map's right edge completes the level; stateTimer is cleared here
    // for the fade-out that follows.
    if(FixedMath.toInt(this.truckX) > this.pixelWidth + 8) {
      this.game.playSound(2);
      this.state = 4;
      this.stateTimer = 0;
      return;
    }
    if(this.truck.isCrashed()) {
      // A crashed truck stays still, and 1.5 s after the crash every frame calls retryLevel.
      if(System.currentTimeMillis() - this.truck.crashTime > 1500L) {
        this.retryLevel();
      }
      return;
    }

    this.truck.setPose(this.truck.pose);
    // Cleared only while UP is held, which skips the coasting drag below.
    decayAllowed = 1;

    if(this.keyHeld && this.state == 1) {
      switch(this.lastKey) {
        case UP:
          decayAllowed = 0;
          // Throttle and brake act only with the front wheel on the ground and pose 9..27; update
          // treats that range as upright, with 18 as level.
          if(this.isGrounded() && this.truck.pose >= 9 && this.truck.pose <= 27) {
            this.truck.speedUp(true);
            if(this.firstPress) {
              this.firstPress = false;
            }
          }
          break;
        case DOWN:
          if(this.isGrounded() && this.truck.pose >= 9 && this.truck.pose <= 27) {
            this.truck.slowDown(true);
            if(this.firstPress) {
              this.firstPress = false;
            }
          }
          break;
        case FIRE:
          // FIRE is cleared so it acts for one frame per press.
          this.keyHeld = false;
      }
    }

    // Coasting forward loses two slowDown steps per frame, and speed is not allowed below 0 here.
    if(decayAllowed != 0 && this.truck.speed > 0) {
      this.truck.slowDown(false);
      this.truck.slowDown(false);
      if(this.truck.speed < 0) {
        this.truck.speed = 0;
      }
    }

    // getSlopeAt is negative where the ground rises to the right and positive where it falls.
    if(this.isGrounded()) {
      int frontSlope = this.getSlopeAt(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
      int rearSlope = this.getSlopeAt(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());

      // Downhill ahead tips the nose down by one pose step.
      if(frontSlope > 0) {
        this.adjustPitch(true, 15);
      }
      // With the rear wheel within 8 pixels of its ground and the steepest rise under the front
      // wheel, the truck gets an extra speed step, capped below 125.
      if(Math.abs(FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY() - this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX())) <= 8 && frontSlope == -3) {
        this.truck.speedUp(true);
        int nextSpeed = this.truck.speed + 1;
        if(nextSpeed < 125) {
          this.truck.speed++;
        }
      }
      int slopeSum = frontSlope + rearSlope;
      // On flat ground speed drifts toward zero; reversing at -20 or faster recovers six steps per
      // frame.
      if(slopeSum == 0) {
        if(this.truck.speed != 0) {
          if(this.truck.speed < 0) {
            if(this.truck.speed <= -20) {
              this.truck.speedUp(false);
              this.truck.speedUp(false);
              this.truck.speedUp(false);
              this.truck.speedUp(false);
              this.truck.speedUp(false);
              this.truck.speedUp(false);
            } else {
              this.truck.speedUp(false);
            }
          } else {
            this.truck.slowDown(false);
          }
        }
      } else {
        // Slopes change speed by accumulated amounts: front -2 and rear -2 make balance -4, so one
        // slowDown runs and balance becomes -1. Above speed 50 an uphill costs four more steps.
        this.balance += slopeSum;
        if(this.balance >= 3) {
          this.truck.speedUp(false);
          this.balance -= 3;
        } else if(this.balance <= -3) {
          this.truck.slowDown(false);
          if(this.truck.speed > 50) {
            this.truck.slowDown(false);
            this.truck.slowDown(false);
            this.truck.slowDown(false);
            this.truck.slowDown(false);
          }
          this.balance += 3;
        }
      }

      this.speedStep = this.truck.speed * 5000;
      this.lastGroundY = this.truckY;
      // The last grounded x is the reference resetLevel uses to pick a checkpoint.
      this.trackStart = this.truckX;
    }

    boolean canMove = true;
    // Walks every pixel the rear wheel's right edge will cross this frame. A wall is ground rising
    // more than clearance above the rear wheel bottom and above the previous pixel's ground;
    // clearance is 10 upright and 0 otherwise.
    int saveX = FixedMath.toInt(this.truckX) + this.truck.getRearWheelRightX();
    int saveXNew = FixedMath.toInt(this.truckX + this.speedStep) + this.truck.getRearWheelRightX();
    int clearance = 10;
    if(this.truck.pose < 9 || this.truck.pose > 27) {
      clearance -= 10;
    }
    for(int probeX = saveX + 1; probeX <= saveXNew; ++probeX) {
      int probeGround = this.groundHeight(probeX);

      if(probeGround < FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY() - clearance && probeGround < this.groundHeight(probeX - 1) - clearance + 2 && probeGround < FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY() - clearance && probeGround < this.groundHeight(probeX - 1) - clearance) {
        if(this.truck.pose >= 9 && this.truck.pose <= 27) {
          // the speed replaces the clearance for the remaining probes
          clearance = this.truck.speed;
          // At speed 30 or more an upright truck bounces off: speed 50 gives tilt -(40)/10 = -4
          // and verticalVelocity -(50/10 * 2) = -10.
          if(clearance >= 30) {
            this.tilt = -(clearance - 10) / 10;
            this.verticalVelocity = -clearance / 10 * 2;
            this.jumpCounter = 0L;
          }
        }
        // The truck stops one pixel before the wall and the frame's horizontal move is cancelled.
        this.truckX = FixedMath.toFixed(1, probeX - 1 - this.truck.getRearWheelRightX(), 0);
        canMove = false;
      }
    }
    // Tile row holding the front wheel bottom, used to find the ramp tile under it.
    int wheelRow = (FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY()) / 32;
    if(canMove) {
      // Front-wheel probe: a step of 13 pixels (3 when not upright) counts as a ledge, and it
      // blocks movement only when it also rises more than 14 over the wheel and 13 over the
      // previous pixel.
      clearance = 13;
      saveX = FixedMath.toInt(this.truckX) + this.truck.getFrontWheelRightX();
      saveXNew = FixedMath.toInt(this.truckX + this.speedStep) + this.truck.getFrontWheelRightX();
      if(this.truck.pose < 9 || this.truck.pose > 27) {
        clearance = 3;
      }
      for(int frontX = saveX + 1; frontX <= saveXNew; ++frontX) {
        int frontGround = this.groundHeight(frontX);
        if(frontGround <= FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY() - clearance && frontGround <= this.groundHeight(frontX - 1) - clearance + 2) {
          if(frontGround < FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY() - 9 - 5 && frontGround < this.groundHeight(frontX - 1) - 8 - 5) {
            canMove = false;
          }
        } else if(FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY() + 5 >= this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX()) && this.truck.speed > 40) {
          int tileColumn;
          for(tileColumn = frontX / 32; tileColumn >= this.mapWidth; --tileColumn) {
          }
          // If the tile above the wheel's row is filled, that upper tile is the surface being
          // driven on.
          if(wheelRow != 0 && this.tileMap[wheelRow - 1][tileColumn] != 0) {
            --wheelRow;
          }
          // the ramp tile value replaces the clearance for the remaining probes
          clearance = this.tileMap[wheelRow][tileColumn];
          if(clearance < 0) {
            clearance += 256;
          }
          int edgeShift = 0;
          int tiltKick = 0;
          int jumpPower = 0;
          // speedStep is speed * 5000, so the thresholds match speeds 96, 64 and 32. Faster trucks
          // take off a few pixels earlier and get a stronger nose-up kick.
          if(this.speedStep >= 480000L) {
            jumpPower = 8;
            edgeShift = 4;
            tiltKick = -4;
          } else if(this.speedStep >= 320000L) {
            jumpPower = 6;
            edgeShift = 2;
            tiltKick = -3;
          } else if(this.speedStep >= 160000L) {
            jumpPower = 4;
            edgeShift = 1;
            tiltKick = -2;
          }
          // No kick is added while another tilt is pending or when the nose is already below pose
          // 11.
          if(this.tilt != 0 || this.truck.pose < 11) {
            tiltKick = 0;
          }
          if(this.truck.pose >= 9 && this.truck.pose <= 27) {
            // Cases are the same value - 1 profile indices as groundHeight. A launch fires only
            // where the cell above the next column (or beside it for flatter ramps) is empty, and
            // only at one pixel of the tile. Case 3 at speedStep 400000 gives verticalVelocity
            // -400000 / 10 * 3 = -120000.
            switch(clearance - 1) {
              case 2:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 8 - edgeShift) {
                  this.tilt = tiltKick;
                  this.verticalVelocity = -this.speedStep / 15L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 3:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 8 - edgeShift) {
                  this.tilt = tiltKick;
                  this.verticalVelocity = -this.speedStep / 10L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 4:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 15 - edgeShift) {
                  this.tilt = tiltKick - 1;
                  this.verticalVelocity = -this.speedStep / 10L * 2L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 6:
              case 17:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 31 - edgeShift) {
                  this.tilt = -3;
                  this.verticalVelocity = -this.speedStep / 10L * 3L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 8:
              case 20:
              case 22:
              case 24:
              case 26:
                if(this.tileMap[wheelRow][tileColumn + 1] == 0 && frontX % 32 == 31 - edgeShift) {
                  this.verticalVelocity = -this.speedStep / 10L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 13:
              case 37:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 16 - edgeShift) {
                  this.verticalVelocity = -this.speedStep / 10L * 3L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 15:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 31 - edgeShift) {
                  this.tilt = -3;
                  this.verticalVelocity = -this.speedStep / 10L * 2L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 28:
              case 30:
                if(this.tileMap[wheelRow][tileColumn + 1] == 0 && frontX % 32 == 31 - edgeShift) {
                  this.verticalVelocity = -this.speedStep / 10L * 2L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              case 32:
                if(this.tileMap[wheelRow - 1][tileColumn + 1] == 0 && frontX % 32 == 31 - edgeShift) {
                  this.verticalVelocity = -this.speedStep / 10L * 2L * 3L;
                  this.jumpCounter = 0L;
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }
    int colBefore = (FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX()) / 32;
    // When reversing, ground 22 pixels behind the front wheel's right edge that sits more than 5
    // pixels higher at the new position blocks the move; saveXNew holds a ground height here.
    if(canMove && this.truck.speed < 0) {
      saveX = FixedMath.toInt(this.truckX) + this.truck.getFrontWheelRightX() - 22;
      saveXNew = this.groundHeight(FixedMath.toInt(this.truckX + this.speedStep) + this.truck.getFrontWheelRightX() - 22);
      if(this.groundHeight(saveX) > saveXNew + 5) {
        canMove = false;
      }
    }
    if(canMove) {
      this.truckX += this.speedStep;
      // The truck cannot move left of x 0.
      if(this.truckX < 0L) {
        this.truckX = 0L;
      }
    } else {
      this.speedStep = 0L;
    }
    int colAfter = (FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX()) / 32;

    wheelRow = (FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY()) / 32;
    if(colBefore != colAfter && wheelRow > 0 && this.tileMap[wheelRow - 1][colAfter] == 0) {
      ++wheelRow;
    }
    // Vertical motion is applied before the front wheel is lifted back onto the ground.
    this.truckY += this.verticalVelocity;

    this.clampTruckAhead();

    boolean falling = false;
    boolean ascending = false;
    boolean atGroundLevel = false;
    int bestPose = this.truck.pose;
    int bestGap = 999;
    // Ground and wheel heights are cached for the posture logic. A front surface lower than the
    // rear one (greater y) means the truck is heading down; higher means heading up.
    this.frontWheelSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
    this.rearSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
    this.frontWheelBottom = FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY();
    this.rearWheelBottom = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();

    if(this.frontWheelSurface == this.frontWheelBottom) {
      atGroundLevel = true;
    }
    if(this.frontWheelSurface > this.rearSurface) {
      falling = true;
    } else if(this.frontWheelSurface < this.rearSurface) {
      ascending = true;
    }

    long originalY = this.truckY;
    boolean adjustPosture = false;
    boolean wasAirborne = false;
    boolean pitchAfter = false;
    // Runs when the front wheel is at or under its ground or the rear wheel is at or under its
    // ground; otherwise the truck is treated as in the air.
    if(this.isGrounded() || this.isAirborne()) {
      this.airborneFlag = false;
      if(this.frontWheelBottom <= this.frontWheelSurface && this.rearWheelBottom <= this.rearSurface && this.jumpCounter != -1L) {
        if(atGroundLevel) {
          // Both wheels at or above their ground with the front exactly on it: the nose follows
          // the slope and the grounded height is recorded.
          this.adjustPitch(ascending, 15);
          this.lastGroundY = this.truckY;
        }
      } else if(this.truck.pose >= 28) {
        // Poses 28 and up get tilt 35 - pose, so adjustPitch steps them up to 35; pose 30 queues 5
        // steps.
        this.tilt = 35 - this.truck.pose;
      } else if(this.frontWheelSurface == this.rearSurface) {
        this.clampTruckForward();
        // On flat ground with nothing queued, an upright truck snaps to the level pose 18.
        if(this.tilt == 0 && this.truck.pose >= 9 && this.truck.pose <= 27) {
          this.truck.setPose((byte)18);
          this.clampTruckBehind();
          this.lastGroundY = this.truckY;
        }
      } else {
        // A rear wheel sunk more than 4 pixels triggers the posture search below; when not heading
        // down, one pitch step follows it.
        if(falling && this.rearWheelBottom > this.rearSurface + 4) {
          adjustPosture = true;
        } else if(this.rearWheelBottom > this.rearSurface + 4) {
          adjustPosture = true;
          pitchAfter = true;
        }
      }
    } else {
      if(!this.airborneFlag) {
        this.airborneFlag = true;
        this.releaseTime = System.currentTimeMillis();
        this.pressTime = -1L;
      }
      if(this.releaseTime == -1L) {
        // Holding LEFT in the air lifts the nose faster the longer it is held: more than 400, 700
        // or 1000 ms adds 2, 3 or 4 decrement steps per frame.
        int pressMs = (int)(System.currentTimeMillis() - this.pressTime);
        if(pressMs > 1000) {
          this.tilt -= 4;
        } else if(pressMs > 700) {
          this.tilt -= 3;
        } else if(pressMs > 400) {
          this.tilt -= 2;
        }
      } else if(this.pressTime == -1L && System.currentTimeMillis() - this.releaseTime > 350L) {
        this.tilt++;
      }
      if(this.pitchTime == -1L) {
        this.pitchTime = System.currentTimeMillis();
      } else if(System.currentTimeMillis() - this.pitchTime > this.truck.speed * 4) {
        this.pitchTime = System.currentTimeMillis();
        if(this.tilt >= 0) {
          this.tilt++;
        }
      }

      wasAirborne = true;
    }

    if(adjustPosture && this.truck.pose >= 9 && this.truck.pose <= 27) {
      // Tries poses 9..19, only those at or below 18 when heading down and at or above 18 when
      // heading up. For each it restores y, lifts the front wheel and measures the rear gap,
      // keeping the smallest gap not more than 10 pixels under ground: gaps -3 for 16 and 2 for 17
      // choose 17.
      for(int candidate = 9; candidate <= 19; ++candidate) {
        if((this.frontWheelSurface <= this.rearSurface || candidate <= 18) && (this.frontWheelSurface >= this.rearSurface || candidate >= 18)) {
          this.truckY = originalY;
          this.truck.setPose((byte)candidate);
          this.clampTruckAhead();
          if(ascending) {
            this.frontWheelSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
            this.rearSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
          }
          int rearWheelBottom = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();
          int gap = this.rearSurface - rearWheelBottom;
          if(gap >= -10 && Math.abs(gap) < bestGap) {
            bestGap = Math.abs(gap);
            bestPose = candidate;
          }
        }
      }

      this.frontWheelSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
      this.truckY = originalY;
      this.truck.setPose((byte)bestPose);
      this.clampTruckBehind();
    }

    if(pitchAfter) {
      this.adjustPitch(ascending, 15);
    }

    if(FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY() != this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX())) {
      if(FixedMath.toInt(this.truckX) < this.lowestX) {
        this.lowestX = FixedMath.toInt(this.truckX);
      }
      // Off the ground gravity builds up; falling past 7 tiles below the map uses a retry and ends
      // the frame.
      this.verticalVelocity += 2L * GRAVITY_STEP;
      if(FixedMath.toInt(this.truckY) > (this.mapHeight + 7) * 32) {
        this.retryLevel();
        return;
      }
    } else {
      this.crashed = false;
    }

    // The rear-wheel clamp runs only when the truck is more than 16 pixels below lastGroundY with
    // its rear wheel within 3 pixels of, or under, its ground. Otherwise only a front-wheel lift
    // is applied, and only when the rear wheel is more than 8 pixels under its ground.
    if(!this.isAirborne() && this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX()) - FixedMath.toInt(this.truckY) - this.truck.getRearWheelBottomY() >= 3 || FixedMath.toInt(this.truckY) - FixedMath.toInt(this.lastGroundY) <= 16) {
      if(this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX()) - FixedMath.toInt(this.truckY) - this.truck.getRearWheelBottomY() < -8) {
        this.clampTruckAhead();
        this.idle();
      }
    } else {
      this.clampTruckForward();
    }

    // pitchStepTime is zeroed so this downhill step passes adjustPitch's delay.
    if(this.isGrounded() && this.getSlopeAt(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX()) > 0) {
      this.pitchStepTime = 0L;
      this.adjustPitch(true, 15);
    }

    this.rearSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
    this.rearWheelBottom = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();
    // The sprite's rear and body are nudged toward the ground: gap 6 draws the rear 6 and the body
    // 4 lower, and gap -6 draws the rear 6 and the body 2 higher. Gaps beyond 8 either way get no
    // nudge.
    int surfaceGap = this.rearSurface - this.rearWheelBottom;
    if(surfaceGap > 0) {
      if(surfaceGap <= 8) {
        if(surfaceGap > 8) {
          surfaceGap = 7;
        }
        if(surfaceGap <= 4) {
          this.truck.rearDrawY = surfaceGap;
          this.truck.bodyDrawY = surfaceGap;
        } else {
          this.truck.bodyDrawY = 4;
          this.truck.rearDrawY = surfaceGap;
        }
      }
    } else if(surfaceGap >= -8) {
      if(surfaceGap < -8) {
        surfaceGap = -8;
      }
      if(surfaceGap >= -4) {
        this.truck.rearDrawY = surfaceGap;
      } else {
        this.truck.bodyDrawY = surfaceGap + 4;
        this.truck.rearDrawY = surfaceGap;
      }
    } else {
      this.idle();
    }

    // A pose outside 8..28 that lasts more than 500 ms, with the truck not airborne this frame and
    // no tilt queued, crashes the truck.
    if((this.truck.pose < 8 || this.truck.pose > 28) && !this.truck.isCrashed()) {
      if(this.overturnedSince == -1L) {
        this.overturnedSince = System.currentTimeMillis();
      } else if(System.currentTimeMillis() - this.overturnedSince > 500L && !wasAirborne && this.tilt == 0) {
        this.truck.crash((byte) 0);
      }
    }

    this.clampTruckForward();

    // A grounded pose at or below 9 with nothing queued gets one more decrement step.
    if(this.truck.pose <= 9 && this.tilt == 0 && !wasAirborne) {
      this.tilt--;
    }

    // At most one queued tilt step is consumed per frame here.
    if(this.tilt != 0) {
      this.adjustPitch(false, 15);
    }

    this.lastX = this.truckX;
  }

  private void idle() {
  }

  /**
   * Makes at most one pose step per call; with no tilt queued, a step needs delay ms since the
   * last one. Poses run 0..35 and wrap in both directions.
   */
  private void adjustPitch(boolean down, int delay) {
    int pose = this.truck.pose;
    int rearBottomY = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();

    if(this.tilt != 0 || System.currentTimeMillis() - this.pitchStepTime > delay) {
      boolean decrement = false;
      boolean ok = true;
      boolean increment = false;
      boolean pitched = false;

      // Queued steps are forced and consume one tilt unit: negative tilt steps the pose down,
      // positive tilt steps it up.
      if(this.tilt < 0) {
        decrement = true;
        pitched = true;
        this.tilt++;
      } else if(this.tilt <= 0) {
        // With nothing queued, ground 1..10 pixels behind the rear wheel at or above its bottom
        // cancels any step. Otherwise a pose at or below 9 steps down, and a pose under 35 whose
        // rear wheel is above its ground tries a step up.
        for(int offset = 10; offset > 0; --offset) {
          if(this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX() - offset) - rearBottomY <= 0) {
            ok = false;
          }
        }
        if(this.truck.pose <= 9 && ok) {
          decrement = true;
        } else if(this.truck.pose < 35 && this.rearSurface - rearBottomY > 0 && ok) {
          increment = true;
        }
      } else {
        increment = true;
        pitched = true;
        this.tilt--;
      }

      if (decrement) {
        if(this.truck.pose > 0) {
          this.truck.setPose((byte)(this.truck.pose - 1));
        } else {
          this.truck.setPose((byte) 35);
        }
      } else if(increment) {
        // The step up is tried first and the truck lifted onto it; down only decides whether the
        // cached ground heights are refreshed for the test.
        if(pose == 35) {
          this.truck.setPose((byte) 0);
        } else {
          this.truck.setPose((byte)(pose + 1));
        }

        this.clampTruckAhead();

        if(down) {
          this.frontWheelSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
          this.rearSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
        }
        int rearBottomNow = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();
        int gapNow = this.rearSurface - rearBottomNow;
        // The step is kept when forced, when the rear wheel ends at or above its ground, or when
        // wrapping from 35 to 0. Otherwise the original pose comes back: pose 18 whose trial 19
        // leaves the rear 2 pixels under ground stays 18.
        if(pitched || gapNow >= 0 || pose == 35) {
          if(pose == 35) {
            pose = 0;
          } else {
            ++pose;
          }
        }

        this.truck.setPose((byte) pose);
        this.clampTruckAhead();
      }

      this.frontWheelSurface = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
      // Stamps the step time whenever the gate passed, even if no step was taken.
      this.pitchStepTime = System.currentTimeMillis();
    }
  }

  /**
   * A rear wheel more than 5 pixels under its ground is lifted exactly onto it. Landing hard in
   * poses 21..27 above speed 45 also queues 2 * (pose - 19) up steps, so pose 23 adds 8.
   */
  private void clampTruckForward() {
    int rearGround = this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
    int rearBottom = FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY();
    if(rearBottom > rearGround + 5) {
      this.truckY += FixedMath.toFixed(1, rearGround - rearBottom, 0);
      if(this.truck.pose > 8 && this.truck.pose < 13) {
        this.tilt = this.tilt;
      } else if(this.truck.pose >= 21 && this.truck.pose < 28 && this.truck.speed > 45) {
        this.tilt += 2 * (this.truck.pose - 19);
      }
    }
  }

  /**
   * y grows downward, so at or below the ground under the front wheel counts as touching.
   */
  public boolean isGrounded() {
    return FixedMath.toInt(this.truckY) + this.truck.getFrontWheelBottomY() >= this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getFrontWheelCenterX());
  }

  /**
   * Exact contact of the rear wheel bottom with its ground.
   */
  public boolean isAtSurface() {
    return FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY() == this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
  }

  /**
   * True when the rear wheel bottom is at or below the ground under the rear wheel centre.
   */
  public boolean isAirborne() {
    return FixedMath.toInt(this.truckY) + this.truck.getRearWheelBottomY() >= this.groundHeight(FixedMath.toInt(this.truckX) + this.truck.getRearWheelCenterX());
  }

  /**
   * Uses the same topmost-tile search and value - 1 indexing as groundHeight and returns a slope
   * class from -3 to 3. It is negative where the ground rises to the right, positive where it
   * falls, and 0 on flat tiles or empty columns. A tile stored as 5 gives -2.
   */
  public int getSlopeAt(int worldX) {
    int tileCol = worldX / 32;
    int localX = worldX % 32;

    while(tileCol >= this.mapWidth) {
      --tileCol;
    }
    int tileRow;
    for(tileRow = 0; tileRow < this.mapHeight; ++tileRow) {
      if(this.tileMap[tileRow][tileCol] != 0) {
        break;
      }
    }
    if(tileRow == this.mapHeight) {
      return 0;
    }
    int tileValue = this.tileMap[tileRow][tileCol];
    if(tileValue < 0) {
      tileValue += 256;
    }

    int slope = 0;
    switch(tileValue - 1) {
      case 2:
      case 42:
        if(localX < 16) {
          slope = -2;
          break;
        }
        slope = 2;
        break;
      case 3:
        if(localX < 16) {
          slope = -3;
          break;
        }
        slope = 3;
        break;
      case 4:
      case 28:
      case 30:
      case 32:
      case 35:
      case 122:
        slope = -2;
        break;
      case 5:
      case 29:
      case 31:
      case 33:
      case 36:
        slope = 2;
        break;
      case 6:
      case 15:
      case 17:
        if(localX < 16) {
          slope = -2;
        }
        break;
      case 7:
      case 16:
      case 18:
        if(localX > 16) {
          slope = 2;
        }
        break;
      case 8:
        if(localX > 16) {
          // This profile returns -2 directly on the right half of the tile.
          return -2;
        }
        break;
      case 9:
        if(localX < 16) {
          slope = 2;
        }
        break;
      case 13:
      case 37:
        slope = -3;
        break;
      case 14:
      case 38:
        slope = 3;
        break;
      case 19:
        if(localX < 16) {
          slope = 2;
          break;
        }
        slope = -2;
        break;
      case 20:
      case 22:
      case 24:
      case 26:
        slope = -1;
        break;
      case 21:
      case 23:
      case 25:
      case 27:
        slope = 1;
        break;
      default:
        break;
    }
    return slope;
  }

  /**
   * Draws text in white in the menu font, breaking at the last space once a line is wider than
   * width - 20 or at "#n", with lines spaced font height + 5 apart. Text left after the last break
   * is drawn at the end.
   */
  private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int maxHeight) {
    int lineCount = 0;
    int segStart = 0;
    int lastSpace = 0;
    int lineHeight = this.game.menuFont.getHeight() + 5;
    boolean doBreak = false;
    boolean forcedBreak = false;

    graphics.setFont(this.game.menuFont);
    graphics.setColor(255, 255, 255);
    try {
      for(int pos = 0; pos < text.length(); ++pos) {
        char ch = text.charAt(pos);
        // The '#' and its following character are consumed together. For "#n" the text before '#'
        // is drawn, and segStart moves past the 'n', so the next line begins with the character
        // after it.
        if(ch == '#') {
          // "#n" forces a line break
          ++pos;
          switch(text.charAt(pos)) {
            case 'n':
              lastSpace = pos - 1;
              forcedBreak = true;
              doBreak = true;
          }
        } else {
          if(ch == ' ') {
            lastSpace = pos;
          }
          // Width is measured from the line start up to the current character, which is not
          // included.
          if(this.game.menuFont.substringWidth(text, segStart, pos - segStart) > width - 20) {
            doBreak = true;
          }
        }

        if(doBreak) {
          TextRenderer.drawText(graphics, this.game.menuFont, text.substring(segStart, lastSpace), x, y + lineCount * lineHeight, 0, false);
          ++lineCount;
          // The space at the break is dropped.
          segStart = lastSpace + 1;
          if(forcedBreak) {
            ++segStart;
          }
          lastSpace = pos + 1;
          doBreak = false;
          forcedBreak = false;
        }
      }
    } catch(Exception e) {
    }
    if(segStart != text.length()) {
      TextRenderer.drawText(graphics, this.game.menuFont, text.substring(segStart, text.length()), x, y + lineCount * lineHeight, 0, false);
    }
  }

  /**
   * Drops the map and image references so they can be collected after the loop ends.
   */
  private void releaseResources() {
    this.tileMap = null;
    this.tileImage = null;
    this.bgImage = null;
    this.checkpoints = null;
    System.gc();
  }

  // ─────────────────────────────────────────────────────────────
  //  INPUT
  // ─────────────────────────────────────────────────────────────
  public void keyPressed(int keyCode) {
    int gameAction = this.getGameAction(keyCode);
    // While paused, presses are ignored; the menu acts on key releases.
    if(this.state == 5) {
      return;
    }
    this.firstPress = true;
    // Only one key counts at a time: further presses are ignored until any release clears keyHeld.
    if(!this.keyHeld) {
      this.lastKey = 0;
      this.prevKeyTime = this.keyTime;
      this.keyTime = System.currentTimeMillis();
      // -6 pauses from any other state and is not stored as the held key.
      if (keyCode == -6) {
        this.setPaused(true);
        return;
      }
      // -7 is held so paint can highlight "Next" or "Ok"; its release does the action.
      if(keyCode == -7) {
        this.lastKey = -7;
        this.keyHeld = true;
      }

      if(this.state == 1) {
        // Number keys 2, 4, 5, 6 and 8 map to up, left, fire, right and down. Other keys use their
        // game action, and GAME_A also accelerates.
        switch(keyCode) {
          case -7:
            this.lastKey = -7;
            this.keyHeld = true;
            break;
          case -6:
            this.resetLevel();
            this.lastKey = -6;
            break;
          case KEY_NUM2:
            this.lastKey = UP;
            this.keyHeld = true;
            break;
          case KEY_NUM4:
            // LEFT starts a hold timer and clears the release time, which update uses to lift the
            // nose in the air.
            this.pressTime = System.currentTimeMillis();
            this.releaseTime = -1L;
            this.lastKey = LEFT;
            this.keyHeld = true;
            break;
          case KEY_NUM5:
            this.lastKey = FIRE;
            this.keyHeld = true;
            break;
          case KEY_NUM6:
            this.lastKey = RIGHT;
            this.keyHeld = true;
            break;
          case KEY_NUM8:
            this.lastKey = DOWN;
            this.keyHeld = true;
            break;
          default:
            switch(gameAction) {
              case UP:
                this.lastKey = UP;
                this.keyHeld = true;
                break;
              case LEFT:
                this.pressTime = System.currentTimeMillis();
                this.releaseTime = -1L;
                this.lastKey = LEFT;
                this.keyHeld = true;
                break;
              case RIGHT:
                this.lastKey = RIGHT;
                this.keyHeld = true;
                break;
              case DOWN:
                this.lastKey = DOWN;
                this.keyHeld = true;
                break;
              case FIRE:
                this.lastKey = FIRE;
                this.keyHeld = true;
                break;
              case GAME_A:
                this.lastKey = UP;
                this.keyHeld = true;
            }
        }
      }
    }
  }

  public void keyReleased(int keyCode) {
    int gameAction = this.getGameAction(keyCode);
    // Any release frees input for the next press.
    this.keyHeld = false;
    if (keyCode == -6) {
      return;
    }
    if(keyCode != -7) {
      if(this.state == 1) {
        switch(keyCode) {
          case KEY_NUM4:
            this.pressTime = -1L;
            // Releasing LEFT starts the 350 ms count before the nose drops in the air.
            this.releaseTime = System.currentTimeMillis();
            break;
          default:
            switch(gameAction) {
              case LEFT:
                this.pressTime = -1L;
                this.releaseTime = System.currentTimeMillis();
            }
        }
      } else if(this.state == 5) {
        int menuAction = -1;

        // 2 or UP moves up and 8 or DOWN moves down through the three items with wraparound; 5 or
        // FIRE selects.
        switch(keyCode) {
          case KEY_NUM2:
            this.pressTime = -1L;
            this.releaseTime = System.currentTimeMillis();
            menuAction = 0;
            break;
          case KEY_NUM5:
            menuAction = 2;
            break;
          case KEY_NUM8:
            menuAction = 1;
            break;
          default:
            switch(gameAction) {
              case UP:
                menuAction = 0;
                break;
              case DOWN:
                menuAction = 1;
                break;
              case FIRE:
                menuAction = 2;
            }
        }
        if(menuAction == 0) {
          if(this.menuSelection == 0) {
            this.menuSelection = 2;
          } else {
            --this.menuSelection;
          }
        }
        if(menuAction == 1) {
          if(this.menuSelection == 2) {
            this.menuSelection = 0;
          } else {
            ++this.menuSelection;
          }
        }
        if(menuAction == 2) {
          // Every choice first restores the saved state. Restart then spends a retry through
          // retryLevel, and Quit stops the loop, after which run shows the lose screen for regular
          // levels.
          this.setPaused(false);
          if(this.menuSelection == 1) {
            this.retryLevel();
          }
          if(this.menuSelection == 2) {
            this.running = false;
          }
        }
      }

    } else {
      // Releasing -7 on the completion screen starts the fade-out to the next level, or ends the
      // loop after the last tutorial level. On a tutorial page it turns the page or starts play
      // after the last one.
      switch(this.state) {
      case 4:
        if(this.levelIndex == 2) {
          this.running = false;
        } else {
          ++this.levelIndex;
          this.state = 7;
        }
        break;
      case 8:
        if(this.dialogIndex + 1 == this.tutorialTexts[this.levelIndex].length) {
          this.state = 1;
        } else {
          ++this.dialogIndex;
        }
      }
    }
  }

  public void setPaused(boolean paused) {
    if(paused) {
      // Remembers the state to resume; the selection starts on Continue.
      this.savedState = this.state;
      this.state = 5;
      this.menuSelection = 0;
    } else {
      this.state = this.savedState;
    }
  }

  protected void showNotify() {}

  /**
   * Hiding the canvas opens the pause menu. An existing savedState is kept when already paused, so
   * Continue still returns to the game.
   */
  protected void hideNotify() {
    if(this.state != 5) {
      this.savedState = this.state;
    }
    this.state = 5;
  }

  public void startThread() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void run() {
    this.running = true;
    // 66 ms per frame is about 15 frames per second; a frame that takes longer runs the next one
    // at once without sleeping.
    int frameMs = 66;
    this.frameCount = 0;
    this.totalTime = 0;
    while(this.running) {
      long frameStart = System.currentTimeMillis();
      try {
        this.update();
        this.repaint();
        this.serviceRepaints();
      } catch(Exception e) {
      }
      int frameTime = (int)(System.currentTimeMillis() - frameStart);
      this.totalTime += frameTime;
      ++this.frameCount;
      if(frameTime < frameMs && this.running) {
        try {
          Thread.sleep(frameMs - frameTime);
        } catch(Exception e) {
        }
      }
    }
    this.thread = null;
    this.releaseResources();
    DeviceProbe settings = new DeviceProbe();
    // The level index reached is recorded through DeviceProbe before leaving.
    settings.recordLevel(this.levelIndex);
    settings = null;
    // Tutorial levels return to the menu; otherwise state 9 leads to the win screen and any other
    // exit, from running out of retries or quitting, to the lose screen.
    if(this.levelIndex < 3) {
      this.game.app.showScreen(MenuCanvas.MODE_ENTER_WITH_SOUND);
    } else if(this.state == 9) {
      this.game.app.showScreen(MenuCanvas.MODE_WIN);
    } else {
      this.game.app.showScreen(MenuCanvas.MODE_LOSE);
    }
  }

  /**
   * The first four retries each respawn at the latest passed checkpoint and raise the HUD damage
   * frame. After that, tutorial levels reset the count so the next call respawns again. Regular
   * levels end the loop once 3 s have passed since the crash, and update keeps calling here each
   * frame until then.
   */
  public synchronized void retryLevel() {
    if (this.retries < 4) {
      ++this.retries;
      resetLevel();
    } else if (this.levelIndex < 3) {
      this.retries = 0;
    } else if (System.currentTimeMillis() - this.truck.crashTime > 3000L) {
      this.running = false;
    }
  }

  /**
   * Sound status changes are ignored.
   */
  public void soundStateChanged(Sound sound, int status) {}
}
