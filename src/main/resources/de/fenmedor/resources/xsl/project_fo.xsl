<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF and PostScript export: the project as XSL-FO, one A4 page flow with the project name,
     the descriptions and the factors of every subsystem. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="fontType" select="'Helvetica'"/>
  <xsl:param name="fontSize" select="'9'"/>
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="6pt">
            <xsl:value-of select="/project/@name"/>
          </fo:block>
          <xsl:for-each select="/project/description[contains(concat(' ', (/project//htmlexport)[1]/@refs, ' '), concat(' ', @id, ' '))]/*[normalize-space(@name) != '']">
            <xsl:sort select="name()" order="descending"/><!-- problem, objective, boundary -->
            <fo:block font-size="{$fontSize}pt" space-after="4pt"><xsl:value-of select="@name"/></fo:block>
          </xsl:for-each>
          <xsl:for-each select="/project//*[factor]">
            <fo:block font-size="12pt" font-weight="bold" space-before="6pt"><xsl:value-of select="@name"/></fo:block>
            <xsl:for-each select="factor">
              <fo:block font-size="{$fontSize}pt">
                <xsl:value-of select="@name"/>
                <xsl:if test="@type != ''"> (<xsl:value-of select="@type"/>)</xsl:if>
              </fo:block>
            </xsl:for-each>
          </xsl:for-each>
          <fo:block/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
