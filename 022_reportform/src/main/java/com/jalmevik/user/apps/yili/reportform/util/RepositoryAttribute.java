/*
 * Builds, for each attribute key, a JSON object describing an attribute value of a cached
 * repository file, either at file level from stored properties or for one shape from its
 * dataAttributes JSON. Both methods fill the same fields: ref, type, attrId, attrTitle, text (a
 * comma-joined display string) and value (a JSON array of the referenced items). Relation
 * attributes are resolved through the designer shape relation cache, either to the first in-use
 * repository file with a version id or to shape text. Org attributes are resolved to department,
 * position, role and user names through the org API. Single and double quotes in text are replaced
 * with HTML entities.
 */
package com.jalmevik.user.apps.yili.reportform.util;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.util.StringUtils;

public class RepositoryAttribute {



	/**
	 * Returns a map from attribute key to its JSON description for the cached file with this id.
	 * The map is empty when the file's method has no valid-and-used attributes. An entry appears
	 * only for a stored property whose id matches a definition marked in use, so a configured
	 * attribute with no stored property has no entry.
	 */
	public Map<String, JSONObject> queryRepositoryAttributeById(String uuid){
		Map<String, JSONObject> result = new HashMap<>(); 
		
		// The id must be present in the cache, because its workspace and method ids select the
		// attribute definitions below.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		//获取启用的属性
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(plModel.getWsId(), plModel.getMethodId());
		
		if(methodAttrModels!=null && methodAttrModels.size()>0) {
			
			// Indexes definitions by key so that each stored property can be matched to its
			// definition. If a key appears twice, the later definition wins.
			Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
			Map<String, Integer> sortAttrMap = new HashMap<>();
			if(methodAttrModels != null) {
				int sort =0;
				for(PALMethodAttributeModel attr:methodAttrModels) {
					attributeModelMap.put(attr.getKey(), attr);
					sortAttrMap.put(attr.getKey(), ++sort);
				}
			}
			
			List<PALRepositoryPropertyModel> propertys = PALRepositoryPropertyCache.getPropertyByPlId(plModel.getId());
			// The loop runs over stored properties, not definitions. If two properties share an
			// id, the later one overwrites the earlier entry in result.
			for(PALRepositoryPropertyModel property : propertys) {
	            String id = property.getPropertyId();
	            if(attributeModelMap.containsKey(id) && attributeModelMap.get(id).getUse()) {
	            	PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
		            // Each entry starts with empty text and an empty value array. The type
		            // branches below append to value and replace the raw property string that
		            // becomes text.
		            JSONObject attrObj = new JSONObject(); 
					attrObj.put("ref",attributeModel.getRef());
					attrObj.put("type",attributeModel.getType());
					attrObj.put("attrId",attributeModel.getKey());
					attrObj.put("attrTitle",attributeModel.getNewTitle());
					attrObj.put("text","");
					attrObj.put("value",new JSONArray());
		            // For any type other than relation or awsorg, the stored property string is
		            // used directly as text.
		            String inputValue = property.getPropertyValue();
		    		if("relation".equals(attributeModel.getType())) {
		    			List<String> inputValueList = new ArrayList<>();
		    			// An empty shape id fetches the relations recorded against the file itself
		    			// for this attribute key.
		    			List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
		    			if( list != null && list.size()>0 ) {
		    				Set<String> tempStrs = new HashSet<>();
		    				List<DesignerShapeRelationModel> tempList = new ArrayList<>();
		    				for (int i = 0; i < list.size(); i++) {
		    					DesignerShapeRelationModel model = list.get(i);
		    					// The dedup key joins the file id, shape id, attribute id, related
		    					// file id and related shape id. The first occurrence is kept and
		    					// the original order is preserved.
		    					String str = model.getFileId()+model.getShapeId() + model.getAttrId()+model.getRelationFileId()+model.getRelationShapeId();
		    					if(!tempStrs.contains(str)) {
		    						tempList.add(model);
		    						tempStrs.add(str);
		    					}
							}
		    				list = tempList;
		    				for (int i = 0; i < list.size(); i++) {
		    					DesignerShapeRelationModel model = list.get(i);
								
								JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
								// The ref JSON's type field chooses file or shape resolution, and
								// shape is the default when the field is absent.
								String relationTyp = refObj.containsKey("type")?refObj.getString("type"):"shape";
								if("file".equals(relationTyp)) {
									// Only related ids at least 36 characters long are looked up
									// as version ids; shorter ones add nothing to text or value.
									if(model.getRelationFileId().length() >= 36) {
										
										List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(), model.getRelationFileId());
										// Among the files sharing that version id, only the first
										// one in use is added before the loop breaks. If none is
										// in use, the relation contributes nothing.
										for (PALRepositoryModel model2 : list2) {
											if(model2.isUse()) {
												inputValueList.add(model2.getName());
												JSONObject tmp = new JSONObject();
												tmp.put("fileId", model2.getId());
												tmp.put("name", model2.getName());
												tmp.put("isFile", true);
												attrObj.getJSONArray("value").add(tmp);
												break;
											}
										}
									}
								}else {
									// A shape relation contributes its stored shape text as the
									// display name, together with the related file and shape ids.
									inputValueList.add(model.getRelationShapeText());
									JSONObject tmp = new JSONObject();
									tmp.put("fileId", model.getRelationFileId());
									tmp.put("shapeId", model.getRelationShapeId());
									tmp.put("name",  model.getRelationShapeText());
									tmp.put("isFile", false);
									attrObj.getJSONArray("value").add(tmp);
								}
								
							}
		    			}
		    			// Text becomes the comma-joined names; for example, related files named A
		    			// and B give "A,B".
		    			inputValue =StringUtils.join(inputValueList, ",");
		    		}
		    		
		    		
		    		if("awsorg".equals(attributeModel.getType())) {
		    			List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
		    			List<String> deptValList = new ArrayList<>();
		    			List<String> positionValList = new ArrayList<>();
		    			List<String> roleValList = new ArrayList<>();
		    			List<String> userValList = new ArrayList<>();
		    			
		    			if( list != null && list.size()>0 ) {
		    				Set<String> filter = new HashSet<>();
		    				
		    				// Sorting by relation id fixes the processing order, which decides
		    				// which relation survives when the same org id appears more than once.
		    				list.sort((m1,m2) -> m1.getId().compareTo(m2.getId()));
		    				
		    				
		    				for (DesignerShapeRelationModel model : list) {
		    					
		    					// Only relations whose related file id and related shape id both
		    					// equal this fixed literal are read. Their shape text is parsed as
		    					// JSON carrying a type and an id.
		    					if("00000000-0000-0000-0000-000000000000".equals( model.getRelationFileId())&&"00000000-0000-0000-0000-000000000000".equals( model.getRelationShapeId())) {
		    						JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
		                            // The filter set is shared by all four org types. Position and
		                            // role both resolve through getRoleById, so a role already
		                            // taken as a position is skipped as a role.
		                            boolean flag = false;
		    						if("department".equals(object.getString("type"))) {
		    							DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
		    							if(dept != null && !filter.contains(dept.getId())) {
		    								deptValList.add(dept.getName());
		    								filter.add(dept.getId());
		    								flag  = true;
		    							}
		    						}
		    						
		    						if("position".equals(object.getString("type"))) {
		    							RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
		    							if(role != null && !filter.contains(role.getId()) ) {
		    								positionValList.add(role.getName());
		    								filter.add(role.getId());
		    								flag  = true;
		                                }
		                            }
		    						if("user".equals(object.getString("type"))) {
		    							UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
		    							if(user != null && !filter.contains(user.getUID())) {
		    								userValList.add(user.getUserName());
		    								filter.add(user.getUID());
		    								flag  = true;
		    							}
		    						}
		    						if("role".equals(object.getString("type"))) {
		    							RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
		    							if(role != null && !filter.contains(role.getId()) ) {
		    								roleValList.add(role.getName());
		    								filter.add(role.getId());
		    								flag  = true;
		                                }
		                            }
		    						// The raw org JSON goes into value only when it resolved to an
		    						// existing org object not seen before.
		    						if(flag) {
		    							attrObj.getJSONArray("value").add(object);
		    						}
		    					}
		    					
		    						
		    				}
		    			}
		    			// Names are grouped by type rather than kept in relation order:
		    			// departments, then positions, roles and users. For example, a user U
		    			// listed before a department D gives "D,U".
		    			deptValList.addAll(positionValList);
		    			deptValList.addAll(roleValList);
		    			deptValList.addAll(userValList);
		    			
		    			inputValue =StringUtils.join(deptValList, ",");
		    		}
		    		
		    		// Both branches store the entry. Only non-empty text has its quotes replaced,
		    		// so O'Neil becomes O&apos;Neil.
		    		if(UtilString.isNotEmpty(inputValue)) {
						inputValue = inputValue.replaceAll("'", "&apos;");
						inputValue = inputValue.replaceAll("\"", "&quot;");
						attrObj.put("text",inputValue);
		        		result.put(attributeModel.getKey(), attrObj);
					}else {
						attrObj.put("text",inputValue);
		        		result.put(attributeModel.getKey(), attrObj);
					}
	            }
			}
		}
		
		return result;
	}

	/**
	 * Builds the same per-key map for one shape, reading values from the shape JSON instead of
	 * stored file properties. Every valid-and-used definition for the shape's name gets an entry,
	 * and the text is empty when the shape holds no data for that key.
	 */
	private Map<String, JSONObject> queryRepositoryShapeAttributeById(String uuid,String shapeId,JSONObject shapeObject){
		Map<String, JSONObject> result = new HashMap<>(); 
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		
		String methodId = model.getMethodId();
		String wsId = model.getWsId();
        
        // attributesJsonArray holds the per-attribute entries inside the shape's custom data. When
        // it is absent, no values are read.
        JSONObject dataAttributes = ShapeUtil.getCustom(shapeObject.getJSONArray("dataAttributes"));
        //用于循环动态插入属性
        JSONArray attributesJsonArray = dataAttributes.containsKey("attributesJsonArray") ? dataAttributes.getJSONArray("attributesJsonArray") : new JSONArray(); 

        Map<String, JSONObject> attrDataMap = new HashMap<>(); 
        for(Object obj : attributesJsonArray) {
        	if(obj == null) {
        		continue;
        	}
            JSONObject jsonObj = (JSONObject) obj;
            // Only entries with a non-empty groupPath and type are indexed by key; a later entry
            // with the same key replaces an earlier one.
            if(jsonObj.containsKey("groupPath") && !UtilString.isEmpty(jsonObj.getString("groupPath")) && jsonObj.containsKey("type") && !UtilString.isEmpty(jsonObj.getString("type"))) {
            	attrDataMap.put(jsonObj.getString("key"), jsonObj);
            }
        }
		
		//获取启用的属性
		List<PALMethodAttributeModel> methodAttrModels = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId, shapeObject.getString("name"), methodId);

		
		for (PALMethodAttributeModel attributeModel : methodAttrModels) {
			JSONObject attrObj = new JSONObject(); 
			attrObj.put("ref",attributeModel.getRef());
			attrObj.put("type",attributeModel.getType());
			attrObj.put("attrId",attributeModel.getKey());
			attrObj.put("attrTitle",attributeModel.getNewTitle());
			attrObj.put("text","");
			attrObj.put("value",new JSONArray());
			 String key = attributeModel.getKey();
           
            //初始化属性值
            String attrValue = "";
            // A definition with no matching data keeps attrValue as "", which gives empty text.
            if(attrDataMap.containsKey(key)) {
            	JSONObject jsonObj= attrDataMap.get(key);
            	//值处理
                String type = attributeModel.getType();
                // Plain types copy the stored value string, or "" when the entry has no value key.
                if("string".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }else if("number".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }else if("textarea".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }else if("boolean".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }else if("select".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }else if("select_m".equals(type)) {
                	attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                	// Empty pieces are dropped; for example, ",a,,b," becomes "a,b".
                	String[] values = attrValue.split(",");
                	List<String> valueList = new ArrayList<>();
                	for (int i = 0; i < values.length; i++) {
                		if(!UtilString.isEmpty(values[i])) {
                			valueList.add(values[i]);
                		}
					}                 	
                	attrValue = StringUtils.join(valueList, ",");
                }else if("relation".equals(type)) {
                    //值查找处理
                	List<String> inputValues = new ArrayList<>(); 
                	JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
                	String relationType = refObj.containsKey("type")?refObj.getString("type"):"shape";
                	// Relations are fetched for this shape id and then deduplicated with the same
                	// five-part key as the file-level method.
                	List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                	
                	if(list!=null && list.size()>0) {
                		Set<String> tempStrs = new HashSet<>();
	    				List<DesignerShapeRelationModel> tempList = new ArrayList<>();
	    				for (int i = 0; i < list.size(); i++) {
	    					DesignerShapeRelationModel relationModel = list.get(i);
	    					String str = relationModel.getFileId()+relationModel.getShapeId() + relationModel.getAttrId()+relationModel.getRelationFileId()+relationModel.getRelationShapeId();
	    					if(!tempStrs.contains(str)) {
	    						tempList.add(relationModel);
	    						tempStrs.add(str);
	    					}
						}
	    				list = tempList;
                		for (int i = 0; i < list.size(); i++) {
    						DesignerShapeRelationModel relationModel = list.get(i);
    						if("file".equals(relationType)) {
    							// For file relations, the related shape id is preferred as the
    							// version id, falling back to the related file id when the shape
    							// id is empty. Unlike the file-level method, no length check is
    							// applied.
    							String versionId = UtilString.isEmpty(relationModel.getRelationShapeId()) ? relationModel.getRelationFileId():relationModel.getRelationShapeId(); 
    							if(!UtilString.isEmpty(versionId)) {
    								List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId, versionId);
    								for (PALRepositoryModel model2 : list2) {
    									if(model2.isUse()) {
    										inputValues.add(model2.getName());
    										JSONObject tmp = new JSONObject();
    	    								tmp.put("fileId", model2.getId());
    	    								tmp.put("name", model2.getName());
    	    								tmp.put("isFile", true);
    	    								attrObj.getJSONArray("value").add(tmp);
    	    								break;
    									}
    								}
    							}
    						}else {
    							 inputValues.add(relationModel.getRelationShapeText());
    							 JSONObject tmp = new JSONObject();
    							tmp.put("fileId", relationModel.getRelationFileId());
    							tmp.put("shapeId", relationModel.getRelationShapeId());
    							tmp.put("name",  relationModel.getRelationShapeText());
    							tmp.put("isFile", false);
    							attrObj.getJSONArray("value").add(tmp);
    						}
    						
    					}
                	} 
                    
                    attrValue = StringUtils.join(inputValues, ",");
                }else if("awsorg".equals(type)) {
                	List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                	List<String> awsOrgResultList = new ArrayList<>(); 
                	List<String> deptValueList = new ArrayList<>(); 
                	List<String> positionValueList = new ArrayList<>(); 
                	List<String> userValueList = new ArrayList<>(); 
                	List<String> roleValueList = new ArrayList<>(); 
                	// Unlike the file-level method, these org relations are not sorted,
                	// deduplicated or filtered by related ids, so an org id appears once for each
                	// relation that names it.
                	if( list != null && list.size()>0 ) {
	    				for (DesignerShapeRelationModel relationModel : list) {
                    		JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
                    		String orgType = object.getString("type");
                    		String keyId =  object.getString("id");
                    		boolean flag =false;
                    		if("department".equals(orgType)) {
                    			DepartmentModel deptModel =SDK.getORGAPI().getDepartmentById(keyId);
                    			if(deptModel != null) {
                    				deptValueList.add(deptModel.getName());
                    				flag =true;
                    			}
                    		}
                    		if("position".equals(orgType)) {
                    			RoleModel roleModel =SDK.getORGAPI().getRoleById(keyId);
                    			if(roleModel != null) {
                    				positionValueList.add(roleModel.getName());
                    				flag =true;
                    			}
                    		}
                    		if("user".equals(orgType)) {
                    			UserModel userModel =SDK.getORGAPI().getUser(keyId);
                    			if(userModel != null) {
                    				userValueList.add(userModel.getUserName());
                    				flag =true;
                    			}
                    		}
                    		if("role".equals(orgType)) {
                    			RoleModel roleModel =SDK.getORGAPI().getRoleById(keyId);
                    			if(roleModel != null) {
                    				roleValueList.add(roleModel.getName());
                    				flag =true;
                    			}
                    		}
                    		if(flag) {
                    			attrObj.getJSONArray("value").add(object);
                    		}
                    	}
                	}
                	
                	// The type order matches the file-level method: departments, positions, roles,
                	// users.
                	awsOrgResultList.addAll(deptValueList);
                	awsOrgResultList.addAll(positionValueList);
                	awsOrgResultList.addAll(roleValueList);
                	awsOrgResultList.addAll(userValueList);
                	attrValue =StringUtils.join(awsOrgResultList, ",") ;
                }else {
                	 // Any other type copies the raw stored value.
                	 attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value"):"";
                }
            }
			
			// Quotes are replaced for every entry here, including empty text, where the
			// replacement has no effect.
			attrValue = attrValue.replaceAll("'", "&apos;");
			attrValue = attrValue.replaceAll("\"", "&quot;");
    		attrObj.put("text",attrValue);
    		result.put(attributeModel.getKey(), attrObj);
			 
		}
		return result;
	}
}
