package com.selnoto.one.push.listener;

import com.selnoto.one.push.Notification;

/**
 * Single callback that receives each delivered Notification object.
 */
public interface NotificationListener {
    
    void onNotification(Notification notification);    
    
}
