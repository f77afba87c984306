package com.zoho.waf.agent.http;

import com.zoho.waf.agent.WAFAgentConfigurationImpl;

import org.apache.catalina.startup.Tomcat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The example configuration (examples/waf/conf) copied for a test to change, and the agent booted from it. */
public class ExampleAgent {

	public static Path copyConfiguration(Path target) throws Exception {
		// A relative path, so tests must run with the project root as the working directory.
		return copy(Path.of("examples/waf/conf"), target);
	}

	public static Path copy(Path source, Path target) throws Exception {
		try (var files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Resolves the relative path as a string, so source and target may lie on
				// different file systems.
				Path copy = target.resolve(source.relativize(file).toString());
				// Files.walk gives each directory before its contents, so it exists before its
				// files are copied.
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// Fails if the file already exists, so the target must be a fresh directory.
					Files.copy(file, copy);
				}
			}
		}
		return target;
	}

	/** Replaces text in a file of the configuration */
	public static void replace(Path conf, String file, String text, String replacement) throws Exception {
		Path path = conf.resolve(file);
		// Replaces every occurrence; text that is not found leaves the file unchanged without an
		// error.
		Files.writeString(path, Files.readString(path).replace(text, replacement));
	}

	/** Tomcat 9 on a free port of this machine, serving the webapp at the root */
	public static Tomcat startTomcat(Path webapp, Path baseDir) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.toString());
		// Port 0 lets the system pick a free port.
		tomcat.setPort(0);
		// Creates the default connector; without it Tomcat 9 starts without listening on any port.
		tomcat.getConnector();
		tomcat.addWebapp("", webapp.toString());
		tomcat.start();
		return tomcat;
	}

	public static WAFHttpAPIInterceptor boot(Path conf) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("waf.app.name", "shop");
		properties.setProperty("waf.portal.id", "demo");
		properties.setProperty("waf.config.location", conf.toString());
		WAFHttpAPIInterceptor interceptor = new WAFHttpAPIInterceptor();
		interceptor.init(new WAFAgentConfigurationImpl(properties));
		return interceptor;
	}
}
