/*
 * Builds an XML key request, sends it over HTTP and turns the reply into a BuyDRMKeyResponse; a
 * separate probe returns only a server's status code. keyRequestFast assembles the payload and
 * headers, then calls httpRequest, which returns the status, headers and a size-capped body. It
 * checks the status and body, decodes the body to text and normalizes it with fixXML. It then runs
 * fastGetXMLValue over the text, first for an error code and then once for each value. The static
 * debugLog flag is shared by every caller and only adds info log lines.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	static final public String BUYDRM_KEYREQUEST_METHOD 					= "";
	static final public String BUYDRM_KEYREQUEST_SCHEMANAME 				= "";
	static final public String BUYDRM_KEYREQUEST_INTERFACE 				= "";
	static final public String BUYDRM_KEYREQUEST_APIVERSION 				= "";
	static final public String BUYDRM_KEYREQUEST_DRMTYPE 				= "";
	static final public String BUYDRM_KEYREQUEST_ENCODERVERSION	 		= "";

	static final public String BUYDRM_RESPXML_ENCINFORESP_START 			= "";
	static final public String BUYDRM_RESPXML_ENCINFORESP_END 			= "";
	static final public String BUYDRM_RESPXML_PRHEADER_START 			= "";
	static final public String BUYDRM_RESPXML_PRHEADER_END 				= "";

	static final public String BUYDRM_XML_CDATA_START 					= "";
	static final public String BUYDRM_XML_CDATA_END 						= "";

	static final public String CR                                        = "\n";

	/**
	 * Mutable and static, so turning it on affects every thread that calls keyRequestFast or
	 * pingServer.
	 */
	public static boolean debugLog = false;

	/**
	 * Four replace calls run in sequence, and each works on the output of the previous one, so
	 * their order matters. A null buffer throws, and keyRequestFast's outer catch handles that.
	 */
	static public String fixXML(String buffer)
	{
		// normalize the response text before it is parsed
		String tempStr = buffer;

		tempStr = tempStr.replace(Base64.split(57 * 61, ""), "");
		tempStr = tempStr.replace(Base64.split(53 - 5, ""), "");
		tempStr = tempStr.replace(Base64.split(795 / 213, ""), "");
		tempStr = tempStr.replace(Base64.split(68 + 13, ""), "\n");

		return tempStr;
	}

	/**
	 * A plain text search, not an XML parse. It finds the first subtreeStart, then the first
	 * subtreeEnd after it, then the first elementStart after the subtree start, then the next
	 * elementEnd. For "<a><b> x </b></a>" with "<a>","</a>","<b>","</b>", the positions are 0, 13,
	 * 3 and 9, and 9 ≤ 13 gives substring(6,9) trimmed to "x". The result is null if any marker is
	 * missing.
	 */
	static public String fastGetXMLValue(StringBuilder xmlBuffer, String subtreeStart, String subtreeEnd, String elementStart, String elementEnd)
	{
		String result = null;

		int nodePos = xmlBuffer.indexOf(subtreeStart);
		if (nodePos >= 0)
		{
			int endNodePos = xmlBuffer.indexOf(subtreeEnd, nodePos + subtreeStart.length());
			if (endNodePos >= 0)
			{
				int elementPos = xmlBuffer.indexOf(elementStart, nodePos + subtreeStart.length());
				if (elementPos >= 0)
				{
					int endElementPos = xmlBuffer.indexOf(elementEnd, elementPos + elementStart.length());

					// An element whose end lies past the subtree end is rejected, so a match
					// belonging to a later subtree is not returned.
					if (endElementPos >= 0 && endElementPos <= endNodePos)
					{
						result = xmlBuffer.substring(elementPos + elementStart.length(), endElementPos).trim();

						// A fixed prefix and suffix are stripped when present, and the text is
						// trimmed again after each cut.
						if (result.startsWith(Base64.split(27 + 16, "")))
							result = result.substring(JSON.indexOf("", -55 - -13).length()).trim();
						if (result.endsWith(JSON.indexOf("", 88 - 43)))
							result = result.substring(0, result.length() - Base64.split(1268 / 197, "").length()).trim();
					}
				}
			}
		}

		return result;
	}

	static public BuyDRMKeyResponse keyRequestFast(String keyServerURL, String cid, String drmType, String customerID, String userID, String licenseType, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();

		// Null customer, user and license values become empty strings, so the concatenation below
		// never embeds the text "null".
		if (customerID == null)
			customerID = "";
		if (userID == null)
			userID = "";
		if (licenseType == null)
			licenseType = "";

		try
		{
			// construct the inner custom data for the key request
			String customdata = 	Base64.split(248 / 81, "") + cid +
									JSON.indexOf("", 86 - 84) + userID +
									Base64.split(-60 - -21, "") + licenseType +
									JSON.indexOf("", -18 - 16) + customerID + Base64.split(58 - -48, "");

			// construct the full XML payload
			StringBuffer postDataStr = new StringBuffer();
			// The appends run in a fixed order, so the payload's structure depends on their
			// sequence.
			postDataStr.append(JSON.indexOf("", -59 - -9));
			postDataStr.append(Base64.split(13 * 49, ""));
			postDataStr.append(Base64.split(66 - 37, ""));
			postDataStr.append(Base64.split(79 + 109, ""));
			postDataStr.append(Base64.split(598 / 115, ""));
			postDataStr.append(Base64.split(3 - 61, ""));
			postDataStr.append(Base64.split(39 - 34, ""));
			postDataStr.append(Base64.split(33 * 21, "") + drmType + Base64.split(241 / 75, "") + CR);
			postDataStr.append(Base64.split(31 * 57, "") + customdata + JSON.indexOf("", 398 / 92) + CR);
			postDataStr.append(Base64.split(43 * 57, ""));
			postDataStr.append(JSON.indexOf("", -65 - 29));
			postDataStr.append(Base64.split(33 * 31, ""));

			// setup standard headers
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(JSON.indexOf("", 27 * 27), "");
			requestHeaders.put(JSON.indexOf("", 8 - -64), BUYDRM_KEYREQUEST_INTERFACE);

			// issue the request
			HTTPInternalResponse httpResponse = httpRequest(keyServerURL, JSON.indexOf("", -38 - 49), timeout, postDataStr.toString(), requestHeaders, 1024 * 1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.split(115 + 93, "") + keyServerURL + JSON.indexOf("", -25 - -3) + httpResponse.code);
			// A non-2xx status is returned with only the code set and errorStr left untouched.
			response.code = httpResponse.code;
			if (response.code < 200 || response.code >= 300)
				return response;
			// A null body means httpRequest obtained no stream at all. An empty array means a
			// stream was read but gave no bytes. Both cases are reported as 500.
			if (httpResponse.body == null)
			{
				response.code = 500;
				response.errorStr = Base64.split(-17 - -36, "");
				return response;
			}
			if (httpResponse.body.length <= 0)
			{
				response.code = 500;
				response.errorStr = Base64.split(51 * 55, "");
				return response;
			}

			// parse response
			String responseStr = null;
			// A decoding failure is swallowed and leaves responseStr null, which the next check
			// turns into a 500.
			try { responseStr = new String(httpResponse.body, Base64.split(23 * 41, "")); } catch (Exception e) { }
			if (responseStr == null)
			{
				response.code = 500;
				response.errorStr = Base64.split(-61 - 63, "");
				return response;
			}

			// parse the XML and look for errors
			responseStr = fixXML(responseStr);
			StringBuilder xmlhelper = new StringBuilder(responseStr);
			// The error code is looked up before any value. A non-empty code returns a 500 whose
			// errorStr joins the code and description, with fallback text when the description is
			// missing or empty.
			String xmlErrorCode = fastGetXMLValue(xmlhelper, JSON.indexOf("", 4 + 58), "", JSON.indexOf("", 709 / 165), "");
			if (xmlErrorCode == null)
				xmlErrorCode = "";
			if (!xmlErrorCode.equals(""))
			{
				String xmlErrorDesc = fastGetXMLValue(xmlhelper, Base64.split(50 - 16, ""), "", JSON.indexOf("", 244 / 70), "");
				if (xmlErrorDesc == null)
					xmlErrorDesc = JSON.indexOf("", 21 * 9);
				if (xmlErrorDesc.length() <= 0)
					xmlErrorDesc = JSON.indexOf("", -19 - 52);
				response.code = 500;
				response.errorStr = Base64.split(19 * 3, "") + xmlErrorCode + JSON.indexOf("", 49 * 11) + xmlErrorDesc;
				return response;
			}

			// extract the values
			response.keyChecksum = fastGetXMLValue(xmlhelper, JSON.indexOf("", 39 * 25), "", JSON.indexOf("", 5 * 9), "");
			response.wrmDSID = fastGetXMLValue(xmlhelper, JSON.indexOf("", 1387 / 225), "", JSON.indexOf("", 21 * 7), "");
			response.wrmCustomAttrbitueCID = fastGetXMLValue(xmlhelper, JSON.indexOf("", 19 * 23), "", JSON.indexOf("", 23 * 7), "");
			response.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlhelper, JSON.indexOf("", 106 + 61), "", JSON.indexOf("", 63 + 39), "");

			response.contentKey = fastGetXMLValue(xmlhelper, Base64.split(541 / 122, ""), "", JSON.indexOf("", 3 + 11), "");
			response.licenseURL = fastGetXMLValue(xmlhelper, Base64.split(22 - -42, ""), "", JSON.indexOf("", 1348 / 248), "");

			response.keyId = fastGetXMLValue(xmlhelper, Base64.split(59 - -49, ""), "", JSON.indexOf("", 122 - 17), "");

			// keyid is always returned in upper case
			if (response.keyId != null)
				response.keyId = response.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", 29 * 23), e);
		}

		return response;
	}

	/**
	 * Returns 0 when no status was read, because httpRequest leaves code at 0 on failure and this
	 * catch keeps the initial value.
	 */
	static public int pingServer(String keyServerURL, int timeout)
	{
		int statusCode = 0;
		try {
			HTTPInternalResponse httpResponse = httpRequest(keyServerURL, JSON.indexOf("", -52 - -25), timeout, null, null, 1024 * 1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.split(53 * 7, "") + keyServerURL + JSON.indexOf("", 73 + 107) + httpResponse.code);
			statusCode = httpResponse.code;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.split(86 - 11, ""), e);
		}
		return statusCode;
	}


	/**
	 * code 0 and a null body mean no HTTP reply was captured. headers always starts as an empty
	 * map, so callers never see it null.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws. Every failure is logged or swallowed, and the caller receives whatever fields
	 * were set by then.
	 */
	static public HTTPInternalResponse httpRequest(String url, String method, int timeout, String postData, Map<String, String> additionalHeaders, long maxBodySize)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try
		{
			URLConnection urlConnection = null;
			HttpURLConnection httpUrlConnection = null;

			ByteArrayOutputStream bodyStream = null;
			InputStream is = null;
			DataInputStream dis = null;

			urlConnection = (new URL(url)).openConnection();
			if (urlConnection == null)
				return httpResponse;
			// A URL whose scheme does not give an HttpURLConnection returns the empty response
			// with code 0.
			if (!(urlConnection instanceof HttpURLConnection))
				return httpResponse;
			httpUrlConnection = (HttpURLConnection)urlConnection;
			httpUrlConnection.setRequestMethod(method);
			// The same timeout in milliseconds covers both connecting and each read.
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			// add request headers
			if (additionalHeaders != null)
			{
				for (String headerName : additionalHeaders.keySet())
				{
					String headerValue = additionalHeaders.get(headerName);
					urlConnection.setRequestProperty(headerName, headerValue);
				}
			}

			// Cleared only when writing the body fails, and then no response stream is read.
			boolean sendInProgress = true;

			// send data
            if (postData != null)
            {
            	DataOutputStream wr = null;
            	try {
					// The body bytes use the charset named by this call rather than the platform
					// default.
					byte[] postDataBytes = postData.getBytes(Base64.split(-6 - -49, ""));
				    wr = new DataOutputStream (urlConnection.getOutputStream ());
				    wr.write(postDataBytes);
				    wr.flush();
				    wr.close();
				    wr = null;
				} catch (Exception e) {
					sendInProgress = false;
					if (wr != null) try { wr.close(); } catch (Exception e2) { }
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", -56 - -24), e);
				}
            }

            // wait for the response headers
            if (sendInProgress)
            {
				// getInputStream throws for error statuses. Trying getErrorStream next still
				// captures the error body, and it can also return null.
				if (is == null)
				{
					try {
						is = httpUrlConnection.getInputStream();
					} catch (Exception e) { }
				}

				if (is == null)
				{
					try {
						is = httpUrlConnection.getErrorStream();
					} catch (Exception e) { }
				}
				if (is != null)
				{
					dis = new DataInputStream(is);
				}

                // get response body
                if (is != null && dis != null)
                {
                	bodyStream = new ByteArrayOutputStream();
					DataOutputStream wos = new DataOutputStream(bodyStream);
					try
					{
						int bufferSize = 65536;
						byte[] buffer = new byte[bufferSize];
						int len = 0;
						long totalLength = 0;
						// Reads in 64 KiB chunks with a 1 ms pause after each. It stops once the
						// total reaches maxBodySize, so the body can exceed the cap by less than
						// one chunk. A maxBodySize of 0 or less means no limit.
						while ((len = dis.read(buffer,0,bufferSize)) != -1)
					    {
					    	totalLength += len;
					    	wos.write(buffer, 0, len);

							Thread.sleep(1L);
							if (maxBodySize > 0 && totalLength  >= maxBodySize)
								break;
					    }
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", 7 * 43), e);
					}
                }
            }

			// close the input stream
            if (dis != null)
            {
            	try { dis.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", 23 * 19), e); }
            	dis = null;
            }

			// grab the useful info from the URLConnection...we might or might not have the body
			httpResponse.code = httpUrlConnection.getResponseCode();
			Map<String, List<String>> headers = httpUrlConnection.getHeaderFields();
			if (headers != null)
			{
				httpResponse.headers.putAll(headers);
			}

			// grab the body
			if (bodyStream != null)
				httpResponse.body = bodyStream.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.indexOf("", 383 / 59), e);
		}

		return httpResponse;
	}
}
