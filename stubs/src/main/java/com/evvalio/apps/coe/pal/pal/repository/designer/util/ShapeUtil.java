package com.evvalio.apps.coe.pal.pal.repository.designer.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Stand-in for the host platform's shape helpers. */
public final class ShapeUtil {
    private ShapeUtil() {
    }

    /** The custom attribute block of a shape's dataAttributes (the entry holding attributesJsonArray). */
    public static JSONObject getCustom(JSONArray dataAttributes) {
        if (dataAttributes != null) {
            for (int i = 0; i < dataAttributes.size(); i++) {
                JSONObject o = dataAttributes.getJSONObject(i);
                if (o != null && o.containsKey("attributesJsonArray")) return o;
            }
        }
        return new JSONObject();
    }

    /** The text without blanks, tabs and line breaks. */
    public static String replaceBlank(String s) {
        return s == null ? "" : s.replaceAll("\\s*|\t|\r|\n", "");
    }
}
