/*
 * Fetches announcer status records changed since a given date, either straight over HTTP or by
 * relaying the request as an event message. getAnnouncerStatus chooses between the two paths from
 * the target URL, turns either kind of reply into AnnouncerStatus objects, and throws on a failed,
 * missing or unexpected reply. Separately, getAnnouncerStatusList gathers the statuses held by the
 * store's kitchen displays and printers.
 */
package com.selnoto.rest.internal;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.AnnouncerStatus;
import com.selnoto.KitchenDisplay;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AnnouncerStatusRest {
    /**
     * Kitchen display statuses come first and printer statuses after them, all filtered by the
     * same fromDateCreated value.
     */
    protected ArrayList<Mappable> getAnnouncerStatusList(Store store, long fromDateCreated) {
        ArrayList<Mappable> status = new ArrayList<Mappable>();
        for (KitchenDisplay kd : store.getKitchenDisplays()) {
            for (AnnouncerStatus s : kd.getAnnouncerStatus(fromDateCreated)) {
                status.add(s);
            }
        }
        for (Printer p : store.getPrinters()) {
            for (AnnouncerStatus s : p.getAnnouncerStatus(fromDateCreated)) {
                status.add(s);
            }
        }
        return status;
    }

    /**
     * The request path ends in the date as epoch milliseconds, so a dateUpdated 1500 ms after the
     * epoch requests serverURL + "/announcerStatus/1500".
     */
    public static List<AnnouncerStatus> getAnnouncerStatus(Store store, int connectTimeout, int readTimeout, String serverURL, final Date dateUpdated) throws Exception {
        final ArrayList<AnnouncerStatus> result = new ArrayList<AnnouncerStatus>();
        Log.p("AnnouncerStatusRest.getAnnouncerStatus: " + serverURL + ", " + dateUpdated);
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        Map<String, Object> data=null;
        // HTTP is used only when serverURL starts with the store's REST server URL, and it
        // authenticates with the store id and SelnotoOne.getUdid(). A failed fetch rethrows its
        // recorded exception, or else throws an Exception carrying the status message.
        if(serverURL.startsWith(RestClient.getServerUrl(store))){
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(serverURL + "/announcerStatus/" + dateUpdated.getTime()).
                    timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if(!fetchResult.getStatus().isSuccess()) {
                if(fetchResult.getStatus().getException() != null) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }
            }
            data = com.selnoto.touchscreen.ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));              
            if (data != null) {          
                final MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);            
                // The parsed JSON must hold the records as a list under "root", and each map in it
                // becomes an AnnouncerStatus through a MappingFactoryAdapter built on the store.
                List<Map> list = (List)data.get("root");
                for (Map map : list) {
                    result.add(factory.create(AnnouncerStatus.class, map));
                }               
            }          
        } else {
            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", serverURL + "/announcerStatus/" + dateUpdated.getTime(), null);
            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
            // A null reply from Manager is reported as a timeout.
            if (responseEventMessage == null) {    
                throw new Exception("AnnouncerStatusRest.getAnnouncerStatus timeout: " + serverURL + "/announcerStatus/" + dateUpdated.getTime());
            } else if (responseEventMessage.getMappable() != null && responseEventMessage.getMappable() instanceof AnnouncerStatus) {
                for(Mappable mappable : responseEventMessage.getMappables()) {
                    result.add((AnnouncerStatus)mappable);
                }
            } else {
                throw new Exception("AnnouncerStatusRest.getAnnouncerStatus: " + serverURL + "/announcerStatus/" + 
                    dateUpdated.getTime() + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
            }  
        }   
        return result;
    }
}
