package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(20)
class ProcessSessionTest {
	@TempDir
	Path dir;

	static class Recorder implements ProcessListener {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		int pid;
		Integer exit;
		String error;

		public void onError(int code, String message) {
			error = code + " " + message;
		}

		public void onStart(int processId, String handle) {
			pid = processId;
		}

		public void onExit(int exitCode, String summary) {
			exit = exitCode;
		}

		public void onOutput(byte[] output) {
			out.writeBytes(output);
		}

		public void onErrorOutput(byte[] error) {
			err.writeBytes(error);
		}

		String out() {
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	static String ask(ProcessSession session, String name) {
		return session.handleMessage(new ControlMessage(name));
	}

	/** A shell command that waits until open(gate) is called. */
	String until(String gate) {
		return "until [ -e " + dir.resolve(gate) + " ]; do sleep 0.01; done; ";
	}

	void open(String gate) throws Exception {
		Files.createFile(dir.resolve(gate));
	}

	/** Waits up to five seconds for the condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void runsCommandAndRaisesStartOutputErrorAndExit() throws Exception {
		Recorder r = new Recorder();
		ProcessSession session = new ProcessSession(r, null);
		session.start("sh", "-c", "echo out; echo err >&2; " + until("a"));
		assertTrue(r.pid > 0);
		// output is raised while the command runs, and its exit without CloseStdIn
		await(() -> r.out().equals("out\n") && r.err.size() == 4);
		assertEquals("false", ask(session, "CommandHasExited"));
		open("a");
		await(() -> ask(session, "CommandHasExited").equals("true"));
		assertEquals(0, r.exit);
		assertEquals("", ask(session, "CloseStdIn"));
		assertEquals("true", ask(session, "CommandHasExited"));
		assertEquals("out\n", r.out());
		assertEquals("err\n", r.err.toString(StandardCharsets.UTF_8));
		assertEquals(0, r.exit);

		// the same session runs a second command from a clean state
		session.start("sh", "-c", until("b") + "exit 3");
		assertEquals("false", ask(session, "CommandHasExited"));
		open("b");
		ask(session, "CloseStdIn");
		assertEquals(3, r.exit);
		assertNull(r.error);
	}

	@Test
	void closeStdInWaitsAndReleasesAndListenerCanBeReplaced() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		ProcessSession session = new ProcessSession(first, null);
		// cat ends only because the command's standard input is closed
		session.start("sh", "-c", "cat; " + until("a") + "echo done");
		session.setListener(second);
		session.setListener("not a listener");
		open("a");
		ask(session, "CloseStdIn");
		assertFalse(session.isConnected());
		assertTrue(first.pid > 0);
		assertNull(first.exit);
		assertEquals("", first.out());
		assertEquals("done\n", second.out());
		assertEquals(0, second.exit);
	}

	@Test
	void reportsErrorsAndUnknownMessages() {
		Recorder r = new Recorder();
		ProcessSession session = new ProcessSession(r, null);
		ProcessException e = assertThrows(ProcessException.class, () -> ask(session, "CloseStdIn"));
		assertEquals(1001, e.getCode());
		assertNull(ask(session, "NoSuchMessage"));

		session.start("/nonexistent/command");
		assertTrue(r.error.startsWith("1003 "), r.error);
		assertEquals(0, r.pid);
	}

	@Test
	void outputFlagsChangeWhatIsRaised() {
		Recorder r = new Recorder();
		ProcessSession session = new ProcessSession(r, null);
		session.mergeErrors = true;
		session.start("sh", "-c", "echo err >&2");
		ask(session, "CloseStdIn");
		assertEquals("err\n", r.out());
		assertEquals(0, r.err.size());

		session.setRaiseOutput(false);
		session.start("sh", "-c", "echo out");
		ask(session, "CloseStdIn");
		assertEquals("err\n", r.out());
	}
}
