package com.jalmevik.user.apps.integration.oauth;

/**
 * OAuth profile "oauthLoginView": the OA system's links to the file query pages. It signs in the user as
 * ProcessOathLogin does (CAS account, user code or the unified sign-on's code).
 */
public class OauthLoginView extends ProcessOathLogin {
}
