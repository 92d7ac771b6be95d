package com.pelnono.component;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.ImageManager;
import com.pelnono.guiutils.ImageManagerFactory;
import com.pelnono.guiutils.ImageTransferable;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.URLUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image-editing component for one page image. Edits run on background threads and overwrite the
 * image file in place. The first edit keeps a copy under ARCHIVED_ORIGINAL_PREFIX, so Restore can
 * bring the image back.
 */
public class ImagePanel {
	static Log log = LogFactory.getLog("com.pelnono.component");

	public static final String CLEARED_IMAGE = "cleared_image";
	public static final String ROTATED_IMAGE = "rotated_image";
	public static final String RESTORED_IMAGE = "restored_image";
	public static final String IMAGE_DISPLAYED = "image_displayed";

	
	private URL imageURL;
	public static final String IMAGE_SUFFIX = ".jpg";
	private static final String THUMBNAIL_SUFFIX = "-THUMB";
	private static final int THUMBNAIL_SIZE = 100;
	private static final String SLIDE_SUFFIX = "-SLIDE";
	private static final int SLIDE_SIZE = 800;
	public static final String ARCHIVED_ORIGINAL_PREFIX = "original-";

	private static final String ROTATE_POPUP_ACTION = "Action.RotatePopup";
	private static final String ROTATE_RIGHT_ACTION = "Action.RotateRight";
	private static final String ROTATE_LEFT_ACTION = "Action.RotateLeft";
	private static final String FLIP_HORIZONTAL_ACTION = "Action.FlipHorizontal";
	private static final String FLIP_VERTICAL_ACTION = "Action.FlipVertical"; 
	private static final String REDEYE_ACTION = "Action.RedEye";
	private static final String AUTOFIX_ACTION = "Action.Autofix";
	private static final String CROP_ACTION = "Action.Crop";
	private static final String RESTORE_ACTION = "Action.Restore";
	private static final String CLEAR_ACTION = "Action.Clear";

	private static final String JPG = "jpg";
	private static final String JPEG = "jpeg";
	private static final String PNG = "png";
	private static final String GIF = "gif";
	
	/** The message key for the image filter description. */
	private static final String FILTER_DESC_KEY = "Text.Filter";

	private static final String ROTATE_IMAGE_KEY = "Status.RotateProgress";
	private static final String FLIP_IMAGE_KEY = "Status.FlipProgress";
	/**
	 * Guards against overlapping edits. Each action sets it before starting its worker thread, and
	 * the worker methods clear it in their finally blocks. RestoreAction clears it itself when it
	 * starts no worker.
	 */
	private volatile boolean operationInProgress = false;
	private static final String REDEYE_IMAGE_KEY = "Status.RedEyeProgress";
	private static final String AUTOFIX_IMAGE_KEY = "Status.AutofixProgress";
	private static final String CROP_IMAGE_KEY = "Status.CropProgress";
	private static final String RESTORE_IMAGE_KEY = "Status.RestoreProgress";

	// Message keys for rotate popup menu items
	private static final String MENU_ROTATE_RIGHT_KEY = "Menu.RotateRight";
	private static final String MENU_ROTATE_LEFT_KEY = "Menu.RotateLeft";
	private static final String MENU_FLIP_HORIZONTAL_KEY = "Menu.FlipHorizontal";
	private static final String MENU_FLIP_VERTICAL_KEY = "Menu.FlipVertical";

	// Warning dialog keys
	private static final String DIALOG_NO_SELECTION_TITLE_KEY = "Dialog.Title.NoSelectionForCrop";
	private static final String DIALOG_NO_SELECTION_BODY_KEY = "Dialog.Body.NoSelectionForCrop";
	private static final String DIALOG_SELECTION_AREA_TOO_SMALL_TITLE_KEY = "Dialog.Title.SelectionAreaTooSmallForCrop";
	private static final String DIALOG_SELECTION_AREA_TOO_SMALL_BODY_KEY = "Dialog.Body.SelectionAreaTooSmallForCrop";

	
	private DataFlavor[] dataFlavors;
	private Dimension imageDim;
	private Point point;
	private ImageProcessor imageProcessor;

	/**
	 * Static, so every instance shares the program and JS object captured by the most recent
	 * constructor call.
	 */
	private static AbstractPepperProgram program;
	
	private static JSObject jsImagePanel;
	
	public ImagePanel()  {
		
		log.debug("Creating an instance of ImagePanel");

		try {
			imageProcessor = ImageProcessor.getInstance();
			program = ClientManager.getInstance().getCurrentProgram();

			initDataFlavors();
			initActionMap();
			initRestoreButton();
			
			jsImagePanel = program.getBrowserContainer().getActiveView().getJSObject();
		}catch (Exception ex) {
			log.debug("Exception during ImagePanel constructor: " + ex);
		    ex.printStackTrace();			
		}		
	}
	
	public void delete() {
		this.deleteImageFile(getImageFile());
	}
	
	public File getImageFile() {
		if (this.imageURL == null) {
			log.error("Null imageURL found while trying to get the image file");
			return null;
		}
		else {
			try {
				File file = new File(this.imageURL.getFile());
			    return file;
			}
			catch (Exception e) {
				log.error("Error getting image file", e);
				return null;
			}
		}
	}
	
	public void dispose() {
	}
	
	private void initDataFlavors() {
		try {
			dataFlavors = new DataFlavor[] {
				new DataFlavor("image/x-java-image; class=java.awt.Image", "Image")
			};
		}
		catch(Exception e) {
			log.error("Error creating DataFlavor", e);
		}
	}
	
	private void initActionMap(){ 
		// The editing actions are registered only when the image library is present. Restore,
		// clear, paste and copy are registered either way.
		if (imageProcessor.isImageLibAvailable()) {
		    program.registerAction(REDEYE_ACTION, new RedEyeAction());
		    program.registerAction(AUTOFIX_ACTION, new AutofixAction());
		    program.registerAction(CROP_ACTION, new CropAction());
		    program.registerAction(ROTATE_POPUP_ACTION, new RotatePopupAction());
		    program.registerAction(ROTATE_RIGHT_ACTION, new RotateRightAction());
		    program.registerAction(ROTATE_LEFT_ACTION, new RotateLeftAction());
		    program.registerAction(FLIP_HORIZONTAL_ACTION, new FlipHorizontalAction());
		    program.registerAction(FLIP_VERTICAL_ACTION, new FlipVerticalAction());
		}
		program.registerAction(RESTORE_ACTION, new RestoreAction());
		program.registerAction(CLEAR_ACTION, new ClearAction());
		program.registerAction("paste-from-clipboard", new PasteAction());
		program.registerAction("copy-to-clipboard", new CopyAction());
		
		initRestoreButton();
	}

	public URL getImageURL() {
		return imageURL;
	}

	public void setRelativeImagePath(String relImagePath) {

		log.debug("Called setRelativeImagePath() with: " + relImagePath);

		String dataDir = program.getDataDir();

		log.debug("dataDir: " + dataDir);
		try {
			// dataDir is joined as text, so it must already be a URL string, e.g. "file:/data" +
			// "/" + "Page_6/1.jpg". On a malformed result imageURL keeps its previous value.
			this.imageURL = new URL(dataDir + "/" + relImagePath);
		}
		catch (MalformedURLException mue) {
			log.error("Bad URL for image in panel: " + mue);
			return;
		}
		log.debug("Set imageURL value: " + this.imageURL);
		
		initRestoreButton();
	}

	private Point computeLocation(Dimension panelDim, Dimension imageDim) {
		// Centres the image. Each half is truncated before subtracting, e.g. panel width 801 and
		// image width 200 give 400 - 100 = 300. The result is negative when the image is larger
		// than the panel.
		int xPos = (int)(panelDim.width * 0.5) - (int)(imageDim.width * 0.5);
		int yPos = (int)(panelDim.height * 0.5) - (int)(imageDim.height * 0.5);
		return new Point(xPos, yPos);
	}

	/**
	 * Generates a name for a new image file of the current page.
	 */
	public static String genImageName() {
		// Unique only to the millisecond: two calls on the same page within one millisecond return
		// the same name, e.g. "Page_6/1170084648875.jpg".
		return program.getCurrentPage().getId() + "/" 
				+ System.currentTimeMillis() + IMAGE_SUFFIX;
	}

	public static Image getImageFromFile(File f, Component comp) {
		Image imageFile = null;
		try {
			ImageManager im = ImageManagerFactory.getImageManager();
			imageFile = im.loadImage(new URL(Env.getFileURL(f.getAbsolutePath())), false);

			if(imageFile != null) {

				int height = imageFile.getHeight(comp);
				int width = imageFile.getWidth(comp);

				// Image reports -1 for a dimension it does not know yet. Such an image is treated
				// like a failed load, and null is returned.
				if(height == -1 || width == -1) {

					imageFile = null;
				}
			}
		}
		catch(Exception e) {

			imageFile = null;
		}
		return imageFile;
	}
	
	/** Show a progress bar with the default "Status.RotateProgress" message */
	private void startProgressBar() {
		startProgressBar(null);
	}
	
	/** Show a progress bar with the specified message */
	private void startProgressBar(String key) {
		String message = ROTATE_IMAGE_KEY;
		if (key != null) {
			message = program.getMessage(key);
		}
		GuiServicesProvider provider = ClientManager.getInstance().getGuiServicesProvider();
		if (provider != null) {
			provider.showProgressBar(message, true);
		}
	}
	
	/** Hide the progress bar (regardless of whether it is showing or not) */
	private void stopProgressBar() {
		GuiServicesProvider provider = ClientManager.getInstance().getGuiServicesProvider();
		if (provider != null) {
			provider.hideProgressBar();
		}
	}
	
	/** 
	 * Removes red eye effects from the entire image.
	 */
	public void redEye() {
		// All-zero coordinates are the signal for whole-image correction, so displayWidth is not
		// used.
		redEye(0,0,0,0, 0);
	}

	/** 
	 * Removes red eye effects from the selected area in the image.
	 * 
	 * Params:
	 *   left:         Left coordinate of the user-specified bounding box.
	 *   top:          Top coordinate of the user-specified bounding box.
	 *   right:        Right coordinate of the user-specified bounding box.
	 *   bottom:       Bottom coordinate of the user-specified bounding box.
	 *   displayWidth: Width of the image as displayed to the user.
	 * 
	 * The user makes the selection on the down-sized image ("slide") that is
	 * displayed, so the coordinates are scaled by the ratio of the original
	 * image width to the displayed width to get the coordinates in the
	 * original image. If all coordinates are 0, the whole image is corrected.
	 */
	public void redEye(int left, int top, int right, int bottom, int displayWidth) {
	    try {
			archiveOriginalImage();
			File imageFile = this.getImageFile();
			if (imageFile == null) {
				log.error("Could not execute redeye command because image file is null");
				return;
			}
			
		    int rc = -1;
		    
		    if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				rc = imageProcessor.redEyeReduction(imageFile.getAbsolutePath());
		    }
		    else {
				float scaleFactor = calculateScaleFactor(displayWidth);
				if (scaleFactor == -1) {
					// This return still runs the finally block, so the flag is cleared and the
					// progress bar hidden.
					return;
				}
				
				// Use the scale factor to extrapolate true coordinates
				float l = new Integer(left).floatValue();
				float t = new Integer(top).floatValue();
				float r = new Integer(right).floatValue();
				float b = new Integer(bottom).floatValue();
				// intValue truncates toward zero, e.g. left 33 at factor 1.5 gives 49.5, stored as
				// 49.
				int scaledLeft = new Float(l * scaleFactor).intValue();
				int scaledTop = new Float(t * scaleFactor).intValue();
				int scaledRight = new Float(r * scaleFactor).intValue();
				int scaledBottom = new Float(b * scaleFactor).intValue();
				
				rc  = imageProcessor.redEyeReduction(imageFile.getAbsolutePath(), scaledLeft, scaledTop, scaledRight, scaledBottom);
			}
			
			// A return code of 0 means success. Any other value is turned into text by rcToString
			// for the log.
			if (rc == 0) {
				log.debug("Redeye correction successful");
				updateSlide();
				reloadJSImagePanel();
			}
			else {
				log.error("Redeye correction failed: " + imageProcessor.rcToString(rc));
			}

		}
		catch (Exception e) {
			log.error("Error during redeye correction: ", e);
		}
		finally {
			operationInProgress = false;
			stopProgressBar();
		}
	}

	/** 
	 * Automatically corrects the entire image.
	 */
	public void autofix() {
	    try {
			archiveOriginalImage();
			File imageFile = this.getImageFile();
			if (imageFile == null) {
				log.error("Could not execute autofix command because image file is null");
				return;
			}

			// No target area is given, so autofix is applied to the whole image.
			int rc = imageProcessor.autofix(imageFile.getAbsolutePath());		    
			
			if (rc == 0) {
				log.debug("Image autofix successful");
				updateSlide();
				reloadJSImagePanel();
				
			}
			else {
				log.error("image autofix failed: " + imageProcessor.rcToString(rc));
			}

		}
		catch (Exception e) {
			log.error("Error during image autofix: ", e);
		}
		finally {
			operationInProgress = false;
			stopProgressBar();
		}

	}
	/** 
	 * Crops an image.
	 * 
	 * Params:
	 *   left:         Left coordinate of the user-specified bounding box.
	 *   top:          Top coordinate of the user-specified bounding box.
	 *   right:        Right coordinate of the user-specified bounding box.
	 *   bottom:       Bottom coordinate of the user-specified bounding box.
	 *   displayWidth: Width of the image as displayed to the user.
	 * 
	 * The user makes the selection on the down-sized image ("slide") that is
	 * displayed, so the coordinates are scaled by the ratio of the original
	 * image width to the displayed width to get the coordinates in the
	 * original image.
	 */
	
	public void crop(int left, int top, int right, int bottom, int displayWidth) {
	    try {
			File imageFile = this.getImageFile();
			if (imageFile == null) {
				log.error("Could not execute crop command because image file is null");
				return;
			}
			
		    // An empty selection is rejected before archiving, so dismissing this dialog leaves no
		    // archived copy behind.
		    if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				// Hidden before the modal dialog, which blocks this thread until the user closes
				// it.
				stopProgressBar();
				JOptionPane.showMessageDialog(
					program.getMainFrame(), 
					program.getMessageCatalog().getString(DIALOG_NO_SELECTION_BODY_KEY), 
					program.getMessageCatalog().getString(DIALOG_NO_SELECTION_TITLE_KEY),
					JOptionPane.INFORMATION_MESSAGE);
				return;				
		    }
		    
			archiveOriginalImage();

			float scaleFactor = calculateScaleFactor(displayWidth);
			if (scaleFactor == -1) {
				return;
			}
			
			// Use the scale factor to extrapolate true coordinates
			float l = new Integer(left).floatValue();
			float t = new Integer(top).floatValue();
			float r = new Integer(right).floatValue();
			float b = new Integer(bottom).floatValue();
			int scaledLeft = new Float(l * scaleFactor).intValue();
			int scaledTop = new Float(t * scaleFactor).intValue();
			int scaledRight = new Float(r * scaleFactor).intValue();
			int scaledBottom = new Float(b * scaleFactor).intValue();

			// Make sure the selection area is at least 20x20
			if (scaledRight - scaledLeft < 20 || scaledBottom - scaledTop < 20) {
				stopProgressBar();
				JOptionPane.showMessageDialog(
					program.getMainFrame(), 
					program.getMessageCatalog().getString(DIALOG_SELECTION_AREA_TOO_SMALL_BODY_KEY), 
					program.getMessageCatalog().getString(DIALOG_SELECTION_AREA_TOO_SMALL_TITLE_KEY),
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			int rc = imageProcessor.crop(imageFile.getAbsolutePath(), scaledLeft, scaledTop, scaledRight, scaledBottom);
			
			if (rc == 0) {
				log.debug("Image cropping successful");
				updateSlide();
				reloadJSImagePanel();
				// Crop and rotate also regenerate the thumbnail. Red eye and autofix refresh only
				// the slide and the page.
				updateThumbnail();
				
			}
			else {
				log.error("Image cropping failed: " + imageProcessor.rcToString(rc));
			}

		}
		catch (Exception e) {
			log.error("Error during image cropping: ", e);
		}
		finally {
			operationInProgress = false;
			stopProgressBar();
		}

	}

	/**
	 * Uses the image processor to rotate an image. The actions use the following
	 * rotateCode values:
	 *   1 = 90 degrees to the right (clockwise)
	 *   3 = 90 degrees to the left (counterclockwise)
	 *   4 = Horizontal flip
	 *   5 = Vertical flip
	 * 
	 * The results of the operation are saved to the original file.
	 * Once the rotated image is saved to the file, the slide image is updated,
	 * the page is reloaded, and the thumbnail regenerated.
	 * 
	 * The actions run this method on a background thread.
	 * */
	public void rotateImage(int rotateCode) {
	    try {
    		// Archiving runs before the null check. With a null image file, getArchivedImageFile
    		// returns null and nothing is copied.
    		archiveOriginalImage();

    		File imageFile = this.getImageFile();
			if (imageFile == null) {
				log.error("Could not execute rotate command because image file is null");
				return;
			}
    		
    		int rc = imageProcessor.rotate(imageFile.getAbsolutePath(), rotateCode);
    		if (rc == 0) {
    			log.debug("Rotate successful");
    			
				updateSlide();
				reloadJSImagePanel();
				updateThumbnail();
				
    		}
    		else {
    			log.error("Rotate failed: " + imageProcessor.rcToString(rc));
    		}
    		
    	}
		catch (Exception e) {
			log.error("Error during image rotate: ", e);
		}
		finally {
			operationInProgress = false;
			stopProgressBar();
		}
    }
	
	public void archiveOriginalImage() {
		File imageFile = this.getImageFile();
		File archivedFile = getArchivedImageFile(imageFile);
		// Copies only when no archive exists, so later edits never replace it. Restore therefore
		// returns to the image as it was before the first edit.
		if (archivedFile != null && !archivedFile.exists()) {
			FileUtils.copyFile(imageFile, archivedFile, false);
		}
	}
	
	public void restoreOriginalImage() {
		try {
			File imageFile = this.getImageFile();
			File archivedFile = getArchivedImageFile(imageFile);
			if (archivedFile != null && archivedFile.exists()) {
				// The original is copied back and the slide, page and thumbnail are refreshed
				// before the archive is removed. Removing the archive means the next edit archives
				// afresh.
				FileUtils.copyFile(archivedFile, imageFile, false);
				updateSlide();
				reloadJSImagePanel();
				updateThumbnail();
				if (!archivedFile.delete()) {
					// If the file cannot be deleted now, it is removed when the JVM exits.
					archivedFile.deleteOnExit();
				}
			}
		}
		catch (Exception e) {
			log.error("Error restoring image", e);
		}
		finally {
			operationInProgress = false;
			stopProgressBar();
		}
	}
	
	public static void deleteImageFile(File imageFile) {
		if (imageFile == null) {
			return;
		}
		log.debug("Deleting image file: " + imageFile.getAbsolutePath());
		// The archived copy is removed first, on every platform.
		deleteArchivedImageFile(imageFile);
		// Slides are removed only on PadOS. On other platforms any slide file stays in place.
		if (Env.isPadOS()) {
			deleteSlide(imageFile);
		}
		if (imageFile != null && imageFile.exists()) {
			if (!imageFile.delete()) {
				imageFile.deleteOnExit();
			}
		}
	}

	public static String generateSlidePath(String fullImagePath) {
		// Inserts the slide suffix before the file extension, e.g.
		//		.../Pages/Page_6/1170084648875.jpg -> .../Pages/Page_6/1170084648875-SLIDE.jpg
		
		int extIndex = fullImagePath.lastIndexOf(".");
		if (extIndex == -1) {
			log.error("Could not generate slide path, file name has no extension: " + fullImagePath);
			return "";
		}
		String imgExt = fullImagePath.substring(extIndex);
		String imgPrefix = fullImagePath.substring(0, extIndex);

		return imgPrefix + SLIDE_SUFFIX + imgExt;
	}
	
	/**
	 * Compare the "true" width of the image with the width that 
	 * is actually displayed on the screen, so that true coordinates
	 * can be extrapolated from coordinates on the displayed image.
	 * Returns -1 if the image or its width could not be determined.
	 */
	private float calculateScaleFactor(int displayWidth) throws Exception {
		float scaleFactor = -1;
	    Image theImage = ImageManagerFactory.getImageManager().loadImage(getImageURL(), false);
	    if (theImage == null) {
			log.error("Null image while loading image for calculating scale factor");
			return -1;
	    }
    	int imageWidth = theImage.getWidth(null);
    	if (imageWidth == -1) {
    		log.error("Could not determine original image width when calculating scale factor");
    		return -1;
    	}
	    float dw = new Integer(displayWidth).floatValue();
	    float iw = new Integer(imageWidth).floatValue();
	    // Ratio of true width to displayed width. For example, an image 3200 pixels wide shown at
	    // 800 gives 4.0, so a selection edge at x=100 maps to x=400. Only width is measured, and
	    // the same factor is applied to vertical coordinates.
	    scaleFactor = (float)iw/(float)dw;
	    return scaleFactor;
	}
	
	private void updateThumbnail() {
		
		File imageFile = this.getImageFile();
		String fullImagePath = imageFile.getAbsolutePath();

		// Insert the thumbnail suffix before the extension, delete an old
		// thumbnail if present and generate a new one.
		
		int extIndex = fullImagePath.lastIndexOf(".");
		if (extIndex == -1) {
			log.error("Could not update thumbnail, file name has no extension: " + fullImagePath);
			return;
		}
		String imgExt = fullImagePath.substring(extIndex);
		String imgPrefix = fullImagePath.substring(0, extIndex);
		
		String fullThumbnailPath = imgPrefix + THUMBNAIL_SUFFIX + imgExt;
		log.debug("Generating thumbnail file: " + fullThumbnailPath);
		File thumbFile = new File(fullThumbnailPath);
		// Any old thumbnail is removed before downsample writes the new one to the same path.
		if (thumbFile.exists()) {
			thumbFile.delete();
		}
		imageProcessor.downsample(fullImagePath, fullThumbnailPath, THUMBNAIL_SIZE);
	}
	
	private String getFullThumbnailPath() {
		return URLUtils.insertBeforeExtension(getImageURL(), THUMBNAIL_SUFFIX);
	}	
	
	private void updateSlide() {
		// Regenerates the slide of the image, if a slide already exists.
		
		File imageFile = this.getImageFile();
		String fullImagePath = imageFile.getAbsolutePath();
		
		String fullSlidePath = generateSlidePath(fullImagePath);
		if (fullSlidePath.equals("")) {
			log.error("Could not update slide");
			return;
		}
		log.debug("Generating slide file: " + fullSlidePath);
		File slideFile = new File(fullSlidePath);
		// Only an existing slide is regenerated. An image that never had a slide still has none
		// afterwards.
		if (slideFile.exists()) {
			// Assume it's an older slide that needs to be replaced
			log.debug("Old slide file found, update it");
			slideFile.delete();
			int rc = imageProcessor.downsample(fullImagePath, fullSlidePath, SLIDE_SIZE);
			if (rc == 0) {
				log.debug("Slide created");
			} else {
				log.error("Could not create slide: " + imageProcessor.rcToString(rc));
			}
		}

	}
	
	private static void deleteArchivedImageFile(File imageFile) {
		
		File archivedImageFile = getArchivedImageFile(imageFile);
		if (archivedImageFile != null && archivedImageFile.exists()) {
			log.debug("Deleting archived image file: " + archivedImageFile.getAbsolutePath());
			if (!archivedImageFile.delete()) {
				archivedImageFile.deleteOnExit();
			}
		}
	}

	private static File getArchivedImageFile(File imageFile) {
    	File archiveFile = null;
    	if (imageFile != null) {
			String imageFileName = imageFile.getName();
			File imageDir = imageFile.getParentFile();
			// The archive sits beside the image, e.g. Page_6/1.jpg is archived as
			// Page_6/original-1.jpg. Null input gives null.
			archiveFile = new File(imageDir, ARCHIVED_ORIGINAL_PREFIX + imageFileName);
    	}
		return archiveFile;
	}
	
	private static void deleteSlide(File imageFile) {
		// Insert the slide suffix before the extension and delete that file if present.
		
		String fullImagePath = imageFile.getAbsolutePath();
		int extIndex = fullImagePath.lastIndexOf(".");
		if (extIndex == -1) {
			log.warn("Could not delete slide, original file name has no extension: " + fullImagePath);
			return;
		}
		String imgExt = fullImagePath.substring(extIndex);
		String imgPrefix = fullImagePath.substring(0, extIndex);
		
		String fullSlidePath = imgPrefix + SLIDE_SUFFIX + imgExt;
		try {
			File slideFile = new File(fullSlidePath);
			if (slideFile.exists()) {
				log.debug("Deleting slide file: " + fullSlidePath);
				if (!slideFile.delete()) {
					slideFile.deleteOnExit();
				}
			}
		}
		catch (Exception e) {
			log.warn("Encountered an exception while deleting slide: " +
				fullSlidePath + ", " + e.getMessage());
		}
	}

	private void initRestoreButton() {
		// no-op
	}
	
	public DataFlavor[] getDataFlavors() {
		return dataFlavors;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

		// Only the single image flavor built in initDataFlavors is supported. Any other flavor
		// throws UnsupportedFlavorException.
		if(dataFlavors[0].equals( flavor)) {

			Image img = null;
			try {
			    img = ImageManagerFactory.getImageManager().loadImage(getImageURL(), false);

				if(img != null) {

					int height = img.getHeight(null);
					int width = img.getWidth(null);

					// Same rule as getImageFromFile: unknown dimensions or any load error yield
					// null instead of an exception.
					if(height == -1 || width == -1) {

						img = null;
					}
				}
			}
			catch(Exception e) {

				img = null;
			}
			return img;
		}
		else {
			throw new UnsupportedFlavorException( flavor);
		}
	}
	
	private void reloadJSImagePanel() {		
		program.refreshCurrentPage();
	}

	public String getComponentValue() {
		log.warn("ImagePanel setComponentValue() method not implemented");
		return "";
	}
	
	public void setComponentValue(String value) {
		log.warn("ImagePanel setComponentValue() method not implemented");
	}
	
	public void clearImage() {
		// After clearing, getImageFile returns null, and the edit methods log an error and stop.
		imageURL = null;
		reloadJSImagePanel();
	}
	
	private class RotatePopupAction extends ProgramAbstractAction {

		PopupMenuAction popupMenuAction = null;
		
		public RotatePopupAction() {

			JPopupMenu popup = new JPopupMenu();
			JMenuItem rotateRightItem = new JMenuItem(program.getMessage(MENU_ROTATE_RIGHT_KEY));
			// Each menu item gets its own action instance. They all check and set the same outer
			// operationInProgress flag, so the popup cannot start a second edit while one runs.
			rotateRightItem.addActionListener(new RotateRightAction());
			popup.add(rotateRightItem);			

			JMenuItem rotateLeftItem = new JMenuItem(program.getMessage(MENU_ROTATE_LEFT_KEY));
			rotateLeftItem.addActionListener(new RotateLeftAction());
			popup.add(rotateLeftItem);			

			JMenuItem flipHorizontalItem = new JMenuItem(program.getMessage(MENU_FLIP_HORIZONTAL_KEY));
			flipHorizontalItem.addActionListener(new FlipHorizontalAction());
			popup.add(flipHorizontalItem);			

			JMenuItem flipVerticalItem = new JMenuItem(program.getMessage(MENU_FLIP_VERTICAL_KEY));
			flipVerticalItem.addActionListener(new FlipVerticalAction());
			popup.add(flipVerticalItem);			

			this.popupMenuAction = new PopupMenuAction(ROTATE_POPUP_ACTION, popup);

		}

		public void actionPerformed(ActionEvent ae) {
			popupMenuAction.actionPerformed(ae);
		}
	}

	private class RotateRightAction extends ProgramAbstractAction {

		public RotateRightAction() {

		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called RotateRightAction.actionPerformed()");
			// The check and set happen on the caller's thread. The worker clears the flag when
			// rotateImage finishes.
			if (operationInProgress) return;
			operationInProgress = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					// 90 degrees clockwise
					rotateImage(ImageProcessor.ROTATE_90);
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(ROTATE_IMAGE_KEY));
			t.start();
		}
	}

	private class RotateLeftAction extends ProgramAbstractAction {

		public RotateLeftAction() {

		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called RotateLeftAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					// 90 degrees counterclockwise
					rotateImage(ImageProcessor.ROTATE_270);
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(ROTATE_IMAGE_KEY));
			t.start();
		}
	}

	private class FlipHorizontalAction extends ProgramAbstractAction {

		public FlipHorizontalAction() {

		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called FlipHorizontalAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					// horizontal flip
					rotateImage(ImageProcessor.ROTATE_FLIP_HOR);
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(FLIP_IMAGE_KEY));
			t.start();
		}
	}

	private class FlipVerticalAction extends ProgramAbstractAction {

		public FlipVerticalAction() {

		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called FlipVerticalAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					// vertical flip
					rotateImage(ImageProcessor.ROTATE_FLIP_VERT);
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(FLIP_IMAGE_KEY));
			t.start();
		}
	}

	private class RedEyeAction extends ProgramAbstractAction {

		/** Array containing <left, top, right, bottom> of the bounding box 
		    of the selected area in the image, followed by the display width  */
		String[] params;

		/** boolean indicating whether the user has made a selection
		 * in the image that should be used for the redeye operation */
		boolean selectionAreaSpecified = false;
		
		public RedEyeAction() {
		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called RedEyeAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			
			// Make sure the image library is available
			if (!imageProcessor.isImageLibAvailable()) {
				operationInProgress = false;
				return;
			}
			
			selectionAreaSpecified = event instanceof ActionEventWithParams;
			if (selectionAreaSpecified) {
				// Params arrive as strings in the order left, top, right, bottom, displayWidth,
				// and are parsed on the worker thread.
				params = ((ActionEventWithParams)event).getParamArray();
			}

			Thread t = new Thread(new Runnable() {
				public void run() {
					if (selectionAreaSpecified) {
						redEye(Integer.parseInt(params[0]),
							   Integer.parseInt(params[1]),
							   Integer.parseInt(params[2]),
							   Integer.parseInt(params[3]),
							   Integer.parseInt(params[4]));
					}
					else {
						redEye();
					}
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(REDEYE_IMAGE_KEY));
			t.start();
		}
	}

	private class AutofixAction extends ProgramAbstractAction {

		public AutofixAction() {
		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called AutofixAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			
			// Make sure the image library is available
			if (!imageProcessor.isImageLibAvailable()) {
				operationInProgress = false;
				return;
			}

			Thread t = new Thread(new Runnable() {
				public void run() {
					autofix();
				}
			});
			imageProcessor.startProgressIndicator(program.getMessage(AUTOFIX_IMAGE_KEY));
			t.start();
		}
	}

	private class CropAction extends ProgramAbstractAction {

		/** Array containing <left, top, right, bottom> of the bounding box 
		    of the selected area in the image, followed by the display width  */
		String[] params;

		/** boolean indicating whether the user has made a selection
		 * in the image that should be used for the crop operation */
		boolean selectionAreaSpecified = false;
		
		public CropAction() {
		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called CropAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			
			// Make sure the image library is available
			if (!imageProcessor.isImageLibAvailable()) {
				operationInProgress = false;
				return;
			}

			selectionAreaSpecified = event instanceof ActionEventWithParams;
			if (selectionAreaSpecified) {
				params = ((ActionEventWithParams)event).getParamArray();
			}

			Thread t = new Thread(new Runnable() {
				public void run() {
					if (selectionAreaSpecified) {
						crop(Integer.parseInt(params[0]),
							   Integer.parseInt(params[1]),
							   Integer.parseInt(params[2]),
							   Integer.parseInt(params[3]),
							   Integer.parseInt(params[4]));
					} else {
						crop(0, 0, 0, 0, 0);
					}
				}
			});
			// Without a selection the worker only tells the user so, and no progress indicator is
			// started.
			if (selectionAreaSpecified) {
				imageProcessor.startProgressIndicator(program.getMessage(CROP_IMAGE_KEY));
			}
			t.start();
		}
	}

	private class RestoreAction extends ProgramAbstractAction {

		public RestoreAction() {
		}

		public void actionPerformed(ActionEvent event) {

			log.debug("Called RestoreAction.actionPerformed()");
			if (operationInProgress) return;
			operationInProgress = true;
			
			// See if we have an archived version
			File imageFile = getImageFile();
			File archivedFile = getArchivedImageFile(imageFile);
			if (archivedFile != null) {
				if (archivedFile.exists()) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							restoreOriginalImage();
						}
					});
					startProgressBar(RESTORE_IMAGE_KEY);
					t.start();
				} else {
					operationInProgress = false;
				}
			} else {
				operationInProgress = false;
			}

		}
	}

	private class ClearAction extends ProgramAbstractAction {

		public void actionPerformed(ActionEvent event) {
			clearImage();            	
		}
	}

	/** Copies the image, or hands on to the program's copy while the page has a selection. */
	private class CopyAction extends ProgramAbstractAction {

		public void actionPerformed(ActionEvent event) {
			try {
				Image image = program.hasSelection() ? null : (Image) getTransferData(dataFlavors[0]);
				if (image == null) {
					program.actionPerformed(event);
					return;
				}
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					new ImageTransferable(image), null);
			}
			catch (Exception e) {
				log.error("Error copying image", e);
			}
		}
	}

	/**
	 * Pastes an image from the clipboard over the image file, as the edits do (Restore brings the
	 * old one back); hands on to the program's paste when the clipboard holds no image.
	 */
	private class PasteAction extends ProgramAbstractAction {

		public void actionPerformed(ActionEvent event) {

			try {
				ImageManager im = ImageManagerFactory.getImageManager();
				Image image = im.getImageTransferData(
					Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
				if (image == null || imageURL == null) {
					program.actionPerformed(event);
					return;
				}
				if (operationInProgress) return;
				archiveOriginalImage();
				im.saveImage(image, imageURL);
				im.removeImageFromCache(imageURL);
				updateSlide();
				reloadJSImagePanel();
				updateThumbnail();
			}
			catch (Exception e) {
				log.error("Error pasting image", e);
			}
		}
	}

	
}
