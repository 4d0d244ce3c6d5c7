/*
 * Keeps one static set of MIDI players, three effect sounds and an intro tune, and plays at most
 * one of them at a time. load must run first, because play and stop2 return while ready is false.
 */
package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public class SoundPlayer {
    private static int currentTrack;
    private static Player[] players;
    public static boolean ready;

    static {
        players = null;
        currentTrack = -1;
        ready = false;
    }

    private SoundPlayer() {

    }

    public static void load(Class classObject) {
        ready = true;

        players = new Player[4];
        try {
            String folder = "";
            String format = "audio/x-mid";

            // These slots fix the indices passed to play: 0 to 2 for the bang sounds and 3 for the
            // intro.
            players[0] = Manager.createPlayer(classObject.getResourceAsStream(folder + "bang1.mid"), format);
            players[1] = Manager.createPlayer(classObject.getResourceAsStream(folder + "bang2.mid"), format);
            players[2] = Manager.createPlayer(classObject.getResourceAsStream(folder + "bang3.mid"), format);
            players[3] = Manager.createPlayer(classObject.getResourceAsStream(folder + "intro.mid"), format);
        } catch (Exception e) {
            System.out.println("creating plyers error");
        }
    }

    public static void play(int index) {
        if (!ready) {
            return;
        }

        // Starting a track first stops the previous one. Each player call catches its own
        // exceptions, so a failed prefetch still tries start.
        if (currentTrack != -1) {
            try {
                players[currentTrack].stop();
            } catch (Exception e) {

            }
        }

        currentTrack = index;

        try {
            players[currentTrack].prefetch();
        } catch (Exception e) {

        }

        try {
            players[currentTrack].start();
        } catch (Exception e) {

        }
    }

    public static void stop2 () {
        if (!ready || currentTrack == -1) {
            return;
        }

        try {
            players[currentTrack].stop();
        } catch (Exception e) {

        }
    }
}
