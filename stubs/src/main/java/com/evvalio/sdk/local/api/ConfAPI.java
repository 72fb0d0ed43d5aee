package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's ConfAPI: the portal address (setting portal.url). */
public class ConfAPI {
    public String getPortalUrl() {
        return PortalAPI.portalUrl();
    }
}
