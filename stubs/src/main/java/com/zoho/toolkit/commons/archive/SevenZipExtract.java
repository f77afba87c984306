/*
 * Stand-in for the Zoho toolkit's SevenZipExtract (vendor-private, not available here).
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZipExtract {

	private final Path archiveFile;
	private final Path destination;

	private SevenZipExtract(Builder builder) {
		this.archiveFile = builder.archiveFile;
		this.destination = builder.destination;
	}

	Path getArchiveFile() {
		return archiveFile;
	}

	Path getDestination() {
		return destination;
	}

	public static class Builder {

		private Path archiveFile;
		private Path destination;

		public Builder archiveFile(Path archiveFile) {
			this.archiveFile = archiveFile;
			return this;
		}

		public Builder destination(Path destination) {
			this.destination = destination;
			return this;
		}

		public SevenZipExtract build() {
			return new SevenZipExtract(this);
		}
	}
}
