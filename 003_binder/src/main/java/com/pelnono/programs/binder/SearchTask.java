/*
 * Runs a search with the search field's current text in the scope the binder reports, either
 * inside the visible program or as a web page opened in it.
 */
package com.pelnono.programs.binder;

import com.pelnono.guiutils.GuiServicesProvider;

/**
 * Util class to search.
 */
class SearchTask implements Runnable {
    private final BinderProgram.SearchFieldListener listener;

    /**
     * CTor.
     *
     * @param listener  the listener calling this task.
     */
    SearchTask(BinderProgram.SearchFieldListener listener) {
        this.listener = listener;
    }

    public void run() {
        // search scopes: 0 = visible program, 1 = Google, 3 = Yahoo, 2 = Amazon
        if (listener.binder.getSearchScope() == GuiServicesProvider.SEARCH_LOCAL) {
            // Local scope passes the raw text to the visible program's own search; no URL is
            // built.
            listener.binder.getVisibleProgram().search(listener.binder.getSearchField().getText());
        } else if (listener.binder.getSearchScope() == GuiServicesProvider.SEARCH_GOOGLE) {
            // Each web scope has its own URL builder on the binder, and the result is shown in the
            // visible program like any other page; a scope matching none of the four constants
            // does nothing.
            String url = listener.binder.makeGoogleURL(listener.binder.getSearchField().getText());

            listener.binder.showWebPage(listener.binder.getVisibleProgram(), url, null);
        } else if (listener.binder.getSearchScope() == GuiServicesProvider.SEARCH_YAHOO) {
            String url = listener.binder.makeYahooURL(listener.binder.getSearchField().getText());

            listener.binder.showWebPage(listener.binder.getVisibleProgram(), url, null);
        } else if (listener.binder.getSearchScope() == GuiServicesProvider.SEARCH_AMAZON) {
            String url = listener.binder.makeAmazonURL(listener.binder.getSearchField().getText());

            listener.binder.showWebPage(listener.binder.getVisibleProgram(), url, null);
        }
    }
}
