<?xml version="1.0" encoding="UTF-8"?>
<!--
  The APIs of a cloud WAF configuration (app-http-api elements with their parameters and value rules) as the URL
  rules of a security XML: url (path, method, operation param and value) with its params (name, regex, type,
  min-occurrences). verbose: info comments each URL, warning comments each parameter without a rule, none comments nothing.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:param name="verbose" select="'info'"/>

  <xsl:template match="/">
    <security>
      <urls>
        <xsl:apply-templates select="//app-http-api"/>
      </urls>
    </security>
  </xsl:template>

  <xsl:template match="app-http-api">
    <xsl:if test="$verbose = 'info'">
      <xsl:comment> API <xsl:value-of select="@name"/> </xsl:comment>
    </xsl:if>
    <url path="{@path}" method="{translate(@method, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')}">
      <xsl:if test="@action-param-name">
        <xsl:attribute name="operation-param"><xsl:value-of select="@action-param-name"/></xsl:attribute>
        <xsl:attribute name="operation-value"><xsl:value-of select="@action-param-value"/></xsl:attribute>
      </xsl:if>
      <xsl:apply-templates select="param | query-param | body-param"/>
    </url>
  </xsl:template>

  <xsl:template match="param | query-param | body-param">
    <xsl:if test="not(value-rule) and $verbose != 'none'">
      <xsl:comment> parameter <xsl:value-of select="@name"/> has no rule </xsl:comment>
    </xsl:if>
    <param name="{@name}">
      <xsl:if test="value-rule/@operator = 'regex_match'">
        <xsl:attribute name="regex"><xsl:value-of select="value-rule/@reference"/></xsl:attribute>
      </xsl:if>
      <xsl:if test="value-rule/@type and value-rule/@type != 'string'">
        <xsl:attribute name="type"><xsl:value-of select="value-rule/@type"/></xsl:attribute>
      </xsl:if>
      <xsl:if test="@is-mandatory = 'true'">
        <xsl:attribute name="min-occurrences">1</xsl:attribute>
      </xsl:if>
    </param>
  </xsl:template>
</xsl:stylesheet>
