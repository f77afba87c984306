package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;

import java.util.Objects;

/**
 * The build of the agent (its jar's Implementation-Version), reported to the WAF server and compared with the build
 * that wrote the local cache.
 */
public class WAFAgentMilestone implements WAFPackage {

	static final String WAF_MILESTONE = "WAFMilestone";
	/** The version of a build that is not packaged, as in a development tree */
	private static final String UNPACKAGED = "unpackaged";

	protected String version;
	private String checksum;

	protected WAFAgentMilestone() {
		String implementationVersion = WAFAgentMilestone.class.getPackage().getImplementationVersion();
		this.version = implementationVersion != null ? implementationVersion : UNPACKAGED;
	}

	public WAFAgentMilestone(DataFormat data) {
		this.version = data.getString(VERSION);
		this.checksum = data.getString(CHECKSUM);
	}

	@Override
	public String getName() {
		return WAF_MILESTONE;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getChecksum() {
		return checksum;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WAFAgentMilestone && Objects.equals(version, ((WAFAgentMilestone) o).version)
				&& Objects.equals(checksum, ((WAFAgentMilestone) o).checksum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, checksum);
	}
}
