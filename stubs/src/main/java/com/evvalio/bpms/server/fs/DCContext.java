package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host platform's file context: one file of an app's repository, kept under the folder of the
 * setting dc.root as APPID/REPOSITORY/GROUP/FILE/NAME; its download URL is served by the start at /r/df.
 */
public class DCContext {
    private UserContext session;
    private final DCPluginProfile profile;
    private final String appId;
    private final String groupValue;
    private final String fileValue;
    private String fileName;
    private DCMessage dcMessage;

    public DCContext(UserContext session, DCPluginProfile profile, String appId, String groupValue, String fileValue, String fileName) {
        this.session = session;
        this.profile = profile;
        this.appId = appId;
        this.groupValue = groupValue;
        this.fileValue = fileValue;
        this.fileName = fileName;
    }

    /** The folder of the repositories (setting dc.root). */
    public static String root() {
        return stubs.Db.setting("dc.root", System.getProperty("java.io.tmpdir") + "/apps-files");
    }

    public String getRepositoryName() { return profile == null ? "" : profile.getRepositoryName(); }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setSession(UserContext session) { this.session = session; }
    public DCMessage getDCMessage() { return dcMessage; }
    public void setDCMessage(DCMessage dcMessage) { this.dcMessage = dcMessage; }

    /** The file's folder, ending with a separator. */
    public String getPath() {
        return root() + File.separator + appId + File.separator + getRepositoryName() + File.separator + groupValue
                + File.separator + fileValue + File.separator;
    }

    public String getFilePath() {
        File dir = new File(getPath());
        if (!dir.exists()) dir.mkdirs();
        return getPath() + fileName;
    }

    public boolean existFile() {
        return new File(getPath() + fileName).isFile();
    }

    public long length() {
        return new File(getPath() + fileName).length();
    }

    public long getFileLength() {
        return length();
    }

    public boolean delete() {
        return new File(getPath() + fileName).delete();
    }

    /** A link relative to the portal's /r/: ./df?appId=..&repositoryName=..&groupValue=..&fileValue=..&fileName=.. */
    public String getDownloadURL() {
        StringBuilder sb = new StringBuilder("./df?");
        if (session != null) sb.append("sid=").append(enc(session.getSessionId())).append('&');
        sb.append("appId=").append(enc(appId)).append("&repositoryName=").append(enc(getRepositoryName()))
                .append("&groupValue=").append(enc(groupValue)).append("&fileValue=").append(enc(fileValue))
                .append("&fileName=").append(enc(fileName));
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
