package com.evvalio.apps.coe.pal.pal.repository.designer.relation.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's shape relation: a row of APP_ACT_COE_PAL_SHAPE_RLAT (a shape attribute pointing at another model or shape). */
public class DesignerShapeRelationModel {
    private final RowMap row;

    public DesignerShapeRelationModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getFileId() { return row.getString("FILEID"); }
    public String getShapeId() { return row.getString("SHAPEID"); }
    public String getShapeText() { return row.getString("SHAPETEXT"); }
    public String getAttrId() { return row.getString("ATTRID"); }
    public String getRelationFileId() { return row.getString("RELATIONFILEID"); }
    public String getRelationShapeId() { return row.getString("RELATIONSHAPEID"); }
    public String getRelationShapeText() { return row.getString("RELATIONSHAPETEXT"); }
}
