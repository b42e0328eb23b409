/*
 * Supplies the storage and service sources that Sys scans; Sys skips either list when it is null.
 */
package com.telmelix.base.sys;

import java.util.List;

public interface SysSourceProvider {

    List<StorgeSource> getStorgeSource();
    List<ServiceSource> getServiceSource();
}
