package com.pelnono.platform.page;

/**
 * Interface for a Page initializer
 */
public interface PageInitializer {

    /**
     * Initialize data in page
     * @param  page  page loaded with data in memory
     * @param  packageName  package name
     * @param  data  initialization data
     * @throws Exception on error
     */
    public void initializeData(Page page, String packageName, Object data) 
    		throws Exception;
    
}
