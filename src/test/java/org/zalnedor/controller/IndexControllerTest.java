/*
 * Drives the HTTP endpoints end to end. The server starts once for the whole class. Each request
 * sends its payload URL-safe Base64 encoded in the valor query parameter. Results are judged by
 * PDFs that appear in IMPRESSOES with a modification time at or after the moment of the request.
 * App keeps its settings in static fields shared with the server, and printed pages are rendered
 * to pixels to measure page size and the lowest inked row.
 */
package org.zalnedor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zalnedor.initializer.App;
import org.zalnedor.initializer.EmbeddedJetty;

import com.sun.net.httpserver.HttpServer;

/**
 * Imprime na impressora padrão (o stand-in stubs/impressora.sh), que entrega cada impressão como PDF
 * em ~/PDF do usuário do sistema.
 */
class IndexControllerTest {
	static final String RECIBO = "LOJA EXEMPLO###CNPJ 00.000.000/0001-00###Item 1 - Cafe expresso tradicional com acucar e leite vaporizado R$ 7,50###Total R$ 7,50";
	/**
	 * Taken from the HOME environment variable, not from user.home, so tests that move user.home
	 * still watch the same folder.
	 */
	static final File IMPRESSOES = Paths.get(System.getenv("HOME"), "PDF").toFile();
	static Server server;

	@BeforeAll
	static void sobe() throws Exception {
		// When the port is already taken, doItVadia returns without throwing, and the server it
		// returns is not started.
		server = EmbeddedJetty.doItVadia(new String[0]);
	}

	@AfterAll
	static void para() throws Exception {
		server.stop();
	}

	@BeforeEach
	void padrao() {
		// These fields are static and App.loadCustomFromFile overwrites them, so each test is put
		// back on the same settings first.
		App.alertActive = false;
		App.customWidth = null;
		App.customHeight = null;
		App.quebraDeLinha = 50.0;
	}

	static HttpURLConnection chamar(String caminho, String valor) throws Exception {
		// URL-safe Base64 uses - and _ instead of + and /, so the value fits in a query string;
		// three bytes become four characters, so "UMA LINHA" (9 bytes) becomes 12.
		String base64 = Base64.getUrlEncoder().encodeToString(valor.getBytes(StandardCharsets.UTF_8));
		return (HttpURLConnection) new URL("http://localhost:" + EmbeddedJetty.PORTA + caminho + "?valor=" + base64).openConnection();
	}

	/** O arquivo da pasta gravado desde o instante dado, ou null. */
	static File novo(File pasta, long desde) {
		// listFiles gives null for a missing folder, which counts here as no file.
		File[] arquivos = pasta.listFiles();
		for (File arquivo : arquivos == null ? new File[0] : arquivos) {
			// Returns the first match in listing order, which is unspecified, so callers only
			// check whether any new file exists.
			if (arquivo.lastModified() >= desde) {
				return arquivo;
			}
		}
		return null;
	}

	/** Espera uma impressão chegar à impressora, confere que não veio em branco e devolve a largura da página em pontos. */
	static float esperarImpressao(long desde) throws Exception {
		return impressoes(desde, 1)[0][0];
	}

	@Test
	void emitirNfeImprimeORecibo() throws Exception {
		// Taken before the request, so that a print written while the request is handled has a
		// modification time at or after it.
		long antes = System.currentTimeMillis();
		try (InputStream resposta = chamar("/EmitirNfe", RECIBO).getInputStream()) {
			assertTrue(new String(resposta.readAllBytes(), StandardCharsets.UTF_8).contains("self.close()"));
		}
		esperarImpressao(antes);
	}

	/**
	 * Espera as impressões chegadas desde o instante dado, confere que nenhuma veio em branco e devolve de
	 * cada uma a largura e a altura da página e a linha mais baixa com tinta, em pontos.
	 */
	static float[][] impressoes(long desde, int quantas) throws Exception {
		File[] chegadas = null;
		// Polls every 500 ms for at most 60 rounds, about 30 seconds, and stops early once at
		// least quantas files are there.
		for (int i = 0; i < 60 && (chegadas == null || chegadas.length < quantas); i++) {
			Thread.sleep(500);
			chegadas = IMPRESSOES.listFiles(arquivo -> arquivo.lastModified() >= desde);
		}
		assertNotNull(chegadas, "nenhuma impressão chegou em " + IMPRESSOES);
		// More files than expected also fail, so each test window must hold only its own prints.
		assertEquals(quantas, chegadas.length, "impressões chegadas em " + IMPRESSOES);
		Thread.sleep(500);
		float[][] medidas = new float[quantas][];
		for (int i = 0; i < quantas; i++) {
			try (PDDocument impressao = PDDocument.load(chegadas[i])) {
				// Page 0 renders at 72 dpi, so one pixel row is one point and tinta compares
				// directly with the media box height.
				BufferedImage pagina = new PDFRenderer(impressao).renderImage(0);
				int tinta = -1;
				for (int y = 0; y < pagina.getHeight(); y++) {
					for (int x = 0; x < pagina.getWidth(); x++) {
						// The alpha byte is masked off and any non-white pixel counts as ink; rows
						// run top down, so tinta ends as the lowest inked row.
						if ((pagina.getRGB(x, y) & 0xffffff) != 0xffffff) {
							tinta = y;
						}
					}
				}
				assertTrue(tinta >= 0, "página em branco: " + chegadas[i]);
				PDRectangle caixa = impressao.getPage(0).getMediaBox();
				medidas[i] = new float[] { caixa.getWidth(), caixa.getHeight(), tinta };
			}
		}
		return medidas;
	}

	@Test
	void emitirNfeAoMesmoTempoImprimeCadaReciboComoVeio() throws Exception {
		long antes = System.currentTimeMillis();
		Thread curto = new Thread(() -> {
			try {
				chamar("/EmitirNfe", "UMA LINHA").getInputStream().close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		curto.start();
		chamar("/EmitirNfe", "L1###L2###L3###L4###L5###L6###L7###L8###L9###L10###L11###L12").getInputStream().close();
		curto.join();
		float[][] medidas = impressoes(antes, 2);
		// o recibo de 12 linhas tem a página mais alta e a tinta mais abaixo
		assertNotEquals(medidas[0][1], medidas[1][1]);
		// The files come in listing order, so instead of assuming which is which, this checks that
		// the taller page is also the one inked lower.
		assertEquals(medidas[0][1] > medidas[1][1], medidas[0][2] > medidas[1][2]);
	}

	@Test
	void emitirNfeImprimeMesmoSemConseguirAbrirOLog() throws Exception {
		String home = System.getProperty("user.home");
		Path outra = Files.createTempDirectory("home");
		// The log file's path is created as a directory, so the server cannot open it as a file.
		Files.createDirectories(outra.resolve(Paths.get("VHSYS", "database", "error-impressora.log")));
		// Only user.home moves; IMPRESSOES comes from HOME and stays put.
		System.setProperty("user.home", outra.toString());
		try {
			long antes = System.currentTimeMillis();
			assertEquals(200, chamar("/EmitirNfe", RECIBO).getResponseCode());
			esperarImpressao(antes);
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void tamanhoDoPapelSalvoValeNaProximaImpressao() throws Exception {
		Path database = Paths.get(System.getProperty("user.home"), "VHSYS", "database");
		Files.createDirectories(database);
		// The file holds key=value lines separated by CRLF; largura is in millimetres, as the
		// width check below shows.
		Files.write(database.resolve("confs-impressora.txt"), "largura=57.0\r\ncomprimento=22.0\r\nalerta=false\r\nquebra=20\r\nfonte=8.0".getBytes());
		// Set to true first, so reading false afterwards proves the file was applied.
		App.alertActive = true;
		App.loadCustomFromFile();
		assertEquals(false, App.alertActive);
		assertEquals(20, App.quebraDeLinha.intValue());
		assertEquals(8.0, App.fonteCustom);
		long antes = System.currentTimeMillis();
		chamar("/EmitirNfe", RECIBO).getInputStream().close();
		// 57 mm at 72 points per inch over 25.4 mm gives about 161.6 points, accepted within 1
		// point.
		assertEquals(57 * 72 / 25.4, esperarImpressao(antes), 1);
	}

	@Test
	void imprimirDanfeBaixaEImprimeOPdf() throws Exception {
		HttpServer erp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String endereco = "http://localhost:" + erp.getAddress().getPort();
		erp.createContext("/", troca -> {
			byte[] corpo;
			// Any path ending in .pdf gets a freshly built one-page PDF naming that path.
			if (troca.getRequestURI().getPath().endsWith(".pdf")) {
				try (PDDocument danfe = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
					PDPage pagina = new PDPage();
					danfe.addPage(pagina);
					try (PDPageContentStream texto = new PDPageContentStream(danfe, pagina)) {
						texto.beginText();
						texto.setFont(PDType1Font.HELVETICA, 12);
						texto.newLineAtOffset(50, 700);
						texto.showText("DANFE " + troca.getRequestURI().getPath());
						texto.endText();
					}
					danfe.save(saida);
					corpo = saida.toByteArray();
				}
			} else {
				// Any other request must end its query with &imprimirLocal=Sim, and the reply's
				// second line is the URL of the PDF to download.
				assertTrue(troca.getRequestURI().getQuery().endsWith("&imprimirLocal=Sim"));
				corpo = ("DANFE gerado\n" + endereco + "/danfe.pdf\n").getBytes();
			}
			troca.sendResponseHeaders(200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		erp.start();
		try {
			long antes = System.currentTimeMillis();
			assertEquals(200, chamar("/ImprimirDanfe", endereco + "/nfe?chave=3519").getResponseCode());
			assertNotNull(novo(IndexController.folderNotas.toFile(), antes));
			esperarImpressao(antes);
		} finally {
			erp.stop(0);
		}
	}

	@Test
	void imprimirDanfeRecusaProtocoloQueNaoEHttp() throws Exception {
		long antes = System.currentTimeMillis();
		chamar("/ImprimirDanfe", "ftp://localhost/nota.pdf").getResponseCode();
		assertNull(novo(IndexController.folderNotas.toFile(), antes));
		// The refusal goes to the error log under user.home, and nothing is downloaded.
		assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("user.home"), "VHSYS", "database", "error-impressora.log")), StandardCharsets.UTF_8).contains("Protocolo não suportado: ftp"));
	}
}
