/*
 * Lookups that Sys offers: services by schema and host or by class, and storage by id, each
 * declared to throw SysException.
 */
package com.telmelix.base.sys;

public interface SysInterface {

    Service getService(String schema,String host) throws SysException;
    <T extends Service> T  getService(Class<T> _class) throws SysException;
    <T extends  Storge>  T getLocalStorge(String id) throws SysException;

}
