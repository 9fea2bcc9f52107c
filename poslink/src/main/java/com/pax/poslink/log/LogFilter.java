package com.pax.poslink.log;

/**
 * Masks the sensitive fields of one logged frame. Frames reach the filters as Log.convert2Hex
 * text, so fs is "[1c]" and the frame ends at "[03]".
 */
public interface LogFilter {

    /**
     * @param command    the command code the filter was chosen for
     * @param fs         the field separator as it appears in the logged text
     * @param receiveMsg the logged text
     * @return the text with the sensitive fields masked
     */
    String filter(String command, String fs, String receiveMsg);

    final class Const {
        /**
         * When true the filters that honour it leave frames unmasked.
         */
        public static boolean DEBUG = false;
        public static final String MASK = "***";

        private Const() {
        }

        /**
         * Replaces every occurrence of field in msg with the mask; an empty field changes nothing.
         */
        public static String maskField(String msg, String field) {
            if (msg == null || field == null || field.isEmpty()) {
                return msg;
            }
            return msg.replace(field, MASK);
        }
    }
}
