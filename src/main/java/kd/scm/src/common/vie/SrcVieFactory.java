/*
 * Looks up the bidding plug-ins through ExtPluginFactory. Each lookup is keyed by a simple class
 * name and names a default implementation class, or null for none. List getters use
 * getExtPluginInstancesSingle, most single-object getters use getExtPluginInstanceSingle, and the
 * init-context getter uses getExtPluginInstance. Both createVieContext overloads build a fresh
 * PdsVieContext through the ISrcVieInitContext plug-in resolved by getSrcVieInitContext.
 */
package kd.scm.src.common.vie;

import java.util.List;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcVieFactory {// 获取竞价相关子插件

    /**
     * Only the view is taken from the given context, and a new context is returned rather than the
     * argument. For the exception dialog ("src_vie_exception"), the context is built against the
     * dialog's parent view, so it describes the bidding form that opened the dialog.
     */
    public static PdsVieContext createVieContext(PdsVieContext vieContext) {
        IFormView srcView = null;
        if ("src_vie_exception".equals(vieContext.getView().getEntityId())) {
            srcView = vieContext.getView().getParentView();
        } else {
            srcView = vieContext.getView();
        }
        // The init-context plug-in is resolved again on each call; no instance is cached in this
        // class.
        ISrcVieInitContext srcVieInitContext = SrcVieFactory.getSrcVieInitContext();
        return srcVieInitContext.createVieContext(srcView);
    }

    /**
     * Unlike the overload above, this one does no exception-form check, so the view passed in is
     * the one the context is built from.
     */
    public static PdsVieContext createVieContext(IFormView view) {
        ISrcVieInitContext srcVieInitContext = SrcVieFactory.getSrcVieInitContext();
        return srcVieInitContext.createVieContext(view);
    }

    public static List<ISrcFinishVerify> getSrcFinishVerify() {
        // Returns every registered finish verifier, with SrcFinishVerify named as the default
        // implementation.
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcFinishVerify.class.getSimpleName(), SrcFinishVerify.class.getName());
    }

    /**
     * redis排名：从数据库中查出数据放入redis
     */
    public static ISrcQuoteRankFromDB getSrcQuoteRankFromDB() {
        return (ISrcQuoteRankFromDB)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(ISrcQuoteRankFromDB.class.getSimpleName(),SrcQuoteRankFromDB.class.getName());    
    }

    /**
     * 投标人列表刷新：从数据库中查出数据放入redis
     */
    public static ISrcQuoteRefreshFromDB getSrcQuoteRefreshFromDB() {
        return (ISrcQuoteRefreshFromDB) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(ISrcQuoteRefreshFromDB.class.getSimpleName(), SrcQuoteRefreshFromDB.class.getName());
    }

    /**
     * 修改redis数据从数据库中查出数据放入redis
     */
    public static  ISrcRedisUpdateFromDB getSrcRedisUpdateFromDB() {
        return (ISrcRedisUpdateFromDB) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(ISrcRedisUpdateFromDB.class.getSimpleName(), SrcRedisUpdateFromDB.class.getName());
    }

    public static List<ISrcVieAddtime> getSrcVieAddtimes() {
        // Here the default is given as a class-name string rather than a class reference; the same
        // pattern repeats for the finish, pause, restart and terminate lookups.
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieAddtime.class.getSimpleName(), "kd.scm.src.common.vie.SrcVieAddtime");
    }

    public static List<ISrcVieDelaytime> getSrcVieDelaytimes() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieDelaytime.class.getSimpleName(), "kd.scm.src.common.vie.SrcVieDelaytime");
    }

    public static List<ISrcVieCDByRefresh> getSrcVieCDByRefresh() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieCDByRefresh.class.getSimpleName(), SrcVieCDByRefresh.class.getName());
    }

    public static ISrcVieCDByTimeOut getSrcVieCDByTimeOut() {
        return (ISrcVieCDByTimeOut) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(ISrcVieCDByTimeOut.class.getSimpleName(),
                SrcVieCDByTimeOut.class.getName());
    }

    public static ISrcVieCDByTimeOut getSrcVieCDByTimeOutDaemon() {
        // The lookup key is SrcVieCDByTimeOutDaemon's own simple name rather than the interface
        // name, so this resolves separately from getSrcVieCDByTimeOut even though both return
        // ISrcVieCDByTimeOut.
        return (ISrcVieCDByTimeOut) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcVieCDByTimeOutDaemon.class.getSimpleName(),
                SrcVieCDByTimeOutDaemon.class.getName());
    }

    public static List<ISrcVieFinish> getSrcVieFinishs() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieFinish.class.getSimpleName(), "kd.scm.src.common.vie.SrcVieFinish");
    }

    public static ISrcVieInitContext getSrcVieInitContext() {
        // This is the one lookup using getExtPluginInstance instead of a "Single" variant, with
        // SrcVieInitContext as the default.
        return (ISrcVieInitContext) ExtPluginFactory.getInstance().getExtPluginInstance(ISrcVieInitContext.class.getSimpleName(), SrcVieInitContext.class.getName());
    }

    public static List<ISrcVieInitDynamic> getSrcVieInitDynamics() {
        // A null default names no fallback class, so the result depends entirely on what is
        // registered under the key; the static-init and authority-verify lookups work the same
        // way.
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieInitDynamic.class.getSimpleName(), null);
    }

    public static List<ISrcVieInitStatic> getSrcVieInitStatics() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieInitStatic.class.getSimpleName(), null);
    }

    public static List<ISrcViePause> getSrcViePauses() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcViePause.class.getSimpleName(), "kd.scm.src.common.vie.SrcViePause");
    }

    public static List<ISrcVieRestart> getSrcVieRestarts() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieRestart.class.getSimpleName(), "kd.scm.src.common.vie.SrcVieRestart");
    }

    public static List<ISrcVieTerminate> getSrcVieTerminates() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieTerminate.class.getSimpleName(), "kd.scm.src.common.vie.SrcVieTerminate");
    }

    public static List<ISrcVieAuthorityVerify> getSrcVieAuthorityVerify() {
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcVieAuthorityVerify.class.getSimpleName(), null);
    }
    
}
