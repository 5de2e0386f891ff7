package org.zalnedor.initializer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.zalnedor.config.AppConfig;

/**
 * Sobe o Jetty embutido com o Spring MVC de AppConfig na porta fixa do serviço de impressão.
 */
public class EmbeddedJetty {
	public static final int PORTA = 8080;

	public static Server doItVadia(String[] args) throws Exception {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(AppConfig.class);
		ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(context));
		dispatcher.setInitOrder(1);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(dispatcher, "/");
		Server server = new Server(PORTA);
		server.setHandler(handler);
		try {
			server.start();
		} catch (Exception e) {
			// porta já ocupada por outra instância: o estado fica "FAILED" e App.addAppToTray encerra esta
			App.logInfo("Servidor não iniciou na porta " + PORTA + ": " + e);
		}
		return server;
	}
}
