package com.jalmevik.user.apps.donenow_ivt.controller;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * @ClassName: BaseController
 * @Description: 自定义返回统一数据
 */
public class BaseController {

    private static final int SUCCESS = 0;
    private static final int FAIL = 1;
    private static final String SUCCESS_MSG = "success";
    private static final String FAIL_MSG = "fail";

    /**
     * 成功返回函数
     * @param data 返回的主要数据
     * @param code 返回码 0成功 1失败
     * @param msg 返回的消息
     * @return 返回json数据
     */
    protected String success(Object data, Integer code, String msg) {
        Map<String,Object> returnData=new HashMap<>();
        // A null code becomes 0, so a success call never returns a missing code.
        returnData.put("code",code==null?SUCCESS:code);
        // A null data becomes an empty map, so callers always get an object, never null, under
        // data.
        returnData.put("data",data==null?new HashMap<>():data);
        returnData.put("msg",msg==null?"success":msg);
        return JSON.toJSONString(returnData);
    }

    /**
     * 失败返回函数
     * @param code 返回码 0成功 1失败
     * @param msg 返回的消息
     * @return 返回json数据
     */
    protected String fail(Integer code, String msg) {
        Map<String,Object> returnData=new HashMap<>();
        // A null code becomes 1 (failure), so an explicit code like 0 is still passed through
        // unchanged.
        returnData.put("code",code==null?FAIL:code);
        // Failure responses always carry an empty data object, keeping the same three keys as
        // success.
        returnData.put("data", new HashMap<>());
        returnData.put("msg",msg==null?"fail":msg);
        return JSON.toJSONString(returnData);
    }

    /**
     * 成功返回接口,根据code默认设置
     * @param data 返回的主要数据
     * @return 返回json数据
     */
    protected String success(Object data) {
        // Always code 0 and msg "success".
        return success(data,SUCCESS,SUCCESS_MSG);
    }

    /**
     * 失败返回接口,根据code默认设置
     * @param msg 返回的消息
     * @return 返回json数据
     */
    protected String fail(String msg) {
        return fail(FAIL,msg);
    }
}
