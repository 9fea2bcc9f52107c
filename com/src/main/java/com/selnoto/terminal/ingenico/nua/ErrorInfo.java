/*
 * Holds a code and a text string and maps them to and from a two-key map through the mapping
 * factory, using the same read and write pattern as the other message parts.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class ErrorInfo extends MappableAdapter {

    protected String code;
    protected String text;

    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        setCode(mappingFactory.getString(content, "code"));
        setText(mappingFactory.getString(content, "text"));
    }

    /**
     * Both keys are always put, even when a field is null.
     */
    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        mappingFactory.put(content, "code", getCode());
        mappingFactory.put(content, "text", getText());
        return content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
