/*
 * Keeps one ProcessListConfigModel per wsId, stored as a JSON object in the text of a config
 * element inside the processlist app's manifest.xml. load fills the cache by reading that JSON
 * through getConfigJson. update merges one entry into the same JSON, writes the whole manifest
 * back through updateMmanifest, and then swaps the cached model. Both paths find the manifest by a
 * path relative to the working directory. If the file is missing, load adds nothing and update
 * changes only memory.
 */
package com.jalmevik.user.apps.yili.reportform.cache;

import com.evvalio.apps.coe.pal.processlist.model.ProcessListConfigModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 流程清单组件配置区信息cache
 * 
 *
 */
public class ProcessListConfigCache extends Cache<String,ProcessListConfigModel>{

	public ProcessListConfigCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * The top-level keys of the JSON are not used; each value's own wsId becomes the cache key.
	 * Every value must be a JSON object, or the cast fails.
	 */
	@Override
	protected void load() {
		String json = getConfigJson();
		if(!UtilString.isEmpty(json)){
			JSONObject configObj = JSONObject.parseObject(json);
			for(Map.Entry<String, Object> entry : configObj.entrySet()){
				JSONObject obj = (JSONObject) entry.getValue();
				ProcessListConfigModel model = new ProcessListConfigModel();
				model.setWsId(obj.getString("wsId"));
				model.setCustomColumns(obj.getJSONArray("customColumns"));
				model.setCreateUser(obj.getString("createUser"));
				// update writes createDate as a "yyyy-MM-dd HH:mm:ss" string, and fastjson's
				// getTimestamp reads it back as a timestamp here.
				model.setCreateDate((java.sql.Timestamp) obj.getTimestamp("createDate"));
				getCache().put(model.getWsId(), model);
			}	
		}
		// Logs the cache's entry count after loading, labelled with the processlist app's
		// localized name.
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.processlist").getNameI18N()+"]Cache加载流程清单配置对象 ["+this.getCache().size()+"个]");
	}

	/**
	 * Rewrites the stored entry for config's wsId and then the cached model. The JSON gets the
	 * current time as createDate, while the cache holds the passed object as given. Example:
	 * stored {"A":{...},"B":{...}} with config wsId A becomes {"A":new,"B":unchanged}, and a new
	 * wsId C is added alongside them.
	 */
	public void update(ProcessListConfigModel config){
		String json = getConfigJson();
		JSONObject configObj = new JSONObject(); 
		configObj.put("wsId", config.getWsId());
		configObj.put("customColumns", config.getCustomColumns());
		configObj.put("createUser", config.getCreateUser());
		configObj.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		JSONObject obj = new JSONObject();
		if(!UtilString.isEmpty(json)){
			obj = JSONObject.parseObject(json);
		}
		obj.put(config.getWsId(), configObj);
		updateMmanifest(obj);
		// Remove then put replaces the cached model even when the manifest write failed, because
		// updateMmanifest only logs its errors.
		this.getCache().remove(config.getWsId());
		this.getCache().put(config.getWsId(), config);
	}
	
	/**
	 * Returns the text of the root's config child. It returns null when the manifest is absent,
	 * has no config element, or cannot be parsed; a parse failure is also logged.
	 */
	private String getConfigJson(){
		String manifestXml = "../apps/install/com.evvalio.apps.coe.pal.processlist/manifest.xml";
		File manifestFile = new File(manifestXml);
		if(manifestFile.exists()){
			try {
				SAXReader sr = new SAXReader();
				Document doc = sr.read(manifestFile);
				Element root = doc.getRootElement();
				Element configEle = root.element("config");
				if(configEle == null){
					return null;
				}
				return configEle.getText();
			} catch (Exception e) {
				e.printStackTrace();
				SDK.getLogAPI().consoleErr("读取应用配置["+manifestXml+"]失败");
			} 
		}
		return null;
	}
	
	/**
	 * Reparses the manifest from disk, so everything in the file except the config text is written
	 * back as read; the config text is replaced wholesale by obj.
	 */
	private void updateMmanifest(JSONObject obj){
		String manifestXml = "../apps/install/com.evvalio.apps.coe.pal.processlist/manifest.xml";
		File manifestFile = new File(manifestXml);
		if(manifestFile.exists()){
			try {
				SAXReader sr = new SAXReader();
				Document doc = sr.read(manifestFile);
				Element root = doc.getRootElement();
				// Declares the processlist prefix on the root, so a newly added processlist:config
				// element is written with a bound prefix.
				root.add(new Namespace("processlist","http://www.w3.org/2001/XMLSchema"));
				Element configEle = root.element("config");
				if(configEle == null){
					configEle = root.addElement("processlist:config");
				}
				configEle.setText(obj.toString());
				try {
					// Overwrites the manifest with the full document. Write errors are printed and
					// not rethrown, so update cannot tell that the write failed.
					XMLWriter writer = new XMLWriter(new FileOutputStream(manifestFile));
					writer.write(doc);
					writer.close();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				SDK.getLogAPI().consoleErr("读取应用配置["+manifestXml+"]失败");
			} 
		}
	}

	/**
	 * Looks up the instance of this cache registered with CacheManager, cast to this type.
	 */
	public static ProcessListConfigCache getCache() {
		return (ProcessListConfigCache) CacheManager.getCache(ProcessListConfigCache.class);
	}

}
