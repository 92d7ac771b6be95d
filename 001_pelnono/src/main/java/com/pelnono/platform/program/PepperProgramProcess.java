/*
 * Runs a program inside a PepperProcess and reads its launch options from the arguments.
 * constructClass builds and stores the main object, then starts it through initFromMain when it is
 * an AbstractPepperProgram. terminate destroys the program before the base shutdown. The -url
 * argument supplies the showProcess and showPage attributes, and setters let callers override the
 * starting page.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.util.URLUtils;

import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperProgramProcess extends PepperProcess
{
	static Log log = LogFactory.getLog("com.pelnono.platform.program");
    private String urlArg = null;
    private String initURL = null;
    private Object initPageArg = null;

    public PepperProgramProcess(int pid, String classname, String[] args, List classPathUrls)
    {
        super(pid, classname, args, classPathUrls);
    }


    public AbstractPepperProgram getProgram()
    {
        return((AbstractPepperProgram)this.getTheObject());
    }

    /**
     * The program is destroyed only if it exists and its startup did not fail.
     */
    public void terminate() throws Exception 
    {
        AbstractPepperProgram prog = this.getProgram();
        if (prog != null && ! this.getInitFailed()) 
        {
            prog.destroy();
        }
        super.terminate();
    }


    public Object constructClass() throws Exception
    {
        // The object is stored before initFromMain, so it is held even if initialisation throws.
        Object mainObject = super.constructClass();
        this.setTheObject(mainObject);
        if(mainObject instanceof AbstractPepperProgram) 
        {
            ((AbstractPepperProgram)mainObject).initFromMain(getArgs());
        } 
        return(mainObject);
    }


    /**
     * Caches the argument after -url. If there is none, it stays null and the arguments are
     * scanned again on every call.
     */
    public String getURLArg() 
    {
        if (this.urlArg == null) 
        {
            String[] args = this.getArgs();
            if (args != null) 
            {
                for(int i = 0; i < args.length; i++) 
                {
                    if (args[i].equals("-url")) 
                    {
                        urlArg = args[i + 1];
                        break;
                    }
                }
            }
        }
        return(this.urlArg);
    }


    /**
     * Only a showProcess value of false, in any case and ignoring spaces, returns false. A missing
     * value or a URL that cannot be built returns true.
     */
    public boolean getShowProgramArg() 
    {
        try
        {
            URL url = new URL(this.getURLArg());
            String val = URLUtils.getAttrValue(url, "showProcess");
            if ((val != null) && val.trim().length() > 0 && val.trim().equalsIgnoreCase("false"))
            {
                return(false);
            }
            else
            {
                return(true);
            }
        }
        catch(Exception e)
        {
            log.error("Couldn't create URL from " + getURLArg(),e);
            return(true);
        }
	}

    /**
     * A page set through setInitPageURL wins. Otherwise the -url's showPage attribute is returned,
     * or null if the URL fails.
     */
    public String getInitPageURLArg()
    {
        if (this.initURL != null)
        {
            return(this.initURL);
        }
        try
        {
            URL url = new URL(this.getURLArg());
            return(URLUtils.getAttrValue(url, "showPage"));
        }
        catch(Exception e)
        {
            log.error("Couldn't create URL from getURLArg()",e);
            return(null);
        }
    }

    public void setInitPageURL(String url)
    {
        this.initURL = url;
    }

    public void setInitPageArg(Object arg)
    {
        this.initPageArg = arg;
    }

    public Object getInitPageArg()
    {
        return(initPageArg);
    }

}
