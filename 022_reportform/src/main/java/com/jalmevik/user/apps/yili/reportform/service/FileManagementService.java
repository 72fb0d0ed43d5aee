/*
 * Serves the data behind a file-management report page. It returns counts of files by type and
 * state, publication-age buckets, citation figures, the department and architecture-frame trees
 * for its dropdowns, and the process-list column setup with a filtered row count. Most public
 * methods take the user context and request parameters and return a ResponseObject serialized as a
 * JSON string. fileStatistics, filePubTimeDistribution and citationAnalysis share one pattern: one
 * SQL query loads repository rows, which are then narrowed in turn by file type (where asked), by
 * organization unit (department ids matched as substrings of the publishing-department text) and
 * by architecture frame (exact match on the parent id), and what remains is counted.
 * getProcessListHeader works through the PAL caches instead of SQL, and its filter step reads the
 * current user from the _uc field set in the constructor.
 */
package com.jalmevik.user.apps.yili.reportform.service;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListConfigModel;
import com.evvalio.apps.coe.pal.util.SubUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yili.reportform.cache.ProcessListConfigCache;
import com.jalmevik.user.apps.yili.reportform.util.GetNodesUtil;
import com.jalmevik.user.apps.yili.reportform.util.TreeUtil;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built per request from a UserContext that goes to ActionWeb; each public report method returns a
 * complete JSON string and keeps no result between calls.
 */
public class FileManagementService extends ActionWeb {
    /**
     * The context given to the constructor; getFilteredPalRepositoryList takes the user id for
     * team permission lookups from here, while the public methods use the uc argument they are
     * passed.
     */
    UserContext _uc;

    /**
     * Passes the context to ActionWeb and keeps the same reference in _uc for the permission
     * lookup.
     */
    public FileManagementService(UserContext uc) {
        super(uc);
        _uc = uc;
    }

    /*获取文件总数*/
    public String fileTotal(UserContext uc, RequestParams params) {
        // The header counters come from the process-list count service reached through execute;
        // only the four keys read below are taken from its data object.
        ResponseObject ro = ResponseObject.newOkResponse();
        Integer fileTotal = 0;
        Integer processFile = 0;
        Integer policyFile = 0;
        // guideFile is never filled from the service response, so it is always reported with its
        // initial value of 0.
        Integer guideFile = 0;
        Integer formFile = 0;
        Map<String, Object> fileSortMap = new HashMap<>();

        ResponseObject execute = execute(uc.getUID(), uc.getSessionId());

        System.out.println("execute>>>>>>>>>>>>>>>>>>"+execute.toJSONObject());

        // The counts arrive as strings under data; Integer.valueOf throws NumberFormatException
        // when a key is missing or not numeric, so the service has to return all four keys for
        // this call to succeed.
        JSONObject data = execute.toJSONObject().getJSONObject("data");
            fileTotal = Integer.valueOf(data.getString("fileTotal"));
            processFile = Integer.valueOf(data.getString("processFile"));
            policyFile = Integer.valueOf(data.getString("policyFile"));
            formFile = Integer.valueOf(data.getString("formFile"));

        // fileTotal sits at the top level of the response, while the per-type counts are grouped
        // under fileSort.
        ro.put("fileTotal", fileTotal);
        fileSortMap.put("processFile", processFile);
        fileSortMap.put("policyFile", policyFile);
        fileSortMap.put("guideFile", guideFile);
        fileSortMap.put("formFile", formFile);
        ro.put("fileSort", fileSortMap);

        return ro.toString();
    }
    /**
     * Calls the GetCountByProcessList service of the process-list app over ASLP, passing the user
     * id as createUser together with the session id, and returns that service's response without
     * changes. The call is made under the context of the app named by sourceAppId.
     */
    public ResponseObject execute(String createUser,String sid){
        String sourceAppId = "com.jalmevik.user.apps.yili.reportform";
        String aslp = "aslp://com.evvalio.apps.coe.pal.processlist/GetCountByProcessList";
        Map params = new HashMap();
        params.put("createUser", createUser);
        params.put("sid",sid);
        AppAPI appAPI = SDK.getAppAPI();
        return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
    }
    /**
     * 根据流程map生成属性集合
     */
    private  List<JSONObject> getExtendAttrTableColumn(String wsId, String category) {
        // Collects one table column for each extended attribute of the methods in the category; a
        // method whose app is not installed or not active adds no columns.
        List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod(category);
        List<JSONObject> result = new ArrayList<>();
        // ids deduplicates by attribute key across methods: when two methods share a key, the
        // attribute met first, in the cache's method order, defines the column and its title.
        Set<String> ids = new HashSet<>();
        for(int i = 0; i < methodList.size(); ++i) {
            PALMethodModel model = methodList.get(i);
            if (SDK.getAppAPI().isInstalled(model.getApp()) && SDK.getAppAPI().isActive(model.getApp())) {
                List<PALMethodAttributeModel> attrList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, model.getId(), true);

                for (PALMethodAttributeModel attr : attrList) {
                    String id = attr.getKey();
                    // Attributes whose getUse is false are skipped without reserving their key, so
                    // a later method that uses the same key can still add that column.
                    if (attr.getUse() && !ids.contains(id)) {
                        ids.add(id);
                        String name = attr.getNewTitle();
                        JSONObject object1 = null;
                        String label = name;
                        String prop = id;
                        // Every extended-attribute column gets the same fixed width and minimum
                        // width of 150 and columnType extendAttr; getProcessListHeader uses that
                        // columnType value to tell these columns apart from the fixed ones.
                        String width = "150";  //默认宽度
                        String minWidth = "150";
                        String columnType = "extendAttr";
                        boolean showOverflow = false;
                        object1 = this.getJsonObject(prop, id, label, name, width, minWidth, showOverflow, columnType, "default");
                        result.add(object1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Works out the checked and unchecked column lists for the process list, then returns how many
     * repository entries pass the given filters; the returned number comes only from
     * getFilteredPalRepositoryList.
     */
    public int getProcessListHeader(String wsId,String teamId,String searchInput,String levelValue,String tableFilter,String customFilter) {
        String category = "process";
        ResponseObject ro = ResponseObject.newOkResponse();
        //获取流程列表中固定的列数   序号、编号、名称、类型、状态
        LinkedHashMap<String, JSONObject> defaultTableColumnMap = getDefaultFixedTableColumn(category);
        //获取流程扩展属性列
        List<JSONObject> list = getExtendAttrTableColumn(wsId,category);
        //查询出流程列表的自定义配置
        ProcessListConfigModel configModel = ProcessListConfigCache.getCache().get(wsId);
        // With a saved column setup the checked columns follow the saved order; without one every
        // fixed column is checked and every extended attribute starts unchecked.
        if (configModel != null && configModel.getCustomColumns() != null && !configModel.getCustomColumns().isEmpty()) {
            JSONArray customColumns = configModel.getCustomColumns();  //选中的数据
            JSONArray customTableCheckedData = new JSONArray();
            Set<String> checkedSet = new HashSet<>();
            // extendAttrMap holds the attribute columns that exist now, so a saved extendAttr
            // column whose attribute was removed, or whose app became inactive, is left out rather
            // than shown.
            LinkedHashMap<String, JSONObject> extendAttrMap = new LinkedHashMap<>(16, 0.75F, true);   //绑定流程的属性

            for (JSONObject obj : list) {
                extendAttrMap.put(obj.getString("id"), obj);
            }

            for(int i = 0; i < customColumns.size(); ++i) {
                JSONObject obj = customColumns.getJSONObject(i);
                String columnType = obj.getString("columnType");
                String id = obj.getString("id");
                // Saved extendAttr entries are kept as they were stored, not rebuilt, so their
                // saved labels and widths carry over.
                if ("extendAttr".equals(columnType)) {
                    if (extendAttrMap.containsKey(id)) {
                        customTableCheckedData.add(obj);
                        checkedSet.add(id);
                    }
                } else {
                    // Known fixed columns are replaced by the freshly built definition, so the
                    // type and status filters show the current categories; ids that are neither
                    // fixed nor extendAttr are kept as saved and still count as checked.
                    if (defaultTableColumnMap.containsKey(id)) {
                        customTableCheckedData.add(defaultTableColumnMap.get(id));
                    } else {
                        customTableCheckedData.add(obj);
                    }
                    checkedSet.add(id);
                }
            }

            JSONArray customTableUncheckedData = new JSONArray();

            // Both maps are access-ordered, but get was only called for checked ids, which this
            // loop skips, so the unchecked fixed columns still come out in insertion order,
            // followed by the unchecked attributes in method order.
            for (Map.Entry<String, JSONObject> entry : defaultTableColumnMap.entrySet()) {
                if (!checkedSet.contains(entry.getKey())) {
                    customTableUncheckedData.add(entry.getValue());
                }
            }

            for (JSONObject obj : list) {
                String id = obj.getString("id");
                if (!checkedSet.contains(id)) {
                    customTableUncheckedData.add(obj);
                }
            }

            ro.put("customTableCheckedData", customTableCheckedData);//已选中数据
            ro.put("customTableUncheckedData", customTableUncheckedData);//剩余可选数据
        } else {
            JSONArray customTableCheckedData = new JSONArray();

            for (Map.Entry<String, JSONObject> entry : defaultTableColumnMap.entrySet()) {
                customTableCheckedData.add(entry.getValue());
            }

            ro.put("customTableCheckedData", customTableCheckedData);
            ro.put("customTableUncheckedData", list);
        }

        // The count covers only entries that pass every filter, using the same wsId, teamId and
        // filter strings the caller sent.
        List<PALRepositoryModel> palList = getFilteredPalRepositoryList(wsId,teamId,category,searchInput,levelValue,tableFilter,customFilter);

        return palList.size();
    }
    //固定列
    private  LinkedHashMap<String, JSONObject> getDefaultFixedTableColumn(String category) {
        // Only the process category gets columns; any other category yields an empty map, and
        // getProcessListHeader then has no fixed columns to check or uncheck.
        String columnType = "default";
        // The third constructor argument true makes the map access-ordered: get moves an entry to
        // the end, while containsKey and iteration leave the order alone.
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>(16, 0.75F, true);
        if ("process".equals(category)) {
            // The ids no_serialNumber, no_default, name, type and status are matched against saved
            // column ids in getProcessListHeader, so renaming one turns its saved entries into
            // unknown columns that are kept as saved.
            map.put("no_serialNumber", getJsonObject("no_serialNumber", "no_serialNumber", "序号", "序号", "78", "78", false, columnType,"default"));
            map.put("no_default", getJsonObject("no_default", "no_default", "编号", "编号", "100", "100", false, columnType,"default"));
            map.put("name", getJsonObject("name", "name", "流程名称", "流程名称", "250", "250", false, columnType,"name"));
            // 类型
            JSONObject typeObj = getJsonObject("type", "type", "类型", "类型", "150", "150", false, columnType, "selectType");
            // The type column's filter values are method ids from getProcessCategoryFilters, and
            // the status column's are the three state codes from getProcessStatusFilters; these
            // are the values the table filter later sends back.
            typeObj.put("filters", getProcessCategoryFilters(category));
            map.put("type", typeObj);
            // 状态
            JSONObject statusObj = getJsonObject("status", "status", "状态", "状态", "150", "150", false, columnType, "selectStatus");
            statusObj.put("filters", getProcessStatusFilters());
            map.put("status", statusObj);
        }

        return map;
    }

    /**
     * 获取流程状态过滤属性
     */
    private  JSONArray getProcessStatusFilters() {
        // Returns the three status choices in the order published, stopped, in design; their value
        // strings publish, stop and designer are exactly the ones getFilteredPalRepositoryList
        // tests in its status filter.
        JSONArray processStatusArr = new JSONArray();
        JSONObject object3 = new JSONObject();
        object3.put("text", "设计中");
        object3.put("value", "designer");
        JSONObject object1 = new JSONObject();
        object1.put("text", "已发布");
        object1.put("value", "publish");
        JSONObject object2 = new JSONObject();
        object2.put("text", "已停用");
        object2.put("value", "stop");
        processStatusArr.add(object1);
        processStatusArr.add(object2);
        processStatusArr.add(object3);
        return processStatusArr;
    }
    /**
     * 获取当前架构的所有分类
     * @param category 分类标识
     * default为系统自带的默认分类
     */
    private JSONArray getProcessCategoryFilters(String category) {
        // For the process category the list starts with a default entry whose text is looked up in
        // the PAL app's i18n resources; its id goes into ids so that a method with the id default
        // is not listed twice.
        JSONArray categoryArr = new JSONArray();
        Set<String> ids = new HashSet<>();
        if ("process".equals(category)) {
            ids.add("default");
            categoryArr.add(new JSONObject());//默认项
            JSONObject object = (JSONObject)categoryArr.get(0);
            object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal", "default"));
            object.put("value", "default");
        }

        // Methods are always read for process, whatever category is passed; only the leading
        // default entry depends on the category argument.
        List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod("process");

        for(int i = 0; i < methodList.size(); ++i) {
            PALMethodModel model = methodList.get(i);
            // Each entry's value is the method id, which the type filter later compares with
            // model.getMethodId(); its text is the i18n value for that id.
            if (!ids.contains(model.getId()) && SDK.getAppAPI().isInstalled(model.getApp()) && SDK.getAppAPI().isActive(model.getApp())) {
                JSONObject object = new JSONObject();
                object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
                object.put("value", model.getId());
                categoryArr.add(object);
            }
        }

        return categoryArr;
    }
    /**
     * Builds one column descriptor with the nine fields the list header uses; every caller here
     * passes the same value for prop and id, and passes widths as strings.
     */
    private JSONObject getJsonObject(String prop, String id, String label, String name, String width, String minWidth, boolean showOverflow, String columnType, String dataType) {
        JSONObject result = new JSONObject();
        result.put("prop", prop);
        result.put("id", id);
        result.put("label", label);
        result.put("name", name);
        result.put("width", width);
        result.put("minWidth", minWidth);
        result.put("showOverflow", showOverflow);
        result.put("columnType", columnType);
        result.put("dataType", dataType);
        return result;
    }

    /**
     * Returns the repository entries under wsId for the category that pass every filter: in-use
     * flag, name search, level, type, status, team permission, architecture levels L1 to L3 and
     * issuing department. An empty selection disables that filter. tableFilter has to parse to a
     * JSON object whose optional type and status arrays hold strings; customFilter has to contain
     * all four arrays, because a missing one comes back null and its size call throws.
     */
    @SuppressWarnings("unchecked")
    private List<PALRepositoryModel> getFilteredPalRepositoryList(String wsId,String teamId,String category,String searchInput,String levelValue,String  tableFilter,String customFilter) {
        JSONObject tableFilterObj = JSONObject.parseObject(tableFilter);
        List<String> typeList = new ArrayList<>();
        if(tableFilterObj.containsKey("type")){
            typeList = JSONArray.parseArray(tableFilterObj.getString("type"), String.class);
        }
        List<String> statusList = new ArrayList<>();
        if(tableFilterObj.containsKey("status")){
            statusList = JSONArray.parseArray(tableFilterObj.getString("status"), String.class);
        }


        JSONObject customFilterObj = JSONObject.parseObject(customFilter);
        JSONArray frameworkSearchInput1Arr = customFilterObj.getJSONArray("frameworkSearchInput1Arr");
        JSONArray frameworkSearchInput2Arr = customFilterObj.getJSONArray("frameworkSearchInput2Arr");
        JSONArray frameworkSearchInput3Arr = customFilterObj.getJSONArray("frameworkSearchInput3Arr");
        JSONArray issuingDepartmentArr = customFilterObj.getJSONArray("issuingDepartmentArr");
        Set<String> l1Set = new HashSet<>();
        Set<String> l2Set = new HashSet<>();
        Set<String> l3Set = new HashSet<>();
        Set<String> deptSet = new HashSet<>();
        // Each selected name goes through handleCustomFilterName before it is stored, so the sets
        // hold the cut-down names that are compared with the L1, L2 and L3 property values below.
        for (int i = 0; i < frameworkSearchInput1Arr.size(); i++) {
            l1Set.add(handleCustomFilterName(frameworkSearchInput1Arr.getJSONObject(i).getString("name")));
        }
        for (int i = 0; i < frameworkSearchInput2Arr.size(); i++) {
            l2Set.add(handleCustomFilterName(frameworkSearchInput2Arr.getJSONObject(i).getString("name")));
        }
        for (int i = 0; i < frameworkSearchInput3Arr.size(); i++) {
            l3Set.add(handleCustomFilterName(frameworkSearchInput3Arr.getJSONObject(i).getString("name")));
        }
        // Each selected department widens the set with all its descendants from
        // getAllSubDepartments, so choosing a parent also matches files issued by any department
        // below it.
        for (int i = 0; i < issuingDepartmentArr.size(); i++) {
            String deptId = issuingDepartmentArr.getJSONObject(i).getString("id");
            deptSet.add(deptId);
            List<DepartmentModel> list = new ArrayList<>();
            this.getAllSubDepartments(deptId,list);
            for (DepartmentModel model : list) {
                deptSet.add(model.getId());
            }
        }
        //实际过滤
        List<PALRepositoryModel> palList = new ArrayList<PALRepositoryModel>();
        Set<String> ids = new HashSet<String>();
        // getAllChildrenModelsByPid fills palList in place; the list starts empty here, so only
        // this call's results are filtered.
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, category, palList, ids);  //查出流程下的所有的数据，存入palList
        List<PALRepositoryModel> tmpPalList = new ArrayList<>();   //已选分类和搜索框值
        Set<String> levelSet = new HashSet<>();                 //已选层级id
        // levelValue is a comma-separated list of level ids and must not be null; blanks are
        // dropped, so "1,,3" gives the set {1, 3}, and an empty string gives an empty set, which
        // disables the level filter.
        String[] selectValueArr = levelValue.split(",");        //已选层级id
        for(int i = 0; i < selectValueArr.length; ++i) {        //已选层级id
            if (!UtilString.isEmpty(selectValueArr[i])) {
                levelSet.add(selectValueArr[i]);
            }
        }
        Set<String> permVerIds = new HashSet <String>();//使用该set来判断是否有权限 空的时候为全查
        if(UtilString.isNotEmpty(teamId)){//team为空时,所有的permVerIds都是有权限的
            // getPermRepositoryVersionIds returns version ids, so permission is checked against
            // model.getVersionId() rather than the entry id.
            permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, this._uc.getUID(), null, null);
        }

        // The property and relation cache lookups further down run only for entries that passed
        // the earlier checks, and only when their selection set is non-empty.
        for (PALRepositoryModel model : palList) {
            if (!model.isUse()) {
                continue;
            }
            // The name search is a case-insensitive substring match, done by upper-casing both the
            // name and the search text.
            if (!UtilString.isEmpty(searchInput) && !model.getName().toUpperCase().contains(searchInput.toUpperCase())) {//搜索框字段
                continue;
            }
            // Levels are compared as strings, so the level number is joined with an empty string
            // to match the ids parsed from levelValue.
            if (levelSet.size() > 0 && !levelSet.contains(model.getLevel() + "")) {//标签页的层级id
                continue;
            }
            if (typeList.size() > 0 && !typeList.contains(model.getMethodId())) {   //filters[选择的类型]
                continue;
            }
            // An entry is dropped when it is published and publish is not chosen, stopped and stop
            // is not chosen, or in design (not stopped, published or in approval) and designer is
            // not chosen. With statusList [publish], a stopped entry is dropped, while an entry in
            // approval that is neither published nor stopped matches no clause and is kept.
            if (statusList.size() > 0 && (model.isPublish() && !statusList.contains("publish") || model.isStop() && !statusList.contains("stop") || !statusList.contains("designer") && !model.isStop() && !model.isPublish() && !model.isApproval())) {//选择的状态
                continue;
            }
            // When teamId is empty permVerIds stays empty, and the teamId test here keeps that
            // empty set from rejecting every entry.
            if (UtilString.isNotEmpty(teamId) && !permVerIds.contains(model.getVersionId())) {//权限
                continue;
            }

            if (l1Set.size() > 0) {
                // A missing L1 property counts as no match, so once any L1 name is selected,
                // entries without that property are excluded; L2 and L3 below follow the same
                // rule.
                PALRepositoryPropertyModel l1PropModel =  PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L1");
                if (l1PropModel == null || !l1Set.contains(l1PropModel.getPropertyValue())) { continue;}
            }

            if (l2Set.size() > 0) {
                PALRepositoryPropertyModel l2PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L2");
                if (l2PropModel == null || !l2Set.contains(l2PropModel.getPropertyValue())) { continue;}
            }

            if (l3Set.size() > 0) {
                PALRepositoryPropertyModel l3PropModel =  PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L3");
                if (l3PropModel == null || !l3Set.contains(l3PropModel.getPropertyValue())) {continue;}
            }

            if (deptSet.size() > 0) {
                // Issuing departments are read from the designer shape relations stored under
                // Issuing_department; an entry with no such relation is excluded as soon as a
                // department filter is set.
                List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getByFileId(model.getId(), "Issuing_department");
                if (list == null || list.size() == 0) {
                    continue;
                }
                boolean flag = false;
                for (DesignerShapeRelationModel relation : list) {
                    // Only relations with an empty shapeId are considered; any relation that
                    // carries a shapeId is skipped.
                    if (!UtilString.isEmpty(relation.getShapeId())) {
                        continue;
                    }
                    // relationShapeText holds JSON whose id is compared with the department set;
                    // one matching relation is enough to keep the entry.
                    JSONObject obj = JSONObject.parseObject(relation.getRelationShapeText());
                    String id = obj.getString("id");
                    if (deptSet.contains(id)) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    continue;
                }
            }

            tmpPalList.add(model);
        }
        return tmpPalList;
    }


    // 根据自定义过滤名称处理后的数据
    private String handleCustomFilterName(String name) {
        // Cuts off everything up to and including the last dot, then as many further characters as
        // SubUtil.getQuantity returns for the remainder, and trims the rest. Without a dot,
        // lastIndexOf gives -1, the prefix is empty and the whole name is only trimmed. For "1.2
        // Sales" the prefix is "1.", and the result starts after it, skipping the length that
        // getQuantity returns for "2 Sales". A null name throws.
        String str1 = "";
        String str2 = "";

        str1 = name.substring(0, name.lastIndexOf(".") + 1);
        if(UtilString.isNotEmpty(str1)){
            String end = name.substring(name.lastIndexOf(".")+1);
            int len = Integer.valueOf(SubUtil.getQuantity(end).length());
            str2 = name.substring(str1.length()+len,name.length());
        }else{
            str2 = name;
        }

        return str2.trim();
    }
    /**
     * Walks the organization depth first: each sub department is appended before its own
     * descendants, so the list comes out in pre-order. The recursion is as deep as the tree, and a
     * null or empty child list ends that branch.
     */
    private  void getAllSubDepartments(String deptId,List<DepartmentModel> result){
        List<DepartmentModel> subModels = SDK.getORGAPI().getSubDepartments(deptId);
        if(subModels!=null && subModels.size()>0){
            for (DepartmentModel model:subModels) {
                result.add(model);
                getAllSubDepartments(model.getId(),result);
            }
        }
    }

    /**
     * 选择文件类型下拉框赋初值
     * */
    public String queryTerms5(UserContext uc, RequestParams params) {
        // Feeds the file-type dropdown and the department and architecture trees; queryTerms6 and
        // queryTerms7 build the same two trees with identical queries, so the three stay in step
        // only if they are edited together.
        ResponseObject ro = ResponseObject.newOkResponse();

        Map<String, Object> fileType = new HashMap<>();
        ArrayList<Map> fileTypes = new ArrayList<>();

        // The termsKey values totalFile, processFile, policyFile, guideFile and formFile are the
        // fileType values that fileStatistics and citationAnalysis recognise.
        fileType = new HashMap<>();
        fileType.put("termsKey","totalFile");
        fileType.put("termsVal","全部");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","processFile");
        fileType.put("termsVal","流程");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","policyFile");
        fileType.put("termsVal","制度");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","guideFile");
        fileType.put("termsVal","操作指导");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","formFile");
        fileType.put("termsVal","表单/模板");
        fileTypes.add(fileType);

        ro.put("fileTypes",fileTypes);

        //获取公司所有部门树
        List<RowMap> deptMaps = DBSql.getMaps(
                "SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')", new Object[]{});
        // Only open departments of one fixed company are loaded, minus a fixed list of excluded
        // ids. Each row becomes a node with ID, PARENTID, name, ORDERINDEX, TLEVEL and nodeType
        // dept. Here ORDERINDEX and TLEVEL stay strings, unlike the frame nodes below.
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<>();
        for(RowMap deptMap:deptMaps) {
            Map<String, Object> deptNode = new HashMap<>();
            nodeType = "dept";
            deptNode.put("ID",deptMap.getString("ID"));
            deptNode.put("PARENTID",deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name",deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX",deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL",deptMap.getString("LAYER"));
            deptNode.put("nodeType",nodeType);
            deptNodes.add(deptNode);
        }
        List<Map> deptTreeNodes = TreeUtil.buildTree("1",deptNodes,"0","dept","3",null);  //公司，父级，部门

        //获取公司所有职责树
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        // Level-1 frames with a non-null FRAMETYPE are the roots; getChildFrame is called for each
        // root id with hasRoot Y, and all of its results are flattened into fieldMaps.
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[]{});
        String hasRoot = "Y";  //根节点
        if(null != L1Maps && !L1Maps.isEmpty()){
            for(RowMap l1Map:L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
                fieldMaps.addAll(frameList);
            }
        }
        ArrayList<Map> fieldNodes = new ArrayList<>();
        for(Map fieldMap:fieldMaps) {
            Map<String, Object> fieldNode = new HashMap<>();
            fieldNode.put("ID",String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID",String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name",String.valueOf(fieldMap.get("FRAMENAME")));
            // FRAMEORDERINDEX and FRAMELEVEL are turned into Integer; a null value becomes the
            // text null and Integer.valueOf throws NumberFormatException, so every frame needs
            // both values.
            fieldNode.put("ORDERINDEX",Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL",Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1",fieldNodes,"process",null,null,null);


        ro.put("deptTreeNodes",deptTreeNodes);
        ro.put("fieldTreeNodes",fieldTreeNodes);

        return ro.toString();
    }

    /**文件状态分类
     * */
    public String fileStatistics(UserContext uc, RequestParams params) {
        // Counts published, in-approval and stopped files after narrowing them by file type,
        // organization unit and architecture frame, and adds a consult count taken from the login
        // log.
        ResponseObject ro = ResponseObject.newOkResponse();

        String fileType = params.get("fileType"); //文件类型
        String unit = params.get("unit"); //组织单元
        String field = params.get("field"); //个人职责
        //某一条件有值而另一条件为all时，清空其余条件
        if((UtilString.isNotEmpty(fileType)&&"all".equals(unit)) || (UtilString.isNotEmpty(fileType)&&"all".equals(field))){
            unit = "";
            field = "";
        }
        if((UtilString.isNotEmpty(unit)&&"all".equals(fileType)) || (UtilString.isNotEmpty(unit)&&"all".equals(field))){
            fileType = "";
            field = "";
        }
        if((UtilString.isNotEmpty(field)&&"all".equals(fileType)) || (UtilString.isNotEmpty(field)&&"all".equals(unit))){
            fileType = "";
            unit = "";
        }
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> fieldList = new ArrayList<>();
        // Only rows of the four listed method ids are loaded; EXT6, EXT3 and EXT5 are aliased to
        // PUBDEPT, POLICYTYPE and FILESTATE so that later code reads them by those names.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT ID AS FILEID,EXT6 AS PUBDEPT,PLPARENTID,PLMETHODID,EXT3 AS POLICYTYPE,EXT5 AS FILESTATE,ISSTOP,ISAPPROVAL,ISPUBLISH  FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID in ('process.epc','process.flowchart','control.policy','data.form')", new Object[]{});
        ArrayList<RowMap> fileHandleMaps = new ArrayList<>();

        //查询是否有类型
        if(null != fileType && !fileType.equals("")) {
            fileHandleMaps = new ArrayList<>();
            // totalFile and all keep every row; any other unrecognised fileType leaves the list
            // empty, because fileRowMaps is replaced by fileHandleMaps at the end of this block.
            if (fileType.equals("totalFile")||fileType.equals("all")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            }
            if (fileType.equals("processFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("process.epc") || fileRowMap.getString("PLMETHODID").equals("process.flowchart")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            // A policy here is any control.policy row whose type is not I/O_L4, and a guide is any
            // row typed I/O_L4 whatever its method; both tests call equals on POLICYTYPE, so it
            // must not be null for these two choices.
            if (fileType.equals("policyFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("control.policy") && !fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            if (fileType.equals("guideFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("POLICYTYPE").equals("I/O_L4")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            if (fileType.equals("formFile")) {
                for (RowMap fileRowMap : fileRowMaps) {
                    if (fileRowMap.getString("PLMETHODID").equals("data.form")) {
                        fileHandleMaps.add(fileRowMap);
                    }
                }
            }
            fileRowMaps=fileHandleMaps;

        }
        // The consult count starts as the number of login-log rows with LOGTYPE 3 and is replaced
        // only when a specific unit is chosen.
        String sql="SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE LOGTYPE = '3'";
        String count = DBSql.getString(sql);
        //查询是否有单元
        if (null != unit && !unit.equals("")) {
            if ("all".equals(unit)) {
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                // A specific unit replaces the consult count with the number of log rows whose
                // USERDEPTNAME contains the unit's name, and keeps files whose PUBDEPT text
                // contains the id of any department that getChildDept returns for that unit.
                String name = SDK.getORGAPI().getDepartmentById(unit).getName();
                String sql2="SELECT count(*) FROM BO_EU_USER_LOGIN_LOG WHERE instr(USERDEPTNAME,?)>0  ";
                 count = DBSql.getString(sql2, new Object[]{name});
                 fileHandleMaps = new ArrayList<>();
                deptIDList = new ArrayList<>();
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                Set<String> addedFileIds = new HashSet<>();
                for (String deptID : deptIDList) {
                    for (RowMap fileRowMap : fileRowMaps) {
                        // PUBDEPT is matched by substring; a file with several matching
                        // departments is still added only once.
                        if (fileRowMap.getString("PUBDEPT").contains(deptID) && addedFileIds.add(fileRowMap.getString("FILEID"))) {
                            fileHandleMaps.add(fileRowMap);
                        }
                    }
                }
            }
            fileRowMaps=fileHandleMaps;
        }
        //查询是否有个人职责
        if (null != field && !field.equals("")) {
            if ("all".equals(field)) {
                for (RowMap fileRowMap : fileRowMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            } else {
                fileHandleMaps = new ArrayList<>();
                fieldList = new ArrayList<>();
                // Files are kept when PLPARENTID equals the id of any frame that getChildFrame
                // returns for the chosen frame; hasRoot is empty here, unlike the Y used when
                // building the tree.
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for (Map fieldMap : fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for (RowMap fileRowMap : fileRowMaps) {
                        if (fileRowMap.getString("PLPARENTID").equals(fieldID)) {
                            fileHandleMaps.add(fileRowMap);
                        }
                    }
                }
            }
            fileRowMaps=fileHandleMaps;
        }

            Integer publishedCount = 0;
            Integer inApprovalCount = 0;
            Integer expiredCount = 0;
            Integer consultCount = 0;

            // Each row is tested against all three states on its own, so one row can count in more
            // than one total; published needs both ISPUBLISH and the FILESTATE value to be 1.
            if (null != fileRowMaps && !fileRowMaps.isEmpty()) {
                for (RowMap fileRowMap : fileRowMaps) {
                    String isStop = fileRowMap.getString("ISSTOP");
                    String isPublish = fileRowMap.getString("FILESTATE");
                    String isAppoval = fileRowMap.getString("ISAPPROVAL");
                    String publis = fileRowMap.getString("ISPUBLISH");
                    //已发布  过期 审批中
                    if("1".equals(publis) && "1".equals(isPublish)){
                        publishedCount=publishedCount+1;
                    }
                    if("1".equals(isAppoval)){
                        inApprovalCount++;
                    }
                    if("1".equals(isStop)){
                        expiredCount = expiredCount+1;
                    }

                }
                ro.put("publishedCount", publishedCount);
                ro.put("inApprovalCount", inApprovalCount);
                ro.put("expiredCount", expiredCount);
                // consultCount is the login-log count string, not a count of the filtered files,
                // so filters other than a specific unit leave it at the overall figure.
                ro.put("consultCount", count);

            } else {
                // With no rows left the response carries a message and zero counts, and
                // consultCount is then the integer 0 instead of the login-log figure.
                ro.ok("暂无文件");
                publishedCount = 0;
                inApprovalCount = 0;
                expiredCount = 0;
                consultCount = 0;
                ro.put("publishedCount", publishedCount);
                ro.put("inApprovalCount", inApprovalCount);
                ro.put("expiredCount", expiredCount);
                ro.put("consultCount", consultCount);
            }

        return ro.toString();
    }
    /**
     * Returns the relationShapeText field of the JSON stored for one property of one repository
     * entry; it returns an empty string when there is no value, when the field is empty, or when
     * the lookup or the parsing throws.
     */
    public String getArrtValue(String plId,String ArrtKey,String type){
        String arrtValue = "";
        try{
            String sql = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID = ?";
            String relatFileJson = DBSql.getString(sql, new Object[]{plId, ArrtKey});
            //  解析JSON获取文件名
            if(UtilString.isNotEmpty(relatFileJson)){
                JSONObject parseObject = JSONObject.parseObject(relatFileJson);
                String fileNames = parseObject.getString("relationShapeText");
                if(UtilString.isNotEmpty(fileNames)){
                    arrtValue = fileNames;
                }
            }
        }catch(Exception e){
        }
        return arrtValue;
    }
    /**
     *部门文件数量 取数获取部门文件数量（变更信息）
     * */
    public String deptFileCount(UserContext uc, RequestParams params,List<RowMap> fileRowMaps){
        // Each stored row whose TYPE is 部门文件数量 becomes one response key, its NAME, with its
        // NODEDATA text as the value; the figures are read as they are stored, so this call shows
        // whatever those rows last held.
        ResponseObject ro = ResponseObject.newOkResponse();
        List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "部门文件数量").list();
        for(BO bo:list){
            ro.put(bo.getString("NAME"),bo.getString("NODEDATA"));
        }

        return ro.toString();
    }
    /**
     * 部门文件年度更新率 取数获取部门文件年度更新率
     * */
    public String deptFileYearRenewRate(UserContext uc, RequestParams params,List<RowMap> fileRowMaps){
        // Same read as deptFileCount for rows of type 部门文件年度更新率: NAME becomes the key and NODEDATA
        // the value, with no computation in this method.
        ResponseObject ro = ResponseObject.newOkResponse();
        List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "部门文件年度更新率").list();
        for(BO bo:list){
            ro.put(bo.getString("NAME"),bo.getString("NODEDATA"));
        }
        return ro.toString();
    }
    /**
     * 部门文件年度更新情况 取数获取部门文件年度更新情况
     * */
    public String deptFileYearRenewSituation(UserContext uc, RequestParams params){
        // Same read for rows of type 部门文件年度更新情况, copied into the response as NAME to NODEDATA
        // pairs.
        ResponseObject ro = ResponseObject.newOkResponse();
        List<BO> list = SDK.getBOAPI().query("BO_EU_FILE_OPERATIONNODE").addQuery("TYPE = ", "部门文件年度更新情况").list();
        for(BO bo:list){
            ro.put(bo.getString("NAME"),bo.getString("NODEDATA"));
        }
        return ro.toString();
    }
    /**
     * 选择组织单元和个人职责下拉框赋初值
     * */
    public String queryTerms6(UserContext uc, RequestParams params) {
        // Builds the same department and architecture trees as queryTerms5, with the same queries
        // and node shapes, but without the file-type list.
        ResponseObject ro = ResponseObject.newOkResponse();

        //获取公司所有部门树
        List<RowMap> deptMaps = DBSql.getMaps(
                "SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')", new Object[]{});
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<>();
        for(RowMap deptMap:deptMaps) {
            Map<String, Object> deptNode = new HashMap<>();
            nodeType = "dept";
            deptNode.put("ID",deptMap.getString("ID"));
            deptNode.put("PARENTID",deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name",deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX",deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL",deptMap.getString("LAYER"));
            deptNode.put("nodeType",nodeType);
            deptNodes.add(deptNode);
        }
        List<Map> deptTreeNodes = TreeUtil.buildTree("1",deptNodes,"0","dept","3",null);  //公司，父级，部门

        //获取公司所有职责树
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[]{});
        String hasRoot = "Y";  //根节点
        if(null != L1Maps && !L1Maps.isEmpty()){
            for(RowMap l1Map:L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
                fieldMaps.addAll(frameList);
            }
        }
        ArrayList<Map> fieldNodes = new ArrayList<>();
        for(Map fieldMap:fieldMaps) {
            Map<String, Object> fieldNode = new HashMap<>();
            fieldNode.put("ID",String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID",String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name",String.valueOf(fieldMap.get("FRAMENAME")));
            fieldNode.put("ORDERINDEX",Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL",Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1",fieldNodes,"process",null,null,null);


        ro.put("deptTreeNodes",deptTreeNodes);
        ro.put("fieldTreeNodes",fieldTreeNodes);

        return ro.toString();
    }
    /**
     * 文件发布时间分布 取数获取文件发布时间分布
     * */
    public String filePubTimeDistribution(UserContext uc, RequestParams params) throws ParseException {
        // Groups files that are published, not stopped and in file state 1 by how long ago their
        // effective date was, and counts each group by file type. Unit and field narrow the rows
        // the same way as in fileStatistics, and there is no file-type filter.
        ResponseObject ro = ResponseObject.newOkResponse();

        String unit = params.get("unit");
        String field = params.get("field");
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> fieldList = new ArrayList<>();
        List<RowMap> fileMaps = DBSql.getMaps("SELECT ID AS FILEID,PLMETHODID,EXT3 AS POLICYTYPE, EXT6 AS PUBDEPT,PUBLISHDATE AS PUBDATETIME,EXT5 AS FILESTATE,PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ISPUBLISH = 1 AND ISSTOP =0 AND EXT5 = '1' AND PLMETHODID in ('process.epc','control.policy','process.flowchart','data.form')", new Object[]{});

        ArrayList<RowMap> fileHandleMaps = new ArrayList<>();
        // There is no all-normalisation here: unit and field are applied one after the other
        // whenever they are given.
        if(UtilString.isNotEmpty(unit)){
            if("all".equals(unit)){
                for(RowMap fileRowMap:fileMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            }else {
                fileHandleMaps = new ArrayList<>();
                deptIDList = new ArrayList<>();
                deptIDList = GetNodesUtil.getChildDept(unit,deptIDList);  //部门id 数组
                // addedFileIds.add returns false for a FILEID that is already taken, which stops a
                // second matching department from adding the row again; kept rows come out grouped
                // by the order of deptIDList.
                Set<String> addedFileIds = new HashSet<>();
                for(String deptID:deptIDList){
                    for(RowMap fileMap:fileMaps) {
                        if(fileMap.getString("PUBDEPT").contains(deptID) && addedFileIds.add(fileMap.getString("FILEID"))){
                            fileHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            // "all" appends to a list that starts empty here, so it keeps every row once.
            fileMaps=fileHandleMaps;
        }
        if(UtilString.isNotEmpty(field)){
            if("all".equals(field)){
                // A field of all copies the current rows into a fresh list, which leaves the
                // selection unchanged.
                fileHandleMaps = new ArrayList<>();
                for(RowMap fileRowMap:fileMaps) {
                    fileHandleMaps.add(fileRowMap);
                }
            }else {
                fileHandleMaps = new ArrayList<>();
                fieldList = new ArrayList<>();
                fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
                for(Map fieldMap:fieldList) {
                    String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                    for (RowMap fileMap : fileMaps) {
                        if (fileMap.getString("PLPARENTID").equals(fieldID)) {
                            fileHandleMaps.add(fileMap);
                        }
                    }
                }
            }
            fileMaps=fileHandleMaps;
        }

        // Ages are measured from today's date in the server's default time zone.
        LocalDate nowDate =  LocalDate.now();  //当前时间

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //按生效时间距今的时长分组
        ArrayList<RowMap> month6InFileMaps = new ArrayList<>();
        ArrayList<RowMap> year1InFileMaps = new ArrayList<>();
        ArrayList<RowMap> year2InFileMaps = new ArrayList<>();
        ArrayList<RowMap> year3InFileMaps = new ArrayList<>();
        ArrayList<RowMap> year3OutFileMaps = new ArrayList<>();


        ArrayList<Map> fileCountMaps = new ArrayList<>();

        if(null != fileMaps && !fileMaps.isEmpty()){
            for(RowMap fileMap:fileMaps) {
                // Any exception for a row, such as an unparseable date, skips only that row.
                try {
                LocalDate PUBDATETIME = null;
                String publishDate = "";
                String plId = fileMap.getString("FILEID");
                String moethodId = fileMap.getString("PLMETHODID");

                // The effective date comes from the cached properties, not from PUBDATETIME:
                // form_effective_date for forms and effective_date for everything else. If several
                // properties match, the last one in the list wins.
                List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(plId);
                if(repositoryPropertyList!=null && repositoryPropertyList.size()>0){

                    for (PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList) {
                        if("data.form".equals(moethodId)){

                            if("form_effective_date".equals(repositoryPropertyModel.getPropertyId())){

                                publishDate = repositoryPropertyModel.getPropertyValue();
                            }
                        }else {
                            if("effective_date".equals(repositoryPropertyModel.getPropertyId())){

                                publishDate = repositoryPropertyModel.getPropertyValue();
                            }
                        }
                    }
                }
                if(UtilString.isNotEmpty(publishDate)){
                    // Values longer than 11 characters are cut to their first 10, the length of a
                    // yyyy-MM-dd date, which drops any time part.
                    if(publishDate.length()>11){

                        publishDate =publishDate.substring(0,10);
                    }
                    // Only values that contain a dash and do not contain the character 年 are
                    // parsed as ISO dates; anything else leaves PUBDATETIME null and the row is
                    // skipped.
                    if(!publishDate.contains("年")&&publishDate.contains("-")){

                        PUBDATETIME = LocalDate.parse(publishDate);
                    }
                }

                if(PUBDATETIME==null){continue;}
                // Period.between yields years, months and days, and the five tests below are
                // disjoint and cover every period. A period of 0 years 7 months lands in the
                // 6-months-to-1-year bucket, 1 year 11 months in 1 to 2 years, and an effective
                // date after today gives a negative period that falls in the first bucket.
                Period betweenDate = Period.between(PUBDATETIME, nowDate);

                if(betweenDate.getYears()<1&&betweenDate.getMonths()<6){
                    month6InFileMaps.add(fileMap);
                }
                if(betweenDate.getMonths()>=6&&betweenDate.getYears()<1){
                    year1InFileMaps.add(fileMap);
                }
                if(betweenDate.getYears()>=1&&betweenDate.getYears()<2){
                    year2InFileMaps.add(fileMap);
                }
                if(betweenDate.getYears()>=2&&betweenDate.getYears()<3){
                    year3InFileMaps.add(fileMap);
                }
                if(betweenDate.getYears()>=3){
                    year3OutFileMaps.add(fileMap);
                }
                }catch (Exception e){}
            }
        }else {
            // With no rows the message is set, but the five buckets below are still returned with
            // all counts at zero.
            ro.ok("暂无文件");
        }

        // Each of the five blocks below resets these counters and emits one map, so the response
        // always has five entries in a fixed order, even when a bucket is empty.
        Integer processFileCount=0;
        Integer policyFileCount=0;
        Integer guideFileCount=0;
        Integer formFileCount=0;

        // LinkedHashMap keeps timeSlot first and the counts in the order they are put.
        Map<String, Object> fileCountMap =new LinkedHashMap<>();

        if(null != month6InFileMaps && !month6InFileMaps.isEmpty()){
            for(RowMap month6InFileMap:month6InFileMaps){
                // Rows are classed by method and policy type: a policy needs POLICYTYPE null,
                // empty or regulation, and a guide needs I/O_L4. A control.policy row with any
                // other type is counted in none of the four.
                if(month6InFileMap.getString("PLMETHODID").equals("process.epc")||month6InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount++;
                }else if(month6InFileMap.getString("PLMETHODID").equals("control.policy")&&(null==month6InFileMap.getString("POLICYTYPE")||
                        month6InFileMap.getString("POLICYTYPE").equals("regulation")||month6InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount++;
                }else if(month6InFileMap.getString("PLMETHODID").equals("control.policy")&&month6InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount++;
                }else if(month6InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount++;
                }
            }
        }
        fileCountMap.put("timeSlot","【6个月内】");
        fileCountMap.put("processFileCount",processFileCount);
        fileCountMap.put("policyFileCount",policyFileCount);
        fileCountMap.put("guideFileCount",guideFileCount);
        fileCountMap.put("formFileCount",formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount=0;
        policyFileCount=0;
        guideFileCount=0;
        formFileCount=0;
        // Same classing as the first bucket, applied to files aged from 6 months to under 1 year.
        if(null != year1InFileMaps && !year1InFileMaps.isEmpty()){
            for(RowMap year1InFileMap:year1InFileMaps){
                if(year1InFileMap.getString("PLMETHODID").equals("process.epc")||year1InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount++;
                }else if(year1InFileMap.getString("PLMETHODID").equals("control.policy")&&(null==year1InFileMap.getString("POLICYTYPE")||
                        year1InFileMap.getString("POLICYTYPE").equals("regulation")||year1InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount++;
                }else if(year1InFileMap.getString("PLMETHODID").equals("control.policy")&&year1InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount++;
                }else if(year1InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount++;
                }
            }
        }
        fileCountMap =new LinkedHashMap<>();
        fileCountMap.put("timeSlot","【6个月~1年】");
        fileCountMap.put("processFileCount",processFileCount);
        fileCountMap.put("policyFileCount",policyFileCount);
        fileCountMap.put("guideFileCount",guideFileCount);
        fileCountMap.put("formFileCount",formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount=0;
        policyFileCount=0;
        guideFileCount=0;
        formFileCount=0;
        // Same classing, for files aged from 1 year to under 2 years.
        if(null != year2InFileMaps && !year2InFileMaps.isEmpty()){
            for(RowMap year2InFileMap:year2InFileMaps){
                if(year2InFileMap.getString("PLMETHODID").equals("process.epc")||year2InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount++;
                }else if(year2InFileMap.getString("PLMETHODID").equals("control.policy")&&(null==year2InFileMap.getString("POLICYTYPE")||
                        year2InFileMap.getString("POLICYTYPE").equals("regulation")||year2InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount++;
                }else if(year2InFileMap.getString("PLMETHODID").equals("control.policy")&&year2InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount++;
                }else if(year2InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount++;
                }
            }
        }
        fileCountMap =new LinkedHashMap<>();
        fileCountMap.put("timeSlot","【1年~2年】");
        fileCountMap.put("processFileCount",processFileCount);
        fileCountMap.put("policyFileCount",policyFileCount);
        fileCountMap.put("guideFileCount",guideFileCount);
        fileCountMap.put("formFileCount",formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount=0;
        policyFileCount=0;
        guideFileCount=0;
        formFileCount=0;
        // Same classing, for files aged from 2 years to under 3 years.
        if(null != year3InFileMaps && !year3InFileMaps.isEmpty()){
            for(RowMap year3InFileMap:year3InFileMaps){
                if(year3InFileMap.getString("PLMETHODID").equals("process.epc")||year3InFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount++;
                }else if(year3InFileMap.getString("PLMETHODID").equals("control.policy")&&(null==year3InFileMap.getString("POLICYTYPE")||
                        year3InFileMap.getString("POLICYTYPE").equals("regulation")||year3InFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount++;
                }else if(year3InFileMap.getString("PLMETHODID").equals("control.policy")&&year3InFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount++;
                }else if(year3InFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount++;
                }
            }
        }
        fileCountMap =new LinkedHashMap<>();
        fileCountMap.put("timeSlot","【2年~3年】");
        fileCountMap.put("processFileCount",processFileCount);
        fileCountMap.put("policyFileCount",policyFileCount);
        fileCountMap.put("guideFileCount",guideFileCount);
        fileCountMap.put("formFileCount",formFileCount);
        fileCountMaps.add(fileCountMap);

        processFileCount=0;
        policyFileCount=0;
        guideFileCount=0;
        formFileCount=0;
        // Same classing, for files aged 3 years or more.
        if(null != year3OutFileMaps && !year3OutFileMaps.isEmpty()){
            for(RowMap year3OutFileMap:year3OutFileMaps){
                if(year3OutFileMap.getString("PLMETHODID").equals("process.epc")||year3OutFileMap.getString("PLMETHODID").equals("process.flowchart")){
                    processFileCount++;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy")&&(null==year3OutFileMap.getString("POLICYTYPE")||
                        year3OutFileMap.getString("POLICYTYPE").equals("regulation")||year3OutFileMap.getString("POLICYTYPE").equals(""))){
                    policyFileCount++;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("control.policy")&&year3OutFileMap.getString("POLICYTYPE").equals("I/O_L4")){
                    guideFileCount++;
                }else if(year3OutFileMap.getString("PLMETHODID").equals("data.form")){
                    formFileCount++;
                }
            }
        }
        fileCountMap =new LinkedHashMap<>();
        fileCountMap.put("timeSlot","【3年以上】");
        fileCountMap.put("processFileCount",processFileCount);
        fileCountMap.put("policyFileCount",policyFileCount);
        fileCountMap.put("guideFileCount",guideFileCount);
        fileCountMap.put("formFileCount",formFileCount);
        fileCountMaps.add(fileCountMap);

        ro.put("fileCount",fileCountMaps);

        return ro.toString();
    }

    /**
     * 选择引用文件类型和组织单元下拉框赋初值
     * */
    public String queryTerms7(UserContext uc, RequestParams params) {
        // Builds the same two trees as queryTerms5 and returns them with the same five file-type
        // options, here placed after the trees.
        ResponseObject ro = ResponseObject.newOkResponse();

        //获取公司所有部门树
        List<RowMap> deptMaps = DBSql.getMaps(
                "SELECT ID,PARENTDEPARTMENTID,DEPARTMENTNAME,LAYER,ORDERINDEX FROM ORGDEPARTMENT WHERE COMPANYID='8911e732-b42a-4556-853f-ad32761bcbee' AND CLOSED='0' AND ID not in ('5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe','e79281b1-2f81-4895-b30e-9f96e9ad0e2c','53d3076d-cd2d-4f5b-bacb-8e93273e9f44','9c795620-93c6-485c-b9fa-93536c988da8','12d42abb-a58f-411b-8c71-0a421a27eafc','65048aee-157f-49f2-a2dc-5903dd26f519')", new Object[]{});
        String nodeType = null;
        ArrayList<Map> deptNodes = new ArrayList<>();
        for(RowMap deptMap:deptMaps) {
            Map<String, Object> deptNode = new HashMap<>();
            nodeType = "dept";
            deptNode.put("ID",deptMap.getString("ID"));
            deptNode.put("PARENTID",deptMap.getString("PARENTDEPARTMENTID"));
            deptNode.put("name",deptMap.getString("DEPARTMENTNAME"));
            deptNode.put("ORDERINDEX",deptMap.getString("ORDERINDEX"));
            deptNode.put("TLEVEL",deptMap.getString("LAYER"));
            deptNode.put("nodeType",nodeType);
            deptNodes.add(deptNode);
        }
        List<Map> deptTreeNodes = TreeUtil.buildTree("1",deptNodes,"0","dept","3",null);  //公司，父级，部门

        //获取公司所有职责树
        ArrayList<Map> frameList = new ArrayList<>();
        ArrayList<Map> fieldMaps = new ArrayList<>();
        List<RowMap> L1Maps = DBSql.getMaps("SELECT FRAMEID,FRAMENAME,FRAMETYPE,FRAMEORDERINDEX FROM BO_EU_PAL_FRAME WHERE FRAMELEVEL=1 AND FRAMETYPE IS NOT NULL ", new Object[]{});
        String hasRoot = "Y";  //根节点
        if(null != L1Maps && !L1Maps.isEmpty()){
            for(RowMap l1Map:L1Maps) {
                String L1ID = l1Map.getString("FRAMEID");
                frameList = new ArrayList<>();
                frameList = GetNodesUtil.getChildFrame(L1ID,hasRoot,frameList);
                fieldMaps.addAll(frameList);
            }
        }
        ArrayList<Map> fieldNodes = new ArrayList<>();
        for(Map fieldMap:fieldMaps) {
            Map<String, Object> fieldNode = new HashMap<>();
            fieldNode.put("ID",String.valueOf(fieldMap.get("FRAMEID")));
            fieldNode.put("PARENTID",String.valueOf(fieldMap.get("FRAMEPARENTID")));
            fieldNode.put("name",String.valueOf(fieldMap.get("FRAMENAME")));
            fieldNode.put("ORDERINDEX",Integer.valueOf(String.valueOf(fieldMap.get("FRAMEORDERINDEX"))));
            fieldNode.put("TLEVEL",Integer.valueOf(String.valueOf(fieldMap.get("FRAMELEVEL"))));
            fieldNodes.add(fieldNode);
        }
        List<Map> fieldTreeNodes = TreeUtil.buildTree("1",fieldNodes,"process",null,null,null);

        ro.put("deptTreeNodes",deptTreeNodes);
        ro.put("fieldTreeNodes",fieldTreeNodes);

        Map<String, Object> fileType = new HashMap<>();
        ArrayList<Map> fileTypes = new ArrayList<>();

        fileType = new HashMap<>();
        fileType.put("termsKey","totalFile");
        fileType.put("termsVal","全部");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","processFile");
        fileType.put("termsVal","流程");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","policyFile");
        fileType.put("termsVal","制度");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","guideFile");
        fileType.put("termsVal","操作指导");
        fileTypes.add(fileType);

        fileType = new HashMap<>();
        fileType.put("termsKey","formFile");
        fileType.put("termsVal","表单/模板");
        fileTypes.add(fileType);

        ro.put("fileTypes",fileTypes);

        return ro.toString();
    }

    /**
     * 引用次数分析 取数获取引用次数分析  不同条件筛选  和  首次进入页面 都查询
     * */
    public String citationAnalysis(UserContext uc, RequestParams params) {
        // Measures how often the selected files are cited in the RELEVANTFILE and SUPPORTFILE text
        // of all stored files with state 1. With any filter given, it computes the figures by
        // scanning; with none, it reads stored totals instead.
        ResponseObject ro = ResponseObject.newOkResponse();

        String unit = params.get("unit");
        String field = params.get("field");
        String fileType = params.get("fileType");
        // sdf turns each MODIFYDATETIME into text, which is parsed again below with the same
        // pattern to get a LocalDateTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ArrayList<String> deptIDList = new ArrayList<>();
        ArrayList<Map> fieldList = new ArrayList<>();

        // fileRowMaps stays the full list, because every filter below assigns a new list to
        // fileRowMaps1; the rate's denominator and the rows searched for citations therefore
        // always cover all files.
        List<RowMap> fileRowMaps = DBSql.getMaps("SELECT FILEID,PLPARENTID,PLMETHODID,POLICYTYPE,PLPARENTID,PUBDEPT,MODIFYDATETIME,RELEVANTFILE,SUPPORTFILE FROM BO_EU_PAL_FILE1 WHERE FILESTATE='1'", new Object[]{});
        List<RowMap> fileRowMaps1 = fileRowMaps;
        ArrayList<RowMap> fileHandleMaps = new ArrayList<>();

        if(null != fileType && !fileType.equals("")) {
            fileHandleMaps = new ArrayList<>();
            if (fileType.equals("totalFile")||fileType.equals("all")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    fileHandleMaps.add(fileRowMap1);
                }
            }
            if (fileType.equals("processFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("process.epc") || fileRowMap1.getString("PLMETHODID").equals("process.flowchart")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("policyFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    // Policy and guide follow the same rules as in filePubTimeDistribution: null,
                    // empty or regulation for a policy, I/O_L4 for a guide.
                    if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && (null == fileRowMap1.getString("POLICYTYPE") ||
                            fileRowMap1.getString("POLICYTYPE").equals("regulation") || fileRowMap1.getString("POLICYTYPE").equals(""))) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("guideFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("control.policy") && fileRowMap1.getString("POLICYTYPE").equals("I/O_L4")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            if (fileType.equals("formFile")) {
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLMETHODID").equals("data.form")) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            fileRowMaps1=fileHandleMaps;
        }
        //查询是否有单元
        if (null != unit && !unit.equals("")) {
            // Here all copies the rows into a fresh list, which leaves the selection unchanged.
            if ("all".equals(unit)) {
                fileHandleMaps = new ArrayList<>();
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    fileHandleMaps.add(fileRowMap1);
                }
            } else {
                fileHandleMaps = new ArrayList<>();
                deptIDList = new ArrayList<>();
                deptIDList = GetNodesUtil.getChildDept(unit, deptIDList);
                // The outer loop is over departments; a file whose PUBDEPT text contains more
                // than one matching department id is still added only once.
                Set<String> addedFileIds = new HashSet<>();
                for (String deptID : deptIDList) {
                    for (RowMap fileRowMap1 : fileRowMaps1) {
                        if (fileRowMap1.getString("PUBDEPT").contains(deptID) && addedFileIds.add(fileRowMap1.getString("FILEID"))) {
                            fileHandleMaps.add(fileRowMap1);
                        }
                    }
                }
            }
            fileRowMaps1=fileHandleMaps;
        }
        //查询是否有个人职责
        if (null != field && !field.equals("") && !"all".equals(field)) {
            fileHandleMaps = new ArrayList<>();
            fieldList = new ArrayList<>();
            fieldList = GetNodesUtil.getChildFrame(field, "", fieldList);
            for (Map fieldMap : fieldList) {
                String fieldID = String.valueOf(fieldMap.get("FRAMEID"));
                for (RowMap fileRowMap1 : fileRowMaps1) {
                    if (fileRowMap1.getString("PLPARENTID").equals(fieldID)) {
                        fileHandleMaps.add(fileRowMap1);
                    }
                }
            }
            fileRowMaps1=fileHandleMaps;
        }

        // NumberFormat follows the default locale, giving at most two decimals with that locale's
        // decimal and grouping marks, so 1234.567 may print as 1,234.57.
        NumberFormat numberformat = NumberFormat.getInstance();
        numberformat.setMaximumFractionDigits(2);  //保留两位小数
        Integer appearNum = 0;
        // fileTotalNum counts every state-1 file, and fileRageNum counts the rows left after
        // filtering.
        Integer fileTotalNum = fileRowMaps.size();
        Integer fileRageNum = fileRowMaps1.size();
        Integer lastNum = 0;
        Integer nowNum = 0;

        LinkedHashMap<String, Object> quoteDetail = new LinkedHashMap<>();
        String quoteRate = "0";
        String quoteAvg = "0";
        Integer quoteAdded = 0;
        String quoteAddedString = "0";



        // nowMonth is the current year and month, and only the scanning branch compares against
        // it.
        LocalDate nowDate =  LocalDate.now();  //当前时间
        YearMonth nowMonth = YearMonth.from(nowDate);

        //不同条件筛选
        if((null != fileType && !fileType.equals("")) || (null != unit && !unit.equals("")) || (null != field&&!field.equals(""))){
            if(null != fileRowMaps1 && !fileRowMaps1.isEmpty()){
                // The work grows as the number of selected files times the number of all files. A
                // row that mentions the id in both RELEVANTFILE and SUPPORTFILE adds 2, and the
                // match is on the id as a substring of the stored text.
                for(RowMap fileRowMap1:fileRowMaps1) {
                    String FILEID = fileRowMap1.getString("FILEID");
                    for (RowMap fileRowMap : fileRowMaps) {
                        String RELEVANTFILE = fileRowMap.getString("RELEVANTFILE");
                        String SUPPORTFILE = fileRowMap.getString("SUPPORTFILE");

                        if(null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)){
                            appearNum++;
                        }
                        if(null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)){
                            appearNum++;
                        }

                        // Each row needs a MODIFYDATETIME, because formatting a null value throws.
                        Timestamp MODIFYDATETIME = fileRowMap.getTimestamp("MODIFYDATETIME");

                        String modifyTimeString = sdf.format(MODIFYDATETIME);

                        LocalDateTime modifyDatetime = LocalDateTime.parse(modifyTimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));


                        // Year and month are compared: nowNum counts rows changed up to the end of
                        // this month, lastNum rows changed before this month.
                        if(!YearMonth.from(modifyDatetime).isAfter(nowMonth)){
                            if(null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)){
                                nowNum++;
                            }
                            if(null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)){
                                nowNum++;
                            }
                        }

                        if(YearMonth.from(modifyDatetime).isBefore(nowMonth)){
                            if(null != RELEVANTFILE && !RELEVANTFILE.equals("") && RELEVANTFILE.contains(FILEID)){
                                lastNum++;
                            }
                            if(null != SUPPORTFILE && !SUPPORTFILE.equals("") && SUPPORTFILE.contains(FILEID)){
                                lastNum++;
                            }
                        }
                    }
                }
                // quoteRate is citations per 100 files of the whole set, and quoteAvg is citations
                // per selected file; 3 citations with 8 files in all and 2 selected give 37.5 and
                // 1.5.
                quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);
                quoteAvg =numberformat.format((float)appearNum / (float)fileRageNum);
                // nowNum minus lastNum leaves only citations from rows modified in the current
                // month. With 5 citations, 2 of them in rows changed this month and 3 earlier,
                // nowNum is 5, lastNum is 3 and quoteAdded is 2. Rows modified in a later month
                // count only in appearNum.
                quoteAdded  = nowNum - lastNum;

                quoteDetail = new LinkedHashMap<>();
                quoteDetail.put("quoteAvg",quoteAvg);
                quoteDetail.put("quoteAdded",quoteAdded);

                ro.put("quoteRate",quoteRate);
                ro.put("quoteDetail",quoteDetail);
            }else {
                // With no selected rows, the rate and average are returned as the string 0 and
                // quoteAdded as the integer 0.
                ro.ok("暂无文件");

                quoteDetail = new LinkedHashMap<>();
                quoteDetail.put("quoteAvg","0");
                quoteDetail.put("quoteAdded",0);

                ro.put("quoteRate","0");
                ro.put("quoteDetail",quoteDetail);
            }


        }else {  //首次进入页面
            // On a first visit three stored totals are read, keyed by GROUPIDMAIN with GROUPIDEXT1
            // total, instead of scanning. fileRowMaps1 is still the full list here, so the rate
            // and the average share one denominator and the average equals the rate divided by
            // 100.
            appearNum = DBSql.getInt("SELECT COUNTOFGROUP AS appearNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='appearNum' AND GROUPIDEXT1='total'", "appearNum");
            lastNum = DBSql.getInt("SELECT COUNTOFGROUP AS lastNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='lastNum' AND GROUPIDEXT1='total'", "lastNum");
            nowNum = DBSql.getInt("SELECT COUNTOFGROUP AS nowNum FROM BO_EU_PAL_FILE_GROUPCOUNT WHERE GROUPIDMAIN='nowNum' AND GROUPIDEXT1='total'", "nowNum");

            // A zero total returns 0 instead of dividing.
            if(fileTotalNum == 0){
                quoteRate = "0";
            }else {
                quoteRate = numberformat.format((float) appearNum / (float) fileTotalNum * 100);
            }
            if (fileRageNum == 0){
                quoteAvg = "0";
            }else {
                quoteAvg = numberformat.format((float) appearNum / (float) fileRageNum);
            }

            quoteAdded = nowNum - lastNum;
            // In this branch quoteAdded goes out as a string, scaled down by magnitude: 150
            // becomes 15, 2500 becomes 25 and 12340 becomes 12.34. Values below 100, negative ones
            // included, are left as they are.
            quoteAddedString = String.valueOf(quoteAdded);

            //按数量级缩放新增引用数
            if (quoteAdded >= 100 && quoteAdded < 1000) {
                quoteAddedString = numberformat.format((float) quoteAdded / 10) ;
            }else if(quoteAdded >= 1000 && quoteAdded < 10000){
                quoteAddedString = numberformat.format((float) quoteAdded / 100);
            }else if(quoteAdded>=10000){
                quoteAddedString = numberformat.format((float) quoteAdded / 1000);
            }

            quoteDetail = new LinkedHashMap<>();
            quoteDetail.put("quoteAvg",quoteAvg);
            quoteDetail.put("quoteAdded",quoteAddedString);

            ro.put("quoteRate",quoteRate);
            ro.put("quoteDetail",quoteDetail);
        }

        return ro.toString();
    }


}
