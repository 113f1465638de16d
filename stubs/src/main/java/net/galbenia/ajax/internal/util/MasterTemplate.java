/*
 * Stand-in for the platform's text template: UTF-8 text in which ${name} marks a parameter.
 */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class MasterTemplate {

    static final Pattern PARAMETER = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

    private final String text;

    public MasterTemplate(InputStream in) {
        try (InputStream stream = in) {
            this.text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ParameterizedTemplate newInstance() {
        return new ParameterizedTemplate(text);
    }
}
