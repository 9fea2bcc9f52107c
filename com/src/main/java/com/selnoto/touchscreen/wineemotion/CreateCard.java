/*
 * Token-based request that wraps a CardRequest, so the written map nests the card request, with
 * its own token entries, under card.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CreateCard extends Token {
    protected CardRequest card;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // Nothing is set when card is missing, and write then omits the key, so a CreateCard
        // without a card writes only its token entries.
        if (map.get("card") != null) {
            setCard(mappingFactory.create(CardRequest.class, (Map) map.get("card")));
        }
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        if (getCard() != null) {
            map.put("card", getCard().write(mappingFactory, complete));
        }
        return map;
    }

    public CardRequest getCard() {
        return card;
    }

    public void setCard(CardRequest card) {
        this.card = card;
    }
}
