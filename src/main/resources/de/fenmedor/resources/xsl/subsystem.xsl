<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML export: the page of the subsystem with the external id $externalId, written into the
     images directory next to the picture of its diagram. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="fontType" select="'Verdana'"/>
  <xsl:param name="fontSize" select="'9'"/>
  <xsl:param name="dirName" select="''"/>
  <xsl:param name="absDirName" select="''"/>
  <xsl:param name="titleBackgroundColor" select="'#9acd32'"/>
  <xsl:param name="stylesheetName" select="''"/>
  <xsl:param name="externalId" select="'default'"/>
  <xsl:param name="filename" select="''"/>
  <xsl:param name="linklist" select="''"/>
  <xsl:param name="simulationOverview" select="''"/>

  <xsl:template name="head">
    <xsl:param name="title"/>
    <head>
      <title><xsl:value-of select="$title"/></title>
      <xsl:if test="$stylesheetName != ''">
        <link rel="stylesheet" type="text/css" href="{$stylesheetName}"/>
      </xsl:if>
      <style type="text/css">
        body { font-family: <xsl:value-of select="$fontType"/>; font-size: <xsl:value-of select="$fontSize"/>pt; }
        h1 { background-color: <xsl:value-of select="$titleBackgroundColor"/>; }
      </style>
    </head>
  </xsl:template>

  <!-- the factors given, as a table of name, type and description -->
  <xsl:template name="factors">
    <xsl:param name="factors"/>
    <xsl:if test="$factors">
      <table border="1" cellspacing="0" cellpadding="2">
        <tr><th>Name</th><th>Type</th><th>Description</th></tr>
        <xsl:for-each select="$factors">
          <tr>
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="@type"/></td>
            <td><xsl:value-of select="@description" disable-output-escaping="yes"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

  <xsl:template match="/">
    <xsl:variable name="sub" select="(/project//*[@externalId = $externalId])[1]"/>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$sub/@name"/>
      </xsl:call-template>
      <body>
        <h1><xsl:value-of select="$sub/@name"/></h1>
        <p><a href="../{$filename}.htm"><xsl:value-of select="/project/@name"/></a></p>
        <!-- the images the export wrote: the diagram's when it is chosen; the cross impact matrix's
             when the subsystem follows the HTML export in its refs, named after its place there -->
        <xsl:variable name="refs" select="concat(' ', (/project//htmlexport)[1]/@refs, ' ')"/>
        <xsl:variable name="matrix" select="concat(' ', (/project//htmlexport)[1]/@id, ' ', $sub/@id, ' ')"/>
        <xsl:if test="/project//diagram[@ref = $sub/@id and contains($refs, concat(' ', @id, ' '))]">
          <p><img src="{$externalId}.jpg" alt="{$sub/@name}"/></p>
        </xsl:if>
        <xsl:if test="contains($refs, $matrix)">
          <xsl:variable name="before" select="concat(substring-before($refs, $matrix), ' ')"/>
          <p><img src="{string-length($before) - string-length(translate($before, ' ', ''))}.jpg" alt="{$sub/@name}"/></p>
        </xsl:if>
        <xsl:call-template name="factors">
          <xsl:with-param name="factors" select="$sub/factor"/>
        </xsl:call-template>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
