/*
 * Turns an AGD error code and message into a short note, joining the recognised cases with a
 * full-width semicolon; an empty string means nothing matched.
 */
package net.daldania.markor.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AgdErrorInterpreter {
    /**
     * Accepts any case and spacing with an optional colon or equals, for example "RTNCode: 1008"
     * or "rtn code=1008"; only the first match is tested.
     */
    private static final Pattern RTN_CODE_PATTERN =
            Pattern.compile("rtn\\s*code\\s*[:=]?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    static String explain(int code, String message) {
        List<String> parts = new ArrayList<>();
        if (code == 2006) {
            parts.add("AGD 服务端响应异常");
        }
        Matcher matcher = RTN_CODE_PATTERN.matcher(message == null ? "" : message);
        if (matcher.find() && "1008".equals(matcher.group(1))) {
            parts.add("rtnCode 1008：数据列表为空/当前请求无广告填充");
        }
        return join(parts);
    }

    private static String join(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) builder.append("；");
            builder.append(part);
        }
        return builder.toString();
    }
}
