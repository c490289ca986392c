/*
 * Fills the entry grid of an open form from ranked quote data. getData and handleData delegate to
 * the rank-from-DB implementation obtained from SrcVieFactory: the first loads quotes, the second
 * ranks them. refreshData then copies the context's quoteRank map into each matching row.
 * refreshData reads only the context, so the grid shows whatever the earlier calls left there.
 * Each step except refreshData returns this, so the calls can be chained.
 */
package kd.scm.src.common.vie;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcQuoteRefreshFromDB
  implements ISrcQuoteRefreshFromDB
{
  
  public SrcQuoteRefreshFromDB() {}
  
  public ISrcQuoteRefreshFromDB getData(PdsVieContext context)
  {
    SrcVieFactory.getSrcQuoteRankFromDB().getData(context);
    return this;
  }
  
  public ISrcQuoteRefreshFromDB handleData(PdsVieContext context)
  {
    SrcVieFactory.getSrcQuoteRankFromDB().rankData(context);
    return this;
  }
  
  public void refreshData(PdsVieContext context)
  {
    refreshQuoteRank(context);
  }
  

  /**
   * Rows are matched to ranking entries by the key "purlist id|supplier id". For example, purlist
   * 101 and supplier 7 give "101|7". Rows without an entry keep their current values.
   */
  protected void refreshQuoteRank(PdsVieContext context)
  {
    Map<String, Map<String, Object>> quoteRank = context.getQuoteRank();
    // A null or empty ranking returns before beginInit, so the model is not touched and updateView
    // is not called.
    if ((quoteRank == null) || (quoteRank.size() == 0)) {
      return;
    }
    
    AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
    DynamicObjectCollection rows = model.getEntryEntity("entryentity");
    List<String> properties = context.getExtProperties();
    // This set stays empty throughout and is handed to copyDynamicObjectValue as the
    // excluded-field set.
    Set<String> excludedFields = new HashSet();
    
    // rowIndex advances for every row, matched or not, so it stays equal to the model's row
    // position. The increment therefore sits outside the if.
    int rowIndex = 0;
    // All setValue calls run between beginInit and endInit, and the grid is redrawn once by
    // updateView after endInit.
    model.beginInit();
    for (DynamicObject row : rows) {
      StringBuilder key = new StringBuilder();
      key.append(row.getString("purlist.id"));
      key.append('|');
      key.append(row.getString("supplier.id"));
      Map<String, Object> rankMap = (Map)quoteRank
        .get(key.toString());
      if ((rankMap != null) && (rankMap.size() > 0))
      {
        setOptimalValue(model, rankMap, rowIndex);
        










        setOtherValue(model, rankMap, rowIndex);
        










        // Configured extension properties are copied from the supplier's own quote object into the
        // same row.
        if ((null != properties) && (properties.size() > 0)) {
          PdsCommonUtils.copyDynamicObjectValue((DynamicObject)rankMap
            .get("supplierquote"), properties, excludedFields, model, rowIndex);
        }
      }
      rowIndex++;
    }
    model.endInit();
  
    context.getView().updateView("entryentity");
  }
  

  /**
   * Writes the rank and package/product figures from the map, then the optimal quote's locprice,
   * loctaxprice, locamount, loctaxamount and supplier. rankMap must hold a non-null optimalquote,
   * or the first get on it throws a NullPointerException.
   */
  protected void setOptimalValue(IDataModel model, Map<String, Object> rankMap, int rowIndex)
  {
    model.setValue("rank", rankMap.get("rank"), rowIndex);
    model.setValue("pkgrank", rankMap.get("pkgrank"), rowIndex);
    model.setValue("pkgamount", rankMap.get("pkgamount"), rowIndex);
    model.setValue("pkgtaxamount", rankMap.get("pkgtaxamount"), rowIndex);
    model.setValue("prorank", rankMap.get("prorank"), rowIndex);
    model.setValue("proamount", rankMap.get("proamount"), rowIndex);
    model.setValue("protaxamount", rankMap.get("protaxamount"), rowIndex);
    
    DynamicObject optimalQuote = (DynamicObject)rankMap.get("optimalquote");
    model.setValue("optimalprice", optimalQuote.get("locprice"), rowIndex);
    model.setValue("optimaltaxprice", optimalQuote.get("loctaxprice"), rowIndex);
    model.setValue("optimalamount", optimalQuote.get("locamount"), rowIndex);
    model.setValue("optimaltaxamount", optimalQuote.get("loctaxamount"), rowIndex);
    model.setValue("optimalsupplier", optimalQuote.get("supplier"), rowIndex);
  }
  
  /**
   * Copies the supplier's own quote fields into the row; supplierquote must be present. Its
   * restofbidcount value goes into the row field restofbidcount2.
   */
  protected void setOtherValue(IDataModel model, Map<String, Object> rankMap, int rowIndex)
  {
    DynamicObject supplierQuote = (DynamicObject)rankMap.get("supplierquote");
    model.setValue("price", supplierQuote.get("price"), rowIndex);
    model.setValue("taxprice", supplierQuote.get("taxprice"), rowIndex);
    model.setValue("taxitem", supplierQuote.get("taxitem"), rowIndex);
    model.setValue("taxrate", supplierQuote.get("taxrate"), rowIndex);
    model.setValue("amount", supplierQuote.get("amount"), rowIndex);
    model.setValue("taxamount", supplierQuote.get("taxamount"), rowIndex);
    model.setValue("currency", supplierQuote.get("currency"), rowIndex);
    model.setValue("note", supplierQuote.get("note"), rowIndex);
    model.setValue("vieratio", supplierQuote.get("vieratio"), rowIndex);
    model.setValue("viediffer", supplierQuote.get("viediffer"), rowIndex);
    model.setValue("restofbidcount2", supplierQuote.get("restofbidcount"), rowIndex);
    model.setValue("ispresent", supplierQuote.get("ispresent"), rowIndex);
    model.setValue("isdiscarded", supplierQuote
      .get("isdiscarded"), rowIndex);
    model.setValue("quotedate", supplierQuote.get("quotedate"), rowIndex);
    model.setValue("costdetail", supplierQuote.get("costdetail"), rowIndex);
  }
}
