/*
 * Callback through which BCLassoManager asks whether to redeem and what data to send, and reports
 * enter, range, exit and response events; the manager holds it only weakly.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.Map;

public interface BCLassoManagerCallback
{

    public abstract boolean shouldBeginRedemptionRequest(BCLasso bclasso);

    public abstract void didRangeLasso(BCLasso bclasso);

    public abstract void didEnterLasso(BCLasso bclasso);

    public abstract void didExitLasso(BCLasso bclasso);

    public abstract ByteBuffer getDataRequestForLasso(BCLasso bclasso);

    public abstract void didLassoResponse(BCLasso bclasso, Map map, BCError bcerror);

    public abstract Map getMappingForLasso(BCLasso bclasso);
}
