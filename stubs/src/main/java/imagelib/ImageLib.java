/*
 * Stand-in for the work of libImageLib, the native image library behind
 * com.pelnono.platform.image.ImageProcessor, which can't be had. The stand-in library built from
 * src/main/c/ImageLib.c hands each native method here; this class does the work with the JDK's
 * imaging (ImageIO, Java2D) on the files named.
 */
package imagelib;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The image library's operations on image files. Each reads the file named, writes its result in
 * the same format (JPEG, PNG, GIF, BMP) and returns the library's code: 0 for success, else a
 * negative code as ImageProcessor names them.
 */
public class ImageLib {

    static final int OK = 0, IMAGE_ERROR = -1, MEMORY_ERROR = -2, BAD_ARGUMENT = -4,
        INPUT_ERROR = -5, OUTPUT_ERROR = -6, NOT_LOADED = -7, TOO_SMALL = -8, ERROR = -10;

    private static final int DOWNSAMPLE = 0, ROTATE = 1, CROP = 2, RED_EYE = 3, AUTOFIX = 4;

    /** The rectangle of a whole image. */
    private static final int[] WHOLE = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};

    private static Log log = LogFactory.getLog("imagelib");

    /**
     * Writes src scaled so that its longer side is dimension to dest; TOO_SMALL (nothing written)
     * when src is no larger than that.
     */
    public static int downsample(String src, String dest, int dimension) {
        return run(DOWNSAMPLE, src, dest, new int[] {dimension});
    }

    /**
     * Writes src turned by code to dest (which may be src): 0 none, 1 90 degrees clockwise, 2 180,
     * 3 270, 4 flipped left to right, 5 flipped top to bottom, 6 transposed, 7 transversed.
     */
    public static int rotate(String src, String dest, int code) {
        return run(ROTATE, src, dest, new int[] {code});
    }

    /** Crops the image to the rectangle left, top (inclusive) to right, bottom (exclusive). */
    public static int crop(String path, int left, int top, int right, int bottom) {
        return run(CROP, path, path, new int[] {left, top, right, bottom});
    }

    /**
     * Takes the red out of the red pixels of the rectangle, or of the whole image when active is 1
     * (no eyes are looked for).
     */
    public static int redEye(String path, int left, int top, int right, int bottom, int active) {
        return run(RED_EYE, path, path, active == 1 ? WHOLE : new int[] {left, top, right, bottom});
    }

    /** Stretches each colour channel's levels to the full range (auto levels). */
    public static int autofix(String path) {
        return run(AUTOFIX, path, path, WHOLE);
    }

    private static int run(int op, String src, String dest, int[] a) {
        try {
            if (!new File(src).isFile()) {
                return fail(INPUT_ERROR, "No such file: " + src);
            }
            String[] format = new String[1];
            BufferedImage in;
            try {
                in = read(new File(src), format);
            } catch (IOException e) {
                in = null;
            }
            if (in == null) {
                return fail(NOT_LOADED, "Not a readable image: " + src);
            }
            int w = in.getWidth(), h = in.getHeight();
            boolean alpha = !format[0].equalsIgnoreCase("jpeg") && in.getColorModel().hasAlpha();
            int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            BufferedImage out;
            if (op == DOWNSAMPLE) {
                if (a[0] <= 0) {
                    return fail(BAD_ARGUMENT, "Bad dimension: " + a[0]);
                }
                if (Math.max(w, h) <= a[0]) {
                    return TOO_SMALL;
                }
                float scale = a[0] / (float) Math.max(w, h);
                int sw = Math.max(1, Math.round(w * scale)), sh = Math.max(1, Math.round(h * scale));
                out = copy(in.getScaledInstance(sw, sh, Image.SCALE_AREA_AVERAGING), sw, sh, type);
            } else if (op == ROTATE) {
                out = rotate(copy(in, w, h, type), a[0]);
                if (out == null) {
                    return fail(BAD_ARGUMENT, "Bad rotate code: " + a[0]);
                }
            } else {
                int l = Math.max(0, a[0]), t = Math.max(0, a[1]);
                int r = Math.min(w, a[2]), b = Math.min(h, a[3]);
                if (r <= l || b <= t) {
                    return fail(BAD_ARGUMENT, "Bad rectangle: " + l + "," + t + " " + r + "," + b);
                }
                if (op == CROP) {
                    out = copy(in.getSubimage(l, t, r - l, b - t), r - l, b - t, type);
                } else {
                    out = copy(in, w, h, type);
                    int[] px = out.getRGB(l, t, r - l, b - t, null, 0, r - l);
                    if (op == RED_EYE) {
                        redEye(px);
                    } else {
                        levels(px);
                    }
                    out.setRGB(l, t, r - l, b - t, px, 0, r - l);
                }
            }
            try {
                if (!ImageIO.write(out, format[0], new File(dest))) {
                    return fail(IMAGE_ERROR, "No writer for " + format[0]);
                }
            } catch (IOException e) {
                return fail(OUTPUT_ERROR, "Could not write " + dest + ": " + e);
            }
            return OK;
        } catch (OutOfMemoryError e) {
            return fail(MEMORY_ERROR, "Out of memory on " + src);
        } catch (Exception e) {
            log.error("Image operation failed on " + src, e);
            return ERROR;
        }
    }

    private static int fail(int rc, String message) {
        log.error(message);
        return rc;
    }

    /** Reads the first image of file, and its format name into format[0]; null if no reader. */
    private static BufferedImage read(File file, String[] format) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        try {
            Iterator readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = (ImageReader) readers.next();
            format[0] = reader.getFormatName();
            reader.setInput(in);
            try {
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
    }

    /** Draws image into a new w x h image of the given type. */
    private static BufferedImage copy(Image image, int w, int h, int type) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /** The image turned by code (1 to 7, see rotate), or null for another code. */
    private static BufferedImage rotate(BufferedImage in, int code) {
        if (code < 0 || code > 7) {
            return null;
        }
        int w = in.getWidth(), h = in.getHeight();
        boolean swap = code == 1 || code == 3 || code == 6 || code == 7;
        BufferedImage out = code == 0 ? in : new BufferedImage(swap ? h : w, swap ? w : h, in.getType());
        for (int y = 0; y < h && code != 0; y++) {
            for (int x = 0; x < w; x++) {
                int dx = code == 2 || code == 4 ? w - 1 - x : code == 1 || code == 7 ? h - 1 - y
                    : code == 5 ? x : y;
                int dy = code == 2 || code == 5 ? h - 1 - y : code == 3 || code == 7 ? w - 1 - x
                    : code == 4 ? y : x;
                out.setRGB(dx, dy, in.getRGB(x, y));
            }
        }
        return out;
    }

    /** Sets the red of each strongly red pixel to the mean of its green and blue. */
    private static void redEye(int[] px) {
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            if (r > 64 && 2 * r > 3 * (g + b) / 2) {
                px[i] = (px[i] & 0xff00ffff) | (((g + b) / 2) << 16);
            }
        }
    }

    /** Maps each channel's 0.5th to 99.5th percentile onto 0 to 255. */
    private static void levels(int[] px) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int[] count = new int[256];
            for (int i = 0; i < px.length; i++) {
                count[(px[i] >> shift) & 255]++;
            }
            int lo = 0, hi = 255, clip = px.length / 200;
            for (int n = count[0]; n <= clip && lo < 255; n += count[++lo]) { }
            for (int n = count[255]; n <= clip && hi > 0; n += count[--hi]) { }
            if (hi <= lo) {
                continue;
            }
            for (int i = 0; i < px.length; i++) {
                int v = ((px[i] >> shift) & 255) - lo;
                v = Math.max(0, Math.min(255, v * 255 / (hi - lo)));
                px[i] = (px[i] & ~(255 << shift)) | (v << shift);
            }
        }
    }
}
