/*
 * Plain holder for one audio entry, an id (0 until set) and a URL (null until set).
 */
package be.elmemex.amicimi.model;

public class AudioTracking {

    public int audio_id = 0;
    public String audio_url = null;
}
