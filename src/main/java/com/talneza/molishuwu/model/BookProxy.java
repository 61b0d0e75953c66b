/*
 * Wraps a single proxy string with a getter and a setter.
 */
package com.talneza.molishuwu.model;

public class BookProxy {

	private String proxy;

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}
}
