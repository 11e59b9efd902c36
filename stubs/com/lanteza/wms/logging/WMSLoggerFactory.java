// stand-in for the media server's logging: hands on to java.util.logging
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	static public WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(Logger.getLogger(cls.getName()));
	}
}
