/*
 * Exercises poodle.jar end to end. Before each test a bash script lays out a fresh install in a
 * JUnit temporary folder; run then starts the jar as a child java process in that install's poodle
 * folder and returns its merged output and error text. Tests match that text against the fixed
 * status and restart messages and check the four target files byte for byte: readTargets snapshots
 * them before a run and assertTargets requires them unchanged or restored. The script and source
 * paths are relative, so the tests must start in the project folder.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built poodle.jar as its users do, in the tool's folder of a sample install laid out by
 * stubs/install.sh, whose profiles use the wsadmin stand-in.
 */
class PoodleMainTest
{
	/**
	 * Resolved against root, like every path in targets.
	 */
	private static final String devXml = "ewas/profiles/DeviceServerProfile/config/cells/DeviceServerCell/nodes/DeviceServerNode/servers/deviceServer/server.xml";
	private static final String repXml = "ewas/profiles/ReplicationServerProfile/config/cells/ReplicationServerCell/nodes/ReplicationServerNode/servers/replicationServer/server.xml";
	private static final String epDs = "device/bin/linux/ep_ds_napi.sh";
	private static final String epPm = "device/bin/linux/ep_pm_napi.sh";
	/**
	 * readTargets and assertTargets both walk this order and match their lists by index.
	 */
	private static final List<String> targets = Arrays.asList(devXml, repXml, epDs, epPm);
	/**
	 * Both messages start with a newline, so a file name printed before one leaves an empty line
	 * between them, as the mixed status test expects.
	 */
	private static final String enabled = "\n Legacy protocol enabled.";
	private static final String disabled = "\n Legacy protocol disabled.";
	/**
	 * Whole attribute text each server.xml must hold after -enable, with the flag last and set to
	 * false.
	 */
	private static final String enabledArgs = "genericJvmArguments=\"-Xms256m -Dfile.encoding=UTF-8 -Dcom.ibm.jsse2.disableSSLv3=false\"";
	private static final String restart = "Please restart the Device and Replication Servers.";

	/**
	 * JUnit supplies a new empty folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path root;

	@BeforeEach
	void install() throws Exception
	{
		// A failed install stops the test here; inheritIO shows the script's output in the test
		// log.
		assertEquals(0, new ProcessBuilder("bash", "stubs/install.sh", root.toString()).inheritIO().start().waitFor());
	}

	private String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", "poodle.jar"));
		cmd.addAll(Arrays.asList(args));
		// Error text is merged into the output stream, so the returned string holds both.
		Process proc = new ProcessBuilder(cmd).directory(root.resolve("poodle").toFile()).redirectErrorStream(true).start();
		// the tool's own output fits in the pipe, so it is read once the run ends
		if (!proc.waitFor(60, TimeUnit.SECONDS))
			proc.destroy();
		// A run killed after the timeout ends with a nonzero code and fails here instead of
		// passing on partial output.
		assertEquals(0, proc.waitFor(), "the run ends by itself with exit code 0");
		return new String(proc.getInputStream().readAllBytes());
	}

	private byte[] read(String file) throws IOException
	{
		return Files.readAllBytes(root.resolve(file));
	}

	private List<byte[]> readTargets() throws IOException
	{
		List<byte[]> contents = new ArrayList<>();
		for (String file : targets)
			contents.add(read(file));
		return contents;
	}

	private void assertTargets(List<byte[]> expected) throws IOException
	{
		for (int i = 0; i < targets.size(); i++)
			assertArrayEquals(expected.get(i), read(targets.get(i)), targets.get(i));
	}

	@Test
	void dumpJarListsTheScripts() throws Exception
	{
		// The jar named here sits in the install's poodle folder, the run's working folder.
		String out = run("-dumpjar", "legacy_protocol_511.jar", "-verbose");
		for (String script : new String[] {"readJVMArgs.py", "disableLegacy.py", "ep_ds_napi.sh", "ep_pm_napi.sh", "ep_ds_napi.bat", "ep_pm_napi.bat"})
			assertTrue(out.contains("filename: scripts/" + script), out);
	}

	@Test
	void noArgumentOrInvalidArgumentExitsQuietly() throws Exception
	{
		assertEquals("", run());
		// An unknown flag silences the run even when a valid flag follows it.
		assertEquals("", run("-bogus", "-status"));
	}

	@Test
	void statusOfFreshInstallIsDisabled() throws Exception
	{
		String out = run("-status");
		assertEquals(disabled + "\n", out);
		// A status check leaves no extracted scripts folder behind.
		assertFalse(Files.exists(root.resolve("poodle/scripts")));
	}

	@Test
	void enableUpdatesBothServersAndReplacesTheProxyScripts() throws Exception
	{
		List<byte[]> before = readTargets();
		String out = run("-enable");
		assertTrue(out.contains(enabled) && out.contains(restart), out);
		for (String xml : new String[] {devXml, repXml})
			assertTrue(new String(read(xml)).contains(enabledArgs), xml);
		// Both proxy scripts must become byte copies of this one project script.
		byte[] script = Files.readAllBytes(Paths.get("src/main/legacy/scripts/ep_ds_napi.sh"));
		assertArrayEquals(script, read(epDs));
		assertArrayEquals(script, read(epPm));
		// Each .preserved copy must hold the bytes the file had before -enable.
		for (int i = 0; i < targets.size(); i++)
			assertArrayEquals(before.get(i), read(targets.get(i) + ".preserved"));
		assertFalse(Files.exists(root.resolve("poodle/scripts")));
	}

	@Test
	void disableAfterEnableRestoresEveryFile() throws Exception
	{
		List<byte[]> before = readTargets();
		run("-enable");
		// a second -enable must keep the first backups rather than copy the enabled files over them
		run("-enable");
		String out = run("-disable");
		assertTrue(out.contains(disabled) && out.contains(restart), out);
		assertTargets(before);
	}

	@Test
	void enableReadsAllOfAWsadminsOutputAndErrorText() throws Exception
	{
		Path bin = root.resolve("ewas/profiles/DeviceServerProfile/bin");
		Files.move(bin.resolve("wsadmin.sh"), bin.resolve("stub.sh"));
		// The wrapper writes "y" lines, 100000 of them, about 200000 bytes, to each of output and
		// error, then runs the moved original. That is more than a pipe usually buffers, so the
		// tool must drain both streams or the child blocks.
		Files.writeString(bin.resolve("wsadmin.sh"), "yes | head -n 100000\nyes | head -n 100000 >&2\nexec sh \"$(dirname \"$0\")/stub.sh\" \"$@\"\n");
		String out = run("-enable");
		assertTrue(out.contains(enabled) && out.contains(restart), out);
		assertTrue(new String(read(devXml)).contains(enabledArgs));
	}

	@Test
	void enableWithoutTheJarChangesNothingAndAsksNoRestart() throws Exception
	{
		List<byte[]> before = readTargets();
		// Without the jar, -enable must leave every target unchanged.
		Files.delete(root.resolve("poodle/legacy_protocol_511.jar"));
		assertFalse(run("-enable").contains(restart));
		assertTargets(before);
	}

	@Test
	void enableReplacesAFlagAlreadySetToTrue() throws Exception
	{
		Path xml = root.resolve(devXml);
		// Puts the flag set to true before the other options. Enable must drop it so that only the
		// expected attribute remains.
		Files.writeString(xml, Files.readString(xml).replace("-Xms256m", "-Dcom.ibm.jsse2.disableSSLv3=true -Xms256m"));
		run("-enable");
		String text = Files.readString(xml);
		assertTrue(text.contains(enabledArgs), text);
	}

	@Test
	void enableWithAWsadminMissingRestoresEveryFile() throws Exception
	{
		List<byte[]> before = readTargets();
		// The Device Server update can succeed while the Replication Server fails, yet all four
		// files must return to their earlier bytes.
		Files.delete(root.resolve("ewas/profiles/ReplicationServerProfile/bin/wsadmin.sh"));
		String out = run("-enable");
		assertTrue(out.contains("ERROR: Could not update file:") && !out.contains(restart), out);
		assertTargets(before);
	}

	@Test
	void disableWithAWsadminMissingRestoresNothing() throws Exception
	{
		run("-enable");
		List<byte[]> enabledFiles = readTargets();
		Files.delete(root.resolve("ewas/profiles/DeviceServerProfile/bin/wsadmin.sh"));
		// Disable prints nothing, and every file keeps its enabled bytes.
		assertEquals("", run("-disable"));
		assertTargets(enabledFiles);
	}

	@Test
	void mixedStatusNamesEachFilesState() throws Exception
	{
		// Only the device proxy script gets the enabled content, so status reports each file on
		// its own.
		Files.copy(Paths.get("src/main/legacy/scripts/ep_ds_napi.sh"), root.resolve(epDs), StandardCopyOption.REPLACE_EXISTING);
		String out = run("-status");
		assertTrue(out.contains("ep_ds_napi.sh\n" + enabled) && out.contains("ep_pm_napi.sh\n" + disabled), out);
		assertTrue(out.contains("servers/deviceServer/server.xml\n" + disabled), out);
	}
}
