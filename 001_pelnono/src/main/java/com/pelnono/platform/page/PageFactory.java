/*
 * Command-line tool that builds pages from design/FactoryBuild.xml one directory above the working
 * directory; the package name argument is only printed. Constructing the factory registers it as
 * the JVM-wide URL stream handler factory, so pepper: URLs opened while the pages are built get a
 * PepperURLStreamHandler.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.program.PepperURLStreamHandler;

import java.io.File;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * this class is a URLStreamHandlerFactoryImpl responsible mostly
 * for adding the "pepper" protocol
 */
public class PageFactory implements URLStreamHandlerFactory
{

    public static final String PAGE_FACTORY_PACKAGE_NAME  = "PageFactory";

    private static final String PATH = "../";
    private static final String TEMPLATE_FILE = "design/PageTemplates.xml";
    private static final String FACTORY_FILE = "/design/FactoryBuild.xml";
    private static final String PEPPER_PROTOCOL = "pepper";
    
    public PageFactory() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM; constructing a second
        // PageFactory throws an Error.
        URL.setURLStreamHandlerFactory(this);
    }
    
    /**
     * creates "pepper:" protocol stream handler
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals(PEPPER_PROTOCOL)) {
            return new PepperURLStreamHandler();
        }
        
        // Returning null leaves every other protocol to the JDK's default handlers.
        return null;
    }

    public void runPackage(String packageName) throws Exception {
        File currDir = new File(PATH);
        String baseDir = currDir.getAbsolutePath();
        String tPath = TEMPLATE_FILE;
        // getAbsolutePath does not normalize, so with working directory /w/x the factory path is
        // /w/x/../design/FactoryBuild.xml, while the template path stays relative.
        String fPath = baseDir + FACTORY_FILE;
        System.out.println(
            "PageFactory making pages for: " + packageName);
        PageService pageService = new PageService(getClass().getClassLoader(), baseDir,
            tPath, PAGE_FACTORY_PACKAGE_NAME);
        pageService.createPackagePages(fPath);   
    }
    
    public static void main(String[] args) {
        if (args.length > 0) {
            PageFactory factory = new PageFactory();
            try {
                factory.runPackage(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure exits with status -1; with no argument, main prints the usage line
                // and returns normally.
                System.exit(-1);
            }
        }
        else {
            System.out.println("must specify a package");
        }
    }
}
