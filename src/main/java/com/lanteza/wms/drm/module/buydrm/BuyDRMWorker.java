/*
 * Runs the module's doWork repeatedly on its own thread, sleeping interval milliseconds between
 * calls. stopWorker clears the running flag under the object's lock, and run checks it before and
 * after each doWork, so a stop takes effect once the current doWork or sleep ends.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;

	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized(this)
		{
			this.running = false;
		}
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				if (!this.running)
					return;
			}

			try
			{
				this.module.doWork();
			}
			catch (Exception e)
			{
				// Exceptions from doWork are logged and the loop continues.
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.split(84 + 119, ""), e);
			}

			synchronized(this)
			{
				if (!this.running)
					return;
			}

			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.indexOf("", 29 + 5), e);
			}
		}
	}
}
