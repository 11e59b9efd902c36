// stand-in for the media server's logger: info as INFO, error as SEVERE with the throwable
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void info(String message)
	{
		this.logger.info(message);
	}

	public void error(String message, Throwable throwable)
	{
		this.logger.log(Level.SEVERE, message, throwable);
	}
}
