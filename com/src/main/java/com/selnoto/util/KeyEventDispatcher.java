/*
 * Routes key presses to listeners held in two static collections, and a lazily created singleton
 * handles registration. When the exclusive stack has any entry, only its top (most recently
 * pushed) listener gets the key. Otherwise every regular listener gets it in registration order.
 * The static keyCharPressed and keyCodePressed entry points need no instance.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.KeyEventListener;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

public class KeyEventDispatcher {

    private static KeyEventDispatcher mainKeyEventDispatcher = null;
    
    /**
     * Both collections are static, so the singleton's add and remove calls and the static dispatch
     * methods share the same data. Each collection is also its own lock.
     */
    private static final ArrayList<KeyEventListener> keyEventListeners = new ArrayList();
    private static final Stack exclusiveKeyEventListeners = new Stack();

    private KeyEventDispatcher() {
    }
    
    public static synchronized KeyEventDispatcher getInstance() {
        if (mainKeyEventDispatcher == null) {
            mainKeyEventDispatcher = new KeyEventDispatcher();
        }
        return mainKeyEventDispatcher;
    }
    
    /**
     * Skips a listener that is already registered, so each listener gets a key only once.
     */
    public void addKeyEventListener(KeyEventListener listener) {        
        synchronized (keyEventListeners) {
            if (!keyEventListeners.contains(listener)) {
                keyEventListeners.add(listener);
            }            
        }        
    }
    
    public void removeKeyEventListener(KeyEventListener listener) {        
        synchronized (keyEventListeners) {
            keyEventListeners.remove(listener);
        }        
    }
    
    public void removeKeyEventListeners() {        
        synchronized (keyEventListeners) {
            keyEventListeners.clear();
        }        
    }
    
    /**
     * Has no duplicate check. A listener pushed twice needs two removals before the listener below
     * it becomes active, because each remove drops one occurrence.
     */
    public void addExclusiveKeyEventListener(KeyEventListener listener) {        
        synchronized (exclusiveKeyEventListeners) {
            exclusiveKeyEventListeners.push(listener);
        }        
    }
    
    /**
     * Removes the listener from anywhere in the stack, not only from the top.
     */
    public void removeExclusiveKeyEventListener(KeyEventListener listener) {        
        synchronized (exclusiveKeyEventListeners) {
            exclusiveKeyEventListeners.remove(listener);
        }        
    }
    
    public void removeExclusiveKeyEventListeners() {        
        synchronized (exclusiveKeyEventListeners) {
            exclusiveKeyEventListeners.clear();
        }        
    }
    
    /**
     * peek on an empty stack throws EmptyStackException, and that hands the key to the regular
     * listeners. A non-empty stack blocks them. The exclusive listener runs outside the lock.
     * Regular listeners run while the list is locked and being iterated, so they must not add or
     * remove regular listeners during the call.
     */
    public static void keyCharPressed(char keyChar) {
        
        try {
            KeyEventListener listener;
            synchronized (exclusiveKeyEventListeners) {
                listener = (KeyEventListener)exclusiveKeyEventListeners.peek();
            }
            if (listener != null) {
                listener.keyCharPressed(keyChar);
            }
        } catch (EmptyStackException ex) {
            synchronized (keyEventListeners) {
                Iterator<KeyEventListener> iterator = keyEventListeners.iterator();
                KeyEventListener listener;
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.keyCharPressed(keyChar);
                }
            }
        }        
    }
    
    /**
     * Routes key codes the same way keyCharPressed routes characters.
     */
    public static void keyCodePressed(int keyCode) {
        try {
            KeyEventListener listener;
            synchronized (exclusiveKeyEventListeners) {
                listener = (KeyEventListener)exclusiveKeyEventListeners.peek();
            }
            if (listener != null) {
                listener.keyCodePressed(keyCode);
            }
            
        } catch (EmptyStackException ex) {
            synchronized (keyEventListeners) {
                Iterator<KeyEventListener> iterator = keyEventListeners.iterator();
                KeyEventListener listener;
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.keyCodePressed(keyCode);
                }
            }
        }
    }

}
