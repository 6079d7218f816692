package com.mg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds at most one Player. Call release before load so the previous player is closed.
 */
public class AudioPlayer  {
   
    public static final int[] SUPPORTED_TYPES;
    public boolean enabled;
    public Player player;

    static {
        SUPPORTED_TYPES = new int[] { 2 };
    }
    
    public AudioPlayer() {
        this.enabled = true;
        this.player = null;
    }
    
    public synchronized void startPlayback() throws Exception {
        try {
            this.player.start();
        }
        catch (Exception ex) {
            // An exception without a message is replaced by one with a fixed message, so callers
            // always get non-null getMessage text.
            if (ex.getMessage() == null) {
                throw new Exception("Null Pointer");
            }
            throw ex;
        }
    }
    
    public synchronized void load(final byte[] b, final int type) throws Exception {
        InputStream is = null;
        if (b != null) {
            is = new ByteArrayInputStream(b);
            // The type argument is not used: the data is always played as AMR. realize blocks
            // until the player is ready.
            this.player = Manager.createPlayer(is, "audio/amr");
            this.player.realize();
            is.close();
            is = null;
        }
        else {
            // A null buffer throws and leaves the current player unchanged.
            throw new Exception("B Size : null");
        }
    }
    
    public void release() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
