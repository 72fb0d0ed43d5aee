/*
 * Validates the registration task's form when it completes with 同意, and returns true for any other
 * action without checking. It first runs the parent form validation, then checks rows against the
 * product record BO_QLC_CSDJYS_CPJBXX. Beneficial-right rows are checked only for certain
 * classifications; settlor rows must exist, have the allowed settlor type and have an asset type
 * that matches the scale fields. Rows sharing a beneficial-right code must agree. Each failed rule
 * throws BPMNError with a code and message, and checking stops at the first failure.
 */
package com.jalmevik.user.apps.qlc.management.event.csdj;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.pub.management.processevent.ProcessFormCompleteValidate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * 初始监管登记 节点完成校验- 校验初始委托人
 */
public class QlcCsdjXtdjGjCompleteVaildate extends ProcessFormCompleteValidate {
    @Override
    public String getDescription() {
        return "全流程-初始监管登记，信托登记岗节点校验初始委托人及其财产信息，初始受益权信息数据有效性";
    }

    @Override
    public String getProvider() {
        return "Evvalio";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean execute(ProcessExecutionContext ctx) throws Exception {
        String taskId = ctx.getTaskInstance().getId();
        boolean actionName = SDK.getTaskAPI().isChoiceActionMenu(taskId,"同意");
        if(actionName){
            csWtrAndCsSyqVaildata(ctx);
        }
        return true;
    }
    /**
     * 校验初始受益权信息、初始委托人及其财产信息，不通过时抛出BPMNError
     * @throws Exception
     */
    private void csWtrAndCsSyqVaildata(ProcessExecutionContext ctx) throws Exception {
        //表单数据校验
        super.execute(ctx);
        String bindid = ctx.getProcessInstance().getId();
        // The product record's classification fields select which of the rules below apply.
        BO cpBo = SDK.getBOAPI().query("BO_QLC_CSDJYS_CPJBXX").bindId(bindid).detail();
        String ZCFWXTFL1 = cpBo.getString("ZCFWXTFL1");
        String ZCFWXTFL2 = cpBo.getString("ZCFWXTFL2");
        String XT3FLXMLX = cpBo.getString("XTYWFL");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // The beneficial-right table is required only when ZCFWXTFL1 is "0" or XTYWFL is "1".
        if ("0".equals(ZCFWXTFL1) || "1".equals(XT3FLXMLX)){
            List<BO> boList = SDK.getBOAPI().query("BO_QLC_CSDJYS_CSSYQXX")
                .bindId(bindid)
                .list();
            if (isEmptyList(boList)) throw new BPMNError("0323", "资产管理信托/财富管理服务信托需填写初始受益权信息表,如有疑问，请联系相关登记托管人员");
            String CPCLRQ = cpBo.getString("CPCLRQ");
            // CPCLRQ must be yyyy-MM-dd text, or LocalDate.parse throws DateTimeParseException.
            LocalDate localDate = LocalDate.parse(CPCLRQ,formatter);
            // The empty-date check runs first so that the parse on the next stream never meets an
            // empty SYQQSR.
            Optional<BO> syqqsr = boList.stream().filter(csSy -> UtilString.isEmpty(csSy.getString("SYQQSR"))).findFirst(  );
            if (syqqsr.isPresent())throw new BPMNError("0303", "初始登记要素-初始受益权信息:受益权起始日不能为空！如有疑问，请联系相关登记托管人员");
            // A start date earlier than the establishment date fails: established on the 10th with
            // a start on the 9th is rejected, while the same day passes.
            Optional<BO> syqqsr1 = boList.stream().filter(csSyq -> localDate.isAfter(LocalDate.parse(csSyq.getString("SYQQSR"),formatter))).findFirst(  );
            if (syqqsr1.isPresent())throw new BPMNError("0303", "受益权起始日不得早于产品成立日期,如有疑问，请联系相关登记托管人员");
        }


        List<BO> boList = SDK.getBOAPI().query("BO_QLC_CSDJYS_CSWTRJCCXX").bindId(bindid).list();

        if(isEmptyList(boList) )throw new BPMNError("0323", "初始委托人及其财产信息要求全部信托项目填报,如有疑问，请联系相关登记托管人员");

        //1【家族信托，家庭服务信托，保险金信托，特殊需要信托，遗嘱信托，其他个人财富管理信托】的委托人类型，应当为自然人
        String [] strings=new String[]{"0","1","2","3","4","5"};
        List<String> stringList = Arrays.asList(strings);
        // For any of the six codes "0" to "5", every settlor row must have WTRLX "0".
        if (stringList.contains(ZCFWXTFL2)){
            Optional<BO> wtrlx = boList.stream().filter(bo -> !"0".equals(bo.getString("WTRLX"))).findFirst();
            if(wtrlx.isPresent())throw new BPMNError("0303",
                    "【家族信托，家庭服务信托，保险金信托，特殊需要信托，遗嘱信托，其他个人财富管理信托】的委托人类型应当为自然人,,如有疑问，请联系相关登记托管人员");
        }
        //2委托资产类型不含资金，则实收信托规模（集合资金、单一资金）应为0
        Long count = boList.stream().filter(yy -> Arrays.asList(String.valueOf(yy.getString("WTZCLX")).split(",")).contains("0")).count();
        if(count==0){
            // Both scale fields must hold numeric text; a blank value throws NumberFormatException
            // and null throws NullPointerException.
            Double CSSSXTGMDYZJ = Double.parseDouble(cpBo.getString("CSSSXTGMDYZJ"));
            Double CSSSXTGMJHZJ = Double.parseDouble(cpBo.getString("CSSSXTGMJHZJ"));
            if(CSSSXTGMDYZJ != 0 || CSSSXTGMJHZJ != 0){
                throw new BPMNError("0321", "委托资产类型没有【资金】，实收信托规模（集合资金，单一资金）应为0,如有疑问，请联系相关登记托管人员");
            }
        }
        //3委托资产类型仅有资金，则实收信托规模（财产权）应为0
        Long wtzclx_zj = boList.stream().filter(yy -> String.valueOf( yy.getString("WTZCLX")).equals("0")).count();
        if(boList.size() == wtzclx_zj){
            Double CSSSXTGMCCQ = Double.valueOf( cpBo.getString("CSSSXTGMCCQ"));
            if(CSSSXTGMCCQ != 0){
                throw new BPMNError("0321", "委托资产类型仅有【资金】，实收信托规模（财产权）应为0,如有疑问，请联系相关登记托管人员");
            }
        }


        List<BO> syqBoList = SDK.getBOAPI().query("BO_QLC_CSDJYS_CSSYQXX").bindId(bindid).list();

        // Each row is compared with every other row that has the same SYQDM but a different id.
        // Messages collect per outer row and are thrown after its inner pass, so only the first
        // outer row with a mismatch is reported.
        syqBoList.forEach(syq ->{
            StringBuffer stringBuffer=new StringBuffer();
            String SYQDM = syq.getString("SYQDM");//受益权代码
            String HTSFJZYJBJJZ = syq.getString("HTSFJZYJBJJZ");//合同是否记载业绩比较基准
            String YJBJJZXX = syq.getString("YJBJJZXX");//业绩比较基准下限
            String YJBJJZSX = syq.getString("YJBJJZSX");//业绩比较基准上限
            String SYQLX = syq.getString("SYQLX");//受益权类型
            String boid = syq.getId();
            syqBoList.forEach(bo -> {
                StringBuffer stringBuffer_item=new StringBuffer();
                if(SYQDM.equals(bo.getString("SYQDM")) && !boid.equals(bo.getId())){
                    // The empty branches mean the field matches; each field that differs appends
                    // its label.
                    if(HTSFJZYJBJJZ.equals(bo.getString("HTSFJZYJBJJZ"))){
                    }else{
                        stringBuffer_item.append("[合同是否记载业绩比较基准"+"]").append(" ");
                    }
                    if(YJBJJZXX.equals(bo.getString("YJBJJZXX"))){
                    }else{
                        stringBuffer_item.append("[业绩比较基准（下限）"+"]").append(" ");
                    }
                    if(YJBJJZSX.equals(bo.getString("YJBJJZSX"))){
                    }else{
                        stringBuffer_item.append("[业绩比较基准（上限）"+"]").append(" ");
                    }
                    if(SYQLX.equals(bo.getString("SYQLX"))){
                    }else{
                        stringBuffer_item.append("[受益权类型"+"]").append(" ");
                    }

                    // The reported SYPJBH is that of the inner row that differs from the outer
                    // one.
                    if (UtilString.isNotEmpty(stringBuffer_item.toString()))stringBuffer.append("受益凭据编号为").append(bo.getString("SYPJBH")).append("的数据，和其他数据受益权代码相同时，")
                    .append(stringBuffer_item).append("报送内容应当全部保持一致").append(",如有疑问，请联系相关登记托管人员\n");
                }
            });
            if (UtilString.isNotEmpty(stringBuffer.toString())){
                throw new BPMNError("0333", stringBuffer.toString());
            }
        });

    }
    /**
     * A null list counts as empty.
     */
    private <T> boolean isEmptyList(List<T> list) {
        return !isNotEmptyList(list);
    }
    private <T> boolean isNotEmptyList(List<T> list) {
        return null != list && !list.isEmpty();
    }
}
