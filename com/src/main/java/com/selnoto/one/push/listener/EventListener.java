/*
 * Callbacks keyed by an integer id for lifecycle, enable, request, presence and link events;
 * request and link callbacks also carry text.
 */
package com.selnoto.one.push.listener;

public interface EventListener {
    
    void onCreate(int id);    
    void onUpdate(int id);    
    void onDelete(int id);
    void onEnable(int id);
    void onDisable(int id);
    void onRequest(int id, String action);
    void onOnline(int id);
    void onOffline(int id);
    void onLink(int id, String detail);
    void onUnlink(int id, String detail);
    
}
