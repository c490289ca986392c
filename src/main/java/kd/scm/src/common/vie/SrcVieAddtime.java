/*
 * Extends a bidding round when a new quote lands near its end. process loads the bid document for
 * the project and skips when lasttime or delaytime is zero, or when the per-round cap addtimenum
 * is reached. It then finds the newest quote date. If that date is newer than the stored one and
 * falls within the last lasttime minutes, saveLastQuoteDate adds delaytime to addtime, increments
 * addtimecount and stores the date. After that save, a handling log of type D is written and the
 * context is flagged with addTime true.
 */
package kd.scm.src.common.vie;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieAddtime
  implements ISrcVieAddtime
{
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(SrcVieAddtime.class);
  
  public SrcVieAddtime() {}
  
  /**
   * The loaded document is stored on the context before any check, so it is set even when no time
   * is added.
   */
  public void process(PdsVieContext context) { DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(context.getProjectId());
    if (vieBillObj == null) {
      return;
    }
    context.setVieBillObj(vieBillObj);
    long lastTime = vieBillObj.getLong("lasttime");
    long delayTime = vieBillObj.getLong("delaytime");
    long addTime = vieBillObj.getLong("addtime");
    int addtimeNum = vieBillObj.getInt("addtimenum");
    int addtimeCount = vieBillObj.getInt("addtimecount");
    Date lastQuoteDate = vieBillObj.getDate("lastquotedate");
    log.info("[SRC-DIAG] SrcVieAddtime: 进入补计时, projectId={}, lastTime={}min, delayTime={}min, addTime={}min, addtimeCount={}/{}, lastQuoteDate={}",
      context.getProjectId(), lastTime, delayTime, addTime, addtimeCount, addtimeNum, lastQuoteDate);
    // Zero in either field stops processing: delaytime 0 leaves nothing to add, and lasttime 0
    // leaves no window to measure.
    if ((lastTime == 0L) || (delayTime == 0L))
      return;
    // An addtimenum of 0 or less means no cap. For example, addtimenum 3 with addtimecount 3 stops
    // here. The message is set only when isTnd returns false for the view.
    if ((addtimeNum > 0) && (addtimeCount >= addtimeNum)) {
      if (!PdsCommonUtils.isTnd(context.getView(), false)) {
        context.setMessage(String.format(ResManager.loadKDString("本轮累计补计时次数(%1$s) ≥ 每轮最多补计时次数(%2$s)，不能再补计时。", "SrcVieAddtime_0", "scm-src-common", new Object[0]), new Object[] {Integer.valueOf(addtimeCount), Integer.valueOf(addtimeNum) }));
      }
      

      return;
    }
    Date newQuoteDate = getNewQuoteDate(context, lastQuoteDate);
    if (null == newQuoteDate) {
      return;
    }
    // Only a quote newer than the last counted one is checked, so the same quote cannot extend the
    // round twice. A null stored date means no quote has been counted yet.
    if ((lastQuoteDate == null) || (newQuoteDate.after(lastQuoteDate))) {
      context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
      // The value is the time left after the latest quote, minus one second. For example, with
      // 120000 ms left and a quote 10000 ms ago: 120000 + 10000 - 1000 = 129000 ms. That is below
      // a 3-minute lasttime (180000 ms), so time is added.
      long remainTime = TimeServiceHelper.now().getTime() + context.getTimeoutTimes() - newQuoteDate.getTime() - 1000L;
      log.info("[SRC-DIAG] SrcVieAddtime: 应补计时, delayTime={}min, timeoutTimes={}ms, remainTime={}ms, lastTime={}min, newQuoteDate={}",
        delayTime, context.getTimeoutTimes(), remainTime, lastTime, newQuoteDate);
      // lastTime is in minutes and is converted to milliseconds here.
      if (remainTime < lastTime * 60L * 1000L)
      {
        Boolean operationSucceed = saveLastQuoteDate(vieBillObj, addTime, delayTime, newQuoteDate);
        if (operationSucceed.booleanValue())
        {
          SrcVieHandleLogRecord vieHandleLogRecord = new SrcVieHandleLogRecord();
          context.setHandleType("D");
          vieHandleLogRecord.process(context);
          context.setAddTime(Boolean.valueOf(true));
        } else {
          // The logged addTime is the total that would have been saved.
          SrcVieAddtime.log.warn("[SRC-DIAG] SrcVieAddtime: 补计时保存失败, delayTime={}min, addTime={}min", delayTime, addTime + delayTime);
        }
      }
    }
  }
  
  /**
   * Only tech scheme "1" looks up quotes. Other schemes give null, and process then returns
   * without adding time.
   */
  protected Date getNewQuoteDate(PdsVieContext context, Date lastQuoteDate) {
    Date newQuote = null;
    

    if (context.getVieTechScheme().equals("1")) {
      newQuote = getLastQuoteFromDB(context);
    }
    
    return newQuote;
  }
  
  /**
   * Returns true when the save hands back at least one result. The in-memory document keeps the
   * new values even when it returns false.
   */
  protected Boolean saveLastQuoteDate(DynamicObject vieBillObj, long addTime, long delayTime, Date newQuoteDate)
  {
    vieBillObj.set("addtime", Long.valueOf(addTime + delayTime));
    vieBillObj.set("addtimecount", Integer.valueOf(vieBillObj.getInt("addtimecount") + 1));
    vieBillObj.set("lastquotedate", newQuoteDate);
    Object[] result = SaveServiceHelper.save(new DynamicObject[] { vieBillObj });
    if ((null != result) && (result.length > 0)) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  


  protected Date getLastQuoteFromDB(PdsVieContext context)
  {
    // Fetches the newest quote for this project, turn and vie turn: sorted by quotedate descending
    // and limited to one row. Returns null when no quote exists.
    QFilter qfilter = new QFilter("project", "=", context.getProjectId()).and("turns", "=", context.getTurns()).and("vieturns", "=", context.getVieturns());
    DynamicObjectCollection lastQuotes = QueryServiceHelper.query("src_vie_detailf7", "bidcount,quotedate", qfilter.toArray(), "quotedate desc", 1);
    if ((lastQuotes != null) && (lastQuotes.size() > 0)) {
      return ((DynamicObject)lastQuotes.get(0)).getDate("quotedate");
    }
    return null;
  }
}
