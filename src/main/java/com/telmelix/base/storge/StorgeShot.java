/*
 * Supplies a storage's summary text, such as the one built by SqliteStorgeSource.
 */
package com.telmelix.base.storge;

public interface StorgeShot {
	String getShot();
}
