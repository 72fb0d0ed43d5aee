package com.evvalio.bpms.server.fs;

/** Stand-in for the host platform's base of file processors (nothing left for subclasses to implement). */
public abstract class AbstFileProcessor {
}
