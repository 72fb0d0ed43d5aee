package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;

import java.util.UUID;

/** Stand-in for the host platform's NotificationAPI: mail templates in HOST_EMAIL_TEMPLATE, sent mail kept in HOST_EMAIL. */
public class NotificationAPI {

    /** The template with data {email_title, email_content}; an error response when there is none. */
    public ResponseObject getEmailTemplate(String templateId) {
        RowMap r = DBSql.getMap("SELECT * FROM HOST_EMAIL_TEMPLATE WHERE ID=?", templateId);
        if (r == null) return ResponseObject.newErrResponse("no email template " + templateId);
        return ResponseObject.newOkResponse().put("email_title", r.getString("EMAIL_TITLE")).put("email_content", r.getString("EMAIL_CONTENT"));
    }

    /** Keeps the mail (the stand-in sends none). */
    public void sendEMailAsync(String from, String to, String cc, String title, String content) {
        DBSql.update("INSERT INTO HOST_EMAIL (ID, MAILFROM, MAILTO, MAILCC, TITLE, CONTENT, CREATEDATE) VALUES (?,?,?,?,?,?,SYSDATE)",
                UUID.randomUUID().toString(), from, to, cc, title, content);
    }
}
