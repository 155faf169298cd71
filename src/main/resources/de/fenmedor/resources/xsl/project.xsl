<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML export: the main page of a project, with links to the pages of the chosen subsystems
     ($linklist: their external ids separated by '#', then "true" if simulation results follow). -->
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
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="/project/@name"/>
      </xsl:call-template>
      <body>
        <h1><xsl:value-of select="/project/@name"/></h1>
        <!-- the elements chosen, by their ids in the refs of the HTML export; the export names the
             image of each after its place in that list (from 0): system overview and loops -->
        <xsl:variable name="refs" select="concat(' ', (/project//htmlexport)[1]/@refs, ' ')"/>
        <xsl:for-each select="/project/description[contains($refs, concat(' ', @id, ' '))]">
          <xsl:for-each select="problem[normalize-space(@name) != '']"><h2>Problem description</h2><p><xsl:value-of select="@name"/></p></xsl:for-each>
          <xsl:for-each select="objective[normalize-space(@name) != '']"><h2>Objectives</h2><p><xsl:value-of select="@name"/></p></xsl:for-each>
          <xsl:for-each select="boundary[normalize-space(@name) != '']"><h2>Boundaries</h2><p><xsl:value-of select="@name"/></p></xsl:for-each>
        </xsl:for-each>
        <xsl:for-each select="/project//*[(self::scenario or self::path) and contains($refs, concat(' ', @id, ' '))]">
          <xsl:variable name="before" select="substring-before($refs, concat(' ', @id, ' '))"/>
          <p><img src="{$dirName}/{string-length($before) - string-length(translate($before, ' ', ''))}.jpg" alt="{@name}"/></p>
        </xsl:for-each>
        <ul>
          <xsl:call-template name="links">
            <xsl:with-param name="list" select="$linklist"/>
          </xsl:call-template>
        </ul>
        <xsl:call-template name="factors">
          <xsl:with-param name="factors" select="/project//factor"/>
        </xsl:call-template>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="links">
    <xsl:param name="list"/>
    <xsl:choose>
      <xsl:when test="contains($list, '#')">
        <xsl:variable name="id" select="substring-before($list, '#')"/>
        <li>
          <a href="{$dirName}/{$filename}_{$id}.htm">
            <xsl:value-of select="(/project//*[@externalId = $id])[1]/@name"/>
          </a>
        </li>
        <xsl:call-template name="links">
          <xsl:with-param name="list" select="substring-after($list, '#')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="$list = 'true'">
        <li><a href="{$dirName}/{$filename}_simresults.htm">Simulation</a></li>
      </xsl:when>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
