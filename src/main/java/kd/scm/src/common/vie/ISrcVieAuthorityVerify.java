package kd.scm.src.common.vie;

import kd.scm.pds.common.vie.IPdsVieProcess;
import kd.sdk.annotation.SdkPublic;

/**
 * Authority step run before each vie handle; a step that clears the context's authority flag
 * stops the handle.
 */
@SdkPublic
public interface ISrcVieAuthorityVerify extends IPdsVieProcess {

}
