package com.quadarix.core;

import android.net.Uri;

import java.util.Map;

/**
 * A URL with {name} placeholders.
 */
public class MPUriTemplate {
    private final String template;

    public MPUriTemplate(String template) {
        this.template = template;
    }

    /**
     * Replaces each {name} that parameters holds with its value, percent-encoded.
     */
    public String generate(Map<String, String> parameters) {
        String url = template;
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            url = url.replace("{" + e.getKey() + "}", Uri.encode(e.getValue()));
        }
        return url;
    }
}
