package com.evvalio.apps.coe.pal.pal.repository.designer;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the host platform's designer shape API: shape attribute settings and definition ordering. */
public final class CoeDesignerShapeAPIManager {
    private static final CoeDesignerShapeAPIManager INSTANCE = new CoeDesignerShapeAPIManager();

    private CoeDesignerShapeAPIManager() {
    }

    public static CoeDesignerShapeAPIManager getInstance() {
        return INSTANCE;
    }

    /** The used attributes of a shape kind of a method (attributes of METHODID "method/shapeName", else of the method). */
    public List<PALMethodAttributeModel> getValidAndUseAttributeModels(String wsId, String methodId, String shapeName, String scope) {
        List<PALMethodAttributeModel> list = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId + "/" + shapeName);
        return list.isEmpty() ? new ArrayList<>(PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId)) : list;
    }

    /** The definition with its elements in order of their "order" (else of their key); answers {"define": ...}. */
    public JSONObject getCoeDefinitionAndSort(String define, String wsId, String methodId) {
        JSONObject def = JSONObject.parseObject(define);
        JSONObject elements = def.getJSONObject("elements");
        if (elements != null) {
            Map<String, String> order = new TreeMap<>();
            for (String k : elements.keySet()) {
                JSONObject e = elements.getJSONObject(k);
                String o = e.containsKey("order") ? String.format("%010d", e.getIntValue("order")) : "";
                order.put(o + "\u0000" + k, k);
            }
            JSONObject sorted = new JSONObject(true);
            for (String k : order.values()) sorted.put(k, elements.get(k));
            def.put("elements", sorted);
        }
        JSONObject out = new JSONObject();
        out.put("define", def.toJSONString());
        return out;
    }

    /** The definition with each shape's attribute list completed by the method's used attributes; answers {"define": ...}. */
    public JSONObject getCoeProcessShapeConfig(String define, String wsId, String methodId, String plId) {
        JSONObject def = JSONObject.parseObject(define);
        JSONObject elements = def.getJSONObject("elements");
        if (elements != null) {
            for (String k : elements.keySet()) {
                JSONObject e = elements.getJSONObject(k);
                List<PALMethodAttributeModel> attrs = getValidAndUseAttributeModels(wsId, methodId, e.getString("name"), plId);
                if (attrs.isEmpty()) continue;
                com.alibaba.fastjson.JSONArray data = e.getJSONArray("dataAttributes");
                if (data == null) e.put("dataAttributes", data = new com.alibaba.fastjson.JSONArray());
                JSONObject custom = com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil.getCustom(data);
                if (!custom.containsKey("attributesJsonArray")) {
                    custom.put("attributesJsonArray", new com.alibaba.fastjson.JSONArray());
                    data.add(custom);
                }
                com.alibaba.fastjson.JSONArray list = custom.getJSONArray("attributesJsonArray");
                for (PALMethodAttributeModel a : attrs) {
                    boolean has = false;
                    for (int i = 0; i < list.size(); i++) has |= a.getKey().equals(list.getJSONObject(i).getString("key"));
                    if (!has) {
                        JSONObject o = new JSONObject(true);
                        o.put("key", a.getKey());
                        o.put("name", a.getNewTitle());
                        o.put("type", a.getType());
                        o.put("value", "");
                        list.add(o);
                    }
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("define", def.toJSONString());
        return out;
    }
}
