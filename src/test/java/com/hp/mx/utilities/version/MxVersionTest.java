/*
 * Runs MxVersion.main with System.out captured, after writing MxVersion.props into a temporary
 * CONFIG folder. The file's SimInternalRevision wins over the system property. SimBuildDate,
 * absent from the file, comes from the system property.
 */
package com.hp.mx.utilities.version;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MxVersionTest {
	@TempDir
	static Path config;

	@BeforeAll
	static void settings() throws Exception {
		Files.writeString(config.resolve("MxVersion.props"), "SimExternalName=Server X\nSimInternalRevision=R.1\n");
		System.setProperty("CONFIG", config.toString());
		System.setProperty("SimInternalRevision", "ignored: the file has it");
		System.setProperty("SimBuildDate", "2026-01-02");
	}

	/**
	 * Restores System.out in finally, so a throwing main does not swallow later output.
	 */
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			MxVersion.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().trim();
	}

	@Test
	void printsEachFormWithTheFileFirstThenSystemProperties() {
		assertEquals("Server X R.1 ( 2026-01-02 )", run());
		assertEquals("R.1", run("-r"));
		// -d adds :buildacct after the date; with -x given first, the plain form is printed.
		assertEquals("Server X R.1 ( 2026-01-02:buildacct )", run("-d"));
		assertEquals("Server X R.1 ( 2026-01-02 )", run("-x", "-d"));
	}
}
