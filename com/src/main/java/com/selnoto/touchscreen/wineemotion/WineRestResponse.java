/*
 * Holds the result, message, error and command fields of a wine REST reply, read from and written
 * to a map through the MappingFactory after the superclass's own fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class WineRestResponse extends MappableAdapter {

    protected String result;
    protected String message;
    protected String error;
    protected String command;

    /**
     * Reads the four keys under the same names that write uses, so a write followed by a read
     * restores them.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setResult(factory.getString(map, "result"));
        setMessage(factory.getString(map, "message"));
        setError(factory.getString(map, "error"));
        setCommand(factory.getString(map, "command"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "result", getResult());
        factory.put(map, "message", getMessage());
        factory.put(map, "error", getError());
        factory.put(map, "command", getCommand());
        return map;
    }

    /**
     * True only when result is exactly "Ok"; result has no null check, so this needs read to have
     * set it from a map that contains that key.
     */
    public boolean isOk() {
        return getResult().equals("Ok");
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

}
