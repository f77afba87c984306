/*
 * Streams the statistics held by an AgentStatsCollector to the server path "/waf/agent/stats" as
 * one JSON array. send first sets the JSON content-type header and the portal, app and agent-IP
 * query parameters, then calls doCall. writeBody is the overridden body hook, and it writes one
 * object per StatsAccumulator with its MEASUREMENT and a VALUE list. Only entries whose
 * measurement window has closed go into VALUE, and each written entry is removed from the
 * accumulator's live map. The sum of the first counters of those entries is then reported back to
 * the collector.
 */
package com.zoho.waf.agent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.json.JacksonLibrary;
import com.zoho.waf.util.stats.IntWrapper;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsKeyBase;
import com.zoho.waf.util.stats.StatsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class WAFServerAgentStatsPulisher extends WAFAgentServerPostCall {

	/**
	 * Query parameter name under which initParams sends the agent's IP.
	 */
	public static final String AGENT_IP = "agentIP";

	private AgentStatsCollector agentStatsCollector;

	public WAFServerAgentStatsPulisher(WAFAgentProxy agentProxy, AgentStatsCollector agentStatsCollector) {
		super(agentProxy, "/waf/agent/stats");
		this.agentStatsCollector = agentStatsCollector;
	}

	private void initHeaders() {
		addJsonRequestContentTypeHeader();
	}

	private void initParams() {
		addPortalIdToQueryParam();
		addAppIdToQueryParam();
		addQueryParam(AGENT_IP, getAgentProxy().getWAFAgent().getIp());
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException, GeneralException {
		// The factory comes from the shared ObjectMapper, so the generator carries that mapper as
		// its codec; writePOJOField needs a codec and throws without one.
		JsonFactory jsonFactory = JacksonLibrary.MAPPER.getFactory();
		JsonGenerator jsonGenerator = jsonFactory.createGenerator(os);

		jsonGenerator.writeStartArray();

		Collection<StatsAccumulator> collectedStats = agentStatsCollector.getCollectedStats();
		for(StatsAccumulator statsAccumulator : collectedStats) {
			writeStatsAccumlator(jsonGenerator, statsAccumulator);
		}
		jsonGenerator.writeEndArray();
		// Flushes the buffered JSON into the stream but does not close the generator, so the
		// stream stays open for the caller.
		jsonGenerator.flush();
	}

	private void writeStatsAccumlator(JsonGenerator jsonGenerator, StatsAccumulator statsAccumulator) throws IOException {

		ConcurrentMap<StatsKeyBase, IntWrapper[]> map = statsAccumulator.getAsMap();

		jsonGenerator.writeStartObject();

		StatsManager.Measurement measurement = statsAccumulator.getMeasurement();
		jsonGenerator.writePOJOField("MEASUREMENT", measurement);
		jsonGenerator.writeFieldName("VALUE");

		writeStatsMeasurement(jsonGenerator, map);

		jsonGenerator.writeEndObject();
	}

	/**
	 * Writes and removes the stats entries whose measurement window has already ended.
	 */
	private void writeStatsMeasurement(JsonGenerator jsonGenerator, ConcurrentMap<StatsKeyBase, IntWrapper[]> statsValue) throws IOException {
		int totalCollectedRequestCount = 0;
		jsonGenerator.writeStartArray();

		Iterator<Map.Entry<StatsKeyBase, IntWrapper[]>> iterator = statsValue.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<StatsKeyBase, IntWrapper[]> entry = iterator.next();
			StatsKeyBase key = entry.getKey();

			// Skips windows that are still open: with startTimestamp 1000 and a 60 s window, the
			// entry is written once the clock reaches 61000, not before.
			if (key.startTimestamp + key.getMeasurement().windowDuration.toMillis() > System.currentTimeMillis()) {
				continue;
			}
			jsonGenerator.writeStartObject();
			jsonGenerator.writePOJOField("KEY", key);
			List<Integer> value = getValue(entry.getValue());
			jsonGenerator.writePOJOField("STATS", value);
			jsonGenerator.writeEndObject();
			// Removal goes through the entry-set view, so the entry leaves the accumulator's own
			// map and is not written again by a later send.
			iterator.remove();
			// The first counter is taken as the request count, so every value array must have at
			// least one element.
			totalCollectedRequestCount = totalCollectedRequestCount + value.get(0);
		}
		jsonGenerator.writeEndArray();

		if (totalCollectedRequestCount > 0) {
			agentStatsCollector.recordPublishedRequestCount(totalCollectedRequestCount);
		}
	}

	private List<Integer> getValue(IntWrapper[] valueWrappers) {
		List<Integer> value = new ArrayList<>(valueWrappers.length);
		for (int i = 0; i < valueWrappers.length; i++) {
			value.add(i, valueWrappers[i].get());
		}
		return value;
	}

	/**
	 * Headers and parameters must be added before doCall sends the request.
	 */
	public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
		initHeaders();
		initParams();
		doCall();
	}
}
