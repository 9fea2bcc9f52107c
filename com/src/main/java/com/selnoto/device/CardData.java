/*
 * Holds up to three magnetic card tracks as Base64 strings and maps them to and from a map through
 * a MappingFactory. The MagneticReader constructor encodes the raw track text. The MagneticCard
 * constructors encode it too, but when an RSA public key is given they first encrypt each track
 * with Security.encrypt. A track that is null at the source stays null.
 */
package com.selnoto.device;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;

import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class CardData extends MappableAdapter {
    protected String track1;
    protected String track2;
    protected String track3;
    
    public CardData() {
    }

    public CardData(MagneticCard magneticCard) throws Exception {
        // A null key means the tracks are Base64-encoded without encryption.
        this(null, magneticCard);
    }
    
    public CardData(MagneticReader reader) throws Exception {
        if (reader.getTrack1() != null) {
            // String.getBytes() with no argument uses the platform's default charset.
            setTrack1(Base64.encode(reader.getTrack1().getBytes()));
        }
        if (reader.getTrack2() != null) {
            setTrack2(Base64.encode(reader.getTrack2().getBytes()));
        }
        if (reader.getTrack3() != null) {
           setTrack3(Base64.encode(reader.getTrack3().getBytes()));
        }
    }
    
    public CardData(RSAKeyParameters publicKey, MagneticCard magneticCard) throws Exception {
        if (magneticCard.getTrackOneData() != null) {
            // Each track is encrypted separately, so every stored track is a separate ciphertext
            // under the same key.
            setTrack1(Base64.encode(publicKey == null ? magneticCard.getTrackOneData().getBytes() : Security.encrypt(publicKey, magneticCard.getTrackOneData().getBytes())));
        }
        if (magneticCard.getTrackTwoData() != null) {
            setTrack2(Base64.encode(publicKey == null ? magneticCard.getTrackTwoData().getBytes() : Security.encrypt(publicKey, magneticCard.getTrackTwoData().getBytes())));
        }
        if (magneticCard.getTrackThreeData() != null) {
            setTrack3(Base64.encode(publicKey == null ? magneticCard.getTrackThreeData().getBytes() : Security.encrypt(publicKey, magneticCard.getTrackThreeData().getBytes())));
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setTrack1(factory.getString(map, "track1"));
        setTrack2(factory.getString(map, "track2"));
        setTrack3(factory.getString(map, "track3"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "track1", getTrack1());
        factory.put(map, "track2", getTrack2());
        factory.put(map, "track3", getTrack3());
        return map;
    }
    
    public String getTrack1() {
        return track1;
    }

    /**
     * The setters are final because constructors call them, which stops a subclass override from
     * running before the subclass is initialized.
     */
    public final void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public final void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public final void setTrack3(String track3) {
        this.track3 = track3;
    }
    
}
