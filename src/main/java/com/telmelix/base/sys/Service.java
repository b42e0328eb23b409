/*
 * Abstract base for services that a ServiceSource creates. Each instance keeps the Context passed
 * to its constructor and its own map of string parameters, and subclasses supply the name,
 * description, schema and host.
 */
package com.telmelix.base.sys;

import com.telmelix.base.core.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Service的一个介绍
 *
 * 所谓Service，就是 提供一个逻辑跟数据访问
 * ServiceSource 提供service 实例
 */

public abstract class Service {


    public abstract String getName();

    public abstract String getDecription();

    public abstract String getSchema();
    public abstract String getHost();

    private Context context;
    public Service(Context context){
        this.context = context;
    }

    public Context getContext() {
        return context;
    }



    /**
     * Returns null unless a subclass overrides it.
     */
    protected Object op(String methodName ,Map<String,String>argsMap ,Serializable data) {
        return null;
    }

    private HashMap<String,String> mParamMap=new HashMap<>();
    public String getParam(String name){
        return mParamMap.get(name);
    }
    public void putParam(String name,String value){
        mParamMap.put(name,value);
    }


}
