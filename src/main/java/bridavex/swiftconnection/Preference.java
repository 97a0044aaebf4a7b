/*
 * Typed getters and setters over the private "display" preferences file, with defaults of divide
 * 4, page 0, both masks 0 and the GL renderer. Setters use apply, which updates the in-memory
 * values at once and writes them to disk in the background, so a get right after a set already
 * sees the new value.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The live view's settings, kept in SharedPreferences: the layout's divide (1, 4, 9 or 16 cells)
 * and page id, the channel masks of video and audio, and whether the native renderer draws.
 */
public class Preference {

    private static final String PREFS = "display";

    private final SharedPreferences mPrefs;

    public Preference(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getDivide() { return mPrefs.getInt("divide", 4); }
    public void setDivide(int divide) { mPrefs.edit().putInt("divide", divide).apply(); }

    public int getVisualID() { return mPrefs.getInt("visualId", 0); }
    public void setVisualID(int id) { mPrefs.edit().putInt("visualId", id).apply(); }

    /**
     * Bit n set means channel n is shown; for example 0xF00 selects channels 8 to 11.
     */
    public int getVideoChbits() { return mPrefs.getInt("videoChbits", 0); }
    public void setVideoChbits(int bits) { mPrefs.edit().putInt("videoChbits", bits).apply(); }

    public int getAudioChBits() { return mPrefs.getInt("audioChbits", 0); }
    public void setAudioChBits(int bits) { mPrefs.edit().putInt("audioChbits", bits).apply(); }

    public boolean isNativeRender() { return mPrefs.getBoolean("nativeRender", false); }
    public void setNativeRender(boolean nativeRender) { mPrefs.edit().putBoolean("nativeRender", nativeRender).apply(); }
}
