/*
 * Runs ReflectionGenerator in its own JVM inside a temporary workspace laid out like a plugin
 * folder, then checks the ReflectionImpl.java source it writes. The plugin's bin is a symbolic
 * link to the directory holding this module's compiled classes. The child's class path swaps that
 * absolute directory for the relative entry bin, so the generator loads its classes through the
 * plugin folder it runs in. The assertions check the package line, one instantiation branch per
 * expected class and the exact number of else-if branches.
 */
package de.bramezo.util.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReflectionGeneratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run as the README says, in a workspace folder ws/de.bramezo.solar.gwt.webapp whose bin is
	 * this module's classes: ReflectionImpl lists the Instantiatable classes, GWT widgets included.
	 */
	@Test
	public void writesReflectionImplOfThePlugin() throws Exception
	{
		// Assumes the code source is a class directory, not a jar, because it becomes the target
		// of the bin link.
		File classes = new File(ReflectionGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File plugin = new File(tmp.getRoot(), "ws/de.bramezo.solar.gwt.webapp");
		File source = new File(plugin, "source/java/de/bramezo/solar/gwt/webapp");
		source.mkdirs();
		Files.createSymbolicLink(new File(plugin, "bin").toPath(), classes.toPath());
		List<String> path = new ArrayList<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		// Removing the absolute entry and putting the relative bin first makes the child load
		// these classes through the link, resolved against its working directory.
		path.removeIf(p -> new File(p).getAbsoluteFile().equals(classes));
		path.add(0, "bin");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", String.join(File.pathSeparator, path),
			ReflectionGenerator.class.getName()).directory(plugin).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out")).start();
		assertEquals(0, p.waitFor());
		String impl = Files.readString(new File(source, "ReflectionImpl.java").toPath());
		assertTrue(impl, impl.startsWith("package de.bramezo.solar.gwt.webapp;\r\n"));
		for (String name : new String[] {"de.bramezo.solar.gwt.webapp.Application", "de.bramezo.solar.gwt.ui.Overview", "de.bramezo.solar.gwt.ui.Settings"})
		{
			assertTrue(impl, impl.contains("if (className.equals(\"" + name + "\"))\r\n        {\r\n            return new " + name + "( );\r\n"));
		}
		// Splitting yields one piece more than there are matches, for example three matches give
		// four pieces, so this requires exactly three else-if branches.
		assertEquals(3, impl.split("else if").length - 1);
	}
}
