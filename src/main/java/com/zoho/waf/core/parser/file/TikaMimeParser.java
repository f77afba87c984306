/*
 * Detects the MIME type of a stream and file name with the Tika instance from TikaUtil.
 * getMimeType runs parse on its first call and reuses the stored result afterward.
 */
package com.zoho.waf.core.parser.file;

import com.zoho.waf.core.parser.MimeParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.util.TikaUtil;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TikaMimeParser extends MimeParser {

    private static final Logger LOGGER = Logger.getLogger(TikaMimeParser.class.getName());

    /**
     * Shadows the inherited field and holds the same stream reference.
     */
    private InputStream inputStream;
    private String mimeType;

    public TikaMimeParser(InputStream inputStream, String fileName) {
        super(inputStream, fileName);
        this.inputStream = inputStream;
    }

    @Override
    public Object parse() throws Exception {
        this.mimeType = TikaUtil.getTikaInstance().detect(inputStream, fileName);
        return this;
    }

    @Override
    public String getMimeType() throws ParseException {
        if (mimeType == null) {
            try {
                parse();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Mime parsing error", e);
                throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
            }
        }
        return this.mimeType;
    }
}
