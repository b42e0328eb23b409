/*
 * Abstract service that builds a test promise for an address and port, with or without an explicit
 * host, bounded by a timeout.
 */
package com.telmelix.base.service;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Promise;
import com.telmelix.base.sys.Service;

public abstract class IpProxyService extends Service {

	public IpProxyService(Context context) {
		super(context);
	}
	
	public abstract Promise createTestIpPromise(String address , int port , String host, long tiemout);
	
	public abstract Promise createTestIpPromise(String address , int port , long tiemout);

}
