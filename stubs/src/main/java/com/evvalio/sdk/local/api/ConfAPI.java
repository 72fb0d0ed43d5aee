package com.evvalio.sdk.local.api;

/** Stand-in for the host platform's ConfAPI. */
public class ConfAPI {
}
