/*
 * Request built on Token that adds a kind string and an optional nested Card. Both read and write
 * call the superclass first, so the token's own entries share the same map.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CardRequest extends Token {
    protected String kind;
    protected Card card;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // kind is assigned on every read and handed to put on every write, unlike card, which is
        // handled only when present.
        setKind(mappingFactory.getString(map, "kind"));
        // Without a card entry the field keeps any earlier Card instead of being cleared.
        if (map.get("card") != null) {
            setCard(mappingFactory.create(Card.class, (Map) map.get("card")));
        }
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "kind", getKind());
        if (getCard() != null) {
            map.put("card", getCard().write(mappingFactory, complete));
        }
        return map;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
