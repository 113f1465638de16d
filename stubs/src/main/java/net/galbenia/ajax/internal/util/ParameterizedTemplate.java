/*
 * Stand-in for the platform's template instance: each parameter is filled by appending to it, and
 * the result puts each value in place of its ${name}, a parameter left unfilled giving "".
 */
package net.galbenia.ajax.internal.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class ParameterizedTemplate {

    private final String text;
    private final Map<String, StringBuilder> parameters = new HashMap<String, StringBuilder>();

    ParameterizedTemplate(String text) {
        this.text = text;
    }

    public StringBuilder getParameter(String name) {
        return parameters.computeIfAbsent(name, key -> new StringBuilder());
    }

    public String getResult() {
        StringBuilder result = new StringBuilder();
        Matcher matcher = MasterTemplate.PARAMETER.matcher(text);
        while (matcher.find()) {
            StringBuilder value = parameters.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString())); //$NON-NLS-1$
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
