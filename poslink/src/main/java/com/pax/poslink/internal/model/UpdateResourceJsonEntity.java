/*
 * Gson writes the fields by reflection under their SerializedName keys; callers set them through
 * setters and there are no getters. The nesting is Version plus a Request list, each entry pairing
 * a Command with Properties, and every Properties value is a string, Offset included.
 */
package com.pax.poslink.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * JSON body of one UploadResourceFile chunk of the PJ protocol, written with Gson.
 */
public class UpdateResourceJsonEntity {
    @SerializedName("Version")
    private String version;
    /**
     * The list passed in is stored as given, so changing it before serialization changes the JSON.
     */
    @SerializedName("Request")
    private ArrayList<Request> request;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequest(ArrayList<Request> request) {
        this.request = request;
    }

    public static class Request {
        @SerializedName("Command")
        private String command;
        @SerializedName("Properties")
        private Properties properties;

        public void setCommand(String command) {
            this.command = command;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }
    }

    /**
     * Fields never set stay null, and a Gson built without serializeNulls leaves them out of the
     * JSON entirely.
     */
    public static class Properties {
        @SerializedName("PackageType")
        private String packageType;
        @SerializedName("Offset")
        private String offset;
        @SerializedName("Flag")
        private String flag;
        @SerializedName("Data")
        private String data;
        @SerializedName("TargetDevice")
        private String targetDevice;

        public void setPackageType(String packageType) {
            this.packageType = packageType;
        }

        /**
         * The offset is text, so a caller converts its number with String.valueOf before setting
         * it.
         */
        public void setOffset(String offset) {
            this.offset = offset;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setTargetDevice(String targetDevice) {
            this.targetDevice = targetDevice;
        }
    }
}
