/*
 * Stand-in for the Siemens phone media API (com.siemens.mp.media), which no package registry
 * serves. Only the members SoundPlayer calls are here; each hands on to the host's MIDP player.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }
}
