package com.evvalio.apps.coe.pal.pal.manage.publish;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.bpms.util.DBSql;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host platform's publishing: records the publish and its list (APP_ACT_COE_PAL_PUBLISH,
 * _LIST) and sets the models' state (action "new"/"change": published and in use, older versions out of use;
 * "stop": stopped).
 */
public final class PublishAPIManager {
    private static final PublishAPIManager INSTANCE = new PublishAPIManager();

    private PublishAPIManager() {
    }

    public static PublishAPIManager getInstance() {
        return INSTANCE;
    }

    /** Answers the publish record's id. */
    public String publishPALRepository(PublishHistoryModel h, List<PublishListHistoryModel> list) {
        String id = h.getId() == null || h.getId().isEmpty() ? UUID.randomUUID().toString() : h.getId();
        Timestamp date = h.getPublishDate() == null ? new Timestamp(System.currentTimeMillis()) : h.getPublishDate();
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_PUBLISH (ID,WSID,TEAMID,USERID,AUDITORID,PROCESSINSTID,PUBLISHDATE,PUBLISHDESC,PUBLISHNEW,PUBLISHCHANGE,PUBLISHSTOP) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                id, h.getWsId(), h.getTeamId(), h.getUserId(), h.getAuditorId(), h.getProcessInstId(), date, h.getPublishDesc(),
                h.getPublishNew(), h.getPublishChange(), h.getPublishStop());
        for (PublishListHistoryModel m : list) {
            Timestamp d = m.getPublishDate() == null ? date : m.getPublishDate();
            DBSql.update("INSERT INTO APP_ACT_COE_PAL_PUBLISH_LIST (ID,PID,PALREPOSITORYID,ACTIONTYPE,TASKID,PUBLISHDATE,PUBLISHDESC) VALUES (?,?,?,?,?,?,?)",
                    m.getId() == null || m.getId().isEmpty() ? UUID.randomUUID().toString() : m.getId(), id, m.getPalRepositoryId(),
                    m.getActionType(), m.getTaskId(), d, m.getPublishDesc());
            if ("stop".equalsIgnoreCase(m.getActionType()) || "s".equalsIgnoreCase(m.getActionType())) {
                DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISSTOP=1, ISPUBLISH=0, MODIFYDATE=? WHERE ID=?", d, m.getPalRepositoryId());
            } else {
                String versionId = DBSql.getString("SELECT PLVERSIONID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", m.getPalRepositoryId());
                DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISUSE=0 WHERE PLVERSIONID=? AND ID<>?", versionId, m.getPalRepositoryId());
                DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH=1, ISSTOP=0, ISUSE=1, PUBLISHDATE=? WHERE ID=?", d, m.getPalRepositoryId());
            }
        }
        PALRepositoryCache.getCache().reload();
        return id;
    }
}
