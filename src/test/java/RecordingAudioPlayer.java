/** Keeps the bytes handed to load, since the host has no AMR player to take them. */
public class RecordingAudioPlayer extends com.mg.AudioPlayer {
    public static byte[] loaded;

    public synchronized void load(byte[] b, int type) throws Exception {
        loaded = b;
        super.load(b, type);
    }
}
