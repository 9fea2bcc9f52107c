package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reply to a folio lookup: the result block, the room and guest, the folio number and the guest's
 * folios. Keys are capitalised, as in Folio.
 */
public class Response {
    protected Status status;
    protected String roomNumber, guestName, folioNumber;
    protected List<Folio> folioList;

    public void read(String json) throws Exception {
        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));
        read(map);
    }

    /**
     * A missing "Status" leaves status null and a missing "FolioList" leaves the list null; the
     * handler declines either.
     */
    public void read(Map map) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        if (map.get("Status") instanceof Map) {
            status = new Status();
            status.read(mappingFactory, (Map) map.get("Status"));
        }
        setRoomNumber(mappingFactory.getString(map, "RoomNumber"));
        setGuestName(mappingFactory.getString(map, "GuestName"));
        setFolioNumber(mappingFactory.getString(map, "FolioNumber"));
        if (map.get("FolioList") instanceof List) {
            folioList = new ArrayList<Folio>();
            for (Object entry : (List) map.get("FolioList")) {
                if (entry instanceof Map) {
                    Folio folio = new Folio();
                    folio.read((Map) entry);
                    folioList.add(folio);
                }
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public String getFolioNumber() {
        return folioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    public List<Folio> getFolioList() {
        return folioList;
    }
}
