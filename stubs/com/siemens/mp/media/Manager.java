/*
 * Stand-in for the Siemens phone media API (com.siemens.mp.media), which no package registry
 * serves. Only the member SoundPlayer calls is here; it hands the work on to the MIDP media
 * Manager of the host (MicroEmulator), which plays MIDI as "audio/midi".
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException {
        try {
            return new Player(javax.microedition.media.Manager.createPlayer(stream, "audio/midi"));
        } catch (javax.microedition.media.MediaException e) {
            throw new IOException(e.getMessage());
        }
    }
}
