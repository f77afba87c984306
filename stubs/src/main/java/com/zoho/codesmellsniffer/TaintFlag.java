/*
 * Stand-in for the code-smell sniffer's TaintFlag (the vendor's IAST runtime, not available here): the sources a
 * tainted value came from, each with the arguments of the call that produced it.
 */
package com.zoho.codesmellsniffer;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaintFlag {

	private final Map<TaintedSourceInfo, Object> sourceData = new LinkedHashMap<>();
	private int rule;

	public void addTaintedSourceInfo(String signature, Object[] args, Object instance, Object returned, int argumentIndex, String taintedValue,
			boolean isSanitized, int lineNumber) {
		String[] arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			arguments[i] = String.valueOf(args[i]);
		}
		sourceData.put(new TaintedSourceInfo(signature, arguments), taintedValue);
	}

	public void setRule(int rule) {
		this.rule = rule;
	}

	public int getRule() {
		return rule;
	}

	public Map<TaintedSourceInfo, Object> getSourceData() {
		return sourceData;
	}

	public static class TaintedSourceInfo {

		private final String signature;
		private final String[] args;

		TaintedSourceInfo(String signature, String[] args) {
			this.signature = signature;
			this.args = args;
		}

		public String getSignature() {
			return signature;
		}

		public String[] getArgs() {
			return args;
		}
	}
}
