<?xml version="1.0" encoding="UTF-8"?>
<!-- A section page: its name, the programs moved to it (each a link that launches it, and one that
     moves it again, MovePackage), its pages (those for this arch), each with a check box, a link
     and links that move it up or down (Reorder); links that act on the checked pages (DeletePage,
     MovePage, Reorder to a position), make a page or a blog entry (NewPage), sort the pages by
     title (SortPage)
     and make, rename, move or delete a section, all through the page script bridge. The Settings
     section also offers to run the setup again (SetupHelper), the Deleted section to empty it
     (EmptyDeleted). The page functions the actions call back show the section again. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper"
    xmlns:env="xalan://com.pelnono.platform.util.Env" exclude-result-prefixes="env">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>
  <xsl:param name="arch"/>

  <xsl:template match="/section">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
        <script type="text/javascript">
          function checked() {
            var boxes = document.getElementsByTagName('input');
            var ids = new Array();
            for (var i = 0; i &lt; boxes.length; i++) {
              var box = boxes.item(i);
              if (box.getAttribute('checktype') == 'page' &amp;&amp; box.checked) {
                ids[ids.length] = box.id;
              }
            }
            return ids;
          }
          function deleteFinished() { bridge.action('Refresh'); }
          function finishDelete(ids) { bridge.action('Refresh'); }
          function removeTreeItems(ids) { bridge.action('Refresh'); }
        </script>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <xsl:for-each select="program">
          <p>
            <a href="pepper://{$packageId}/data/package?ppld={@id}&amp;packageId={@packageId}&amp;sectionId={/section/@id}">
              <b><xsl:value-of select="@name"/></b>
            </a>
            <xsl:text> </xsl:text>
            <a href="javascript:bridge.action('MovePackage', '{@packageId}')">Move</a>
          </p>
        </xsl:for-each>
        <form name="pages">
          <ul>
            <xsl:for-each select="page[not(@hidden = 'true')]
                [not(@arch) or @arch = $arch or (@arch = 'PAD' and env:isPadOS())]">
              <li>
                <input type="checkbox" checktype="page" id="{@id}" sectionId="{/section/@id}"/>
                <a href="pepper://{$packageId}/{@id}?sectionId={/section/@id}&amp;isPage=true">
                  <xsl:choose>
                    <xsl:when test="string(title)"><xsl:value-of select="title"/></xsl:when>
                    <xsl:when test="string(@name)"><xsl:value-of select="@name"/></xsl:when>
                    <xsl:otherwise>(untitled)</xsl:otherwise>
                  </xsl:choose>
                </a>
                <xsl:text> </xsl:text>
                <a href="javascript:bridge.action('Reorder', '-{@id}')">up</a>
                <xsl:text> </xsl:text>
                <a href="javascript:bridge.action('Reorder', '+{@id}')">down</a>
              </li>
            </xsl:for-each>
          </ul>
        </form>
        <p>
          <a href="javascript:bridge.action('NewPage')">New page</a> |
          <a href="javascript:bridge.action('NewPage', 'blog')">New blog entry</a> |
          <a href="javascript:bridge.action('DeletePage', checked())">Delete checked pages</a> |
          <a href="javascript:bridge.action('MovePage', checked())">Move checked pages</a> |
          <a href="javascript:bridge.action('Reorder')">Put checked pages at...</a> |
          <a href="javascript:bridge.action('SortPage', 'title')">Sort by title</a>
        </p>
        <p>
          <a href="javascript:bridge.action('NewSection')">New section</a> |
          <a href="javascript:bridge.action('RenameSection')">Rename section</a> |
          <a href="javascript:bridge.action('MoveSectionUp')">Move section left</a> |
          <a href="javascript:bridge.action('MoveSectionDown')">Move section right</a> |
          <a href="javascript:bridge.action('DeleteSection')">Delete section</a>
        </p>
        <xsl:if test="@id = 'data/Settings'">
          <p><a href="javascript:bridge.action('SetupHelper')">Run the setup again</a></p>
        </xsl:if>
        <xsl:if test="@id = 'data/Deleted'">
          <p><a href="javascript:bridge.action('EmptyDeleted')">Empty Deleted</a></p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
