/*
 * Runs each ImageProcessor operation on photo/exif.jpg and checks the written JPEG with ImageIO.
 * Downsample writes a new file, while rotate, crop, red-eye reduction and autofix each work on a
 * fresh copy from copy(), so every step starts from the unchanged photo. Each call must return 0.
 */
package com.pelnono.platform.image;

import com.pelnono.platform.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * ImageProcessor on the stand-in libImageLib (stubs/), on photo/exif.jpg: 120x80, white, with a
 * blue block at its top left (0,0 to 29,19) and a red one at 60,30 to 89,59.
 */
public class ImageProcessorTest extends TestCase
{
    private final ImageProcessor processor = ImageProcessor.getInstance();

    public void testDownsampleRotateCropRedEyeAutofix() throws Exception
    {
        // From 120x80, the call with 60 gives 60x40, which is half of each side.
        assertEquals(0, processor.downsample("photo/exif.jpg", "small.jpg", 60));
        assertSize(60, 40, read("small.jpg"));

        // A quarter turn swaps the sides to 80x120, and the blue block at x 0..29, y 0..19 ends up
        // at x 60..79, y 0..29, so (75,5) is blue and (5,5) is not.
        assertEquals(0, processor.rotate(copy("rotated.jpg"), ImageProcessor.ROTATE_90));
        BufferedImage rotated = read("rotated.jpg");
        assertSize(80, 120, rotated);
        assertTrue(isBlue(rotated.getRGB(75, 5)));  // the blue block is now at the top right
        assertFalse(isBlue(rotated.getRGB(5, 5)));

        // Cropping from (10,5) to (70,45) gives 60x40, so the last two arguments are the far
        // corner, not a width and height.
        assertEquals(0, processor.crop(copy("cropped.jpg"), 10, 5, 70, 45));
        assertSize(60, 40, read("cropped.jpg"));

        // The red block (60,30 to 89,59) lies inside the region 50,20 to 100,70. Its pixel at
        // (75,45) must come out with a red channel under 60, and the hex value is the failure
        // message.
        assertEquals(0, processor.redEyeReduction(copy("redeye.jpg"), 50, 20, 100, 70));
        int red = read("redeye.jpg").getRGB(75, 45);
        assertTrue(Integer.toHexString(red), ((red >> 16) & 255) < 60);

        assertEquals(0, processor.autofix(copy("fixed.jpg")));
        assertSize(120, 80, read("fixed.jpg"));
    }

    private static String copy(String name)
    {
        FileUtils.copyFile(new File("photo/exif.jpg"), new File(name), false);
        return name;
    }

    private static BufferedImage read(String name) throws Exception
    {
        return ImageIO.read(new File(name));
    }

    private static void assertSize(int width, int height, BufferedImage image)
    {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static boolean isBlue(int rgb)
    {
        // getRGB packs the pixel as ARGB, so the low byte is blue and bits 16 to 23 are red.
        return (rgb & 255) > 200 && ((rgb >> 16) & 255) < 60;
    }
}
