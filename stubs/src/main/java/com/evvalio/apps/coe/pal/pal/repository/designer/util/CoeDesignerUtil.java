package com.evvalio.apps.coe.pal.pal.repository.designer.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's designer helpers. A definition is {"elements":{id:{id, name (shape kind),
 * title / text, dataAttributes:[{attributesJsonArray:[{key, value, ...}]}]}}}.
 */
public final class CoeDesignerUtil {
    private CoeDesignerUtil() {
    }

    /** A new empty definition of the model. */
    public static BaseModel createModel(String plId, int version) {
        JSONObject def = new JSONObject(true);
        def.put("id", plId);
        def.put("elements", new JSONObject(true));
        BaseModel m = new BaseModel(plId, def.toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(m);
        return m;
    }

    /** The shapes of a model: id, type (shape kind), name and title (the shape's text), attributes ([{key, value}]). */
    public static List<Map<String, Object>> getShapeMessageJson4(String plId) {
        List<Map<String, Object>> out = new ArrayList<>();
        BaseModel m = CoeDesignerAPIManager.getInstance().getDefinition(plId, 0);
        if (m == null || m.getDefinition() == null || m.getDefinition().isEmpty()) return out;
        JSONObject elements = JSONObject.parseObject(m.getDefinition()).getJSONObject("elements");
        if (elements == null) return out;
        for (String key : elements.keySet()) {
            JSONObject e = elements.getJSONObject(key);
            Map<String, Object> shape = new LinkedHashMap<>();
            String text = e.getString("text") != null ? e.getString("text") : e.getString("title");
            shape.put("id", e.getString("id") == null ? key : e.getString("id"));
            shape.put("type", e.getString("name"));
            shape.put("name", text == null ? "" : text);
            shape.put("title", text == null ? "" : text);
            JSONArray attributes = new JSONArray();
            JSONArray data = e.getJSONArray("dataAttributes");
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    JSONArray a = data.getJSONObject(i).getJSONArray("attributesJsonArray");
                    if (a != null) attributes.addAll(a);
                }
            }
            shape.put("attributes", attributes.toJSONString());
            out.add(shape);
        }
        return out;
    }

    public static List<Map<String, Object>> getShapeMessageJson2(String plId) {
        return getShapeMessageJson4(plId);
    }

    public static List<Map<String, Object>> getShapeMessageJson(String plId) {
        return getShapeMessageJson4(plId);
    }
}
