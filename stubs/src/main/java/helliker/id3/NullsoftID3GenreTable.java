/*
 * Stand-in for the helliker ID3 library's genre table, which no registry serves. It hands on to
 * com.mpatric:mp3agic's table of the standard ID3v1 genres and their Winamp additions.
 */
package helliker.id3;

import com.mpatric.mp3agic.ID3v1Genres;

/**
 * The ID3v1 genre names, indexed by genre number (0 = Blues).
 */
public final class NullsoftID3GenreTable {

    private NullsoftID3GenreTable() {
    }

    /**
     * @return the genre names, indexed by genre number
     */
    public static String[] getGenres() {
        return ID3v1Genres.GENRES;
    }
}
