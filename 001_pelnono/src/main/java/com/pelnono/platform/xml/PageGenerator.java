package com.pelnono.platform.xml;

import com.pelnono.platform.util.TigerPipedInputStream;
import com.pelnono.platform.util.TigerPipedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * This class is responsible for creating html (or other) content that
 * will eventually be presented to the end-user.
 *
 */
public class PageGenerator {
    static Log log = LogFactory.getLog("com.pelnono.platform.xml");
    private TransformerFactory factory = null;
    /**
     * Maps xslFile to compiled Templates. A Templates is reused across calls, and each call gets
     * its own Transformer from it.
     */
    private HashMap transformerTable = null;

    public PageGenerator() {
        factory = TransformerFactory.newInstance();
        transformerTable = new HashMap();
    }

    /**
     * If you feel that you have updated the xsl templates, and want to
     * clear the internal cache of templates; call this method to clear out
     * the cache of transformers.
     */
    public void clearCachedTransforms() {
        // After this, the next getTransformer call for any xslFile recompiles the stylesheet.
        transformerTable.clear();
    }

    /**
     * Properties files are used to define parameters which are
     * passed into templates using the setParameter() method of the TrAX
     * Transformer class.  These parameters can be a specific page size, a
     * background color, etc...
     */
    private void setTransformerParams(Transformer transformer, Properties pageProperties) {
        // propertyNames also lists the defaults of the Properties, so default values become
        // parameters too. pageProperties must not be null; every generate method calls this.
        Enumeration props = pageProperties.propertyNames();
        while (props.hasMoreElements()) {
            String paramName = (String) props.nextElement();
            String paramValue = pageProperties.getProperty(paramName);
            transformer.setParameter(paramName, paramValue);
        }
    }

    /**
     * Apply a transformation to the doc in a separate thread, writing the
     * result into a pipe.
     *
     * @param xslFile the xsl part of pepper that essentially acts as a template
     * @param doc     the input document in JDOM form
     * @return <code>InputStream</code> reading the transformed document from the pipe
     * @throws GeneratorException
     */
    public InputStream generatePageAsPipedStream(String xslFile, ClassLoader classLoader, Document doc,
            boolean replaceCachedTransform, Properties pageProperties) throws GeneratorException {
        // The stylesheet is compiled before the worker starts, so template errors reach the caller
        // as a GeneratorException.
        Transformer transformer = null;
        try {
            log.debug("generatePageAsString xslFile: " + xslFile);
            transformer = getTransformer(xslFile, classLoader, replaceCachedTransform);
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage() + ", file: " + xslFile);
        }

        final Transformer theTransformer = transformer;
        // The caller gets the reading end. The worker thread writes into the connected output end.
        TigerPipedInputStream inputStream = new TigerPipedInputStream();
        TigerPipedOutputStream outputStream = null;
        try {
            outputStream = new TigerPipedOutputStream(inputStream);
        } catch (Exception ioe) {
            throw new GeneratorException(ioe.getMessage());
        }

        final TigerPipedOutputStream theOutputStream = outputStream;
        final Source source = new JDOMSource(doc);
        final StreamResult streamResult = new StreamResult(theOutputStream);
        // Parameters are set before the thread starts, so the transform sees all of them.
        setTransformerParams(theTransformer, pageProperties);

        // Transform errors never reach the caller; they are logged and the output end is closed.
        // On success the output is flushed and closed.
        Thread t = new Thread() {
            public void run() {
                try {
                    theTransformer.transform(source, streamResult);
                    theOutputStream.flush();
                    theOutputStream.close();
                } catch (TransformerException e) {
                    log.error(e);
                    try {
                        theOutputStream.close();
                    } catch (Exception ee) {
                        // ignore
                    }
                } catch (Exception e) {
                    log.error(e);
                    try {
                        theOutputStream.close();
                    } catch (Exception ec) {
                        // ignore
                    }
                }
            }
        };
        // Returns without waiting, so the caller reads while the worker writes.
        t.start();
        return inputStream;
    }

    /**
     * Generate a <code>GeneratedPage</code> containing the results of applying
     * a transformation to the doc.
     *
     * @param xslFile the xsl part of pepper that essentially acts as a template
     * @param doc     the input document in JDOM form
     * @return <code>GeneratedPage</code> containing a raw <code>InputStream</code>
     *         of the transformed document and its media type
     * @throws GeneratorException
     */
    public GeneratedPage generatePage(String xslFile, ClassLoader classLoader, Document doc,
            boolean replaceCachedTransform, Properties pageProperties) throws GeneratorException {
        Transformer transformer = null;
        try {
            log.debug("generatePage xslFile: " + xslFile);
            transformer = getTransformer(xslFile, classLoader, replaceCachedTransform);
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage() + ", file: " + xslFile);
        }

        // The whole output is buffered in memory and then returned as a ByteArrayInputStream.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Source source = new JDOMSource(doc);
        StreamResult streamResult = new StreamResult(outputStream);
        setTransformerParams(transformer, pageProperties);

        try {
            // Do the transformation to get the actual Document
            transformer.transform(source, streamResult);
            outputStream.close();
        } catch (TransformerException e) {
            throw new GeneratorException(e.getMessageAndLocation());
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage());
        }

        // get the media type of the generated page
        String contentType = transformer.getOutputProperty("media-type");
        log.debug("ContentType is: " + contentType);
        return new GeneratedPage(new ByteArrayInputStream(outputStream.toByteArray()), contentType);
    }

    /**
     * Generate the a String in the output representation of the xslFile
     * given the source doc.
     *
     * @param xslFile the xsl part of pepper that essentially acts as a template
     * @param doc     the source doc (in JDOM form) to generate output for
     * @return String representing the page for the end-user
     */
    public String generatePageAsString(String xslFile, ClassLoader classLoader, Document doc,
            boolean replaceCachedTransform, Properties pageProperties) throws GeneratorException {
        String htmlDoc = null;
        ByteArrayOutputStream outputStream = null;
        Transformer transformer = null;
        try {
            log.debug("generatePageAsString xslFile: " + xslFile);
            transformer = getTransformer(xslFile, classLoader, replaceCachedTransform);
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage() + ", file: " + xslFile);
        }

        outputStream = new ByteArrayOutputStream();
        Source source = new JDOMSource(doc);
        StreamResult streamResult = new StreamResult(outputStream);
        setTransformerParams(transformer, pageProperties);

        try {
            // Do the transformation to get the actual Document
            transformer.transform(source, streamResult);
            outputStream.close();
        } catch (TransformerException e) {
            throw new GeneratorException(e.getMessageAndLocation());
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage());
        }

        try {
            // decode the transformed bytes as UTF-8
            htmlDoc = outputStream.toString("UTF8");
        } catch (UnsupportedEncodingException e) {
            log.error("Couldn't convert transformed stream to UTF-8", e);
            // UTF-8 is a charset every JVM must support. The checked exception still has to be
            // handled.
            throw new GeneratorException(e.getMessage());
        }
        return htmlDoc;
    }

    /**
     * Generate the <code>Document</code> by applying the
     * xslFile to it. With this method you can directly get back a JDOM
     * <code>Document</code> as the result of applying the xslFile.
     *
     * @param xslFile the xsl part of pepper that essentially acts as a template
     * @param doc     the source doc (in JDOM form) to generate output for
     * @return Document representing the transformed doc
     */
    public Document generatePageAsDocument(String xslFile, ClassLoader classLoader, Document doc,
            boolean replaceCachedTransform, Properties pageProperties) throws GeneratorException {
        String htmlDoc = null;
        // The result is built directly as a JDOM tree, with no serialization to bytes.
        JDOMResult result = new JDOMResult();
        Transformer transformer = null;
        try {
            transformer = getTransformer(xslFile, classLoader, replaceCachedTransform);
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage() + ", file: " + xslFile);
        }

        Source source = new JDOMSource(doc);
        setTransformerParams(transformer, pageProperties);
        try {
            // Do the transformation to get the actual Document
            transformer.transform(source, result);
        } catch (TransformerException e) {
            throw new GeneratorException(e.getMessageAndLocation());
        } catch (Exception e) {
            throw new GeneratorException(e.getMessage());
        }
        return result.getDocument();
    }

    /**
     * Set up a Transformer from the template read through a pepper:// URL,
     * caching the compiled templates per xslFile.
     *
     * @param xslFile the xsl part of pepper that essentially acts as a template
     * @return Transformer Transformer ready to go
     */
    private Transformer getTransformer(String xslFile, ClassLoader classLoader, boolean forceTransformCreation)
            throws Exception {
        // The cache key is xslFile only. classLoader is not part of the key and is used only in
        // the error message.
        Templates t = (Templates) transformerTable.get(xslFile);
        if (forceTransformCreation || t == null) {
            // new URL throws MalformedURLException unless a handler for the "pepper" protocol is
            // registered.
            URL u = new URL("pepper://" + xslFile);
            log.debug("Pepper URL=" + u.toString());

            InputStream is = u.openStream();
            // Covers a handler that returns null instead of throwing.
            if (is == null) {
                String msg = ("Could not find template: " + xslFile +  " using classLoader: " + classLoader);
                throw new Exception(msg);
            }

            // The URL is passed as the system id so relative xsl:include and xsl:import references
            // resolve against it.
            try {
                t = factory.newTemplates(new StreamSource(is, u.toString()));
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            // When forced, this replaces any earlier Templates for the same xslFile.
            transformerTable.put(xslFile, t);
        }

        // Each call gets a new Transformer, so parameters set for one page do not carry over to
        // the next.
        return t.newTransformer();
    }
}
