/*
 * Empty subtype of IPdsQuoteRefresh; SrcQuoteRefreshFromDB implements it.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsQuoteRefresh;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcQuoteRefreshFromDB extends IPdsQuoteRefresh {

}
