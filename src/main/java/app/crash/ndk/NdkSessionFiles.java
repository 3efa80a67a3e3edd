/*
 * Groups six File references in one holder. A Builder's public fields are set in any order, then
 * copied into the final fields here by passing the builder to the constructor.
 */
package app.crash.ndk;

import java.io.File;

public final class NdkSessionFiles {

	public final File minidumpFile;
	public final File metadataFile;
	public final File sessionFile;
	public final File binaryImagesFile;
	public final File deviceFile;
	public final File eventsFile;

	/**
	 * Copies each builder field as it stands, so any field never set stays null and later changes
	 * to the builder do not reach this instance.
	 */
	public NdkSessionFiles(NdkSessionFiles.Builder builder) {
		this.minidumpFile = builder.minidumpFile;
		this.metadataFile = builder.metadataFile;
		this.sessionFile = builder.sessionFile;
		this.binaryImagesFile = builder.binaryImagesFile;
		this.deviceFile = builder.deviceFile;
		this.eventsFile = builder.eventsFile;
	}

	public static final class Builder {
		public File minidumpFile;
		public File metadataFile;
		public File sessionFile;
		public File binaryImagesFile;
		public File deviceFile;
		public File eventsFile;

		public Builder() {
		}
	}
}
