/*
 * Response from the wine REST service that adds three strings, for reader state, card state and
 * changed, plus an optional Card. read fills the strings from keys of the same names and builds
 * the Card from a nested map. write mirrors this after the superclass's entries, passing complete
 * down to the card.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CardResponse extends WineRestResponse {
    /**
     * These three values are kept as the raw strings received, and nothing here parses or checks
     * them.
     */
    protected String readerState;
    protected String cardState;
    protected String changed;
    protected Card card;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setReaderState(mappingFactory.getString(map, "readerState"));
        setCardState(mappingFactory.getString(map, "cardState"));
        setChanged(mappingFactory.getString(map, "changed"));
        // The card is replaced only when the key holds a value, so a response without a card
        // leaves any earlier Card in place.
        if (map.get("card") != null) {
            setCard(mappingFactory.create(Card.class, (Map) map.get("card")));
        }
    }

    /**
     * The three strings go through mappingFactory.put on every call, while card is nested only
     * when non-null, so card is the one key that can be absent from the result.
     */
    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "readerState", getReaderState());
        mappingFactory.put(map, "cardState", getCardState());
        mappingFactory.put(map, "changed", getChanged());
        if (getCard() != null) {
            map.put("card", getCard().write(mappingFactory, complete));
        }
        return map;
    }

    public String getReaderState() {
        return readerState;
    }

    public void setReaderState(String readerState) {
        this.readerState = readerState;
    }

    public String getCardState() {
        return cardState;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
