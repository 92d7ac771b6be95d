/*
 * Stand-in for the helliker ID3 library's MP3File, which no registry serves. It hands on to
 * com.mpatric:mp3agic, which reads the MPEG frames and the ID3v2 or ID3v1 tag of the file.
 */
package helliker.id3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP3 file with its ID3 tag and MPEG audio details. The tag read is the ID3v2 one, or else the
 * ID3v1 one. The text getters give "" where the tag holds no such text.
 */
public class MP3File {

    private final File file;
    private final Mp3File mp3;
    /** The ID3v2 tag, or else the ID3v1 tag, or null. */
    private final ID3v1 tag;
    /** The ID3v2 tag, or null. */
    private final ID3v2 tag2;

    /**
     * Reads the file's tag and audio frames.
     *
     * @param path the file's path
     * @throws IOException if the file can't be read
     * @throws UnsupportedTagException if its ID3v2 tag is of an unknown version
     * @throws InvalidDataException if it holds no MPEG audio frames or a broken tag
     */
    public MP3File(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        file = new File(path);
        mp3 = new Mp3File(file);
        tag2 = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
        tag = tag2 != null ? tag2 : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * @return the file's name, without its folder
     */
    public String getFileName() {
        return file.getName();
    }

    /**
     * @return the file's size in bytes
     */
    public long getFileSize() {
        return file.length();
    }

    /**
     * @return the title, or ""
     */
    public String getTitle() {
        return tag == null ? "" : text(tag.getTitle());
    }

    /**
     * @return the album, or ""
     */
    public String getAlbum() {
        return tag == null ? "" : text(tag.getAlbum());
    }

    /**
     * @return the artist, or ""
     */
    public String getArtist() {
        return tag == null ? "" : text(tag.getArtist());
    }

    /**
     * @return the year, or ""
     */
    public String getYear() {
        return tag == null ? "" : text(tag.getYear());
    }

    /**
     * @return the genre's name (a standard genre number is given as its name), or null
     */
    public String getGenre() {
        if (tag == null) {
            return null;
        }
        // an ID3v1 genre number outside the table (255) means no genre
        int number = tag.getGenre();
        if (tag2 == null && (number < 0 || number >= NullsoftID3GenreTable.getGenres().length)) {
            return null;
        }
        return tag.getGenreDescription();
    }

    /**
     * @return the track number ("3/12" gives 3), or 0 when there is none
     */
    public int getTrack() {
        String track = tag == null ? "" : text(tag.getTrack()).trim();
        int end = 0;
        while (end < track.length() && Character.isDigit(track.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(track.substring(0, end));
    }

    /**
     * @return the composer (ID3v2 only), or ""
     */
    public String getComposer() {
        return tag2 == null ? "" : text(tag2.getComposer());
    }

    /**
     * @return who or what encoded the file (ID3v2 only), or ""
     */
    public String getEncodedBy() {
        return tag2 == null ? "" : text(tag2.getEncoder());
    }

    /**
     * @return the copyright text (ID3v2 only), or ""
     */
    public String getCopyrightInfo() {
        return tag2 == null ? "" : text(tag2.getCopyright());
    }

    /**
     * @return the comments (Strings); empty when there is none
     */
    public List getCommentList() {
        List result = new ArrayList();
        if (tag != null && tag.getComment() != null) {
            result.add(tag.getComment());
        }
        return result;
    }

    /**
     * @return the user-defined URLs (Strings, ID3v2 only); empty when there is none
     */
    public List getUserDefinedURLList() {
        List result = new ArrayList();
        if (tag2 != null && tag2.getUrl() != null) {
            result.add(tag2.getUrl());
        }
        return result;
    }

    /**
     * @return the playing time in whole seconds
     */
    public long getPlayingTime() {
        return mp3.getLengthInSeconds();
    }

    /**
     * @return the playing time as minutes and seconds, such as "4:05"
     */
    public String getPlayingTimeString() {
        long seconds = getPlayingTime();
        return (seconds / 60) + (seconds % 60 < 10 ? ":0" : ":") + (seconds % 60);
    }

    /**
     * @return the bit rate in kbit/s (the average one for a variable bit rate)
     */
    public int getBitRate() {
        return mp3.getBitrate();
    }

    /**
     * @return the MPEG channel mode, such as "Stereo", "Joint stereo" or "Mono"
     */
    public String getMPEGChannelMode() {
        return mp3.getChannelMode();
    }

    /**
     * @return the sample rate in Hz
     */
    public int getSampleRate() {
        return mp3.getSampleRate();
    }
}
