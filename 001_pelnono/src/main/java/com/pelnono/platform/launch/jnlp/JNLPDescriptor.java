/*
 * Parses a whole launch descriptor document into a spec version plus information, security,
 * resources and application parts. Each constructor builds a JDOM document with a SAXBuilder set
 * not to load external entities. parse then reads the root and hands its information, security,
 * resources and application-desc children to the matching descriptor classes. JDOM and I/O
 * failures are logged and rethrown as JNLPParseException, while one raised inside parse passes
 * through unchanged. After construction the object is read through its getters only.
 */
package com.pelnono.platform.launch.jnlp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class JNLPDescriptor
{
    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE INSTANCE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    private String specVersion = "";
    private InformationDesc informationDesc;
    private SecurityDesc securityDesc;
    private ResourcesDesc resourcesDesc;
    private ApplicationDesc applicationDesc;
    /**
     * Set only by the URL constructor; it stays null for Reader and File input.
     */
    private URL jnlpFileURL = null;
    /**
     * Created in each constructor and kept for the life of the object.
     */
    private SAXBuilder parser = null;
    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");


    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public JNLPDescriptor(URL jnlpFileURL) throws JNLPParseException
    {
        try
        {
            if (parser == null)
            {
                parser = new SAXBuilder();
                // Do not resolve external entities
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }

            this.jnlpFileURL = jnlpFileURL;

            // SAXBuilder opens and reads the URL itself; JDOM and I/O errors land in the catches
            // below, whose messages include the URL.
            Document jnlpDoc = parser.build(jnlpFileURL);

            parse(jnlpDoc);
        }
        catch (JDOMException jde)
        {
            log.error("org.jdom.JDOMException encountered when processing the JNLP file at URL: " + 
                      jnlpFileURL.toString(), jde);

            throw new JNLPParseException("org.jdom.JDOMException encountered when processing " +
                                         "the JNLP file at URL: " + jnlpFileURL.toString());
        }
        catch (IOException ioe)
        {
            log.error("IOException encountered when processing the JNLP file at URL: " +  jnlpFileURL.toString(), ioe);

            throw new JNLPParseException("IOException encountered when processing the JNLP file at URL: " + 
                                         jnlpFileURL.toString());
        }
    }



    /**
     * Takes ownership of the reader, closing it in the finally block whether parsing succeeds or
     * fails and ignoring any error from close.
     */
    public JNLPDescriptor(Reader jnlpFileReader) throws JNLPParseException
    {
        try
        {
            if (parser == null)
            {
                parser = new SAXBuilder();
                // Do not resolve external entities
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }

            Document jnlpDoc = parser.build(jnlpFileReader);

            parse(jnlpDoc);
        }
        catch (JDOMException jde)
        {
            log.error("org.jdom.JDOMException encountered when processing the JNLP file", jde);

            throw new JNLPParseException("org.jdom.JDOMException encountered when processing the JNLP file");
        }
        catch (IOException ioe)
        {
            log.error("IOException encountered when processing the JNLP file", ioe);

            throw new JNLPParseException("IOException encountered when processing the JNLP file");
        }
        finally
        {
            if (jnlpFileReader != null)
            {
                try
                {
                    jnlpFileReader.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }



    public JNLPDescriptor(File jnlpFile) throws FileNotFoundException, JNLPParseException
    {
        // The FileReader is opened before delegation, so a missing file throws
        // FileNotFoundException before any parsing. It uses the platform default charset, and the
        // Reader constructor closes it.
        this(new FileReader(jnlpFile));
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    public String getSpecVersion()
    {
        return specVersion;
    }



    public URL getJnlpURL() {
        return jnlpFileURL;
    }



    public InformationDesc getInformationDesc()
    {
        return informationDesc;
    }



    public SecurityDesc getSecurityDesc()
    {
        return securityDesc;
    }



    public ResourcesDesc getResourcesDesc()
    {
        return resourcesDesc;
    }



    public ApplicationDesc getApplicationDesc()
    {
        return applicationDesc;
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PROTECTED AND PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    protected void parse(Document jnlpDoc) throws JNLPParseException
    {
        // The spec attribute is optional; without it specVersion keeps its initial empty string.
        Element root = jnlpDoc.getRootElement();

        Attribute attr = root.getAttribute("spec");
        if (attr != null)
        {
            specVersion = attr.getValue();
        }

        // Information
        Element informationElement = root.getChild("information");
        informationDesc = new InformationDesc(informationElement);

        // Security
        Element securityElement = root.getChild("security");
        securityDesc = new SecurityDesc(securityElement);

        // Resources
        Element resourcesElement = root.getChild("resources");
        resourcesDesc = new ResourcesDesc(resourcesElement);

        // Application Descriptor
        Element applicationDescElement = root.getChild("application-desc");
        applicationDesc = new ApplicationDesc(applicationDescElement);
    }
}
