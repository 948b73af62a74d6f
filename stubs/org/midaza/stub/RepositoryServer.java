/*
 * Stand-in for an update repository, the web server holding package and update files: a small
 * HTTP server on 127.0.0.1 serving the files of one folder (packages/packages.properties,
 * packages/<name>.jmpkg, updates/<file>) and 404 for anything else. A query string does not
 * change what it serves.
 */
package org.midaza.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

/**************************************************************************
 * RepositoryServer serves a folder over HTTP on a free port.
 **************************************************************************
 */

public class RepositoryServer {
	private final HttpServer server;

	/********************************************************************
	 * Constructor starts the server.
	 * 
	 * @param folder The folder to serve
	 * @throws IOException if the server cannot be started
	 ********************************************************************
	 */
	public RepositoryServer(Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = null;

			if (file.startsWith(root) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);

			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);

			if (body != null)
				exchange.getResponseBody().write(body);

			exchange.close();
		});
		server.start();
	}

	/********************************************************************
	 * getHost returns the address for the runtime's resourceHost.
	 * 
	 * @return The host and port
	 ********************************************************************
	 */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/********************************************************************
	 * stop stops the server.
	 ********************************************************************
	 */
	public void stop() {
		server.stop(0);
	}
}
