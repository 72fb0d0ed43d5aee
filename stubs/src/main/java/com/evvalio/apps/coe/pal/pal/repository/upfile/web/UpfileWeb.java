package com.evvalio.apps.coe.pal.pal.repository.upfile.web;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;

/** Stand-in for the host platform's model attachment page: where an attachment's file is kept. */
public class UpfileWeb extends ActionWeb {

    public UpfileWeb(UserContext uc) {
        super(uc);
    }

    /** Model files (type f) lie in COE_Upfile/file/MODEL/, shape files in COE_Upfile/MODEL/SHAPE/. */
    public DCContext getDCContext(UpfileModel model) {
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
        if ("f".equals(model.getType())) {
            return new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal", "file", model.getPl_uuid(), model.getFileName());
        }
        return new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
    }
}
