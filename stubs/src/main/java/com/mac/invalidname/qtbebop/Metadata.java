/*
 * Stand-in for the qtbebop metadata helper (Metadata) that reads a QuickTime for Java movie's
 * tags. The QuickTime stand-in makes no movies and holds no user data, so there is nothing to read.
 */
package com.mac.invalidname.qtbebop;

import quicktime.std.movies.Movie;

/**
 * Song tags of a QuickTime movie. Each getter gives null when the movie held no such tag.
 */
public class Metadata extends NonQTJMetadata {

    /**
     * Reads the tags of the given movie. A movie of the QuickTime stand-in carries none.
     *
     * @param movie the movie
     */
    public Metadata(Movie movie) {
    }
}
