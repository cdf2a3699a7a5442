/*
 * Holds the fixed key and model that createClient passes to a new ReplyClient.
 */
package com.example.replyfeature;

public final class LocalApiConfig {
    public static final String API_KEY = "";
    public static final String MODEL = "deepseek-flash";

    private LocalApiConfig() {
    }

    public static ReplyClient createClient() {
        return new ReplyClient(API_KEY, MODEL);
    }
}
