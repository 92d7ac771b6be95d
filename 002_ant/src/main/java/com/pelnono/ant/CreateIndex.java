/*
 * Generates a docs/index.html navigation page in the build's parent directory and in each ancestor
 * up to the PEPPER_HOME directory from getSandHome, skipping any page that already exists. execute
 * resolves the start directory, and verifyIndexFile walks upward from it. For each missing page,
 * writeIndexFile builds a navigation tree (makeList, makeSubProjList) and a link list (getDocTree
 * and its helpers), then writeIndex emits the HTML through the shared bw writer. Links are
 * relative paths made by counting "/" separators, and ${PEPPER_HOME} inside included link files is
 * rewritten to the relative path back to home.
 */
package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;

public class CreateIndex
  extends SandTask
{

  /**
   * The getDocTree helpers read these files into the page, and isKnownDocument keeps them out of
   * the local-document list.
   */
  public static final String FILE_INTRO = "intro.html";
  public static final String FILE_GLOBLINK = "globlink.html";
  public static final String FILE_LOCLINK = "loclink.html";

  public void execute()
    throws BuildException
  {
    try
    {
      // find current directory
      File currdir = new File(getProject().getBaseDir().toString()+"/..");
      // Canonicalizing resolves the "..", so later string comparisons with sandHome and the cuts
      // at separators work on real directory names.
      currdir = currdir.getCanonicalFile();

      // move current directory upward until PEPPER_HOME is reached
      verifyIndexFile(currdir);
    }
    catch (IOException e)
    {
      throw new BuildException("CreateIndex: "+e);
    }
  }

  /**
   * Writer shared by writeIndexFile and writeln. It is open only inside writeIndexFile, so
   * writeIndex works only when called from there.
   */
  private BufferedWriter bw = null;

  /**
   * Visits currLoc and then each parent, creating docs where it is absent and writing index.html
   * only where none exists, so existing pages are kept. The loop ends only when the path equals
   * sandHome ignoring case; e.g. from /s/a/b with home /s it visits /s/a/b, /s/a and then /s.
   */
  protected void verifyIndexFile(File currLoc)
    throws BuildException
  {
    String sandHome = getSandHome();
    boolean done = false;
    while (!done)
    {
      File docsdir = new File(currLoc.toString()+File.separator+"docs");
      if (!docsdir.exists())
      {
        if (!docsdir.mkdir())
          throw new BuildException("mkdir failed: "+docsdir);
         System.out.println("created directory: "+docsdir);
      }
      File index = new File(docsdir.toString()+File.separator+"index.html");
      if (!index.exists())
        writeIndexFile(sandHome, currLoc, index);
      done = currLoc.toString().equalsIgnoreCase(sandHome);
      if (!done)
      {
        // The parent is taken by cutting the string at the last separator, e.g. /s/a/b becomes
        // /s/a.
        int lastsep = currLoc.toString().lastIndexOf(File.separator);
        String newLoc = currLoc.toString().substring(0,lastsep);
        currLoc = new File(newLoc);
      }
    }
  }

  protected void writeIndexFile(String sandHome, File currLoc, File index)
    throws BuildException
  {
    try
    {
      System.out.println("Writing "+index);
      String navtree = getNavigationTree(sandHome, currLoc);
      String doctree = getDocTree(sandHome, currLoc);
      bw = new BufferedWriter(new FileWriter(index));
      writeIndex(navtree, doctree, sandHome, currLoc);
      bw.flush();
      bw.close();
    }
    catch (IOException e)
    {
      throw new BuildException("writeIndexFile error: "+e);
    }
  }

  /**
   * Builds a path that starts at PEPPER_HOME, e.g. home /s and currLoc /s/a/b give
   * "PEPPER_HOME/a/b". When currLoc is home itself, the result is just "PEPPER_HOME".
   */
  protected String getNavigationTree(String sandHome, File currLoc)
  {
    String canonLoc = "PEPPER_HOME";
    if (!currLoc.toString().equalsIgnoreCase(sandHome))
    {
      // Adding one to sandHome.length() also skips the separator after home; this assumes currLoc
      // lies under sandHome.
      canonLoc = canonLoc + "/" + currLoc.toString().substring(sandHome.length()+1);
    }
    canonLoc = fileBack2Front(canonLoc);
    return makeList(1, canonLoc, currLoc);
  }

  /**
   * Recursively emits one nested list per "/" segment. Every segment except the last links to that
   * ancestor's docs/index.html, and the last is shown bold with its subprojects beneath. For
   * "PEPPER_HOME/a/b" the links are ../../.. (home) and ../.. (a), followed by a bold b.
   */
  protected String makeList(int level, String dirspec, File currLoc)
  {
    String retval = "";
    int index = dirspec.indexOf("/");
    String indent = indentToLevel(level+1);
    if (index == -1)
    {
      retval = retval + indent
               + "<B>" + dirspec + "</B>" + "<UL>\n"
               + makeSubProjList(level+2, currLoc)
               + indent
               + "</UL>\n";
    }
    else
    {
      String projName = dirspec.substring(0,index);
      // getRelPath gets the remaining spec, so its "/" count is how many levels this segment sits
      // above currLoc, and its extra ".." steps out of docs.
      String link = "<A HREF=\"" + getRelPath(dirspec) + "/" + "docs" + "/" + "index.html" + "\">"
                    + projName
                    + "</A>";
      retval = retval 
               + indent
               + link + "<UL>\n"
               + makeList(level+1, dirspec.substring(index+1), currLoc)
               + indent
               + "</UL>\n";
    }
    return retval;
  }

  /**
   * Four spaces per level; this only affects the layout of the HTML source.
   */
  protected String indentToLevel(int level)
  {
    String retval = "";
    for (int tab = 0; tab < level; tab++)
    {
      retval = retval + "    ";
    }
    return retval;
  }

  /**
   * Lists the child directories that isSubProject accepts, sorted by name. Each is linked as
   * ../name/docs/index.html, which is relative to currdir/docs, where the page is written.
   */
  protected String makeSubProjList(int level, File currdir)
  {
    String indent = indentToLevel(level);
    try
    {
      String retval = "";
      currdir = currdir.getCanonicalFile();
      File[] files = currdir.listFiles();
      Arrays.sort(files);
      for (int index = 0; index < files.length; index++)
      {
        File currfile = files[index];
        if (currfile.isDirectory() && isSubProject(currfile.getName()))
          retval = retval + indent
                   + "<A HREF=\""+"../"+currfile.getName()+"/" + "docs" + "/" + "index.html"+"\">"
                   + currfile.getName()
                   + "</A>"
                   +"<BR>\n";
      }
      return retval;
    }
    catch (IOException e)
    {
      return indent + "Unable to pull subprojects";
    }
  }

  /**
   * Returns ".." plus one "/.." per "/" in dirspec: "" gives "..", "a/b" gives "../..", and
   * "PEPPER_HOME/a/b" gives "../../..".
   */
  protected String getRelPath(String dirspec)
  {
    String retval = "..";
    int slashindex = dirspec.indexOf("/");
    while (slashindex != -1)
    {
      retval = retval + "/..";
      dirspec = dirspec.substring(slashindex+1);
      slashindex = dirspec.indexOf("/");
    }
    return retval;
  }

  /**
   * Each helper returns exactly one LI item, either a link or a bracketed placeholder, so the list
   * always shows these seven entries in this order.
   */
  protected String getDocTree(String sandHome, File currLoc)
  {
    String retval = "\n"
                     + "Project links:<UL>\n";
    retval = retval + getGlobalLinks(sandHome,currLoc);
    retval = retval + getJavadocLink(sandHome,currLoc);
    retval = retval + getTestResultsLink(sandHome,currLoc);
    retval = retval + getCheckstyleLink(sandHome,currLoc);
    retval = retval + getReqProjLinks(sandHome,currLoc);
    retval = retval + getLocalLinks(sandHome,currLoc);
    retval = retval + getLocalDocLinks(sandHome,currLoc);
    retval = retval + "</UL>\n";
    return retval;
  }

  protected String getIntroLink(String sandHome, File currLoc)
  {
    String retval = "<LI>[No intro.html found]\n";
    File introfile = new File(currLoc.toString()
                              + File.separator 
                              + "docs"
                              + File.separator
                              + FILE_INTRO);
    if (introfile.exists())
      retval = "<LI><A HREF=\"#intro.html\">intro.html</A> (project introduction)\n";
    return retval;
  }

  /**
   * Read from sandHome's docs directory, so every generated page shares the same global links; its
   * lines are copied, indented, into a nested list.
   */
  protected String getGlobalLinks(String sandHome, File currLoc)
  {
    String retval = "<LI>[No " + FILE_GLOBLINK + " found in PEPPER_HOME docs]\n";
    File globlink = new File(sandHome
                             + File.separator
                             + "docs"
                             + File.separator
                             + FILE_GLOBLINK);
    if (globlink.exists())
    {
      retval = "<LI>Global links: <UL>\n";
      retval = retval + getFileContents("    ", globlink, sandHome, currLoc);
      retval = retval + "    </UL>\n";
    }
    return retval;
  }

  /**
   * Links here are relative to the docs directory that holds index.html.
   */
  protected String getJavadocLink(String sandHome, File currLoc)
  {
    String retval = "<LI>[No javadocs available]\n";
    File jdocdir = new File(currLoc.toString()
                            + File.separator 
                            + "docs"
                            + File.separator
                            + "javadoc");
    if (jdocdir.exists())
      retval = "<LI><A HREF=\"javadoc/index.html\">javadoc</A>\n";
    return retval;
  }

  protected String getTestResultsLink(String sandHome, File currLoc)
  {
    String retval = "<LI>[No test results available]\n";
    File jdocdir = new File(currLoc.toString()
                            + File.separator 
                            + "docs"
                            + File.separator
                            + "testresults");
    if (jdocdir.exists())
      retval = "<LI><A HREF=\"testresults/index.html\">test results</A>\n";
    return retval;
  }

  protected String getCheckstyleLink(String sandHome, File currLoc)
  {
    String retval = "<LI>[No checkstyle results available]\n";
    File jdocdir = new File(currLoc.toString()
                            + File.separator 
                            + "docs"
                            + File.separator
                            + "checkstyle");
    if (jdocdir.exists())
      retval = "<LI><A HREF=\"checkstyle/index.html\">checkstyle results</A>\n";
    return retval;
  }

  protected String getReqProjLinks(String sandHome, File currLoc)
  {
    String retval = "<LI>[No required projects]\n";
    File reqproj = new File(currLoc.toString()
                            + File.separator
                            + "docs"
                            + File.separator
                            + "requiredprojects.html");
    if (reqproj.exists())
    {
      retval = "<LI>Required projects: <UL>\n";
      retval = retval + getFileContents("    ", reqproj, sandHome, currLoc);
      retval = retval + "    </UL>\n";
    }
    return retval;
  }

  protected String getLocalLinks(String sandHome, File currLoc)
  {
    String retval = "<LI>[No " + FILE_LOCLINK + " defined]\n";
    File local = new File(currLoc.toString()
                          + File.separator
                          + "docs"
                          + File.separator
                          + FILE_LOCLINK);
    if (local.exists())
    {
      retval = "<LI>Local links: <UL>\n";
      retval = retval + getFileContents("    ", local, sandHome, currLoc);
      retval = retval + "    </UL>\n";
    }
    return retval;
  }

  /**
   * Returns the placeholder when docs is missing, or when the recursive scan adds nothing, which
   * shows as retval still equal to the opening text.
   */
  protected String getLocalDocLinks(String sandHome, File currLoc)
  {
    String nothing = "<LI>[no local documentation]\n";
    String something = "<LI>Local documents:" + "<UL>\n";
    String retval = something;
    File docsdir = new File(currLoc.toString()
                            + File.separator
                            + "docs");
    if (!docsdir.exists())
      return nothing;
    retval = retval + getLocalSubdirLinks(sandHome, docsdir, "");
    if (retval.equals(something))
      retval = nothing;
    else
      retval = retval + "    </UL>\n";
    return retval;
  }

  /**
   * Recursively lists the docs contents that isKnownDocument does not filter out, with
   * subdirectories as nested lists. pathFromDocsDir grows by "name/" per level so links stay
   * relative to docs, e.g. docs/guide/a.html links as guide/a.html.
   */
  protected String getLocalSubdirLinks(String sandHome, File currLoc, String pathFromDocsDir)
  {
    String retval = "";
    File[] files = currLoc.listFiles();
    Arrays.sort(files);

    for (int index=0; index < files.length; index++)
    {
      File currFile = files[index];
      if (currFile.isDirectory() && !isKnownDocument(currFile.getName()))
      {
        retval = retval + "<LI>" + currFile.getName() + "/";
        retval = retval + "<UL>"
                         + getLocalSubdirLinks(sandHome,currFile,pathFromDocsDir + currFile.getName()+"/")
                         + "</UL>";
      }
      else if (!isKnownDocument(currFile.getName()))
      {
        // look for a <TITLE> tag if possible
        String contents = getFileContents("",currFile,sandHome,currLoc);
        // getFileContents returns "" for files not ending in .html, so only HTML files can get a
        // title.
        String title = extractFromTags(contents,"TITLE");
        if (!title.equals(""))
          title = " ("+title+")";

        retval = retval + "   <LI>" 
                        + "<A HREF=\""+pathFromDocsDir+currFile.getName()+"\">"+currFile.getName()+"</A> "
                        + title
                        + "\n";
      }
    }
    return retval;
  }

  /**
   * Filters out generated output, link-definition files, backups, hidden names, CVS and *_files
   * folders, and stylesheets. Only "index.html" is matched ignoring case; null or empty names give
   * false.
   */
  public static boolean isKnownDocument(String name)
  {
    if ((name==null) || name.equals(""))
      return false;
    if (name.equals(FILE_INTRO))
      return true;
    if (name.equals(FILE_GLOBLINK))
      return true;
    if (name.equals(FILE_LOCLINK))
      return true;
    if (name.equals("requiredprojects.html"))
      return true;
    if (name.equals("requiredprojects.bak"))
      return true;
    if (name.equalsIgnoreCase("index.html"))
      return true;
    if (name.endsWith("bak"))
      return true;
    if (name.startsWith("."))
      return true;
    if (name.equals("javadoc"))
      return true;
    if (name.equals("checkstyle"))
      return true;
    if (name.equals("testresults"))
      return true;
    if (name.equals("CVS"))
      return true;
    if (name.endsWith("_files"))
      return true;
    if (name.endsWith(".css"))
      return true;
    return false;
  }

  /**
   * Returns "" for names not ending in .html. Otherwise each line is prefixed, newline-terminated
   * and passed through translateHomeref when it holds ${PEPPER_HOME}. A read failure comes back as
   * error text, which is then embedded in the page.
   */
  protected String getFileContents(String prefix, File file, String sandHome, File currLoc)
  {
    try
    {
      String retval = "";
      StringBuffer buff = new StringBuffer(retval);
      if (!file.getName().endsWith(".html"))
        return retval;
      BufferedReader br = new BufferedReader(new FileReader(file));
      try
      {
        for (String line = br.readLine(); line != null; line = br.readLine())
        {
          if (line.indexOf("${PEPPER_HOME}") != -1)
            line = translateHomeref(line,sandHome,currLoc);
          buff.append(prefix); buff.append(line); buff.append("\n");
        }
      }
      finally
      {
        br.close();
      }
      retval = buff.toString();
      return retval;
    }
    catch (IOException e)
    {
      return "getFileContents read error on "+file+" "+e;
    }
  }

  /**
   * Replaces the first ${PEPPER_HOME} with the relative path from currLoc/docs to home. For home
   * /s and currLoc /s/a/b, "home_placeholder/a/b" has two slashes and gives "../../..", which
   * reaches /s; at home the location stays "" and becomes "..".
   */
  protected String translateHomeref(String text, String sandHome, File currLoc)
  {
    int index = text.indexOf("${PEPPER_HOME}");
    if (index == -1)
      return text;
    String location = "";
    if (!currLoc.toString().equalsIgnoreCase(sandHome))
    {
      location = currLoc.toString().substring(sandHome.length()+1);
      location = "home_placeholder/" + fileBack2Front(location);
    }
    location = getRelPath(location);
    String retval = text.substring(0,index);
    retval = retval + location;
    // Adding 3 to the name length also skips "$", "{" and "}", which drops the whole 14-character
    // token.
    retval = retval + text.substring(index + "PEPPER_HOME".length() + 3);
    return retval;
  }

  protected void writeln(String output)
    throws IOException
  {
    bw.write(output,0,output.length());
    bw.newLine();
  }

  /**
   * Returns the text between the first BODY open and close tags, found ignoring case, or "" when
   * html is null or missing.
   */
  protected String getBody(File html)
    throws IOException
  {
    if ((html != null) && html.exists())
    {
      String retval = "";
      BufferedReader br = new BufferedReader(new FileReader(html));
      StringBuffer sb = new StringBuffer();
      try
      {
        for (String line = br.readLine(); line != null; line = br.readLine())
          sb.append(line+"\n");
      }
      finally
      {
        br.close();
      }
      retval = extractFromTags(sb.toString(),"BODY");
      return retval;
    }
    return "";
  }

  /**
   * The search is case-insensitive, but the substring is cut from the original text.
   * begin+length+2 skips "<", the tag and ">": for "<title>X</title>" the start is 7 and the
   * result is "X". Returns "" if either tag is missing.
   */
  protected String extractFromTags(String text, String tag)
  {
    String ret = "";
    String lowerTag = tag.toLowerCase();
    String lowerText = text.toLowerCase();
    int begin = lowerText.indexOf("<"+lowerTag+">");
    int end = lowerText.indexOf("</"+lowerTag+">");
    if ((begin != -1) && (end != -1))
      ret = text.substring(begin+tag.length()+2, end);
    return ret;
  }

  /**
   * The title is the path relative to home, or "PEPPER_HOME" at home. The left 25% column holds
   * the navigation and links, and the right column holds intro.html's body after an anchor named
   * intro.html.
   */
  public void writeIndex(String navtree, String doctree, String sandHome, File currLoc)
    throws IOException
  {
    String location = "PEPPER_HOME";
    if (!currLoc.toString().equalsIgnoreCase(sandHome))
    {
      location = currLoc.toString().substring(sandHome.length()+1);
      location = fileBack2Front(location);
    }
    writeln("<HTML>");
    writeln("<HEAD>");
    writeln("  <TITLE>"+location+"</TITLE>");
    writeln("  <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
    writeln("</HEAD>");
    writeln("");
    writeln("<BODY BGColor=\"#FFFFFF\">");
    writeln("");
    writeln("<TABLE BORDER=0 CELLSPACING=1 CELLPADDING=2 WIDTH=\"100%\">");
    writeln(" <TR>");
    writeln("  <TD WIDTH=\"25%\" BGCOLOR=\"#e6e682\" VALIGN=TOP>");
    writeln("");
    writeln(navtree);
    writeln(doctree);
    writeln("  </TD>");
    writeln("  <TD WIDTH=\"75%\" VALIGN=TOP>");
    String docsdir = currLoc.toString() + File.separator + "docs";
    File intro  = new File(docsdir+File.separator+"intro.html");
    writeln("<A NAME=\"intro.html\"/>");
    writeln(getBody(intro));
    writeln("");
    writeln("  </TD>");
    writeln(" </TR>");
    writeln("</TABLE>");
    writeln("");
    writeln("</BODY>");
    writeln("</HTML>");
  }

}
