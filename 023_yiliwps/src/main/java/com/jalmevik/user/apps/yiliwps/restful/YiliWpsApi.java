/*
 * REST callbacks for WPS web office: file info, user info, save, history and version lookups. Each
 * handler reads the _w_third_ (or _w_) query values that WPS sends, builds a WpsWeb and returns
 * the string its method produces. Only userInfo assembles its JSON here, from the org directory
 * and portal photos. Two test paths just echo a name.
 */
package com.jalmevik.user.apps.yiliwps.restful;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.HandlerType;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.yiliwps.web.WpsWeb;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.cxf.jaxrs.ext.multipart.Multipart;

/**
 * Registers the class as the RESTful handler named WPSapi.
 */
@Controller(type = HandlerType.RESTFUL,apiName = "WPSapi",desc = "WPS集成API")
public class YiliWpsApi {


	public LogAPI logApi = SDK.getLogAPI();
	@Path("/v1/3rd/file/info")
	@GET
	public String fileInfo(@HeaderParam("X-Weboffice-File-Id") String headFileId, @QueryParam("_w_third_palId") String palId, @QueryParam("_w_third_queryFileId") String queryFileId, @QueryParam("_w_third_sid") String sid, @QueryParam("_w_third_fname") String fileName) {
		JSONObject jsonObject = new JSONObject();
		// The user context is rebuilt from the session id in the _w_third_sid query value; the
		// X-Weboffice-File-Id header is only logged.
		UserContext _uc = UserContext.fromSessionId(sid);
		logApi.consoleInfo(">>>>>文件信息请求成功/v1/3rd/file/info"+palId+","+headFileId+queryFileId+fileName);
		WpsWeb wpsWeb = new WpsWeb(_uc);
		// The lookup uses palId, queryFileId and the file name, with the sid passed on as well.
		return wpsWeb.getFileInfo(sid, palId, queryFileId,fileName);
	}

	/**
	 * @Descripation 获取用户信息
	 * @param sid
	 * @param ids2
	 * @return
	 */
	@POST
	@Path("/v1/3rd/user/info")
	public String userInfo(@RequestBody String ids2, @QueryParam("_w_third_sid") String sid)  {
		logApi.consoleInfo(">>>>>用户信息请求成功/v1/3rd/user/info");
		// The body is a JSON object whose ids array lists user ids; each id yields one users
		// entry, in the same order.
		JSONObject jsonObject = JSONObject.parseObject(ids2);
		com.alibaba.fastjson.JSONArray array = jsonObject.getJSONArray("ids");
		UserContext userContext = UserContext.fromSessionId(sid);
		com.alibaba.fastjson.JSONArray resultArray = new com.alibaba.fastjson.JSONArray();
		// {"users":[{"id":"admin","name":"管理员","avatar_url":"http://avatar.example/avatar.jpg"},
		// {"id":"user1","name":"示例用户","avatar_url":"http://avatar.example/avatar1.jpg"}]}
		JSONObject resultJson=new JSONObject();
		ORGAPI orgapi = SDK.getORGAPI();
		for (int i = 0; i < array.size(); i++) {
			String userId=array.getString(i);
			// The name comes from the org user record, while the id is echoed back exactly as WPS
			// sent it.
			UserModel user = orgapi.getUser(userId);
			JSONObject userModel=new JSONObject();
			userModel.put("id",userId);
			userModel.put("name",user.getUserName());
			String userPhoto = SDK.getPortalAPI().getUserPhoto(userContext, userId);
			// The first character of the photo path is dropped and the rest is appended to the
			// portal URL plus /r; for example, a path ./df?p=1 becomes the portal URL followed by
			// /r/df?p=1.
			String avatar_url=AWSPortalConf.getUrl()+"/r"+userPhoto.substring(1, userPhoto.length());
			userModel.put("avatar_url",avatar_url);
			resultArray.add(userModel);
		}
		resultJson.put("users",resultArray);
		System.out.println("resultJson.toString() = " + resultJson.toString());
		return resultJson.toString();
	}

	/**
	 * WPS保存文件
	 */
	@POST
	@Path("/v1/3rd/file/save")
	public String save(@Multipart(value = "file") File file, @HeaderParam("x-weboffice-save-type") String save_type, @QueryParam("_w_third_queryFileId") String queryFileId, @QueryParam("_w_third_palId") String palId, @QueryParam("_w_third_sid") String sid, @QueryParam("_w_third_fname") String fileName) {
		JSONObject jsonObject = new JSONObject();
		System.out.println("file.getName() = " + file.getName());
		System.out.println("file.size() = " + file.length());
		System.out.println("queryFileId = " + queryFileId);
		System.out.println("palId = " + palId);
		System.out.println("fileName = " + fileName);
		System.out.println(">>>>>>文件保存调用成功：" + System.currentTimeMillis());
		// Here WpsWeb gets no user context; the sid, the save-type header and the uploaded file
		// all go to saveFileInfo.
		WpsWeb wpsWeb = new WpsWeb();
		return wpsWeb.saveFileInfo(save_type, palId, queryFileId, sid, fileName,file);
	}

	/**
	 * 获取文件历史记录
	 * @param sid
	 * @param queryFileId
	 * @param palId
	 * @param fileName
	 * @return
	 */
	@POST
	@Path("/v1/3rd/file/history")
	public String histoty(@QueryParam("_w_boId") String boId, @QueryParam("_w_third_palId")  String palId,  @QueryParam("_w_third_queryFileId") String queryFileId, @QueryParam("_w_third_sid") String sid, @QueryParam("_w_third_fname") String fileName) {
		System.out.println(">>>>>>文件历史调用成功：" + System.currentTimeMillis());
		WpsWeb wpsWeb = new WpsWeb();
		// Of the query values, only queryFileId is passed on to build the history.
		return 	wpsWeb.getHistoryFileInfo(queryFileId);
	}

	/**
	 * 获取指定版本的文件信息
	 * @param version
	 * @param boId
	 * @param boItemName
	 * @param sid
	 * @return
	 */
	@GET
	@Path("/v1/3rd/file/version/{version}")
	public String fileVersionInfo(@PathParam("version") int version, @QueryParam("_w_boId") String boId, @QueryParam("_w_boItemName")  String boItemName,  @QueryParam("_w_sid") String sid) {
		JSONObject jsonObject = new JSONObject();
		System.out.println(">>>>>>文件版本调用成功：" + System.currentTimeMillis());
		// These values come from the _w_boId, _w_boItemName and _w_sid names rather than the
		// _w_third_ ones. They are packed together with the path version into one JSON object for
		// getVersionFileInfo.
		jsonObject.put("boItemName",boItemName);
		jsonObject.put("boId",boId);
		jsonObject.put("sid",sid);
		jsonObject.put("version",version);
		WpsWeb wpsWeb = new WpsWeb();
		return 	wpsWeb.getVersionFileInfo(jsonObject);
	}



	/**
	 * Both test endpoints return a fixed greeting with the given name appended.
	 */
	@GET
	@Path("/test")
	public String sayHelloQueryParam(@QueryParam("name") String name){

		return "hello,world!-QueryParam  "+name;
	}

	@POST
	@Path("/test/{name}")
	public String sayHelloparam( @PathParam("name") String name){

		return "test,hello,world!-param  "+name;
	}
}
