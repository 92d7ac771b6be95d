<?xml version="1.0" encoding="UTF-8"?>
<!-- A section page: its name and a link to each of its pages (those for this arch). The Settings
     section also offers to run the setup again (the SetupHelper action, through the page script
     bridge). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>
  <xsl:param name="arch"/>

  <xsl:template match="/section">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <ul>
          <xsl:for-each select="page[not(@hidden = 'true')]
              [not(@arch) or @arch = $arch or (@arch = 'PAD' and $arch != 'PC')]">
            <li>
              <a href="pepper://{$packageId}/{@id}?sectionId={/section/@id}&amp;isPage=true">
                <xsl:value-of select="@name"/>
              </a>
            </li>
          </xsl:for-each>
        </ul>
        <xsl:if test="@id = 'data/Settings'">
          <p><a href="javascript:bridge.action('SetupHelper')">Run the setup again</a></p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
