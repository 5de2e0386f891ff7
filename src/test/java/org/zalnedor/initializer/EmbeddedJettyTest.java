/*
 * Starts the server twice on the fixed port. Only the first start may succeed, and the running
 * server must answer both "/" and "/teste" with example.message from application.properties.
 */
package org.zalnedor.initializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class EmbeddedJettyTest {

	@Test
	void sobeUmaVezEResponde() throws Exception {
		Properties configuracao = new Properties();
		configuracao.load(getClass().getClassLoader().getResourceAsStream("application.properties"));
		Server server = EmbeddedJetty.doItVadia(new String[0]);
		// This call finds the port occupied; doItVadia catches the failure and returns a server
		// whose state is not STARTED.
		Server segundo = EmbeddedJetty.doItVadia(new String[0]);
		try {
			assertEquals("STARTED", server.getState());
			assertNotEquals("STARTED", segundo.getState());
			for (String caminho : new String[] { "/", "/teste" }) {
				try (InputStream resposta = new URL("http://localhost:" + EmbeddedJetty.PORTA + caminho).openStream()) {
					assertEquals(configuracao.getProperty("example.message"), new String(resposta.readAllBytes(), StandardCharsets.ISO_8859_1));
				}
			}
		} finally {
			segundo.stop();
			server.stop();
		}
	}
}
