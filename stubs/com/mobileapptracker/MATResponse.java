/*
 * Stand-in for Tune's tracker SDK (analytics service, not served): the tracker's answers.
 */
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse {
    void enqueuedActionWithRefId(String refId);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}
