/*
 * Checks that askField prompts again on blank lines and returns the trimmed answer, and that it
 * throws IOException at end of input instead of waiting.
 */
package ch.dallarix.commons.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class AbstractConsoleToolTest {

	private final AbstractConsoleTool tool = new AbstractConsoleTool() {
	};

	@Test
	void askFieldAsksAgainOnEmptyInput() throws Exception {
		assertEquals("y", tool.askField("Allow (y/n)", new BufferedReader(new StringReader("\n\n y \n")), 20, false));
	}

	@Test
	void askFieldFailsAtEndOfInput() {
		// The preemptive timeout turns an endless re-prompt loop on an exhausted reader into a
		// failure instead of a hung build; both the prompting and the free-text form are covered.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertThrows(IOException.class, () -> tool.askField("Allow (y/n)", new BufferedReader(new StringReader("")), false));
			assertThrows(IOException.class, () -> tool.askField("Name", new BufferedReader(new StringReader("")), true));
		});
	}
}
