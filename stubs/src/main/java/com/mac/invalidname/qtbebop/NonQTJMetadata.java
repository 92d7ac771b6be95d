/*
 * Stand-in for the qtbebop metadata helper (NonQTJMetadata), which no registry serves. It reads the
 * iTunes-style tags from the bytes of a movie's 'meta' atom that it is given, and nothing else.
 */
package com.mac.invalidname.qtbebop;

import helliker.id3.NullsoftID3GenreTable;

import java.io.UnsupportedEncodingException;

/**
 * Song tags from a 'meta' atom. Each getter gives null when the atom held no such tag.
 */
public class NonQTJMetadata {

    private String album;
    private String artist;
    private String created;
    private String genre;
    private String title;
    private String trackNumber;

    /**
     * Creates metadata with no tags.
     */
    public NonQTJMetadata() {
    }

    /**
     * Reads the tags from a 'meta' atom (with or without its own header). Its 'ilst' child holds one
     * atom per tag, and each of those a 'data' atom: size, "data", 4 bytes of type, 4 bytes of
     * locale, then the value.
     *
     * @param atom the bytes of the 'meta' atom
     */
    public void populateFromMetaAtom(byte[] atom) {
        int ilst = indexOf(atom, "ilst");
        if (ilst < 4) {
            return;
        }
        int end = Math.min(atom.length, ilst - 4 + readInt(atom, ilst - 4));
        int pos = ilst + 4;
        while (pos + 8 <= end) {
            int size = readInt(atom, pos);
            if (size < 8 || pos + size > end) {
                break;
            }
            int data = pos + 8;
            if (data + 16 <= pos + size && "data".equals(text(atom, data + 4, 4, "ISO-8859-1"))) {
                int valueEnd = Math.min(pos + size, data + readInt(atom, data));
                setTag(text(atom, pos + 4, 4, "ISO-8859-1"), atom, data + 16, valueEnd);
            }
            pos += size;
        }
    }

    /**
     * Stores one tag's value, by the tag's four-character type.
     */
    private void setTag(String type, byte[] atom, int start, int end) {
        if (end <= start) {
            return;
        }
        if (type.equals("\u00a9alb")) {
            album = text(atom, start, end - start, "UTF-8");
        } else if (type.equals("\u00a9ART")) {
            artist = text(atom, start, end - start, "UTF-8");
        } else if (type.equals("\u00a9day")) {
            created = text(atom, start, end - start, "UTF-8");
        } else if (type.equals("\u00a9gen")) {
            genre = text(atom, start, end - start, "UTF-8");
        } else if (type.equals("\u00a9nam")) {
            title = text(atom, start, end - start, "UTF-8");
        } else if (type.equals("gnre") && end - start >= 2) {
            // a standard genre: its ID3v1 number plus one
            int number = ((atom[start] & 0xff) << 8 | (atom[start + 1] & 0xff)) - 1;
            String[] genres = NullsoftID3GenreTable.getGenres();
            if (number >= 0 && number < genres.length) {
                genre = genres[number];
            }
        } else if (type.equals("trkn") && end - start >= 4) {
            // two bytes unused, then the track number, then the track count
            int number = (atom[start + 2] & 0xff) << 8 | (atom[start + 3] & 0xff);
            if (number > 0) {
                trackNumber = Integer.toString(number);
            }
        }
    }

    private static int indexOf(byte[] bytes, String name) {
        for (int i = 0; i + name.length() <= bytes.length; i++) {
            int j = 0;
            while (j < name.length() && bytes[i + j] == name.charAt(j)) {
                j++;
            }
            if (j == name.length()) {
                return i;
            }
        }
        return -1;
    }

    private static int readInt(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) << 24 | (bytes[pos + 1] & 0xff) << 16
            | (bytes[pos + 2] & 0xff) << 8 | (bytes[pos + 3] & 0xff);
    }

    private static String text(byte[] bytes, int start, int length, String charset) {
        try {
            return new String(bytes, start, length, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(charset + " is missing: " + e);
        }
    }

    /**
     * @return the album, or null
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @return the artist, or null
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return the date the song was made (often just the year), or null
     */
    public String getCreated() {
        return created;
    }

    /**
     * @return the genre, or null
     */
    public String getGenre() {
        return genre;
    }

    /**
     * @return the title, or null
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the track number, or null
     */
    public String getTrackNumber() {
        return trackNumber;
    }
}
