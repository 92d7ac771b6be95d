/*
 * Opens a product's store page by joining a base URL with the product code. The base is chosen
 * from the client manager's staging flag. Before opening, the program tries to save its data, but
 * the page is shown whatever the result. A failure to show the page is only logged.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

/**
 * Description: Opens the store web page of a product.
 */

public class PepperStoreAction extends ProgramAbstractAction {

    /**
     * Appended to the base URL with nothing added in between, so the base must end with the
     * separator.
     */
    protected String productCode;
    
    protected static final String PEPPER_STORE_BASE_URL_PROD = "http://store.shop.example/";
    protected static final String PEPPER_STORE_BASE_URL_STAGING = "http://store.shop.example/";

    protected static final String HTML_FILE_EXTENSION = ".html";
    public static final String FUFILLMENT_URL = "GetMyStuff?";
    
    public PepperStoreAction(String productCode) {
        super();
   		 this.productCode = productCode;            
    }

    public void actionPerformed(ActionEvent event) {
        final String productURLString = getPepperStoreBaseURL() + productCode;
      
        AbstractPepperProgram app = getProgram();
        
        // The save result does not change the flow; the store page is opened even if saving
        // failed.
        if (!app.saveDataHandleErrors()) {
        	;
        }
        
        try {
            getGSP().showWebPage(app,productURLString, null, 2 );
        }
		catch (Exception e) {
			
			log.error("Couldn't show page " + productURLString, e);
			
		}
    }
    //returns base URL depending on runtime environment
    public static String getPepperStoreBaseURL () {
    	
        String webUrl;
        //staging
        if(ClientManager.getInstance().isStagingMode()){
        	webUrl = PEPPER_STORE_BASE_URL_STAGING;
        }
        //production otherwise
        else{
        	webUrl = PEPPER_STORE_BASE_URL_PROD;
        	
        }
    	return webUrl;
    }
}
