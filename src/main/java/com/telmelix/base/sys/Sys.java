/*
 * Process-wide singleton that owns a HandlerThread, the Context and main promise executor built on
 * that thread's looper, a data directory and a set of registered SysSourceProviders. init must run
 * before get returns non-null, and later init calls are ignored. Each lookup walks every
 * provider's source lists and creates a new instance from the first matching source, throwing
 * SysException when none match. Runnables given to post and postDelay go to a Handler on the same
 * looper.
 */
package com.telmelix.base.sys;

import com.telmelix.base.Debug;
import com.telmelix.base.core.Context;
import com.telmelix.base.core.Handler;
import com.telmelix.base.core.HandlerThread;
import com.telmelix.base.core.Looper;
import com.telmelix.base.core.PromiseMainExecutor;
import com.telmelix.base.core.impl.ContextImpl;
import com.telmelix.base.core.impl.PromiseMainExecutorImpl;
import com.telmelix.base.service.IpProxyService;
import com.telmelix.base.service.impl.IpProxyServiceImpl;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class Sys implements SysInterface{
    public static final String TAG="Sys";
    /**
     * Null until init runs; get() returns this field as is.
     */
    private static Sys g;
    private static final boolean isDebug=true;
    public static boolean isDebug(){
        return isDebug;
    }
    public static Sys get(){
        return g;
    }

    /**
     * The relative "data" path resolves against the working directory of the process.
     */
    public static void init(){
        File sysDir = new File("data");
        sysDir.mkdirs();
        init(sysDir);
    }

    public static void init(File sysDir){
        // A second init returns here, so the first directory and thread stay in place and no new
        // HandlerThread is started.
        if(g != null){
            return;
        }

        // The thread is started before its looper is read and handed to the Sys constructor.
        HandlerThread thread=new HandlerThread();
        thread.start();


        if (isDebug) {
            Debug.log.i(TAG,"data dir: "+  sysDir.getAbsolutePath());
        }

        g = new Sys(thread.getLooper(), sysDir);

    }

    private File appDir = null;
    private Handler mHandler = null;
    /**
     * The context and the handler are built on the same looper, and the main executor is built
     * from that context.
     */
    private Sys(Looper looper, File sysDir){
        context = new ContextImpl(looper);
        appDir = sysDir;
        mainExecutor = new PromiseMainExecutorImpl(context);
        mHandler = new Handler(looper);
    }

    private ContextImpl context;
    public Context getContext(){
        return context;
    }

    private PromiseMainExecutor mainExecutor;
    public PromiseMainExecutor getMainExecutor() {
        return mainExecutor;
    }

    /**
     * Created lazily with double-checked locking; volatile lets threads that skip the lock see the
     * fully built instance.
     */
    volatile IpProxyService ipProxyService = null;

    public IpProxyService getIpProxyService(){
        if(ipProxyService == null){
            synchronized (this){
                if(ipProxyService == null){
                    ipProxyService = new IpProxyServiceImpl(getContext());
                }
            }
        }
        return ipProxyService;
    }

    public File getServiceDir(){
        return getOrCreateDir("services");
    }

    public File getDir(){
        return appDir;
    }

    /**
     * The mkdirs result is ignored, so the returned File may not exist if creation fails. For
     * example, getServiceDir returns appDir/services.
     */
    public File getOrCreateDir(String subDirName){
        File subDir = new File(appDir,subDirName);
        if(!subDir.isDirectory() || !subDir.exists()){
            subDir.mkdirs();
        }
        return subDir;
    }


    public void postDelay(Runnable runnable, long ms){
        mHandler.postDelayed(runnable, ms);
    }

    public void post(Runnable runnable){
        mHandler.post(runnable);
    }


    /**
     * A HashSet, so adding the same provider twice keeps one entry, and providers are visited in
     * no fixed order.
     */
    private HashSet<SysSourceProvider> providerList=new HashSet<>();
    public void addSourceProvider(SysSourceProvider sourceProvider){
        providerList.add(sourceProvider);
    }

    @Override
    public Service getService(String schema,String host) throws SysException {
        // Matching ignores case and works by prefix. A request for "Svc" and "store/items" forms
        // "svc:store/items", which matches a source whose schema and host give "svc:store". The
        // first match in iteration order wins, and each call creates a new instance.
        String targeUrl = schema + ":"+ host;
        targeUrl = targeUrl.toLowerCase();

        for(SysSourceProvider sysSourceProvider : providerList){
            List<ServiceSource> lists = sysSourceProvider.getServiceSource();

            if (lists!=null) {
                for(ServiceSource source : lists){
                    String url = source.getSchema()+ ":"+ source.getHost();
                    url = url.toLowerCase();

                    if (targeUrl .startsWith(url) ) {
                        return source.create();
                    }

                }
            }

        }
        throw new SysException("not exist service  schema: " + schema+", host = "+ host);
    }

    @Override
    public <T extends Service> T getService(Class<T> _class) throws SysException {

        for(SysSourceProvider sysSourceProvider : providerList){
            List<ServiceSource> lists = sysSourceProvider.getServiceSource();

            if (lists!=null) {
                for(ServiceSource source : lists){

                    // Matching uses exact class equality, so a source whose class is a subclass of
                    // the requested one does not match.
                    Class sClass=source.getServiceClass();
                    if (_class.equals(sClass) ) {
                        return  (T)source.create();
                    }

                }
            }

        }
        throw new SysException("not exist service class : " + _class);
    }

    @Override
    public <T extends Storge> T getLocalStorge(String id) throws SysException {

        for(SysSourceProvider sysSourceProvider : providerList){
            List<StorgeSource> lists = sysSourceProvider.getStorgeSource();

            if (lists!=null) {
                for(StorgeSource source : lists){

                    // Ids are compared case-sensitively, and a null id throws NullPointerException
                    // once any source is reached. The cast to T is unchecked, so a wrong type only
                    // fails at the caller's assignment.
                    if (id.equals(source.getStorgeId()) ) {
                        return (T)source.create();
                    }

                }
            }

        }

        throw new SysException("not exist Storge  id  =   "+id);
    }
}
