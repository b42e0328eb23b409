/*
 * Measures how long one page load takes through an HTTP proxy, wrapped as a single promise job.
 * The job builds a WebClient, points it at ip:port, loads host, and accepts with the elapsed
 * milliseconds as a Long or rejects with the thrown exception. The client is closed either way.
 */
package com.telmelix.base.service.impl;

import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;
import com.telmelix.base.core.Promise;
import com.telmelix.base.util.WebClientUtils;

/**
 * Builds a promise that loads host through the HTTP proxy ip:port and accepts with the elapsed
 * milliseconds.
 */
public class IpTesterPromiseBuidler {
	private String host;
	private String ip;
	private int port;
	private long timeout;

	public IpTesterPromiseBuidler(String host, String ip, int port, long timeout) {
		this.host = host;
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}

	public Promise build() {
		return Promise.build().then(new Promise.Job() {
			@Override
			public void doJob(Promise self, Promise.Emitter emitter, Object data) {
				// Timing starts before the client is created, so creation time counts in the
				// result.
				long start = System.currentTimeMillis();
				WebClient wc = WebClientUtils.create(false);
				try {
					wc.getOptions().setProxyConfig(new ProxyConfig(ip, port, "http"));
					// The same timeout also bounds the whole job. The client takes an int, so
					// values above Integer.MAX_VALUE are clamped to it.
					wc.getOptions().setTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
					wc.getPage(host);
					emitter.accept(System.currentTimeMillis() - start);
				} catch (Exception ex) {
					emitter.reject(ex);
				} finally {
					wc.close();
				}
			}
		}, timeout);
	}
}
