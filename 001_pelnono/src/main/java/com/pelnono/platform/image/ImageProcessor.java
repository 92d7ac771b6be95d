package com.pelnono.platform.image;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.FileUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java bridge to present image processing functions.
 *
 * This class basically holds native methods that it exposes to those who want to use it.  Most
 * calls return an integer RC where 0 means success, see below for list.  The error codes are
 * recorded in the log, and generally there is nothing that needs to be done about them
 * except report to log.  We do provide a handy verbose string of the RC, if needed.
 *
 * This class is a lazy singleton, created the first time it is asked for.
 *
 * @see #rcToString(int) for return code descriptions
 */
public class ImageProcessor {

    // Return codes
    public static final int RC_OK                 =  0;   // operation successful
    public static final int RC_IMAGE_ERROR        = -1;   // image data type not supported
    public static final int RC_MEMORY_ERROR       = -2;   // memory allocation failed
    public static final int RC_INVALID_HANDLE     = -3;   // Handle (pointer) is corrupt or invalid
    public static final int RC_BAD_ARGUMENT       = -4;   // bad argument supplied to function
    public static final int RC_INPUT_ERROR        = -5;   // error processing input file
    public static final int RC_OUTPUT_ERROR       = -6;   // error processing output file
    public static final int RC_NOT_LOADED         = -7;   // image not loaded yet
    public static final int RC_IMAGE_TOO_SMALL    = -8;   // image is smaller than what's requested
    public static final int RC_ABORT_OP           = -9;   // operation aborted
    public static final int RC_ERROR              = -10;  // some other error

    /**
     * Unlike the library codes, this one is positive, which keeps it distinct from every value the
     * native calls can return under this scheme.
     */
    public static final int RC_JPEG_ROTATE_ERROR  = 1;    // jpeg rotate failure

    // Text AKA String versions of the above
    public static final String STR_OK               = "Operation successful"; 			// Useful for debugging
    public static final String STR_IMAGE_ERROR      = "ImageLib error:  Image data type not supported";
    public static final String STR_MEMORY_ERROR     = "ImageLib error:  Memory allocation failure";
    public static final String STR_INVALID_HANDLE   = "ImageLib error:  Handle corrupt or invalid";
    public static final String STR_BAD_ARGUMENT     = "ImageLib error:  Bad argument passed to the function";
    public static final String STR_INPUT_ERROR      = "ImageLib error:  Error processing the input file";
    public static final String STR_OUTPUT_ERROR     = "ImageLib error:  Error processing the output file";
    public static final String STR_NOT_LOADED       = "ImageLib error:  Image not loaded yet"; 
    public static final String STR_IMAGE_TOO_SMALL  = "ImageLib error:  Requested size of thumbnail is larger than the image itself";

    public static final String STR_ABORT_OP = "ImageLib error:  Operation aborted";
    public static final String STR_ERROR    = "ImageLib error:  Operation failed for unknown reason";

    public static final String STR_JPEG_ROTATE_ERROR = "Error:  Failure during JPEG rotate";
    public static final String STR_UNRECOGNIZED = "Unrecognized return code";

    // Rotate codes
    public static final int ROTATE_NOOP       = 0;   //  no rotation performed
    public static final int ROTATE_90         = 1;   //  rotate 90 degrees
    public static final int ROTATE_180        = 2;   //  rotate 180 degrees
    public static final int ROTATE_270        = 3;   //  rotate 270 degrees
    public static final int ROTATE_FLIP_HOR   = 4;   //  flip horizontally
    public static final int ROTATE_FLIP_VERT  = 5;   //  flip vertically
    public static final int ROTATE_TRANSPOSE  = 6;   //  transpose
    public static final int ROTATE_TRANSVERSE = 7;   //  transverse

    /**
     * Shared by all instances and by the static initializer, which needs it before any instance
     * exists.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.image");

    private static ImageProcessor imageProcessorSingleton;

    // No one needs to access this so it's not visible outside of this class
    private ProgressIndicator progressIndicator = new ProgressIndicator();

    // Internal flag indicating whether the image library is available or not
    private static boolean imageLibAvailable = true;  // preset that it is true

    // Try to load the library, set imageLibAvailable flag if appropriate
    static {
        try {
            // The JVM maps "ImageLib" to the platform file name, e.g. ImageLib.dll on Windows or
            // libImageLib.so on Linux, searched on java.library.path.
            System.loadLibrary("ImageLib");
            log.debug("Image library loaded");
        } catch (UnsatisfiedLinkError ute) {
            // Load failure is recorded here rather than thrown, so the class still loads and
            // isImageLibAvailable() reports false.
            imageLibAvailable = false;
            log.error("ImageLib library load failure - " + ute.getMessage());
        }
    }

    /**
     * Constructor, private to implement singleton pattern.
     */
    private ImageProcessor() {
        // Registers the progress callback with native code. If the library failed to load, the
        // native call is skipped so construction succeeds and availability can be queried.
        if (imageLibAvailable) {
            initProgress(progressIndicator);
        }
    }

    /**
     * Retrieve the singleton image processor instance.
     *
     * This is not thread safe; it is not synchronized.
     *
     * @return The image processor
     */
    public static ImageProcessor getInstance() {
        // Without synchronization, two threads arriving together can each build an instance, and
        // each would register its own progress callback.
        if (imageProcessorSingleton == null) {
            imageProcessorSingleton = new ImageProcessor();
        }
        return imageProcessorSingleton;
    }

    /**
     * Run a standard red eye reduction procedure on image, detecting the region automatically.
     *
     * A specific region can be given using the other signature of this call.
     *
     * @param imagePath full or relative path of image to edit.
     * @return RC_OK or error return code.
     */
    public int redEyeReduction(String imagePath) {
        log.debug("Called redEyeReduction() with auto-detect region, image path: " + imagePath);
        // The final argument is 1 here and 0 in the region overload. That flag and the coordinates
        // are the only differences between the two calls.
        return nativeRedEyeReduction(imagePath, 0, 0, 0, 0 , 1);
    }

    /**
     * Run a red eye reduction procedure on region in image.
     *
     * @param imagePath full or relative path of image to edit.
     * @param left left coordinate of rectangular region for red eye reduction
     * @param top top coordinate of rectangular region for red eye reduction
     * @param right right coordinate of rectangular region for red eye reduction
     * @param bottom bottom coordinate of rectangular region for red eye reduction
     * @return RC_OK or error return code.
     */
    public int redEyeReduction(String imagePath, int left, int top, int right, int bottom) {
        log.debug("Called redEyeReduction() with region specified, image path: " + imagePath);
        // Coordinates go to native code unchecked, so ordering and bounds of left/right and
        // top/bottom are not enforced here.
        return nativeRedEyeReduction(imagePath, left, top, right, bottom, 0);
    }

    /**
     * Run autofix operation on image having imagePath.
     *
     * @param imagePath full or relative path of image to edit.
     * @return RC_OK or error return code.
     */
    public int autofix(String imagePath) {
        log.debug("Called autofix(), image path: " + imagePath);
        return nativeAutofix(imagePath);
    }

    /**
     * Crop an image.
     *
     * Specify coordinates of rectangle region to crop to.
     *
     * @param imagePath full or relative path of image to edit.
     * @param left left coordinate of rectangular region for crop region
     * @param top top coordinate of rectangular region for crop region
     * @param right right coordinate of rectangular region for crop region
     * @param bottom bottom coordinate of rectangular region for crop region
     * @return RC_OK or error return code.
     */
    public int crop(String imagePath, int left, int top, int right, int bottom) {
        log.debug("Called crop() with image path: " + imagePath);
        return nativeCrop(imagePath, left, top, right, bottom);
    }

    /**
     * Rotate an image using one of the ROTATE_ codes.
     *
     * Jpegs are rotated losslessly first, falling back to a standard rotate on failure.
     *
     * @param imagePath full or relative path of image to edit.
     * @param rotateCode one of the ROTATE_ codes.
     * @return RC_OK or error return code.
     */
    public int rotate(String imagePath, int rotateCode) {
        log.debug("Called rotate(), image path: " + imagePath);
        int rc;

        // The suffix is matched on the lowercased path with no dot, so "IMG.JPEG" and "a.Jpg" both
        // take the lossless path. A null imagePath throws NullPointerException before any native
        // call.
        if (imagePath.toLowerCase().endsWith("jpg") || imagePath.toLowerCase().endsWith("jpeg")) {
            log.debug("Image is a jpeg, do lossless rotation");
            rc = jpegRotate(imagePath, rotateCode);
            // Any non-OK rc, including RC_JPEG_ROTATE_ERROR, triggers the fallback. The caller
            // then sees only the standard rotate's rc, and the lossless failure reaches the debug
            // log only.
            if (rc != RC_OK) {
                log.debug("Lossless rotate unsuccessful, try a standard rotate: "+rcToString(rc));
                rc = standardRotate(imagePath, rotateCode);
            }
        } else {
            log.debug("Image is not a jpeg, do standard rotation");
            rc = standardRotate(imagePath, rotateCode);
        }

        return rc;
    }

    /**
     * Private standard rotate method.
     *
     * This performs a standard rotate for media other than jpegs (i.e. - not lossless).
     *
     * @param imagePath full or relative path of image to edit.  Image will be morphed.
     * @param rotateCode one of the ROTATE_ codes.
     * @return RC_OK or error return code.
     */
    private int standardRotate(String imagePath, int rotateCode) {
        log.debug("Called standardRotate(), image path: " + imagePath);
        return nativeRotate(imagePath, rotateCode);
    }

    /**
     * Private lossless jpeg rotate method.
     *
     * Note that as the native code is not an in-place transformation, the rotated image is
     * written to a temp file, which then replaces the original.
     *
     * @param imagePath full or relative path of image to edit.  Image will be morphed.
     * @param rotateCode one of the ROTATE_ codes.
     * @return RC_OK or error return code.
     */
    private int jpegRotate(String imagePath, int rotateCode) {
        log.debug("Called jpegRotate(), image path: " + imagePath);
        int rc = RC_OK;

        // Rotate into a temp file next to the image, then move it over the original
        File imageFile = new File(imagePath);
        // getAbsoluteFile() comes first because a bare name such as "photo.jpg" has a null parent,
        // while its absolute form yields the working directory, so the temp file always lands
        // beside the image.
        File rotatedFile = new File(imageFile.getAbsoluteFile().getParentFile(), "temp_rotated.jpg");
        // The temp name is fixed per directory, so only one jpeg rotate may run at a time in a
        // given folder. The native call writes to the second path and leaves imagePath untouched.
        rc = nativeJpegRotate(imagePath, rotatedFile.getAbsolutePath(), rotateCode);
        if (rc != RC_OK) {
            // On native failure the original is still intact. The delete result is ignored because
            // the temp file may never have been created.
            rotatedFile.delete();  // keep the original when the rotate failed
            return rc;
        }
        // The original is moved aside before the rename because File.renameTo is platform-dependent
        // and may refuse to overwrite an existing target. It is restored if the rename fails.
        File backupFile = new File(rotatedFile.getParentFile(), "temp_original.jpg");
        imageFile.renameTo(backupFile);  // move original aside
        if (rotatedFile.renameTo(imageFile)) {
            backupFile.delete();
            if (!rotatedFile.delete()) {
                rotatedFile.deleteOnExit();  // use as a fallback
            }
        } else {
            // This positive code is returned to rotate(), which treats any non-OK value as a
            // reason to try the standard rotate.
            backupFile.renameTo(imageFile);  // restore original
            rotatedFile.delete();
            rc = RC_JPEG_ROTATE_ERROR;  // error renaming rotated transformation
            log.error("Error renaming rotated file, jpeg rotate failed");
        }

        return rc;
    }

    /**
     * Downsample an image to requested dimension.
     *
     * This will create the downsized version at the destPath, and will not change the
     * original file.  If the image is already smaller than requested, it is copied as is.
     *
     * @param srcPath fully qualified or relative file path of source file
     * @param destPath fully qualified or relative file path of output file (destination)
     * @param dimension dimension of outbound file
     * @return RC_OK or error return code.
     */
    public int downsample(String srcPath, String destPath, int dimension) {

        log.debug("Called downsample(), srcPath: " + srcPath);
        log.debug("                     destPath: " + destPath);
        log.debug("                     dimension: " + dimension);
        int rc;

        if(srcPath.toLowerCase().endsWith("jpg") || srcPath.toLowerCase().endsWith("jpeg")) {
            log.debug("Image is a jpeg, do fast-downsample");
            rc = jpegDownsample(srcPath, destPath, dimension);
            // Any non-OK rc from the fast path, RC_IMAGE_TOO_SMALL included, retries with the
            // standard downsample using the same arguments. The rc that is kept comes from
            // whichever ran last.
            if (rc != RC_OK) {
                log.debug("JPEG Fast-downsample was unsuccessful, try a standard downsample: " + rcToString(rc));
                rc = standardDownsample(srcPath, destPath, dimension);
            }
        } else {
            log.debug("Image is not a jpeg, do standard downsample");
            rc = standardDownsample(srcPath, destPath, dimension);
        }

        // Only RC_IMAGE_TOO_SMALL is turned into a plain copy and reported as RC_OK. All other
        // error codes pass through unchanged.
        if (rc == RC_IMAGE_TOO_SMALL) {  // return image copy if image is too small
            File srcFile = new File(srcPath);
            File destFile = new File(destPath);
            FileUtils.copyFile(srcFile, destFile, false);
            rc = RC_OK;
        }

        return rc;
    }

    /**
     * Start an indeterminate progress indicator.  Used by UI when processing but no callbacks.
     *
     * @param msg status msg to send progress UI
     */
    public void startProgressIndicator (String msg) {
        progressIndicator.startProgressIndeterminate(msg);
    }

    /**
     * Convenience method for clients, stops progress.
     */
    public void stopProgressIndicator () {
        progressIndicator.stopProgress();
    }

    /**
     * Standard downsample for non-jpeg images.
     *
     * @param srcPath fully qualified or relative file path of source file
     * @param destPath fully qualified or relative file path of output file (destination)
     * @param dimension dimension of outbound file
     * @return RC_OK or error return code.
     */
    private int standardDownsample(String srcPath, String destPath, int dimension) {

        log.debug("Called jpegDownsample(), srcPath: " + srcPath);
        log.debug("                         destPath: " + destPath);
        log.debug("                         dimension: " + dimension);

        return nativeDownsample(srcPath, destPath, dimension);
    }

    /**
     * Downsample a jpeg using a fast algorithm.
     *
     * @param srcPath fully qualified or relative file path of source file
     * @param destPath fully qualified or relative file path of output file (destination)
     * @param dimension dimension of outbound file
     * @return RC_OK or error return code.
     */
    private int jpegDownsample(String srcPath, String destPath, int dimension) {

        log.debug("Called jpegDownsample(), srcPath: " + srcPath);
        log.debug("                         destPath: " + destPath);
        log.debug("                         dimension: " + dimension);

        return nativeJpegDownsample(srcPath, destPath, dimension);
    }


    /**
     * Getter for availability of imageLib.
     */
    public boolean isImageLibAvailable() {

        return imageLibAvailable;
    }

    /**
     * Retrieve the string version of a return code.
     *
     * @param rc return code to convert to string
     */
    public static String rcToString(int rc) {
        String rcString;

        switch (rc) {
            case RC_OK:
                rcString = STR_OK;
                break;
            case RC_IMAGE_ERROR:
                rcString = STR_IMAGE_ERROR;
                break;
            case RC_MEMORY_ERROR:
                rcString = STR_MEMORY_ERROR;
                break;
            case RC_INVALID_HANDLE:
                rcString = STR_INVALID_HANDLE;
                break;
            case RC_BAD_ARGUMENT:
                rcString = STR_BAD_ARGUMENT;
                break;
            case RC_INPUT_ERROR:
                rcString = STR_INPUT_ERROR;
                break;
            case RC_OUTPUT_ERROR:
                rcString = STR_OUTPUT_ERROR;
                break;
            case RC_NOT_LOADED:
                rcString = STR_NOT_LOADED;
                break;
            case RC_IMAGE_TOO_SMALL:
                rcString = STR_IMAGE_TOO_SMALL;
                break;
            case RC_ABORT_OP:
                rcString = STR_ABORT_OP;
                break;
            case RC_ERROR:
                rcString = STR_ERROR;
                break;

            // Cases specific to this class's interface
            case RC_JPEG_ROTATE_ERROR:
                rcString = STR_JPEG_ROTATE_ERROR;
                break;

            // Any code not listed maps to this text, e.g. -11 or 2.
            default:
                rcString = STR_UNRECOGNIZED;
        }

        return rcString;
    }


/********************** Native calls *****************************/
    private native int nativeRedEyeReduction(String imagePath, int left, int top, int Right, int Bottom,
                                             int active);

    private native int nativeAutofix(String imagePath);

    private native int nativeCrop(String imagePath, int left, int top, int Right, int Bottom);

    private native int nativeRotate(String imagePath, int rotateCode);

    private native int nativeJpegRotate(String imagePath, String rotatedPath, int rotateCode);

    private native int nativeDownsample(String srcPath, String destPath, int dimension);

    private native int nativeJpegDownsample(String srcPath, String destPath, int dimension);

    private native void initProgress(Object progressCallback);
/*******************************************************************/


/**
 * ProgressIndicator receives progress updates from native code.
 *
 * Updates are relayed to gsp if it is not null.  Two types, determinate and indeterminate.
 */
    private class ProgressIndicator {
        /**
         * The provider is read once, when the singleton is built. If it is null then, every
         * progress call stays a no-op even if a provider appears later.
         */
        private GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
        private String progressMessage = "";
        private boolean indeterminate = true;


        /**
         * Update progress as percentage (0-100). On first update, start progress.
         * @param percent percentage of progress complete, 0 to 100
         */
        public void updateProgress(int percent) {
            // If being updated with 0 for indeterminate, we know it's the first time, so
            // start determinate progress
            if ((percent == 0) && indeterminate) {
                // A 0 update while indeterminate switches to a determinate bar and reuses the last
                // indeterminate message. Once switched, the flag is false, so later 0 updates do
                // not restart it.
                startProgress(progressMessage);
            }

            if (gsp != null) {
                // Percent is passed on unclamped, so the 0..100 range set in startProgress is the
                // only bound.
                gsp.setProgressBarValue(percent);
            }
        }

        /**
         * Start up a progress bar indeterminate.  This is used in the event there is no callback
         * for progress.
         *
         * @param msg message to display
         */
        public void startProgressIndeterminate(String msg) {
            // Resetting the flag lets the next 0 update from native code switch this bar to
            // determinate again.
            indeterminate = true;
            progressMessage = msg;
            if (gsp != null) {
                gsp.showProgressBar(progressMessage, true);
            }
        }

        /**
         * Start determinate progress (0 to 100) on the progress pane.
         */
        public void startProgress(String msg) {
            indeterminate = false;
            progressMessage = msg;
            if (gsp != null) {
                // Range is set before showing so the bar appears already scaled to 0..100.
                gsp.setProgressBarMin(0);
                gsp.setProgressBarMax(100);
                gsp.showProgressBar(progressMessage, false);
            }
        }

        /**
         * Hiding does not reset indeterminate or the message. They are reset only by the next
         * start call.
         */
        public void stopProgress() {
            if (gsp != null) {
                gsp.hideProgressBar();
            }
        }

    } // end of ProgressIndicator class
}
