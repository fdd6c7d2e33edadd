/*
 * Launches App and Register in separate JVMs against a temporary root and checks their combined
 * console output and the files they leave there. Each test gets a fresh root from the TempDir
 * field, copies the base config when the program needs one, and passes paths as system properties.
 * run blocks until the child's output ends.
 */
package ch.dallarix.registration.dummy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the two programs as child processes, as their users do, on a copy of cfg/base.ifc.
 */
class ProgramsTest {

	private static final String REGISTER = "ch.dallarix.commons.application.Register";

	@TempDir
	Path root;

	private Path copyBaseConfig() throws Exception {
		Files.createDirectories(root.resolve("cfg"));
		// The source is resolved against the working directory, so tests must run from the project
		// folder. Files.copy throws if the target exists, so call this at most once per test.
		return Files.copy(Path.of("cfg", "base.ifc"), root.resolve("cfg").resolve("base.ifc"));
	}

	/** Runs java with the test's class path and the given JVM options, main class and arguments. */
	private static String run(String... command) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(command));
		// Merging stderr into stdout lets one readAllBytes drain everything, so the child cannot
		// stall on a full error pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// This wait starts only after the output stream has closed. The exit code is not checked.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	@Test
	void appConvertsTrialThenStopsUnregistered() throws Exception {
		Path cfg = copyBaseConfig();
		// The second run starts from the config the first run left, which must contain rt_type={,
		// and must print the same messages.
		for( int i = 0; i < 2; i++ ) {
			String out = run("-DROOTPATH=" + root, "ch.dallarix.registration.dummy.App");
			assertTrue(out.contains("Runtime license is OK."), out);
			assertTrue(out.contains("License is not registered! Exit."), out);
			assertTrue(Files.readString(cfg).contains("rt_type={"));
		}
	}

	@Test
	void registerRefusesMissingAndForeignArtifacts() throws Exception {
		copyBaseConfig();
		String out = run("-DROOTPATH=" + root, "-Dapp=ch.dallarix.registration.dummy.App",
				"-Drv=ch.dallarix.registration.dummy.RegVersion", REGISTER);
		assertTrue(out.contains("ERROR: Missing 'license.json' in " + root), out);

		out = run("-DROOTPATH=" + root, "-Dapp=ch.dallarix.registration.dummy.App", REGISTER, root.resolve("none.json").toString());
		assertTrue(out.contains("ERROR: License file not found"), out);

		// The artifact is well-formed JSON, but Register copies it into lic/license.json before
		// rejecting it; the last assertion compares the copy.
		Path foreign = Files.writeString(root.resolve("foreign.json"), "{\"payload_b64\":\"e30=\",\"signature_b64\":\"AAAA\"}");
		Path colors = Files.writeString(root.resolve("tool.cfg"), "console_colors=yes\n");
		// This tool config enables console colors, so the ERROR label is wrapped in ANSI bold-red
		// escape codes.
		out = run("-DROOTPATH=" + root, "-Dapp=ch.dallarix.registration.dummy.App", "-DCONFIG=" + colors, REGISTER, foreign.toString());
		assertTrue(out.contains("License artifact installed"), out);
		assertTrue(out.contains("\u001b[1;31mERROR\u001b[0m: License artifact is invalid or does not match this product."), out);
		assertEquals(Files.readString(foreign), Files.readString(root.resolve("lic").resolve("license.json")));
	}

	@Test
	void registerRefusesMissingRootPath() throws Exception {
		String out = run("-DROOTPATH=" + root.resolve("missing"), "-Dapp=ch.dallarix.registration.dummy.App", REGISTER);
		assertTrue(out.contains("ERROR: Specified '<root-path>' is invalid!"), out);
	}

	@Test
	void registerPrintsMacAddressAndTempFolder() throws Exception {
		String out = run(REGISTER, "mac");
		// (?s) lets .* span lines; the MAC is uppercase hex pairs joined by hyphens, or <UNKNOWN>.
		assertTrue(out.matches("(?s).*----  MAC: ([0-9A-F]{2}(-[0-9A-F]{2})+|<UNKNOWN>).*"), out);
		out = run("-Djava.io.tmpdir=" + root, REGISTER, "tmp");
		assertTrue(out.contains("----  TMP: " + root), out);
		assertFalse(out.contains("cannot create"), out);
	}
}
