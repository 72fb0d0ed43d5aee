package com.evvalio.bpms.server.fs.dc;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.DCMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the host platform's file-repository helpers: temp contexts, reading and copying files. */
public final class DCUtil {
    private static final DCUtil INSTANCE = new DCUtil();

    private DCUtil() {
    }

    public static DCUtil getInstance() {
        return INSTANCE;
    }

    /** A context in the app's "tmp" repository: tmp/GROUP/ID/ID.EXT. */
    public static DCContext createTempFileContext(String appId, String groupValue, String fileValue, String ext) {
        return new DCContext(null, DCProfileManager.getDCProfile(appId, "tmp"), appId, groupValue, fileValue, fileValue + "." + ext);
    }

    /** The file's content (files are kept plain), or null with the context's DC message set. */
    public static InputStream decryptFile(DCContext dc) {
        File f = new File(dc.getPath() + dc.getFileName());
        if (!f.isFile()) {
            dc.setDCMessage(new DCMessage("file not found: " + dc.getFileName()));
            return null;
        }
        try {
            return new FileInputStream(f);
        } catch (IOException e) {
            dc.setDCMessage(new DCMessage(e.getMessage()));
            return null;
        }
    }

    public static boolean copyDCFile(DCContext source, DCContext target) {
        File f = new File(source.getPath() + source.getFileName());
        if (!f.isFile()) {
            source.setDCMessage(new DCMessage("file not found: " + source.getFileName()));
            return false;
        }
        try {
            Files.copy(f.toPath(), new File(target.getFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            target.setDCMessage(new DCMessage(e.getMessage()));
            return false;
        }
    }
}
