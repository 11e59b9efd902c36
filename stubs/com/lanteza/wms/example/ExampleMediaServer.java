// stand-in that plays the media server's part: loads the module, asks keys for streams, prints the answers
package com.lanteza.wms.example;

import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;

public class ExampleMediaServer
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("usage: java -cp target/classes com.lanteza.wms.example.ExampleMediaServer <key server url> <stream> [<stream> ...]");
			return;
		}

		String keyServerURL = args[0];
		int timeout = 5000;
		ModuleDRMBuyDRM module = new ModuleDRMBuyDRM(keyServerURL, null, null, null, timeout);
		module.onAppStart();
		for (int i = 1; i < args.length; i++)
			module.requestKey(args[i]);

		// wait, bounded, until each stream has its response
		long deadline = System.currentTimeMillis() + (args.length * (long)timeout) + 5000;
		for (int i = 1; i < args.length; i++)
		{
			BuyDRMKeyResponse response = module.getKey(args[i]);
			while (response == null && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(100);
				response = module.getKey(args[i]);
			}
			if (response == null)
				System.out.println(args[i] + ": no response");
			else
				System.out.println(args[i] + ": code=" + response.code + " keyId=" + response.keyId + " contentKey=" + response.contentKey + " licenseURL=" + response.licenseURL + " errorStr=" + response.errorStr);
		}

		System.out.println("ping " + keyServerURL + ": code=" + BuyDRMUtils.pingServer(keyServerURL, timeout));
		module.onAppStop();
	}
}
