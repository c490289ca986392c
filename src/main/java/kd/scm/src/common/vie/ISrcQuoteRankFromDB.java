/*
 * Empty subtype of IPdsQuoteRank; SrcQuoteRankFromDB implements it.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsQuoteRank;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcQuoteRankFromDB extends IPdsQuoteRank {

}
