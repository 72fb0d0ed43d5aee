package com.jalmevik.user.apps.webserver.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.jalmevik.user.apps.webserver.util.http.IHttpParamsMapping;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 外部HTTP接口工具类: calls the outside HTTP interface configured under an id in BO_PUB_HTTP_ITF (URL, METHOD, the
 * names of its URL and header parameters, the name of its body parameter and the class of the process's
 * IHttpParamsMapping). Each value comes from the mapping, else from the form's field of that name; the body is
 * the mapping's, else the form as JSON. Every call is kept in BO_PUB_HTTP_ITF_LOG.
 */
public class ExternalHttpItfUtil {
	private final UserContext uc;
	private final String httpDataId;

	public ExternalHttpItfUtil(UserContext uc, String httpDataId) {
		this.uc = uc;
		this.httpDataId = httpDataId;
	}

	/** Calls the interface for the form's record of the process; answers the interface's reply. */
	public String invokeHttpRequest(BO formBo, ProcessInstance processInstance) throws Exception {
		// Throws before any request when the id has no configuration.
		RowMap itf = itf(httpDataId);
		IHttpParamsMapping mapping = null;
		// MAPPINGCLASS needs a public no-argument constructor; a new instance is made on every
		// call.
		if (UtilString.isNotEmpty(itf.getString("MAPPINGCLASS"))) {
			mapping = (IHttpParamsMapping) Class.forName(itf.getString("MAPPINGCLASS")).getDeclaredConstructor().newInstance();
		}
		StringBuilder url = new StringBuilder(itf.getString("URL"));
		// Names are appended in configured order, the first with "?" unless the URL already has
		// one. Values are URL-encoded in UTF-8, e.g. XMBH "A B" adds "?XMBH=A+B".
		for (String name : names(itf.getString("URLPARAMS"))) {
			String v = mapping == null ? null : mapping.customUrlParameter(processInstance, name);
			// The mapping's value wins; null falls back to the form field of that name, and to ""
			// when there is no form.
			v = v != null ? v : formBo == null ? "" : formBo.getString(name);
			url.append(url.indexOf("?") < 0 ? "?" : "&").append(name).append("=").append(URLEncoder.encode(v, StandardCharsets.UTF_8));
		}
		Map<String, String> headers = new LinkedHashMap<>();
		for (String name : names(itf.getString("HEADERPARAMS"))) {
			String v = mapping == null ? null : mapping.customHeaderParameter(processInstance, name);
			headers.put(name, v != null ? v : formBo == null ? "" : formBo.getString(name));
		}
		// The mapping is asked under the configured BODYPARAM name; null sends the whole form as
		// JSON, or "{}" with no form.
		String body = mapping == null ? null : mapping.customBodyParameter(processInstance, itf.getString("BODYPARAM"));
		if (body == null) {
			body = toJson(formBo == null ? new LinkedHashMap<>() : formBo.asMap());
		}
		return send(httpDataId, processInstance.getId(), uc.getUID(), url.toString(), itf.getString("METHOD"), headers, body);
	}

	/** The interface configured under the id. */
	public static RowMap itf(String id) {
		RowMap itf = DBSql.getMap("SELECT * FROM BO_PUB_HTTP_ITF WHERE ITFID=?", id);
		if (itf == null) {
			throw new IllegalStateException("未配置外部接口：" + id);
		}
		return itf;
	}

	public static String toJson(Object data) {
		// Dates use the default date format and null values stay as "key":null, so the receiver
		// sees every field.
		return JSON.toJSONString(data, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue);
	}

	/** Sends a JSON request and answers the reply; the call and its reply are kept in BO_PUB_HTTP_ITF_LOG. */
	public static String send(String itfId, String bindId, String uid, String url, String method, Map<String, String> headers, String body) {
		String reply;
		int status;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// An empty method means POST; others are upper-cased, so "get" is sent as GET.
			conn.setRequestMethod(UtilString.isEmpty(method) ? "POST" : method.toUpperCase());
			// 10 s to connect and 30 s to read; a timeout lands in the catch with status -1.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Set before the configured headers, so a configured Content-Type header replaces it.
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			headers.forEach(conn::setRequestProperty);
			// GET sends no body; any other method writes the body in UTF-8, so the body must not
			// be null then.
			if (!"GET".equals(conn.getRequestMethod())) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			status = conn.getResponseCode();
			// Status 400 and up reads the error stream; a null stream gives an empty reply.
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Failures are not thrown: status -1 and the exception text are logged and returned as
			// if they were the reply.
			status = -1;
			reply = e.toString();
		}
		DBSql.update("INSERT INTO BO_PUB_HTTP_ITF_LOG (ID, ITFID, BINDID, CREATEUSER, CREATEDATE, URL, REQUESTBODY, STATUS, RESPONSEBODY) "
				+ "VALUES (?,?,?,?,SYSDATE,?,?,?,?)", UUID.randomUUID().toString(), itfId, bindId, uid, url, body, status, reply);
		System.out.println("外部接口[" + itfId + "] " + url + " -> " + status + " " + reply);
		return reply;
	}

	private static String[] names(String list) {
		// Splits on commas and trims around them, e.g. " XMBH , DJBH" gives [XMBH, DJBH]; an empty
		// list gives none.
		return UtilString.isEmpty(list) ? new String[0] : list.trim().split("\\s*,\\s*");
	}
}
