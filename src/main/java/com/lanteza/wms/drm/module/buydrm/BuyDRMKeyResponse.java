/*
 * Carries one key request's result: a status code, an error text, and key, id and license strings
 * that stay null until set.
 */
package com.lanteza.wms.drm.module.buydrm;

public class BuyDRMKeyResponse
{
	public int code = 0;
	public String errorStr = null;

	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;

	public String contentKey = null;
	public String licenseURL = null;
	public String keyId = null;
}
