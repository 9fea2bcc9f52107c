/*
 * Parses the second magnetic-card track the same way TrackOne parses the first, but with ';' and
 * '=' as start sentinel and separator, and with no format code and no name field. Content starts
 * directly with the account number, up to the first '='; fixed-width expiration, service code, PVN
 * and discretionary data follow. Failures clear all fields and throw CardTrackException, while an
 * 'E' first character only clears.
 */
package com.selnoto.device;

import com.selnoto.util.LRC;

public class TrackTwo {
  public static final byte START_SENTINEL = ';';
  public static final byte FIELD_SEPARATOR = '=';
  public static final byte END_SENTINEL = '?';

  private String acct = null;
  private String exp = null;
  protected String servCode = null;
  protected String pvn = null;
  protected String disc = null;
  private int trackStatus = CardTracks.NO_DATA;
  private String trackData = null;
  private boolean separatorRequired = true;

  public void setSeparatorRequired(boolean separatorRequired) {
    this.separatorRequired = separatorRequired;
  }

  public void parse(byte[] trackdata, int offset, int length) 
      throws CardTrackException {
    clear();
    // Framing matches TrackOne: sentinels are stripped, an extra byte after '?' causes the content
    // to be checked with LRC.isValid, and without a start sentinel only the final byte is dropped.
    // CardTracks.TRACKTWO_SIZE is enforced only in the sentinel cases.
    if(trackdata[offset] == START_SENTINEL) {
      if (trackdata[offset + length - 1] == END_SENTINEL) {
        offset++;
        length -= 2;
        if (length > CardTracks.TRACKTWO_SIZE) {
          clear();
          throw new CardTrackException("Track two size error");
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
        if (length > CardTracks.TRACKTWO_SIZE) {
          clear();
          throw new CardTrackException("Track two size error");
        }
        clear();
        trackData = new String(trackdata, offset, length);
      }
    } else {
      length--;
      trackData = new String(trackdata, offset, length);
    }

    // Unlike in TrackOne, the first character belongs to the account number; it is still tested
    // for 'E', which clears with no exception.
    if (trackData.charAt(0) == 'E') {
      clear();
    } else {
      int pos1 = trackData.indexOf(FIELD_SEPARATOR);
      if ( pos1 != -1 ) {
        acct = CardTracks.parseAccountNumber(trackData.substring(0, pos1));
        pos1++;
        // With '=' at index 16, expiration is 17-20, index 21 is skipped, service code is 22-24,
        // PVN 25-29 and discretionary data 30 onward. A short track stops filling fields at the
        // first out-of-range substring, and the status still becomes OK.
        try {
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
        if (separatorRequired ) {
          clear();
          throw new CardTrackException("Invalid track 2 format.");
        } else {
          // Separator optional and absent: the whole content is parsed as the account number.
          acct = CardTracks.parseAccountNumber(trackData);
        }
      }
      trackStatus = CardTracks.OK;
    }
  }


  public void clear() {
    trackStatus = CardTracks.NO_DATA;
    trackData = null;
    acct = null;
    exp = null;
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
