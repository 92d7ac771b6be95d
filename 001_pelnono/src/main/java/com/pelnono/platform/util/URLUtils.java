package com.pelnono.platform.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that has a number of utility methods for URL manipulation
 *
 **/
public class URLUtils
{
    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    /**
     * Strips query string from a given URL
     * @returns the URL with the query string part stripped off, or null on failure
     **/
    static public URL stripQueryString(URL theURL) {

        URL newURL = null;

        // A null URL throws inside the try and is caught too, so null comes back both for null
        // input and for a failed rebuild.
        try {

            int index = theURL.toString().lastIndexOf("?");

            if(index == -1) {
                // With no '?' the same URL instance is returned.
                newURL = theURL;
            }
            else {
                newURL = new URL(theURL.toString().substring(0, index));
            }
        }

        catch(Exception e) {
            log.error("Exception while stripping query string: " +
                e.getMessage(), e);
            return null;
        }
        
        return newURL;
    }

    /**
     * Parses the query string from a given URL
     *
     * @returns HashMap containing names/values found in the query string
     **/
    static public HashMap parseQueryString(URL theURL) {
        return parseQueryString(theURL.getQuery());
    }

    /**
     * Parses the query string from a string and returns it in a map
     *
     * @param queryString a string that *could* be a query string
     * @returns HashMap containing names/values found in the query string
     **/
    static public HashMap parseQueryString(String queryString) {

        HashMap map = new HashMap();

        // Null, or a string with no '=', yields an empty map, never null.
        if(queryString == null || queryString.indexOf("=") == -1) {
            return map;
        }

        // Everything up to the first '?' is dropped, so a whole URL string works as well as a bare
        // query.
        int index = queryString.indexOf("?");

        if(index != -1) {
            queryString = queryString.substring(index + 1);
        }
       
        // StringTokenizer skips empty tokens, so "a=1&&b=2" gives two pairs. Pairs without '=' are
        // ignored, and a repeated name keeps its last value.
        StringTokenizer tokenizer = new StringTokenizer(queryString, "&");

        if(tokenizer.countTokens() > 0) {
	
            while(tokenizer.hasMoreTokens()) {
                String nameValueString = tokenizer.nextToken();
			
                if(nameValueString != null) {
                    updateMap(nameValueString, map);
                }
            }
        }
        else {
            updateMap(queryString, map);
        }
		
        return map;
    }

    /**
     * Parses the query string from the URL and returns the value associated
     * with the given query attribute key
     *
     * @returns the value associated with the specified attribute
     **/
    static public String getAttrValue(URL theURL, String attribute) {
        HashMap map = parseQueryString(theURL);
        String value = (String)map.get(attribute);
        return value;
    }

    /**
     * Similar to the method above. This one parses the query string passed in and
     * returns the specified attribute.
     **/
    static public String getAttrValue(String queryString, String attribute) {
        HashMap map = parseQueryString(queryString);
        String value = (String)map.get(attribute);
        return value;
    }

    /**
     * Private method that updates the specified map with the name/value
     * key pairs found in the nameValueString.
     **/
    static private void updateMap(String nameValueString, HashMap map) {
        // Splits at the first '=', so a value may itself contain '=': "k=a=b" maps k to "a=b".
        // Names are stored undecoded. Only the value is URL-decoded ('+' becomes a space) with the
        // platform default encoding. A malformed % escape makes URLDecoder throw
        // IllegalArgumentException, which reaches the caller.
        int index = nameValueString.indexOf("=");

        if(index == -1) {
            return;
        }

        String name = nameValueString.substring(0, index);
        String value = URLDecoder.decode(nameValueString.substring(index + 1));

        map.put(name, value);
    }

    /**
     * Normalizes a given URL string.
     **/

    static public String normalize(String path) {
        if ( path == null )
            return null;

        String normalized = path;

        /* Normalize the slashes */
        if ( normalized.indexOf('\\') >= 0 )
            normalized = normalized.replace('\\', '/');

        /* resolve occurrences of "/./" in the normalized path */
        while ( true ) {
            int index = normalized.indexOf("/./");
            if ( index < 0 )
                break;
            // Drops "/." and keeps the following slash, so "a/./b" becomes "a/b". The loop repeats
            // until none remain.
            normalized = normalized.substring(0, index) + normalized.substring(index + 2);
        }

        /* resolve occurrences of "/../" in the normalized path */
        while ( true ) {
            int index = normalized.indexOf("/../");
            if ( index < 0 )
                break;
            // A "/../" at the very start climbs above the root, and the whole result collapses to
            // "/".
            if ( index == 0 )
                return "/";
            int index2 = normalized.lastIndexOf('/', index - 1);
            // Removes the segment before "/../" along with it. In "/a/b/../c" index is 4 and
            // index2 is 2, giving "/a" + "/c" = "/a/c".
            normalized = index2 < 0 ? normalized.substring(index + 4)
                : normalized.substring(0, index2) + normalized.substring(index + 3);
        }

        /* remove any double slashes from the normalized path,
           but allow them for protocols, foo://bar/baz.html */
        int start = normalized.indexOf("://") + 2;
        while ( true ) {
            int index = normalized.indexOf("//", start);
            if ( index < 0 )
                break;
            if ( index > 0 && normalized.charAt(index - 1) != ':' )
                normalized = normalized.substring(0, index) + normalized.substring(index + 1);
            else
                start = index + 1;
        }

        return normalized;
    }

    /**
     * Resolves the local url of a jar file
     *
     * @param jarFilePath the path to the jar file
     * @param resourceName resource name
     * @returns jarFileURL the local URL of the jar file
     **/
    static public URL makeJarFileURL(String jarFilePath, String resourceName) {

        StringBuffer sb = new StringBuffer(Env.getJarURLPrefix(jarFilePath));
        sb.append(jarFilePath);
        // "!/" separates the archive location from the entry name in a jar URL. A malformed result
        // returns null.
        sb.append("!/");
        sb.append(resourceName);

        try {
            return new URL(sb.toString());
        }
        catch(Exception e) {
            log.error("Exception while making jar file URL: " +
                e.getMessage(), e);
            return null;
        }
    }

    /**
     * Resolves the local url of a jar file or the resource in a jar file.
     *
     * @param jarFilePath the path to the jar file or the parent directories of a jar file
     * @param jarFileName jar file name or directories
     * @param resourceName resource name (can be null)
     * @returns jarFileURL the local URL of the jar file
     **/
    static public String makeJarFileURL(String jarFilePath, String jarFileName, String resourceName) {

        StringBuffer sb = new StringBuffer(Env.getJarURLPrefix(jarFilePath));
        sb.append(jarFilePath.replace('\\', '/'));
        
        // Only the path's backslashes are converted. With a null jarFileName no "!" is added, and
        // with a null resourceName the result ends in "!".
        if(jarFileName != null) {

            /* jar URLs have the form jar:<url>!/{entry} */
            sb.append("/").append(jarFileName).append("!");

            if(resourceName != null) {
                resourceName = resourceName.replace('\\', '/');
                sb.append("/").append(resourceName);
            }
        }

        return sb.toString();
    }


    /**
     * Utility method for checking the validity of given url (String) and converting it to 
     * java.net.URL when valid. The original scheme is used to test for a valid URL. If the URL is
     * invalid, it tries fixing the scheme: an unknown scheme is replaced with ftp (when it begins
     * with "ft") or http, and a missing scheme is prepended with ftp, gopher or http depending on
     * how the location begins. If the URL is still invalid, or uses mailto, null is returned.
     *
     * @param location a string url
     * @returns The URL with a prepended protocol where applicable, otherwise null
     **/
    static public URL checkURL(String location) {

        if((location == null) || (location.equals(""))) {
            return null;
        }

        URL u = null;

        //check for protocol (initial "word" in url followed by :)  "blah" will fail.
        try {
            u = new URL(location);
        }
	catch (MalformedURLException ex) {

            String newLocation = null;

            // The repair path depends on the wording of the MalformedURLException message.
            // "unknown protocol" means a scheme was given but has no handler, while "no protocol:
            // " or "Protocol not found" means none was given. Any other message returns null
            // without a retry.
            if(ex.getMessage().startsWith("unknown protocol")) {
                //replace the unknown scheme with ftp or http
                int colon = location.indexOf(":");

                if(location.startsWith("h")) {
                    //try HTTP - it's more common
                    newLocation = new StringBuffer().append("http").append(location.substring(colon)).toString();
			
                }
                else if(location.startsWith("ft")) {
                    //try FTP
                    newLocation = new StringBuffer().append("ftp").append(location.substring(colon)).toString();
                }
                else {
                    //try HTTP - it's more common
                    newLocation = new StringBuffer().append("http").append(location.substring(colon)).toString();
                }
            }
            else if(ex.getMessage().startsWith("no protocol: ") ||
                ex.getMessage().startsWith("Protocol not found")) {

                if(location.regionMatches(true, 0, "ftp", 0, 3)) {	
                    //it starts with "ftp"
                    newLocation = new StringBuffer().append("ftp://").append(location).toString();
                }
                else if(location.regionMatches(true, 0, "gopher", 0, 6)) {	
                    //it starts with "gopher"
                    newLocation = new StringBuffer().append("gopher://").append(location).toString();
                }
                else {
                    newLocation = new StringBuffer().append("http://").append(location).toString();
                }
            }
            else {
                log.warn("Checking URL found invalid URL: " + location);
                return null;
            }

            // Only one repaired form is tried; if it is still malformed the method returns null.
            try {
                u = new URL(newLocation);
            }
            catch (MalformedURLException ex2) {
                log.warn("Checking URL found malformed URL: " + location);
                return null;
            }
	}

        //At this point either user didn't specify protocol or a new protocol has been added

        //mailto not supported
        if(u.getProtocol().equalsIgnoreCase("mailto")) {	
            log.warn("Invalid - mailTo not supported");
            return null;
        }

        if(u.getProtocol().startsWith("http") && u.getHost().equals("") && location.indexOf("//") == -1) {
            //url doesn't have path, host or anything else - standard problem in user input 	
            int colon = location.indexOf(":");
            String newLocation = null;

            if(location.indexOf("/") == colon + 1) {
                newLocation = new StringBuffer().append(u.getProtocol()).append(":/").append(u.getPath()).toString();
            } else {
                newLocation = new StringBuffer().append(u.getProtocol()).append("://").append(u.getPath()).toString();
            }

            try {
                u = new URL(newLocation);
            }
            catch (MalformedURLException ex3) {
                log.warn("Checking URL found invalid URL: " + location);
                return null;
            }
	}


        if(u.getPath().equals("")) {
            //handle empty path
            String newLocation = new StringBuffer().append(u.toExternalForm()).append("/").toString();
            try {
                u = new URL(newLocation);
            }
            catch(MalformedURLException ex4) {
                log.warn("Checking URL found invalid URL: " + location);
                return null;
            }
        }

        return u;
    }

    /**
     * Get the extension of a file/url
     *
     * @param u the URL with the fileName
     * @return The extension part of the file
     */
    static public String getExtension(URL u) {
		
        // URL.getFile includes the query, so it is stripped first; otherwise "a.html?x=b.c" would
        // yield "c".
        String fileName = getFile(stripQueryString(u));
		
        return getExtension(fileName);
    }
	
    /**
     * Get the extension of a file.
     *
     * @param fileName The name of the file
     * @return The extension part of the file
     */
    static public String getExtension(String fileName) {
		
        if (fileName == null)
            return "";
		
        int i = fileName.lastIndexOf('.');
		
        // i > 0 gives no extension for a leading-dot name like ".profile". The upper bound rejects
        // a trailing dot, so "a." yields "". "a.tar.gz" yields "gz".
        if (i > 0 && i < fileName.length() - 1) {
            return fileName.substring(i + 1);
        }
        return "";	
    }

    /**
     * Trims off the file name part from the url string.
     *
     * @param urlString url string
     * @return String - the updated string
     */

    static public String getPath(String urlString) {
        int index = urlString.lastIndexOf('/');

        // A slash only at position 0, or no slash at all, returns the input unchanged. "/a" stays
        // "/a", while "a/b/c.html" becomes "a/b".
        if(index > 0)
            return urlString.substring(0, index);
        else
            return urlString;
    }

    /**
     * Returns the directory of the url.
     *
     * @param u the URL
     **/
    static public String getDirectory(URL u) {
        String fileName = u.getFile();
        int i = fileName.lastIndexOf('/');

        // A path ending in '/' is returned whole, trailing slash included, so "/a/" stays "/a/".
        // Otherwise the last slash and what follows are cut off, so "/a/b.html" gives "/a".
        if(i >= fileName.length() - 1) {
            return fileName;
        }
        else {
            return fileName.substring(0, i);
        }
    }

    /**
     * Returns the file/resource of the url.
     *
     * @param u the URL
     **/
    static public String getFile(URL u) {
        String fileName = u.getFile();
        int i = fileName.lastIndexOf('/');

        // A trailing '/' means no file name, so "" is returned. u.getFile includes any query, so
        // callers strip it first.
        if(i >= fileName.length() - 1) {
            return "";
        }
        else {
            return fileName.substring(i + 1);
        }
    }

    /**
     * Returns the file name without its extension.
     *
     * @param u the URL
     **/
    static public String getFileNoExtension(URL u) {
        String fileName = getFile(u);
        String ext = getExtension(u);
        
        if((ext != null) && (ext.length() > 0)) {
            // Cuts at the last "."+ext, so "a.b.html" gives "a.b". A trailing dot gives an empty
            // extension and is removed by the next branch.
            return fileName.substring(0, fileName.lastIndexOf("." + ext));
        }
        else if(fileName.endsWith(".")) {
            return fileName.substring(0, fileName.length() - 1);
        }
        else {
            return fileName;
        }
    }

    /**
     * Converts a URL to file
     *
     * IMPORTANT: if URL is a pepperURL, base directory is needed to resolve it
     *
     * @param url the URL to convert
     * @param baseDir the directory to use when url is a pepperURL
     * @return the equivalent file of the url, or null for other protocols
     **/
    static public File urlToFile(URL url, String baseDir) throws Exception {
        
        // The protocol test is a case-insensitive prefix match; other protocols give null rather
        // than an exception.
        if(url.getProtocol().toLowerCase().startsWith("pepper")) {
            return pepperURLToFile(url, baseDir);
        }
        else if(url.getProtocol().toLowerCase().startsWith("file")) {
            return fileURLToFile(url);
        }
        else {
            return null;
        }
    }

    static public File pepperURLToFile(URL url, String baseDir) {
        URL pepperURL = stripQueryString(url);
        // The query is dropped and the URL path is resolved under baseDir.
        File theFile = new File(baseDir, pepperURL.getPath());
        return theFile;
    }

    static public File fileURLToFile(URL url) {
        URL fileURL = stripQueryString(url);
        File theFile = new File(fileURL.getPath());
        return theFile;
    }



    /**
     * Given a pepperURL this method will insert the given string just before the file extension part of the file name.
     * ie: http://localhost/404file.html and a "_400" string will result in /404file_400.html
     *
     * @param pepperURL the pepper URL of the file to modify
     * @param textToInsert the string to insert in the file name (example: _400)
     * @return the directoryName+newFileName string.
     **/
    static public String insertBeforeExtension(URL pepperURL, String textToInsert) {

        URL strippedURL = stripQueryString(pepperURL);
        // substring(1) drops the leading '/' of the directory, so "/a/b.html" with "_400" gives
        // "a/b_400.html".
        String dir = getDirectory(strippedURL);
        if(dir.length() > 0)
            dir = dir.substring(1);
        String fileName = getFileNoExtension(strippedURL);
        String ext = getExtension(strippedURL);

        String destName = new StringBuffer().append(dir).append("/").append(fileName).append(textToInsert).append(".").append(ext).toString();
        return destName;
    }


}
