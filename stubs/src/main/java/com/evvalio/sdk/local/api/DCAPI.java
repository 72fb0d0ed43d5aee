package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.DCMessage;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the host platform's DCAPI: file repositories under the folder of the setting dc.root. */
public class DCAPI {

    public DCPluginProfile getDCProfile(String appId, String repositoryName) {
        return DCProfileManager.getDCProfile(appId, repositoryName);
    }

    /** Writes the stream into the context's file (replacing it). */
    public boolean write(InputStream in, DCContext dc) {
        try (InputStream s = in) {
            Files.copy(s, new File(dc.getFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            dc.setDCMessage(new DCMessage(e.getMessage()));
            return false;
        }
    }
}
