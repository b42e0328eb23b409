/*
 * Implements the test-promise service by passing the address, port, host and timeout to an
 * IpTesterPromiseBuidler and returning the promise it builds. The overload without a host fills in
 * a fixed default host.
 */
package com.telmelix.base.service.impl;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Promise;
import com.telmelix.base.service.IpProxyService;

public class IpProxyServiceImpl extends IpProxyService {
	private static final String NAME = "IpProxyService";
	
	public IpProxyServiceImpl(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Promise createTestIpPromise(String ip, int port, String host, long tiemout) {
		IpTesterPromiseBuidler ipTester = new IpTesterPromiseBuidler(host, ip, port, tiemout);
		return ipTester.build();
	}
	
	@Override
	public Promise createTestIpPromise(String ip, int port,long tiemout) {
		// Uses a fixed host, so both overloads share one build path.
		return createTestIpPromise(ip , port , "https://www.baidu.com",tiemout);
	}

	@Override
	public String getDecription() {
		return null;
	}

	@Override
	public String getSchema() {
		return null;
	}

	@Override
	public String getHost() {
		return null;
	}

}
