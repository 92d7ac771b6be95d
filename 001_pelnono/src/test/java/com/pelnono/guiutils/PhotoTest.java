package com.pelnono.guiutils;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * A photo made from a JPEG with EXIF (photo/exif.jpg, 120x80, taken 2004-06-15 10:30:00 by
 * "TestMaker Camera X1"): its date and camera, its thumbnail and its slide; and Photo's date
 * format.
 */
public class PhotoTest extends TestCase
{
    public void testExifDateCameraThumbnailAndSlide() throws Exception
    {
        Photo photo = new Photo(new File("photo/exif.jpg"), "photo-temp");

        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2004-06-15 10:30:00"),
            photo.getDateCreated());
        Directory exif = photo.extractPhotoMetadata().getDirectory(ExifDirectory.class);
        assertEquals("TestMaker", exif.getString(ExifDirectory.TAG_MAKE));
        assertEquals("Camera X1", exif.getString(ExifDirectory.TAG_MODEL));

        assertTrue(photo.isValid());
        BufferedImage thumbnail = ImageIO.read(photo.getThumbnailFile());
        assertEquals(64, thumbnail.getWidth());
        assertEquals(43, thumbnail.getHeight());
        // smaller than a slide: copied as it is
        assertEquals(120, ImageIO.read(photo.getSlideFile()).getWidth());
    }

    public void testAnAfternoonDateIsReadBackAsWritten() throws Exception
    {
        Date afternoon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2004-06-15 15:30:00");
        assertEquals(afternoon, Photo.dateFormat.parse(Photo.dateFormat.format(afternoon)));
    }
}
