/*
 * Empty subtype of IPdsVieCountDown, implemented by three refresh classes.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsVieCountDown;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcVieCDByRefresh extends IPdsVieCountDown {

}
