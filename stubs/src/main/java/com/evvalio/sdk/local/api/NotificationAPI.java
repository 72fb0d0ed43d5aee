package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host platform's notifications: system messages, user messages and e-mails are kept in
 * SYS_NOTIFICATION (the host console lists them); e-mail templates come from SYS_EMAILTEMPLATE.
 */
public class NotificationAPI {

    /** A system message to a user, of a type (info, error...). */
    public void sendSystemMessage(String target, String content, String type) {
        keep("system", "system", target, "", "", content, type);
    }

    /** A message from sender to target (uids separated by blanks or commas). */
    public void sendMessage(String sender, String target, String content) {
        keep("message", sender, target, "", "", content, "info");
    }

    public void sendEMailAsync(String from, String to, String cc, String title, String content) {
        keep("email", from == null ? "" : from, to, cc, title, content, "email");
    }

    /** The template's title and content (data: email_title, email_content); an error answer when there is none. */
    public ResponseObject getEmailTemplate(String templateId) {
        RowMap r = DBSql.getMap("SELECT * FROM SYS_EMAILTEMPLATE WHERE ID=?", templateId);
        if (r == null) return ResponseObject.newErrResponse("no e-mail template " + templateId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("email_title", r.getString("EMAIL_TITLE"));
        data.put("email_content", r.getString("EMAIL_CONTENT"));
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(data);
        return ro;
    }

    private static void keep(String channel, String sender, String target, String cc, String title, String content, String type) {
        DBSql.update("INSERT INTO SYS_NOTIFICATION (ID, CHANNEL, SENDER, TARGET, CC, TITLE, CONTENT, MSGTYPE, CREATEDATE) "
                + "VALUES (?,?,?,?,?,?,?,?,SYSDATE)", UUID.randomUUID().toString(), channel, sender, target, cc, title, content, type);
    }
}
