/*
 * Contract for finish verification that adds nothing to IPdsFinishVerify.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsFinishVerify;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcFinishVerify extends IPdsFinishVerify {

}
