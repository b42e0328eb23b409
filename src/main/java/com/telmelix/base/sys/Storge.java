/*
 * Storage unit named by an id, with pepare and shutdown lifecycle calls.
 */
package com.telmelix.base.sys;

public interface Storge{

    String getStorgeId();

    String getDescription();

    void pepare();

    void shutdown();

}
