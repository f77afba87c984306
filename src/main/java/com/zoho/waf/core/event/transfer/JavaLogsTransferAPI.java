/*
 * Sends each org event to a java.util.logging logger as the text of its JSON data, at INFO unless
 * another level is passed to the constructor. It registers under the name "JavaLogs".
 */
package com.zoho.waf.core.event.transfer;

import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.error.EventTransferException;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLogsTransferAPI implements WAFOrgEventTransferAPI {

    private static final Logger LOGGER = Logger.getLogger(JavaLogsTransferAPI.class.getName());
    private static final String NAME = "JavaLogs";
    private static final Level DEFAULT_LEVEL = Level.INFO;
    
    private final Level logLevel;
    
    public JavaLogsTransferAPI() {
	this(DEFAULT_LEVEL);
    }
    
    /**
     * The level is used as given; whether a message appears still depends on the logger's
     * configured level and handlers.
     */
    public JavaLogsTransferAPI(Level level) {
	this.logLevel = level;
    }
    
    @Override
    public String getName() {
	return NAME;
    }
    
    public Level getLogLevel() {
	return this.logLevel;
    }

    @Override
    public void doPush(WAFOrgEvent event) throws EventTransferException {
	// One log record per event, holding the whole JSON text of the event's data.
	LOGGER.log(getLogLevel(), event.getData(FormatFactory.JSON).getOriginal().toString());
    }
}
