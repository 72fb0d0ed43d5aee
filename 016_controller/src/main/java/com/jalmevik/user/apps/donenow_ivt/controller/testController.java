/*
 * Two mapped endpoints each load one task record by id from a fixed table, change a single field
 * and write the record back. updateResolution trims the stored rich text and wraps the new text in
 * a paragraph tag through formatNewContent. It then joins the two through the append method before
 * saving. updateStatus overwrites the status column with the given value. Both reject blank input,
 * a missing record, a zero update count or any exception with an error response, and return a
 * small data map on success.
 */
package com.jalmevik.user.apps.donenow_ivt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
public class testController {

    private static final Logger logger = LoggerFactory.getLogger(testController.class);

    private static final String RICH_TEXT_FIELD = "RESOLUTION";
    /**
     * Every lookup and update in both endpoints targets this table by record id.
     */
    private static final String BO_TABLE = "BO_EU_DNSDK_TASK";
    private static final String CONTENT_SEPARATOR = "<br/><br/>"; // 内容分隔符（段落之间）
    private static final String PARAGRAPH_START = "<p>";
    private static final String PARAGRAPH_END = "</p>";

    /**
     * 富文本内容追加更新接口
     * 核心规则：
     * 1. 有内容时：新内容追加到末尾，若最后一段以</p>结尾，则在该</p>之后追加新段落
     * 2. 无内容时：直接赋值（自动包裹<p>标签）
     * 3. 追加内容自动处理HTML结构（若未包含段落标签则自动添加）
     */
    @Mapping("com.jalmevik.user.apps.donenow_tst_updatex")
    public ResponseObject updateResolution(UserContext uc, String id, String newSolution) {
        // 1. 入参校验
        if (StringUtils.isBlank(id)) {
            // isBlank treats null, empty and whitespace-only strings alike, so these requests fail
            // before any record is read.
            return ResponseObject.newErrResponse("ID不能为空");
        }
        if (StringUtils.isBlank(newSolution)) {
            return ResponseObject.newErrResponse("newSolution不能为空");
        }

        try {
            // 2. 获取当前BO记录
            BO bo = SDK.getBOAPI().get(BO_TABLE, id);
            if (bo == null) {
                logger.warn("未找到ID为【{}】的记录，无法获取富文本内容", id);
                return ResponseObject.newErrResponse("未找到ID为【" + id + "】的记录");
            }

            // 3. 获取原富文本内容（空值处理为空字符串）
            String currentContent = bo.getString(RICH_TEXT_FIELD);
            // Null becomes an empty string and surrounding whitespace is dropped. This lets a
            // whitespace-only field count as empty when appending, and stops trailing spaces or
            // newlines from hiding a closing paragraph tag.
            currentContent = StringUtils.defaultString(currentContent).trim();
            logger.debug("获取到ID为【{}】的富文本原始内容：{}", id, currentContent);

            // 4. 新内容格式化
            String formattedNewContent = formatNewContent(newSolution);

            // 5. 核心逻辑：拼接/直接赋值
            String finalContent = 拼接内容(currentContent, formattedNewContent);

            // 6. 更新BO记录
            bo.set(RICH_TEXT_FIELD, finalContent);
            // A count of zero is reported as a failure, not as success.
            int updateCount = SDK.getBOAPI().update(BO_TABLE, bo);

            // 7. 构建返回结果
            if (updateCount > 0) {
                Map<String, Object> result = new HashMap<>(4);
                result.put("id", id);
                // This is the trimmed value, so it can differ from what was stored in surrounding
                // whitespace.
                result.put("originalContent", currentContent);
                result.put("updatedContent", finalContent);
                result.put("updateTime", System.currentTimeMillis());

                ResponseObject response = ResponseObject.newOkResponse();
                response.setData(result);
                return response;
            } else {
                logger.warn("ID为【{}】的富文本更新失败", id);
                return ResponseObject.newErrResponse("富文本更新失败，无有效变更");
            }
        } catch (Exception e) {
            // Lookup, formatting and update errors all end here, and the exception message is
            // passed back to the caller.
            logger.error("富文本更新异常，ID:{}", id, e);
            return ResponseObject.newErrResponse("更新失败：" + e.getMessage());
        }
    }

    /**
     * 核心拼接逻辑（仅处理拼接/直接赋值）
     * @param currentContent 原内容（可能为空）
     * @param newContent 格式化后的新内容（已确保带<p>标签）
     * @return 最终内容
     */
    private String 拼接内容(String currentContent, String newContent) {
        // 场景1：原内容为空 → 直接使用新内容（已格式化带标签）
        if (currentContent.isEmpty()) {
            return newContent;
        }

        // 场景2：原内容最后是段落（以</p>结尾）→ 在结尾</p>之后追加新段落
        if (currentContent.endsWith(PARAGRAPH_END)) {
            // 保留最后一个</p>，在其后拼接新内容（新内容已带<p>标签）
            int endIndex = currentContent.lastIndexOf(PARAGRAPH_END);
            // The content already ends with the closing tag, so its last occurrence sits at the
            // very end and the substring keeps the whole string. For example, "<p>a</p>" plus
            // "<p>b</p>" gives "<p>a</p><p>b</p>" with no separator.
            return currentContent.substring(0, endIndex + PARAGRAPH_END.length()) + newContent;
        }

        // 场景3：原内容非段落（如纯文本/混合内容）→ 直接追加新内容（前加分隔符）
        return currentContent + CONTENT_SEPARATOR + newContent;
    }

    /**
     * 新内容格式化：仅确保包裹<p>标签
     * @param newContent 原始新内容
     * @return 格式化后的新内容（带<p>标签）
     */
    private String formatNewContent(String newContent) {
        // newContent cannot be null here because the caller rejected blank input first. Trimming
        // keeps surrounding whitespace from defeating the tag check below.
        String trimmedContent = newContent.trim();
        // 已包裹<p>标签则直接返回，否则添加
        if (trimmedContent.startsWith(PARAGRAPH_START) && trimmedContent.endsWith(PARAGRAPH_END)) {
            // Only the first and last characters are checked, so "<p>a</p><p>b</p>" passes through
            // unchanged. Plain "hello" becomes "<p>hello</p>".
            return trimmedContent;
        }
        return PARAGRAPH_START + trimmedContent + PARAGRAPH_END;
    }


    /**
     * The status string is written verbatim into STATUS_ID with no check against any list of
     * allowed values, and the id and status are echoed back on success.
     */
    @Mapping("com.jalmevik.user.apps.donenow_tst_updatestatus")
    public ResponseObject updateStatus(UserContext uc, String id, String status) {
        if (StringUtils.isBlank(id)) return ResponseObject.newErrResponse("工单ID不能为空");
        if (StringUtils.isBlank(status)) return ResponseObject.newErrResponse("状态值不能为空");

        try {
        // 通过BOAPI获取BO记录
        BO bo = SDK.getBOAPI().get(BO_TABLE, id);
        if (bo == null) {
            return ResponseObject.newErrResponse("未找到ID为【" + id + "】的记录");
        }

        // 更新状态字段
        bo.set("STATUS_ID", status);
        // As with the resolution update, an update count of zero is returned as an error.
        int updateCount = SDK.getBOAPI().update(BO_TABLE, bo);

        if (updateCount > 0) {
            Map<String, Object> result = new HashMap<>();
            result.put("id", id);
            result.put("updatedStatus", status);
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(result);
            return responseObject;
        } else {
            return ResponseObject.newErrResponse("ID为【" + id + "】的状态更新失败");
        }
    } catch (Exception e) {
        // Unlike updateResolution, this path logs nothing and only returns the exception message
        // to the caller.
        return ResponseObject.newErrResponse("状态更新失败：" + e.getMessage());
    }
    }}
