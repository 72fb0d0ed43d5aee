package com.evvalio.apps.addons.onlinedoc;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's online-document app (com.evvalio.apps.addons.onlinedoc): filePreview answers the
 * preview link of a file (url, relative to the portal's /r/ like the host's "./df?..."), fileConvert converts a
 * repository file (sourceDc) for preview (answers code 200 and the same link, or an error where the file is absent),
 * getSupportType the file types it previews.
 */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<>();
        list.add(new ASLPPluginProfile("filePreview", filePreview.class.getName(), "preview link of a file", null));
        list.add(new ASLPPluginProfile("fileConvert", fileConvert.class.getName(), "converts a file for preview", null));
        list.add(new ASLPPluginProfile("getSupportType", getSupportType.class.getName(), "previewed file types", null));
        return list;
    }

    public static class filePreview implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            Object dc = p.get("sourceDc");
            String url = dc instanceof DCContext ? ((DCContext) dc).getDownloadURL() : String.valueOf(p.get("url"));
            return ResponseObject.newOkResponse().put("url", "./w?sid=" + p.get("sid") + "&cmd=com.evvalio.apps.addons.onlinedoc_preview&file="
                    + java.net.URLEncoder.encode(url == null ? "" : url, java.nio.charset.StandardCharsets.UTF_8) + "&name=" + p.get("fileNameOriginal"));
        }
    }

    public static class fileConvert implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            Object dc = p.get("sourceDc");
            if (!(dc instanceof DCContext) || !((DCContext) dc).existFile()) return ResponseObject.newErrResponse("file to convert not found");
            ResponseObject ro = new filePreview().call(Map.of("sourceDc", dc, "sid", String.valueOf(p.get("sid")), "fileNameOriginal", ((DCContext) dc).getFileName()));
            return ro.put("code", "200");
        }
    }

    public static class getSupportType implements ASLP {
        public ResponseObject call(Map<String, Object> p) {
            return ResponseObject.newOkResponse().put("supportType", "doc,docx,xls,xlsx,ppt,pptx,pdf,txt");
        }
    }
}
