/*
 * Fills the bidding-rule panel of a vie form from a PdsVieContext. process calls a fixed chain of
 * protected setters, and each one reads the vie bill object or PdsVieHelper results. The setters
 * write display text into named Label controls, copy selected values into the view model, and
 * rename the entry grid's column headers for the zh_CN locale. setBidtimes also stores the bid
 * duration back on the context. setOtherRule is an empty hook, and it runs last, so a subclass
 * override sees every other label already set.
 */
package kd.scm.src.common.vie;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.VieTurnsEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 初始化竞价信息
 *
 */
public class SrcVieInitVieRule implements ISrcVieInitStatic {

    private static final long serialVersionUID = 1L;

    /**
     * 1、初始化时间相关信息
     * 2、初始化其他规则的说明信息
     */
    @Override
    public void process(PdsVieContext context) {
        // The start label uses the helper-computed begin time, not a raw field of the bill; the
        // end label follows the same pattern.
        setBeginTime(context);
        setBidtimes(context);
        setEndTime(context);
        setOpenRank(context);
        setTendency(context);
        setViePattern(context);
        setVieType(context);
        setVieTurns(context);
        setVieTaxType(context);
        setRestofBidCount(context);
        setOtherRule(context);
    }

    /**
     * 设置开始时间
     */
    protected void setBeginTime(PdsVieContext context){
        Date beginTime = PdsVieHelper.getVieBeginTime(context);
        Label opendateLable = (Label)context.getView().getControl("opendate");
        opendateLable.setText(DateUtil.date2str(beginTime,null));
    }

    protected void setBidtimes(PdsVieContext context){
        long vieTimes = PdsVieHelper.getVieTimes(context);
        // The context keeps the duration divided by 1000 with integer truncation, while the label
        // formats the undivided value; e.g. 90500 stores 90 on the context.
        context.setBidtimes(PdsCommonUtils.object2Integer(vieTimes/1000));
        Label bidtimeLable = (Label)context.getView().getControl("bidtime");
        bidtimeLable.setText(SrcDateUtils.convertTimes2String(vieTimes));
    }

    /**
     * 设置结束时间
     */
    protected void setEndTime(PdsVieContext context){
        Date endTime = PdsVieHelper.getVieEndTime(context);
        Label endDateLable = (Label)context.getView().getControl("delaytime");
        endDateLable.setText(DateUtil.date2str(endTime,null));
    }

    /**
     * 设置公开排名
     */
    protected void setOpenRank(PdsVieContext context){
        Label open2Lable = (Label)context.getView().getControl("open2");
        // The same open2 flag drives both the label text and the model field isopenrank, so the
        // two cannot disagree after init.
        boolean isOpenRank = context.getVieBillObj().getBoolean("open2");
        if (isOpenRank){
            open2Lable.setText(ResManager.loadKDString("公开排名","SrcVieInitVieRule_2","scm-src-common"));
        }else{
            open2Lable.setText(ResManager.loadKDString("不公开排名","SrcVieInitVieRule_3","scm-src-common"));
        }

        context.getView().getModel().setValue("isopenrank",isOpenRank);
    }

    /**
     * 设置报价倾向
     */
    protected void setTendency(PdsVieContext context){
        Label tendencyLable = (Label)context.getView().getControl("tendency");
        String tendency = context.getVieBillObj().getString("tendency");
        // Codes "1", "2" and "3" mean decrease only, increase only and either direction; any other
        // code leaves the label text as it was.
        if (tendency.equals("1")){
            tendencyLable.setText(ResManager.loadKDString("只允许降价","SrcVieInitVieRule_4","scm-src-common"));
        }else if (tendency.equals("2")){
            tendencyLable.setText(ResManager.loadKDString("只允许加价","SrcVieInitVieRule_5","scm-src-common"));
        }else if (tendency.equals("3")){
            tendencyLable.setText(ResManager.loadKDString("允许加价或降价","SrcVieInitVieRule_6","scm-src-common"));
        }
    }

    /**
     * 初始化比较模式相关标签
     */
    protected void setViePattern(PdsVieContext context){
        String viePattern = context.getViePattern();
        // The titles depend on both the context's comparison pattern and the bill's tax type; only
        // the keys viepattern, viefrom and vieto are read from the returned map.
        Map<String,String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern,context.getVieBillObj().getString("taxtype"));

        Label viePatternLable = (Label)context.getView().getControl("labviepattern");
        viePatternLable.setText(viePatternTitleMap.get("viepattern"));
        context.getView().getModel().setValue( "viepattern", viePattern);

        EntryGrid entryGrid = (EntryGrid)context.getView().getControl("entryentity");
        // Each header takes a locale-keyed map, and only zh_CN is filled; a fresh map is built per
        // column so the two headers stay separate.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("zh_CN",viePatternTitleMap.get("viefrom"));
        entryGrid.setColumnProperty("viefrom","header",map);

        map = new HashMap<String,Object>();
        map.put("zh_CN",viePatternTitleMap.get("vieto"));
        entryGrid.setColumnProperty("vieto","header",map);

        String isRegionControl = context.getVieBillObj().getString("isregioncontrol");
        // The bill holds this flag as a string, and the model gets a boolean: only "1" gives true,
        // and null or any other value gives false.
        if ("1".equals(isRegionControl)){
            context.getView().getModel().setValue("isregioncontrol",true);
        }else{
            context.getView().getModel().setValue("isregioncontrol",false);
        }
    }

    /**
     * 初始化竞卖类型相关标签
     */
    protected void setVieType(PdsVieContext context){
        Label vieTypeLable = (Label)context.getView().getControl("vietype");
        String vieType = context.getVieBillObj().getString("vietype");
        // Both headers start empty, so a vie type other than A or B leaves the type label
        // untouched and blanks the ratio and difference headers.
        String vieratio = "";
        String viediffer = "";
        // A is the price-decrease (reverse auction) case with downward headers; B is the
        // price-increase (forward auction) case with upward headers.
        if (vieType.equals("A")){
            vieTypeLable.setText(ResManager.loadKDString("降价(反向拍卖)","SrcVieInitVieRule_7","scm-src-common"));
            vieratio = ResManager.loadKDString("↓ 下调比率(%)","SrcVieInitVieRule_17","scm-src-common");
            viediffer = ResManager.loadKDString("↓ 下调价差","SrcVieInitVieRule_18","scm-src-common");
        }else if(vieType.equals("B")){
            vieTypeLable.setText(ResManager.loadKDString("加价(正向拍卖)","SrcVieInitVieRule_8","scm-src-common"));
            vieratio = ResManager.loadKDString("↑ 上浮比率(%)","SrcVieInitVieRule_19","scm-src-common");
            viediffer = ResManager.loadKDString("↑ 上浮价差","SrcVieInitVieRule_20","scm-src-common");
        }

        EntryGrid entryGrid = (EntryGrid)context.getView().getControl("entryentity");
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("zh_CN",vieratio);
        entryGrid.setColumnProperty("vieratio","header",map);

        map = new HashMap<String,Object>();
        map.put("zh_CN",viediffer);
        entryGrid.setColumnProperty("viediffer","header",map);
    }

    /**
     * 显示询价轮次、竞价轮次
     */
    protected void setVieTurns(PdsVieContext context){
        //询价轮次
        String turns = context.getTurns();
        // The label shows the enum's name for the turn, while the model receives the raw turn
        // code; the vie turn below is handled the same way.
        String turnsName = QuoteTurnsEnums.getTurnsName(turns);
        Label turnsLable = (Label)context.getView().getControl("labturns");
        turnsLable.setText(turnsName);

        context.getView().getModel().setValue("turns",turns);

        //竞价轮次
        String vieturns = context.getVieturns();
        String vieTurnsName = VieTurnsEnums.getTurnsName(vieturns);
        Label vieTurnsLable = (Label)context.getView().getControl("labvieturns");
        vieTurnsLable.setText(vieTurnsName);

        context.getView().getModel().setValue( "vieturns", vieturns);
    }

    /**
     * 设置价格类型
     */
    protected void setVieTaxType(PdsVieContext context){
        // The tax type comes from the helper rather than straight from the bill. "1" is
        // tax-inclusive entry and "2" is tax-exclusive entry; any other value is shown as tax
        // included in price.
        String taxType = PdsVieHelper.getTaxType(context.getVieBillObj());
        context.getView().getModel().setValue("taxtype",taxType);

        Label taxTypeLable = (Label)context.getView().getControl("labtaxtype");
        if ("1".equals(taxType)){
            taxTypeLable.setText(ResManager.loadKDString("录入含税价","SrcVieInitVieRule_9","scm-src-common"));
        }else if("2".equals(taxType)){
            taxTypeLable.setText(ResManager.loadKDString("录入未税价","SrcVieInitVieRule_10","scm-src-common"));
        }else{
            taxTypeLable.setText(ResManager.loadKDString("价内税(含税)","SrcVieInitVieRule_11","scm-src-common"));
        }

        // Decision and sum types are copied into the model with no label of their own.
        context.getView().getModel().setValue( "decisiontype", PdsVieHelper.getDecisionType(context.getVieBillObj()));
        context.getView().getModel().setValue( "sumtype", PdsVieHelper.getSumType(context.getVieBillObj()));
    }

    /**
     * 设置剩余竞价次数描述
     */
    protected void setRestofBidCount(PdsVieContext context){
        Label restofbidcount = (Label)context.getView().getControl("restofbidcount");

        int bidCount = context.getVieBillObj().getInt("bidcount");
        // A limit of 0 means unlimited, so the method returns before the used count is read.
        if (bidCount == 0){
            restofbidcount.setText(ResManager.loadKDString("不限制","SrcVieInitVieRule_12","scm-src-common"));
            return;
        }

        // The used count comes from the form's own data entity, while the limit comes from the vie
        // bill.
        int hasBidCount = context.getView().getModel().getDataEntity().getInt("bidcount");
        // The remaining count is clamped at zero; e.g. limit 5 with 3 used shows 2, and limit 5
        // with 7 used shows 0.
        int restBidcount = bidCount-hasBidCount<=0?0:bidCount-hasBidCount;
        restofbidcount.setText(MessageFormat.format(ResManager.loadKDString("{0}次","SrcVieInitVieRule_13","scm-src-common"),restBidcount));
    }

    /**
     * 初始化其他规则的描述，子类可重写此方法实现其他规则的文字描述
     */
    protected void setOtherRule(PdsVieContext context){
        //do nothing
    }
}
