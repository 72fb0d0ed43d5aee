package com.evvalio.bpms.server.fs;

import java.io.File;

/** Stand-in for the host platform's document-centre file context: a file under the stand-in's folder (dc.root). */
public class DCContext {
    private final String path;
    private String fileName;

    public DCContext(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }

    /** The folder of the file, ending with a separator. */
    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return path + fileName;
    }

    public boolean existFile() {
        return new File(getFilePath()).exists();
    }
}
