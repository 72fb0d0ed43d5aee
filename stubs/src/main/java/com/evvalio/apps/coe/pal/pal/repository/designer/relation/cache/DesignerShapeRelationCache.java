package com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the host platform's shape relation cache: reads APP_ACT_COE_PAL_SHAPE_RLAT. */
public final class DesignerShapeRelationCache {
    private DesignerShapeRelationCache() {
    }

    /** The relations of a model's attribute; of one shape when shapeId is not empty. */
    public static List<DesignerShapeRelationModel> getListByAttrId(String fileId, String shapeId, String attrId) {
        if (shapeId == null || shapeId.isEmpty()) {
            return list("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID=? ORDER BY ID", fileId, attrId);
        }
        return list("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND SHAPEID=? AND ATTRID=? ORDER BY ID", fileId, shapeId, attrId);
    }

    public static Iterator<DesignerShapeRelationModel> getByShapeId(String fileId, String shapeId) {
        return list("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND SHAPEID=? ORDER BY ID", fileId, shapeId).iterator();
    }

    /** The relations of a model's attribute (all of the model when attrId is empty). */
    public static List<DesignerShapeRelationModel> getByFileId(String fileId, String attrId) {
        if (attrId == null || attrId.isEmpty()) return list("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? ORDER BY ID", fileId);
        return list("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID=? ORDER BY ID", fileId, attrId);
    }

    private static List<DesignerShapeRelationModel> list(String sql, Object... args) {
        List<DesignerShapeRelationModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps(sql, args)) out.add(new DesignerShapeRelationModel(r));
        return out;
    }
}
