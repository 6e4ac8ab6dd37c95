package de.jalvivan.q.testbench;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RobotTest {

	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	/**
	 * Runs main with a new EXECDIR that holds a stale robot.log; returns the log's lines after.
	 */
	private List<String> run(String... params) throws IOException {
		File dir = tmp.newFolder();
		File log = new File(dir, "robot.log");
		FileUtils.write(log, "stale\n", StandardCharsets.UTF_8);
		String[] args = new String[params.length + 1];
		args[0] = dir.getPath();
		System.arraycopy(params, 0, args, 1, params.length);
		Robot.main(args);
		return log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : Arrays.asList();
	}

	@Test
	public void badInvocationsAreLoggedInAFreshLog() throws IOException {
		assertEquals(Arrays.asList("Unknown command: Capture"), run("Capture"));
		assertEquals(Arrays.asList("Bad arguments. Use Robot capture URL TARGETFOLDER DELAY WIDTH"), run("capture", "u"));
	}
}
