/*
 * Empty subtype of IPdsVieInit; declares no methods of its own.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsVieInit;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcVieInitDynamic extends IPdsVieInit {

}
