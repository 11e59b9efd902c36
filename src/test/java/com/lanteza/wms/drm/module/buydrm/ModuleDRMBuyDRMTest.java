/*
 * Checks the worker loop of ModuleDRMBuyDRM: queued streams get a stored response even when the
 * key server is unreachable, and an exception from doWork does not end the loop. Both tests poll
 * against a deadline rather than sleeping a fixed time.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ModuleDRMBuyDRMTest
{
	@Test
	public void requestedStreamsGetResponsesThroughWorker() throws Exception
	{
		// A closed port makes each key request fail quickly; the test checks only that a response
		// object gets stored, not its fields.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();

		ModuleDRMBuyDRM module = new ModuleDRMBuyDRM("http://127.0.0.1:" + port + "/", null, null, null, 2000);
		module.onAppStart();
		module.requestKey("stream1");
		module.requestKey("stream2");

		long deadline = System.currentTimeMillis() + 10000;
		while ((module.getKey("stream1") == null || module.getKey("stream2") == null) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		module.onAppStop();

		assertNotNull(module.getKey("stream1"));
		assertNotNull(module.getKey("stream2"));
	}

	@Test
	public void workerGoesOnAfterException() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		ModuleDRMBuyDRM module = new ModuleDRMBuyDRM(null, null, null, null, 0)
		{
			public void doWork()
			{
				// Only the first call throws, so a second call proves the worker caught the
				// exception and went on looping.
				if (calls.incrementAndGet() == 1)
					throw new RuntimeException("first call fails");
			}
		};
		BuyDRMWorker worker = new BuyDRMWorker(module);
		worker.setInterval(10);
		worker.start();

		long deadline = System.currentTimeMillis() + 5000;
		while (calls.get() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		worker.stopWorker();
		worker.join(5000);

		assertTrue(calls.get() >= 2);
		assertTrue(!worker.isAlive());
	}
}
