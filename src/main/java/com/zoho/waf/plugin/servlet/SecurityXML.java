/*
 * Reads the given file fully once, at construction, and keeps the lowercase hex SHA-256 digest of
 * its bytes with the given name; toJSONObject reports the two as name and hash.
 */
package com.zoho.waf.plugin.servlet;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A security XML file of the application, known by its name and the SHA-256 of its content.
 */
public class SecurityXML {

	private final String fileName;
	private final File file;
	private final String hash;

	public SecurityXML(String fileName, File file) {
		this.fileName = fileName;
		this.file = file;
		try {
			// The hash is fixed here, so later changes to the file are not reflected in it.
			this.hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			// Read failures become unchecked, so the constructor declares no checked exception.
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			// MessageDigest is a platform-standard algorithm here; this branch only satisfies the
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	public String getHash() {
		return hash;
	}

	public File getFile() {
		return file;
	}

	public JSONObject toJSONObject() {
		return new JSONObject().put("name", fileName).put("hash", hash);
	}
}
