<?xml version="1.0"?>
<!-- Default stylesheet: an html page whose body holds the content of the document's root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <body>
        <xsl:copy-of select="*/node()"/>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
