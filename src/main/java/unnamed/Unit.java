/*
 * An order from setOrder or setOrderAt sets a state code, and moveTo picks a free goal with
 * placeAt. startPath then queues a Connection on movementTicker for kind 100 or on effectTicker
 * otherwise. Later, update collects the result from that same ticker and turns its nodes into
 * waypoints, while also running the selection blink and the hit flash. Each call to move takes one
 * step in direction, slides along one axis when the full step is blocked, and steers toward nextX,
 * nextY or the target. save and load keep a byte record of 16-bit big-endian fields, and linked
 * sprites are stored by their top-left corner and found again through game.findEntityAt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite that moves on a half-cell grid along waypoints from a queued path request. Much of its
 * behaviour branches on kind, chiefly the values 100 and 104.
 */
public class Unit extends Sprite {

    public int direction;
    /**
     * Order code from setOrder or setOrderAt. The constructor starts it at 51, and 54 is never
     * stored because that order removes the unit instead.
     */
    private int state;
    public boolean steppingAside;
    public boolean active2;
    public int ammo;
    public int range2;
    public int counter2;
    public int targetX;
    public int targetY;
    /**
     * Sprite named by orders 52 and 53; it is saved as its top-left corner and looked up again on
     * load.
     */
    public Sprite attackTarget;
    public Sprite lastShooter;
    /**
     * True from startPath until update finds the ticker's answer or clearPath drops the request.
     */
    public boolean requestPending;
    public boolean arrived;
    /**
     * True while the unit heads for targetX, targetY. A successful path result or bounceOff sets
     * it; arrival, a failed result or a blocked routed step clears it.
     */
    public boolean pathing;
    public Vector waypoints;
    /**
     * Index of the next waypoint to take, or -1 when there is no route.
     */
    public int waypointIndex;
    /**
     * Pixel centre of the waypoint currently being walked to.
     */
    public int nextX;
    public int nextY;
    public boolean paused = false;
    /**
     * Set once startPath has queued a request since the last moveTo. While it is set, a blocked
     * move slides on one axis rather than asking for a new path.
     */
    public boolean routing;
    public boolean flashing;
    public int cooldown2;
    public long hitTime;
    public long actionTime;
    public Building building;
    public long spawnTime;
    public int level;


    /**
     * game is assigned before setSelected(false), so the deselect in the constructor can already
     * invalidate the map rectangle. The sprite is one half cell in size.
     */
    public Unit(CalraVikCanvas game, int kind, int direction, int column, int row) {
        super(column, row, GameUtils.cellWidth / 2, GameUtils.cellHeight / 2);
        this.active2 = true;
        this.game = game;
        this.kind = kind;
        this.direction = direction;
        state = 51;
        setSelected(false);
        pathing = false;
        requestPending = false;
        waypoints = new Vector();
        attackTarget = null;
        lastShooter = null;
        arrived = false;
        routing = false;
        flashing = false;
        hitTime = 0;
        steppingAside = false;
    }


    /**
     * The vector may be the one handed over by a ticker result in update, and it is emptied in
     * place.
     */
    public void clearPath() {
        if (requestPending == true) {
            requestPending = false;
        }
        waypointIndex = -1;
        waypoints.removeAllElements();
    }

    /**
     * Reads the layout written by save, in the same order, and returns the index just past the
     * record. A 16-bit field is high byte then low byte: 1 and 44 give 300.
     */
    public int load(byte[] data, int index) {
        kind = data[index++] & 255;
        left = ((data[index++] & 255) << 8) + (data[index++] & 255);
        top = ((data[index++] & 255) << 8) + (data[index++] & 255);
        targetX = ((data[index++] & 255) << 8) + (data[index++] & 255);
        targetY = ((data[index++] & 255) << 8) + (data[index++] & 255);
        active = data[index++] == 1;
        hitPoints = ((data[index++] & 255) << 8) + (data[index++] & 255);
        strength = ((data[index++] & 255) << 8) + (data[index++] & 255);
        // direction and state are read as signed bytes, so a direction of -1, which save writes as
        // 255, comes back as -1.
        direction = data[index++];
        state = data[index++];
        pathing = data[index++] == 1;
        inView = data[index++] == 1;
        active2 = data[index++] == 1;
        routing = data[index++] == 1;
        // The local count shadows the field. The nodes read below are added to the field's vector.
        int waypoints = data[index++] & 255;
        waypointIndex = data[index++] & 255;
        // 255 is the marker save writes for -1, meaning no route.
        waypointIndex = waypointIndex == 255 ? -1 : waypointIndex;
        nextX = ((data[index++] & 255) << 8) + (data[index++] & 255);
        nextY = ((data[index++] & 255) << 8) + (data[index++] & 255);
        for (int i = 0; i < waypoints; i++) {
            SearchNode path = new SearchNode();
            path.column = (byte) (data[index++] & 255);
            path.row = (byte) (data[index++] & 255);
            this.waypoints.addElement(path);
        }
        // Only kind 104 carries range2 and ammo, matching save.
        if (kind == 104) {
            range2 = ((data[index++] & 255) << 8) + (data[index++] & 255);
            ammo = data[index++] & 255;
        }
        boolean hasLink = data[index++] == 1;
        if (hasLink) {
            int x = ((data[index++] & 255) << 8) + (data[index++] & 255);
            int y = ((data[index++] & 255) << 8) + (data[index++] & 255);
            // Which lists are searched depends on kind: resources for 104, the player lists for
            // 100, and the enemy lists for any other kind.
            if (kind == 104) {
                attackTarget = game.findEntityAt(game.resources, null, x, y);
            } else if (kind == 100) {
                attackTarget = game.findEntityAt(game.playerUnits, game.playerStructures, x, y);
            } else {
                attackTarget = game.findEntityAt(game.enemyUnits, game.enemyStructures, x, y);
            }
        }
        hasLink = data[index++] == 1;
        if (hasLink) {
            int x = ((data[index++] & 255) << 8) + (data[index++] & 255);
            int y = ((data[index++] & 255) << 8) + (data[index++] & 255);
            building = (Building) game.findEntityAt(game.playerStructures, null, x, y);
        }
        return index;
    }

    /**
     * Each 16-bit value is split by /256 and %256 into the two bytes load joins back, and
     * ByteArrayOutputStream.write keeps only the low 8 bits of each int. The index argument is
     * returned as given.
     */
    public int save(ByteArrayOutputStream out, int index) {
        out.write(kind); // 1
        out.write(left / 256);
        out.write(left % 256); // 3
        out.write(top / 256);
        out.write(top % 256); // 5
        out.write(targetX / 256);
        out.write(targetX % 256); // 7
        out.write(targetY / 256);
        out.write(targetY % 256); // 9
        out.write(active ? 1 : 0); // 10
        out.write(hitPoints / 256);
        out.write(hitPoints % 256);
        out.write(strength / 256);
        out.write(strength % 256); // 14
        out.write(direction); // 15
        out.write(state); // 16
        out.write(pathing ? 1 : 0); // 17
        out.write(inView ? 1 : 0); // 18
        out.write(active2 ? 1 : 0); // 19
        out.write(routing ? 1 : 0); // 20
        out.write(waypoints.size()); // 21
        out.write(waypointIndex == -1 ? 255 : waypointIndex); // 22
        out.write(nextX / 256);
        out.write(nextX % 256); // 24
        out.write(nextY / 256);
        out.write(nextY % 256); // 26
        for (int i = 0; i < waypoints.size(); i++) {
            SearchNode path = (SearchNode) waypoints.elementAt(i);
            out.write(path.column);
            out.write(path.row);
        }
        if (kind == 104) {
            out.write(range2 / 256);
            out.write(range2 % 256);
            out.write(ammo);
        }
        // A flag byte of 1 comes before the link's left and top, and 0 means no link; load reads
        // the same flag.
        out.write(attackTarget != null ? 1 : 0);
        if (attackTarget != null) {
            out.write(attackTarget.left / 256);
            out.write(attackTarget.left % 256);
            out.write(attackTarget.top / 256);
            out.write(attackTarget.top % 256);
        }
        out.write(building != null ? 1 : 0);
        if (building != null) {
            out.write(building.left / 256);
            out.write(building.left % 256);
            out.write(building.top / 256);
            out.write(building.top % 256);
        }
        return index;
    }

    public void paint(Graphics g) {
        // A kind 104 unit is drawn only while active2 is set.
        if (dirty && inView && (kind != 104 || active2)) {
            // Clearing dirty means the unit is redrawn only after update or another caller sets it
            // again.
            dirty = false;
            GameUtils.clipTo(g, left - game.mapView.viewLeft, top - game.mapView.viewTop, width, height);
            // The sheet column comes from direction, with -1 using column 0, and the row comes
            // from kind - 100. Anchor 20 is TOP | LEFT.
            g.drawImage(GameUtils.images[11], left - game.mapView.viewLeft - (direction == -1 ? 0 : direction) * width, top - game.mapView.viewTop - (kind - 100) * height, 20);
            // Selected units get an outline. A kind 100 unit shows it only while its blink counter
            // runs.
            if (active && (kind != 100 || counter > 0)) {
                // Counting down from 11, odd values and 0 use the first colour and even values the
                // second, so the outline alternates on each 50 ms step.
                if (counter == 0 || counter % 2 == 1) {
                    g.setColor(kind == 100 ? 16744576 : 0xff00);
                } else {
                    g.setColor(kind == 100 ? 8388608 : 0x6000);
                }
                g.drawRect(left - game.mapView.viewLeft, top - game.mapView.viewTop, width - 1, height - 1);
            }
            if (flashing || active) {
                // The clip opens a strip above the sprite: 3 px for one bar, or 7 px so a kind
                // 104 unit's second bar at -8 also shows.
                GameUtils.clipTo(g, left - game.mapView.viewLeft, top - game.mapView.viewTop - (kind == 104 ? 8 : 4), width, kind == 104 ? 7 : 3);
                // This bar sits 4 px above the sprite and is given hitPoints and strength; a
                // selected kind 104 unit also gets a second bar 8 px above, given range2.
                GameUtils.drawBar(g, left - game.mapView.viewLeft, top - game.mapView.viewTop - 4, width - 1, 10551200, hitPoints, strength);
                if (active && kind == 104) {
                    GameUtils.drawBar(g, left - game.mapView.viewLeft, top - game.mapView.viewTop - 8, width, 10526975, 49, range2);
                }
            }
        }
    }

    /**
     * If the point is free it becomes the goal as is. Otherwise the code searches square rings of
     * half cells around the half cell holding the point, with radius 1 to 9, and takes the centre
     * of the first free cell. It returns false and leaves the goal unchanged when all nine rings
     * are blocked.
     */
    private boolean placeAt(int wx, int wy) {
        if (game.mapView.isFree(wx, wy, true)) {
            targetX = wx;
            targetY = wy;
            return true;
        }
        int x = wx / GameUtils.halfCellWidth;
        int y = wy / GameUtils.halfCellHeight;
        int dx = -1;
        int dy = -1;
        // For each offset i it tests the ring's top, bottom, left and right sides in that order.
        // With the point in half cell (10,7), ring 1 tries (10,6), (10,8), (9,7) and (11,7).
        // Because i stops one short of factor, corner cells such as (8,5) in ring 2 are not
        // tested.
        for (int factor = 1; factor < 10; factor++) {
            for (int i = -factor + 1; i < factor; i++) {
                if (game.mapView.isFree((x + i) * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2, (y - factor) * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2, true)) {
                    dx = x + i;
                    dy = y - factor;
                } else if (game.mapView.isFree((x + i) * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2, (y + factor) * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2, true)) {
                    dx = x + i;
                    dy = y + factor;
                } else if (game.mapView.isFree((x - factor) * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2, (y + i) * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2, true)) {
                    dx = x - factor;
                    dy = y + i;
                } else if (game.mapView.isFree((x + factor) * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2, (y + i) * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2, true)) {
                    dx = x + factor;
                    dy = y + i;
                }
                if (dx != -1 && dy != -1) {
                    break;
                }
            }
            if (dx != -1 && dy != -1) {
                break;
            }
        }
        if (dx != -1 && dy != -1) {
            targetX = dx * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2;
            targetY = dy * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2;
            return true;
        }
        return false;
    }

    /**
     * The end node is passed into the start node, and the Connection carries both plus this unit
     * so the ticker can match the answer to it.
     */
    private void startPath(int sx, int sy, int ex, int ey) {
        SearchNode endNode = new SearchNode(null, null, 0, ex, ey);
        SearchNode startNode = new SearchNode(null, endNode, 0, sx, sy);
        // clearPath resets requestPending, so it has to run before the flags below are set, or the
        // new request would be forgotten.
        clearPath();
        routing = true;
        requestPending = true;
        Connection path = new Connection(this, startNode, endNode);
        // update looks the answer up in the ticker chosen by the same kind test, so the two
        // choices have to match.
        if (kind == 100) {
            game.movementTicker.add(path);
        } else {
            game.effectTicker.add(path);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Reads a different record layout from load: it skips fixed blocks around kind, position, hit
     * points and direction, and returns the index past the record, which kind 100 makes 6 bytes
     * longer.
     */
    public int loadExtra(byte[] data, int index) {
        index += 4;
        kind = data[index++];
        left = ((data[index++] & 255) << 8) + (data[index++] & 255);
        top = ((data[index++] & 255) << 8) + (data[index++] & 255);
        // Positions are stored in 15 px half-cell units and rescaled to the current grid. With
        // cellWidth 24, a left of 45 becomes 45/15*12 = 36.
        if (GameUtils.cellWidth != 30) {
            left = left / 15 * (GameUtils.cellWidth / 2);
            top = top / 15 * (GameUtils.cellHeight / 2);
        }
        index += 4;
        index++;
        hitPoints = ((data[index++] & 255) << 8) + (data[index++] & 255);
        // strength starts equal to hitPoints, and hitBy lowers strength.
        strength = hitPoints;
        index += 4;
        index++;
        direction = data[index++] & 255;
        if (kind == 100) {
            index += 4;
            index++;
            index++;
        }
        return index;
    }

    /**
     * Tries the full step first. A routed unit that is blocked tries x alone and then y alone,
     * turning to a straight direction. If every option fails, the unit either asks for a path or,
     * if it is already routing, stops.
     */
    public void move() {
        int deltaX = game.mapView.deltaX(direction);
        int deltaY = game.mapView.deltaY(direction);
        boolean moved = false;
        int steps = 0;
        int curDirection = direction;
        if (game.mapView.canMove(this, deltaX, deltaY, true)) {
            left += deltaX;
            top += deltaY;
            moved = true;
            // After a step on a route, it turns toward the waypoint only if the step in the new
            // direction is open.
            if (waypointIndex != -1) {
                int def = game.mapView.nextDirection(direction, left + halfWidth, top + halfHeight, nextX, nextY);
                int dx = game.mapView.deltaX(def);
                int dy = game.mapView.deltaY(def);
                if (game.mapView.canMove(this, dx, dy, true)) {
                    direction = def;
                }
            }
        } else if (routing && left != left + deltaX && game.mapView.canMove(this, deltaX, 0, true)) {
            // The condition left != left + deltaX holds only when deltaX is non-zero. Direction
            // then becomes 2 or 6 to match the axis moved on.
            left += deltaX;
            moved = true;
            if (deltaX > 0) {
                direction = 2;
            } else if (deltaX < 0) {
                direction = 6;
            }
        } else if (routing && top != top + deltaY && game.mapView.canMove(this, 0, deltaY, true)) {
            // Vertical slide, with direction 4 for down and 0 for up.
            top += deltaY;
            moved = true;
            if (deltaY > 0) {
                direction = 4;
            } else if (deltaY < 0) {
                direction = 0;
            }
        } else {
            // Asks for a route from the half cell holding the unit's centre to the half cell
            // holding the target.
            if (!routing) {
                int x = targetX / GameUtils.halfCellWidth;
                int y = targetY / GameUtils.halfCellHeight;
                startPath((left + halfWidth) / GameUtils.halfCellWidth, (top + halfHeight) / GameUtils.halfCellHeight, x, y);
            } else {
                pathing = false;
            }
            return;
        }
        // With no route, the unit steers straight at the target on every step.
        if (!routing && waypointIndex == -1) {
            direction = game.mapView.nextDirection(direction, left + halfWidth, top + halfHeight, targetX, targetY);
        }
        if (moved) {
            inView = game.mapView.isVisible(this);
        }
        if (waypointIndex != -1 && waypoints.size() > waypointIndex) {
            // The centre is checked against nextX±1 and nextY±1, so a waypoint at x 45 counts as
            // reached from a centre between 44 and 46.
            if (inRange(nextX - 1, nextX + 1, left + halfWidth) && inRange(nextY - 1, nextY + 1, top + halfHeight)) {
                advanceWaypoint();
            }
        } else if (pathing) {
            // Without waypoints the unit steers directly at the target and stops pathing once its
            // rectangle contains that point.
            int def = game.mapView.nextDirection(direction, left + halfWidth, top + halfHeight, targetX, targetY);
            deltaX = game.mapView.deltaX(def);
            deltaY = game.mapView.deltaY(def);
            if (game.mapView.canMove(this, deltaX, deltaY, true)) {
                direction = def;
            }
            if (contains(targetX, targetY)) {
                pathing = false;
            }
        }
        if (moved || curDirection != direction) {
            // A selected unit repaints 9 px above itself so the bars drawn at 4 and 8 px above are
            // covered.
            if (active) {
                game.mapView.invalidateRect(left - 1, top - 9, width + 2, height + 9);
            } else {
                game.mapView.invalidateRect(left, top - 1, width, height + 1);
            }
        }
    }

    /**
     * Only 54 gives true. Codes 50 to 53 and any other value give false.
     */
    public static boolean isDestroyOrder(int index) {
        boolean dead = false;
        switch (index) {
            case 50:
            case 51:
            case 52:
            case 53:
                dead = false;
                break;

            case 54:
                dead = true;
                break;
        }
        return dead;
    }

    /**
     * Picks a point away from attackTarget along the dominant axis, at the same distance. With the
     * centre at (100,50) and the target's corner at (90,48), deltaX is 10 and deltaY is 2, so the
     * goal becomes (left+10, top). It does nothing while the unit is already pathing.
     */
    public void bounceOff() {
        if (!pathing && attackTarget != null) {
            int deltaX = (left + halfWidth) - attackTarget.left;
            int deltaY = (top + halfHeight) - attackTarget.top;
            pathing = true;
            steppingAside = true;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                targetX = left + deltaX;
                targetY = top;
            } else {
                targetX = left;
                targetY = top + deltaY;
            }
            game.mapView.invalidateRect(left - 1, top - 9, width + 2, height + 9);
        }
    }

    public void setOrder(int index, Sprite target) {
        // Order 54 removes the unit at once, and nothing else changes.
        if (index == 54) {
            alive = false;
            game.removeEntity(this);
            return;
        }
        // The old target is deselected and the path cleared before moveTo starts a new request
        // toward the target's centre.
        state = index;
        if (attackTarget != null) {
            attackTarget.setSelected(false);
            attackTarget = null;
        }
        steppingAside = false;
        arrived = false;
        clearPath();
        moveTo(target.left + target.width / 2, target.top + target.height / 2);
        // Order 52 keeps the target and marks it selected, and order 53 keeps it and sets ammo to
        // 1.
        if (index == 52) {
            attackTarget = target;
            attackTarget.setSelected(true);
        }
        if (index == 53) {
            attackTarget = target;
            ammo = 1;
        }
    }

    public void setOrderAt(int index, int wx, int wy) {
        if (index == 54) {
            alive = false;
            game.removeEntity(this);
            return;
        }
        state = index;
        if (attackTarget != null) {
            attackTarget.setSelected(false);
            attackTarget = null;
        }
        arrived = false;
        steppingAside = false;
        clearPath();
        // A wx or wy of -1 means no movement: the order is recorded without a goal.
        if (!(wx == -1 || wy == -1)) {
            moveTo(wx, wy);
        }
        if (index == 53) {
            attackTarget = null;
            ammo = 1;
        }
    }

    public void setSelected(boolean select) {
        active = select;
        if (select) {
            // update lowers counter by one each time more than 50 ms have passed. For kind 100
            // that ends the selection once it reaches 0, after at least 11 such steps.
            counter = 11;
            timestamp = System.currentTimeMillis();
        } else if (game != null) {
            game.mapView.invalidateRect(left, top - 5, width, height);
        }
    }

    public void moveTo(int wx, int wy) {
        // Resetting routing lets move ask for a new path if the fresh route is blocked.
        routing = false;
        if (placeAt(wx, wy)) {
            int curDirection = game.mapView.nextDirection(direction, left + halfWidth, top + halfHeight, targetX, targetY);
            // A -1 from nextDirection ends the call before any path request.
            if (curDirection == -1) {
                return;
            }
            direction = curDirection;
            game.mapView.invalidateRect(left - 1, top - 9, width + 2, height + 9);
            // The goal pixel becomes a half-cell index: with halfCellWidth 15, a targetX of 52
            // gives column 3.
            int x = targetX / GameUtils.halfCellWidth;
            int y = targetY / GameUtils.halfCellHeight;
            startPath((left + halfWidth) / GameUtils.halfCellWidth, (top + halfHeight) / GameUtils.halfCellHeight, x, y);
        }
    }

    /**
     * Sets nextX and nextY to the pixel centre of the waypoint at waypointIndex, then moves the
     * index on. With halfCellWidth 15, column 4 gives nextX 67. It returns false only when there
     * is no route.
     */
    public boolean advanceWaypoint() {
        if (waypointIndex == -1) {
            return false;
        }
        SearchNode node = (SearchNode) waypoints.elementAt(waypointIndex);
        nextX = node.column * GameUtils.halfCellWidth + GameUtils.halfCellWidth / 2;
        nextY = node.row * GameUtils.halfCellHeight + GameUtils.halfCellHeight / 2;
        waypointIndex++;
        // After the last waypoint the route is dropped and the unit aims at the exact target
        // pixel.
        if (waypointIndex == waypoints.size()) {
            clearPath();
            nextX = targetX;
            nextY = targetY;
        }
        direction = game.mapView.nextDirection(direction, left + halfWidth, top + halfHeight, nextX, nextY);
        return true;
    }

    /**
     * The shot starts on the sprite edge that direction faces: 0 is top centre, 2 is right centre,
     * 4 is bottom centre, 6 is left centre, and odd values are corners. Kind outside 100 to
     * 103 gives subType -1.
     */
    public void shoot() {
        Object target = null;
        int x = 0;
        int y = 0;
        int subType = -1;
        switch (kind) {
            case 100:
            case 101:
                subType = 0;
                break;

            case 102:
            case 103:
                subType = 1;
                break;
        }
        // Any direction outside 0 to 7, such as -1, leaves the start point at (0,0).
        switch (direction) {
            case 0:
                x = left + halfWidth;
                y = top;
                break;

            case 1:
                x = left + width;
                y = top;
                break;

            case 2:
                x = left + width;
                y = top + halfHeight;
                break;

            case 3:
                x = left + width;
                y = top + height;
                break;

            case 4:
                x = left + halfWidth;
                y = top + height;
                break;

            case 5:
                x = left;
                y = top + height;
                break;

            case 6:
                x = left;
                y = top + halfHeight;
                break;

            case 7:
                x = left;
                y = top;
                break;
        }
        Missile shot = new Missile(game, this, subType, x, y, direction);
        // Shots from kind 100 go to enemyShots, and shots from any other kind go to playerShots.
        if (kind == 100) {
            game.enemyShots.addElement(shot);
        } else {
            game.playerShots.addElement(shot);
        }
    }

    public boolean hitBy(Missile projectile) {
        // The shooter is recorded, and the map flashes at its corner when it is a kind 100 unit or
        // a building that has been seen.
        lastShooter = projectile.shooter;
        // A shooter with kind below 100 must be a Building for this cast.
        if (((Sprite) lastShooter).kind == 100 || (((Sprite) lastShooter).kind < 100 && ((Building) lastShooter).seen)) {
            game.mapView.flashAt(lastShooter.left, lastShooter.top, 1);
        }

        // Damage that would take strength to 0 or below kills the unit and returns false. For
        // example, strength 5 hit for 5 dies.
        if (strength - projectile.strength <= 0) {
            strength = 0;
            alive = false;
            return false;
        }
        // A survivable hit lowers strength and starts the flash, which update ends 1200 ms after
        // hitTime.
        strength -= projectile.strength;
        flashing = true;
        hitTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Path results arrive asynchronously through the ticker. A result with status 0 and at least
     * one node becomes the waypoint list. A non-zero status stops pathing. An empty result leaves
     * pathing unchanged.
     */
    public void update(long time) {
        Connection request = null;
        // The answer is looked up in the same ticker startPath used, chosen by the same kind test.
        if (requestPending) {
            if (kind == 100) {
                request = game.movementTicker.findRequest(this);
            } else {
                request = game.effectTicker.findRequest(this);
            }
            if (request != null) {
                requestPending = false;
                waypointIndex = -1;
                if (request.status == 0) {
                    if (request.path.size() > 0) {
                        // The request's own vector becomes the waypoint list, and advanceWaypoint
                        // at index 0 aims at the first node.
                        this.waypoints = request.path;
                        pathing = true;
                        waypointIndex = 0;
                        advanceWaypoint();
                    }
                } else {
                    pathing = false;
                }
            }
        }


        // The counter drops by at most one per call, and only once more than 50 ms have passed
        // since the last drop.
        if (counter > 0 && time - timestamp > 50) {
            counter--;
            if (counter == 0 && kind == 100) {
                active = false;
            }
            timestamp = time;
            dirty = true;
        }
        // Once the hit flash ends, the strip above the sprite is repainted so the bars disappear.
        if (flashing && time - hitTime > 1200) {
            flashing = false;
            game.mapView.invalidateRect(left, top - 5, width, height);
            dirty = true;
        }
    }
}
