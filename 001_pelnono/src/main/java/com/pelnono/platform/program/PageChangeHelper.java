/*
 * Applies page change events to one AbstractPepperProgram by adding, removing, moving and
 * reordering pages in its sections. It also refreshes the last generation time of a modified
 * visible page and records the displayed page and section in the program's package context. Every
 * event handler returns early once the program reports it is stopping. Only errorOccurred skips
 * that check and just logs.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageChangeHelper implements PageChangeListener {
    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    
    private AbstractPepperProgram prog = null;

    public PageChangeHelper(AbstractPepperProgram prog){
        this.prog = prog;
    }
    
    public void pageCreated(PageChangeEvent event) {
        log.debug("pageCreated event notification received");
        if(prog.isStopping()) return;
        
        // With a section the page is added to it; otherwise the program's section-less addPage
        // overload decides where it goes.
        if(event.getSection() != null){
            log.debug("adding page to section:" + event.getSection().getId());
            prog.addPage(event.getSection(),event.getPage(),event.getShowPage());
        }else{
            prog.addPage(event.getPage(),event.getShowPage());
        }
    }
    
    public void pageModified(PageChangeEvent event) {
        log.debug("pageModified event notification received");
        // Modifications are also ignored while the program is deleting, not only while stopping.
        if(prog.isStopping() || prog.isDeleting()) return;        
        else{
            String pageId = event.getPage().getId();

            Page currentPage = prog.getCurrentPage();
            // The timestamp is updated only when the modified page is the current one, this
            // program is the visible one and a page is showing. The id is read from
            // event.getPage(), so the event must carry a Page object.
            if(currentPage != null && currentPage.getId().equals(pageId) 
                    && prog.getGSP().getVisibleProgram() == prog 
                    && prog.isPepperPageShowing()){
                
                log.debug("pageModified for current page=" + pageId + " updating lastGenTime..");
                prog.getPageMgr().setLastGenTime(pageId, System.currentTimeMillis());                
            }
        }
    }
    
    public void pageRemoved(PageChangeEvent event) {
        log.debug("pageRemoved event notification received");
        if(prog.isStopping()) return;

        // Removal needs the old section; an event without one raises IllegalArgumentException
        // instead of being ignored.
        if(event.getSection() != null){           
            prog.removePage(event.getSection(),event.getPage(),event.getShowPage());
        }else{
            throw new IllegalArgumentException("page removed but no section information found. " +
                     "This will cause problems with the HistoryManager!!!");
        }
    }
        
    public void pageMoved(PageChangeEvent event) {
        if(prog.isStopping()) return;
        
        // The page leaves its old section silently, so only the add step below can change what is
        // displayed.
        prog.removePage(event.getSection(),event.getPage(),false);

        // While a section page is current, the move is applied silently and that section view is
        // refreshed if requested, rather than switching to the moved page.
        if(prog.getCurrentPage() instanceof SectionPage){
            prog.addPage(event.getNewSection(),event.getPage(),false); 
            if(event.getShowPage()){
                prog.refreshCurrentPage();
            }
        }else{
            prog.addPage(event.getNewSection(),event.getPage(),event.getShowPage());
        }
    }
    
    public void pageReordered(PageChangeEvent event) {
        if(prog.isStopping()) return;
        
        // The page is looked up by id, so this handler works with id-only events from the position
        // constructor.
        SectionPageMgr sectionPageMgr = prog.getSectionMgr().getSectionPageMgr(event.getSection());
        Page page = sectionPageMgr.getPage(event.getPageId());

        // Section pages are not repositioned; for them only the display refresh below happens.
        if(!(page instanceof SectionPage)){
            sectionPageMgr.removePage(page,false);
            log.debug("attempting insert at pos:" + (event.getNewPosition() + 1));
            // For example, newPosition 2 requests index 3; the returned index is only logged and
            // may differ from the request.
            int pos = sectionPageMgr.insertPage(event.getNewPosition() + 1,page,false);
            log.debug("actual page inserted in section at index:" + pos);
        }

        if(event.getShowPage()){
            if(prog.getCurrentPage() instanceof SectionPage){
                prog.refreshCurrentPage();
            }else{            
                prog.showPage(prog.getCurrentPage());
            }
        }
    }
    
    public void pageDisplayed(PageChangeEvent event) {
        if(prog.isStopping()) return;
        
        Page page = event.getPage();
        if (page == null) {
            return;
        }
        // A null context skips bookkeeping. The section id is replaced only when the event has a
        // section with a non-null id, so otherwise the previous one is kept.
        PackageContext context = prog.getPackageContext();
        if (context != null) {
            context.setPageId(page.getId());
            Section section = event.getSection();
            if (section != null) {
                String sectionId = section.getId();
                if (sectionId != null) {
                    context.setSectionId(sectionId);
                }
            }
        }
    }
    
    public void errorOccurred(Exception e) {
        log.error("PageChangeHelper, errorOccurred", e);
    }
}
