/*
 * Serves the store-level endpoints, and the first URL token picks the branch: ping, open-batch
 * status, login and open checks, a time sync that records terminal refresh times, or a data sync
 * for any other token. Sync answers are DataResponse objects carrying the store's update date, the
 * server time and the shared minimumVersion. getDataInput builds, from the store's records, the
 * kind of GetDataInput that the sync branches read from the request body. StoreStatus is the body
 * sent by the status branch.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class StoreRest extends com.selnoto.rest.internal.StoreRest {

    /**
     * Shared by every instance and copied into each DataResponse built by getData and
     * getCurrentTime. It stays null until something assigns it.
     */
    public static String minimumVersion = null;

    /**
     * Null is returned when the URL is empty or when the method, body or remaining tokens don't
     * fit the chosen branch.
     */
    public static ResponseEventMessage handleRequest(Store store, Terminal currentTerminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String subUrl = urlTokenizer.nextToken();
            switch (subUrl) {
                case "ping":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                    }
                    break;
                case "status": {
                    // Only a bare GET on status is answered, and any further token yields null.
                    if (!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, getStatus(store));
                    }
                    break;
                }
                case "loggedIn": {
                    if (requestEventMessage.isGet()) {
                        if (urlTokenizer.hasMoreTokens()) {
                            // The id token is parsed only when a user is logged in, because &&
                            // stops early. With no user, the answer is false and the token is left
                            // unread.
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean((Manager.getUser() != null) && Manager.getUser().getId() == Long.parseLong(urlTokenizer.nextToken())));
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getUser() != null));
                        }
                    }
                    break;
                }
                case "isOpen": {
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(store.isOpen()));
                    }
                    break;
                }
                case "currentTime":
                    // Needs a PUT whose body was read as GetDataInput, with no further tokens.
                    if (!urlTokenizer.hasMoreElements() && requestEventMessage.isPut() && requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof GetDataInput) {
                        GetDataInput getDataInput = (GetDataInput) requestEventMessage.getMappable();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, getCurrentTime(store, getDataInput));
                    }
                    break;
                // Any other first token is treated as a data sync, whatever its text. The token
                // itself is not used, and extra tokens are not checked.
                default:
                    if (requestEventMessage.isPut() && requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof GetDataInput) {
                        GetDataInput getDataInput = (GetDataInput) requestEventMessage.getMappable();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, getData(store, getDataInput));
                    }
                    break;
            }
        }
        return responseEventMessage;
    }

    /**
     * Builds the input a client would send. It holds the store's update date and, for each
     * terminal with a recorded refresh, its id mapped to that refresh time converted by
     * DateUtils.getElapsed.
     */
    public GetDataInput getDataInput(Store store) {
        GetDataInput getDataInput  = new GetDataInput();
        getDataInput.setDateUpdated(store.getStoreDateUpdated());
        for(Map.Entry<Terminal, Long> entry : store.getTerminalLastRefreshed().entrySet()) {
            getDataInput.addTerminalLastRefreshed(entry.getKey().getId(), DateUtils.getElapsed(entry.getValue().longValue()));
        }
        return getDataInput;
    }

    public static DataResponse getData(Store store, GetDataInput getDataInput) throws Exception {
        DataResponse result = new DataResponse();
        StoreRest storeRest = new StoreRest();
        // Full data is fetched only when the store changed strictly after the client's date. With
        // the store at 1000 ms and the client at 900 ms, data is returned; with the client at 1000
        // ms, an empty list is sent. The input must carry a non-null date updated.
        result.setData(store.getStoreDateUpdated().getTime() > getDataInput.getDateUpdated().getTime() ? storeRest.getData(store, store, getDataInput) : new ArrayList<>());
        result.setDateUpdated(store.getStoreDateUpdated());
        result.setCurrentTime(new Date());
        result.setMinimumVersion(minimumVersion);
        return result;
    }

    /**
     * Records the refresh times a client reports for terminals. It answers with the server time,
     * plus one map holding the last successful server connection converted by DateUtils.getElapsed
     * when that is known; otherwise the data list is empty.
     */
    public static DataResponse getCurrentTime(Store store, GetDataInput getDataInput) throws Exception {
        DataResponse result = new DataResponse();
        ArrayList<Map> data = new ArrayList<>();
        // Record the refresh times reported for each known terminal
        if(getDataInput.getTerminalLastRefreshed() != null) {
            for(Map.Entry<Long, Long> entry : getDataInput.getTerminalLastRefreshed().entrySet()) {
                // Ids that match no terminal in the store are skipped silently.
                Terminal terminal = store.getTerminal(entry.getKey().longValue());
                long elapsed = entry.getValue().longValue();
                if(terminal != null) {
                    // Each elapsed value is turned into a Date by DateUtils.getDateFromElapsed and
                    // stored as its millisecond time.
                    store.refreshed(terminal, DateUtils.getDateFromElapsed(elapsed).getTime());
                }
            }
        }
        if(Manager.getLastSuccessfulConnectToServer() != null) {
            Map<String, String> localSettings = new HashMap<>();
            // The value is stored as a decimal string because the map is typed String to String.
            localSettings.put("lastSuccessfulConnectToServerElapsed", Long.toString(DateUtils.getElapsed(Manager.getLastSuccessfulConnectToServer().longValue())));
            data.add(localSettings);
        }
        result.setData(data);
        result.setDateUpdated(store.getStoreDateUpdated());
        result.setCurrentTime(new Date());
        result.setMinimumVersion(minimumVersion);
        return result;
    }

    /**
     * Copies the open-batch fields. The opener and the place it was opened from are sent as ids,
     * and each is null when not set.
     */
    public static StoreStatus getStatus(Store store) throws Exception {
        StoreStatus storeStatus = new StoreStatus();
        storeStatus.setBatchId(store.getBatchId());
        storeStatus.setLocalOpenedBy(store.getLocalOpenedBy() == null ? null : Long.valueOf(store.getLocalOpenedBy().getId()));
        storeStatus.setLocalOpenedOn(store.getLocalOpenedOn());
        storeStatus.setLocalOpenedFrom(store.getLocalOpenedFrom() == null ? null : Long.valueOf(store.getLocalOpenedFrom().getId()));
        return storeStatus;
    }

    /**
     * Casts the generic store to the touchscreen Store and passes it in three roles. A store of
     * another type throws ClassCastException.
     */
    @Override
    public MappingFactoryAdapter getMappingFactoryAdapter(com.selnoto.Store dataStore) {
        return new MappingFactoryAdapter(dataStore, (Store) dataStore, (Store) dataStore);
    }

    /**
     * Body of the status response. read and write use the same four keys, so a key renamed in one
     * must be renamed in the other.
     */
    public static class StoreStatus extends MappableAdapter {
        protected long batchId;
        protected Long localOpenedBy;
        protected Date localOpenedOn;
        protected Long localOpenedFrom;

        @Override
        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            setBatchId(mappingFactory.getLong(map, "batchId"));
            setLocalOpenedBy(mappingFactory.getLong(map, "localOpenedBy"));
            setLocalOpenedOn(mappingFactory.getDate(map, "localOpenedOn"));
            setLocalOpenedFrom(mappingFactory.getLong(map, "localOpenedFrom"));
        }

        /**
         * Starts from the map the superclass writes and adds the four status fields to it.
         */
        @Override
        public Map write(MappingFactory mappingFactory, boolean persistent) {
            Map map = super.write(mappingFactory, persistent);
            mappingFactory.put(map, "batchId", getBatchId());
            mappingFactory.put(map, "localOpenedBy", getLocalOpenedBy());
            mappingFactory.put(map, "localOpenedOn", getLocalOpenedOn());
            mappingFactory.put(map, "localOpenedFrom", getLocalOpenedFrom());
            return map;
        }

        public long getBatchId() {
            return batchId;
        }

        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }

        public Long getLocalOpenedBy() {
            return localOpenedBy;
        }

        public void setLocalOpenedBy(Long localOpenedBy) {
            this.localOpenedBy = localOpenedBy;
        }

        public Date getLocalOpenedOn() {
            return localOpenedOn;
        }

        public void setLocalOpenedOn(Date localOpenedOn) {
            this.localOpenedOn = localOpenedOn;
        }

        public Long getLocalOpenedFrom() {
            return localOpenedFrom;
        }

        public void setLocalOpenedFrom(Long localOpenedFrom) {
            this.localOpenedFrom = localOpenedFrom;
        }
    }

}
