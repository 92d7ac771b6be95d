/*
 * Named media source whose content-type codes are grouped by medium: music at 1 to 4, pictures at
 * 11, video at 21, and 0 for all.
 */
package com.pelnono.platform.media.sources;

public interface MediaSource
{
   public final static int CONTENT_TYPE_ALL = 0;
    
    public final static int CONTENT_TYPE_MUSIC_ARTIST = 1;
    public final static int CONTENT_TYPE_MUSIC_ALBUM = 2;
    public final static int CONTENT_TYPE_MUSIC_GENRE = 3;
    public final static int CONTENT_TYPE_MUSIC_PLAYLIST = 4;
    
    public final static int CONTENT_TYPE_PICTURE_ALBUM = 11;
    
    public final static int CONTENT_TYPE_VIDEO_ALBUM = 21;
    
    public String getName();
	public String toString();
}
