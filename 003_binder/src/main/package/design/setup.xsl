<?xml version="1.0" encoding="UTF-8"?>
<!-- The first-run Setup section (data/Setup) and its pages. Each page's values are form fields
     bound to the page data by their xpath attribute. "Finish setup" runs the SetupComplete action
     through the page script bridge; changeSettings (called by the Binder when the Mail page is
     saved) runs ChangeMailSettings, and the Registration page sends SubmitRegistrationForm (on a pad it
     shows the pad's serial number: GetSerialNumber, updateInfo). A pad's
     page (arch="PAD": the Wi-Fi page) is listed on a pad only, as SectionMgr keeps it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper"
    xmlns:env="xalan://com.pelnono.platform.util.Env" exclude-result-prefixes="env">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>

  <xsl:template match="/*">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
        <script type="text/javascript">
          function formValues(withPaths) {
            var f = document.getElementsByName('page').item(0);
            var a = new Array();
            for (var i = 0; f &amp;&amp; i &lt; f.elements.length; i++) {
              var e = f.elements.item(i);
              a[a.length] = withPaths ? e.getAttribute('xpath') : e.name + ': ' + e.value;
              if (withPaths) a[a.length] = e.value;
            }
            return a;
          }
          function changeSettings() {
            bridge.action('ChangeMailSettings', formValues(true));
          }
          function submitRegistration() {
            bridge.action('SubmitRegistrationForm', formValues(false));
          }
          function updateInfo(info) {
            document.getElementsByName('serial').item(0).value = String(info[0]);
          }
        </script>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <xsl:if test="@id = 'data/Setup/Registration' and env:isPadOS()">
          <xsl:attribute name="onload">initBridge(); bridge.action('GetSerialNumber')</xsl:attribute>
        </xsl:if>
        <xsl:apply-templates select="." mode="body"/>
        <p><a href="javascript:bridge.action('SetupComplete')"><b>Finish setup</b></a></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="section" mode="body">
    <h2>Welcome to Pepper</h2>
    <p>Fill in the pages below, or finish the setup now and do it later.</p>
    <ul>
      <xsl:for-each select="page[not(@hidden = 'true') and (not(@arch = 'PAD') or env:isPadOS())]">
        <li>
          <a href="pepper://{$packageId}/{@id}?sectionId={/section/@id}&amp;isPage=true">
            <xsl:value-of select="@name"/>
          </a>
        </li>
      </xsl:for-each>
    </ul>
  </xsl:template>

  <xsl:template match="page" mode="body">
    <h2><xsl:value-of select="@name"/></h2>
    <form name="page">
      <table>
        <xsl:apply-templates select=".//*[not(*)]"/>
      </table>
    </form>
    <xsl:if test="@id = 'data/Setup/Registration'">
      <xsl:if test="env:isPadOS()">
        <p>Serial number: <input type="text" name="serial" size="30"/></p>
      </xsl:if>
      <p><a href="javascript:submitRegistration()">Send registration</a></p>
    </xsl:if>
    <p><a href="pepper://{$packageId}/data/Setup?sectionId=data/Setup&amp;isPage=true">Back to setup</a></p>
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
