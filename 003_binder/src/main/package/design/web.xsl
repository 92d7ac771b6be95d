<?xml version="1.0" encoding="UTF-8"?>
<!-- A web section's own page (shown before a web page is loaded into it, or by "Manage
     Bookmarks" in its tab's menu) and its kept pages, for the Binder and the WebBrowser: the
     bookmarks (links to their addresses; KeepBookmark adds or edits one, DeletePage deletes it),
     the clippings (links to the kept HTML, an attachment whose context menu hands it to a program
     for its type, SaveAttachments) and the section's history by day and host
     (DeleteWebHistory deletes a day, a host of a day, an entry, or all of it). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>
  <xsl:param name="dataDir"/>

  <xsl:template match="/section">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
        <script type="text/javascript">
          function deleteFinished() { bridge.action('Refresh'); }
          function finishDelete(ids) { bridge.action('Refresh'); }
          function removeTreeItems(ids) { bridge.action('Refresh'); }
          function history(path) { bridge.action('DeleteWebHistory', path); bridge.action('Refresh'); }
        </script>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <h3>Bookmarks</h3>
        <ul>
          <xsl:for-each select="page[@type = 'web-bookmark']">
            <li>
              <a href="{url}"><xsl:value-of select="@name"/></a>
              <xsl:if test="@homepage = 'true'"> (home page)</xsl:if>
              <xsl:text> </xsl:text>
              <a href="javascript:bridge.action('KeepBookmark', ['edit', '{@id}'])">Edit</a> |
              <a href="javascript:bridge.action('DeletePage', ['{@id}'])">Delete</a>
            </li>
          </xsl:for-each>
        </ul>
        <p><a href="javascript:bridge.action('KeepBookmark', 'add')">Add a bookmark</a></p>
        <h3>Clippings</h3>
        <ul>
          <xsl:for-each select="page[@type = 'web-clipping']">
            <li>
              <a href="{$dataDir}/{htmlFile}" menu="true"><xsl:value-of select="@name"/></a>
              <xsl:text> </xsl:text>
              <a href="javascript:bridge.action('DeletePage', ['{@id}'])">Delete</a>
            </li>
          </xsl:for-each>
        </ul>
        <h3>History</h3>
        <xsl:for-each select="webSession">
          <p>
            <b><xsl:value-of select="@id"/></b>
            <xsl:text> </xsl:text>
            <a href="javascript:history('{@id}')">Delete</a>
          </p>
          <ul>
            <xsl:for-each select="host">
              <li>
                <xsl:value-of select="@id"/>
                <xsl:text> </xsl:text>
                <a href="javascript:history('{../@id}/{@id}')">Delete</a>
                <ul>
                  <xsl:for-each select="sessionEntry">
                    <li>
                      <a href="{url}"><xsl:value-of select="title"/></a>
                      <xsl:text> </xsl:text>
                      <a href="javascript:history('{../../@id}/{../@id}/{@id}')">Delete</a>
                    </li>
                  </xsl:for-each>
                </ul>
              </li>
            </xsl:for-each>
          </ul>
        </xsl:for-each>
        <p><a href="javascript:history('all')">Delete all history</a></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/page">
    <html>
      <head><title><xsl:value-of select="@name"/></title></head>
      <body bgcolor="#ffffff">
        <h2><xsl:value-of select="@name"/></h2>
        <xsl:if test="url"><p><a href="{url}"><xsl:value-of select="url"/></a></p></xsl:if>
        <xsl:if test="htmlFile"><p><a href="{$dataDir}/{htmlFile}" menu="true">Kept page</a></p></xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
