/*
 * Logs each terminal event that NotificationHandler dispatches, one line per action with the
 * terminal id, and changes no state. It matches MenuHandler but logs through Codename One's Log
 * rather than the com.selnoto.one Log.
 */
package com.selnoto.one.push.handler;

import com.codename1.io.Log;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;

public class TerminalHandler implements EventListener {

    @Override
    public void onCreate(int id) {
        Log.p("Created terminal " + id);
    }

    @Override
    public void onUpdate(int id) {
        Log.p("Updated terminal " + id);
    }

    @Override
    public void onDelete(int id) {
        Log.p("Deleted terminal " + id);
    }

    @Override
    public void onEnable(int id) {
        Log.p("Enabled terminal " + id);
    }    

    @Override
    public void onDisable(int id) {
        Log.p("Disabled terminal " + id);
    }
    
    @Override
    public void onRequest(int id, String param) {
        Log.p("Reqested terminal " + id + " - " + param);
    }

    @Override
    public void onOnline(int id) {
        Log.p("Online terminal " + id);
    }

    @Override
    public void onOffline(int id) {
        Log.p("Offline terminal " + id);
    }

    @Override
    public void onLink(int id, String param) {
        // param is parsed as an Instance; when its type does not resolve, the raw param replaces
        // the type label, followed by the parsed id and the terminal id.
        Instance instance = new Instance(param);
        Log.p("Linking " + (instance.getType() != null ? instance.getType().getLabel() : param) + " " + instance.getId() + " to TERMINAL " + id);
    }

    @Override
    public void onUnlink(int id, String param) {
        // Formats the message the same way as onLink, and it also reads "to TERMINAL".
        Instance instance = new Instance(param);
        Log.p("Unlinking " + (instance.getType() != null ? instance.getType().getLabel() : param) + " " + instance.getId() + " to TERMINAL " + id);
    }

}
