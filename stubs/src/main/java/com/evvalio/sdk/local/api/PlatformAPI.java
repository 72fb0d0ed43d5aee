package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's PlatformAPI: the portal address (setting portal.url). */
public class PlatformAPI {
    public String getPortalUrl() {
        return PortalAPI.portalUrl();
    }
}
