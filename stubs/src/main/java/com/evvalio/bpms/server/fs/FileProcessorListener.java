package com.evvalio.bpms.server.fs;

/** Stand-in for the host platform's file-processor mark: a class that handles an app's repository files. */
public interface FileProcessorListener {
}
