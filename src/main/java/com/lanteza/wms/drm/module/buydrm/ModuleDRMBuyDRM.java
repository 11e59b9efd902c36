/*
 * Queues stream ids and caches one key server response per id. requestKey adds to a pending list,
 * and the BuyDRMWorker thread started by onAppStart calls doWork. doWork drains that list and
 * stores each BuyDRMKeyResponse in the map that getKey reads. onAppStop needs onAppStart to have
 * run first, since only onAppStart creates the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleDRMBuyDRM
{
	private String keyServerURL = null;
	private String customerID = null;
	private String userID = null;
	private String licenseType = null;
	private int timeout = 0;

	private BuyDRMWorker worker = null;

	private List<String> pendingKeys = new ArrayList<String>();
	private Map<String, BuyDRMKeyResponse> keys = new HashMap<String, BuyDRMKeyResponse>();

	public ModuleDRMBuyDRM(String keyServerURL, String customerID, String userID, String licenseType, int timeout)
	{
		this.keyServerURL = keyServerURL;
		this.customerID = customerID;
		this.userID = userID;
		this.licenseType = licenseType;
		this.timeout = timeout;
	}

	public void onAppStart()
	{
		this.worker = new BuyDRMWorker(this);
		this.worker.start();
	}

	public void onAppStop()
	{
		this.worker.stopWorker();
	}

	public void requestKey(String cid)
	{
		synchronized(this.pendingKeys)
		{
			this.pendingKeys.add(cid);
		}
	}

	public BuyDRMKeyResponse getKey(String cid)
	{
		synchronized(this.keys)
		{
			return this.keys.get(cid);
		}
	}

	public void doWork()
	{
		// take the queued streams, then ask a key for each
		List<String> cids = null;
		synchronized(this.pendingKeys)
		{
			// Copying and clearing under one lock hands each queued id to exactly one pass; ids
			// added meanwhile wait for the next pass.
			cids = new ArrayList<String>(this.pendingKeys);
			this.pendingKeys.clear();
		}

		for (String cid : cids)
		{
			// Requests run outside both locks, so callers of requestKey and getKey are not held
			// for the timeout; a later response for the same id replaces the stored one.
			BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(this.keyServerURL, cid, BuyDRMUtils.BUYDRM_KEYREQUEST_DRMTYPE, this.customerID, this.userID, this.licenseType, this.timeout);
			synchronized(this.keys)
			{
				this.keys.put(cid, response);
			}
		}
	}
}
