/*
 * Runs a real-time strategy game on a MIDP Canvas. startGame starts a thread whose run loop ticks
 * the map, advances everything through updateGame and repaints, targeting 60 ms per frame;
 * keyPressed and keyReleased on the event thread turn key codes into actions. gameState drives the
 * flow: 0 while resources load, 5 for splash screens, 1 while a map loads, 2 in play, 3 in the
 * pause menu, 4 after the kind-0 player structure is lost, -1 when idle, and 100 to end the
 * thread. The entity Vectors are shared by the loop, paint and the key handlers. Level clears on
 * the key thread and the per-frame update both lock on playerUnits. Levels come from map resources
 * through loadMap or from the SAVE record written by saveGame, and settings persist in the
 * SETTINGS record through syncSettings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import calravik.CalraVikMIDlet;

public class CalraVikCanvas extends Canvas
  implements Runnable
{
  private CalraVikMIDlet midlet;
  /**
   * Set by hideNotify during play. While it is set, paint shows only gameTexts[22], and the run
   * loop calls openMenu, which clears it.
   */
  public boolean hidden = false;
  public Thread gameThread;
  private Font labelFont;
  /**
   * Requests a full redraw of the splash, title or menu screen. paint clears it once it has drawn,
   * so those screens redraw only on demand.
   */
  public boolean needsRepaint;
  /**
   * Read by the run loop, paint and both key handlers. 100 ends the loop in run.
   */
  public int gameState;
  /**
   * Number of steps in the current map. updateGame moves on to the next map number once mapStep
   * goes past it.
   */
  private int levelCount;
  /**
   * Cleared by loadMap so that updateGame opens the level briefing dialog exactly once, after the
   * map-name message has faded.
   */
  private boolean levelStarted;
  /**
   * Holds the most recently constructed canvas.
   */
  public static CalraVikCanvas instance;
  public Level mapView;
  public Vector playerUnits;
  public Vector playerStructures;
  public Vector enemyUnits;
  public Vector enemyStructures;
  public Vector resources;
  public Vector playerShots;
  public Vector enemyShots;
  public Vector effects;
  public Menu menu;
  /**
   * Both tickers are built over mapView by initMapView and nulled by clearLevel. run processes
   * them with 2 and 6 each frame while gameState is 2.
   */
  public Ticker movementTicker;
  public Ticker effectTicker;
  /**
   * Cursor position in map pixels, kept within 0..mapWidth and 0..mapHeight by moveCursor.
   */
  public int cursorX;
  public int cursorY;
  /**
   * Requested view centre passed to mapView.scrollTo; loadMap clamps it against the right and
   * bottom map edges.
   */
  private int viewX;
  private int viewY;
  /**
   * Bit set of held directions, 1 left, 2 right, 4 up, 8 down. updateGame also uses bits 4 and 8
   * to scroll an open dialog.
   */
  private int scrollDirections;
  /**
   * Size of the cursor image, which is drawn centred on cursorX, cursorY.
   */
  private int cursorWidth = 15;
  private int cursorHeight = 11;
  private boolean showCursorOverlay;
  private int moveAccumulator;
  private int scrollSpeed;
  public boolean confirmMode;
  public boolean messageVisible;
  public String messageText;
  /**
   * Time a timed message was shown, or 0 for a confirmation message. updateGame hides timed
   * messages after 1700 ms.
   */
  private long messageStartTime;
  private int messageWidth;
  /**
   * Toolbar item waiting for the confirm key. keyPressed applies it at the cursor once the
   * question is answered.
   */
  private int pendingKey;
  public ActionBar toolbar;
  private boolean minimapShown;
  public Sprite selectedEntity;
  /**
   * While non-null, updateGame only scrolls this box and paint draws nothing else.
   */
  private MessageBox dialog;
  public boolean inMenu;
  /**
   * Menu position and size. The constructor centres menuX on wide screens, and startGame puts
   * menuY under the title image.
   */
  private int menuX = 5;
  private int menuY = 0;
  private int menuWidth = 90;
  private long splashTime;
  private Image splashImage;
  private int splashWidth;
  private int splashHeight;
  private int splashBackground;
  /**
   * Static, so the count of splash images already shown carries over to any later canvas instance.
   */
  private static int splashCounter = 0;
  /**
   * Image indices of the splash screens in display order. startGame can switch the second entry to
   * 1.
   */
  private static final int[] splashIndices = { 0, 2 };
  /**
   * Background colour for each splash, matched by position to splashIndices.
   */
  private static final int[] splashColors = { 16777215, 0 };
  public boolean lightOn;
  public boolean soundOn;
  public boolean vibrationOn;
  /**
   * The backlight is reapplied at most once per second in updateGame.
   */
  private long lastLightUpdate;
  /**
   * Read from the Turn-Soft-Keys application property in the constructor. It swaps actions 0 and 1
   * in mapKeyToAction.
   */
  private boolean softKeysSwapped;
  /**
   * saveGame stores money in two bytes, so only values from 0 to 65535 come back unchanged from
   * loadSavedGame.
   */
  public int money;
  private long lastMoveTick;
  /**
   * Current map file number and step within it. The map file is map_<mapNumber>.tae, and the step
   * selects the roster.
   */
  private int mapNumber;
  private String mapName;
  private String mapDescription;
  private int mapStep;
  /**
   * Set when a step is won. Once the 2000 ms wait and the message are both over, updateGame loads
   * the next step.
   */
  private boolean missionComplete;
  /**
   * Stamp for a delayed state switch, where 0 means none is pending. updateGame applies
   * pendingState 2000 ms after it.
   */
  private long stateChangeTime;
  private int pendingState;
  private boolean paused;
  /**
   * Last five raw key codes, oldest first, used only by handleCheatCode.
   */
  private int[] keyHistory = new int[5];

  // Cheat codes: the keys 1, 2, 9, 8 followed by a command key
  private boolean handleCheatCode(int key)
  {
    // Returns true only when a complete code ran, and keyPressed then stops handling the key.
    boolean handled = false;
    // Shifts the history one place left so the new key lands in slot 4. For example, keys 1, 2, 9,
    // 8 and 6 leave 49, 50, 57, 56, 54 in the array.
    for (int idx = 0; idx < 4; idx++) {
      this.keyHistory[idx] = this.keyHistory[(idx + 1)];
    }
    this.keyHistory[4] = key;
    if ((this.keyHistory[0] == 49) && (this.keyHistory[1] == 50) && (this.keyHistory[2] == 57) && (this.keyHistory[3] == 56))
    {
      switch (this.keyHistory[4])
      {
      // '#' shows gameTexts[18] and sets missionComplete, which advances to the next step in
      // updateGame.
      case 35:
        this.stateChangeTime = System.currentTimeMillis();
        showMessage(GameUtils.gameTexts[18], false);
        this.missionComplete = true;
        handled = true;
        break;
      // '*' reveals the whole map.
      case 42:
        this.mapView.revealAll();
        handled = true;
        break;
      // '6' adds 1000 to money.
      case 54:
        this.money += 1000;
        handled = true;
        break;
      // '9' sets the selected entity's strength to its hitPoints.
      case 57:
        // This case leaves handled false, so the history is not cleared and keyPressed goes on to
        // treat the key normally.
        if (this.selectedEntity != null) {
          this.selectedEntity.strength = this.selectedEntity.hitPoints;
        }

        break;
      default:
        break;
      } 
      // Zeroes the history so the same code has to be typed again in full.
      if (handled) {
        for (int idx = 0; idx < this.keyHistory.length; idx++) {
          this.keyHistory[idx] = 0;
        }
        return handled;
      }
      return handled;
    }
    return handled;
  }

  /**
   * enemyShots are tested against playerUnits (in view only), then playerStructures. playerShots
   * are tested against enemyUnits, then enemyStructures. Every list is walked from the end, so
   * removeElement never shifts an element still to be visited. A missile that destroys something
   * in the first list is not tested against the second.
   */
  private void resolveCollisions()
  {
    // First pass: enemy shots against the player side. hit becomes 1 only when a target is
    // destroyed, and that skips the structure list.
    for (int mi = this.enemyShots.size() - 1; mi >= 0; mi--)
    {
      Missile missile = (Missile)this.enemyShots.elementAt(mi);
      int hit = 0;

      for (int ui = this.playerUnits.size() - 1; ui >= 0; ui--)
      {
        Unit unit = (Unit)this.playerUnits.elementAt(ui);
        if ((!unit.inView) || (!unit.touches(missile)))
          continue;
        this.enemyShots.removeElement(missile);
        // When missile.shooter has kind 100 or more and its attackTarget is not the unit hit,
        // bounceOff is called on that shooter.
        if ((missile.shooter.kind >= 100) && 
          (((Unit)missile.shooter).attackTarget != unit)) {
          ((Unit)missile.shooter).bounceOff();
        }

        // hitBy returns false when the unit does not survive the missile. The unit is then removed
        // and its area, plus 5 px above it, is redrawn.
        if (!unit.hitBy(missile)) {
          this.playerUnits.removeElement(unit);
          this.mapView.invalidateRect(unit.left, unit.top - 5, unit.width, unit.height + 5);

          hit = 1;
          showExplosion(unit);
          // An active unit is the one the toolbar shows, so the selection and the toolbar are
          // cleared with it.
          if (unit.active) {
            this.toolbar.setSelectedUnit(null);
            this.selectedEntity = null;
          }
          break;
        }
        // The unit survived, so only the missile explodes and the scan moves on to the next unit.
        showExplosion(missile);
      }

      if (hit == 0)
      {
        for (int bi = this.playerStructures.size() - 1; bi >= 0; bi--)
        {
          Building building = (Building)this.playerStructures.elementAt(bi);
          if (!building.touches(missile)) {
            continue;
          }
          this.enemyShots.removeElement(missile);
          // absorbHit is given the missile's strength. A false result means it is gone and
          // setFree(building, true) updates its map cells.
          if (!building.absorbHit(missile.strength)) {
            this.playerStructures.removeElement(building);
            this.mapView.setFree(building, true);
            this.mapView.invalidateRect(building.left, building.top - 5, building.width, building.height + 5);

            hit = 1;
            showExplosion(building);
            if (building.active) {
              this.toolbar.setSelectedUnit(null);
              this.selectedEntity = null;
            }
            // The destroyed building was the linked building of the selected kind-0 structure. It
            // is unlinked and unlocked, and the toolbar and placement preview are rebuilt at the
            // cursor.
            if ((this.selectedEntity != null) && (this.selectedEntity.kind == 0) && (((Building)this.selectedEntity).linkedBuilding == building))
            {
              ((Building)this.selectedEntity).linkedBuilding = null;
              ((Building)this.selectedEntity).setLocked(false, false);
              this.toolbar.setSelectedUnit(this.selectedEntity);
              ((Building)this.selectedEntity).previewAt(this.toolbar.getSelectedItem(), this.cursorX, this.cursorY);
            }

            // Losing a player structure of kind 0 schedules state 4, which takes effect 2000 ms
            // later in updateGame.
            if (building.kind == 0) {
              this.stateChangeTime = System.currentTimeMillis();
              this.pendingState = 4;
            }
            break;
          }
          showExplosion(missile);
        }
      }
    }

    // Second pass: player shots against enemy units, then enemy structures. Enemy units are tested
    // whether or not they are in view.
    for (int mi = this.playerShots.size() - 1; mi >= 0; mi--)
    {
      Missile missile = (Missile)this.playerShots.elementAt(mi);
      int hit = 0;

      for (int ui = this.enemyUnits.size() - 1; ui >= 0; ui--)
      {
        Unit unit = (Unit)this.enemyUnits.elementAt(ui);
        if (!unit.touches(missile)) {
          continue;
        }
        this.playerShots.removeElement(missile);
        if ((missile.shooter.kind >= 100) && 
          (((Unit)missile.shooter).attackTarget != unit)) {
          ((Unit)missile.shooter).bounceOff();
        }

        // An enemy unit that does not survive is removed without touching the selection, because
        // only player entities are ever selected.
        if (!unit.hitBy(missile)) {
          this.enemyUnits.removeElement(unit);
          this.mapView.invalidateRect(unit.left, unit.top - 5, unit.width, unit.height + 5);

          hit = 1;
          showExplosion(unit);
          break;
        }
        showExplosion(missile);
      }

      if (hit == 0)
      {
        for (int bi = this.enemyStructures.size() - 1; bi >= 0; bi--)
        {
          Building building = (Building)this.enemyStructures.elementAt(bi);
          if (!building.touches(missile)) {
            continue;
          }
          this.playerShots.removeElement(missile);
          if ((missile.shooter.kind > 100) && 
            (((Unit)missile.shooter).attackTarget != building)) {
            ((Unit)missile.shooter).bounceOff();
          }

          if (!building.absorbHit(missile.strength)) {
            this.enemyStructures.removeElement(building);
            this.mapView.setFree(building, true);
            this.mapView.invalidateRect(building.left, building.top - 5, building.width, building.height + 5);

            hit = 1;
            showExplosion(building);
            // Destroying an enemy structure of kind 4 shows gameTexts[18] and sets
            // missionComplete, exactly like the '#' cheat, and updateGame then moves on to the next
            // step.
            if (building.kind == 4) {
              this.stateChangeTime = System.currentTimeMillis();
              showMessage(GameUtils.gameTexts[18], false);
              this.missionComplete = true;
            }

            break;
          }
          showExplosion(missile);
        }
      }
    }
  }

  /**
   * Keeps one Level for the life of the canvas. Later calls only clear the entity lists, so the
   * map size and cell size chosen the first time stay.
   */
  private void initMapView()
  {
    if (this.mapView != null)
      clearLevel();
    else {
      // Cell size is 5 on screens taller than 80 px, otherwise 3. The map view leaves the bottom
      // 18 px for the toolbar.
      int cellSize = getHeight() > 80 ? 5 : 3;
      this.mapView = new Level(this, getWidth(), getHeight() - 18, cellSize, cellSize);
    }

    // clearLevel nulls both tickers, so they are always rebuilt here after it runs.
    this.movementTicker = new Ticker(this.mapView);
    this.effectTicker = new Ticker(this.mapView);
  }

  /**
   * Entries with kind below 100 are player structures whose cells are released on the map. The
   * others are playerUnits. The repaint rectangle starts 5 px (structures) or 8 px (units) over the
   * sprite.
   */
  public void removeEntity(Sprite entity)
  {
    if (entity == this.selectedEntity) {
      this.selectedEntity = null;
    }
    if (entity.kind < 100) {
      this.playerStructures.removeElement(entity);
      this.mapView.invalidateRect(entity.left, entity.top - 5, entity.width, entity.height + 5);

      this.mapView.setFree(entity, true);
      // Losing the kind-0 structure this way schedules state 4, the same as when a missile
      // destroys it.
      if (entity.kind == 0) {
        this.stateChangeTime = System.currentTimeMillis();
        this.pendingState = 4;
      }
    } else {
      this.playerUnits.removeElement(entity);
      this.mapView.invalidateRect(entity.left, entity.top - 8, entity.width, entity.height + 8);
    }

    showExplosion(entity);
    // The toolbar is always cleared, even when the removed entity was not the selection.
    this.toolbar.setSelectedUnit(null);
  }

  /**
   * Adds one explosion near the sprite centre, shifted 3 px up and left, plus extras at random
   * points inside the sprite. A half-cell-wide sprite gets 3 extras, a cell-wide one gets 7, any
   * other gets none. Extra i starts after i * 70 + 100 ms, so 7 extras span 100..520 ms. Sound
   * index 1, 2 or 0 plays when soundOn is set, and a 100 ms vibration runs when vibrationOn is
   * set.
   */
  public void showExplosion(Sprite sprite)
  {
    int count = 0;
    int soundIndex = -1;
    // Centre of the sprite, shifted 3 px up and left so that the explosion image sits roughly
    // centred.
    int cx = sprite.left + sprite.width / 2 - 3;
    int cy = sprite.top + sprite.height / 2 - 3;
    AnimatedSprite effect = new AnimatedSprite(this, GameUtils.images[4], GameUtils.imageSizes[4][0], GameUtils.imageSizes[4][1], cx, cy, 1, 5, 50, 3);

    this.effects.addElement(effect);
    // setSelected(true) is called on each explosion sprite as it is added.
    effect.setSelected(true);

    if (sprite.width == GameUtils.halfCellWidth) {
      count = 3;
      soundIndex = 1;
    } else if (sprite.width == GameUtils.cellWidth) {
      count = 7;
      soundIndex = 2;
    } else {
      soundIndex = 0;
    }

    for (int i = 0; i < count; i++) {
      AnimatedSprite extra = new AnimatedSprite(this, GameUtils.images[4], GameUtils.imageSizes[4][0], GameUtils.imageSizes[4][1], sprite.left + GameUtils.randomInt(sprite.width), sprite.top + GameUtils.randomInt(sprite.height), 1, 5, 50, 3);

      // Staggers the extras: the first starts after 100 ms and each next one 70 ms later.
      extra.setDelay(i * 70 + 100);
      this.effects.addElement(extra);
      extra.setSelected(true);
    }

    if ((this.soundOn) && (soundIndex != -1)) {
      SoundPlayer.play(soundIndex);
    }
    if (this.vibrationOn)
      GameUtils.vibrate(100);
  }

  /**
   * Returns the first entity whose contains(x, y) holds, searching primary then secondary, each
   * from its last element. Either list may be null.
   */
  public Sprite findEntityAt(Vector primary, Vector secondary, int x, int y)
  {
    if (primary != null) {
      for (int idx = primary.size() - 1; idx >= 0; idx--) {
        Sprite entity = (Sprite)primary.elementAt(idx);
        if (entity.contains(x, y)) {
          return entity;
        }
      }
    }

    if (secondary != null) {
      for (int idx = secondary.size() - 1; idx >= 0; idx--) {
        Sprite entity = (Sprite)secondary.elementAt(idx);
        if (entity.contains(x, y)) {
          return entity;
        }
      }
      return null;
    }

    return null;
  }

  /**
   * Scans player structures in list order and returns the first one of kind 0, or null when there
   * is none. There is no cached reference, so a removed structure is never returned.
   */
  public Building findHeadquarters() {
    for (int i = 0; i < this.playerStructures.size(); i++) {
      Building building = (Building)this.playerStructures.elementAt(i);
      if (building.kind == 0) {
        return building;
      }
    }
    return null;
  }

  /**
   * Marks dirty each in-view entity that is not dirty yet and that overlaps accepts. This runs
   * every play frame with the view rectangle.
   */
  private void redrawEntitiesInRect(Vector entities, int left, int top, int right, int bottom)
  {
    for (int idx = entities.size() - 1; idx >= 0; idx--) {
      Sprite entity = (Sprite)entities.elementAt(idx);
      if ((entity.inView) && (!entity.dirty) && 
        (entity.overlaps(left, top, right, bottom)) && 
        (entity.inView)) {
        entity.dirty = true;
      }
    }
  }

  /**
   * Tries to select the player unit or structure under the cursor. It returns true only when
   * something was hit. On false, keyPressed runs handleSelectionAction with the current selection,
   * so pressing fire on the already selected entity, or on empty ground with nothing selected,
   * issues an order instead.
   */
  private boolean selectEntityAt(boolean forceDeselect)
  {
    boolean changed = false;
    Sprite hit = findEntityAt(this.playerUnits, this.playerStructures, this.cursorX, this.cursorY);
    // Covers both re-pressing on the current selection and an empty spot with no selection (null
    // equals null).
    if (this.selectedEntity == hit) {
      return false;
    }
    // The old selection is dropped only when something new is hit, or when forceDeselect is set.
    if ((forceDeselect) || (hit != null))
    {
      if (this.selectedEntity != null) {
        this.selectedEntity.setSelected(false);
        // A visible message is cleared along with the selection, and the whole view is redrawn.
        // Otherwise only the old entity's area plus 9 px above it and 1 px each side is redrawn.
        if (this.messageVisible) {
          this.messageVisible = false;
          this.confirmMode = false;
          this.messageText = "";
          this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

        }
        else
        {
          this.mapView.invalidateRect(this.selectedEntity.left - 1, this.selectedEntity.top - 9, this.selectedEntity.width + 2, this.selectedEntity.height + 9);

        }

        // A kind-0 selection can carry a linked placement preview, whose rectangle also has to be
        // erased.
        if (this.selectedEntity.kind == 0) {
          Building linked = (Building)((Building)this.selectedEntity).linkedBuilding;
          if (linked != null) {
            this.mapView.invalidateRect(linked.left, linked.top, linked.width, linked.height);
          }
        }
      }

    }

    if (hit != null)
    {
      // Toggles the hit entity. What active reads after this call decides whether it becomes the
      // selection.
      hit.setSelected(!hit.active);
      changed = true; } else {
      if (!forceDeselect) {
        return false;
      }
    }
    // The selection becomes hit only when hit is now active; otherwise it is null.
    this.selectedEntity = hit != null ? (hit.active) && (hit != null) ? hit : null : null;

    this.toolbar.setSelectedUnit((hit != null) && (hit.active) ? hit : null);
    // Entries of kind below 100 are structures, and their placement preview is moved to the cursor
    // for the current toolbar item.
    if ((hit != null) && (hit.active) && (hit.kind < 100)) {
      ((Building)hit).previewAt(this.toolbar.getSelectedItem(), this.cursorX, this.cursorY);
    }
    return changed;
  }

  /**
   * Called every play frame with the view rectangle, so every in-view entity in that area gets
   * repainted.
   */
  public void redrawInRect(int left, int top, int right, int bottom)
  {
    redrawEntitiesInRect(this.playerStructures, left, top, right, bottom);
    redrawEntitiesInRect(this.playerUnits, left, top, right, bottom);
    redrawEntitiesInRect(this.enemyStructures, left, top, right, bottom);
    redrawEntitiesInRect(this.enemyUnits, left, top, right, bottom);
    redrawEntitiesInRect(this.resources, left, top, right, bottom);
    redrawEntitiesInRect(this.playerShots, left, top, right, bottom);
    redrawEntitiesInRect(this.enemyShots, left, top, right, bottom);
  }

  /**
   * Copies the three settings between the fields, the menu check items (labels 1, 3 and 2) and
   * record 1 of "SETTINGS". The record is three bytes, light, vibration and sound, each 1 for on.
   * With no record, all three default to on. A null menu only skips the check items.
   */
  public void syncSettings(boolean save)
  {
    CheckLabel checkLight = null;
    CheckLabel checkVibration = null;
    CheckLabel checkSound = null;
    // Check items are looked up by their label text; any missing item is left out of the copy.
    if (this.menu != null) {
      checkLight = this.menu.findItem(this.menu.labels[1]);
      checkVibration = this.menu.findItem(this.menu.labels[3]);
      checkSound = this.menu.findItem(this.menu.labels[2]);
    }

    // Saving takes the check-item states into the fields first, then writes all three bytes.
    if (save) {
      if (checkLight != null) {
        this.lightOn = checkLight.enabled;
      }
      if (checkVibration != null) {
        this.vibrationOn = checkVibration.enabled;
      }
      if (checkSound != null) {
        this.soundOn = checkSound.enabled;
      }
      byte[] bytes = new byte[3];
      bytes[0] = ((byte)(this.lightOn ? 1 : 0));
      bytes[1] = ((byte)(this.vibrationOn ? 1 : 0));
      bytes[2] = ((byte)(this.soundOn ? 1 : 0));
      GameUtils.writeRecord("SETTINGS", 1, bytes);
      bytes = null;
    } else {
      // Loading fills the fields from the record, or with the all-on defaults, then mirrors them
      // onto the check items.
      byte[] bytes = GameUtils.readRecord("SETTINGS", 1);
      if (bytes != null) {
        this.lightOn = (bytes[0] == 1);
        this.vibrationOn = (bytes[1] == 1);
        this.soundOn = (bytes[2] == 1);
      } else {
        this.lightOn = true;
        this.vibrationOn = true;
        this.soundOn = true;
      }
      bytes = null;
      if (checkLight != null) {
        checkLight.enabled = this.lightOn;
      }
      if (checkVibration != null) {
        checkVibration.enabled = this.vibrationOn;
      }
      if (checkSound != null)
        checkSound.enabled = this.soundOn;
    }
  }

  /**
   * Nothing happens with no selection, or for a kind-104 entity whose available flag is false. For
   * ground entries, a buildable item asks for confirmation and is stored in pendingKey. The
   * confirm key in keyPressed then applies it at the cursor.
   */
  private void handleSelectionAction()
  {
    // Issues the current toolbar item as an order from the selected entity at the cursor.
    if ((this.selectedEntity == null) || ((this.selectedEntity.kind == 104) && (!((BuildingSprite)this.selectedEntity).available)))
    {
      return;
    }if (this.selectedEntity.kind < 100) {
      // Items accepted by Building.isBuildable go through the confirmation question. Other
      // structure items are used right away.
      if (Building.isBuildable(this.toolbar.getSelectedItem())) {
        showMessage(GameUtils.gameTexts[19], true);
        this.pendingKey = this.toolbar.getSelectedItem();
      } else {
        ((Building)this.selectedEntity).useItem(this.toolbar.getSelectedItem(), this.cursorX, this.cursorY);
      }
    } else {
      Unit unit = (Unit)this.selectedEntity;
      // An inactive unit takes no orders.
      if (!unit.active) {
        return;
      }

      Sprite target;
      // Kind 104 units can target only resources. Other units target enemy units or structures
      // under the cursor.
      if (unit.kind != 104) {
        target = findEntityAt(this.enemyUnits, this.enemyStructures, this.cursorX, this.cursorY);
      }
      else {
        target = findEntityAt(null, this.resources, this.cursorX, this.cursorY);
      }

      // Items accepted by Unit.isDestroyOrder also need confirmation before the order is given.
      if (Unit.isDestroyOrder(this.toolbar.getSelectedItem())) {
        showMessage(GameUtils.gameTexts[19], true);
        this.pendingKey = this.toolbar.getSelectedItem();
      } else if (target == null) {
        unit.setOrderAt(this.toolbar.getSelectedItem(), this.cursorX, this.cursorY);
      } else
        unit.setOrder(this.toolbar.getSelectedItem(), target);
    }
  }

  /**
   * Adds the direction and resets acceleration, so every new press starts again at a step of 3 px.
   */
  private void pressDirection(int direction)
  {
    this.scrollDirections |= direction;
    this.scrollSpeed = (this.moveAccumulator = 0);
  }

  /**
   * The bit is XORed only when it is set, so releasing a key that is not held never turns its
   * direction on.
   */
  private void releaseDirection(int direction)
  {
    if ((this.scrollDirections & direction) > 0) {
      this.scrollDirections ^= direction;
      this.scrollSpeed = (this.moveAccumulator = 0);
    }
  }

  /**
   * Scrolls when the cursor comes within 15 px of a view edge. The new centre puts the cursor 15
   * px inside that edge. For example, with viewWidth 128, viewLeft 90 and cursorX 100 the gap is
   * 10, so viewX becomes 100 - 15 + 64 = 149. Returns true when any scrollTo call reports a
   * change.
   */
  private boolean adjustViewToCursor()
  {
    boolean changed = false;
    if (this.cursorX - this.mapView.viewLeft < 15) {
      this.viewX = (this.cursorX - 15 + this.mapView.viewWidth / 2);
      changed |= this.mapView.scrollTo(this.viewX, this.viewY);
    }
    if (this.cursorX - this.mapView.viewLeft > this.mapView.viewWidth - 15) {
      this.viewX = (this.cursorX + 15 - this.mapView.viewWidth / 2);
      changed |= this.mapView.scrollTo(this.viewX, this.viewY);
    }
    if (this.cursorY - this.mapView.viewTop < 15) {
      this.viewY = (this.cursorY - 15 + this.mapView.viewHeight / 2);
      changed |= this.mapView.scrollTo(this.viewX, this.viewY);
    }
    if (this.cursorY - this.mapView.viewTop > this.mapView.viewHeight - 15) {
      this.viewY = (this.cursorY + 15 - this.mapView.viewHeight / 2);
      changed |= this.mapView.scrollTo(this.viewX, this.viewY);
    }
    return changed;
  }

  /**
   * The cursor moves by the held direction bits (1 left, 2 right, 4 up, 8 down), clamped to
   * 0..mapWidth and 0..mapHeight. The step grows with distance moved: scrollSpeed =
   * moveAccumulator / 25, so after 50 px the step is 3 + 2 = 5. scrollSpeed is no longer
   * recalculated once it reaches 15. With the minimap shown, the step is a fixed 30.
   */
  private void moveCursor()
  {
    int step;
    
    if (this.minimapShown)
      step = 30;
    else {
      step = 3 + this.scrollSpeed;
    }
    if (this.scrollDirections != 0) {
      // The cursor's old rectangle is erased before it moves.
      this.mapView.invalidateRect(this.cursorX - this.cursorWidth / 2, this.cursorY - this.cursorHeight / 2, this.cursorWidth, this.cursorHeight);
    }

    if ((this.scrollDirections & 0x1) > 0) {
      if (this.cursorX > 0) {
        // Clamps at the left edge. For example, at cursorX 2 with step 5 the cursor moves only 2
        // px, to 0.
        int delta = step > this.cursorX ? this.cursorX : step;
        this.moveAccumulator += delta;
        this.cursorX -= delta;
      }
    }
    if ((this.scrollDirections & 0x2) > 0) {
      if (this.cursorX < this.mapView.mapWidth) {
        // Clamps at the right edge. With mapWidth 400, cursorX 398 and step 5 the cursor moves 2
        // px.
        int delta = step + this.cursorX > this.mapView.mapWidth ? this.mapView.mapWidth - this.cursorX : step;

        this.moveAccumulator += delta;
        this.cursorX += delta;
      }
    }
    if ((this.scrollDirections & 0x4) > 0) {
      if (this.cursorY > 0) {
        int delta = step > this.cursorY ? this.cursorY : step;
        this.moveAccumulator += delta;
        this.cursorY -= delta;
      }
    }
    if ((this.scrollDirections & 0x8) > 0) {
      if (this.cursorY < this.mapView.mapHeight) {
        int delta = step + this.cursorY > this.mapView.mapHeight ? this.mapView.mapHeight - this.cursorY : step;

        this.moveAccumulator += delta;
        this.cursorY += delta;
      }
    }
    if (this.scrollSpeed < 15) {
      this.scrollSpeed = (this.moveAccumulator / 25);
    }

    // After a scroll, every list's inView flag is recomputed for the new view.
    if (adjustViewToCursor())
      updateAllVisibility();
  }

  public void keyPressed(int key)
  {
    // Keys count only while loading (0), on splash screens (5), in play (2), after state 4 is set,
    // or in any menu.
    if ((this.gameState != 0) && (this.gameState != 5) && (this.gameState != 2) && (this.gameState != 4) && (!this.inMenu))
    {
      return;
    }if ((splashCounter < splashIndices.length) && ((this.gameState == 0) || ((this.gameState == 5) && (!this.inMenu))))
    {
      if ((System.currentTimeMillis() - this.splashTime <= 1000L) || ((splashCounter != splashIndices.length - 1) && 
        (GameUtils.images[splashIndices[(splashCounter + 1)]] == null))) {
        return;
      }

      this.splashImage = GameUtils.images[splashIndices[splashCounter]];
      this.splashWidth = GameUtils.imageSizes[splashIndices[splashCounter]][0];
      this.splashHeight = GameUtils.imageSizes[splashIndices[splashCounter]][1];
      this.splashBackground = splashColors[splashCounter];
      splashCounter += 1;
      this.splashTime = System.currentTimeMillis();
      this.needsRepaint = true;
      return;
    }

    // The first key after the splashes opens the main menu. It loads settings, plays sound 3 if
    // sound is on, and releases the loaded images.
    if (this.gameState == 5) {
      this.gameState = -1;
      this.menu = new Menu(this.menuX, this.menuY, this.menuWidth, getHeight() - this.menuY - 2, false);

      syncSettings(false);
      this.inMenu = true;
      this.splashImage = null;
      System.gc();
      this.needsRepaint = true;
      if ((SoundPlayer.ready) && (this.soundOn)) {
        SoundPlayer.play(3);
      }
      GameUtils.releaseImages();
      return;
    }
    // Translates the key into an action number. Every case below pairs a direction or fire action
    // with the digit action that means the same thing.
    int action = mapKeyToAction(key);

    // In a menu, fire or action 1 first just closes an open dialog.
    if ((this.inMenu) && ((action == 2) || (action == 1)) && 
      (dismissDialog())) {
      return;
    }

    if (handleCheatCode(key)) {
      return;
    }

    // While state 4 is on or scheduled, any key leaves the level and returns to the main menu.
    if ((this.gameState == 4) || (this.pendingState == 4)) {
      synchronized (this.playerUnits) {
        this.gameState = -1;
        this.pendingState = -1;
        this.stateChangeTime = 0L;
        clearLevel();
      }
      this.menu = new Menu(this.menuX, this.menuY, this.menuWidth, getHeight() - this.menuY - 2, false);

      this.inMenu = true;
      this.messageVisible = false;
      this.messageStartTime = 0L;
      this.messageText = "";
      return;
    }

    switch (action)
    {
    // Action 0 or key 1. In a menu this unchecks the current item. In play it moves to the next
    // toolbar item, moves the preview and cancels any pending question.
    case 0:
    case 8:
      if (this.inMenu) {
        handleMenuSelection(false, true);
      } else {
        this.toolbar.advance();
        if ((this.selectedEntity != null) && (this.selectedEntity.kind < 100)) {
          ((Building)this.selectedEntity).previewAt(this.toolbar.getSelectedItem(), this.cursorX, this.cursorY);
        }

        if ((this.messageVisible) && (this.confirmMode)) {
          this.messageVisible = false;
          this.confirmMode = false;
          this.messageText = "";
          this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

          this.toolbar.confirming = false;
          this.toolbar.dirty = true;
        }
      }break;
    // Action 1 or key 3. In a menu this checks or opens the current item. In play it answers a
    // pending question with yes, or otherwise opens the pause menu.
    case 1:
    case 10:
      if (this.inMenu) {
        handleMenuSelection(true, false);
      } else if ((this.messageVisible) && (this.confirmMode)) {
        // The question goes first, so a message the order shows (no money or room) stays.
        this.messageVisible = false;
        this.confirmMode = false;
        this.messageText = "";
        this.toolbar.confirming = false;
        this.toolbar.dirty = true;
        this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

        if (this.selectedEntity != null) {
          if (this.selectedEntity.kind < 100) {
            ((Building)this.selectedEntity).useItem(this.pendingKey, this.cursorX, this.cursorY);
          }
          else {
            ((Unit)this.selectedEntity).setOrderAt(this.pendingKey, this.cursorX, this.cursorY);
          }
        }
      } else {
        openMenu();
      }break;
    // Fire or key 5 closes, in turn, a dialog, then a timed message. After that it toggles the
    // menu item, or selects or gives orders in play.
    case 2:
    case 12:
      if ((key == -1) || (key == -4)) break;
      if (dismissDialog())
        return;
      if ((this.messageVisible) && (!this.confirmMode)) {
        this.messageVisible = false;
        this.confirmMode = false;
        this.messageText = "";
        this.toolbar.confirming = false;
        this.toolbar.dirty = true;
        this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

        return;
      }
      if (this.inMenu) {
        handleMenuSelection(true, true);
      } else {
        if (this.gameState == 1) return;
        // Selecting a different entity uses up the key; re-pressing on the current selection
        // issues the order.
        if (!selectEntityAt(false))
          handleSelectionAction();
      }break;
    // Left or key 4. In a menu it acts like action 0. It always sets the left scroll bit and
    // clears right, so both are never held together.
    case 5:
    case 11:
      if (this.inMenu) {
        handleMenuSelection(false, true);
      }
      releaseDirection(2);
      pressDirection(1);
      break;
    // Right or key 6. In a menu it acts like action 1, and it sets the right scroll bit in place
    // of left.
    case 6:
    case 13:
      if (this.inMenu) {
        handleMenuSelection(true, false);
      }
      releaseDirection(1);
      pressDirection(2);
      break;
    // Up or key 2. In a menu it moves the highlight, unless a dialog is open, where the up bit
    // scrolls the dialog in updateGame instead.
    case 3:
    case 9:
      if (this.inMenu)
      {
        if (this.dialog == null) {
          this.menu.previous();
        }
        this.needsRepaint = true;
      }
      releaseDirection(8);
      pressDirection(4);
      break;
    // Down or key 8, the mirror of the up case.
    case 4:
    case 15:
      if (this.inMenu)
      {
        if (this.dialog == null) {
          this.menu.next();
        }
        this.needsRepaint = true;
      }
      releaseDirection(4);
      pressDirection(8);
      break;
    // Key 0 toggles the minimap and the cursor overlay together. Hiding the minimap recentres
    // the cursor in the view and moves the placement preview there.
    case 7:
      if (this.inMenu) break;
      this.minimapShown = (!this.minimapShown);
      this.showCursorOverlay = (!this.showCursorOverlay);

      if (!this.minimapShown) {
        this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

        this.toolbar.dirty = true;
        this.cursorX = (this.mapView.viewLeft + this.mapView.viewWidth / 2);
        this.cursorY = (this.mapView.viewTop + this.mapView.viewHeight / 2);
        snapSelectedToGrid();
      }

      if (!this.showCursorOverlay) {
        this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

      }

      break;
    // Key '*', when it does not complete a cheat code, clears the selection flag on every unit and
    // structure on both sides, and clears the toolbar.
    case 18:
      if (this.inMenu) {
        break;
      }

      for (int i = 0; i < this.playerUnits.size(); i++) {
        ((Sprite)this.playerUnits.elementAt(i)).setSelected(false);
      }
      for (int i = 0; i < this.enemyUnits.size(); i++) {
        ((Sprite)this.enemyUnits.elementAt(i)).setSelected(false);
      }
      for (int i = 0; i < this.playerStructures.size(); i++) {
        ((Sprite)this.playerStructures.elementAt(i)).setSelected(false);
      }
      for (int i = 0; i < this.enemyStructures.size(); i++) {
        ((Sprite)this.enemyStructures.elementAt(i)).setSelected(false);
      }
      this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

      this.selectedEntity = null;
      this.toolbar.setSelectedUnit(null);
    }
  }

  public void keyReleased(int key)
  {
    // Releases are tracked only in play or in a menu, which are the states that read
    // scrollDirections.
    if ((this.gameState != 2) && (!this.inMenu)) return;

    switch (mapKeyToAction(key)) {
    case 3:
    case 9:
      releaseDirection(4);
      break;
    case 4:
    case 15:
      releaseDirection(8);
      break;
    case 5:
    case 11:
      releaseDirection(1);
      break;
    case 6:
    case 13:
      releaseDirection(2);
    }
  }

  private int mapKeyToAction(int key)
  {
    // -500 is left for keys with neither a code mapping nor a game action, and no handler case
    // matches it.
    int action = -500;
    switch (key) {
    case 49:
      action = 8;
      break;
    case 50:
      action = 9;
      break;
    case 51:
      action = 10;
      break;
    case 52:
      action = 11;
      break;
    case 53:
      action = 12;
      break;
    case 54:
      action = 13;
      break;
    case 55:
      action = 14;
      break;
    case 56:
      action = 15;
      break;
    case 57:
      action = 16;
      break;
    case 48:
      action = 7;
      break;
    case 35:
      action = 17;
      break;
    case 42:
      action = 18;
      break;
    // These codes give action 0 or 1, swapped when softKeysSwapped is set.
    case -4:
    case -7:
    case 22:
      action = this.softKeysSwapped ? 0 : 1;
      break;
    case -1:
    case -6:
    case 21:
      action = this.softKeysSwapped ? 1 : 0;
    }

    // A reported game action (Canvas UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) replaces the code
    // mapping. The exception is a code mapping that already means the same thing. For example, key
    // 2 (code 50) maps to 9, and if the device reports UP for it the action becomes 3, which
    // keyPressed handles the same way.
    switch (getGameAction(key))
    {
    case 1:
      if (action != 8) action = 3;
      break;
    case 2:
      // Code -6 keeps its action 0 or 1 even when the device reports LEFT for it.
      if ((key != -6) && (action != 9)) action = 5;
      break;
    case 5:
      if ((key != -7) && (action != 18)) action = 6;
      break;
    case 6:
      if (action != 10) action = 4;
      break;
    case 8:
      // FIRE does not replace actions 0, 1 or 17.
      if ((action != 0) && (action != 1) && (action != 17))
        action = 2;
      break;
    }

    return action;
  }

  public void drawMessage(Graphics graphics, String text, boolean awaitConfirm)
  {
    // The box is messageWidth wide (text width plus 16, set in showMessage) and centred 8 px above
    // the screen middle. The text is drawn black and then white 1 px up and left, which gives it a
    // shadow.
    int width = this.messageWidth;
    int height = this.labelFont.getHeight() + 10;
    int x = (getWidth() - width) / 2;
    int y = (getHeight() - height) / 2 - 8;
    MessageBox.drawFrame(graphics, x, y, width, height, 13303808);

    graphics.setFont(this.labelFont);
    graphics.setColor(0);
    graphics.drawString(text, x + 10, y + 7, 20);
    graphics.setColor(16777215);
    graphics.drawString(text, x + 9, y + 6, 20);
  }

  /**
   * Does nothing until GameUtils.images exists. Inside a menu, image 13 is drawn at the top right
   * and image 1 sits 2 px from the top, with the menu placed under it through menuY. Outside a
   * menu, image 1 is centred.
   */
  public void drawTitleScreen(Graphics graphics)
  {
    if (GameUtils.images == null) {
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    if ((this.inMenu) && (GameUtils.images[13] != null)) {
      graphics.drawImage(GameUtils.images[13], getWidth() - GameUtils.imageSizes[13][0], 0, 20);
    }

    if (GameUtils.images[1] == null) return;
    if (!this.inMenu) {
      graphics.drawImage(GameUtils.images[1], (getWidth() - GameUtils.imageSizes[1][0]) / 2, (getHeight() - GameUtils.imageSizes[1][1]) / 2, 20);
    }
    else
      graphics.drawImage(GameUtils.images[1], (getWidth() - GameUtils.imageSizes[1][0]) / 2, 2, 20);
  }

  /**
   * Caches mapView.isVisible for each entity. inView limits which player units enemy shots test
   * and which entities get marked dirty.
   */
  public void updateVisibility(Vector entities)
  {
    for (int idx = entities.size() - 1; idx >= 0; idx--) {
      Sprite entity = (Sprite)entities.elementAt(idx);
      entity.inView = this.mapView.isVisible(entity);
    }
  }

  /**
   * Called after the view scrolls and after a level loads, so inView always matches the current
   * view.
   */
  public void updateAllVisibility() {
    updateVisibility(this.playerStructures);
    updateVisibility(this.playerUnits);
    updateVisibility(this.enemyStructures);
    updateVisibility(this.enemyUnits);
    updateVisibility(this.resources);
    updateVisibility(this.playerShots);
    updateVisibility(this.enemyShots);
  }

  public void paint(Graphics graphics)
  {
    if (this.hidden) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());

      graphics.setColor(16776960);
      graphics.drawString(GameUtils.gameTexts[22], (getWidth() - this.labelFont.stringWidth(GameUtils.gameTexts[22])) / 2, (getHeight() - this.labelFont.getHeight()) / 2, 20);

      return;
    }

    if ((this.gameState == 0) || (this.gameState == 5))
    {
      // The first paint in state 0 or 5 builds the toolbar as an 18 px strip at the bottom. It
      // also tells GameUtils the size of the map area above it.
      if (this.toolbar == null) {
        this.toolbar = new ActionBar(this, 0, getHeight() - 18, getWidth(), 18);

        GameUtils.setScreenSize(getWidth(), getHeight() - 18);
      }

      if (this.needsRepaint) {
        graphics.setColor(this.splashBackground);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        if (this.splashImage != null)
          graphics.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, 20);
        else {
          drawTitleScreen(graphics);
        }
        this.needsRepaint = false;
      }

      if (this.gameState == 0) {
        int barWidth = getWidth() - 10;
        // Loading bar fill = (barWidth - 2) * bytesLoaded / bytesTotal. On a 128 px screen barWidth
        // is 118, so half loaded gives 58. When loading completes, fill is set to the full width.
        int fill = (int)((long)((barWidth - 2) * GameUtils.bytesLoaded) / GameUtils.bytesTotal);
        int barY = getHeight() - 15;

        if (GameUtils.bytesTotal == GameUtils.bytesLoaded) {
          fill = barWidth;
        }

        graphics.setColor(9961472);
        graphics.fillRect(6, barY, barWidth, 2);
        graphics.setColor(16711680);
        graphics.drawRect(5, barY - 1, barWidth, 3);
        graphics.fillRect(6, barY, fill, 2);
      }

      return;
    }
    // The menu is drawn only when a redraw was requested, or not at all while a dialog is open.
    if ((this.inMenu) && (this.needsRepaint))
    {
      this.needsRepaint = false;
      drawTitleScreen(graphics);
      if (this.dialog == null) {
        this.menu.paint(graphics);
      }
    }
    // An open dialog is the last thing painted. In a menu, labels[13] is added at the bottom
    // right, in gray.
    if (this.dialog != null)
    {
      this.dialog.paint(graphics);
      if (this.inMenu)
      {
        graphics.setFont(Menu.font);
        graphics.setColor(8421504);
        graphics.drawString(this.menu.labels[13], getWidth() - this.labelFont.stringWidth(this.menu.labels[13]) - 1, getHeight() - this.labelFont.getHeight() - 1, 20);
      }

      return;
    }
    if ((this.inMenu) && (this.messageVisible) && (this.messageText != "")) {
      drawMessage(graphics, this.messageText, this.confirmMode);
    }

    // State 1 covers the screen with gameTexts[14] while loadMap works. loadMap forces this paint
    // before it starts.
    if (this.gameState == 1)
    {
      Font font = Font.getFont(0, 0, 0);
      graphics.setFont(font);
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());

      graphics.setColor(16776960);
      graphics.drawString(GameUtils.gameTexts[14], (getWidth() - font.stringWidth(GameUtils.gameTexts[14])) / 2, (getHeight() - font.getHeight()) / 2, 20);
    }

    if (((this.gameState != 2) && (this.gameState != 4)) || (this.inMenu))
    {
      return;
    }if ((this.mapView.mapWidth < getWidth()) || (this.mapView.mapHeight < getHeight()))
    {
      graphics.setColor(0);
      graphics.fillRect(this.mapView.mapWidth, 0, getWidth() - this.mapView.mapWidth, this.toolbar.y);

      graphics.fillRect(0, this.mapView.mapHeight, getWidth(), this.toolbar.y - this.mapView.mapHeight);
    }

    this.mapView.paintTiles(graphics, 0, 0);

    // Draws back to front: resources, enemy structures, enemy units, shots, effects, player
    // structures, player units. The selection is drawn again last so it is on top.
    for (int i = this.resources.size() - 1; i >= 0; i--) {
      ((Building)this.resources.elementAt(i)).paint(graphics);
    }
    for (int i = this.enemyStructures.size() - 1; i >= 0; i--) {
      ((Building)this.enemyStructures.elementAt(i)).paint(graphics);
    }
    for (int i = this.enemyUnits.size() - 1; i >= 0; i--) {
      ((Unit)this.enemyUnits.elementAt(i)).paint(graphics);
    }
    for (int i = this.playerShots.size() - 1; i >= 0; i--) {
      ((Missile)this.playerShots.elementAt(i)).paint(graphics);
    }
    for (int i = this.enemyShots.size() - 1; i >= 0; i--) {
      ((Missile)this.enemyShots.elementAt(i)).paint(graphics);
    }
    for (int i = this.effects.size() - 1; i >= 0; i--) {
      ((AnimatedSprite)this.effects.elementAt(i)).paint(graphics);
    }
    for (int i = this.playerStructures.size() - 1; i >= 0; i--) {
      ((Building)this.playerStructures.elementAt(i)).paint(graphics);
    }
    for (int i = this.playerUnits.size() - 1; i >= 0; i--) {
      ((Unit)this.playerUnits.elementAt(i)).paint(graphics);
    }
    if (this.selectedEntity != null) {
      if (this.selectedEntity.kind < 100)
        ((Building)this.selectedEntity).paint(graphics);
      else
        ((Unit)this.selectedEntity).paint(graphics);
    }
    // The overlay and cursor are clipped to the map view so they stay off the toolbar.
    graphics.setClip(0, 0, this.mapView.viewWidth, this.mapView.viewHeight);

    this.mapView.paintOverlay(graphics);
    if (this.showCursorOverlay)
    {
      graphics.drawImage(GameUtils.images[6], this.cursorX - this.mapView.viewLeft - this.cursorWidth / 2, this.cursorY - this.mapView.viewTop - this.cursorHeight / 2, 20);

      // The preview of an unlocked linked building is outlined white when mapView.isPlaceable
      // accepts it, red otherwise.
      if ((this.selectedEntity != null) && 
        (this.selectedEntity.kind == 0) && 
        (!((Building)this.selectedEntity).locked) && 
        (((Building)this.selectedEntity).linkedBuilding != null)) {
        Building preview = (Building)((Building)this.selectedEntity).linkedBuilding;

        if (this.mapView.isPlaceable(preview))
          graphics.setColor(16777215);
        else {
          graphics.setColor(16711680);
        }

        graphics.drawRect(preview.left - this.mapView.viewLeft, preview.top - this.mapView.viewTop, preview.width - 1, preview.height - 1);

        for (int i = 0; i < preview.width / 5; i++) {
          graphics.drawLine(i * 5 + preview.left - this.mapView.viewLeft, preview.height - 1 + preview.top - this.mapView.viewTop, preview.width - 1 + preview.left - this.mapView.viewLeft, i * 5 + preview.top - this.mapView.viewTop);

          graphics.drawLine(0 + preview.left - this.mapView.viewLeft, i * 5 + preview.top - this.mapView.viewTop, i * 5 + preview.left - this.mapView.viewLeft, preview.top - this.mapView.viewTop);
        }
      }
    }

    // With minimapShown, the bottom strip shows the minimap instead of the toolbar.
    if (this.minimapShown)
    {
      int barX = 0;
      // The strip is the minimap height plus 15 px. The minimap is centred across the screen, 10
      // px below the top of the strip.
      int barY = getHeight() - (this.mapView.getMinimapHeight() + 15);
      int barWidth = getWidth() - 0;
      int barHeight = this.mapView.getMinimapHeight() + 15;

      graphics.setColor(9961472);
      graphics.setClip(barX, barY, barWidth, barHeight);
      graphics.fillRect(barX, barY, barWidth, barHeight);

      graphics.setColor(16711680);
      graphics.drawLine(barX + 6, barY + 3, barX + 6, getHeight() - 3);

      graphics.drawLine(getWidth() - 6, barY + 3, getWidth() - 6, getHeight() - 3);

      graphics.drawLine(barX + 3, barY + 6, getWidth() - 3, barY + 6);

      this.mapView.paintMinimap(graphics, barX + (getWidth() - this.mapView.getMinimapWidth()) / 2, barY + 10);
    }
    else {
      this.toolbar.paint(graphics);
    }

    if (this.messageVisible) {
      drawMessage(graphics, this.messageText, this.confirmMode);
    }
  }

  /**
   * Empties every entity list and resets selection. It calls toolbar.setSelectedUnit, so it relies
   * on paint having built the toolbar first. It nulls both tickers, so initMapView must run before
   * play resumes.
   */
  private void clearLevel()
  {
    if (this.mapView != null) {
      this.mapView.refreshFog(true);
    }
    this.playerUnits.removeAllElements();
    this.enemyUnits.removeAllElements();
    this.playerStructures.removeAllElements();
    this.enemyStructures.removeAllElements();
    this.resources.removeAllElements();
    this.playerShots.removeAllElements();
    this.enemyShots.removeAllElements();
    this.effects.removeAllElements();

    this.movementTicker = null;
    this.effectTicker = null;
    this.selectedEntity = null;
    this.toolbar.setSelectedUnit(null);
    System.gc();
  }

  private void loadMap(int mapIndex, int unitIndex)
  {
    // Switching to state 1 and forcing a paint puts the loading text on screen before the blocking
    // reads below.
    this.gameState = 1;
    repaint();
    serviceRepaints();
    clearLevel();
    initMapView();

    // Tiles come from map_<mapIndex>.tae, texts from map_<mapIndex>.txt, and the entities and
    // starting values from the roster for step unitIndex.
    byte[] bytes = GameUtils.readResource("map_" + mapIndex + ".tae", 0);

    this.mapView.loadTiles(bytes, 0);
    this.mapView.loadTexts("map_" + mapIndex + ".txt");
    this.levelCount = this.mapView.getLevelCount();
    bytes = null;
    System.gc();
    UnitRoster roster = this.mapView.loadLevel(unitIndex);
    // Starting money comes from roster.money.
    this.money = roster.money;
    this.mapName = roster.name;
    this.mapDescription = roster.description;

    for (int i = roster.getCount() - 1; i >= 0; i--)
    {
      Sprite entity = roster.getUnit(i);

      switch (entity.kind)
      {
      // The kind-0 entity sets the start cursor and view centre. The centre is clamped so the
      // view stays inside the right and bottom map edges: with mapWidth 400, viewWidth 160 and
      // cursor 380, viewX becomes 319. The entity then falls through to be listed like the other
      // ground types.
      case 0:
        this.cursorX = entity.left;
        this.cursorY = entity.top;
        this.viewX = this.cursorX;
        this.viewY = this.cursorY;
        if (this.viewX > this.mapView.mapWidth - this.mapView.viewWidth / 2) {
          this.viewX = (this.mapView.mapWidth - this.mapView.viewWidth / 2 - 1);
        }
        if (this.viewY > this.mapView.mapHeight - this.mapView.viewHeight / 2) {
          this.viewY = (this.mapView.mapHeight - this.mapView.viewHeight / 2 - 1);
        }
        this.mapView.scrollTo(this.viewX, this.viewY);
      case 1:
      case 2:
      case 4:
      case 6:
      case 7:
        if (((Building)entity).enemyOwned)
          this.enemyStructures.addElement(entity);
        else
          this.playerStructures.addElement(entity);
        break;
      case 5:
        this.resources.addElement(entity);
        break;
      case 100:
        this.enemyUnits.addElement(entity);
        break;
      case 101:
      case 102:
      case 103:
      case 104:
        this.playerUnits.addElement(entity);
        break;
      default:
        break;
      } 
    }
    // Each player unit clears the fog in radius 2 around its position.
    for (int i = this.playerUnits.size() - 1; i >= 0; i--) {
      Unit building = (Unit)this.playerUnits.elementAt(i);
      this.mapView.reveal(building.left, building.top, 2);
    }

    // Each player structure reveals a radius of twice its width in half cells, so one two half
    // cells wide reveals radius 4. Both sides' structures then mark their map cells as taken.
    for (int i = this.playerStructures.size() - 1; i >= 0; i--) {
      Building unit = (Building)this.playerStructures.elementAt(i);
      this.mapView.reveal(unit.left, unit.top, unit.width / GameUtils.halfCellWidth * 2);

      this.mapView.setFree(unit, false);
    }
    for (int i = this.enemyStructures.size() - 1; i >= 0; i--) {
      Building unit = (Building)this.enemyStructures.elementAt(i);
      this.mapView.setFree(unit, false);
    }
    // Wall pieces pick their variant only after every structure is listed, because each variant
    // depends on its neighbours.
    updateWallVariants(this.playerStructures);
    updateWallVariants(this.enemyStructures);

    this.mapView.refreshFog(false);
    // Play starts with no held directions and the map name as a timed message. Once that message
    // fades, updateGame opens the briefing dialog.
    this.gameState = 2;
    this.missionComplete = false;
    this.levelStarted = false;
    this.scrollDirections = 0;
    updateAllVisibility();
    showMessage(roster.name, false);
  }

  public void startGame()
  {
    this.gameState = 0;
    this.needsRepaint = true;
    // The loop starts before loading so that it can repaint the loading bar while loadResources
    // runs on this thread.
    this.gameThread = new Thread(this);
    this.gameThread.start();

    GameUtils.loadResources();

    // When image 2 has a recorded width of 1, image 1 becomes the second splash.
    if ((GameUtils.imageSizes[2][0] == 1) && (splashIndices[1] == 2)) {
      splashIndices[1] = 1;
    }
    SoundPlayer.load(getClass());

    // The menu starts below the title image, with a 10 px gap on screens taller than 128 px and 4
    // px otherwise.
    if (getHeight() > 128) {
      this.menuY = (GameUtils.imageSizes[1][1] + 10);
    }
    else
      this.menuY = (GameUtils.imageSizes[1][1] + 4);
    this.gameState = 5;
    this.needsRepaint = true;
  }

  public void stopGame()
  {
    // run checks gameState at the top of each pass, so the thread ends after the frame it is in.
    this.gameState = 100;
    this.gameThread = null;
  }

  public void run()
  {
    while (this.gameState != 100)
    {
      // While the canvas is off screen the loop polls every 100 ms. When it is shown again, the
      // whole view is invalidated so the map redraws.
      while (!isShown()) {
        try {
          Thread.sleep(100L);
        }
        catch (Exception ignore)
        {
        }
        if ((!isShown()) || (this.mapView == null)) continue;
        this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);
      }

      // Returning after hideNotify opens the pause menu, so play never resumes by itself.
      if (this.hidden) {
        openMenu();
      }
      long currentTimeMillis = System.currentTimeMillis();

      if (this.gameState == 2) {
        if (this.movementTicker != null)
          this.movementTicker.process(2);
        if (this.effectTicker != null) {
          this.effectTicker.process(6);
        }
      }
      updateGame(System.currentTimeMillis());

      repaint();
      serviceRepaints();
      try {
        // Pads each frame to 60 ms. A frame that took 45 ms sleeps 15 ms, and one over 60 ms does
        // not sleep.
        long sleepTime = 60L - (System.currentTimeMillis() - currentTimeMillis);
        if (sleepTime > 0L)
          Thread.sleep(sleepTime);
      }
      catch (Exception ignore)
      {
      }
    }
  }

  private void updateGame(long now)
  {
    // Backlight level is 100 with lightOn, otherwise 0.
    if (now - this.lastLightUpdate > 1000L) {
      this.lastLightUpdate = now;
      GameUtils.setLight(this.lightOn ? 100 : 0);
    }

    // An open dialog freezes the game: the held up and down bits only scroll it.
    if (this.dialog != null) {
      if ((this.scrollDirections & 0x4) > 0) {
        this.dialog.scrollUp();
        this.needsRepaint = true;
      }
      if ((this.scrollDirections & 0x8) > 0) {
        this.dialog.scrollDown();
        this.needsRepaint = true;
      }
      return;
    }

    // Outside the menu, splashes also advance by themselves every 6000 ms, but only once the next
    // image has loaded.
    if ((this.gameState == 0) || ((splashCounter < splashIndices.length) && (!this.inMenu)))
    {
      if (now - this.splashTime > 6000L) {
        if ((GameUtils.images == null) || (splashCounter >= splashIndices.length) || (GameUtils.images[splashIndices[splashCounter]] == null)) {
          return;
        }
        this.splashImage = GameUtils.images[splashIndices[splashCounter]];
        this.splashWidth = GameUtils.imageSizes[splashIndices[splashCounter]][0];
        this.splashHeight = GameUtils.imageSizes[splashIndices[splashCounter]][1];
        this.splashBackground = splashColors[splashCounter];
        splashCounter += 1;
        this.splashTime = now;
        this.needsRepaint = true;
      }
      return;
    }

    // Timed messages disappear 1700 ms after showMessage. Confirmation messages, stamped 0, stay
    // until a key answers them.
    if (this.messageVisible) {
      if (!this.confirmMode) {
        if (now - this.messageStartTime > 1700L) {
          this.messageVisible = false;
          this.messageText = "";
          if (this.inMenu) {
            this.menu.dirty = true;
            this.needsRepaint = true;
          }
          if (this.gameState == 2) {
            this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

          }

        }

      }

    }

    // Nothing below runs while a map loads or a menu is open, so the game is paused.
    if ((this.gameState == 1) || (this.inMenu)) {
      return;
    }
    // The switch to pendingState happens 2000 ms after stateChangeTime was stamped. If gameState
    // is -1 by then, the stamp is cleared without switching. A key that leaves the level clears
    // the pending state and the lists on the event thread, so this and play hold the lists' lock.
    synchronized (this.playerUnits) {
    if (this.stateChangeTime != 0L) {
      if (now - this.stateChangeTime > 2000L) {
        this.stateChangeTime = 0L;
        if (this.gameState != -1) {
          this.gameState = this.pendingState;
          this.pendingState = -1;
          if (this.gameState == 4) {
            showMessage(GameUtils.gameTexts[16], false);
            // Doubling the stamp puts its 1700 ms expiry far in the future, so the state 4 message
            // stays until a key leaves the level.
            this.messageStartTime *= 2L;
          }
        }
      }
    }
    }
    // After a win, once the wait and its message are over, the next step loads. Past levelCount
    // the map number goes up and the step restarts at 1. For example, with levelCount 3, step 3
    // becomes step 1 of the next map.
    if ((this.stateChangeTime == 0L) && (this.missionComplete))
    {
      if (!this.messageVisible)
      {
        this.mapStep += 1;
        if (this.mapStep > this.levelCount) {
          this.mapStep = 1;
          this.mapNumber += 1;
        }
        // When there is no next map file, the game returns to the main menu with a dialog of
        // labels[18] and the cheat-code list.
        if (!GameUtils.resourceExists("map_" + this.mapNumber + ".tae"))
        {
          this.gameState = -1;
          clearLevel();
          this.menu = new Menu(this.menuX, this.menuY, this.menuWidth, getHeight() - this.menuY - 2, false);

          syncSettings(false);
          this.inMenu = true;
          int dw = getWidth() - 20;
          int dh = getHeight() - 24;
          this.dialog = new MessageBox(this, this.menu.labels[11], this.menu.labels[18] + "|" + "1298* - unhide map|1298# - next level|12986 - add 1000 moneys|" + "12989 - repair selected object|", 5, 24, dw, dh, -1, 16777215, 1);

          this.missionComplete = false;
          return;
        }
        loadMap(this.mapNumber, this.mapStep);
        return;
      }
    }
    synchronized (this.playerUnits) {
    if (this.gameState == 2) {
      // The briefing dialog is at least 92 by 61 px and is centred. It opens once per level, after
      // the map-name message.
      if ((!this.inMenu) && (!this.messageVisible) && (!this.levelStarted)) {
        int dw = getWidth() - 20;
        int dh = getHeight() - 30;
        if (dw < 92) dw = 92;
        if (dh < 61) dh = 61;
        this.levelStarted = true;
        this.dialog = new MessageBox(this, this.mapName, this.mapDescription, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, 15645474, 16777215, 0);

      }

      // With 60 ms frames this gap is always over 10 ms, so a held direction moves the cursor once
      // per frame and drags the placement preview with it.
      if (now - this.lastMoveTick > 10L) {
        this.lastMoveTick = now;
        if (this.scrollDirections != 0) {
          moveCursor();
          snapSelectedToGrid();
        }
      }

      // Entities update before collisions, so shots fired this frame are tested in the same frame.
      for (int i = this.playerUnits.size() - 1; i >= 0; i--) {
        ((BuildingSprite)this.playerUnits.elementAt(i)).update(now);
      }
      for (int i = this.enemyUnits.size() - 1; i >= 0; i--) {
        ((BaseSprite)this.enemyUnits.elementAt(i)).update(now);
      }
      for (int i = this.enemyStructures.size() - 1; i >= 0; i--) {
        ((Building)this.enemyStructures.elementAt(i)).update(now);
      }
      for (int i = this.playerStructures.size() - 1; i >= 0; i--) {
        ((Building)this.playerStructures.elementAt(i)).update(now);
      }
      resolveCollisions();
      // A missile that dies without a hit still calls bounceOff on a shooter with kind 100 or
      // more.
      for (int i = this.playerShots.size() - 1; i >= 0; i--) {
        Missile shot = (Missile)this.playerShots.elementAt(i);

        shot.update(now);
        if (!shot.alive) {
          this.playerShots.removeElement(shot);
          if (shot.shooter.kind >= 100) {
            ((Unit)shot.shooter).bounceOff();
          }
        }
      }
      for (int i = this.enemyShots.size() - 1; i >= 0; i--) {
        Missile shot = (Missile)this.enemyShots.elementAt(i);
        shot.update(now);
        if (!shot.alive) {
          this.enemyShots.removeElement(shot);
          if (shot.shooter.kind >= 100) {
            ((Unit)shot.shooter).bounceOff();
          }
        }
      }
      // Finished effects erase their rectangle and are removed.
      for (int i = this.effects.size() - 1; i >= 0; i--) {
        AnimatedSprite effect = (AnimatedSprite)this.effects.elementAt(i);
        effect.update(now);
        if (!effect.isActive()) {
          this.mapView.invalidateRect(effect.left, effect.top, effect.width, effect.height);

          this.effects.removeElement(effect);
        }
      }
      this.toolbar.update(now);
      redrawInRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);
    }
    }
  }

  /**
   * This picks the kind-6 entries and sets each one's variant from its grid neighbours among
   * them. The grid cell is left / halfCellWidth, top / halfCellHeight. hasWest is set by a
   * neighbour one column to the right (col + 1), and hasNorth by one row below. Variants: E+W 0, E
   * only 7, W only 6, N+S 1, N only 8, S only 9, W+N 2, E+N 3, S+W 4, S+E 5. An entry with no
   * neighbour keeps its old variant.
   */
  private void updateWallVariants(Vector buildingList)
  {
    // Only kind-6 entries take part, and each is compared only with other kind-6 entries from the
    // same list.
    Vector roads = new Vector();
    for (int i = buildingList.size() - 1; i >= 0; i--) {
      Building building = (Building)buildingList.elementAt(i);
      if (building.kind == 6) {
        roads.addElement(building);
      }
    }
    if (roads.size() == 0) {
      return;
    }
    for (int i = roads.size() - 1; i >= 0; i--) {
      Building road = (Building)roads.elementAt(i);
      int count = 0;
      int col = road.left / GameUtils.halfCellWidth;
      int row = road.top / GameUtils.halfCellHeight;
      int hasEast = 0;
      int hasWest = 0;
      int hasSouth = 0;
      int hasNorth = 0;
      int none = -1;
      // The variant is recomputed after each neighbour is checked. Once the last neighbour is done
      // it reflects all of them.
      for (int other = roads.size() - 1; other >= 0; other--) {
        if (i == other)
          continue;
        Building neighbour = (Building)roads.elementAt(other);
        int ncol = neighbour.left / GameUtils.halfCellWidth;
        int nrow = neighbour.top / GameUtils.halfCellHeight;
        if (row == nrow) {
          if (col == ncol - 1) hasWest = 1;
          if (col == ncol + 1) hasEast = 1;
        } else if (col == ncol) {
          if (row == nrow - 1) hasNorth = 1;
          if (row == nrow + 1) hasSouth = 1;
        }
        int oldVariant = road.variant;
        if ((hasEast != 0) && (hasWest != 0)) {
          road.variant = 0;
        } else if ((hasNorth == 0) && (hasSouth == 0) && ((hasEast != 0) || (hasWest != 0))) {
          if (hasEast != 0) road.variant = 7; else
            road.variant = 6;
        } else if ((hasNorth != 0) && (hasSouth != 0)) {
          road.variant = 1;
        } else if ((hasEast == 0) && (hasWest == 0) && ((hasNorth != 0) || (hasSouth != 0))) {
          if (hasNorth != 0) road.variant = 8; else
            road.variant = 9;
        } else if ((hasWest != 0) && (hasNorth != 0)) {
          road.variant = 2;
        } else if ((hasEast != 0) && (hasNorth != 0)) {
          road.variant = 3;
        } else if ((hasSouth != 0) && (hasWest != 0)) {
          road.variant = 4;
        } else if ((hasSouth != 0) && (hasEast != 0)) {
          road.variant = 5;
        }if (oldVariant != road.variant)
          this.mapView.invalidateRect(road.left, road.top, road.width, road.height);
      }
    }
  }

  /**
   * Snaps the unlocked linked preview of a selected kind-0 structure to the half-cell grid under
   * the cursor. For example, with a half-cell width of 10, cursorX 47 puts it at left 40. Its old
   * rectangle is erased before it moves.
   */
  private void snapSelectedToGrid() {
    if ((this.selectedEntity != null) && (this.selectedEntity.kind == 0) && (!((Building)this.selectedEntity).locked) && 
      (((Building)this.selectedEntity).linkedBuilding != null)) {
      int snapX = this.cursorX / GameUtils.halfCellWidth * GameUtils.halfCellWidth;
      int snapY = this.cursorY / GameUtils.halfCellHeight * GameUtils.halfCellHeight;
      Building linked = (Building)((Building)this.selectedEntity).linkedBuilding;
      this.mapView.invalidateRect(linked.left, linked.top, linked.width, linked.height);

      linked.left = snapX;
      linked.top = snapY;
    }
  }

  /**
   * Returns false when no dialog is open. Otherwise it clears the field before disposing, and
   * requests a redraw of the map, toolbar and menu, whichever of them exist.
   */
  private boolean dismissDialog() {
    if (this.dialog == null) return false;
    MessageBox finished = this.dialog;
    this.dialog = null;
    if ((!this.inMenu) && (this.mapView != null)) {
      this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

      this.toolbar.dirty = true;
    }
    this.needsRepaint = true;
    if (this.menu != null)
      this.menu.dirty = true;
    finished.dispose();
    return true;
  }

  private void loadSavedGame() {
    int start = 0;
    int unitX = 0;
    int unitY = 0;
    int hasSelection = 0;

    this.gameState = 1;
    repaint();
    serviceRepaints();
    clearLevel();
    initMapView();

    // Reads back the layout saveGame writes: Level state, three single bytes, five 16-bit
    // big-endian values, a selection flag with an optional position, and then entity records.
    byte[] bytes = GameUtils.readRecord("SAVE", 1);
    int pos = this.mapView.loadState(bytes, start);
    this.mapNumber = (bytes[(pos++)] & 0xFF);
    this.mapStep = (bytes[(pos++)] & 0xFF);
    this.levelCount = (bytes[(pos++)] & 0xFF);
    // Each 16-bit value is the high byte shifted 8 places plus the low byte. For example, bytes 1
    // and 44 give 300.
    this.cursorX = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

    this.cursorY = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

    this.viewX = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

    this.viewY = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

    this.money = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

    if (bytes[(pos++)] == 1) {
      hasSelection = 1;
      unitX = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

      unitY = ((bytes[(pos++)] & 0xFF) << 8 & 0xFF00 | bytes[(pos++)] & 0xFF);

      this.selectedEntity = findEntityAt(this.playerUnits, this.playerStructures, unitX, unitY);
    }

    // Each remaining record starts with a type byte that Sprite.create dispatches on, and
    // entity.load returns the offset just past its record. Each entity goes to the list given by
    // the kind split used in loadMap: 5 to resources, below 100 to enemy or player structures,
    // exactly 100 to enemyUnits, and the rest to playerUnits.
    while (pos < bytes.length - 1) {
      Sprite entity = Sprite.create(bytes[pos] & 0xFF);
      entity.game = this;
      pos = entity.load(bytes, pos);
      if (entity.kind == 5) {
        this.resources.addElement(entity);
      }
      else if (entity.kind < 100) {
        if (((Building)entity).enemyOwned)
          this.enemyStructures.addElement(entity);
        else {
          this.playerStructures.addElement(entity);
          // An active entity becomes the selection while loading. The saved position, if there is
          // one, overrides this afterwards.
          if (entity.active)
            this.selectedEntity = entity;
        }
      }
      else
      {
        if (entity.kind == 100) {
          this.enemyUnits.addElement(entity);
        } else {
          this.playerUnits.addElement(entity);
          if (entity.active) {
            this.selectedEntity = entity;
          }
        }
      }
    }
    // The selection is found again by position now that the lists are filled, and the toolbar
    // shows it.
    if (hasSelection != 0) {
      this.selectedEntity = findEntityAt(this.playerUnits, this.playerStructures, unitX, unitY);
      this.toolbar.setSelectedUnit(this.selectedEntity);
    }
    updateAllVisibility();
    this.scrollDirections = 0;
    this.gameState = 2;
  }

  private void saveGame() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    // position is threaded through the Level and each entity's save in turn, in the list order
    // loadSavedGame reads back.
    int position = this.mapView.save(stream, 0);
    stream.write(this.mapNumber);
    stream.write(this.mapStep);
    stream.write(this.levelCount);
    // 16-bit values are written high byte first. ByteArrayOutputStream.write keeps only the low 8
    // bits, so, for example, money 70000 reads back as 4464.
    stream.write(this.cursorX / 256);
    stream.write(this.cursorX % 256);

    stream.write(this.cursorY / 256);
    stream.write(this.cursorY % 256);

    stream.write(this.viewX / 256);
    stream.write(this.viewX % 256);

    stream.write(this.viewY / 256);
    stream.write(this.viewY % 256);

    stream.write(this.money / 256);
    stream.write(this.money % 256);

    stream.write(this.selectedEntity != null ? 1 : 0);
    if (this.selectedEntity != null) {
      stream.write(this.selectedEntity.left / 256);
      stream.write(this.selectedEntity.left % 256);

      stream.write(this.selectedEntity.top / 256);
      stream.write(this.selectedEntity.top % 256);
    }
    for (int i = 0; i < this.resources.size(); i++) {
      position = ((Building)this.resources.elementAt(i)).save(stream, position);
    }

    for (int i = 0; i < this.enemyStructures.size(); i++) {
      position = ((Building)this.enemyStructures.elementAt(i)).save(stream, position);
    }

    // Only complete player structures are saved; unfinished ones are dropped from the save.
    for (int i = 0; i < this.playerStructures.size(); i++) {
      Building building = (Building)this.playerStructures.elementAt(i);
      if (building.complete)
        position = building.save(stream, position);
    }
    for (int i = 0; i < this.enemyUnits.size(); i++) {
      position = ((Unit)this.enemyUnits.elementAt(i)).save(stream, position);
    }

    for (int i = 0; i < this.playerUnits.size(); i++) {
      position = ((Unit)this.playerUnits.elementAt(i)).save(stream, position);
    }

    byte[] bytes = stream.toByteArray();
    GameUtils.writeRecord("SAVE", 1, bytes);
    try {
      stream.close();
    } catch (Exception ignore) {
    }
    stream = null;
    System.gc();
  }

  public void openMenu()
  {
    // Does nothing while the pause menu is already open. The forced paint first flushes any
    // pending screen update.
    if (this.gameState == 3)
      return;
    repaint();
    serviceRepaints();

    this.hidden = false;
    this.gameState = 3;
    if (this.dialog != null) {
      this.dialog.dispose();
      this.dialog = null;
      System.gc();
    }

    // The pause menu is built with true, where the main-menu paths pass false. Any open dialog is
    // disposed first.
    this.menu = new Menu(this.menuX, this.menuY, this.menuWidth, getHeight() - this.menuY - 2, true);

    syncSettings(false);
    this.inMenu = true;
    this.messageVisible = false;
    this.messageText = "";
    this.menu.dirty = true;
    this.needsRepaint = true;
  }

  public void showMessage(String text, boolean awaitConfirm)
  {
    this.messageText = text;
    // Confirmation messages get stamp 0 so the timeout in updateGame never hides them. The toolbar
    // is also marked as confirming.
    this.messageStartTime = (awaitConfirm ? 0L : System.currentTimeMillis());

    this.messageVisible = true;
    this.confirmMode = awaitConfirm;
    this.toolbar.confirming = awaitConfirm;
    this.toolbar.dirty = true;
    // Width is the text width plus 16 px of padding, used by drawMessage to size the box.
    this.messageWidth = (this.labelFont.stringWidth(text) + 16);
  }

  public CalraVikCanvas(CalraVikMIDlet midlet)
  {
    this.softKeysSwapped = false;

    this.splashTime = 0L;
    this.labelFont = Font.getFont(0, 1, 8);
    instance = this;
    this.midlet = midlet;
    this.gameState = -1;
    this.pendingState = -1;
    this.scrollDirections = 0;
    this.minimapShown = false;
    this.selectedEntity = null;
    this.moveAccumulator = (this.scrollSpeed = 0);
    this.splashImage = null;
    this.stateChangeTime = 0L;
    this.lastLightUpdate = 0L;
    this.paused = false;
    this.showCursorOverlay = true;
    this.softKeysSwapped = false;
    try {
      // getAppProperty returns null when the property is absent, and the exception that causes is
      // caught, so the keys stay unswapped. Any case of "yes" turns swapping on.
      this.softKeysSwapped = ((MIDlet)midlet).getAppProperty("Turn-Soft-Keys").toUpperCase().equals("YES");
    }
    catch (Exception ignore)
    {
    }
    this.messageStartTime = 0L;
    this.messageVisible = false;
    this.messageText = "";
    this.levelStarted = false;
    // On screens wider than 128 px the 90 px menu is centred, otherwise it stays at x 5.
    if (getWidth() > 128) {
      this.menuX = ((getWidth() - 90) / 2);
    }
    this.inMenu = false;
    this.mapView = null;

    this.playerUnits = new Vector();
    this.enemyUnits = new Vector();
    this.playerStructures = new Vector();
    this.enemyStructures = new Vector();
    this.resources = new Vector();
    this.playerShots = new Vector();
    this.enemyShots = new Vector();
    this.effects = new Vector();
    this.missionComplete = false;
    this.menuWidth = (getWidth() > 100 ? 90 : 80);

    // With no menu yet, this only loads the three setting fields from the record.
    syncSettings(false);
    GameUtils.init(getClass());
  }

  private void handleMenuSelection(boolean previous, boolean shouldRepaint)
  {
    // Dispatches on the selected item's text. fire passes (true, true), action 1 and right pass
    // (true, false), action 0 and left pass (false, true). Every command item acts only when
    // previous is true.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[4])) {
      if (!previous) {
        return;
      }
      ((MIDlet)this.midlet).notifyDestroyed();
      return; }
    // labels[0] starts a new game at map 1, step 1, after dropping the menu.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[0]))
    {
      if (!previous)
        return;
      this.inMenu = false;
      this.menu.pointerReleased();
      this.menu = null;
      System.gc();

      this.mapStep = 1;
      this.mapNumber = 1;
      loadMap(this.mapNumber, this.mapStep);
      SoundPlayer.stop2();
      return; }
    // labels[5] resumes play: it drops the menu, redraws the whole view and returns to state 2
    // with no held directions.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[5]))
    {
      if (!previous)
        return;
      this.inMenu = false;
      this.menu.pointerReleased();
      this.menu = null;
      System.gc();

      this.mapView.invalidateRect(this.mapView.viewLeft, this.mapView.viewTop, this.mapView.viewWidth, this.mapView.viewHeight);

      this.gameState = 2;
      this.scrollDirections = 0;
      this.toolbar.dirty = true;
      return; }
    // labels[12] reloads the current map step from scratch.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[12]))
    {
      if (!previous)
        return;
      this.inMenu = false;
      this.menu.pointerReleased();
      this.menu = null;
      System.gc();
      loadMap(this.mapNumber, this.mapStep);
      return; }
    // labels[6] opens a dialog with the MIDlet-Version property, or 1.0.0 when that is absent, and
    // labels[16].
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[6]))
    {
      if (!previous)
        return;
      int dw = getWidth() - 20;
      int dh = getHeight() - 24;
      String version = ((MIDlet)this.midlet).getAppProperty("MIDlet-Version");
      if (version == null) {
        version = "1.0.0";
      }
      this.dialog = new MessageBox(this, this.menu.labels[6], "CalraVik|" + version + "|" + this.menu.labels[16], 5, 24, dw, dh, -1, 16777215, 1);

      this.needsRepaint = true;
      return; }
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[7]))
    {
      if (!previous)
        return;
      int dw = getWidth() - 20;
      int dh = getHeight() - 24;
      String credits = this.menu.labels[17];
      this.dialog = new MessageBox(this, this.menu.labels[7], credits, 5, 24, dw, dh, -1, 16777215, 1);

      this.needsRepaint = true;
      return; }
    // labels[8] leaves the level, clears it and rebuilds the menu items with false, staying in the
    // menu.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[8]))
    {
      if (!previous)
        return;
      this.gameState = -1;
      clearLevel();
      this.menu.buildItems(false);
      this.menu.dirty = true;
      this.needsRepaint = true;
      return; }
    // labels[9] writes the SAVE record and shows gameTexts[17].
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[9]))
    {
      if (!previous)
        return;
      saveGame();
      showMessage(GameUtils.gameTexts[17], false);
      this.needsRepaint = true;
      return; }
    // labels[10] restores from the SAVE record. levelStarted is set so the briefing dialog does
    // not open again.
    if (this.menu.items[this.menu.selected].text.equals(this.menu.labels[10]))
    {
      if (!previous)
        return;
      this.inMenu = false;
      this.menu.pointerReleased();
      this.menu = null;
      System.gc();
      loadSavedGame();
      this.levelStarted = true;
      SoundPlayer.stop2();
      return; }
    // Any other item is a setting check item. (true, true) toggles it, (true, false) checks it and
    // (false, true) unchecks it, and the result is saved at once.
    if (this.dialog == null)
    {
      boolean wasSoundOn = this.soundOn;
      if ((previous) && (shouldRepaint)) {
        this.menu.toggleCurrent();
        this.needsRepaint = true;
      } else if (previous) {
        if (this.menu.checkCurrent())
          this.needsRepaint = true;
      } else if ((shouldRepaint) && (this.menu.uncheckCurrent()))
        this.needsRepaint = true;
      syncSettings(true);
      // Turning soundOn off stops playback at once.
      if ((wasSoundOn) && (!this.soundOn))
        SoundPlayer.stop2();
    }
  }

  /**
   * Called when the canvas leaves the screen. During play it sets hidden so the run loop opens the
   * pause menu. In a menu it only requests a full redraw for when the canvas returns.
   */
  public void hideNotify()
  {
    if (!this.inMenu) {
      this.hidden = true;
    } else {
      this.needsRepaint = true;
      this.menu.dirty = true;
    }
  }

}
