<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns one cache rule, <cacheRules match="X"><apply>xpath</apply>...</cacheRules>, into a
  stylesheet (CacheFilter). Applied to a child page, that stylesheet gives a copy of its root
  element holding only what the apply paths select: the attribute paths first, then the others
  in rule order.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:variable name="XSL" select="'http://www.w3.org/1999/XSL/Transform'"/>

  <xsl:template match="/cacheRules">
    <xsl:element name="xsl:stylesheet" namespace="{$XSL}">
      <xsl:attribute name="version">1.0</xsl:attribute>
      <xsl:element name="xsl:template" namespace="{$XSL}">
        <xsl:attribute name="match">/*</xsl:attribute>
        <xsl:element name="xsl:copy" namespace="{$XSL}">
          <xsl:apply-templates select="apply[starts-with(normalize-space(), '@')]"/>
          <xsl:apply-templates select="apply[not(starts-with(normalize-space(), '@'))]"/>
        </xsl:element>
      </xsl:element>
    </xsl:element>
  </xsl:template>

  <xsl:template match="apply">
    <xsl:element name="xsl:copy-of" namespace="{$XSL}">
      <xsl:attribute name="select"><xsl:value-of select="normalize-space()"/></xsl:attribute>
    </xsl:element>
  </xsl:template>

</xsl:stylesheet>
