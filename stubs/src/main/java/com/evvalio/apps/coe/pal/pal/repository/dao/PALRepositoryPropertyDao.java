package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for the host platform's repository property dao: APP_ACT_COE_PAL_PROP. */
public class PALRepositoryPropertyDao {

    /** The properties of a model; all when propertyId is empty. */
    public List<PALRepositoryPropertyModel> getPropertysByPlid(String plId, String propertyId) {
        List<RowMap> rows = propertyId == null || propertyId.isEmpty()
                ? DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_PROP WHERE PLID=? ORDER BY ORDERINDEX, PROPERTYID", plId)
                : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_PROP WHERE PLID=? AND PROPERTYID=?", plId, propertyId);
        List<PALRepositoryPropertyModel> out = new ArrayList<>();
        for (RowMap r : rows) out.add(new PALRepositoryPropertyModel(r));
        return out;
    }

    /** Sets a property's value, adding the property when the model has none of that id. */
    public int updatePropertyByPropertyId(String plId, String propertyId, String value) {
        int n = DBSql.update("UPDATE APP_ACT_COE_PAL_PROP SET PROPERTYVALUE=? WHERE PLID=? AND PROPERTYID=?", value, plId, propertyId);
        if (n == 0) n = DBSql.update("INSERT INTO APP_ACT_COE_PAL_PROP (ID,PLID,PROPERTYID,PROPERTYVALUE) VALUES (?,?,?,?)",
                UUID.randomUUID().toString(), plId, propertyId, value);
        return n;
    }
}
