/*
 * Runs TestWg10DataCoder's main in a new JVM whose working directory is a temporary folder and
 * returns what it prints; the tests check that output and the files left in the folder.
 */
package net.talranor.applet.cyl_digital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class TestWg10DataCoderTest {

	static String run(Path folder) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TestWg10DataCoder.class.getName()).directory(folder.toFile()).start();
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void roundTripGivesTheInputBack() throws Exception {
		Path folder = Files.createTempDirectory("wg10");
		Files.copy(Paths.get("applet_wg10.xml"), folder.resolve("applet_wg10.xml"));
		// Empty output means no step failed; the inflated file must then equal the original byte
		// for byte.
		assertEquals("", run(folder));
		assertArrayEquals(Files.readAllBytes(Paths.get("applet_wg10.xml")),
				Files.readAllBytes(folder.resolve("applet_wg10_inflated.txt")));
	}

	@Test
	public void missingInputIsPrinted() throws Exception {
		// Without the input file, the program prints the exception's class and message.
		assertEquals("class java.io.FileNotFoundException    applet_wg10.xml (No such file or directory)",
				run(Files.createTempDirectory("wg10")));
	}
}
