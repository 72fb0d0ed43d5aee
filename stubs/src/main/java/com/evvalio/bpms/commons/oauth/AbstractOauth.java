package com.evvalio.bpms.commons.oauth;

import com.evvalio.sdk.service.model.UserModel;
import com.evvalio.bpms.server.RequestParams;

import java.io.IOException;

/**
 * Stand-in for the host platform's OAuth sign-in: /r/or?cmd=CMD&oauthName=NAME... asks the profile's class for
 * its page or for the user id the request proves (validate), opens a session for that user and runs CMD.
 */
public abstract class AbstractOauth {
    public abstract boolean hasOauthPage();

    public abstract String getOauthPage(RequestParams params);

    /** The uid of the user the request proves, or null. */
    public abstract String validate(RequestParams params) throws IOException;

    /** Seconds the session cookie lives (0: for the browser session). */
    public abstract long getCookieTime(UserModel user);
}
