/*
 * Parses the first magnetic-card track from a byte range into account number, name, expiration,
 * service code, PVN and discretionary fields, keeping them until the next parse or clear. parse
 * always clears first, strips sentinels and an optional check byte, then splits the content on '^'
 * separators. Each CardTrackException is thrown after clearing all fields, and success sets the
 * status to CardTracks.OK. The getters return the last parsed values, null when a field was not
 * found.
 */
package com.selnoto.device;

import com.selnoto.util.LRC;

public class TrackOne {
  public static final byte START_SENTINEL = '%';
  public static final byte FIELD_SEPARATOR = '^';
  public static final byte END_SENTINEL = '?';

  private char fc = '\0';
  private String acct = null;
  private String exp = null;
  protected String name = null;
  protected String servCode = null;
  protected String pvn = null;
  protected String disc = null;
  private int trackStatus = CardTracks.NO_DATA;
  private String trackData = null;
  /**
   * When true, content lacking the expected '^' separators is rejected; when false, it is accepted
   * and stored as account number or name.
   */
  private boolean separatorRequired = true;

  public void setSeparatorRequired(boolean separatorRequired) {
    this.separatorRequired = separatorRequired;
  }

  public void parse(byte[] trackdata, int offset, int length) 
      throws CardTrackException {
    clear();
    // Three framings are accepted: '%' to '?' with both sentinels stripped; '%' to '?' plus one
    // trailing byte, where the content is checked with LRC.isValid; or no start sentinel, where
    // only the last byte is dropped and the first is kept. A 10-byte '%'..'?' range at offset 0
    // gives content bytes 1 to 8, length 8. The size limit is checked only in the sentinel cases.
    if(trackdata[offset] == START_SENTINEL) {
      if (trackdata[offset + length - 1] == END_SENTINEL) {
        offset++;
        length -= 2;
        if (length > CardTracks.TRACKONE_SIZE) {
          clear();
          throw new CardTrackException("Track one size error");
        }
        trackData = new String(trackdata, offset, length);
      } else {
        if (trackdata[offset + length - 2] != END_SENTINEL) {
          clear();
          throw new CardTrackException("Wrong track format");
        }
        offset++;
        length -= 3;
        if (!LRC.isValid(trackdata, offset, length)) {
          clear();
          throw new CardTrackException("LRC check error");
        }
        if (length > CardTracks.TRACKONE_SIZE) {
          clear();
          throw new CardTrackException("Track one size error");
        }
        clear();
        trackData = new String(trackdata, offset, length);
      }
    } else {
      length--;
      trackData = new String(trackdata, offset, length);
    }

    fc = trackData.charAt(0);
    // A format code of 'E' clears the track and returns without throwing, leaving the status
    // NO_DATA; empty content makes charAt(0) throw StringIndexOutOfBoundsException.
    if (fc == 'E') {
      clear();
    } else {
      int pos1 = trackData.indexOf(FIELD_SEPARATOR);
      if (pos1 != -1) {
        // The account number runs from after the format code to the first '^', and the name from
        // there to the second '^'.
        acct = CardTracks.parseAccountNumber(trackData.substring(1, pos1));
        int pos2 = trackData.indexOf(FIELD_SEPARATOR, pos1 + 1);
        if (pos2 != -1) {
          name = trackData.substring(pos1 + 1, pos2);
          pos1 = pos2 + 1;
          // A track too short for the fixed widths stops at the first substring that runs past the
          // end; fields already set keep their values, the rest stay null, and the status still
          // becomes OK.
          try {
            // Fixed widths after the second separator: with it at index 20, expiration is 21-24,
            // index 25 is skipped, service code is 26-28, PVN 29-33 and discretionary data 34 to
            // the end.
            int start = pos1;
            int end = pos1 + 4;
            exp = trackData.substring(start, end);
            start = end + 1;
            end = start + 3;
            servCode = trackData.substring(start, end);
            start = end;
            end = start + 5;
            pvn = trackData.substring(start, end);
            start = end;
            disc = trackData.substring(start);
          } catch (IndexOutOfBoundsException e) {
          }
        } else {
          if (separatorRequired) {
            clear();
            throw new CardTrackException("Invalid track 1 format.");
          } else {
            // With separators optional and only one '^', the text after it goes through
            // parseAccountNumber and is stored as the name.
            name = CardTracks.parseAccountNumber(trackData.substring(pos1 + 1));
          }
        }
      } else {
        if (separatorRequired) {
          clear();
          throw new CardTrackException("Invalid track 1 format.");
        } else {
          // No '^' at all: everything after the format code becomes the account number.
          acct = CardTracks.parseAccountNumber(trackData.substring(1));
        }
      }
      trackStatus = CardTracks.OK;
    }
  }


  public void clear() {
    trackStatus = CardTracks.NO_DATA;
    trackData = null;
    fc = '\0';
    acct = null;
    exp = null;
    name = null;
    servCode = null;
    pvn = null;
    disc = null;
  }

  public int getTrackStatus() {
    return trackStatus;
  }

  public String getTrack() {
    return trackData;
  }

  public String getAccountNumber() {
    return acct;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Reorders 'SURNAME/GIVEN' into 'GIVEN SURNAME', so 'DOE/JOHN ' gives 'JOHN DOE'. Without '/'
   * the name is returned as is; a null name, as after clear or a failed parse, throws
   * NullPointerException.
   */
  public String getFormattedName() {
    String firstName = name;
    String lastName = "";
    int pos = name.indexOf("/");
    if ( pos != -1 ) {
        lastName = name.substring(0, pos);
        firstName = name.substring(pos + 1).trim() + " ";
    }
    return firstName + lastName;
  }

  public String getExpirationDate() {
    return exp;
  }

  public String getServCode() {
    return servCode;
  }

  public String getPVN() {
    return pvn;
  }

  public String getDisc() {
    return disc;
  }
}
