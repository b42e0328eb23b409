/*
 * Factory for one Service type, with the schema and host that Sys matches against.
 */
package com.telmelix.base.sys;

public interface ServiceSource {

    Service create();
    Class<? extends  Service> getServiceClass();


    String getSchema();
    String getHost();

    String getDescription();

}
