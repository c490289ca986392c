/*
 * getData and handleData return the same instance, so the three calls can be chained, with the
 * context argument carrying data between them.
 */
package kd.scm.src.common.vie;

import java.io.Serializable;

import kd.scm.pds.common.vie.PdsVieContext;
import kd.sdk.annotation.SdkPublic;

/**
 * Loads the ranks of the quotes from the database into the hall's cache: getData, handleData, then
 * updateRedis.
 */
@SdkPublic
public interface ISrcRedisUpdateFromDB extends Serializable {

    ISrcRedisUpdateFromDB getData(PdsVieContext context);

    ISrcRedisUpdateFromDB handleData(PdsVieContext context);

    void updateRedis(PdsVieContext context);
}
