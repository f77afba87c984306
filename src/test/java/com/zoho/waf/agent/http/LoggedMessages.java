package com.zoho.waf.agent.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** The messages, with their parameters put in, that the loggers of the classes given log until it is closed. */
public class LoggedMessages extends Handler implements AutoCloseable {

	/**
	 * Unbounded, so logging never blocks; tests poll it with a timeout.
	 */
	public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	// held here: a logger that nobody holds may be collected, and its handlers with it
	private final List<Logger> loggers = new ArrayList<>();

	public LoggedMessages(Class<?>... logged) {
		for (Class<?> type : logged) {
			Logger logger = Logger.getLogger(type.getName());
			logger.addHandler(this);
			loggers.add(logger);
		}
	}

	@Override
	public void publish(LogRecord record) {
		// formatMessage puts the parameters into the message but adds no level or time.
		messages.add(new SimpleFormatter().formatMessage(record));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		// Removes the handler so later tests cannot add to this queue.
		loggers.forEach(logger -> logger.removeHandler(this));
	}
}
