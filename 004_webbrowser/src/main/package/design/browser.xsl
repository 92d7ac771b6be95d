<?xml version="1.0" encoding="UTF-8"?>
<!-- The web browser's pages: the package page lists its sections (each shown in its own tab through
     ShowPage), renames the program (RenamePackage) and adds skins (AddSkin, GetMoreSkins), a
     section lists its pages, Downloads lists the downloads (OpenFileOrPage, DeleteDownload),
     Settings also clears history and cookies and opens the proxy settings, and the values of a page or section (the Settings) are form fields
     bound to the page data by their xpath attribute; a field's id is its element's name, which
     the browser reads when the Settings are saved. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>

  <xsl:template match="/*">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <ul>
          <xsl:for-each select="section[not(@type = 'main')]">
            <li>
              <a href="javascript:bridge.action('ShowPage', 'pepper://{$packageId}/{@id}?sectionId={@id}&amp;isPage=true')">
                <xsl:value-of select="@name"/>
              </a>
            </li>
          </xsl:for-each>
          <xsl:for-each select="page">
            <li>
              <a href="pepper://{$packageId}/{@id}?sectionId={/section/@id}&amp;isPage=true">
                <xsl:value-of select="@name"/>
              </a>
            </li>
          </xsl:for-each>
        </ul>
        <xsl:if test="self::packageList">
          <p>
            <a href="javascript:bridge.action('RenamePackage')">Rename this program</a> |
            <a href="javascript:bridge.action('AddSkin')">Add a skin...</a> |
            <a href="javascript:bridge.action('GetMoreSkins')">Get more skins</a>
          </p>
        </xsl:if>
        <xsl:if test="@id = 'data/Settings'">
          <p>
            <a href="javascript:bridge.action('ClearHistory')">Clear history</a> |
            <a href="javascript:bridge.action('ClearCookies')">Clear cookies</a> |
            <a href="javascript:bridge.action('ProxySettings', 'about:blank')">Proxy settings</a>
          </p>
        </xsl:if>
        <form name="page">
          <table>
            <xsl:apply-templates
                select=".//*[not(*) and not(ancestor-or-self::page or self::section
                    or self::pageRemoved)]"/>
          </table>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/section[@id = 'data/Downloads']" priority="1">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <table cellpadding="4">
          <xsl:for-each select="download">
            <tr>
              <td><a href="{@url}"><xsl:value-of select="@title"/></a></td>
              <td><xsl:value-of select="@status"/></td>
              <td><xsl:value-of select="@percent"/>%</td>
              <td>
                <a href="javascript:bridge.action('OpenFileOrPage', '{@id}')">Open</a> |
                <a href="javascript:bridge.action('DeleteDownload', '{@id}'); bridge.action('Refresh')">Delete</a>
              </td>
            </tr>
          </xsl:for-each>
        </table>
        <p><a href="javascript:bridge.action('DeleteDownload'); bridge.action('Refresh')">Delete all</a></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="path">
      <xsl:for-each select="ancestor-or-self::*">/<xsl:value-of select="name()"/></xsl:for-each>
    </xsl:variable>
    <tr>
      <td><xsl:value-of select="name()"/></td>
      <td><input type="text" id="{name()}" name="{$path}" xpath="{$path}" value="{.}"/></td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
