<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML export: the page of the simulation results, next to the table of simulated values. -->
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

  <!-- the sliders chosen: "name (kind)]value[" each, as ExportControl.generateSimulationOverviewString writes them -->
  <xsl:template name="overview">
    <xsl:param name="list"/>
    <xsl:if test="contains($list, '[')">
      <xsl:variable name="entry" select="substring-before($list, '[')"/>
      <li><xsl:value-of select="substring-before($entry, ']')"/>: <xsl:value-of select="substring-after($entry, ']')"/></li>
      <xsl:call-template name="overview">
        <xsl:with-param name="list" select="substring-after($list, '[')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="/project/@name"/>
      </xsl:call-template>
      <body>
        <h1><xsl:value-of select="/project/@name"/></h1>
        <p><a href="../{$filename}.htm"><xsl:value-of select="/project/@name"/></a></p>
        <xsl:if test="$simulationOverview != ''">
          <ul><xsl:call-template name="overview"><xsl:with-param name="list" select="$simulationOverview"/></xsl:call-template></ul>
        </xsl:if>
        <!-- the charts and ordinary tables chosen, by their ids in the refs of the HTML export; the
             image of a chart is named after its place in that list (from 0) -->
        <xsl:variable name="refs" select="concat(' ', (/project//htmlexport)[1]/@refs, ' ')"/>
        <xsl:for-each select="/project//chart[contains($refs, concat(' ', @id, ' '))]">
          <xsl:variable name="before" select="substring-before($refs, concat(' ', @id, ' '))"/>
          <p><img src="{string-length($before) - string-length(translate($before, ' ', ''))}.jpg" alt="{@name}"/></p>
        </xsl:for-each>
        <xsl:for-each select="/project//table[@type = 'ordinaryType' and contains($refs, concat(' ', @id, ' '))]">
          <p><a href="{$filename}_simtable.htm#{@name}">Table <xsl:value-of select="@name"/></a></p>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
