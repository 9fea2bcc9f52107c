/*
 * Gson fills the private fields by reflection through their SerializedName keys; there are no
 * setters. A key missing from the JSON leaves its field null, so each getter can return null and
 * callers must check.
 */
package com.pax.poslink.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON reply of the PJ protocol, read with Gson: one entry per command with its result code and
 * message.
 */
public class CommResponseJsonEntity {
    /**
     * Null when the JSON has no Response array; an empty array gives an empty list instead.
     */
    @SerializedName("Response")
    private List<Response> response;

    public List<Response> getResponse() {
        return response;
    }

    public static class Response {
        @SerializedName("Command")
        private String command;
        @SerializedName("Properties")
        private Properties properties;

        public String getCommand() {
            return command;
        }

        public Properties getProperties() {
            return properties;
        }
    }

    public static class Properties {
        @SerializedName("ResponseCode")
        private String responseCode;
        @SerializedName("ResponseMessage")
        private String responseMessage;

        public String getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }
    }
}
