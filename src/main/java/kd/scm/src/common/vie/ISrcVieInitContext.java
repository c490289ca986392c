/*
 * Serializable factory for PdsVieContext, built either from an open form view or from a project
 * id.
 */
package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcVieInitContext extends Serializable {
    PdsVieContext createVieContext(IFormView paramIFormView);

    PdsVieContext createVieContext(long paramLong);
}
