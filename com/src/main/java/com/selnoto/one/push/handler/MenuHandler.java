/*
 * Logs each menu event that NotificationHandler dispatches, one line per action with the menu id,
 * and changes no state.
 */
package com.selnoto.one.push.handler;

import com.selnoto.one.Log;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;

public class MenuHandler implements EventListener {

    @Override
    public void onCreate(int id) {
        Log.p("Created menu " + id);
    }

    @Override
    public void onUpdate(int id) {
        Log.p("Updated menu " + id);
    }

    @Override
    public void onDelete(int id) {
        Log.p("Deleted menu " + id);
    }

    @Override
    public void onEnable(int id) {
        Log.p("Enabled menu " + id);
    }    

    @Override
    public void onDisable(int id) {
        Log.p("Disabled menu " + id);
    }
    
    @Override
    public void onRequest(int id, String param) {
        Log.p("Reqested menu " + id + " - " + param);
    }

    @Override
    public void onOnline(int id) {
        Log.p("Online menu " + id);
    }

    @Override
    public void onOffline(int id) {
        Log.p("Offline menu " + id);
    }

    @Override
    public void onLink(int id, String param) {
        // param is parsed as an Instance; when its type does not resolve, the raw param is logged
        // in place of the type label, followed by the parsed id.
        Instance instance = new Instance(param);
        Log.p("Linking " + (instance.getType() == null ? param : instance.getType().getLabel()) + " " + instance.getId() + " to MENU " + id);
    }

    @Override
    public void onUnlink(int id, String param) {
        // Formats the message the same way as onLink, and it also reads "to MENU".
        Instance instance = new Instance(param);
        Log.p("Unlinking " + (instance.getType() == null ? param : instance.getType().getLabel()) + " " + instance.getId() + " to MENU " + id);
    }

}
