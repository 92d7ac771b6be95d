package com.pelnono.platform.program;

import java.io.InputStream;
import java.util.List;

/**
 * The base interface for classes that want to implement program instance
 */
public interface PackageInstance {
  
    /**
     * get a list of content types for this package
     * @return the list of known types
     */
    public List getTypes();
    
    /**
     * Find a list of pages in a section having the specified label
     * @param sectionId the section id label to match
     * @param pageId the page id label to match
     * @return the list of matching pages
     */
    public List findPages(String sectionId, String pageId);
    
    /**
     * This method is called by Pepper when a user selects an existing page from a package
     * or when a link to a page within a package is selected within a Pepper page.
     * @param pageId the id of the page within the package to select
     * @return an InputStream representing the content of the page or null if it's not found.
     */
    public InputStream getInputStream(String pageId) ;
  
    /**
     * This method is called when the Pepper client receives a createPage request from the Pepper server
     * for a page within a package.
     * @param obj an object specific to the package determining the location or the content of thethe page
     * to be created.  This could be an in-memory object that needs to be streamed in Pepper or a location
     * of the content to be streamed.
     * @param auths a list of NameValue objects containing access specifiers (roles/userids/passwords) for this page.
     * This value will be null if no authorization information is being passed to the page.
     * @param listener a listener that will be notified of the results of the createPage request
     */
    void createPage(Object obj, List auths, PageChangeListener listener) throws Exception;
    
    /**
     * This method is called when the content of the page identified by pageId has been updated 
     * on the server.
     * @param pageId the id package page to be updated.
     * @param obj an object specific to the package determining the location or the content of thethe page
     * to be created.  This could be an in-memory object that needs to be streamed in Pepper or a location
     * of the content to be streamed.
    */
    void updatePage(String pageId, Object obj);
    
    /**
     * This method is called when the user wishes to display a page within the package.
     * @param pageId the id of the page to be displayed.
     */
    void showPage(String pageId);
}
