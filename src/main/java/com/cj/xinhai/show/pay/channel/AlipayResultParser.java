/*
 * Turns a raw Alipay result string into a status code. The caller stores the string in the static
 * rawResult, then getResultCode removes braces, takes the text between "resultStatus=" and
 * ";memo", and returns it as an int only if it is a key of statusMessages, otherwise -1. For
 * example, "resultStatus={6001};memo={...}" becomes "resultStatus=6001;memo=..." and yields 6001.
 */
package com.cj.xinhai.show.pay.channel;

import java.util.HashMap;
import java.util.Map;

public class AlipayResultParser {

    public static String rawResult;

    /**
     * getResultCode uses only the keys, as the set of accepted status codes.
     */
    private static final Map<String, String> statusMessages;

    static {
        statusMessages = new HashMap<>();
        statusMessages.put("9000", "");
        statusMessages.put("4000", "");
        statusMessages.put("4001", "数据格式不正确");
        statusMessages.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
        statusMessages.put("4004", "该用户已解除绑定");
        statusMessages.put("4005", "绑定失败或没有绑定");
        statusMessages.put("4006", "");
        statusMessages.put("4010", "");
        statusMessages.put("6000", "支付服务正在进行升级操作");
        statusMessages.put("6001", "用户中途取消支付操作");
        statusMessages.put("7001", "");
    }

    public static int getResultCode() {
        if (rawResult != null) {
            String raw = rawResult.replace("{", "").replace("}", "");
            String code = extractBetween(raw, "resultStatus=", ";memo");
            if (statusMessages.containsKey(code)) {
                return Integer.valueOf(code);
            }
        }
        return -1;
    }

    /**
     * When end is non-null, the text between the first start marker and the first end marker is
     * returned. If substring throws, the exception is printed and the whole content is returned
     * unchanged.
     */
    private static String extractBetween(final String content, final String start, final String end) {
        String result = content;
        try {
            result = end != null ? content.substring(content.indexOf(start) + start.length(),
                    content.indexOf(end)) : content.substring(content.indexOf(start) + start.length());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

}
