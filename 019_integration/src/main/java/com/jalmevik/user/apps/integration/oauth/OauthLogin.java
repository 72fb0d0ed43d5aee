package com.jalmevik.user.apps.integration.oauth;

/**
 * OAuth profile "oauthLogin": the OA system's links into PAL (to-do, to-read and portal links). It signs in the
 * user as ProcessOathLogin does (that class was cloned from this one and still logs under its name): the user that
 * the code of the unified sign-on proves.
 */
public class OauthLogin extends ProcessOathLogin {
}
