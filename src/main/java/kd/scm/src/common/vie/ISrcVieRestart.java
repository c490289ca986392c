/*
 * Empty subtype of IPdsVieProcess; declares no methods of its own.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsVieProcess;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcVieRestart extends IPdsVieProcess {

}
