/*
 * Runs a tile-map role-playing game on a full-screen canvas. A background thread asks for a
 * repaint about every 150 ms while the canvas is shown, and paint does the game logic. It takes
 * the last key, gives it either to the topmost active script or to hero movement, then draws map
 * tiles, the sprite entries above the hero's feet, the hero, the entries below, and the script
 * overlay. Scripts are byte records loaded with the map and queued in activeScripts; they are
 * driven by runScript (start), handleScriptKey (input), drawScript (each frame) and finishScript
 * (completion), and selectOption passes a menu choice back to the script that opened the menu.
 * Text boxes, menus, battles, shops, the status screen and map transitions are all script types.
 * All of these share the canvas's instance fields, and a record store saves and restores progress.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Set from outside this class; paint needs it to switch to MenuScreen when the left soft key
   * opens the menu.
   */
  public static Display display;
  /**
   * Assigned in the constructor only after the loop thread has started.
   */
  public static GameCanvas instance;
  /**
   * loadMap keeps only the zones and scripts whose map byte equals mapId, and areaId picks which
   * entry point of that map the hero starts at. mapId also switches map-specific rules: map 0 uses
   * the sword image and a fixed walkable set, map 5 draws an extra rotated image, and map 27 adds
   * walkable tiles.
   */
  public short   mapId, areaId;

  /**
   * KEY_NUM0 stands for no key pressed. -6 and -7 are the left and right soft keys.
   */
  public int     lastKey        = KEY_NUM0;
  /**
   * Cleared by keyPressed and set by keyReleased. While it is false, paint keeps lastKey for
   * accepted moves, so a held direction key moves the hero again on every repaint.
   */
  public boolean keyIdle        = true;

  /**
   * Indexed by text id; loadStrings fills it from a resource. Slots 7 and 8 are overwritten at run
   * time with generated result and reward messages.
   */
  public static String[] texts     = new String[200];
  /**
   * Labels for the open menu. Each menu script row stores an index into this array, followed by a
   * payload byte.
   */
  public static String[] menuItems = new String[50];
  public static Image    tileSheet;
  /**
   * 16x16 cuts of the tile sheet, indexed by the low seven bits of a map tile byte.
   */
  public static Image[]  tiles;
  /**
   * viewX and viewY are the world pixel shown at the screen's top-left corner. mapRows and mapCols
   * give the size of mapTiles in tiles.
   */
  public short   viewX, viewY, mapRows,
                 mapCols;
  public static short tileWidth = 16, tileHeight = 16;
  /**
   * Row-major, mapCols bytes per row. Bit 0x80 flips the tile horizontally, and low bits equal to
   * 127 mean no tile is drawn.
   */
  public byte[]  mapTiles;

  /**
   * Read per map; it picks the tile block in the map data file and the battle background tile.
   */
  public int     worldType;
  public int     startX, startY,
                 mapMinX, mapMaxX, mapMinY,
                 mapMaxY;
  /**
   * Minimum pixel distance scrollCamera keeps between the hero and each screen edge.
   */
  public short   edgeMargin = 30;
  /**
   * redrawMap paints tiles only while this is set, so when it is clear the hero and sprite entries
   * are drawn over the previous frame. Key release, scrolling and blocked moves set it.
   */
  public boolean needRedraw;
  public short   effectCount;
  /**
   * Shorts per entry in effectEntries.
   */
  public int     entryStride  = 6;
  /**
   * Six shorts per entry: kind (-1 when removed), image index, x, y, a depth line compared with
   * the hero's feet, and the owning map byte. That gives room for 50 entries; only loadMap resets
   * effectCount.
   */
  public short[] effectEntries = new short[300];

  /**
   * Text box layout: a box 120 pixels wide at y 87 holds linesPerBox lines of charsPerLine
   * characters, so one page shows 16 characters.
   */
  public static short boxWidth = 120, boxHeight = 39, boxY = 87, lineHeight = 14,
                      padX = 2, textX = 20, padY = 4, linesPerBox = 2,
                      charsPerLine = 8;
  public static int   textColor;
  public static short screenW = 127, screenH = 127, menuRowHeight = 14, menuX = 20,
                      menuY = 0;
  public static int   xorKey = 0xd0ffffff,
                      selectedColor = 255, normalColor;

  /**
   * Each list is an area byte, a map byte, then the ids of scripts that runTriggers queues on
   * entering that area and map.
   */
  public byte[][] triggers;
  public short    scriptCount;
  /**
   * Scripts from the map data whose map byte is the current mapId or has the high nibble 0xF.
   */
  public byte[][] mapScripts = new byte[60][];
  public short    activeCount;
  /**
   * The queue of scripts in progress. The topmost is the highest slot that is neither null nor
   * marked seen (bit 8 of byte 5). addScript refills null or seen slots before it appends.
   */
  public byte[][] activeScripts = new byte[30][];
  public short    flagCount;
  /**
   * Ids passed to markSeen. saveGame stores them, and loadMap sets bit 8 on every loaded script
   * whose id is listed here.
   */
  public byte[]   flags = new byte[200];
  /**
   * Each zone is map byte, state byte (bit 1 disables it), left, top, right and bottom in tiles
   * (inclusive), an id count, then that many script ids.
   */
  public byte[][] zoneScripts  = new byte[60][];
  public short    zoneCount;
  /**
   * Copy of a battle script's 27 bytes taken at the start of the battle; finishScript copies bytes
   * 11 to 26 back, so counters changed during the fight do not carry over.
   */
  public byte[]   savedScript;
  /**
   * Per-monster tables from the map data, indexed by a battle script's byte 11.
   */
  public short[]  spriteIds, monsterLevels, nameIds;
  /**
   * Indexed by spriteId / 2. The width is where a monster sheet is split into its two poses, and
   * the height is how many rows are kept.
   */
  public short[]  spriteW = { 43, 34, 38, 35, 43 },
                  spriteH = { 43, 55, 42, 47, 32 };
  /**
   * During a battle, entry 0 is the enemy's idle pose and entry 1 is the pose drawn during its
   * attack (state 5).
   */
  public Image[]  sideImages = new Image[2];
  /**
   * While set, handleScriptKey swallows every key, so animations run without input. lockInput also
   * restarts animFrame.
   */
  public boolean  inputLocked;
  /**
   * animFrame counts frames in the current animation. lastDamage holds the last heal amount, with
   * bit 0x8000 set when HP rather than MP was restored.
   */
  public short    animFrame, lastDamage;
  public int      menuSel, menuTop;
  /**
   * rewardExp adds up the experience earned in a battle. battleCmd is the highlighted battle
   * command: 0 attacks, 1 opens skills, 2 opens items and 3 ends the fight with menuSel 2.
   * actionType is the skill id being performed, or 99 for the plain attack.
   */
  public short    rewardExp, battleTimer, battleCmd, actionType;
  public int      textPos;
  public String   message;
  /**
   * tabIdx is the hero the status screen shows. tradeMode 0 lists goods to buy and 1 lists the
   * inventory to sell.
   */
  public int      tabIdx, tradeMode;
  public boolean  critHit;
  public int      enemyHp, rollResult;
  public static byte[]  currentZone;
  /**
   * pageSize is the number of menu rows visible at once. cmdCount is the number of battle commands
   * battleCmd cycles through.
   */
  public static short   pageSize, cmdCount = 4;
  public static Image   heroImage, companionImage;
  public static short[] itemIds;
  public static int[]   itemPrices;
  /**
   * Tile codes that isWalkable accepts on maps other than 0, read from the tile data header.
   */
  public byte[]   walkableTypes;
  /**
   * Tile codes at or above tileThreshold are moved to tileOffset onward after loading, so that
   * they index into tiles.
   */
  public byte     tileThreshold;
  public byte     tileOffset;
  public String[] heroNames  = { "慕容天", "冰莲" };
  public short    partySize  = 2;
  /**
   * heroSlots holds t while hero t can fight and -1 once hero t is down. savedSlots restores it
   * after a battle.
   */
  public int[]    heroSlots  = new int[2];
  public int[]    savedSlots = new int[2];
  /**
   * Bit 1 marks a hero who has already acted this round; the command keys are ignored while it is
   * set.
   */
  public int[]    heroFlags  = new int[2];
  /**
   * actor is the hero whose turn it is, targetHero the hero a heal lands on, and targetIdx the
   * hero the enemy attacks, or 255 for all of them.
   */
  public int      actor, targetHero, targetIdx;
  /**
   * exp is the running total shown on the status screen, while expProgress is the amount counted
   * toward the next level; initHeroes starts hero 1 at -600.
   */
  public int[]    maxHp      = new int[2], hp   = new int[2],
                  maxMp      = new int[2], mp   = new int[2],
                  level      = new int[2],
                  skillPoints = new int[2], exp = new int[2],
                  expProgress = new int[2];
  public int      money;
  /**
   * Count held for each item id. Ids 0 to 9 are consumables and 10 to 35 are equipment that
   * useItem can equip.
   */
  public short[]  inventory = new short[50];
  /**
   * Per hero, slot 0 holds the piece that sets defenseBonus and slot 1 the piece that sets
   * attackBonus; the status screen lists slot 1 first.
   */
  public short[][] equipment = new short[2][2];
  public short[]  skillCount = new short[2], attackBonus = new short[2],
                  defenseBonus = new short[2];
  /**
   * Skill ids. They index skillNameIds and levelSkillUnlock and are the values stored in
   * learnedSkills.
   */
  public static short SK_ATTACK  = 3, SK_HEAL = 4, SK_BLAST = 5,
                      SK_SPIN    = 6, SK_WAVE = 7, SK_FLAME = 8,
                      SK_RESTORE = 9, SK_SUMMON = 10;
  public static short[] skillNameIds = new short[] { 0, 0, 0, 175, 171, 176, 177, 178,
                                                     179, 180, 181 };
  public short[][] learnedSkills = new short[2][10];
  /**
   * Indexed by skill id. A positive value is the level at which hero 0 learns the skill, and a
   * negative value is the negated level for hero 1; for example skill 5 comes to hero 0 at level
   * 14 and skill 9 to hero 1 at level 13.
   */
  public short[]  levelSkillUnlock = new short[] { 0, 0, 0, 0, 0, 14, 17, 22, 27, -13,
                                                   -22 };
  /**
   * heroW and heroH are the drawn size. hitOffX, hitOffY, hitW and hitH give the collision box
   * inside it. stuckCount counts the moves made since zones were last re-enabled.
   */
  public short    heroX, heroY, heroDir, stepSize, walkFrame,
                  heroW, heroH, hitOffX, hitOffY, hitW, hitH,
                  stuckCount;
  public boolean  running;
  /**
   * Created with this canvas as its Runnable; the constructor starts it.
   */
  public Thread   loopThread = new Thread( this );
  /**
   * Raised by winning battles with ids 113 to 116 and battle 71. At stage 3, zones whose first id
   * is 113 to 116 run other scripts.
   */
  public byte     storyStage;
  public static short eventCount;
  /**
   * storyFlag is set by the type-19 script 0x8e and changes where one tile on map 0 leads.
   * reverseDir makes the next sideways slide in moveWithCollision go the opposite way.
   */
  public boolean  storyFlag, reverseDir;

  /**
   * The thread repaints only once showNotify has set running, so starting it before the canvas is
   * shown does nothing visible.
   */
  public GameCanvas() {
    loopThread.start();
    instance  = this;
  }

  /**
   * Busy-waits about 150 ms by yielding, then asks for a repaint. All game logic runs inside
   * paint, so this interval sets the game's speed.
   */
  public final void run() {
    while (true) {
      long now = System.currentTimeMillis();
      while (System.currentTimeMillis() - now < 150)
        Thread.yield();
      if (running)
        repaint();
    }
  }

  public static final void drawOutlinedText( Graphics g, String text, int x, int y ) {
    g.setColor( 0xffffff );
    // Four white copies offset by one pixel, then a black copy on top, give an outline. Anchor 20
    // is TOP|LEFT.
    g.drawString( text, x - 1, y, 20 );
    g.drawString( text, x + 1, y, 20 );
    g.drawString( text, x, y - 1, 20 );
    g.drawString( text, x, y + 1, 20 );
    g.setColor( 0 );
    g.drawString( text, x, y, 20 );
  }

  public final boolean handleKey( int k ) {
    // When a script is active it takes the key, and false is returned so that paint drops the key
    // after one use.
    if (hasActiveScript()) {
      if (triggerScriptKey( k ))
        needRedraw = true;
      // True only when moveHero sets bit 2, which it does for accepted moves, soft keys and
      // non-direction keys; paint then goes on to its soft-key handling.
      return false;
    } else if ((moveHero( k ) & 2) != 0)
      return true;
    return false;
  }

  public final void keyPressed( int k ) {
    // Only records the key; the next paint does the work.
    lastKey = k;
    keyIdle = false;
  }

  public final void keyReleased( int k ) {
    // Forces a full tile redraw and lets paint drop a held key.
    needRedraw = true;
    keyIdle = true;
  }

  public final void hideNotify() {
    // Stops run from repainting while another screen is shown.
    running = false;
  }

  public final void showNotify() {
    // Clearing the key and setting needRedraw means the first frame back paints every tile and
    // ignores stale input.
    System.gc();
    lastKey = KEY_NUM0;
    running = true;
    needRedraw = true;
    repaint();
  }

  public final void paint( Graphics g ) {
    // Keeps its own copy because handleKey and the branches below may clear lastKey.
    int k = lastKey;
    if (!handleKey( k )) {
      lastKey = KEY_NUM0;
      drawScene( g );
      return;
    }
    // The right soft key opens the status screen as a type-11 script with id -5. If runScript
    // reports it finished, it is taken off the queue at once.
    if (k == -7) {
      byte[] script = new byte[27];
      initScriptHeader( script, (byte) -5, (byte) 0, (byte) 11 );
      script[11] = 5;
      addScript( script );
      if (runScript( script ))
        removeScript( script );
      lastKey = k = KEY_NUM0;
    }
    // On map 0 the left soft key first checks the tile under the hero's centre. Matching tiles
    // build a type-4 transition script, where byte 11 is the target area, byte 12 the target map
    // and byte 13 the wipe style.
    if (mapId == 0 && k == -6) {
      // Adding 8 rounds to the tile under the centre of a 16-pixel hero; for example heroX 24 and
      // heroY 136 give tile (2, 9).
      int tx = (heroX + 8) / 16, ty = (heroY + 8) / 16;
      byte[] script = new byte[27];
      initScriptHeader( script, (byte) -6, (byte) 0, (byte) 4 );
      script[13] = 2;
      if (tx == 1 && ty == 7)
        script[12] = 2;
      if (tx == 2 && ty == 9)
        if (storyFlag)
          script[12] = 14;
        else
          script[12] = 4;
      if (tx == 4 && ty == 9) {
        script[11] = 2;
        script[12] = 8;
      }
      if (tx == 5 && ty == 8)
        script[12] = 13;
      if (tx == 6 && ty == 11)
        script[12] = 9;
      if (tx == 7 && ty == 8) {
        script[11] = 1;
        script[12] = 15;
      }
      if (tx == 7 && ty == 4)
        script[12] = 23;
      if (tx == 8 && ty == 0)
        script[12] = 27;
      // Byte 12 stays 0 when no tile matches, so the key falls through to the menu below.
      if (script[12] > 0) {
        addScript( script );
        if (runScript( script ))
          removeScript( script );
        lastKey = k = KEY_NUM0;
      }
    }
    // A left soft key that no transition used replaces this canvas with MenuScreen; hideNotify
    // then stops the repaints.
    if (k == -6) {
      MenuScreen menu = new MenuScreen();
      menu.gameScreen = this;
      menu.updateMenuLabels();
      display.setCurrent( menu );
      return;
    }
    // A released key is cleared here, but a held key stays in lastKey and repeats on the next
    // frame.
    if (keyIdle) {
      lastKey = KEY_NUM0;
    }
    drawScene( g );
  }

  public final void drawScene( Graphics g ) {
    // Order matters: tiles first, then sprite entries whose depth line is at or above the hero's
    // feet, the hero, the entries below the feet, and the script overlay last.
    redrawMap( g );
    drawEffects( g, heroY + hitOffY + hitH, false );
    drawHero( g );
    drawEffects( g, heroY + hitOffY + hitH, true );
    drawActiveScript( g );
  }

  public final void drawTiles( Graphics g, int tileW, int tileH, int px, int py, int pw,
                               int ph ) {
    DirectGraphics  dg = DirectUtils.getDirectGraphics( g );
    // The tile range is inclusive; with px 0, pw 128 and 16-pixel tiles, columns 0 to 7 are drawn.
    int  tx  = px / tileW, rx  = (px + pw - 1) / tileW,
         ty  = py / tileH, ry  = (py + ph - 1) / tileH;
    for (int ty2 = ty; ty2 <= ry; ty2++) {
      for (int tx2 = tx; tx2 <= rx; tx2++) {
        byte tile = mapTiles[ty2*mapCols + tx2];
        // Low bits of 127 mark an empty cell.
        if (127 == (tile & 0x7f))
          continue;

        // Converts a tile's map pixel position to screen space by subtracting the view's offset
        // inside the map.
        int drawX = tileW*tx2 - (viewX - mapMinX);
        int drawY = tileH*ty2 - (viewY - mapMinY);
        Image image = tiles[tile & 0x7f];
        // Bit 0x80 goes through DirectGraphics with a horizontal flip; other tiles use the plain
        // draw.
        if (null != image)
          if ((tile & 0x80) != 0)
            dg.drawImage( image, drawX, drawY, 20, DirectGraphics.FLIP_HORIZONTAL );
          else
            g.drawImage( image, drawX, drawY, 20 );
      }
    }
    // Map 5 also draws companionImage rotated into a 32x16 clip at tile (3, 4).
    if (mapId == 5) {
      int drawX = tileW*3 - (viewX - mapMinX);
      int drawY = tileH*4 - (viewY - mapMinY);
      g.setClip( drawX, drawY, 32, 16 );
      dg.drawImage( companionImage, drawX, drawY, 20, DirectGraphics.ROTATE_90 );
      // Resets the clip so later drawing covers the whole screen again.
      g.setClip(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * Kinds: 127 a map tile, -4 companionImage, -5 heroImage, -6 a hero battle frame. Other kinds
   * give null.
   */
  public final Image getSprite( int kind, int idx ) {
    if (kind == 127)
      return tiles[idx & 0x7f];
    if (kind == -4)
      return companionImage;
    if (kind == -5)
      return heroImage;
    // Hero.images holds the battle frames that runScript cuts when a battle starts.
    if (kind == -6)
      return Hero.images[idx];
    return null;
  }

  public final int getSpriteOffset( int kind, int idx ) {
    // heroImage and companionImage are vertical strips of heroH-tall frames, and the negative
    // offset brings frame idx into the clip window; for example frame 3 with heroH 32 gives -96.
    if (kind == -5 || kind == -4 || kind == -7)
      return -(idx * heroH);
    return 0;
  }

  public final void startNewGame() {
    // mapId is set before enterArea because loadMap keeps zones and scripts by mapId and matches
    // the entry point by areaId and mapId.
    mapId = 1;
    enterArea( 0, 1 );
    // Queues the start-up scripts listed for area 0 on map 1.
    runTriggers( 0, 1 );
  }

  public final String readText( byte[] script, int charCount ) {
    // Byte 16 is the first text id of a text box. The method returns up to charCount characters
    // from textPos, or null once the text is used up.
    int idx = script[16] & 0xff;
    if (texts[idx].length() == textPos)
      return null;
    // Clamps to what is left; for example a 20-character text at textPos 16 with charCount 8
    // returns characters 16 to 19 and leaves textPos at 20, so the next call returns null.
    if (charCount > texts[idx].length() - textPos)
      charCount = texts[idx].length() - textPos;
    textPos += charCount;
    return texts[idx].substring( textPos - charCount, textPos );
  }

  public final boolean textDone( byte[] script ) {
    // True when textPos has reached the end of the text box's text, meaning the page just drawn is
    // the last one.
    return texts[script[16] & 0xff].length() == textPos;
  }

  public final boolean triggerScriptKey( int k ) {
    boolean shown = false;
    if (activeCount <= 0)
      return false;
    // topmost script that has not been marked as seen
    short t = activeCount;
    // Walks down from the top of the queue to the first slot that is neither null nor marked seen.
    byte[] script;
    do {
      script = activeScripts[t - 1];
      t--;
    } while ((script == null || (script[5] & 8) != 0) && t > 0);
    // A script whose id byte is 0xff never takes keys.
    if (script == null || (script[2] & 0xff) == 255)
      return false;
    shown = handleScriptKey( script, k );
    // Scripts that the handler marked with bit 1 are dropped from the queue here.
    for (int i = 0; i < activeCount; i++)
      if (activeScripts[i] != null && (activeScripts[i][5] & 1) != 0)
        activeScripts[i] = null;
    // Battles and menus report no change, so handleKey does not set needRedraw for them.
    if (script[4] == 3 || script[4] == 8)
      shown = false;
    return shown;
  }

  public final void clearActiveScripts() {
    // Also forgets every seen id, because flagCount drives both markSeen and the seen bits that
    // loadMap restores.
    flagCount = 0;
    activeCount = 0;
  }

  public final boolean hasActiveScript() {
    if (activeCount <= 0)
      return false;
    // Seen scripts left in the queue do not count as active.
    for (int t = 0; t < activeCount; t++)
      if (activeScripts[t] != null && (activeScripts[t][5] & 8) == 0)
        return true;
    return false;
  }

  public final boolean blockedByZone( int dir, short x, short y, short w, short h ) {
    // Picks one probe pixel on the side the hero moves toward, at the middle of that edge; for
    // example moving up with x 34 and w 12 probes (40, y + 1).
    int x1 = 0, y1 = 0;
    if (dir == 3) {
      x1 = x + w / 2;
      y1 = y + 1;
    } else if (dir == 0) {
      x1 = x + w / 2;
      y1 = y + h - 1;
    } else if (dir == 1) {
      x1 = x + 1;
      y1 = y + h / 2;
    } else if (dir == 2) {
      x1 = x + w - 1;
      y1 = y + h / 2;
    }
    // The probe is turned into a tile and offered to each zone. Any zone that queues a script
    // blocks the move.
    for (short t = 0; t < zoneCount; t++)
      if (runZoneScripts( zoneScripts[t], x1 / tileWidth, y1 / tileHeight,
                            false ))
        return true;
    return false;
  }

  public final byte[] findScript( byte id ) {
    // -1 (0xff) means no script.
    if (id == -1)
      return null;
    // Scripts in the queue are searched before the map's loaded scripts, so a queued script with
    // the same id shadows a loaded one.
    for (int t = 0; t < activeCount; t++)
      if (activeScripts[t] != null && activeScripts[t][2] == id)
        return activeScripts[t];
    for (int t = 0; t < scriptCount; t++)
      if (mapScripts[t] != null && mapScripts[t][2] == id)
        return mapScripts[t];
    return null;
  }

  public final void drawActiveScript( Graphics g ) {
    boolean dirty = false;
    if (activeCount <= 0)
      return;
    // Same downward search as triggerScriptKey.
    short t = activeCount;
    byte[] script;
    do {
      script = activeScripts[t - 1];
      t--;
    } while ((script == null || (script[5] & 8) != 0) && t > 0);
    if (script == null || (script[5] & 8) != 0)
      return;
    // Bit 16 is set once runScript has started a script, so a queued script is started on the
    // first frame that reaches it.
    if ((script[5] & 16) == 0)
      runScript( script );
    // drawScript returns true when the script ended during this frame.
    dirty = drawScript( g, script );
    byte type = script[4];
    for (int i = 0; i < activeCount; i++) {
      byte[] s = activeScripts[i];
      if (s != null && (s[5] & 1) != 0)
        activeScripts[i] = null;
    }
    // When the script ended, the next script in the queue is drawn in the same frame. Battles are
    // the exception and wait a frame.
    if (dirty && type != 3)
      drawActiveScript( g );
  }

  public final void activateMapScripts() {
    for (int t = 0; t < scriptCount; t++) {
      byte[] script = mapScripts[t];
      // Seen scripts add no entry. updateEffect skips scripts without bit 2, so only scripts with
      // a position get one.
      if ((script[5] & 8) != 0)
        continue;
      updateEffect( script, true );
    }
  }

  public final boolean handleScriptKey( byte[] script, int k ) {
    // Returning true during a locked animation still marks the frame for redraw.
    if (inputLocked)
      return true;
    // Game actions let both the arrow keys and the mapped number keys steer.
    int action = getGameAction( k );
    // Text box: confirming or a soft key either closes the box, when the last page is showing, or
    // moves to the next page through finishScript.
    if (script[4] == 2) {
      if (k == KEY_NUM5 || k == -6 || k == -7) {
        if (textDone( script ))
          script[5] |= 1;
        finishScript( script );
      }
    } else if (script[4] != 11) {
      // Menu: byte 1 holds the id of the script that opened it.
      if (script[4] == 8) {
        byte[] caller = findScript( script[1] );
        if (k != KEY_NUM5 && k != -6) {
          if (k == -7) {
            // menuSel 255 means the menu was cancelled; finishScript passes 255 to the parent as
            // the choice.
            menuSel = 255;
            script[5] |= 1;
          } else if (UP == action) {
            // Moving up past row 0 wraps to the last item and scrolls so that it is the bottom
            // visible row; with 7 items and pageSize 5, menuSel becomes 6 and menuTop 2.
            menuSel--;
            if (menuSel < menuTop)
              if (menuSel < 0) {
                menuSel = (short) (script[11] - 1);
                if (script[11] >= pageSize)
                  menuTop = (short) (menuSel + 1 - pageSize);
                else
                  menuTop = 0;
              } else
                menuTop = menuSel;
          } else if (DOWN == action) {
            // Moving down past the last item wraps to the top of the list.
            menuSel++;
            if (menuSel > script[11] - 1) {
              menuSel = 0;
              menuTop = 0;
            } else if (menuSel >= menuTop + pageSize)
              if (script[11] >= pageSize)
                menuTop = (short) (menuSel + 1 - pageSize);
              else
                menuTop = 0;
          } else if (LEFT == action) {
            // Left and right swap between buying and selling, but only in a menu opened by a shop
            // (type 15).
            if (caller != null && caller[4] == 15 && tradeMode == 1) {
              tradeMode = 0;
              fillItemMenu( script, caller );
            }
          } else {
            // Any other key outside a shop's right-key case is ignored.
            if (caller == null || caller[4] != 15 || RIGHT != action)
              return false;
            if (tradeMode == 0) {
              tradeMode = 1;
              fillSellMenu( script, caller );
            }
          }
        } else
          script[5] |= 1;
        // finishScript applies the choice when bit 1 is set and otherwise changes nothing.
        finishScript( script );
        if (caller != null && caller[4] != 15)
          return false;
        return true;
      }
      // Battle input, depending on the battle state in byte 7.
      if (script[4] == 3) {
        // Kinds of consumables 0 to 5: kind 0 is used by key 1 and kind 1 by key 3, each taking
        // the first owned item of that kind for the current actor.
        int[] restoreKinds = new int[] { 0, 1, 0, 0, 1, 1 };
        // The right soft key backs out of the skill menu (7), the item menu (12) or target choice
        // (14) to command choice (1).
        if (k == -7) {
          if (script[7] == 12 || script[7] == 7 || script[7] == 14)
            script[7] = 1;
        } else if (k == KEY_NUM1
                   && (heroFlags[actor] & 1) == 0) {
          for (byte t = 0; t < 6; t++)
            if (inventory[t] > 0 && restoreKinds[t] == 0) {
              lastDamage = useItem( t, actor );
              lockInput();
              targetHero = actor;
              script[7] = 11;
              break;
            }
        } else if (k == KEY_NUM3
                   && (heroFlags[actor] & 1) == 0) {
          for (byte t = 0; t < 6; t++)
            if (inventory[t] > 0 && restoreKinds[t] == 1) {
              lastDamage = useItem( t, actor );
              lockInput();
              targetHero = actor;
              script[7] = 11;
              break;
            }
        } else {
          // Confirming only works for a hero who has not acted this round.
          if ((k == KEY_NUM5 || k == -6) && (heroFlags[actor] & 1) == 0) {
            if (script[7] == 1) {
              if (battleCmd == 1) {
                critHit = false;
                script[7] = 7;
                // Menu layout: bytes 12 onward hold pairs of menuItems index and skill id, which
                // is room for every learned skill.
                byte[] menu = new byte[10 + 2*skillCount[actor] + 10];
                initScriptHeader( menu, (byte) -5, (byte) 0, (byte) 8 );
                pageSize = 5;
                menuY = 4;
                message = "没有可用绝技";
                menu[11] = (byte) skillCount[actor];
                byte count = 0;
                for (byte t = 0; t < skillCount[actor]; t++) {
                  // Only skills the actor's MP can pay for are listed; the count in byte 11 is
                  // overwritten once the loop has run.
                  if (skillCost( learnedSkills[actor][t] ) <= mp[actor]) {
                    menuItems[t] = texts[skillNameIds[learnedSkills[actor][t]]];
                    menu[12+count*2] = t;
                    menu[13+count*2] = (byte) learnedSkills[actor][t];
                    count++;
                  }
                }
                menu[11] = count;
                menu[1] = script[2];
                addScript( menu );
                if (runScript( menu ))
                  removeScript( menu );
                return true;
              }
              // Plain attack. There is a critical hit when the clock's milliseconds are a multiple
              // of 6, and state 6 plays the attack animation.
              if (battleCmd == 0) {
                battleTimer = 0;
                script[7] = 6;
                if (System.currentTimeMillis() % 6 == 0)
                  critHit = true;
                else
                  critHit = false;
                actionType = 99;
                lockInput();
              } else {
                // With menuSel 2, finishScript picks the third result message and grants no
                // rewards.
                if (battleCmd == 3) {
                  script[5] |= 1;
                  menuSel = 2;
                  return finishScript( script );
                }
                // The item menu lists only the consumables 0 to 9 the party holds, as pairs of
                // label index and item id.
                if (battleCmd == 2) {
                  script[7] = 12;
                  byte[] menu = new byte[54];
                  initScriptHeader( menu, (byte) -5, (byte) 0, (byte) 8 );
                  pageSize = 5;
                  menuY = 4;
                  message = "没有可用物品";
                  byte count = 0;
                  for (byte t = 0; t < 10; t++) {
                    if (inventory[t] > 0) {
                      menuItems[count] = texts[itemIds[t]] + "  " + inventory[t]
                                       + " 个";
                      menu[12+count*2] = count;
                      menu[13+count*2] = t;
                      count++;
                    }
                  }
                  menu[11] = count;
                  menu[1] = script[2];
                  addScript( menu );
                  if (runScript( menu ))
                    removeScript( menu );
                  return true;
                }
                // Any other command value marks the battle done.
                script[5] |= 1;
              }
            } else if (script[7] == 14) {
              // State 14 confirms the chosen heal target: SK_HEAL heals 700 and SK_RESTORE 800.
              if (actionType == SK_HEAL)
                healTarget( 700 );
              else if (actionType == SK_RESTORE)
                healTarget( 800 );
              script[7] = 11;
              lockInput();
            }
            return true;
          }
          // In command choice, left and right cycle the command, and up and down cycle the actor,
          // skipping heroes who are down.
          if (script[7] == 1) {
            if (LEFT == action
                && (heroFlags[actor] & 1)  == 0) {
              battleCmd--;
              if (battleCmd < 0)
                battleCmd = (short) (cmdCount - 1);
            } else if (RIGHT == action
                       && (heroFlags[actor] & 1)  == 0) {
              battleCmd++;
              if (battleCmd >= cmdCount)
                battleCmd = 0;
            } else if (UP == action) {
              do {
                actor++;
                if (actor >= partySize)
                  actor = 0;
              } while (heroSlots[actor] == -1);
            } else if (DOWN == action) {
              do {
                actor--;
                if (actor < 0)
                  actor = partySize - 1;
              } while (heroSlots[actor] == -1);
            }
          } else {
            // Outside command choice, only heal-target choice (14) takes arrow keys, cycling
            // targetHero past heroes who are down.
            if (script[7] != 14)
              return false;
            if (UP == action) {
              do {
                targetHero++;
                if (targetHero >= partySize)
                  targetHero = 0;
              } while (heroSlots[targetHero] == -1);
            } else if (DOWN == action) {
              do {
                targetHero--;
                if (targetHero < 0)
                  targetHero = partySize - 1;
              } while (heroSlots[targetHero] == -1);
            }
          }
        }
        // In state 0 this moves the battle to command choice.
        finishScript( script );
        return false;
      }
      return false;
    } else {
      // Status screen: confirming opens a menu with id -3 over all 50 inventory slots, the right
      // soft key closes it, and left and right swap the hero tab.
      if (k == KEY_NUM5 || k == -6) {
        byte[] menu = new byte[112];
        message = "没有可用物品";
        initScriptHeader( menu, (byte) -3, (byte) 0, (byte) 8 );
        pageSize = 5;
        menuY = 4;
        byte count = 0;
        for (byte t = 0; t < 50; t++)
          if (inventory[t] > 0) {
            menuItems[count] = texts[itemIds[t]] + "：" + inventory[t] + " 个";
            menu[12+count*2] = count;
            menu[13+count*2] = t;
            count++;
          }
        menu[11] = count;
        menu[1] = script[2];
        addScript( menu );
        if (runScript( menu ))
          removeScript( menu );
      } else if (k == -7) {
        script[7] = -1;
        script[5] |= 1;
      } else {
        if (action != LEFT && action != RIGHT)
          return false;
        tabIdx = 1 - tabIdx;
      }
      // With one party member the second tab is never shown.
      if (partySize == 1)
        tabIdx = 0;
      finishScript( script );
    }
    return true;
  }

  public final boolean runZoneScripts( byte[] zone, int tx, int ty, boolean depthOrder ) {
    boolean queued = false;
    // Zone bounds are inclusive tile coordinates, and a zone with bit 1 set in byte 1 is skipped.
    if (zone[2] <= tx && zone[3] <= ty && zone[4] >= tx && zone[5] >= ty
        && (zone[1] & 1) == 0) {
      // currentZone remembers this zone so a battle it starts can disable it after a win.
      currentZone = zone;
      // Runs every unseen script id the zone lists, in order.
      byte idCount = zone[6];
      for (short t = 0; t < idCount; t++) {
        byte[] script = findScript( zone[6 + t + 1] );
        if (script == null || (script[5] & 8) != 0)
          continue;
        // At story stage 3, zones whose first id is 113 to 116 run script 0x47 instead, and also
        // queue 0x76 and 0x75.
        if (storyStage == 3 && zone[7] > 112 && zone[7] < 117)
          script = findScript( (byte) 0x47 );
        queued = true;
        addScript( script );
        // These types stay queued with bit 1 cleared and are started by drawActiveScript; other
        // types start now and leave the queue if they end at once.
        if (script[4] == 4 || script[4] == 13
            || script[4] == 14
            || script[4] == 3
            || script[4] == 19) {
          script[5] &= (0xff ^ 1);
        } else if (runScript( script ))
          removeScript( script );
        if (storyStage == 3 && zone[7] > 112 && zone[7] < 117) {
          addScript( findScript( (byte) 0x76 ) );
          addScript( findScript( (byte) 0x75 ) );
        }
      }
    }
    return queued;
  }

  public final void lockInput() {
    // Each locked animation counts its frames from 0.
    animFrame = 0;
    inputLocked = true;
  }

  public final void unlockInput() {
    // Called by drawScript when an animation ends or when a screen that takes input is showing.
    inputLocked = false;
  }

  /**
   * Starts a script: sets bit 16 (started), clears bit 1 (done), and returns true when the script
   * ended at once so the caller can take it off the queue.
   */
  public final boolean runScript( byte[] script ) {
    script[5] |= 16;
    script[5] &= (0xff ^ 1);
    // Script 0x4a shrinks the party to one hero and puts the status screen on the first tab.
    if (script[2] == 0x4a) {
      partySize = 1;
      tabIdx = 0;
    }
    // A text box starts before page 1; finishScript moves it to page 1.
    if (script[4] == 2) {
      script[12] = 0;
      textPos = 0;
      return finishScript( script );
    }
    // A shop opens a child menu of its goods and stays queued, returning false, until selectOption
    // closes it.
    if (script[4] == 15) {
      tradeMode = 0;
      byte[] menu = new byte[112];
      initScriptHeader( menu, (byte) -3, (byte) 0, (byte) 8 );
      pageSize = 4;
      menuY = 17;
      fillItemMenu( menu, script );
      addScript( menu );
      if (runScript( menu ))
        removeScript( menu );
      return false;
    }
    // Type 13 sets an 8-pixel step before it locks input like the other animated types.
    if (script[4] == 13)
      stepSize = 8;
    // These types lock input and are then animated frame by frame in drawScript.
    if (script[4] == 4 || script[4] == 13
        || script[4] == 17
        || script[4] == 16) {
      lockInput();
      return false;
    } else if (script[4] == 14) {
      // Byte 13 of 1 adds an entry at the hero's position. Otherwise the newest entry matching
      // byte 12 and the map byte becomes kind -4 when byte 13 is 2, and is removed (-1) for any
      // other value.
      if (script[13] != 1) {
        int newKind = -1;
        if (script[13] == 2)
          newKind = -4;
        for (int t = effectCount - 1; t >= 0; t--)
          if (effectEntries[t*entryStride] != -1
              && effectEntries[t*entryStride + 1] == script[12]
              && effectEntries[t*entryStride + 5] == script[3]) {
            effectEntries[t*entryStride] = (short) newKind;
            break;
          }
      } else {
        effectEntries[effectCount*entryStride]  = (short) script[11];
        effectEntries[effectCount*entryStride + 1]  = (short) script[12];
        effectEntries[effectCount*entryStride + 2] = heroX;
        effectEntries[effectCount*entryStride + 3] = heroY;
        // A depth line of 0 is never below the hero's feet, so this entry is drawn before the
        // hero.
        effectEntries[effectCount*entryStride + 4] = 0;
        effectEntries[effectCount*entryStride + 5] = (short) script[3];
        effectCount++;
      }
      // Ends at once; bit 32 also records its id as seen.
      script[5] |= 1;
      if ((script[5] & 32) != 0)
        markSeen( script );
      return true;
    } else if (script[4] == 3) {
      stuckCount = 0;
      menuSel = 0;
      actor = 0;
      // Companion scripts get the battle id in byte 1, so when drawScript draws them it first
      // draws the battle underneath.
      if (script[2] == 3) {
        byte[] companion = findScript( (byte) 2 );
        companion[5] &= (0xff ^ 1);
        companion[1] = 3;
        addScript( companion );
      }
      if ((script[2] & 0xff) == 0xae || (script[2] & 0xff) == 0xaf
          || (script[2] & 0xff) == 0xb2
          || (script[2] & 0xff) == 0xb4) {
        byte[] companion = findScript( (byte) 1 );
        companion[1] = script[2];
        companion[5] &= (0xff ^ 1);
        addScript( companion );
      }
      if ((script[2] & 0xff) == 0xc0) {
        byte[] companion = findScript( (byte) -0xe );
        companion[1] = (byte) 0xc0;
        addScript( companion );
        companion = findScript( (byte) -0xf );
        companion[1] = (byte) 0xc0;
        addScript( companion );
      }
      // Saved so finishScript can restore bytes 11 to 26 and the heroes downed in battle.
      savedScript = new byte[27];
      System.arraycopy( script, 0, savedScript, 0, 27 );
      System.arraycopy( heroSlots, 0, savedSlots, 0, 2 );
      // Re-enables the zone that started the battle; a win disables it again in finishScript.
      currentZone[1] &= (0xff ^ 1);
      script[7] = 0;
      // For example, a level-4 monster has 25*16 + 20*4 = 480 HP, or 960 with bit 32.
      enemyHp = monsterHp( (short) script[11] );
      if ((script[5] & 32) != 0)
        enemyHp *= 2;
      // Adds 0 to 2 by clock time to the money value; finishScript pays that value times 10.
      if (script[12] != 0)
        script[12] += System.currentTimeMillis() % 3;
      rewardExp = 0;
      // spriteId / 2 picks sheet 10 + spriteId / 2. For sheets 0 to 3 the kept rows are split at
      // spriteW into the idle pose and the attack pose.
      short spriteId = spriteIds[script[11]];
      Image bg = null, fg = null;
      // cut the enemy sprite into its two battle poses
      if (spriteId/2 < 4) {
        fg = Hero.loadImage( 10 + spriteId / 2 );
        int iw = fg.getWidth(), ih = fg.getHeight();
        sideImages[0] = DirectUtils.createImage( spriteW[spriteId / 2],
                                                 spriteH[spriteId / 2], 0 );
        sideImages[1] = DirectUtils.createImage(
                iw - spriteW[spriteId / 2],
                spriteH[spriteId / 2], 0 );
        if ((spriteId & 1) > 0) {
          Graphics g1 = sideImages[0].getGraphics();
          g1.setClip( 0, 0, 100, ih - spriteH[spriteId / 2] );
          g1.drawImage( fg, 0, 0, 20 );
          g1.setClip( 0, ih - spriteH[spriteId / 2], 100,
                      spriteH[spriteId / 2] );
          g1.drawImage( fg, 0, spriteH[spriteId / 2] - ih, 20 );
          Graphics g2 = sideImages[1].getGraphics();
          g2.setClip( 0, 0, 100, ih - spriteH[spriteId / 2] );
          g2.drawImage( fg, -spriteW[spriteId / 2], 0, 20 );
          g2.setClip( 0, ih - spriteH[spriteId / 2], 100,
                      spriteH[spriteId / 2] );
          g2.drawImage( fg, -spriteW[spriteId / 2], spriteH[spriteId / 2] - ih,
                        20 );
        } else {
          // Even ids take the bottom spriteH rows of the sheet; the negative y draws the sheet
          // that far up.
          sideImages[0].getGraphics()
            .drawImage( fg, 0, spriteH[spriteId / 2] - ih, 20 );
          sideImages[1].getGraphics()
            .drawImage( fg, -spriteW[spriteId / 2], spriteH[spriteId / 2] - ih, 20 );
        }
      }
      // Sheet 14 gives a single pose used for both entries. Id 8 keeps its bottom rows and other
      // ids its top rows.
      if (spriteId/2 == 4) {
        fg = Hero.loadImage( 14 );
        sideImages[0] = DirectUtils.createImage( fg.getWidth(),
                                                 spriteH[4], 0 );
        sideImages[1] = sideImages[0];
        if (spriteId == 8) {
          bg = fg;
          int ih = bg.getHeight();
          sideImages[0].getGraphics()
            .drawImage( bg, 0, spriteH[4] - ih, 20 );
        } else
          sideImages[0].getGraphics().drawImage( fg, 0, 0, 20 );
      }
      // Each sheet is dropped, with a collection requested, before the next one is loaded, so
      // fewer large images are held at once.
      fg = null;
      System.gc();
      // Cuts the heroes' battle frames from sheets 7 and 8: index t*2 is hero t standing, t*2 + 1
      // hero t attacking, t + 10 hero t's weapon effect, 11 the wave image, 8 the command panel
      // and 7 the flame image.
      bg = Hero.loadImage( 7 );
      Hero.images[0] = DirectUtils.createImage( 45, 48, 0 );
      Hero.images[0].getGraphics()
        .drawImage( bg, 0, 0, 20 );
      Hero.images[1] = DirectUtils.createImage( 47, 49, 0 );
      Hero.images[1].getGraphics()
        .drawImage( bg, 0, -49, 20 );
      Hero.images[10] = DirectUtils.createImage( 27, 16, 0 );
      Hero.images[10].getGraphics()
        .drawImage( bg, -3, -100, 20 );
      bg = null;
      System.gc();
      fg = Hero.loadImage( 8 );
      Hero.images[2] = DirectUtils.createImage( 26, 48, 0 );
      Hero.images[2].getGraphics()
        .drawImage( fg, -31, 0, 20 );
      Hero.images[3] = DirectUtils.createImage( 30, 49, 0 );
      Hero.images[3].getGraphics()
        .drawImage( fg, 0, 0, 20 );
      Hero.images[11] = DirectUtils.createImage( 22, 26, 0 );
      Hero.images[11].getGraphics()
        .drawImage( fg, -57, 0, 20 );
      fg = null;
      System.gc();
      Hero.images[8] = Hero.loadImage( 9 );
      Hero.images[7] = Hero.loadImage( 16 );
      // With byte 7 at 0, finishScript enters command choice and returns false, so the battle
      // stays queued.
      return finishScript( script );
    } else if (script[4] == 8
               || script[4] == 11) {
      // Menus and the status screen open with the first row selected and bit 1 cleared.
      menuSel = 0;
      menuTop = 0;
      script[5] &= (0xff ^ 1);
      return finishScript( script );
    } else if (script[4] == 12) {
      for (int t = 0; t < partySize; t++) {
        hp[t] = maxHp[t];
        mp[t] = maxMp[t];
      }
      if ((script[5] & 32) != 0)
        markSeen( script );
      return true;
    } else if (script[4] == 5) {
      script[5] |= 1;
      eventCount++;
      texts[8] = "得到";
      for (int t = 0; t < script[11]; t++) {
        if (t > 0)
          texts[8] = texts[8] + "和";
        if (script[12+t*2] == 99) {
          money += script[13+t*2] * 100;
          texts[8] += script[13+t*2] * 100 + "两银子";
        } else {
          inventory[script[12+t*2]] += script[13+t*2];
          // Item names may hold a heading, a "/n" marker and the short name; only the part after
          // the marker is used here.
          int idx = texts[itemIds[script[12+t*2]]].indexOf( "/n" );
          String name;
          if (idx == -1)
            name = texts[itemIds[script[12+t*2]]];
          else
            name = texts[itemIds[script[12+t*2]]].substring( idx + 2 );
          texts[8] += script[13+t*2] + " 个" + name;
        }
      }
      // Bytes 13 and 14 choose the portrait (kind -5, frame 0 of heroImage), byte 15 is the number
      // of text ids, and byte 16 the first id.
      byte[] dialogue = new byte[27];
      initScriptHeader( dialogue, (byte) -5, (byte) 0, (byte) 2 );
      dialogue[13] = -5;
      dialogue[14] = 0;
      dialogue[15] = 1;
      dialogue[16] = 8;
      addScript( dialogue );
      if (runScript( dialogue ))
        removeScript( dialogue );
      if ((script[5] & 2) != 0)
        updateEffect( script, false );
      if ((script[5] & 32) != 0)
        markSeen( script );
      return true;
    } else if (script[4] == 19) {
      if ((script[2] & 0xff) == 0x8e)
        storyFlag = true;
    } else
      return true;
    return false;
  }

  public final void drawFrame( Graphics g, int x, int w, int y, int h ) {
    g.setColor( 0x80ff );
    g.drawRect( x, y, w, h );
  }

  public final void drawCaption( Graphics g, String str ) {
    g.setFont( MenuScreen.font );
    g.setColor( 0 );
    if (str.length() > 9) {
      g.drawString( str.substring( 0, 9 ), 4, 82, 20 );
      g.drawString( str.substring( 9, str.length() ), 4, 82 + 14, 20 );
    } else
      g.drawString( str, 4, 82, 20 );
  }

  /**
   * Fills the screen with the battle tile for the world type, draws the command panel at the
   * bottom with the actor's portrait, and outlines the highlighted command at x 21 + 26*battleCmd;
   * for example command 2 is at x 73.
   */
  public final void drawBackground( Graphics g, int left, int top, int right,
                                    int bottom ) {
    int t = 0;
    if (worldType < 7)
      t = 26;
    else if (worldType < 10)
      t = 3;
    else
      t = 53;
    for (int ty = 0; ty < getWidth() / tileWidth; ty++)
      for (int tx = 0; tx < getHeight() / tileHeight; tx++)
        g.drawImage( tiles[t], ty * tileWidth, tx * tileHeight, 20 );
    int bottomY = getHeight() - Hero.images[8].getHeight();
    g.drawImage( Hero.images[8], 0, bottomY, 20 );
    g.setClip( 6, bottomY + 2, 12, 12 );
    if (actor == 1)
      g.drawImage( companionImage, 6, bottomY - 162, 20 );
    else
      g.drawImage( heroImage, 5, bottomY + 2, 20 );
    g.setClip( 0, 0, getWidth(),
               getHeight() );
    if ((heroFlags[actor] & 1) == 0) {
      g.setColor( 0xff, 0, 0 );
      g.drawRect( 21 + 26*battleCmd, bottomY + 7, 24, 8 );
    }
  }

  /**
   * Draws one frame of a script and moves its animation on; returns true when the script ended in
   * this frame. Non-menu scripts draw their parent first, so overlays sit on top of it.
   */
  public final boolean drawScript( Graphics g, byte[] script ) {
    if (script[1] != -1)
      if (script[4] != 8)
        drawScript( g, findScript( script[1] ) );
    DirectGraphics dg = DirectUtils.getDirectGraphics( g );
    boolean ended = false;
    if (script[4] == 2 || script[4] == 8 || script[4] == 11)
      unlockInput();
    // Types 7 and 14 end on their first frame.
    if (script[4] == 7 || script[4] == 14) {
      script[5] |= 1;
      script[5] &= (0xff ^ 16);
      ended = true;
    }
    // Marks as seen the ids listed from byte 12, up to the count in the low three bits of byte 11.
    // Ids with no loaded script go through a blank record so the id is still kept in flags.
    if (script[4] == 19) {
      for (int t = 0; t < (script[11] & 7); t++) {
        byte[] s = findScript( script[12+t] );
        if (null != s) {
          markSeen( s );
          updateEffect( s, false );
        } else {
          byte[] dummyScript = new byte[27];
          dummyScript[2] = script[12+t];
          markSeen( dummyScript );
        }
      }
      script[5] |= 1;
      ended = true;
    }
    // Caption screen: frames 2 to 14 show the text of byte 11 on black, 7 characters per line; for
    // example 16 characters become lines of 7, 7 and 2. It ends after frame 15.
    if (script[4] == 17) {
      animFrame++;
      if (animFrame > 1 && animFrame < 15) {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setFont( MenuScreen.font );
        int textLength = texts[script[11] & 0xff].length();
        for (int i = 0; i < textLength / 7 + 1 && i * 7 < textLength; i++) {
          int end;
          if ((i + 1) * 7 > textLength)
            end = textLength;
          else
            end = (i + 1) * 7;
          String s = texts[script[11] & 0xff].substring( i * 7, end );
          if (s != null && s.length() > 0)
            drawOutlinedText( g, s, 20, 66 + 17 * i );
        }
      }
      if (animFrame > 15) {
        unlockInput();
        script[5] |= 1;
        script[5] &= (0xff ^ 16);
        ended = true;
      }
    }
    // Map transition: frame 0 blacks out the screen, frame 1 loads area byte 11 and map byte 12,
    // frames 2 to 6 wipe the black away in the style of the low nibble of byte 13, and frame 7
    // ends and runs the new area's triggers.
    if (script[4] == 4 && inputLocked) {
      int total = 7;
      if (animFrame >= total) {
        unlockInput();
        script[5] |= 1;
        script[5] &= (0xff ^ 16);
        ended = true;
        runTriggers( areaId, mapId );
      } else if (animFrame <= 0) {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        // Frame 0 only advances while the high nibble of byte 13 is zero.
        if ((script[13] & 240) == 0) {
          animFrame++;
          drawOutlinedText( g, "地图载入中……", 14, 56 );
        }
      } else if (animFrame == 1) {
        animFrame++;
        mapId = (short) script[12];
        enterArea( script[11], script[12] );
      } else {
        animFrame++;
        g.setColor( 0 );
        // Each style's black region shrinks as animFrame grows. For example, style 4 at frame 3 on
        // a 128-pixel screen still covers the top 128 - 54 = 74 rows.
        if ((script[13] & 15) == 1)
          g.fillRect( getWidth() * animFrame / 2 / total,
                      getHeight() * animFrame / 2 / total,
                      getWidth() - getWidth() * animFrame / total,
                      getHeight() - getHeight() * animFrame / total );
        else if ((script[13] & 15) == 2) {
          int z = total - animFrame;
          g.fillRect( 0, 0, getWidth(), getHeight() * z / 2 / total );
          g.fillRect( 0, getHeight() * z / 2 / total,
                      getWidth() * z / 2 / total,
                      getHeight() - getHeight() * z * 2 / 2 / total );
          g.fillRect( getWidth() - getWidth() * z / 2 / total,
                      getHeight() * z / 2 / total,
                      getWidth() * z / 2 / total,
                      getHeight() - getHeight() * z * 2 / 2 / total );
          g.fillRect( 0, getHeight() - getHeight() * z / 2 / total - 1,
                      getWidth(),
                      getHeight() * z / 2 / total );
        } else if ((script[13] & 15) == 3)
          g.fillRect( 0, getHeight() * animFrame / total,
                      getWidth(),
                      getHeight() - getHeight() * animFrame / total );
        else if ((script[13] & 15) == 4)
          g.fillRect( 0, 0, getWidth(),
                      getHeight() - getHeight() * animFrame / total );
        else if ((script[13] & 15) == 5)
          g.fillRect( getWidth() * animFrame / total, 0,
                      getWidth() - getWidth() * animFrame / total,
                      getHeight() );
        else if ((script[13] & 15) == 6)
          g.fillRect( 0, 0, getWidth() - getWidth() * animFrame / total,
                      getHeight() );
      }
    }
    if (script[4] == 2) {
      // With a portrait, text starts at x 4 + 20; without one, textShift 16 shifts it left.
      int textShift = 16;
      g.setColor( 0xffffff );
      g.fillRoundRect( 4, boxY, boxWidth, boxHeight, 6, 6 );
      g.setColor( 0x2a5cad );
      g.drawRoundRect( 4, boxY, boxWidth, boxHeight, 6, 6 );
      if (script[13] != -1 && script[14] != -1) {
        Image portrait = getSprite( script[13], script[14] );
        int offsetY = getSpriteOffset( script[13], script[14] );
        g.setClip( 4 + padX, boxY + padY, textShift, 32 );
        g.drawImage( portrait, 4 + padX, boxY + padY + offsetY, 20 );
        g.setClip( 0, 0, getWidth(), getHeight() );
        textShift = 0;
      }
      // The text is reread from the start each frame. Pages are read in turn until page byte 12 is
      // reached, so lines ends up holding that page and textPos ends just after it.
      textPos = 0;
      String[] lines = new String[linesPerBox];
      // For example, on page 2 the loop reads characters 0 to 31 and draws 16 to 31.
      for (short t = 0; t < script[12]; t++)
        for (short t2 = 0; t2 < linesPerBox; t2++)
          lines[t2] = readText( script, charsPerLine );
      for (int i = 0; i < linesPerBox; i++) {
        String line = lines[i];
        if (line == null)
          break;
        g.setColor( textColor );
        g.setFont( MenuScreen.font );
        g.drawString( line, 4 + textX - textShift, boxY + padY + i * lineHeight,
                      20 );
      }
    }
    if (script[4] == 8) {
      byte[] parent = findScript( script[1] );
      g.setColor( 0xcfc2bc );
      g.fillRect( 0, 0, screenW, screenH );
      drawFrame( g, 0, screenW, 0, screenH );
      drawFrame( g, 0, screenW, 80, 30 );
      // Shops add the buy and sell tabs, with the current mode outlined, and the money total.
      if (parent != null && parent[4] == 15) {
        g.setFont( MenuScreen.font );
        if (tradeMode == 0) {
          drawOutlinedText( g, "买", 1, 1 );
          g.setColor( 0x80ff );
          g.drawString( "卖", 15, 2, 20 );
        } else {
          g.setColor( 0x80ff );
          g.drawString( "买", 2, 2, 20 );
          drawOutlinedText( g, "卖", 14, 1 );
        }
        dg.fillTriangle( 30, 7, 35, 2, 35, 12, -1 );
        dg.fillTriangle( 43, 7, 38, 2, 38, 12, -1 );
        g.setColor( 0xff0000 );
        g.drawString( "金钱:" + money, 45, 1, 20 );
      }
      // An empty menu shows the message the caller set in message.
      if (script[11] == 0)
        drawCaption( g, message );
      // Draws only the visible window menuTop to menuTop + pageSize; the selected row also shows
      // its heading as the caption and an arrow image.
      for (int t = menuTop; t < menuTop + pageSize && t < script[11]; t++) {
        String text = menuItems[script[12+t*2] & 0xff];
        String head = "", body = "";
        int idx = text.indexOf( "/n" );
        if (-1 == idx)
          body = text;
        else {
          head = text.substring( 0, idx );
          body = text.substring( idx + 2 );
        }
        if (text == null)
          break;
        g.setFont( MenuScreen.font );
        if (t == menuSel) {
          drawCaption( g, head );
          g.setColor( selectedColor );
          g.drawImage( Hero.loadImage( 2 ), 2,
                       menuY + (t - menuTop) * menuRowHeight, 20 );
        } else
          g.setColor( normalColor );
        g.drawString( body, menuX,
                      menuY + (t - menuTop) * menuRowHeight, 20 );
      }
      g.setFont( MenuScreen.font );
      drawOutlinedText( g, "确定", 2, screenH - 13 );
      drawOutlinedText( g, "返回", screenW - 26, screenH - 13 );
    }
    // Battle frame: byte 7 is the state, animFrame counts frames in that state, and many states
    // switch to the next state at a fixed frame.
    if (script[4] == 3) {
      byte type = script[7];
      int left = 0, offX = 0, enemyW = 60, top = 0, offY = 25, right = 128,
          bottom = getHeight() - 12, partyY = 25;
      drawBackground( g, left, top, right, bottom );
      g.setFont( MenuScreen.font );
      // The HP bar fills the width left after the enemy's name.
      drawOutlinedText( g, texts[nameIds[script[11]]], 2, 2 );
      int width = MenuScreen.font.stringWidth( texts[nameIds[script[11]]] );
      int len = getWidth() - 6 - width;
      g.setColor( 0 );
      g.drawRect( width + 3, 4, len + 1, 6 );
      g.setColor( 0xff0000 );
      // The enemy HP bar is len scaled by enemyHp over the maximum, which is doubled when flag
      // 32 is set.
      if ((script[5] & 32) != 0)
        g.fillRect( width + 4, 5,
                    len * enemyHp / (monsterHp( (short) script[11] ) * 2),
                    5 );
      else
        g.fillRect( width + 4, 5, len * enemyHp / monsterHp( (short) script[11] ),
                    5 );
      int barLength = 34;
      g.setColor( 0xff0000 );
      // HP and MP bars are 34 pixels wide; for example 300 of 600 HP fills 17 pixels.
      g.fillRect( 38, getHeight() - 16, barLength * hp[actor] / maxHp[actor], 5 );
      g.setColor( 0xff );
      g.fillRect( 89, getHeight() - 16, barLength * mp[actor] / maxMp[actor], 5 );
      // The idle pose is hidden during the enemy attack (state 5) and shakes by one pixel while it
      // takes damage (state 8).
      if (type != 5) {
        if (type == 8)
          g.drawImage( sideImages[0], left + offX + animFrame % 2, top + offY, 20 );
        else
          g.drawImage( sideImages[0], left + offX, top + offY, 20 );
      }
      // Hero t is drawn at (sx + 20t, sy - 20t), from the last hero to the first.
      int sx = left + right - enemyW + 12;
      int sy = partyY + top + offY + 13;
      // Input opens again only while choosing a command (1) or a heal target (14).
      if (type == 1 || type == 14)
        unlockInput();
      // Counts frames in the current state; the end of this block resets it when byte 7 has
      // changed.
      animFrame++;
      for (int t = partySize - 1; t >= 0; t--) {
        int x1 = sx + t * 20;
        int y1 = sy - t * 20;
        if (heroSlots[t] == -1)
          continue;
        // A bobbing arrow marks the actor during command choice.
        if (type == 1 && actor == t) {
          int py = y1 - 10 - animFrame % 2 * 2;
          dg.fillTriangle( x1 + 4, py - 1, x1 + 16, py - 1, x1 + 10,
                           py + 5, 0xff2222ff );
          dg.fillTriangle( x1 + 6, py, x1 + 14, py, x1 + 10, py + 4,
                           0xffffff22 );
        }
        if (type == 14 && targetHero == t) {
          int px = x1 - 10 - animFrame % 2 * 2;
          int py = y1 + 10;
          dg.fillTriangle( px - 1, py - 2, px - 1,
                           py + 10, px + 7, py + 4, 0xff2222ff );
          dg.fillTriangle( px, py, px, py + 8, px + 5, py + 4, 0xffffff22 );
        }
        // During the enemy's hit, the targeted heroes, or all of them for 255, shake sideways.
        if (type == 9 && (targetIdx == t
                          || targetIdx == 255))
          g.drawImage( Hero.images[t * 2], x1 + animFrame % 2
                       * 2, y1, 20 );
        else if (type != 6 || actor != t)
          g.drawImage( Hero.images[t * 2], x1, y1, 20 );
        // The actor's action: the acted bit is set, the animation for actionType plays, and at its
        // last frame a random rollResult is taken and the battle moves to state 8 to hurt the
        // enemy.
        if (type == 6 && actor == t) {
          heroFlags[actor] |= 1;
          if (actionType == 99) {
            if (t == 1) {
              g.drawImage( Hero.images[t * 2 + 1], x1 - 15, y1 - 5, 20 );
              g.drawImage( Hero.images[t + 10], x1 - 15,
                           y1 - 15, 24 );
            } else
              g.drawImage( Hero.images[t * 2 + 1], sx - 19 - 1 * 20,
                           sy - 13 - 10 - actor * 20, 20 );
            if (animFrame == 2) {
              rollResult = (int) (System.currentTimeMillis() % 3);
              script[7] = 8;
            }
          } else if (actionType == SK_HEAL
                     || actionType == SK_RESTORE) {
            g.drawImage( Hero.images[t * 2], x1, y1, 20 );
            targetHero = actor;
            int cost = 0;
            if (actionType == SK_HEAL)
              cost = 700;
            else if (actionType == SK_RESTORE)
              cost = 800;
            // With one living hero the heal lands on the caster at once. Otherwise state 14 lets
            // the player pick the target, and the heal is applied on confirm.
            if (countLiveHeroes() == 1) {
              healTarget( cost );
              script[7] = 11;
            } else
              script[7] = 14;
            // Clears the acted bit after a heal.
            heroFlags[actor] &= 0xfffffffe;
          } else if (actionType == SK_ATTACK) {
            for (int t2 = 0; t2 < 3; t2++)
              dg.drawImage( Hero.images[t + 10],
                            sx - 50 - t2 * 12, sy - 13 - 20, 20,
                            DirectGraphics.ROTATE_90 );
            g.drawImage( Hero.images[t * 2 + 1], sx - 19, sy - 13
                         - actor * 30, 20 );
            // rollResult adds 0 to 3 by clock time to the damage state 8 will show and apply.
            if (animFrame == 4) {
              rollResult = (int) (System.currentTimeMillis() % 4);
              script[7] = 8;
            }
          } else if (actionType == SK_BLAST) {
            dg.drawImage( Hero.images[t + 10], 10, sy - 13 - animFrame *
                          15, 20,
                          animFrame % 2 == 0 ? 0 :
                          DirectGraphics.FLIP_HORIZONTAL );
            g.drawImage( Hero.images[t * 2 + 1], sx - 19,
                         sy - 13 - actor * 20, 20 );
            if (animFrame == 4) {
              rollResult = (int) (System.currentTimeMillis() % 4);
              script[7] = 8;
            }
          } else if (actionType == SK_SPIN) {
            dg.drawImage( Hero.images[t + 10], 10, sy - 13 - animFrame *
                          15, 20,
                          0 );
            g.drawImage( Hero.images[t * 2 + 1], sx - 55,
                         sy - 23 - actor * 20, 20 );
            if (animFrame == 4) {
              rollResult = (int) (System.currentTimeMillis() % 4);
              script[7] = 8;
            }
          } else if (actionType == SK_WAVE) {
            g.drawImage( Hero.images[t * 2 + 1], x1 - 17, y1 - 13, 20 );
            for (int t2 = 0; t2 < 3; t2++)
              if (animFrame - t2 * 2 <= 1 && animFrame - t2 * 2 >= 0) {
                g.setClip( x1 - 30 - t2 * 20, y1 - 8 - t2 * 15, 18,
                           18 );
                g.drawImage( Hero.images[11], x1 - 30 - t2 * 20, y1 - 8
                             - t2 * 15, 20 );
              }
            if (animFrame == 5) {
              rollResult = (int) (System.currentTimeMillis() % 4);
              script[7] = 8;
            }
          } else if (actionType == SK_FLAME) {
            g.drawImage( Hero.images[t * 2 + 1], x1 - 17, y1 - 13, 20 );
            int[] zx = new int[] { 10, 30, 10, 18, 20, 18 },
                  zy = new int[] { top + offY + 28, top + offY + 20,
                                   top + offY + 12, top + offY + 8, top + offY + 6,
                                   top + offY + 4 };
            // Two frames of three flame images each, read from zx and zy at (animFrame - 2)*3 +
            // t2, cover indexes 0 to 5 before frame 3 moves to state 8.
            if (animFrame > 1)
              for (int t2 = 0; t2 < 3; t2++)
                g.drawImage( Hero.images[7], zx[(animFrame - 2) * 3 + t2],
                             zy[(animFrame - 2) * 3 + t2], 20 );
            if (animFrame == 3) {
              rollResult = (int) (System.currentTimeMillis() % 4);
              script[7] = 8;
            }
          } else if (actionType == SK_SUMMON) {
            int cost = 200;
            // With one living hero, SK_SUMMON heals 1400 once. With two, both heroes get 200 on
            // every frame until the ring animation ends at frame 7.
            if (countLiveHeroes() == 1) {
              cost *= 7;
              g.drawImage( Hero.images[t * 2], x1, y1, 20 );
              targetHero = actor;
              healTarget( cost );
              script[7] = 11;
            } else {
              g.drawImage( Hero.images[t * 2], sx, sy, 20 );
              targetHero = 0;
              healTarget( cost );
              targetHero = 1;
              healTarget( cost );
              if (animFrame < 7) {
                g.setColor( 0xffffff );
                g.drawArc( sx - 15 + (6 - animFrame) * 5,
                           sy + 20 - animFrame * 5, animFrame * 10,
                           animFrame * 10, 0, 360 );
              } else
                script[7] = 1;
            }
            heroFlags[actor] &= 0xfffffffe;
          } else
            unlockInput();
        } else if (type == 11 && targetHero == t) {
          // State 11 shows a growing ring and the rising amount for 4 frames, yellow for HP and
          // blue for MP, then returns to command choice.
          if (animFrame < 4) {
            g.setColor( 0xffffff );
            g.drawArc( x1 + (3 - animFrame) * 5, y1 + 20 - animFrame * 5,
                       animFrame * 10, animFrame * 10, 0, 360 );
            String num = "+" + (lastDamage & 0x7fff);
            if ((lastDamage & 0x8000) != 0)
              g.setColor( 0xffff00 );
            else
              g.setColor( 0xff );
            g.drawString( num, x1 - 6, y1 - 6 - animFrame * 3, 20 );
          } else
            script[7] = 1;
        } else if (type != 9
                   || (targetIdx != t
                       && targetIdx != 255)) {
        } else if (animFrame >= 3) {
          // At frame 3 of the enemy's attack the damage is applied, and a hero whose HP reaches 0
          // is marked down.
          int dmg = 0;
          // 255 hits every living hero, each with its own calcDamageTaken value plus the shared
          // rollResult.
          if (targetIdx == 255) {
            for (int t2 = 0; t2 < partySize; t2++) {
              if (heroSlots[t2] == -1)
                continue;
              dmg = calcDamageTaken( (short) script[11], actionType, t2 )
                    + rollResult;
              hp[t2] -= dmg;
              if (hp[t2] <= 0) {
                hp[t2] = 0;
                heroSlots[t2] = -1;
              }
            }
          } else {
            dmg = calcDamageTaken( (short) script[11], actionType, targetIdx )
                  + rollResult;
            // Battle id -64 (0xc0) without bit 64 takes exactly hero 0's HP, queues six scripts
            // tied to the battle, and returns to command choice with input locked.
            if (script[2] == -64 && (script[5] & 64) == 0)
              dmg = hp[0];
            hp[targetIdx] -= dmg;
            if (script[2] == -64 && (script[5] & 64) == 0) {
              byte[] companion = findScript( (byte) 6 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              companion = findScript( (byte) 9 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              companion = findScript( (byte) 8 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              companion = findScript( (byte) 7 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              companion = findScript( (byte) 4 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              companion = findScript( (byte) 3 );
              companion[1] = (byte) 0xc0;
              addScript( companion );
              script[7] = 1;
              lockInput();
              return false;
            }
            if (hp[targetIdx] <= 0) {
              hp[targetIdx] = 0;
              heroSlots[targetIdx] = -1;
            }
          }
          // When no hero is left, menuSel 1 picks the defeat message in finishScript.
          int t2;
          for (t2 = 0; t2 < partySize && heroSlots[t2] == -1; t2++)
            ;
          if (t2 == partySize) {
            script[5] |= 1;
            menuSel = 1;
            return finishScript( script );
          }
          // If the actor fell, the turn passes to the next living hero.
          if (targetIdx == 255) {
            for (int j = 0; j < partySize; j++)
              if (actor == j && heroSlots[j] == -1)
                nextHero();
          } else if (heroSlots[targetIdx] == -1
                     && actor == targetIdx)
            nextHero();
          // A new round: every hero may act again.
          script[7] = 1;
          for (int i = 0; i < 2; i++)
            heroFlags[i] = 0;
        } else {
          // Before frame 3, the targeted heroes show the damage they are about to take.
          int dmg = calcDamageTaken( (short) script[11], actionType, t )
                    + rollResult;
          if (script[2] == -64 && (script[5] & 64) == 0)
            dmg = hp[0];
          g.setColor( 0xffffff );
          g.drawString( "-" + dmg, x1 - 6, y1 - 6 - animFrame * 3, 20 );
        }
      }
      // State 8 shows the damage for frames 0 to 4 and applies it at frame 5; a critical hit
      // multiplies it by 170/100, for example 516 becomes 877.
      if (type == 8) {
        if (animFrame < 5) {
          int dmg = calcDamage( (short) script[11], actionType ) + rollResult;
          if (critHit)
            dmg = dmg * 170 / 100;
          g.setColor( 0xffffff );
          g.drawString( "-" + dmg, left + offX + 16,
                        top + offY - animFrame * 2, 20 );
        }
        if (animFrame == 5) {
          int dmg = calcDamage( (short) script[11], actionType ) + rollResult;
          if (critHit)
            dmg = dmg * 170 / 100;
          enemyHp -= dmg;
          if (enemyHp <= 0) {
            // rewardExp collects the experience later shared out through gainExp.
            rewardExp += monsterExpReward( (short) script[11] );
            enemyHp = 0;
          }
          // A win sets menuSel 0 and ends the battle through finishScript.
          if (enemyHp == 0) {
            menuSel = 0;
            script[5] |= 1;
            return finishScript( script );
          }
          // Otherwise the next hero who has not acted takes a turn, or the enemy does once all
          // have acted.
          advanceBattleTurn( script );
        }
      }
      // Enemy attack: the attack pose shows for 4 frames, then the battle moves to state 9 with a
      // target.
      if (type == 5) {
        int px = 60 - sideImages[1].getWidth() + 10;
        g.drawImage( sideImages[1], px + offX, 7 + offY, 20 );
        if (animFrame >= 4) {
          rollResult = (int) (System.currentTimeMillis() % 4);
          script[7] = 9;
          // The clock decides the target: mostly a single hero, starting at a random index and
          // moving on past downed heroes, and sometimes 255 for all of them.
          if (System.currentTimeMillis() / 10 % 9 != 0) {
            targetIdx = (int) (System.currentTimeMillis() % partySize);
            while (heroSlots[targetIdx] == -1) {
              targetIdx++;
              if (targetIdx == partySize)
                targetIdx = 0;
            }
          } else
            targetIdx = 255;
          // Battle -64 without bit 64 always targets hero 0.
          if (script[2] == -64 && (script[5] & 64) == 0)
            targetIdx = 0;
        }
      }
      // State 15 is set by selectOption. Frame 1 removes hero 1, a red ring and line follow, white
      // overlays then build up, and at frame 15 the game returns to the menu.
      if (type == 15) {
        if (animFrame == 1)
          heroSlots[1] = -1;
        else if (animFrame < 4) {
          g.setColor( 0xff0000 );
          g.drawArc( sx + 20 + animFrame * 5, sy - 20 + animFrame * 5,
                     (4 - animFrame) * 10, (4 - animFrame) * 10, 0, 360 );
        } else if (animFrame < 7) {
          int tt = animFrame - 4;
          g.setColor( 0xff0000 );
          g.drawLine( sx + 20 + 20 - tt * 15, sy - 20 + 20 - tt * 5,
                      sx + 20 + 20 - 60 - tt * 15,
                      sy - 20 + 20 - 20 - tt * 5 );
        } else if (animFrame >= 15) {
          Hero.instance.returnToMenu();
          script[5] |= 1;
          return true;
        } else {
          // x and y coordinates share one array: x at 0..3, y at 4..7
          int[] x = new int[] { 0, getWidth() - 1, getWidth() - 1, 0, 0, 0,
                                getHeight() - 1, getHeight() - 1 };
          // One array holds x at 0 to 3 and y at 4 to 7. Each frame adds 0x22 to the alpha byte of
          // a white fill, for example 0x22ffffff at frame 7.
          dg.fillPolygon( x, 0, x, 4, 4,
                          0x22000000 * (animFrame - 6) + 0xffffff );
        }
      }
      // Restarts the frame count whenever this frame moved the battle to a new state.
      if (type != script[7])
        animFrame = 0;
    }
    // Status screen for hero tabIdx: the tab outline, the party portraits, the stats, money and
    // equipped items.
    if (script[4] == 11) {
      g.setColor( 133, 110, 97 );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      int x1 = 2, y1 = 15;
      g.setColor( 0xb39c73 );
      g.drawRect( 0, 13, 127, 100 );
      g.setColor( 133, 110, 97 );
      g.fillRect( tabIdx * 14, 0, 14, 14 );
      g.setColor( 0xb39c73 );
      g.drawLine( tabIdx * 14, 13, tabIdx * 14, 0 );
      g.drawLine( tabIdx * 14, 0, tabIdx * 14 + 14, 0 );
      g.drawLine( tabIdx * 14 + 14, 0, tabIdx * 14 + 14, 13 );
      g.setClip( 1, 1, 12, 12 );
      g.drawImage( heroImage, 1, 1, 20 );
      if (partySize > 1) {
        g.setClip( 15, 1, 12, 12 );
        g.drawImage( companionImage, 14, -162, 20 );
      }
      g.setClip( 0, 0, getWidth(), getHeight() );
      dg.fillTriangle( 30, 7, 35, 2, 35, 12, -1 );
      dg.fillTriangle( 43, 7, 38, 2, 38, 12, -1 );
      g.setColor( 0xffffff );
      g.setFont( MenuScreen.font );
      // The level shown adds MenuScreen.level to the stored level.
      g.drawString( "级别:" + (level[tabIdx] + MenuScreen.level) + "  "
                    + "经验值:" + exp[tabIdx], x1, y1, 20 );
      y1 += 13;
      g.drawString( "生命值:" + hp[tabIdx] + "/" + maxHp[tabIdx], x1, y1, 20 );
      y1 += 13;
      g.drawString( "气力值:" + mp[tabIdx] + "/" + maxMp[tabIdx], x1, y1, 20 );
      y1 += 13;
      // Same base attack as calcDamage; for example level 10 with bonus 8 gives (30 + 100 + 250) x
      // 108 / 100 = 410. Defence is 20 x level, raised by defenseBonus percent.
      int attack = (level[tabIdx] * level[tabIdx] * 3 / 10 + 10 * level[tabIdx] + 250)
            * (100 + attackBonus[tabIdx]) / 100;
      if (tabIdx == 1)
        attack = attack * (50 + level[tabIdx]) / 100;
      g.drawString( "攻击力:" + attack + "  防御力:"
                    + (20 * level[tabIdx] * (100 + defenseBonus[tabIdx]) / 100), x1, y1, 20 );
      y1 += 13;
      g.drawString( "金钱:" + money, x1, y1, 20 );
      y1 += 13;
      // Equipment names drop any heading before the "/n" marker.
      String name = texts[itemIds[equipment[tabIdx][1]]];
      int idx = texts[itemIds[equipment[tabIdx][1]]].indexOf( "/n" );
      if (-1 != idx)
        name = texts[itemIds[equipment[tabIdx][1]]].substring( idx + 2 );
      g.drawString( "武器:" + name, x1, y1, 20 );
      y1 += 13;
      idx = texts[itemIds[equipment[tabIdx][0]]].indexOf( "/n" );
      if (-1 == idx)
        name = texts[itemIds[equipment[tabIdx][0]]];
      else
        name = texts[itemIds[equipment[tabIdx][0]]].substring( idx + 2 );
      g.drawString( "衣服:" + name, x1, y1, 20 );
      y1 += 13;
      g.drawString( "查看物品", x1, getHeight() - 13, 20 );
      g.drawString( "返回", getWidth() - 26, getHeight() - 13, 20 );
    }
    // A script with bit 32 that ended this frame is recorded as seen and loses its sprite entry.
    if (ended && (script[5] & 32) != 0) {
      markSeen( script );
      updateEffect( script, false );
    }
    return ended;
  }

  /**
   * Completes or advances a script by type; returns true when it is finished and the caller may
   * take it off the queue.
   */
  public final boolean finishScript( byte[] script ) {
    if (script[4] == 2) {
      if ((script[5] & 1) != 0) {
        // Byte 0 links another script id that is marked seen, and its entry removed, when this
        // text box closes.
        if (script[0] != (byte) 0xff) {
          byte[] s = findScript( script[0] );
          if (null != s) {
            markSeen( s );
            updateEffect( s, false );
          } else {
            byte[] dummyScript = new byte[27];
            dummyScript[2] = script[0];
            markSeen( dummyScript );
          }
        }
        if ((script[5] & 2) != 0
            && (script[5] & 32) != 0)
          updateEffect( script, false );
        if ((script[5] & 32) != 0)
          markSeen( script );
        script[5] &= (0xff ^ 16);
        // Closing text box 0xc6 returns to the menu.
        if ((script[2] & 0xff) == 0xc6)
          Hero.instance.returnToMenu();
        // Text boxes 1 and 6 opened by another script send choice 0 or 1 to that script through
        // selectOption.
        if (script[1] != -1 && script[2] == 1)
          selectOption( (short) 0, findScript( script[1] ) );
        if (script[1] != -1 && script[2] == 6)
          selectOption( (short) 1, findScript( script[1] ) );
        return true;
      }
      // Not done yet: show the next page.
      script[12]++;
      return false;
    }
    // A chosen menu row's payload sits at byte 13 + 2*menuSel; for example row 2 reads byte 17. An
    // empty or cancelled menu yields 255.
    if (script[4] == 8) {
      if ((script[5] & 1) != 0) {
        short choice;
        if (menuSel == 255)
          choice = 255;
        else
          choice = (short) (script[11+menuSel*2+2]);
        if (script[11] == 0)
          choice = 255;
        if (script[1] != -1) {
          byte[] parent = findScript( script[1] );
          // If the parent accepts, the link is cut and the menu closes. Otherwise it stays open
          // with bit 1 cleared, and a shop's sell list is rebuilt to show new counts.
          if (selectOption( choice, parent )) {
            script[1] = (byte) 0xff;
            return true;
          }
          script[5] &= (0xff ^ 1);
          if (parent != null && parent[4] == 15 && tradeMode == 1)
            fillSellMenu( script, parent );
          return false;
        }
        return true;
      }
      return false;
    }
    // Battle completion: bit 1 means the fight is over, with menuSel 0 for a win, 1 for a defeat
    // and 2 for fleeing.
    if (script[4] == 3) {
      if ((script[5] & 1) != 0) {
        // second phase of a two-stage fight
        if ((script[5] & 64) != 0 && 0 == menuSel) {
          // Clearing bits 1 and 64 together keeps the battle running and stops a third phase. The
          // enemy returns with double HP and the next sprite id, and both heroes may act again.
          script[5] &= (0xff ^ 65);
          script[7] = 1;
          enemyHp = monsterHp( (short) script[11] ) * 2;
          heroFlags[0] &= 0xfffffffe;
          heroFlags[1] &= 0xfffffffe;
          int spriteId = spriteIds[script[11]] + 1;
          Image bg = Hero.loadImage( 10 + spriteId / 2 );
          int iw = bg.getWidth(), ih = bg.getHeight();
          sideImages[0] = DirectUtils.createImage( spriteW[spriteId / 2],
                                                   spriteH[spriteId / 2], 0 );
          sideImages[1] = DirectUtils.createImage(
                  iw - spriteW[spriteId / 2],
                  spriteH[spriteId / 2], 0 );
          if ((spriteId & 1) > 0) {
            Graphics g1 = sideImages[0].getGraphics();
            g1.setClip( 0, 0, 100, ih - spriteH[spriteId / 2] );
            g1.drawImage( bg, 0, 0, 20 );
            g1.setClip( 0, ih - spriteH[spriteId / 2], 100,
                        spriteH[spriteId / 2] );
            g1.drawImage( bg, 0, spriteH[spriteId / 2] - ih, 20 );
            Graphics g2 = sideImages[1].getGraphics();
            g2.setClip( 0, 0, 100, ih - spriteH[spriteId / 2] );
            g2.drawImage( bg, -spriteW[spriteId / 2], 0, 20 );
            g2.setClip( 0, ih - spriteH[spriteId / 2], 100,
                        spriteH[spriteId / 2] );
            g2.drawImage( bg, -spriteW[spriteId / 2], spriteH[spriteId / 2] - ih,
                          20 );
          }
          // For battle -64 the second phase also queues scripts 1 and 2 and brings both heroes
          // back into the fight.
          if (script[2] == -64) {
            byte[] companion = findScript( (byte) 1 );
            companion[1] = (byte) 0xc0;
            addScript( companion );
            companion = findScript( (byte) 2 );
            companion[1] = (byte) 0xc0;
            addScript( companion );
            heroSlots[0] = 0;
            heroSlots[1] = 1;
          }
          bg = null;
          System.gc();
          return false;
        }
        script[5] &= (0xff ^ 16);
        sideImages[0] = null;
        sideImages[1] = null;
        System.gc();
        String str = "";
        // Win: pays money, adds the item pairs from byte 14 onward, and shares rewardExp; the
        // actor gets all of it and the other hero 4/5. For example 100 gives 100 and 80, and a
        // hero who is down gets 4/5 of their share again.
        if (0 == menuSel) {
          str = "战斗胜利。得到 ";
          // Wins over battles 113 to 116 advance the story stage.
          if (script[2] > 112 && script[2] < 117)
            storyStage++;
          if (script[12] != 0) {
            str = str + (script[12] & 0xff) * 10 + " 两银子";
            money += (script[12] & 0xff) * 10;
          }
          for (int t = 0; t < script[13]; t++) {
            int idx = texts[itemIds[script[13+t*2+1]]].indexOf( "/n" );
            String name;
            if (idx == -1)
              name = texts[itemIds[script[13+t*2+1]]];
            else
              name = texts[itemIds[script[13+t*2+1]]].substring( idx + 2 );
            str += "，" + script[13+t*2+2] + " 个" + name;
            inventory[script[13+t*2+1]] += script[13+t*2+2];
          }
          str += "，";
          int[] gains = new int[2];
          gains[actor] = rewardExp;
          gains[1 - actor] = rewardExp * 4 / 5;
          if (heroSlots[0] == -1)
            gains[0] = gains[0] * 4 / 5;
          if (heroSlots[1] == -1)
            gains[1] = gains[1] * 4 / 5;
          String expText = gainExp( gains[0], 0 );
          if (partySize > 1)
            expText = expText + "，" + gainExp( gains[1], 1 );
          str += expText;
          // Disables the zone that started the fight until resetZoneFlags.
          currentZone[1] |= 1;
          if ((script[5] & 32) != 0)
            markSeen( script );
          if ((script[5] & 2) != 0)
            updateEffect( script, false );
        }
        if (1 == menuSel)
          str = "看来我还需要好好练功。";
        if (2 == menuSel)
          str = "师父教导我：三十六计走为上。";
        // Restores the battle's bytes as loaded and its two-phase bit, so the fight can start
        // again from the same values.
        for (int t = 11; t < 27; t++)
          script[t] = savedScript[t];
        if ((savedScript[5] & 64) != 0)
          script[5] |= 64;
        savedScript = null;
        System.arraycopy( savedSlots, 0, heroSlots, 0, 2 );
        // Winning battle 71 restores a two-hero party, advances the story and queues scripts 0x7c
        // down to 0x77.
        if (script[2] == 71 && 0 == menuSel) {
          partySize = 2;
          storyStage++;
          byte k;
          for (k = 0x7c; k > 0x76; k--)
            addScript( findScript( k ) );
        }
        // Winning battle 0x92 queues 0x22 and then 0x99 down to 0x96.
        if ((script[2] & 0xff) == 0x92
            && 0 == menuSel) {
          addScript( findScript( (byte) 0x22 ) );
          short t;
          for (t = 0x99; t > 0x95; t--)
            addScript( findScript( (byte) t ) );
        }
        // The result text goes into texts[7] and is shown in a new text box with heroImage frame 0
        // as the portrait.
        byte[] dialogue = new byte[27];
        initScriptHeader( dialogue, (byte) -5, (byte) 0, (byte) 2 );
        dialogue[13] = -5;
        dialogue[14] = 0;
        texts[7] = str;
        dialogue[15] = 1;
        dialogue[16] = 7;
        addScript( dialogue );
        if (runScript( dialogue ))
          removeScript( dialogue );
        // Drops the battle frames so their memory can be reclaimed.
        Hero.images[0] = null;
        Hero.images[1] = null;
        Hero.images[2] = null;
        Hero.images[3] = null;
        Hero.images[11] = null;
        Hero.images[10] = null;
        Hero.images[8] = null;
        System.gc();
        return true;
      }
      // First call after runScript: enter command choice with every hero able to act.
      if (script[7] == 0) {
        script[7] = 1;
        for (int t = 0; t < 2; t++)
          heroFlags[t] = 0;
        return false;
      }
      return false;
    }
    return false;
  }

  /**
   * Applies a menu choice to its parent. Returns true when the parent accepted it and the menu
   * can close.
   */
  public final boolean selectOption( short choice, byte[] parent ) {
    // In a battle, the state shows what the menu was for: 7 is a skill, 12 an item, 0 ends the
    // battle, and 1 takes a yes or no from text boxes 1 and 6.
    if (parent[4] == 3) {
      // A chosen skill costs its MP at once, and state 6 then plays it.
      if (parent[7] == 7) {
        if (choice == 255)
          parent[7] = 1;
        else {
          actionType = choice;
          if (actionType != 99)
            mp[actor] -= skillCost( actionType );
          parent[7] = 6;
          lockInput();
        }
      } else if (parent[7] == 12) {
        // Cancelling a menu returns the battle to command choice.
        if (choice == 255)
          parent[7] = 1;
        else if (choice == 7 && parent[2] == 3) {
          // Item 7 used in battle 3 ends it as a win and grants the monster's experience.
          inventory[choice]--;
          rewardExp += monsterExpReward( (short) parent[11] );
          menuSel = 0;
          parent[5] |= 1;
          finishScript( parent );
        } else {
          // useItem returns -1 for equipment or a stat item and -2 for an item the hero cannot
          // use; neither shows a heal, so the battle returns to command choice.
          lastDamage = useItem( choice, actor );
          if (lastDamage != -1 && lastDamage != -2) {
            lockInput();
            targetHero = actor;
            parent[7] = 11;
          } else
            parent[7] = 1;
        }
      } else if (parent[7] == 0)
        return finishScript( parent );
      else if (parent[7] == 1) {
        // Choice 0 hands the turn to the enemy, and choice 1 plays the state-15 sequence.
        if (choice == 0) {
          parent[7] = 5;
          lockInput();
        } else if (choice == 1) {
          parent[7] = 15;
          lockInput();
        }
      }
      return true;
    } else if (parent[4] == 11) {
      if (choice == 255)
        return true;
      else {
        if (useItem( choice, tabIdx ) == -2)
          texts[7] = "此物品无法使用！";
        else {
          String name = texts[itemIds[choice]];
          int idx = texts[itemIds[choice]].indexOf( "/n" );
          if (-1 != idx)
            name = texts[itemIds[choice]].substring( idx + 2 );
          texts[7] = "使用了一个" + name;
          if (choice > 9)
            texts[7] = "装备" + name;
        }
        // Sends a confirm key to the status screen so it opens a fresh inventory menu with the new
        // counts before the result box is shown.
        handleScriptKey( parent, KEY_NUM5 );
        // Parent id -3 is the inventory menu, so the result box draws over it.
        byte[] dialogue = new byte[27];
        initScriptHeader( dialogue, (byte) -5, (byte) 0, (byte) 2 );
        dialogue[1] = -3;
        dialogue[13] = -1;
        dialogue[14] = -1;
        dialogue[15] = 1;
        dialogue[16] = 7;
        addScript( dialogue );
        if (runScript( dialogue ))
          removeScript( dialogue );
        return true;
      }
    } else if (parent[4] == 15) {
      // Shop: buying needs the full price, and selling pays half, for example 60 for an item
      // priced 120. A price of 0 cannot be traded. Returning false keeps the menu open.
      if (choice != 255) {
        if (tradeMode == 0) {
          if (itemPrices[choice] > money)
            texts[7] = "你的银两不够！";
          else {
            int idx = texts[itemIds[choice]].indexOf( "/n" );
            String name;
            if (-1 == idx)
              name = texts[itemIds[choice]];
            else
              name = texts[itemIds[choice]].substring( idx + 2 );
            texts[7] = "购买了一个" + name;
            inventory[choice]++;
            money -= itemPrices[choice];
          }
        } else if (itemPrices[choice] == 0)
          texts[7] = "此物品不能买卖！";
        else {
          int idx = texts[itemIds[choice]].indexOf( "/n" );
          String name;
          if (-1 == idx)
            name = texts[itemIds[choice]];
          else
            name = texts[itemIds[choice]].substring( idx + 2 );
          texts[7] = "卖出了一个" + name;
          inventory[choice]--;
          money += itemPrices[choice] / 2;
        }
        byte[] dialogue = new byte[27];
        initScriptHeader( dialogue, (byte) -5, (byte) 0, (byte) 2 );
        dialogue[1] = -3;
        dialogue[13] = -1;
        dialogue[14] = -1;
        dialogue[15] = 1;
        dialogue[16] = 7;
        addScript( dialogue );
        if (runScript( dialogue ))
          removeScript( dialogue );
        return false;
      }
      // Cancelling closes the shop.
      parent[5] |= 1;
      if ((parent[5] & 32) != 0)
        markSeen( parent );
      return true;
    } else {
      // Any other parent is marked done and completed.
      parent[5] |= 1;
      finishScript( parent );
      return false;
    }
  }

  /**
   * Adds or removes the sprite entry for a script that has a map position (bit 2). Scripts whose
   * map byte has the high nibble 0xF have none.
   */
  public final void updateEffect( byte[] script, boolean add ) {
    if ((script[5] & 2) == 0)
      return;
    if ((script[3] & 240) == 240)
      return;
    int kind = 0, lift = 0;
    // The top two bits of byte 6 pick the kind: 01 is companionImage at 32 pixels tall, raised 16
    // pixels, 10 is kind -8 drawn flipped, and 00 is a map tile.
    if ((script[6] & 192) == 64) {
      kind = -4;
      lift = 16;
    } else if ((script[6] & 192) == 128) {
      kind = -8;
      lift = 0;
    } else if ((script[6] & 192) == 0) {
      kind = 127;
      lift = 0;
    }
    // The low six bits are the image index. For example 0x45 gives kind -4 with index 5.
    byte index = (byte) (script[6] & (0xff ^ 192));
    // Removal marks every entry matching kind, index, position and map byte as -1, so slots are
    // not reused until the next map load.
    if (!add) {
      for (int t = 0; t < effectCount; t++)
        if (effectEntries[t*entryStride] != -1
                && effectEntries[t*entryStride] == kind
                && effectEntries[t*entryStride + 1] == index
                && effectEntries[t*entryStride + 2] == script[10] * 16
                && effectEntries[t*entryStride + 3] == script[9] * 16 - lift
                && effectEntries[t*entryStride + 5] == script[3])
          effectEntries[t*entryStride] = -1;
      return;
    }
    // Position comes from tile column byte 10 and row byte 9, and the depth line is the bottom of
    // that tile; for example row 3, column 4 gives x 64, y 32 for kind -4, and depth 64.
    effectEntries[effectCount*entryStride]  = (short) kind;
    effectEntries[effectCount*entryStride + 1]  = (short) index;
    effectEntries[effectCount*entryStride + 2] = (short) (script[10] * 16);
    effectEntries[effectCount*entryStride + 3] = (short) (script[9] * 16 - lift);
    effectEntries[effectCount*entryStride + 4] = (short) (script[9] * 16 + 16);
    effectEntries[effectCount*entryStride + 5] = (short) script[3];
    effectCount++;
  }

  /**
   * Fills the shared header; bytes 0 and 1 start at -1, meaning no linked script and no parent.
   */
  public static final void initScriptHeader( byte[] header, byte id, byte map,
                                             byte type ) {
    header[2] = id;
    header[3] = map;
    header[4] = type;
    header[5] = 0;
    header[1] = -1;
    header[0] = -1;
  }

  /**
   * Reuses the first null or seen slot before appending.
   */
  public final void addScript( byte[] script ) {
    for (short t = 0; t < activeCount; t++)
      if (activeScripts[t] == null || (activeScripts[t][5] & 8) != 0) {
        activeScripts[t] = script;
        return;
      }
    activeScripts[activeCount++] = script;
  }

  /**
   * Matches by reference, so only this array is removed and not another script with the same id.
   */
  public final void removeScript( byte[] script ) {
    for (short t = 0; t < activeCount; t++)
      if (activeScripts[t] == script) {
        activeScripts[t] = null;
        break;
      }
  }

  /**
   * Re-enables every zone that a won battle had disabled.
   */
  public final void resetZoneFlags() {
    for (short t = 0; t < zoneCount; t++)
      zoneScripts[t][1] &= (0xff ^ 1);
  }

  /**
   * Loads everything for map m from the map data file: zones, the map's bounds, the matching entry
   * point, trigger lists, item and monster tables and scripts, then the tile window from the tile
   * file. mapId and areaId must be set first because they filter what is kept.
   */
  public final void loadMap( short m ) {
    try {
      mapTiles = null;
      System.gc();
      // The first three bytes are skipped; the zone count follows as a two-byte big-endian value.
      DataInputStream is = new DataInputStream( getClass().getResourceAsStream( "/a4.oe" ) );
      is.read();
      is.read();
      is.read();
      // trigger zones: map, left, top, width, height, script ids
      int zoneTotal = is.read() * 256 + is.read();
      zoneCount = 0;
      for (int t = 0; t < zoneTotal; t++) {
        byte zoneMap = (byte) is.read(), x = (byte) is.read(),
             y = (byte) is.read(), w = (byte) is.read(), h = (byte) is.read(),
             idCount = (byte) is.read();
        // Width and height are stored as inclusive right and bottom edges; for example x 3 with w
        // 2 covers columns 3 to 5.
        byte[] zone = new byte[idCount + 7];
        zone[0] = zoneMap;
        zone[1] = 0;
        zone[2] = x;
        zone[3] = y;
        zone[4] = (byte) (w + x);
        zone[5] = (byte) (h + y);
        zone[6] = idCount;
        for (int s = 0; s < zone[6]; s++)
          zone[6+s+1] = (byte) is.read();
        // Keeps zones for this map or for any map (high nibble 0xF).
        if (zone[0] == mapId || (zone[0] & 240) == 240)
          zoneScripts[zoneCount++] = zone;
      }
      // Each map has a five-byte record; the one for m is read and the rest are skipped.
      int mapCount = is.read();
      is.skipBytes( m * 5 );
      worldType = is.read();
      mapMinX = is.read() * 16;
      mapMinY = is.read() * 16;
      mapMaxX = is.read() * 16;
      mapMaxY = is.read() * 16;
      is.skipBytes( (mapCount - 1 - m) * 5 );
      int entryCount = is.read();
      int entry;
      // Stops at the entry that matches areaId and mapId; the position and view fields hold the
      // last entry read.
      for (entry = 0; entry < entryCount; entry++) {
        int entryArea = is.read(), entryMap = is.read();
        startX = is.read() * 16;
        startY = is.read() * 16;
        viewX = (short) (is.read() * 16);
        viewY = (short) (is.read() * 16);
        heroDir = (short) is.read();
        if (entryArea == areaId && entryMap == mapId)
          break;
      }
      is.skipBytes( (entryCount - 1 - entry) * 7 );
      int triggerCount = is.read();
      triggers = new byte[triggerCount][];
      for (int t = 0; t < triggerCount; t++) {
        int listLength = is.read();
        triggers[t] = new byte[listLength];
        is.readFully( triggers[t], 0, listLength );
      }
      // Each item kind has a two-byte text id and a price of hi*1024 + lo*4; for example bytes 1
      // and 10 give 1064.
      int itemKinds = is.read();
      itemIds = new short[itemKinds];
      itemPrices = new int[itemKinds];
      for (int t = 0; t < itemKinds; t++) {
        itemIds[t] = (short) (is.read() * 256 + is.read());
        itemPrices[t] = is.read() * 1024 + is.read() * 4;
      }
      // Each monster has a two-byte name id, a level and a sprite id.
      int monsterCount = is.read();
      spriteIds = new short[monsterCount];
      monsterLevels = new short[monsterCount];
      nameIds = new short[monsterCount];
      for (int t = 0; t < monsterCount; t++) {
        nameIds[t] = (short) (is.read() * 256 + is.read());
        monsterLevels[t] = (short) is.read();
        spriteIds[t] = (short) is.read();
      }
      effectCount = 0;
      // If the script data ends early, the scripts read so far are still used.
      try {
        int scriptTotal = is.read() * 256 + is.read();
        scriptCount = 0;
        for (int t = 0; t < scriptTotal; t++) {
          // Common bytes: 2 id, 3 map, 4 type, 5 flags, then column, row and image in bytes 6, 9
          // and 10 when bit 2 is set. Which later bytes follow depends on the type.
          byte[] script = new byte[27];
          script[2] = (byte) is.read();
          script[3] = (byte) is.read();
          script[4] = (byte) is.read();
          script[5] = (byte) is.read();
          if ((script[5] & 2) != 0) {
            script[6] = (byte) is.read();
            script[9] = (byte) is.read();
            script[10] = (byte) is.read();
          }
          // Loaded scripts start with no linked script and no parent.
          script[0] = (byte) 0xff;
          script[1] = (byte) 0xff;
          // Battles: byte 11 monster, 12 money, 13 item pair count, then the pairs from byte 14.
          if (script[4] == 3) {
            script[11] = (byte) is.read();
            script[12] = (byte) is.read();
            script[13] = (byte) is.read();
            for (int t3 = 0; t3 < script[13]; t3++) {
              script[13+t3*2 + 1] = (byte) is.read();
              script[13+t3*2 + 2] = (byte) is.read();
            }
          }
          if (script[4] == 16)
            script[11] = (byte) is.read();
          // Text boxes: byte 15 is the count of text ids that follow from byte 16, then the
          // portrait kind and frame.
          if (script[4] == 2) {
            script[15] = (byte) is.read();
            for (int t3 = 0; t3 < (script[15] & 255); t3++)
              script[15 + t3 + 1] = (byte) is.read();
            script[13] = (byte) is.read();
            script[14] = (byte) is.read();
          }
          if (script[4] == 4) {
            script[11] = (byte) is.read();
            script[12] = (byte) is.read();
            script[13] = (byte) is.read();
          }
          if (script[4] == 5) {
            script[11] = (byte) is.read();
            for (int t3 = 0; t3 < script[11]; t3++) {
              script[11+t3*2 + 1] = (byte) is.read();
              script[11+t3*2 + 2] = (byte) is.read();
            }
          }
          if (script[4] == 14) {
            script[11] = (byte) is.read();
            script[12] = (byte) is.read();
            script[13] = (byte) is.read();
          }
          int t2;
          if (script[4] == 15) {
            script[11] = (byte) is.read();
            for (t2 = 0; t2 < script[11]; t2++)
              script[11 + t2 + 1] = (byte) is.read();
          }
          if (script[4] == 17)
            script[11] = (byte) is.read();
          if (script[4] == 19) {
            script[11] = (byte) is.read();
            for (t2 = 0; t2 < (script[11] & 7); t2++)
              script[12 + t2] = (byte) is.read();
          }
          // Keeps scripts for this map or for any map.
          if (script[3] == mapId || (script[3] & 240) == 240) {
            mapScripts[scriptCount] = script;
            scriptCount++;
          }
        }
        is.close();
      } catch (Exception e) {
      }
      // Restores the seen bit on scripts whose ids the game has recorded.
      for (int t = 0; t < scriptCount; t++)
        for (int t2 = 0; t2 < flagCount; t2++)
          if (flags[t2] == mapScripts[t][2]) {
            mapScripts[t][5] |= 8;
            break;
          }
      System.gc();
      is = new DataInputStream( getClass().getResourceAsStream( "/a4.om" ) );
      // Tile file: a 4-byte header whose byte 3 counts the walkable codes, then the threshold,
      // then one block per world type, each a header giving width and height followed by that many
      // tile bytes.
      byte[] header = new byte[4];
      is.readFully( header );
      walkableTypes = new byte[header[3]];
      is.readFully( walkableTypes );
      tileThreshold = (byte) is.read();
      for (int t = 0; t < worldType; t++) {
        is.readFully( header );
        is.skipBytes( header[2]*header[3] );
      }
      // The block for worldType: byte 0 of its header is tileOffset and byte 2 the row width.
      is.readFully( header );
      tileOffset = header[0];
      short rowWidth = (short) header[2];
      // Bounds are tile-aligned pixels; for example mapMinX 0 and mapMaxX 240 give 16 columns.
      mapCols = (short) ((mapMaxX - mapMinX) / 16 + 1);
      mapRows = (short) ((mapMaxY - mapMinY) / 16 + 1);
      mapTiles = new byte[mapCols*mapRows];
      // Copies only the window inside the bounds, skipping the rest of each row.
      is.skipBytes( rowWidth * (mapMinY / 16) + mapMinX / 16 );
      for (int t = 0; t < mapRows; t++) {
        is.readFully( mapTiles, t*mapCols, mapCols );
        is.skipBytes( rowWidth - mapCols );
      }
      // Codes at or above the threshold are moved to start at tileOffset.
      for (int t = 0; t < mapTiles.length; t++) {
        if ((mapTiles[t] & 0x7f) >= tileThreshold)
          mapTiles[t] = (byte) (mapTiles[t] - tileThreshold + tileOffset);
      }
      is.close();
      System.gc();
    } catch (Exception e) {
    }
    // Map 0 uses a 16x16 hero that fills its hit box and moves 16 pixels a step; tile 94 is set to
    // 0x15, which isWalkable accepts on map 0.
    if (m == 0) {
      heroW = 16;
      heroH = 16;
      hitOffX = 0;
      hitOffY = 0;
      hitW = 16;
      hitH = 16;
      mapTiles[94] = (byte) 0x15;
      stepSize = 16;
    } else {
      // Other maps use a 16x32 hero with a 12x12 box at its feet and 8-pixel steps.
      heroW = 16;
      heroH = 32;
      hitOffX = 2;
      hitOffY = 18;
      hitW = 12;
      hitH = 12;
      stepSize = 8;
    }
  }

  /**
   * Reads the text file in groups: a two-byte first id, a count, then for each text a character
   * count followed by that many little-endian UTF-16 characters.
   */
  public final void loadStrings() {
    byte[] utf16 = new byte[514], utf8 = new byte[1000];
    try {
      DataInputStream is = new DataInputStream( getClass().getResourceAsStream( "/a4d.od" ) );
      is.read();
      is.read();
      is.read();
      int total = is.read() * 256 + is.read();
      int t;
      for (t = 0; t < total;) {
        int first = is.read() * 256 + is.read();
        int count = is.read();
        for (int t2 = 0; t2 < count; t2++) {
          int i = 0;
          int chars = is.read();
          is.readFully( utf16, 0, chars * 2 );
          // 16-bit little-endian characters re-encoded as UTF-8
          for (short s = 0; s < chars; s++) {
            // Chars below 0x80 are copied as one byte, those below 0x800 become two-byte UTF-8 and
            // others three-byte UTF-8. utf16 limits a string to 257 chars, which also fits utf8.
            if (utf16[s*2 + 1] == 0 && utf16[s*2] >= 0)
              utf8[i++] = utf16[s*2];
            else if ((utf16[s*2 + 1] & 0xf8) == 0) {
              utf8[i++] = (byte) (0xc0 | (utf16[s*2 + 1] << 2) & 0x1c | (utf16[s*2] >> 6) & 3);
              utf8[i++] = (byte) (0x80 | utf16[s*2] & 63);
            } else {
              utf8[i++] = (byte) (0xe0 | (utf16[s*2 + 1] >> 4) & 0xf);
              utf8[i++] = (byte) (0x80 | (utf16[s*2 + 1] << 2) & 0x3c
                                | (utf16[s*2] >> 6) & 3);
              utf8[i++] = (byte) (0x80 | utf16[s*2] & 63);
            }
          }
          // The zero after the text is not passed to the String constructor, which takes only i
          // bytes.
          utf8[i] = 0;
          texts[first+t2] = new String( utf8, 0, i, "UTF-8" );
        }
        t += count;
      }
      is.close();
    } catch (Exception e) {
    }
    // The first four texts set the title, help and other fixed strings for Hero and MenuScreen.
    Hero.gameTitle = texts[0];
    Hero.helpText = texts[1];
    Hero.companyText = texts[2];
    MenuScreen.title = texts[3];
  }

  /**
   * Cuts the tile sheet into 16x16 images in row order; partial cells at the edges round up.
   */
  public static final void splitTileSheet() {
    tileSheet = Hero.loadImage( 6 );
    // For example a 100x40 sheet gives 7 by 3 tiles, and tile 9 is column 2, row 1, drawn at (-32,
    // -16).
    int wide = (tileSheet.getWidth() + 15) / 16,
        tall  = (tileSheet.getHeight() + 15) / 16;
    tiles = new Image[wide * tall];
    for (int t = 0; t < wide * tall; t++) {
      tiles[t] = DirectUtils.createImage( tileWidth, tileHeight, 0 );
      tiles[t].getGraphics()
        .drawImage( tileSheet, -(t % wide) * tileWidth, -(t / wide) * tileHeight,
                    20 );
    }
    // The sheet is dropped once its cuts exist.
    tileSheet = null;
  }

  /**
   * Sets the area and loads the map; the map's sprite entries are then added, and the hero starts
   * where the matching entry point says.
   */
  public final void enterArea( int area, int map ) {
    areaId = (short) area;
    loadMap( (short) map );
    activateMapScripts();
    heroX = (short) startX;
    heroY = (short) startY;
  }

  /**
   * Pixel test. mapMaxX and mapMaxY are the top-left corners of the last tiles, so the bounds
   * extend one tile past them.
   */
  public final boolean isWalkable( int x, int y ) {
    if (x < mapMinX || x >= mapMaxX + tileWidth || y < mapMinY
        || y >= mapMaxY + tileHeight)
      return false;
    byte tile = mapTiles[mapCols * ((y - mapMinY) / tileHeight)
                        + (x - mapMinX) / tileWidth];
    // Map 0 accepts only a fixed set of tile codes.
    if (mapId == 0) {
      if ((tile & 0x7f) == 32 || (tile & 0x7f) == 21 ||
          (tile & 0x7f) == 33 || (tile & 0x7f) == 13
              || (tile & 0x7f) == 31 || (tile & 0x7f) == 5)
        return true;
      else
        return false;
    } else {
      for (short t = 0; t < walkableTypes.length; t++)
        if ((tile & 0x7f) == walkableTypes[t])
          return true;
      // Map 27 accepts four codes as well as the file's list.
      if (mapId == 27
          && ((tile & 0x7f) == 49 || (tile & 0x7f) == 57
              || (tile & 0x7f) == 15 || (tile & 0x7f) == 14))
        return true;
      return false;
    }
  }

  /**
   * drawTiles gets map-relative coordinates and turns them back into screen positions itself.
   */
  public final void redrawMap( Graphics g ) {
    if (needRedraw) {
      drawTiles( g, tileWidth, tileHeight, viewX - mapMinX, viewY - mapMinY,
                 getWidth(), getHeight() );
      needRedraw = false;
    }
  }

  /**
   * above false draws entries at or above footY, true those below it. Removed entries and entries
   * for any map are skipped. Kind -11 is a text label on black, sized by the font.
   */
  public final void drawEffects( Graphics g, int footY, boolean above ) {
    for (int t = 0; t < effectCount; t++) {
      if (effectEntries[t*entryStride] == -1)
        continue;
      if ((effectEntries[t*entryStride + 5] & 240) == 240)
        continue;
      if (!(above ? effectEntries[t*entryStride + 4] > footY
            : effectEntries[t*entryStride + 4] <= footY))
        continue;
      String s = "";
      int w = 16, h = 16;
      short kind = effectEntries[t*entryStride];
      if (kind == -4 || kind == -7)
        h = 32;
      if (kind == -11) {
        s = texts[effectEntries[t*entryStride + 1]];
        w = MenuScreen.font.stringWidth( s );
        h = MenuScreen.font.getHeight();
      }
      if (effectEntries[t*entryStride + 2] <= viewX - w
          || effectEntries[t*entryStride + 2] >= viewX + getWidth()
          || effectEntries[t*entryStride + 3] <= viewY - h
          || effectEntries[t*entryStride + 3] >= viewY + getHeight())
        continue;
      if (kind == -11) {
        g.setColor( 0 );
        g.fillRect( effectEntries[t*entryStride + 2] - viewX,
                    effectEntries[t*entryStride + 3] - viewY, w, h );
        g.setColor( 0xffffff );
        g.setFont( MenuScreen.font );
        g.drawString( s, effectEntries[t*entryStride + 2] - viewX,
                      effectEntries[t*entryStride + 3] - viewY, 20 );
      } else {
        Image image = getSprite( kind, effectEntries[t*entryStride + 1] );
        int offsetY = getSpriteOffset( kind, effectEntries[t*entryStride + 1] );
        g.setClip( effectEntries[t*entryStride + 2] - viewX,
                   effectEntries[t*entryStride + 3] - viewY, w, h );
        if (null != image) {
          if (kind == -8)
            DirectUtils.getDirectGraphics( g )
              .drawImage( image,
                          effectEntries[t*entryStride + 2] - viewX,
                          effectEntries[t*entryStride + 3] - viewY + offsetY, 20,
                          DirectGraphics.FLIP_HORIZONTAL );
          else
            g.drawImage( image, effectEntries[t*entryStride + 2] - viewX,
                         effectEntries[t*entryStride + 3] - viewY + offsetY, 20 );
        }
        g.setClip( 0, 0, getWidth(), getHeight() );
      }
    }
  }

  /**
   * Moves the view one pixel at a time until (x, y) is at least edgeMargin from each edge,
   * counting the hero's size on the right and bottom, and never past the map bounds. Example: on a
   * 128-pixel screen with margin 30 and width 16, the view moves right once the hero is more than
   * 82 pixels in.
   */
  public final boolean scrollCamera( int x, int y, int w, int h ) {
    boolean scrolled = false;
    short cx = viewX, cy = viewY;
    for (; x - cx < edgeMargin && cx > mapMinX; cx--) {
      scrolled = true;
    }
    // The right-hand limit keeps the last tile column at the screen's edge; for example mapMaxX
    // 240 on a 128-pixel screen stops at viewX 128.
    for (; x - cx > getWidth() - edgeMargin - w
            && cx < mapMaxX - getWidth() + tileWidth; cx++) {
      scrolled = true;
    }
    for (; y - cy < edgeMargin && cy > mapMinY; cy--) {
      scrolled = true;
    }
    for (; y - cy > getHeight() - edgeMargin - h
            && cy < mapMaxY - getHeight() + tileHeight; cy++) {
      scrolled = true;
    }
    viewX = cx;
    viewY = cy;
    if (scrolled) {
      needRedraw = true;
    }
    return scrolled;
  }

  /**
   * Sets starting equipment, bonuses, money and items. level must already be set, since the HP and
   * MP formulas read it; level 5 gives 475 HP and 575 MP.
   */
  public final void initHeroes() {
    equipment[0][0] = 29;
    equipment[0][1] = 19;
    equipment[1][0] = 13;
    equipment[1][1] = 10;
    defenseBonus[0] = 6;
    attackBonus[0] = 8;
    defenseBonus[1] = 8;
    attackBonus[1] = 8;
    expProgress[0] = 0;
    exp[0] = 0;
    exp[1] = 0;
    expProgress[1] = -600;
    money = 0;
    for (int t = 0; t < 2; t++) {
      heroSlots[t] = t;
      maxHp[t] = hp[t] = 15 * level[t] * level[t] + 20 * level[t];
      maxMp[t] = mp[t] = 20 * level[t] * level[t] + 15 * level[t];
    }
    for (int t = 0; t < 50; t++)
      inventory[t] = 0;
    money = 512;
    inventory[0] = 5;
    inventory[1] = 2;
    inventory[36] = 1;
    // Hero 0 starts knowing the attack and heal skills.
    learnedSkills[0][skillCount[0]++] = SK_ATTACK;
    learnedSkills[0][skillCount[0]++] = SK_HEAL;
  }

  /**
   * Returns 2 for soft keys and non-direction keys, 1 when the move was blocked by a zone, and 3
   * when a move was tried. Each direction press also turns the hero and flips the walking frame.
   */
  public final byte moveHero( int key ) {
    int action;
    if (key == -6 || key == -7)
      return 2;
    action = getGameAction( key );
    short nx = heroX, ny = heroY;
    if (UP == action) {
      heroDir = 3;
      ny -= stepSize;
    } else if (DOWN == action) {
      heroDir = 0;
      ny += stepSize;
    } else if (LEFT == action) {
      heroDir = 1;
      nx -= stepSize;
    } else if (RIGHT == action) {
      heroDir = 2;
      nx += stepSize;
    } else
      return 2;
    walkFrame = (short) (1 - walkFrame);
    byte ret = 1;
    // Zones are checked before tiles, so a zone that queues a script blocks the step.
    if (!isBlockedAt( heroDir, nx, ny )) {
      ret |= 2;
      if (moveWithCollision( nx, ny, key )) {
        stuckCount++;
        // After 20 counted moves, zones disabled by won battles come back.
        if (stuckCount >= 20) {
          resetZoneFlags();
          stuckCount = 0;
        }
      }
      // If the view did not scroll, the tiles are still repainted under the hero's new position.
      if (!scrollCamera( heroX, heroY, heroW, heroH ))
        needRedraw = true;
    } else
      needRedraw = true;
    return ret;
  }

  /**
   * Offsets the position by the hit box so zones are tested against the hero's feet.
   */
  public final boolean isBlockedAt( int dir, int nx, int ny ) {
    if (blockedByZone( dir, (short) (nx + hitOffX), (short) (ny + hitOffY),
                       hitW, hitH ))
      return true;
    return false;
  }

  /**
   * Map 0 draws Hero.swordImage; elsewhere frame heroDir*2 + walkFrame of heroImage is used.
   * Example: facing right (2) on step 1 uses frame 5 at offset -160.
   */
  public final void drawHero( Graphics g ) {
    Image image;
    int ax = 0, ay = 0;
    // Map 0 draws the sword image, unclipped by frame, at the hero's position.
    if (mapId == 0) {
      image = Hero.swordImage;
      ay = ax = 0;
    } else {
      image = getSprite( -5, heroDir * 2 + walkFrame );
      ax = 0;
      ay = getSpriteOffset( -5, heroDir * 2 + walkFrame );
    }
    int px = heroX - viewX, py = heroY - viewY;
    g.setClip( px, py, heroW, heroH );
    g.drawImage( image, px + ax, py + ay, 20 );
    g.setClip( 0, 0, getWidth(), getHeight() );
  }

  /**
   * Checks the two leading corners of the hit box after the step. For example, moving right from
   * heroX 32 with offset 2, width 12 and step 8 checks x 53 at the box's top and bottom rows.
   */
  public final boolean moveWithCollision( short nx, short ny, int key ) {
    int px = nx + hitOffX, py = ny + hitOffY;
    int x1, y1, x2, y2, slideDir;
    short slideX, slideY;
    // pick the two leading corners of the hit box and the slide direction
    if (nx - heroX < 0) {
      x1 = px;
      y1 = py;
      x2 = x1;
      y2 = y1 + hitH - 1;
      slideX = 0;
      slideY = stepSize;
      slideDir = 0;
    } else if (ny - heroY < 0) {
      x1 = px;
      y1 = py;
      x2 = x1 + hitW - 1;
      y2 = y1;
      slideY = 0;
      slideX = stepSize;
      slideDir = 2;
    } else if (nx - heroX > 0) {
      x1 = px + hitW - 1;
      y1 = py;
      x2 = x1;
      y2 = y1 + hitH - 1;
      slideX = 0;
      slideY = stepSize;
      slideDir = 0;
    } else {
      // A call without movement does nothing.
      if (ny - heroY <= 0)
        return false;
      x1 = px;
      y1 = py + hitH - 1;
      x2 = x1 + hitW - 1;
      y2 = y1;
      slideY = 0;
      slideX = stepSize;
      slideDir = 2;
    }
    boolean w1 = isWalkable( x1, y1 ), w2 = isWalkable( x2, y2 );
    // When a leading corner is blocked, the hero tries to slide sideways by stepSize, alternating
    // direction after each failure; slideDir is the facing for the slide. Returns true when the
    // hero moved or when the slide was blocked too.
    if (false == w1 || false == w2) {
      int dx = slideX, dy = slideY;
      // reverseDir flips the slide to the other side and turns slideDir back one step, wrapping
      // below 0.
      if (reverseDir) {
        dx = -slideX;
        dy = -slideY;
        if (--slideDir < 0) {
          slideDir += 4;
        }
      }
      // The slide needs both probed corners walkable and no zone in the way; if it fails, the next
      // attempt slides the other way.
      if (!isWalkable( heroX + hitOffX + (slideX == 0 ? 0 : slideX - 1) + dx,
                       heroY + hitOffY + (slideY == 0 ? 0 : slideY - 1) + dy )
          || !isWalkable( heroX + hitOffX + dx, heroY + hitOffY + dy )
          || isBlockedAt( slideDir, heroX + dx, heroY + dy )) {
        reverseDir = !reverseDir;
        return true;
      }
      nx = (short) (heroX + dx);
      ny = (short) (heroY + dy);
      heroDir = (short) slideDir;
    }
    boolean dirty = false;
    // Each axis moves only if the hero's full drawn size stays inside the map.
    if (nx >= mapMinX && nx + heroW <= mapMinX + mapCols * tileWidth &&
        nx != heroX) {
      dirty = true;
      heroX = nx;
    }
    if (ny >= mapMinY && ny + heroH <= mapMinY + mapRows * tileHeight &&
        ny != heroY) {
      dirty = true;
      heroY = ny;
    }
    return dirty;
  }

  /**
   * For example level 2 gives 25*4 + 20*2 = 140 HP.
   */
  public final short monsterHp( short monster ) {
    short lv = monsterLevels[monster];
    return (short) (25 * lv * lv + 20 * lv);
  }

  /**
   * Hero attack on the monster. Base attack grows with the actor's level and attackBonus, and
   * skills replace it with capped curves in hero 0's level. Each level above the monster adds 13%,
   * a ratio under 15 becomes 10, and hero 1 scales by (50 + level) / 100. Example: actor 0 at
   * level 10, bonus 8, monster level 8: 410 x 126 / 100 = 516.
   */
  public final int calcDamage( short monster, short skill ) {
    int attack;
    int monsterLevel = monsterLevels[monster];
    attack = level[actor] * level[actor] * 3 / 10 + 10 * level[actor] + 250;
    attack = attack * (100 + attackBonus[actor]) / 100;
    // Skill damage uses hero 0's level; for example SK_ATTACK at level 10 is 1000, and the cap of
    // 2323 is reached exactly at level 17.
    if (skill == SK_ATTACK) {
      attack = 7 * level[0] * level[0] + 300;
      if (attack > 2323)
        attack = 2323;
    } else if (skill == SK_BLAST) {
      attack = 8 * level[0] * level[0] + 8 * level[0] + 450;
      if (attack > 4096)
        attack = 4096;
    } else if (skill == SK_SPIN) {
      attack = 8 * level[0] * level[0] + 15 * level[0] + 650;
      if (attack > 6025)
        attack = 6025;
    } else if (skill == SK_WAVE) {
      attack = 8 * level[0] * level[0] + 25 * level[0] + 700;
      if (attack > 8153)
        attack = 8153;
    } else if (skill == SK_FLAME) {
      attack = 7 * level[0] * level[0] + 30 * level[0] + 1600;
      if (attack > 14000)
        attack = 14000;
    }
    // A level gap makes a ratio under 15 become 10, so damage never drops below a tenth.
    int ratio = 100 + (level[actor] - monsterLevel) * 13;
    if (ratio < 15)
      ratio = 10;
    // Hero 1's damage is scaled again by (50 + its level) per cent.
    if (actor == 1) {
      ratio = ratio * (50
              + level[actor]) / 100;
    }
    int damage = attack * ratio / 100;
    if (damage < 0)
      damage = 0;
    return damage;
  }

  /**
   * Monster hit on the hero: (L+8)² scaled 13% per level above the hero and cut by the hero's
   * defenseBonus percent. Example: monster and hero at level 5, bonus 8: 169 x 92 / 100 = 155.
   */
  public final int calcDamageTaken( short monster, short skill,
                                    int hero ) {
    int monsterLevel = monsterLevels[monster];
    int damage = (monsterLevel + 8) * (monsterLevel + 8);
    int rate = 100 + (monsterLevel - level[hero]) * 13;
    if (rate < 15)
      rate = 10;
    // For example a level-5 monster against a level-5 hero with bonus 8 deals 169 x 92 / 100 =
    // 155.
    damage = damage * (rate * (100 - defenseBonus[hero]) / 100) / 100;
    return damage;
  }

  /**
   * MP costs follow hero 0's level, each curve capped at some level. Example: SK_ATTACK at level 10
   * costs 700 + 340 + 100 = 1140. Other ids, including 99 for the plain attack, cost 0.
   */
  public final short skillCost( short skill ) {
    int lvl = level[0];
    if (skill == SK_ATTACK) {
      if (lvl > 17)
        lvl = 17;
      return (short) (7 * lvl * lvl + 34 * lvl + 100);
    }
    if (skill == SK_HEAL)
      return 1000;
    if (skill == SK_BLAST) {
      if (lvl > 21)
        lvl = 21;
      return (short) (8 * lvl * lvl + 10 * lvl + 600);
    }
    if (skill == SK_SPIN) {
      if (lvl > 25)
        lvl = 25;
      return (short) (7 * lvl * lvl + 40 * lvl + 700);
    }
    if (skill == SK_WAVE) {
      if (lvl > 29)
        lvl = 29;
      return (short) (7 * lvl * lvl + 56 * lvl + 700);
    }
    if (skill == SK_FLAME) {
      if (lvl > 40)
        lvl = 40;
      return (short) (7 * lvl * lvl + 60 * lvl + 1100);
    }
    if (skill == SK_RESTORE)
      return 1000;
    if (skill == SK_SUMMON)
      return 3000;
    return 0;
  }

  /**
   * Experience grows with the level squared and 10% per level, then is scaled by how the monster's
   * level compares with the heroes' combined level.
   */
  public final int monsterExpReward( short monster ) {
    short lv = monsterLevels[monster];
    int reward = lv * lv * 3 * 1000;
    // For example level 5: 75000 after five 10% steps becomes 120787, which /10000 gives 12; with
    // heroes at 5 and 4 the scale is 105, giving 12.
    for (short t = 0; t < lv; t++)
      reward = reward * 11 / 10;
    reward /= 10000;
    // The scale never drops below 15 per cent.
    int scale = (short) (100 + (lv * 2 - level[0] - level[1]) * 5);
    if (scale < 20)
      scale = 15;
    return reward * scale / 100;
  }

  public final String gainExp( int amount, int hero ) {
    exp[hero] += amount;
    // Progress gets 3 extra per call.
    expProgress[hero] += amount + 3;
    String text = heroNames[hero] + "获得" + amount + "点经验";
    int lvl = level[hero];
    // Needed progress for the current level. For example level 10 gives base 1663 and growth 1226,
    // so 1663 x 1226 / 1000 = 2038.
    int base = lvl * 6
            * (100 * (lvl - 30) * (lvl - 20) * (lvl - 20) / 88 + 3000) / 100;
    int growth = 1000;
    for (int n = 1; n < lvl / 2; n++) {
      growth = growth * (190 + lvl) / 190;
    }
    int needed = base * (growth * lvl / 10) / 1000;
    int newLevel = level[hero] + 1;
    // At most one level per call; any surplus that would cover another level is cut to 1.
    if (expProgress[hero] >= needed) {
      expProgress[hero] -= needed;
      if (expProgress[hero] >= needed)
        expProgress[hero] = 1;
      levelUpStats( newLevel, hero );
      hp[hero] = maxHp[hero];
      mp[hero] = maxMp[hero];
      text += "。" + heroNames[hero] + "升为" + (newLevel + MenuScreen.level) + "级";
      // Learns skills whose unlock level is above the old level and no higher than the new one,
      // with hero 1 reading the negated values.
      for (int t = 0; t < levelSkillUnlock.length; t++) {
        int lv = levelSkillUnlock[t];
        if (hero == 1)
          lv = -lv;
        if (lv > level[hero] && lv <= newLevel) {
          learnedSkills[hero][skillCount[hero]] =
            (short) t;
          skillCount[hero]++;
          int idx = texts[skillNameIds[t]].indexOf( "/n" );
          String skillName;
          if (idx == -1)
            skillName = texts[skillNameIds[t]];
          else
            skillName = texts[skillNameIds[t]].substring( idx + 2 );
          text += "，学会" + skillName;
        }
      }
      // The level is raised only after the unlock check, which compares against the old value.
      level[hero] = newLevel;
      return text;
    }
    return text;
  }

  /**
   * Adds the difference of the level formulas used in initHeroes, so maxHp keeps any earlier
   * bonuses; for example 4 to 5 adds 155 HP, and hero 1 gets 4/5 of that, 124.
   */
  public final void levelUpStats( int newLevel, int hero ) {
    int oldLevel = level[hero];
    int hpGain = 15 * newLevel * newLevel + 20 * newLevel
                 - 15 * oldLevel * oldLevel - 20 * oldLevel,
        mpGain = 20 * newLevel * newLevel + 15 * newLevel
                 - 20 * oldLevel * oldLevel - 15 * oldLevel;
    if (hero == 1) {
      maxHp[hero] += hpGain * 4 / 5;
      maxMp[hero] += mpGain * 4 / 5;
    } else {
      maxHp[hero] += hpGain;
      maxMp[hero] += mpGain;
    }
  }

  public final short useItem( short item, int hero ) {
    // Hero 0 cannot use ids 10 to 15 and hero 1 cannot use ids above 15; ids above 35 are refused
    // for both.
    if (hero == 0 && item > 9 && item < 16)
      return -2;
    if (hero == 1 && item > 15)
      return -2;
    if (item > 35)
      return -2;
    // Returns 0 when none is held.
    if (inventory[item] <= 0)
      return 0;
    // Bonus per equipment id, at item - 10; for example item 13 is -8, which sets defenseBonus 8.
    final byte[] bonuses = new byte[] { 8, 20, 50, -8, -15, -70, 2, 4, 6, 8, 12, 10,
                                   20, 30, 50, 100, -1, -2, -4, -6, -12, -10,
                                   -20, -25, -30, -45, };
    inventory[item]--;
    // A negative table value goes to equipment slot 0 and sets defenseBonus; a positive one goes to
    // slot 1 and sets attackBonus. The piece it replaces returns to the inventory.
    if (item > 9) {
      if (bonuses[item - 10] < 0) {
        defenseBonus[hero] = (short) (-bonuses[item - 10]);
        inventory[equipment[hero][0]]++;
        equipment[hero][0] = item;
      } else {
        attackBonus[hero] = bonuses[item - 10];
        inventory[equipment[hero][1]]++;
        equipment[hero][1] = item;
      }
      return -1;
    }
    // Consumables return the amount restored; HP heals carry bit 0x8000.
    if (item != 8 && item != 9) {
      int amount = 0;
      if (item == 0 || item == 2 || item == 3 || item == 6) {
        int heal = 800;
        if (item == 2)
          heal = 1500;
        if (item == 6)
          heal = 2500;
        if (item == 3)
          heal = maxHp[hero] * 30 / 100;
        // The heal is capped at missing HP; for example with 700 of 1000 HP, item 2 heals 300 and
        // returns 300 | 0x8000.
        if (maxHp[hero] - hp[hero] < heal)
          heal = (short) (maxHp[hero] - hp[hero]);
        hp[hero] += heal;
        amount = heal | 0x8000;
      }
      // Items in this list restore MP, capped at missing MP; item 6 passes through both the HP and
      // MP branches.
      if (item == 1 || item == 4 || item == 5 || item == 6 || item == 7) {
        amount = 1000;
        if (item == 5)
          amount = 3500;
        if (item == 6)
          amount = 2500;
        if (item == 7)
          amount = 500;
        if (item == 4)
          amount = maxMp[hero] * 30 / 100;
        if (maxMp[hero] - mp[hero] < amount)
          amount = (short) (maxMp[hero] - mp[hero]);
        mp[hero] += amount;
      }
      return (short) amount;
    }
    // Items 8 and 9 raise max HP or max MP by 20%.
    if (item == 8)
      maxHp[hero] = maxHp[hero] * 120 / 100;
    if (item == 9)
      maxMp[hero] = maxMp[hero] * 120 / 100;
    return -1;
  }

  public final boolean saveGame() {
    try {
      // The store is deleted and created again, so it holds only this save as one record.
      RecordStore store = RecordStore.openRecordStore( "Hero", true );
      store.closeRecordStore();
      RecordStore.deleteRecordStore( "Hero" );
      store = RecordStore.openRecordStore( "Hero", true );
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream( bos );
      os.writeShort( areaId );
      os.writeShort( mapId );
      os.writeShort( viewX );
      os.writeShort( viewY );
      os.writeBoolean( storyFlag );
      os.writeByte( MenuScreen.pendingLevelDigits );
      os.writeShort( MenuScreen.level );
      os.writeShort( eventCount );
      os.writeByte( storyStage );
      os.writeByte( partySize );
      os.writeShort( heroX );
      os.writeShort( heroY );
      os.writeShort( heroDir );
      os.writeInt( money );
      for (int t = 0; t < 2; t++) {
        os.writeInt( maxHp[t] );
        os.writeInt( hp[t] );
        os.writeInt( maxMp[t] );
        os.writeInt( mp[t] );
        os.writeInt( level[t] );
        os.writeInt( skillPoints[t] );
        os.writeInt( exp[t] );
        os.writeInt( expProgress[t] );
        for (int t2 = 0; t2 < 2; t2++)
          os.writeShort( equipment[t][t2] );
        os.writeShort( attackBonus[t] );
        os.writeShort( defenseBonus[t] );
        os.writeShort( skillCount[t] );
        for (short t2 = 0; t2 < skillCount[t]; t2++) {
          os.writeShort( learnedSkills[t][t2] );
        }
      }
      for (int t = 0; t < 50; t++)
        os.writeShort( inventory[t] );
      os.writeShort( flagCount );
      for (short t = 0; t < flagCount; t++)
        os.writeByte( flags[t] );
      bos.flush();
      byte[] data = bos.toByteArray();
      // Field order here must match loadGame exactly, including each hero's skill list of
      // skillCount entries.
      store.addRecord( data, 0, data.length );
      bos.close();
      os.close();
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public final boolean loadGame() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Hero", true );
      RecordEnumeration enumeration = store.enumerateRecords( null, null, false );
      // An empty store means there is no save.
      if (enumeration.numRecords() == 0) {
        enumeration.destroy();
        store.closeRecordStore();
        return false;
      }
      // Reads the first record in the fields' save order.
      byte[] data = enumeration.nextRecord();
      ByteArrayInputStream bis = new ByteArrayInputStream( data );
      DataInputStream is = new DataInputStream( bis );
      areaId = is.readShort();
      mapId = is.readShort();
      viewX = is.readShort();
      viewY = is.readShort();
      storyFlag = is.readBoolean();
      MenuScreen.pendingLevelDigits = is.readByte();
      MenuScreen.level = is.readShort();
      eventCount = is.readShort();
      storyStage = is.readByte();
      partySize = is.readByte();
      heroX = is.readShort();
      heroY = is.readShort();
      heroDir = is.readShort();
      money = is.readInt();
      for (int t = 0; t < 2; t++) {
        maxHp[t] = is.readInt();
        hp[t] = is.readInt();
        maxMp[t] = is.readInt();
        mp[t] = is.readInt();
        level[t] = is.readInt();
        skillPoints[t] = is.readInt();
        exp[t] = is.readInt();
        expProgress[t] = is.readInt();
        for (int t2 = 0; t2 < 2; t2++)
          equipment[t][t2] = is.readShort();
        attackBonus[t] = is.readShort();
        defenseBonus[t] = is.readShort();
        skillCount[t] = is.readShort();
        for (int t2 = 0; t2 < skillCount[t]; t2++) {
          learnedSkills[t][t2] = is.readShort();
        }
      }
      for (int t = 0; t < 50; t++)
        inventory[t] = is.readShort();
      flagCount = is.readShort();
      for (int t = 0; t < flagCount; t++)
        flags[t] = is.readByte();
      bis.close();
      is.close();
      enumeration.destroy();
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      // If reading fails, the store is closed and false is returned.
      try {
        store.closeRecordStore();
      } catch (Exception e2) {
      }
      return false;
    }
  }

  /**
   * Sets the seen bit and records the id once; for example marking id 5 twice leaves one 5 in
   * flags.
   */
  public final void markSeen( byte[] script ) {
    script[5] |= 8;
    short t;
    for (t = 0; t < flagCount && flags[t] != script[2]; t++)
      ;
    if (t == flagCount)
      flags[flagCount++] = script[2];
  }

  /**
   * Moves actor to the next hero not down, wrapping around; the loop ends only if some slot is not
   * -1.
   */
  public final void nextHero() {
    do {
      actor++;
      if (actor >= partySize)
        actor = 0;
    } while (heroSlots[actor] == -1);
  }

  /**
   * The shop's byte 11 is its item count and bytes 12 onward its item ids. Each menu row gets a
   * price label and the item id as payload.
   */
  public final void fillItemMenu( byte[] menu, byte[] shop ) {
    for (byte t = 0; t < shop[11]; t++) {
      menuItems[t] = texts[itemIds[shop[12+t]]] + "   " + itemPrices[shop[12+t]];
      menu[12+t*2] = t;
      menu[13+t*2] = shop[12+t];
    }
    menu[11] = shop[11];
    menu[1] = shop[2];
    // Keeps the selection inside the new list.
    if (menuSel >= shop[11]) {
      menuSel = 0;
      menuTop = 0;
    }
  }

  /**
   * Lists every held item with its count; the payload is the item id.
   */
  public final void fillSellMenu( byte[] menu, byte[] parent ) {
    message = "没有可卖物品";
    byte count = 0;
    for (byte t = 0; t < 50; t++)
      if (inventory[t] > 0) {
        menuItems[count] = texts[itemIds[t]] + "：" + inventory[t] + " 个";
        menu[12+count*2] = count;
        menu[13+count*2] = t;
        count++;
      }
    menu[11] = count;
    menu[1] = parent[2];
    if (menuSel >= count) {
      menuSel = 0;
      menuTop = 0;
    }
  }

  /**
   * If every living hero has acted, the enemy attacks (state 5); otherwise command choice resumes
   * with the next hero.
   */
  public final void advanceBattleTurn( byte[] script ) {
    int t;
    for (t = 0; t < partySize; t++)
      if (heroSlots[t] != -1 && (heroFlags[t] & 1) == 0)
        break;
    if (t == partySize)
      script[7] = 5;
    else {
      script[7] = 1;
      nextHero();
    }
  }

  /**
   * Counts heroes whose slot is not -1, across partySize.
   */
  public final int countLiveHeroes() {
    int cnt = 0;
    for (int t = 0; t < partySize; t++)
      if (heroSlots[t] != -1)
        cnt++;
    return cnt;
  }

  /**
   * Heals targetHero, capped at missing HP; for example 700 on a hero missing 250 heals 250.
   */
  public final void healTarget( int amount ) {
    lastDamage = (short) amount;
    if (lastDamage > maxHp[targetHero] - hp[targetHero])
      lastDamage = (short) (maxHp[targetHero] - hp[targetHero]);
    hp[targetHero] += lastDamage;
    // Marks the amount as HP so state 11 shows it in yellow.
    lastDamage |= 0x8000;
  }

  /**
   * Queues the unseen scripts listed for the area and map. Every listed id must resolve to a loaded
   * script.
   */
  public final void runTriggers( int area, int map ) {
    for (int t = 0; t < triggers.length; t++) {
      if (area != (triggers[t][0] & 0xff))
        continue;
      if (map != (triggers[t][1] & 0xff))
        continue;
      // Bytes after the area and map are script ids.
      for (int t2 = 0; t2 < triggers[t].length - 2; t2++) {
        byte[] script = findScript( triggers[t][2+t2] );
        // Scripts already seen are not queued again.
        if ((script[5] & 8) == 0)
          addScript( script );
      }
    }
  }
}
