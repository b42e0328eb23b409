/*
 * Creates Storge instances for one storage id; Sys.getLocalStorge picks a source by comparing its
 * id exactly.
 */
package com.telmelix.base.sys;

import com.telmelix.base.storge.StorgeShot;

/**
 *StorgeSource 是一个 tool，仅仅用来获取到storge实例跟对应的描述
 */

public interface StorgeSource {

    Storge create();

    String getStorgeId();
    String getDescription();

    StorgeShot getStorgeShot();

}
