/*
 * JUnit tests that start the host once through stubs.Host.main, seed a user, a model with one
 * shape and its uploaded document, and then reach the online document code three ways: by command
 * name through Commands.call, by real HTTP to the REST callbacks and the signed open API, and
 * through Console.runJob. All tests share the one host, its database and its data folder, so rows
 * and files written by one test stay visible to the others.
 */
package com.jalmevik.user.apps.yiliwps;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;
import com.jalmevik.user.apps.yiliwps.utils.HttpPostUtil;
import com.jalmevik.user.apps.yiliwps.utils.WPS4Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Commands;
import stubs.Console;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The online document links and callbacks through the start's paths: commands, REST over HTTP, the job runner. */
class YiliWpsTest {
    /**
     * "0" is handed to the host as http.port before it starts; boot then reads http.port back, so
     * the real port is whatever value the host leaves there.
     */
    private static String PORT = "0";
    private static String REST;
    /**
     * Callback query naming model pal1, file f1, user admin and file a.docx, the same ids that
     * boot seeds.
     */
    private static final String Q = "?_w_third_palId=pal1&_w_third_queryFileId=f1&_w_third_sid=admin&_w_third_fname=a.docx";

    @BeforeAll
    static void boot() throws Exception {
        // Both properties are set before Host.main so the host can read them when it starts.
        System.setProperty("http.port", PORT);
        File dc = Files.createTempDirectory("wps-dc").toFile();
        System.setProperty("dc.root", dc.getPath());
        stubs.Host.main(new String[0]);
        PORT = System.getProperty("http.port");
        REST = "http://127.0.0.1:" + PORT + "/rest";
        DBSql.update("INSERT INTO ORGUSER (ID,USERID,USERNAME,CLOSED) VALUES ('1','admin','Admin',0)");
        // Model pal1 has one shape s1, and the upload row f1 ties a.docx to that shape.
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID,WSID,PLNAME,PLMETHODID) VALUES ('pal1','ws1','安全制度','process.epc')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID,DEFINITION) VALUES ('pal1','{\"elements\":{\"s1\":{\"id\":\"s1\",\"name\":\"regulation\",\"text\":\"制度\"}}}')");
        DBSql.update("INSERT INTO APP_ACT_COE_PAL_UPFILE (ID,PALREPOSITORYID,SHAPEID,FILETYPE,FILENAME,CREATETIME) VALUES ('f1','pal1','s1','s','a.docx',SYSDATE)");
        // The file sits at app folder/COE_Upfile/model/shape/name under dc.root, matching the
        // upload row, and starts with the two bytes "v1".
        File f = new File(dc, "com.evvalio.apps.coe.pal/COE_Upfile/pal1/s1/a.docx");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "v1");
    }

    private static String cmd(String name) {
        // Map.of gives an immutable map, so the parameters are copied into a HashMap that the
        // command side can change.
        Map<String, String> p = new HashMap<>(Map.of("sid", "admin", "palId", "pal1", "fileName", "a.docx"));
        // String.valueOf turns a null result into "null" instead of throwing.
        return String.valueOf(Commands.call("com.jalmevik.user.apps.yiliwps." + name, p));
    }

    private static String http(HttpRequest.Builder b) throws Exception {
        // Gives the body whatever the HTTP status is, so the assertions check content only.
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void editAndPreviewLinksComeFromTheSignedService() {
        // The message runs the command a second time, so a failure shows the link that came back.
        assertTrue(cmd("previewUrl").contains("/wps/weboffice/office/w/f1?type=w&_w_third_sid="), cmd("previewUrl"));
        assertTrue(cmd("readOnlyUrl").contains("/wps/weboffice/preview/w/f1?type=w&preview_mode=ordinary"));
    }

    @Test
    void aRequestSignedWithAnotherSecretIsRejected() throws Exception {
        // These static credentials stay set for the rest of the JVM and replace any earlier ones.
        WPS4Util.initAppInfo("YILIWPSAK0001", "wrong-secret");
        String url = "/api/edit/v1/files/f1/link?type=w";
        // The signature covers only the path after /wps/open, while the request itself goes to
        // /wps/open plus that path.
        String out = HttpPostUtil.sendGetRequest("http://127.0.0.1:" + PORT + "/wps/open" + url, WPS4Util.getSignatureHeaders(url, "GET", null, "application/json"));
        assertEquals(40003, JSONObject.parseObject(out).getIntValue("code"));
    }

    @Test
    void definitionAndFileSizeOfTheModel() {
        assertTrue(cmd("getCoeDefinition").contains("制度"));
        assertTrue(cmd("checkFileSize").contains("\"state\":false"));
    }

    @Test
    void savedFileIsWhatTheDocumentServiceDownloadsNext() throws Exception {
        String boundary = "b0undary";
        // A one-part multipart body with CRLF line ends; the part "file" holds "v2 saved", which
        // is 8 bytes and gives the size asserted below.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.docx\"\r\n\r\nv2 saved\r\n--" + boundary + "--\r\n";
        String saved = http(HttpRequest.newBuilder(URI.create(REST + "/v1/3rd/file/save" + Q)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(8, JSONObject.parseObject(saved).getJSONObject("file").getIntValue("size"));
        // file/info hands back a download_url, and fetching it must return the text just saved in
        // place of "v1".
        JSONObject info = JSONObject.parseObject(http(HttpRequest.newBuilder(URI.create(REST + "/v1/3rd/file/info" + Q)).GET())).getJSONObject("file");
        assertEquals("v2 saved", http(HttpRequest.newBuilder(URI.create(info.getString("download_url"))).GET()));
    }

    @Test
    void userHistoryVersionAndTestCallbacks() throws Exception {
        // Form file ff1 is found through _w_boId=b1 and _w_boItemName=F in the version call below.
        DBSql.update("INSERT INTO WFC_FORMFILES (ID,APPID,BOID,BONAME,BOFIELDNAME,FILENAME,FILESIZE,ORDERINDEX,CREATEUSER,CREATEDATE) "
                + "VALUES ('ff1','a','b1','BO_X','F','t.docx',3,0,'admin',SYSDATE)");
        assertTrue(http(HttpRequest.newBuilder(URI.create(REST + "/v1/3rd/user/info?_w_third_sid=admin"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"ids\":[\"admin\"]}", StandardCharsets.UTF_8))).contains("\"name\":\"Admin\""));
        assertTrue(http(HttpRequest.newBuilder(URI.create(REST + "/v1/3rd/file/history" + Q)).POST(HttpRequest.BodyPublishers.noBody())).contains("histories"));
        JSONObject v = JSONObject.parseObject(http(HttpRequest.newBuilder(URI.create(REST + "/v1/3rd/file/version/1?_w_boId=b1&_w_boItemName=F&_w_sid=admin")).GET())).getJSONObject("file");
        assertEquals("ff1", v.getString("id"));
        // Both sides are in seconds, and the delta of 86400 allows one day of difference.
        assertEquals(System.currentTimeMillis() / 1000L, v.getLongValue("create_time"), 86400); // seconds, as in file/info
        assertEquals("hello,world!-QueryParam  x", http(HttpRequest.newBuilder(URI.create(REST + "/test?name=x")).GET()));
    }

    @Test
    void testJobFailsPlainlyWhereItsFileIsAbsent() {
        // The job is run with no arguments, and its output must name FileNotFoundException.
        assertTrue(Console.runJob("com.jalmevik.user.apps.yiliwps.job.TestJob", null).contains("FileNotFoundException"));
    }
}
