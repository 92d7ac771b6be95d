package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.jnlp.JNLPDescriptor;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an event that encapsulates
 * the fact that an update has occurred for
 * a given JNLP file. This holds a reference
 * to the master <code>JNLPDescriptor</code> for this
 * file and some utility methods for grabbing some
 * of the more common values that it contains.
 */

public class UpdateEvent extends EventObject {

    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

	JNLPDescriptor jnlpDesc;
	String jnlpFileURL = null;

	/**
	 * EventObject rejects a null source with an IllegalArgumentException.
	 */
	public UpdateEvent(Object source, JNLPDescriptor jnlpDesc, String jnlpFileURL) {
		super(source);
		// Not checked for null; every package getter dereferences it.
		this.jnlpDesc = jnlpDesc;
		this.jnlpFileURL = jnlpFileURL;
	}

	/**
	 * @return JNLPDescriptor the full jnlp descriptor
	 * object
	 */

	public JNLPDescriptor getJNLPDescriptor() {
		return jnlpDesc;
	}

	/**
	 * get package id
	 */

	public String getPackageId() {
		// This id also selects the cache directory where the image streams are looked up.
		return jnlpDesc.getInformationDesc().getPackageId();
	}

	/**
	 * get default package section id
	 */

	public String getDefaultSectionId() {
		return jnlpDesc.getInformationDesc().getDefaultSectionId();
	}

	/**
	 * get jnlp file URL
	 */

	public String getURL() {
		return jnlpFileURL;
	}

	/**
     * get package display name
     */

    public String getDisplayName() {
    	return jnlpDesc.getInformationDesc().getTitle();
    }

    /**
     * get package description
     */

    public String getDescription() {
        return jnlpDesc.getInformationDesc().getDescription();
    }

    /**
     * get package type
     */

    public String getPackageType() {
        return jnlpDesc.getInformationDesc().getPackageType();
    }

    /**
     * get package icon image
     */

    public String getIconImage() {
        return jnlpDesc.getInformationDesc().getIconHref();
    }

    /**
     * get icon image as stream, read from the templates jar in the
     * package cache directory; null if it cannot be found.
     */
    public InputStream getIconImageAsStream(String templatesFileName) {
        return getImageAsStream(templatesFileName, getIconImage());
    }

    /**
     * get package thumbnail image
     */

    public String getThumbImage() {
        return jnlpDesc.getInformationDesc().getThumbnail();
    }

    /**
     * Same lookup as the icon, using the thumbnail href; null when it cannot be found.
     */
    public InputStream getThumbImageAsStream(String templatesFileName) {
        return getImageAsStream(templatesFileName, getThumbImage());
    }

    private InputStream getImageAsStream(String templatesFileName, String image) {
        // The templates jar must already be in this package's cache directory.
        String cachePackageDirectory = CacheManager.getCachePackageDirectory(getPackageId());
        InputStream iconImageStream = null;

        File templatesFile = new File(cachePackageDirectory, templatesFileName);
        if (templatesFile.exists()) {
            try {
                final JarFile templatesJar = new JarFile(templatesFile);
                // The href is used as the jar entry name unchanged, so it must match the entry
                // path exactly, for example images/icon.png.
                ZipEntry iconImage =
                    templatesJar.getEntry(image);
                if (iconImage != null) {
                    log.debug("Icon image is found in the jar file, extracting...");
                    // The stream reads from the jar, which stays open until the caller closes
                    // the stream.
                    InputStream entryStream;
                    try {
                        entryStream = templatesJar.getInputStream(iconImage);
                    } catch (IOException e) {
                        templatesJar.close();
                        throw e;
                    }
                    iconImageStream = new FilterInputStream(entryStream) {
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                templatesJar.close();
                            }
                        }
                    };
                } else {
                    templatesJar.close();
                    log.error("could not find image="
                        + image
                        + " in file:"
                        + templatesFile.getPath()
                        + " for package=" + getPackageId());
                }
            } catch (IOException ioe) {
                log.error("IOException encountered while extracting icon image from templates jar: "
                    + templatesFileName,
                    ioe);
            }
        } else {
            log.error("Could not find icon "
                + image
                + " for package="
                + getPackageId()
                + " because templatesFile="
                + templatesFile.getPath()
                + " does not exist");
        }
        // Null on a missing jar, a missing entry or an I/O error, and callers must check for it.
        return iconImageStream;
    }
}
