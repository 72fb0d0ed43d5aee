package com.jalmevik.user.apps.integration.oauth;

/**
 * OAuth profile "oauthLoginView": the OA system's links to the file query pages. It signs in the user as
 * ProcessOathLogin does (the user that the unified sign-on's code proves).
 */
public class OauthLoginView extends ProcessOathLogin {
}
