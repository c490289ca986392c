/*
 * Marks bid document files as opened for one opening action. openBidDoc turns the context's open
 * type into a filter on document type and joins it to the context's technical, business or apt
 * filter. It stores that filter in the context and then calls setBidDocStatus. setBidDocStatus
 * loads the matching src_biddoctplf7 records, sets each entry status to opened, saves them and
 * stores the save result in the context. An unlisted open type returns early and changes neither
 * the filter nor the result.
 */
package kd.scm.src.common.bidopen.handle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 功能描述：处理标书文件的开标状态
 * 
 */
public class SrcBiddocOpenHandler implements ISrcBidOpenHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        // 开标对应的标书文件
        openBidDoc(context);
    }

    protected void openBidDoc(SrcBidOpenContext context) {
        List<String> docTypeList = null;
        QFilter docTypeFilter = null;
        QFilter bidDocFilter = null;
        // Every case starts from all file type keys defined on the packfiletype combo field and
        // then removes types or replaces the list.
        Map<String, Object> fileTypeNameMap = ComboEditUtils.getComboKeyValueMapFromEntry("src_biddoc_tnd", "entryentity", "packfiletype");
        docTypeList = fileTypeNameMap.keySet().stream().collect(Collectors.toList());
        // 按类型判断需要开标的标书文件类型
        switch (context.getOpenType()) {
            case "allopen": // 整体开标
                docTypeFilter = new QFilter("packfiletype", "in", docTypeList);
                // The copy is the filter that gets extended, so the filter held in the context is
                // not the object passed to and.
                bidDocFilter = context.getTecFilter().copy().and(docTypeFilter);
                break;
            case "tecopen": // 技术开标
                // Technical opening takes every type except business documents. Other documents
                // are left out when isOthOpenByBiz is true, so they open with exactly one of
                // technical or business: with the flag true they open with business, with it false
                // they open with technical.
                docTypeList.remove(BidDocTypeEnums.BIZ_DOC.getValue());// 去掉商务标
                if (context.isOthOpenByBiz()) {
                    docTypeList.remove(BidDocTypeEnums.OTH_DOC.getValue());// 是否开其他标书
                }
                docTypeFilter = new QFilter("packfiletype", "in", docTypeList);
                bidDocFilter = context.getTecFilter().copy().and(docTypeFilter);
                break;
            case "bizopen": // 商务开标
                // Business opening leaves out technical and COM_DOC types. It keeps other
                // documents only when isOthOpenByBiz is true, which mirrors the technical case.
                docTypeList.remove(BidDocTypeEnums.TEC_DOC.getValue());// 去掉技术标
                docTypeList.remove(BidDocTypeEnums.COM_DOC.getValue());
                if (!context.isOthOpenByBiz()) {
                    docTypeList.remove(BidDocTypeEnums.OTH_DOC.getValue());// 是否开其他标书
                }
                docTypeFilter = new QFilter("packfiletype", "in", docTypeList);
                bidDocFilter = context.getBizFilter().copy().and(docTypeFilter);
                break;
            case "aptopen":
                // aptopen uses APT_DOC as its only type and the context's apt filter, instead of
                // the combo list.
                docTypeList = Collections.singletonList(BidDocTypeEnums.APT_DOC.getValue());
                docTypeFilter = new QFilter("packfiletype", "in", docTypeList);
                bidDocFilter = context.getAptFilter().copy().and(docTypeFilter);
                break;
            default:
                return;
        }
        context.setBidDocFilter(bidDocFilter);
        setBidDocStatus(context);
    }

    private void setBidDocStatus(SrcBidOpenContext context) {
        DynamicObject[] bidDocObjs = BusinessDataServiceHelper.load("src_biddoctplf7"
            ,"project,entrystatus", context.getBidDocFilter().toArray());
        // When no documents match, the context's result map is left as it was.
        if (null == bidDocObjs || bidDocObjs.length == 0) {
            return;
        }
        for (DynamicObject bidDocObj : bidDocObjs) {
            bidDocObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }
        // The save result replaces any result map already in the context.
        Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject("src_biddoctplf7", bidDocObjs);
        context.setResultMap(resultMap);
    }
}
