/*
 * Holds both names, set once in the constructor and only read afterwards; nothing here checks
 * them.
 */
package com.telmelix.base.storge;

/**
 * A display (cn) name and the SQL (en) name it stands for.
 */
public class Name {
	private String cnName;
	private String enName;

	public Name(String cnName, String enName) {
		this.cnName = cnName;
		this.enName = enName;
	}

	public String getCnName() {
		return cnName;
	}

	public String getEnName() {
		return enName;
	}

}
