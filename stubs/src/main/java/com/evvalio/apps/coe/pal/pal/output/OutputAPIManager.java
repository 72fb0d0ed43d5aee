package com.evvalio.apps.coe.pal.pal.output;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the host platform's report output: a task's manuals are written as NAME_VERSION.doc (an HTML
 * document) into the output repository of the output app: APPID/output/WSID/TASKID/.
 */
public final class OutputAPIManager {
    private static final OutputAPIManager INSTANCE = new OutputAPIManager();

    private OutputAPIManager() {
    }

    public static OutputAPIManager getInstance() {
        return INSTANCE;
    }

    /** The folder of a task's reports. */
    public UtilFile getFilePath(String wsId, String taskId, String profileId) {
        DCPluginProfile p = DCProfileManager.getDCProfile(profileId, "output");
        return new UtilFile(new DCContext(null, p, profileId, wsId, taskId, "").getPath());
    }

    /** Writes the task's reports again under a new task id. */
    public void reGennerReport(UserContext uc, OutputTaskModel model, String newTaskId) {
        OutputTaskModel m = new OutputTaskModel();
        m.setId(newTaskId);
        m.setWsId(model.getWsId());
        m.setProfileId(model.getProfileId());
        m.setTaskName(model.getTaskName());
        m.setUserId(model.getUserId() != null ? model.getUserId() : uc == null ? "" : uc.getUID());
        m.setTeamId(model.getTeamId());
        m.setPlIds(model.getPlIds());
        new OutputTask().create(m);
        generate(m);
    }

    /** Records and writes a report task of the output app; answers its id. */
    public String createTask(String profileId, String wsId, String userId, String teamId, String plIds) {
        OutputTaskModel m = new OutputTaskModel();
        m.setId(java.util.UUID.randomUUID().toString());
        m.setWsId(wsId);
        m.setProfileId(profileId);
        m.setTaskName(OutputAppManager.getProfile(profileId).getName());
        m.setUserId(userId);
        m.setTeamId(teamId);
        m.setPlIds(plIds);
        new OutputTask().create(m);
        generate(m);
        return m.getId();
    }

    /** One document per model: its name, version, method, properties and shapes. */
    void generate(OutputTaskModel m) {
        File dir = getFilePath(m.getWsId(), m.getId(), m.getProfileId());
        dir.mkdirs();
        new File(dir, "log").mkdirs();
        StringBuilder log = new StringBuilder();
        for (String plId : (m.getPlIds() == null ? "" : m.getPlIds()).split(",")) {
            if (plId.trim().isEmpty()) continue;
            PALRepositoryModel pl = PALRepositoryCache.getCache().get(plId.trim());
            if (pl == null) {
                log.append("no model ").append(plId).append('\n');
                continue;
            }
            String ver = DBSql.getString("SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", pl.getId());
            if (ver.length() != 5) ver = ver + ".0";
            StringBuilder doc = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(pl.getName())
                    .append("</title></head><body><h1>").append(pl.getName()).append("</h1><p>").append(m.getTaskName())
                    .append(", ").append(pl.getMethodId()).append(", V").append(ver).append("</p><table border=\"1\">");
            for (PALRepositoryPropertyModel p : PALRepositoryPropertyCache.getPropertyByPlId(pl.getId())) {
                doc.append("<tr><th>").append(p.getPropertyId()).append("</th><td>").append(p.getPropertyValue()).append("</td></tr>");
            }
            doc.append("</table><ol>");
            for (Map<String, Object> shape : CoeDesignerUtil.getShapeMessageJson4(pl.getId())) {
                doc.append("<li>").append(shape.get("name")).append(" (").append(shape.get("type")).append(")</li>");
            }
            doc.append("</ol></body></html>");
            write(new File(dir, pl.getName().replaceAll("/", "") + "_" + ver + ".doc"), doc.toString());
            log.append("written ").append(pl.getName()).append('\n');
        }
        write(new File(new File(dir, "log"), "output.log"), log.toString());
    }

    private static void write(File f, String text) {
        try {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
