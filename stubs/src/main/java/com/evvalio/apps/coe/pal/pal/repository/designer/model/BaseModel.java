package com.evvalio.apps.coe.pal.pal.repository.designer.model;

/** Stand-in for the host platform's designer model: a repository model's diagram definition (JSON with "elements"). */
public class BaseModel {
    private String uuid;
    private String definition;
    private String fileName;

    public BaseModel(String uuid, String definition) {
        this.uuid = uuid;
        this.definition = definition;
        this.fileName = uuid + ".json";
    }

    public String getUUID() { return uuid; }
    public String getDefinition() { return definition; }
    public void setDefinition(String definition) { this.definition = definition; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    /** Where the definition is kept: a row of APP_ACT_COE_PAL_DESIGNER. */
    public String getPath() {
        return "APP_ACT_COE_PAL_DESIGNER/" + uuid;
    }
}
