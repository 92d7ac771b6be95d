<?xml version="1.0" encoding="UTF-8"?>
<!-- A page: a form field for each value of the page, bound to the page data by its xpath
     attribute. A page with user/password instead offers the password change, which runs the
     ChangePwdAction action through the page script bridge. A page of the user's (one with a title)
     has links to the previous and next page, and to clone, move, renumber and delete it. Back
     saves the page and shows its section (ShowTabContents). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>

  <xsl:template match="/page">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
        <script type="text/javascript">
          function changePassword() {
            bridge.action('ChangePwdAction', [value('current'), value('newPassword'), value('confirm')]);
          }
          function value(name) {
            return document.getElementsByName(name).item(0).value;
          }
        </script>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <h2><xsl:value-of select="@name"/></h2>
        <form name="page">
          <table>
            <xsl:apply-templates select=".//*[not(*) and not(self::password)]"/>
          </table>
        </form>
        <xsl:if test="user/password">
          <form name="password">
            <table>
              <tr><td>Current password:</td><td><input type="password" name="current"/></td></tr>
              <tr><td>New password:</td><td><input type="password" name="newPassword"/></td></tr>
              <tr><td>New password again:</td><td><input type="password" name="confirm"/></td></tr>
            </table>
          </form>
          <p><a href="javascript:changePassword()">Change password</a></p>
        </xsl:if>
        <xsl:if test="title">
          <p>
            <a href="javascript:bridge.action('PrevPage')">Previous page</a> |
            <a href="javascript:bridge.action('NextPage')">Next page</a> |
            <a href="javascript:bridge.action('ClonePage')">Clone page</a> |
            <a href="javascript:bridge.action('MovePage')">Move page</a> |
            <a href="javascript:bridge.action('Reorder')">Page number...</a> |
            <a href="javascript:bridge.action('DeletePage')">Delete page</a>
          </p>
        </xsl:if>
        <p><a href="javascript:bridge.action('ShowTabContents')">Back</a></p>
      </body>
    </html>
  </xsl:template>

  <!-- One value of the page: its label is its path below the page, its xpath the full path. -->
  <xsl:template match="*">
    <xsl:variable name="path">
      <xsl:for-each select="ancestor-or-self::*">/<xsl:value-of select="name()"/></xsl:for-each>
    </xsl:variable>
    <tr>
      <td>
        <xsl:for-each select="ancestor-or-self::*[position() &lt; last()]">
          <xsl:value-of select="name()"/>
          <xsl:if test="position() != last()"> / </xsl:if>
        </xsl:for-each>
      </td>
      <td><input type="text" name="{$path}" xpath="{$path}" value="{.}"/></td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
