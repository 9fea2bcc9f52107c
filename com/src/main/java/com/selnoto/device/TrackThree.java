/*
 * Parses a track-three byte buffer into an account number and expiration date, kept in fields that
 * the getters read back. parse first clears any earlier result, then strips the sentinels and the
 * optional LRC byte, and then walks '=' separators and fixed-width skips to find the fields.
 * Status becomes CardTracks.OK only at the end of a successful walk.
 */
package com.selnoto.device;

import com.selnoto.util.LRC;

public class TrackThree {
  public static final byte START_SENTINEL = '+';
  public static final byte FIELD_SEPARATOR = '=';
  public static final byte END_SENTINEL = '?';

  private String acct = null;
  private String exp = null;
  protected String useAndSec = null;
  protected String addl = null;
  private int trackStatus = CardTracks.NO_DATA;
  private String trackData = null;

  /**
   * Accepts "+data?", "+data?" followed by one LRC byte, or data with no start sentinel, whose
   * last byte is dropped. More than 76 data chars throws.
   */
  public void parse(byte[] track, int offset, int length) 
      throws CardTrackException {
    clear();
    if(track[offset] == START_SENTINEL) {
      if (track[offset + length - 1] == END_SENTINEL) {
        offset++;
        length -= 2;
        if (length > 76) {
          clear();
          throw new CardTrackException("Track one size error");
        }
        trackData = new String(track, offset, length);
      } else {
        if (track[offset + length - 2] != END_SENTINEL) {
          clear();
          throw new CardTrackException("Wrong track format");
        }
        offset++;
        length -= 3;
        if (!LRC.isValid(track, offset, length )) {
          clear();
          throw new CardTrackException("LRC check error");
        }
        if (length > 76) {
          clear();
          throw new CardTrackException("Track two size error");
        }
        clear();
        trackData = new String(track, offset, length);
      }
    } else {
      length--;
      trackData = new String(track, offset, length);
    }

    // A leading 'E' clears the track and returns with status still NO_DATA and no exception.
    if (trackData.charAt(0) == 'E') {
      clear();
    } else {
      // The account starts at index 2, skipping the first two chars, and ends at the first '='
      // after that.
      int pos1 = trackData.indexOf(FIELD_SEPARATOR, 2);
      // Without a '=' after index 2, the format is rejected.
      if ( pos1 != -1 ) {
        acct = CardTracks.parseAccountNumber(trackData.substring(2, pos1));
      } else {
        clear();
        throw new CardTrackException("Invalid track 3 format.");
      }
      int pos2 = trackData.indexOf(FIELD_SEPARATOR, pos1 + 1);
      if ( pos2 == -1 ) {
        clear();
        throw new CardTrackException("Invalid track 3 format.");
      }
      // Walks fixed-width fields after the second '='. For example, pos2 10 with no '=' at 11
      // gives 14, then 33, then 34 if '=' sits at 33, then 41, so exp is chars 41-44.
      if (trackData.charAt(pos2 + 1) == '=') {
        pos1 = pos2 + 2;
      } else {
        pos1 = pos2 + 4;
      }
      pos1 += 19;
      // These charAt calls are not bounds-checked: a short track throws
      // StringIndexOutOfBoundsException with acct already set and status still 1.
      if (trackData.charAt(pos1) == '=') {
        pos1++;
      } else {
        pos1 += 6;
      }
      pos1 += 7;
      // If '=' sits at the computed spot, exp stays null, yet status is still set to OK.
      if (trackData.charAt(pos1) != '=') {
        exp = trackData.substring(pos1, pos1 + 4);
      }
      trackStatus = CardTracks.OK;
    }
  }


  /**
   * Resets the status and nulls every field. parse calls this first and before each
   * CardTrackException, so a rejected track leaves no stale values.
   */
  public void clear() {
    trackStatus = CardTracks.NO_DATA;
    trackData = null;
    acct = null;
    exp = null;
    useAndSec = null;
    addl = null;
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

}
