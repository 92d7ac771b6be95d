<?xml version="1.0" encoding="UTF-8"?>
<!--
  Sorts the children of a page's root element (SortFilter, from the root's sortPages attribute).
  sortBy: the attribute or child element of each child to sort on; sortOrder: ascending or
  descending; sortCase: lower-first or upper-first; sortKey: the name of the children to sort
  ("*", the default, sorts every child element); sortType: text (default) or number.
  The root's attributes and its other content are kept, ahead of the sorted children.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:param name="sortBy" select="'name'"/>
  <xsl:param name="sortOrder" select="'ascending'"/>
  <xsl:param name="sortCase" select="'lower-first'"/>
  <xsl:param name="sortKey" select="'*'"/>
  <xsl:param name="sortType" select="'text'"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="node()[not(self::*[$sortKey = '*' or name() = $sortKey])]"/>
      <xsl:for-each select="*[$sortKey = '*' or name() = $sortKey]">
        <xsl:sort select="(@*|*)[name() = $sortBy]" order="{$sortOrder}"
                  case-order="{$sortCase}" data-type="{$sortType}"/>
        <xsl:copy-of select="."/>
      </xsl:for-each>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
