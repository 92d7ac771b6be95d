<?xml version="1.0" encoding="UTF-8"?>
<!-- The Binder's content page (data/package): the installed programs, each a link that
     launches it (pepper: URL with ppld=) and links that move it to another section (MovePackage)
     or delete it (DeletePackage), a link to the store (GetMorePackages), one that checks for
     updates (CheckPackageUpdates), and the visible
     sections, each a link that shows it in its own tab (ShowPage, through the page script
     bridge). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>
  <xsl:param name="dataDir"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Programs</title>
        <pepper:initscriptbridge package="{$packageId}"/>
      </head>
      <body bgcolor="#ffffff">
        <h2>Programs</h2>
        <xsl:choose>
          <xsl:when test="*/program">
            <table cellpadding="4">
              <xsl:apply-templates select="*/program"/>
            </table>
          </xsl:when>
          <xsl:otherwise>
            <p>No programs are installed yet.</p>
          </xsl:otherwise>
        </xsl:choose>
        <p><a href="javascript:bridge.action('GetMorePackages')">Get more programs</a>
          | <a href="javascript:bridge.action('CheckPackageUpdates')">Check for updates</a></p>
        <h3>Sections</h3>
        <ul>
          <xsl:for-each select="*/section[not(@type = 'main') and not(@visible = 'false')]">
            <li>
              <a href="javascript:bridge.action('ShowPage', 'pepper://{$packageId}/{@id}?sectionId={@id}&amp;isPage=true')">
                <xsl:value-of select="@name"/>
              </a>
            </li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="program">
    <xsl:variable name="launch"
        select="concat('pepper://', $packageId, '/data/package?ppld=', @id, '&amp;packageId=', @packageId, '&amp;sectionId=data/package')"/>
    <tr>
      <td>
        <xsl:if test="string(thumbImage)">
          <a href="{$launch}"><img src="{$dataDir}/{thumbImage}" border="0"/></a>
        </xsl:if>
      </td>
      <td>
        <a href="{$launch}"><b><xsl:value-of select="@name"/></b></a>
        <br/>
        <xsl:value-of select="description"/>
        <br/>
        <a href="javascript:bridge.action('MovePackage', '{@packageId}')">Move</a> |
        <a href="javascript:bridge.action('DeletePackage', ['{@id}', '{@packageId}'])">Delete</a>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
