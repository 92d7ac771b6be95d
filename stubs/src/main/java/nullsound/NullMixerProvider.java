// Stand-in for a sound device (a JavaSound mixer), for machines without one.
package nullsound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines without one (no /dev/snd: JavaSound lists no mixer).
 * Registered through META-INF/services, it offers one mixer, and only while no other provider
 * has a mixer. Its lines (SourceDataLine and Clip) take audio in any format at the format's real
 * rate while they run, count the frames, and discard them.
 */
public class NullMixerProvider extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info("Null sound", "stubs", "Discards the audio", "1.0") { };

    public Mixer.Info[] getMixerInfo()
    {
        for (MixerProvider other : ServiceLoader.load(MixerProvider.class)) {
            if (!(other instanceof NullMixerProvider) && other.getMixerInfo().length > 0) {
                return new Mixer.Info[0];
            }
        }
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return new NullMixer();
    }

    static class NullMixer extends NullLine implements Mixer
    {
        private static final Line.Info[] SOURCES = {
            new DataLine.Info(SourceDataLine.class, null), new DataLine.Info(Clip.class, null)};

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return SOURCES; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info)
        {
            return info.getLineClass() == SourceDataLine.class || info.getLineClass() == Clip.class;
        }
        public Line getLine(Line.Info info)
        {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new NullLine();
        }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Returns the open lines of every mixer this provider made, unlike JavaSound's Mixer,
         * which lists only the lines open on that mixer.
         */
        public Line[] getSourceLines() { return NullLine.OPEN_LINES.toArray(new Line[0]); }
        public Line[] getTargetLines() { return new Line[0]; }
        /**
         * Does nothing, unlike JavaSound, which throws IllegalArgumentException for lines it
         * cannot synchronize.
         */
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /**
     * A line that plays nothing: writes and clips take as long as their frames last.
     */
    static class NullLine implements SourceDataLine, Clip
    {
        /** The lines open now, of all the provider's mixers. */
        static final List<Line> OPEN_LINES = Collections.synchronizedList(new ArrayList<Line>());
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private volatile boolean open, running;
        private long frames;
        private int clipFrames;

        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public void open() { open(format); }
        public void open(AudioFormat format) { open(format, 4096); }
        /**
         * The requested buffer size is ignored and stays 4096. Reopening an open line resets it,
         * where a JavaSound line throws IllegalStateException.
         */
        public void open(AudioFormat format, int bufferSize)
        {
            this.format = format;
            if (!open && !(this instanceof Mixer)) {
                OPEN_LINES.add(this);
            }
            open = true;
            frames = 0;
            fire(LineEvent.Type.OPEN);
        }
        public void open(AudioFormat format, byte[] data, int offset, int length)
        {
            clipFrames = length / Math.max(1, format.getFrameSize());
            open(format);
        }
        public void open(AudioInputStream stream) throws IOException
        {
            byte[] data = stream.readAllBytes();
            open(stream.getFormat(), data, 0, data.length);
        }
        public void close()
        {
            running = false;
            open = false;
            OPEN_LINES.remove(this);
            fire(LineEvent.Type.CLOSE);
        }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control)
        {
            throw new IllegalArgumentException("no controls: " + control);
        }
        public synchronized void addLineListener(LineListener listener) { listeners.add(listener); }
        public synchronized void removeLineListener(LineListener listener) { listeners.remove(listener); }

        /**
         * Takes the frames a hundredth of a second at a time while the line runs; a line that is
         * stopped (a pause or a stop, which flush it first) or closed takes no more.
         */
        public int write(byte[] b, int off, int len)
        {
            int frameSize = Math.max(1, format.getFrameSize());
            int slice = Math.max(1, (int) (format.getFrameRate() / 100));
            // A length that is not a whole number of frames is rounded down here; JavaSound's
            // SourceDataLine throws IllegalArgumentException instead.
            int left = len / frameSize;
            while (left > 0 && open && running) {
                int count = Math.min(slice, left);
                pause(count);
                frames += count;
                left -= count;
            }
            return len - left * frameSize;
        }
        /**
         * Returns at once, since write has already waited out the audio and nothing is queued.
         */
        public void drain() { }
        public void flush() { }
        public void start()
        {
            running = true;
            fire(LineEvent.Type.START);
            if (clipFrames > 0) {
                new Thread("NullLine clip") {
                    public void run() {
                        pause(clipFrames);
                        frames = clipFrames;
                        NullLine.this.stop();
                    }
                }.start();
            }
        }
        public void stop()
        {
            if (running) {
                running = false;
                fire(LineEvent.Type.STOP);
            }
        }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return 4096; }
        public int available() { return 4096; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public int getFrameLength() { return clipFrames; }
        public long getMicrosecondLength() { return (long) (clipFrames * 1000000L / format.getFrameRate()); }
        public void setFramePosition(int frames) { this.frames = frames; }
        public void setMicrosecondPosition(long microseconds)
        {
            frames = (long) (microseconds * format.getFrameRate() / 1000000L);
        }
        public void setLoopPoints(int start, int end) { }
        /**
         * Plays once, ignoring the count and the loop points, unlike JavaSound's Clip, which
         * repeats the given number of times.
         */
        public void loop(int count) { start(); }

        private void pause(long count)
        {
            try {
                Thread.sleep((long) (count * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void fire(LineEvent.Type type)
        {
            List<LineListener> now;
            synchronized (this) {
                now = new ArrayList<LineListener>(listeners);
            }
            for (LineListener listener : now) {
                listener.update(new LineEvent(this, type, frames));
            }
        }
    }
}
