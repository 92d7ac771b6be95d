package com.pelnono.platform.program;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles mapping a URL or path to a MIME content type
 */
public class MimeMapper {

    /**
     * The location of our mime mapping file
     */
    private static final String MIME_MAPPING_FILE = "/resources/MimeTypes.default";

    /**
     * Cached MimetypesFileTypeMap from MIME mapping file - created on first use
     */
    private static MimetypesFileTypeMap mimeTypeMap = null;

    private static Log log = LogFactory.getLog("com.pelnono.platform.program");


    /**
     * Returns the MimetypeFileTypeMap for our mime mapping file at /resources/MimeTypes.default
     */
    public static MimetypesFileTypeMap getMimeTypeMap() {
        // The map is built on first call and then reused. A missing resource is not retried on
        // later calls.
        if (mimeTypeMap == null) {
            InputStream is = MimeMapper.class
                            .getResourceAsStream(MIME_MAPPING_FILE);
            log.debug("mimetypeMap stream=" + is);
            if (is != null) {
                try {
                    mimeTypeMap = new MimetypesFileTypeMap(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.debug("could not close MIME mapping stream", e);
                    }
                }
            } else {
                log.warn("MIME mapping file " + MIME_MAPPING_FILE + " not found");
                // Without the resource file, the JavaBeans Activation Framework falls back to its
                // own default mime.types search.
                mimeTypeMap = new MimetypesFileTypeMap();
            }
        }

        return mimeTypeMap;
    }

    /**
     * Returns the ContentType from our mime mapping file based on the trailing extension of the given file's name.
     */
    public static String lookupContentType(File f) {
        // Only the file's name is used. A name with no matching extension, such as "notes.xyz",
        // yields "application/octet-stream".
        String contentType = getMimeTypeMap().getContentType(f);
        log.debug("looked up contentType for fileName:" + f.getName() + " found:" + contentType);
        return contentType;
    }

    /**
     * Returns the ContentType from our mime mapping file based on the trailing extension of the given fileName.
     */
    public static String lookupContentType(String fileName) {
         String contentType = getMimeTypeMap().getContentType(fileName);
        log.debug("looked up contentType for fileName:" + fileName + " found:" + contentType);
        return contentType;
    }


}
