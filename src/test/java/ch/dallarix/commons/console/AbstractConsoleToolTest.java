package ch.dallarix.commons.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class AbstractConsoleToolTest {

	@Test
	void askFieldAsksAgainOnEmptyInput() throws Exception {
		AbstractConsoleTool tool = new AbstractConsoleTool() {
		};
		assertEquals("y", tool.askField("Allow (y/n)", new BufferedReader(new StringReader("\n\n y \n")), 20, false));
	}
}
