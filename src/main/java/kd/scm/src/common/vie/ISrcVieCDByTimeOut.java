/*
 * Empty subtype of IPdsVieCountDown; SrcVieCDByTimeOut implements it.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsVieCountDown;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcVieCDByTimeOut extends IPdsVieCountDown {

}
