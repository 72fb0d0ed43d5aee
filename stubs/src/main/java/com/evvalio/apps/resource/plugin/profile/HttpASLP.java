package com.evvalio.apps.resource.plugin.profile;

/** Stand-in for the host platform's HTTP exposure of an ASLP (who may call it over HTTP); null: not exposed. */
public class HttpASLP {
}
