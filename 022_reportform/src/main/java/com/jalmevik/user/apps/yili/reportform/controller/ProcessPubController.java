/*
 * Serves the data behind the process report pages (totals, table filters and rows, connectivity,
 * maturity, system distribution and node analysis) by handing each request to ProcessPubService.
 * Every handler builds a fresh service around the caller's UserContext, then passes that same
 * context and the raw RequestParams to the service method of the same name and returns its string
 * unchanged. No state is kept between requests. All handlers except processCONND catch any
 * Exception, write a fixed console line naming the method, and return null. processCONND lets
 * service exceptions reach the framework.
 */
package com.jalmevik.user.apps.yili.reportform.controller;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.yili.reportform.service.ProcessPubService;

import java.sql.Connection;

/**
 * 处理流程公共逻辑
 *
 */
@Controller
public class ProcessPubController {

	/**
	 * 首页-返回总 流程、制度、覆盖率
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processTotalCount", desc = "返回总 流程、制度、覆盖率")
	public String processTotalCount(UserContext uc, RequestParams params) {
		// The result stays null unless the service call completes, so a failure reaches the caller
		// as a null response.
		String processTotalCountVal = null;
		try {
			// A new service is built for each request with the caller's context, and the same
			// context is passed again with the params.
			processTotalCountVal = new ProcessPubService(uc).processTotalCount(uc, params);
		} catch (Exception e) {
			// Only a fixed text is logged and the exception is dropped, so the caller sees null
			// rather than an error.
			SDK.getLogAPI().consoleErr("processTotalCount异常");
		}
		return processTotalCountVal;
	}

	/**
	 * 返回表格部分下拉框数据
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_queryTerms1", desc = "返回表格部分下拉框数据")
	public String queryTerms1(UserContext uc, RequestParams params) {
		// Null is the value returned when loading the dropdown data for the table throws.
		String queryTerms1Val = null;
		try {
			// The service decides which request parameters it reads; the controller forwards them
			// untouched.
			queryTerms1Val = new ProcessPubService(uc).queryTerms1(uc, params);
		} catch (Exception e) {
			// The message names the handler, which is the only clue in the console to which
			// endpoint failed.
			SDK.getLogAPI().consoleErr("queryTerms1异常");
		}
		return queryTerms1Val;
	}

	/**
	 * 返回表格部分数据
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processList", desc = "返回表格部分数据")
	public String processList(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String processListVal = null;
		try {
			// Table rows come from the service as one finished string that is returned as is.
			processListVal = new ProcessPubService(uc).processList(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("processList异常");
		}
		return processListVal;
	}

	/**
	 * 流程连接度分析筛选条件：所属单位、所属领域
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_queryTerms2", desc = "流程连接度分析筛选条件：所属单位、所属领域")
	public String queryTerms2(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String queryTerms2Val = null;
		try {
			// Filter options for unit and domain are built in the service from the same context
			// and params.
			queryTerms2Val = new ProcessPubService(uc).queryTerms2(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("queryTerms2异常");
		}
		return queryTerms2Val;
	}

	/**
	 * 流程连接度分析-连接度扫描表
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processCONND", desc = "流程连接度分析")
	public String processCONND(UserContext uc, RequestParams params) {
		// This handler has no try/catch, so an exception from building or calling the service
		// reaches the framework instead of becoming null.
		ProcessPubService psrv = new ProcessPubService(uc);
		// The connectivity scan result is returned exactly as the service produced it.
		return psrv.processCONND(uc, params);
	}

	/**
	 * 流程连接度分析-饼状图——详细占比（事业部、职能部门）
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processCONNDDetail", desc = "事业部、职能部门流程连接度有前后置和无前后置占比")
	public String processCONNDDetail(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String processCONNDDetailVal = null;
		try {
			// The split into with and without upstream or downstream links is computed in the
			// service, not here.
			processCONNDDetailVal = new ProcessPubService(uc).processCONNDDetail(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("processCONNDDetail异常");
		}
		return processCONNDDetailVal;
	}

	/**
	 * 流程评论
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processComment", desc = "流程评论")
	public String processComment(UserContext uc, RequestParams params, Connection open) {
		// Null is the reply when the service throws.
		String processCommentVal = null;
		try {
			// Only uc and params are handed to the service for the comment data.
			processCommentVal = new ProcessPubService(uc).processComment(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("processComment异常");
		}
		return processCommentVal;
	}

	/**
	 * 流程成熟度筛选条件 所属领域、评估周期
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_queryTerms3", desc = "流程成熟度筛选条件 所属领域、评估周期")
	public String queryTerms3(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String queryTerms3Val = null;
		try {
			// The domain and assessment-period options come from the service.
			queryTerms3Val = new ProcessPubService(uc).queryTerms3(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("queryTerms3异常");
		}
		return queryTerms3Val;
	}

	/**
	 * 流成熟度分析-雷达图与分析明细表
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_processMaturity", desc = "流程成熟度雷达图和评分明细")
	public String processMaturity(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String processMaturityVal = null;
		try {
			// One service call returns both the radar chart data and the score detail.
			processMaturityVal = new ProcessPubService(uc).processMaturity(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("processMaturity异常");
		}
		return processMaturityVal;
	}
	
	/**
	 * 领域成熟度情况筛选条件：评估维度
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_queryTerms4", desc = "领域成熟度情况查询条件：评估维度")
	public String queryTerms4(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String queryTerms4Val = null;
		try {
			// The assessment-dimension options come from the service.
			queryTerms4Val = new ProcessPubService(uc).queryTerms4(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("queryTerms4异常");
		}
		return queryTerms4Val;
	}
	
	/**
	 * 领域成熟度情况
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_maturityField", desc = "领域成熟度情况")
	public String maturityField(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String maturityFieldVal = null;
		try {
			// Domain maturity data is returned exactly as the service built it.
			maturityFieldVal = new ProcessPubService(uc).maturityField(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("maturityField异常");
		}
		return maturityFieldVal;
	}
	
	/**
	 * 流程系统分布图
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_sysDistribution", desc = "流程系统分布图")
	public String sysDistribution(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String sysDistributionVal = null;
		try {
			// The system distribution data comes from the service unchanged.
			sysDistributionVal = new ProcessPubService(uc).sysDistribution(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("sysDistribution异常");
		}
		return sysDistributionVal;
	}
	
	/**
	 * 流程节点分析筛选条件：所属领域、发布单位
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_nodeAnalysisTerms", desc = "流程节点分析筛选条件：所属领域、发布单位")
	public String nodeAnalysisTerms(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String nodeAnalysisTermsVal = null;
		try {
			// The domain and publishing-unit options are loaded by the service.
			nodeAnalysisTermsVal = new ProcessPubService(uc).nodeAnalysisTerms(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("nodeAnalysisTerms异常");
		}
		return nodeAnalysisTermsVal;
	}
	
	/**
	 * 流程节点分析
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_nodeAnalysis", desc = "流程节点分析")
	public String nodeAnalysis(UserContext uc, RequestParams params) {
		// Same null-on-exception contract as the other wrapped handlers.
		String nodeAnalysisVal = null;
		try {
			// The node analysis is computed in the service from the caller's context and params.
			nodeAnalysisVal = new ProcessPubService(uc).nodeAnalysis(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("nodeAnalysis异常");
		}
		return nodeAnalysisVal;
	}
	
	/**
	 * 事业部/职能部门节点信息筛选条件：所属领域
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_deptNodeAttrTerms", desc = "事业部/职能部门节点信息筛选条件：所属领域")
	public String deptNodeAttrTerms(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String deptNodeAttrTermsVal = null;
		try {
			// The domain filter options come from the service.
			deptNodeAttrTermsVal = new ProcessPubService(uc).deptNodeAttrTerms(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("deptNodeAttrTerms异常");
		}
		return deptNodeAttrTermsVal;
	}
	
	/**
	 * 事业部/职能部门审批节点信息
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_deptNodeAttrApproval", desc = "事业部/职能部门审批节点信息")
	public String deptNodeAttrApproval(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String deptNodeAttrApprovalVal = null;
		try {
			// Approval node data for the department is returned as the service built it.
			deptNodeAttrApprovalVal = new ProcessPubService(uc).deptNodeAttrApproval(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("deptNodeAttrApproval异常");
		}
		return deptNodeAttrApprovalVal;
	}
	
	/**
	 * 事业部/职能部门操作节点信息
	 */
	@Mapping(value = "com.jalmevik.user.apps.yili.reportform.service.ProcessPubService_deptNodeAttrOperation", desc = "事业部/职能部门操作节点信息")
	public String deptNodeAttrOperation(UserContext uc, RequestParams params) {
		// Null is the reply when the service throws.
		String deptNodeAttrOperationVal = null;
		try {
			// Operation node data is returned as the service built it.
			deptNodeAttrOperationVal = new ProcessPubService(uc).deptNodeAttrOperation(uc, params);
		} catch (Exception e) {
			SDK.getLogAPI().consoleErr("deptNodeAttrOperation异常");
		}
		return deptNodeAttrOperationVal;
	}


}
