package com.evvalio.sdk.local;

import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOAPI;
import com.evvalio.sdk.local.api.CCAPI;
import com.evvalio.sdk.local.api.ConfAPI;
import com.evvalio.sdk.local.api.DCAPI;
import com.evvalio.sdk.local.api.DictAPI;
import com.evvalio.sdk.local.api.FormAPI;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.JobAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PlatformAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.ProcessAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.RepositoryAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.evvalio.sdk.local.api.TaskAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;

/** Stand-in for the host platform's SDK entry: each API works on the one database of the stand-in. */
public final class SDK {
    private SDK() {
    }

    public static BOAPI getBOAPI() { return new BOAPI(); }
    public static LogAPI getLogAPI() { return new LogAPI(); }
    public static AppAPI getAppAPI() { return new AppAPI(); }
    public static ORGAPI getORGAPI() { return new ORGAPI(); }
    public static ProcessAPI getProcessAPI() { return new ProcessAPI(); }
    public static PortalAPI getPortalAPI() { return new PortalAPI(); }
    public static RuleAPI getRuleAPI() { return new RuleAPI(); }
    public static TaskAPI getTaskAPI() { return new TaskAPI(); }
    public static JobAPI getJobAPI() { return new JobAPI(); }
    public static RepositoryAPI getRepositoryAPI() { return new RepositoryAPI(); }
    public static DCAPI getDCAPI() { return new DCAPI(); }
    public static ConfAPI getConfAPI() { return new ConfAPI(); }
    public static FormAPI getFormAPI() { return new FormAPI(); }
    public static NotificationAPI getNotificationAPI() { return new NotificationAPI(); }
    public static HistoryTaskQueryAPI getHistoryTaskQueryAPI() { return new HistoryTaskQueryAPI(); }
    public static DictAPI getDictAPI() { return new DictAPI(); }
    public static PlatformAPI getPlatformAPI() { return new PlatformAPI(); }
    public static CCAPI getCCAPI() { return new CCAPI(); }
    public static ProcessQueryAPI getProcessQueryAPI() { return new ProcessQueryAPI(); }
    public static PermAPI getPermAPI() { return new PermAPI(); }
    public static TaskQueryAPI getTaskQueryAPI() { return new TaskQueryAPI(); }
}
