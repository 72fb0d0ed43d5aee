package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

/** Stand-in for the host platform's data-window event: rewrites the window's SQL before it runs. */
public interface DataWindowFormatSQLEventInterface {
    String formatSQL(UserContext userContext, DataView dataView, String sql);
}
