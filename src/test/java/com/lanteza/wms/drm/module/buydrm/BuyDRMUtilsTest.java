/*
 * Tests BuyDRMUtils.httpRequest against a local HttpServer, and fastGetXMLValue on a fixed string.
 * Each test gets a fresh server from startServer, and stopServer shuts it down afterwards. The
 * server's three contexts return a small body with an Answer header, a 404 with a body, and a
 * 1048576-byte body. The /ok handler stores the X-Test request header in a field, so a test can
 * check what the client sent.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BuyDRMUtilsTest
{
	private HttpServer server = null;
	private String baseURL = null;
	private String receivedHeader = null;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which baseURL reads back once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", exchange -> {
			receivedHeader = exchange.getRequestHeaders().getFirst("X-Test");
			exchange.getResponseHeaders().add("Answer", "yes");
			reply(exchange, 200, "hello".getBytes("UTF-8"));
		});
		server.createContext("/missing", exchange -> reply(exchange, 404, "not here".getBytes("UTF-8")));
		server.createContext("/big", exchange -> reply(exchange, 200, new byte[1024 * 1024]));
		server.start();
		baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, byte[] body)
	{
		try
		{
			exchange.sendResponseHeaders(code, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		catch (Exception e)
		{
			// the client may stop reading early
		}
		// Runs even after a failed write, so the exchange is released; the /big reply hits this
		// when the client stops at its limit.
		exchange.close();
	}

	@Test
	public void getReturnsCodeBodyAndHeadersAndSendsHeaders() throws Exception
	{
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(baseURL + "/ok", "GET", 5000, null, Collections.singletonMap("X-Test", "sent"), 1024);
		assertEquals(200, response.code);
		assertArrayEquals("hello".getBytes("UTF-8"), response.body);
		assertEquals("yes", response.headers.get("Answer").get(0));
		assertEquals("sent", receivedHeader);
	}

	@Test
	public void errorStatusBodyIsReadFromErrorStream() throws Exception
	{
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(baseURL + "/missing", "GET", 5000, null, null, 1024);
		assertEquals(404, response.code);
		assertArrayEquals("not here".getBytes("UTF-8"), response.body);
	}

	@Test
	public void bodyStopsPastMaxBodySize()
	{
		// With a limit of 1000, the assertion accepts any length from 1000 up to just under
		// 1048576, so it does not fix how far past the limit the reader goes.
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(baseURL + "/big", "GET", 5000, null, null, 1000);
		assertEquals(200, response.code);
		assertTrue(response.body.length >= 1000 && response.body.length < 1024 * 1024);
	}

	@Test
	public void closedPortGivesCodeZero() throws Exception
	{
		// Binding port 0 and then closing the socket leaves a port nothing listens on, so the
		// connect fails and httpRequest reports code 0 with a null body.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest("http://127.0.0.1:" + port + "/", "GET", 2000, null, null, 1024);
		assertEquals(0, response.code);
		assertNull(response.body);
	}

	@Test
	public void fastGetXMLValueStaysInsideSubtree()
	{
		// The value " value " is trimmed to "value". The <d> element closes after </c>, so it
		// falls outside the <c>…</c> subtree and gives null. <x> is absent altogether.
		StringBuilder xml = new StringBuilder("<r><a><b> value </b></a><c><d>late</c></d></r>");
		assertEquals("value", BuyDRMUtils.fastGetXMLValue(xml, "<a>", "</a>", "<b>", "</b>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<c>", "</c>", "<d>", "</d>"));
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<x>", "</x>", "<b>", "</b>"));
	}
}
