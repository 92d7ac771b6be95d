/*
 * Contract for each reflectively loaded audio back end. AudioPlayer also needs a public
 * no-argument constructor and static isSupported, getFileTypes and getStreamTypes methods, which
 * it looks up by name.
 */
package com.pelnono.platform.audio;

import com.pelnono.platform.media.Media;

import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public interface AudioProvider {
    public boolean getMetadata(Media media);
    public void pause() throws ProviderException;
    public void play(Media media) throws UnsupportedAudioFileException,
            LineUnavailableException, IOException, ProviderException;
    public void resume() throws ProviderException;
    public void stop() throws ProviderException;
    public void setVolume(double volume) throws ProviderException;
    public void seek(int position) throws ProviderException;
}
