package com.pelnono.guiutils;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.util.FileUtils;

import java.awt.Image;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * For each photo file, holds all relevant information about the photo.
 *
 * On construction, a thumbnail of the photo is generated automatically.
 *
 * Each photo object has a dateCreated, extracted from the
 * photo itself, that is immutable.  However, we provide also
 * a dateImported which is a libraryAdd date.
 *
 */
public class Photo {

  public static final String PHOTO_ELT           = "photo";
  public static final String DATE_IMPORTED_ATTR  = "dateImported";
  public static final String DELETED_ATTR        = "deleted";
  public static final String TITLE_ELT           = "title";
  public static final String DESCRIPTION_ELT     = "description";
  public static final String DATE_CREATED_ELT    = "dateCreated";
  public static final String PHOTO_FILE_NAME_ELT = "photoFileName";
  public static final String THUMBNAIL_FILE_NAME_ELT = "thumbnailFileName";
  public static final String SLIDE_FILE_NAME_ELT = "slideFileName";
  public static final String ORIGINAL_FILE_NAME_ELT = "originalFileName";
  public static final String TAGS_ELT            = "tags";
  public static final String TAG_ELT             = "tag";

  protected static final String THUMBNAIL_SUFFIX = "-THUMB";
  protected static final int THUMBNAIL_SIZE    = 64;

  protected static final String TEMP_SUFFIX = "-TEMP";

  protected static final String SLIDE_SUFFIX    = "-SLIDE";
  protected static final int SLIDE_SIZE      = 480;

  public static final String ORIGINAL_SUFFIX    = "-ORIGINAL";
  
  protected static final String PAGE_PATH_EL   = "path";
  protected static final String PAGE_THUMBNAIL_EL = "thumbnail";

  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";

  protected String title       = "";
  protected String description = "";
  protected Date dateImported;
  protected boolean deleted    = false;
  protected Date dateCreated  = null;        // aka creation date
  protected String photoFileName = ""; // just name, not full path
  protected String thumbnailFileName = ""; // just name, not full path
  protected String slideFileName = ""; // just name, not full path
  protected String originalFileName = ""; // just name, not full path

  // Path locations cached
  protected File photoFile;
  protected File thumbnailFile;
  protected File slideFile;
  protected File originalFile;

  protected List tags          = new ArrayList();

  protected ImageIcon thumbnailIcon = null;
  protected ImageIcon slideIcon = null;

  private String tempDir       = null;
    
  protected boolean valid      = true;    // bad thumbnail generation
  protected boolean selected   = false;

  protected static SimpleDateFormat dateFormat =
      new SimpleDateFormat(DATE_FORMAT_STRING);

  /**
   * Orders photos by creation date, oldest first. Equal photos give 0 before any date is read, and
   * two different photos with the same creation date also give 0. Both photos need a non-null
   * creation date.
   */
  protected static final Comparator dateCreatedComparator =
      new Comparator() {
        public int compare(Object photo1, Object photo2) {
          if (photo1.equals(photo2)) {
            return 0;
          }

          Date dateCreated1 = ((Photo)photo1).getDateCreated();
          Date dateCreated2 = ((Photo)photo2).getDateCreated();

          return dateCreated1.compareTo(dateCreated2);
        }
  };

  protected static Log log = LogFactory.getLog(
      "com.pelnono.programs.photolibrary");

    /**
     * A new photo is added with a constructor passing the file location
     */
  public Photo(File photoFileToImport, String tempDir) {
    // Init
    this.tempDir = tempDir;

    // Set named variables
    dateImported = new Date(System.currentTimeMillis());

    // Set other dates
    photoFile = photoFileToImport;
    title = photoFile.getName();
    // The metadata is read once and reused for the creation date and the thumbnail. It may be
    // null, in which case the date comes from the file's modification time.
    Metadata photoMetadata = extractPhotoMetadata();
    if (log.isDebugEnabled()) {
      printPhotoTagsToLog(photoMetadata);
    }
    dateCreated = getPhotoCreationDate(photoMetadata, photoFile);

    // The thumbnail and slide names below are derived from this name, so it must be set first.
    // They are created in tempDir, which must already be set at this point.
    photoFileName = photoFile.getName();

    // Generate names for thumbnail and create thumbnail file
    thumbnailFile = generateThumbnailFile(photoFileName);
    thumbnailFileName = thumbnailFile.getName();
    // Any exception from the thumbnail step leaves the constructor, while slide failures are only
    // logged.
    createThumbnailFile(photoMetadata);

    // Generate names for slide and create slide file
    slideFile = generateSlideFile(photoFileName);
    slideFileName = slideFile.getName();
    createSlideFile();

    // Generate names for the archived original
    originalFile = generateOriginalFile(photoFileName);
    originalFileName = originalFile.getName();
  }

  /**
   * Creates an empty photo whose fields are filled in elsewhere.
   */
  public Photo() {
  }

  // Simple getters

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public Date getDateImported() {
    return dateImported;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public String getPhotoFileName() {
    return photoFileName;
  }

  public String getThumbnailFileName() {
    return thumbnailFileName;
  }

  public String getSlideFileName() {
    return slideFileName;
  }

  public String getOriginalFileName() {
    return originalFileName;
  }

  /**
   * With no cached File, only the stored name is used, so the path resolves against the working
   * directory.
   */
  public File getPhotoFile() {
    if (photoFile == null) {
        photoFile = new File(getPhotoFileName());
    }
    return photoFile;
  }

  public File getThumbnailFile() {
      if (thumbnailFile == null) {
          thumbnailFile = new File(getThumbnailFileName());
      }
      return thumbnailFile;
  }

  public File getSlideFile() {
      if (slideFile == null) {
          slideFile = new File(getSlideFileName());
      }
      return slideFile;
  }

  public File getOriginalFile() {
      if (originalFile == null) {
          originalFile = new File(getOriginalFileName());
      }
      return originalFile;
  }

  public List getTags() {
    return tags;
  }

  public ImageIcon getThumbnailIcon() {
    if (thumbnailIcon == null) {
      thumbnailIcon = new ImageIcon(getThumbnailFile().getAbsolutePath());
    }

    return thumbnailIcon;
  }

  public ImageIcon getSlideIcon() {
    if (slideIcon == null) {
      slideIcon = new ImageIcon(getSlideFile().getAbsolutePath());
    }

    return slideIcon;
  }

  // Use selection to create a sublist of photos only selected

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  // Validity, check thumbnail creation was successful

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }
    
  /**
   * Saves a copy of the original photo, unless one has already been saved.
   * @throws Exception
   */
  public void archiveOriginal() throws Exception {
    // Only the first call copies. Later calls keep that first copy even if the photo has changed
    // since.
    File archivedOriginalFile = getOriginalFile();
    if (!archivedOriginalFile.exists()) {
      // Archive original file
      FileUtils.copyFile(getPhotoFile(), archivedOriginalFile,
          64*1024);
    }
  }

  /**
   * Revert the permanently-changed photo-file to the original.
   * @throws Exception
   */
  public void restoreOriginal() throws Exception {
    File archivedOriginalFile = getOriginalFile();
    // Does nothing when no archived copy exists. After restoring, the archive is removed, so the
    // next archiveOriginal call copies the restored file.
    if (archivedOriginalFile.exists()) {
      // Replace-current with original
      File photoFile = getPhotoFile();
      photoFile.delete();
      FileUtils.copyFile(archivedOriginalFile, photoFile, 64*1024);

      // Delete original file
      archivedOriginalFile.delete();
    }
  }

  protected static Comparator getDateCreatedComparator() {
    return dateCreatedComparator;
  }

  /**
   * Identity is the file name plus the creation date. The photo passed in must have a non-null
   * name and creation date.
   */
  public boolean equals(Object obj) {
    if (obj instanceof Photo) {
      return ((Photo)obj).getPhotoFileName().equals(getPhotoFileName()) &&
             ((Photo)obj).getDateCreated().equals(getDateCreated());
    } else {
      return false;
    }
  }

  public void clearThumbnailIcon() {
    // getThumbnailIcon loads the icon if none is cached, so clearing always goes through a loaded
    // image. After the flush and reset, the next getThumbnailIcon reads the file again.
    Image thumbnailImage = getThumbnailIcon().getImage();
    if (thumbnailImage != null) {
        thumbnailImage.flush();
    }
    thumbnailIcon = null;
  }

  public void clearSlideIcon() {
    // Same as for the thumbnail: a missing icon is loaded first, then flushed and dropped.
    Image slideImage = getSlideIcon().getImage();
    if (slideImage != null) {
        slideImage.flush();
    }
    slideIcon = null;
  }

    //
    // Protected functions
    //

  protected void createThumbnailFile(Metadata metadata) {

    int rc = 0;

    // Downsample the photo into the thumbnail file
    rc = ImageProcessor.getInstance().downsample(
        getPhotoFile().getAbsolutePath(), getThumbnailFile().getAbsolutePath(),
        THUMBNAIL_SIZE);

    // Any nonzero code other than -7 is logged only, and the photo stays valid.
    if (rc != 0) {      // last error code
      log.error("Error during generation of image thumbnail: " +
                ImageProcessor.rcToString(rc));
      // This error code marks the photo as invalid
      if (rc == ImageProcessor.RC_NOT_LOADED) {
        setValid(false);
      }
    }
  }

  protected void createSlideFile() {
    // Every failure here, whether a returned code or an exception, is only logged, so a missing
    // slide never stops construction.
    try {
      log.debug("Creating slide file: " + getSlideFile().getAbsolutePath());
      int rc =
          ImageProcessor.getInstance().downsample(
              getPhotoFile().getAbsolutePath(),
              getSlideFile().getAbsolutePath(),
              SLIDE_SIZE);

      if (rc != 0) {      // last error code
        log.warn(
            "Could not create slide for image: " + ImageProcessor.rcToString(rc));
      }
    } catch (Exception e) {
      log.warn(
          "Encountered an exception while creating slide: " + e.getMessage()
          );
    }
  }

  /**
   * Removes the photo itself and all derived and archived copies. A file that cannot be deleted
   * now is removed when the JVM exits.
   */
  protected void deleteAllFiles() {
      // Delete photo file
      deleteFile(getPhotoFile());

      // Delete thumbnail file
      deleteFile(getThumbnailFile());

      // Delete slide file
      deleteFile(getSlideFile());
      
      // Delete original file
      deleteFile(getOriginalFile());      
  }


  /**
   * Removes only the thumbnail and slide. The photo and the archived original stay.
   */
  protected void deleteTempFiles() {

      // Delete thumbnail file
      deleteFile(getThumbnailFile());

      // Delete slide file
      deleteFile(getSlideFile());
  }

  protected void flushCaches() {
    clearThumbnailIcon();
    clearSlideIcon();
  }

  /**
   * Reads the JPEG metadata of the photo file, or returns null if none is
   * available.
   */
  protected Metadata extractPhotoMetadata() {
    File photoFile = getPhotoFile();
    String photoName = photoFile.getName();

    Metadata metadata = null;
    // A missing file yields null without any read attempt. Only JpegProcessingException is caught,
    // so other exceptions reach the caller.
    if (photoFile.exists() == true) {
      try {
        metadata = JpegMetadataReader.readMetadata(photoFile);
      } catch (JpegProcessingException e) {
        // No metadata available
        if (log.isDebugEnabled()) {
          log.debug("Could not extract photo metadata from file: " + photoFile);
        }
        metadata = null;
      }
    }

    return metadata;
  }

  /**
   * Inserts the suffix before the last dot: beach.jpg gives beach-THUMB.jpg and a.b.jpg gives
   * a.b-THUMB.jpg. A name with no dot just gets the suffix appended. The temp directory is created
   * if missing.
   */
  protected File generateThumbnailFile(String photoFileName) {
    String thumbnailFileName = null;
    int extIndex = photoFileName.lastIndexOf(".");

    if (extIndex != -1) {
      String fileExt = photoFileName.substring(extIndex);
      String filePrefix = photoFileName.substring(0, extIndex);
      thumbnailFileName = filePrefix + THUMBNAIL_SUFFIX + fileExt;
    } else {
      thumbnailFileName = photoFileName + THUMBNAIL_SUFFIX;
    }

    File tmpDir = new File(tempDir);
    tmpDir.mkdirs();
    
    return new File(tmpDir, thumbnailFileName);
  }

  /**
   * Same naming rule as for thumbnails, with -SLIDE: beach.jpg gives beach-SLIDE.jpg.
   */
  protected File generateSlideFile(String photoFileName) {
    String slideFileName = null;
    int extIndex = photoFileName.lastIndexOf(".");

    if (extIndex != -1) {
      String fileExt = photoFileName.substring(extIndex);
      String filePrefix = photoFileName.substring(0, extIndex);
      slideFileName = filePrefix + SLIDE_SUFFIX + fileExt;
    } else {
      slideFileName = photoFileName + SLIDE_SUFFIX;
    }

    File tmpDir = new File(tempDir);
    tmpDir.mkdirs();
    
    return new File(tmpDir, slideFileName);
  }

  /**
   * Same naming rule again, with -ORIGINAL: beach.jpg gives beach-ORIGINAL.jpg.
   */
  protected File generateOriginalFile(String photoFileName) {
    String originalFileName = null;
    int extIndex = photoFileName.lastIndexOf(".");

    if (extIndex != -1) {
      String fileExt = photoFileName.substring(extIndex);
      String filePrefix = photoFileName.substring(0, extIndex);
      originalFileName = filePrefix + ORIGINAL_SUFFIX + fileExt;
    } else {
      originalFileName = photoFileName + ORIGINAL_SUFFIX;
    }
    
    File tmpDir = new File(tempDir);
    tmpDir.mkdirs();

    return new File(tmpDir, originalFileName);
  }

  /**
   * Prints to the log all the metadata found on the photo.
   */
  private void printPhotoTagsToLog(Metadata metadata) {
    log.debug("*** Photo EXIF tags ***");
    /*============================================================
      In the loops below, for each metadata Directory we call
      getTagIterator(). If there are no tags, an empty iterator
      is returned, which has no effect in the "while with
      hasNext()" statement.
      ============================================================*/
    if (metadata == null) {
      return;
    }

    Iterator directories = metadata.getDirectoryIterator();
    while (directories.hasNext()) {
      Directory directory = (Directory)directories.next();
      // Iterate over tags available in current directory
      Iterator tags = directory.getTagIterator();
      while (tags.hasNext()) {
        Tag tag = (Tag)tags.next();
        // Manufacturer specific directories may return type=unknown
        log.debug(tag);
      }
      if (directory.hasErrors()) {
        Iterator errors = directory.getErrors();
        while (errors.hasNext()) {
          log.error("Metadata error: " + errors.next());
        }
      }
    }
  }

  /**
   * Returns the assumed creation date (Date object)
   */
  protected Date getPhotoCreationDate(Metadata metadata, File photoFile) {
    // Preference order is DateTimeOriginal, then DateTime, then the file's modification time. A
    // tag date outside the accepted range also falls back to the modification time.
    Date datetime = null;

    // Check whether we can find date metadata in photo
    if (metadata != null) {
      // The EXIF directory class is looked up by name on first use and cached in
      // exifDirectoryClass.
      if (metadata.containsDirectory(
          exifDirectoryClass == null
              ? (exifDirectoryClass = loadClass("com.drew.metadata.exif.ExifDirectory"))
              : exifDirectoryClass)) {
        log.debug("EXIF metadata directory found in photo metadata");
        // Get date and time when the photo was taken
        Directory exifDirectory =
            metadata.getDirectory(
                exifDirectoryClass == null
                    ? (exifDirectoryClass = loadClass("com.drew.metadata.exif.ExifDirectory"))
                    : exifDirectoryClass);
        // 36867 is the EXIF DateTimeOriginal tag
        if (exifDirectory.containsTag(36867)) {
          try {
            log.debug("DATETIME_ORIGINAL tag found in EXIF metadata");
            datetime = exifDirectory.getDate(36867);
            if (!checkCreationDate(datetime)) {
              log.debug("Setting creation date to file last modified date");
              datetime = getPhotoLastModifiedDate(photoFile);
            }
          } catch (MetadataException mde) {
            log.warn(
                "MetadataException while accessing ExifDirectory." +
                "TAG_DATETIME_ORIGINAL metadata,"
                + " returning file last modified date instead");
            datetime = getPhotoLastModifiedDate(photoFile);
          }
        // 306 is the EXIF DateTime tag
        } else if (exifDirectory.containsTag(306)) {
          try {
            log.debug("DATETIME tag found in EXIF metadata");
            datetime = exifDirectory.getDate(306);
            if (!checkCreationDate(datetime)) {
              datetime = getPhotoLastModifiedDate(photoFile);
            }
          } catch (MetadataException mde) {
            log.warn(
                "MetadataException while accessing ExifDirectory." +
                "TAG_DATETIME metadata, returning file last modified date"
                + " instead");
            datetime = getPhotoLastModifiedDate(photoFile);
          }
        } else {
          log.debug("No date tag found, returning file last modified date"
                    + " instead");
          // Get file's last modified date
          datetime = getPhotoLastModifiedDate(photoFile);
        }
      } else {
        log.debug("No metadata available for this file, returning file last"
                  + " modified date instead");
        datetime = getPhotoLastModifiedDate(photoFile);
      }
    } else {
      log.debug("No metadata available for this file, returning file last"
                + " modified date instead");
      datetime = getPhotoLastModifiedDate(photoFile);
    }

    if (log.isDebugEnabled()) {
      if (datetime != null) {
        log.debug("getPhotoCreationDate() returning Date value: " +
                  datetime.toString());
      }
    }

    return datetime;
  }

  /**
   * lastModified returns 0 for a missing file, which falls before the 1984 bound, so the result
   * becomes the current time.
   */
  private Date getPhotoLastModifiedDate(File photoFile) {
    Date datetime = new Date(photoFile.lastModified());

    // Check if the last modified date is out of the reasonable range, and if
    // so use today's date as the last choice
    if (!checkCreationDate(datetime)) {
      datetime = new Date();
    }

    return datetime;
  }

  /**
   * Given a date value, lets make sure the date is within what is reasonable
   * (i.e. we won't make stupid dates like 0000-00-00 00:00:00 or to return
   * dates from 1970-01-01 (from non-existing file date)).
   *
   * The earliest accepted date is 1984-01-01.
   */
  private boolean checkCreationDate(Date creationDate) {
    // Calendar.set keeps the current time of day, so both bounds carry it. Both bounds are
    // inclusive. For example, in year Y any date up to January 1st of Y+2 passes.
    Calendar cal = Calendar.getInstance();
    int currentYear = cal.get(Calendar.YEAR);

    cal.set(1984, Calendar.JANUARY, 1);
    Date earliestReasonableDate = cal.getTime();

    // The latest accepted date is January 1st, two years from now
    cal.set(currentYear + 2, Calendar.JANUARY, 1);
    Date latestReasonableDate = cal.getTime();

    if (creationDate.compareTo(earliestReasonableDate) < 0 ||
        creationDate.compareTo(latestReasonableDate) > 0) {
      log.debug("Bad creation date found in metadata: " + creationDate);
      return false;
    } else {
      return true;
    }
  }

  /**
   * If immediate deletion fails, including when the file does not exist, deletion is requested
   * again for JVM exit.
   */
  private void deleteFile(File fileToDelete) {
      if (!fileToDelete.delete()) {
          fileToDelete.deleteOnExit();
      }
  }

  /**
   * Filled on first use by getPhotoCreationDate and shared by all photos.
   */
  static Class exifDirectoryClass;

      // Loads a class by name, turning a missing class into NoClassDefFoundError
        static Class loadClass(String s) {
            try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
