/*
 * Static checks on card number strings and on MMyy expiry strings. isValid needs a passing Luhn
 * checksum plus a match from one of the brand tests, each of which looks only at length and a
 * numeric prefix. getCardType returns the first brand whose test passes, in a fixed order, or
 * OTHER. Brand tests catch and log every exception, so null, short or non-numeric input yields
 * false instead of an error.
 */
package com.selnoto.host;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class CreditCard {

  /**
   * Card type codes; getCardType returns OTHER through JCB but never NONE.
   */
  public static final int NONE = 0;
  public static final int OTHER = 1;
  public static final int AMEX = 2;
  public static final int VISA = 3;
  public static final int MASTER_CARD = 4;
  public static final int DISCOVER = 5;
  public static final int DINERS= 6;
  public static final int CARTE_BLANCHE = 7;
  public static final int JCB = 8;
  
  /**
   * try ModulusTen algorithm to tell if this code is legal
   * @param digits - String that is suppose to be a CC Number
   * @return boolean - true if the checksum of the CC is OK
   */
  public static boolean isMOD10(final String digits) {
    // Luhn check: from the rightmost digit, every second digit is doubled and all digits are
    // summed. Example: "59" gives 9 + (5*2 = 10 → 1) = 10, so it passes.
    long total = 0;
    boolean times2 = false;

    for (int i = digits.length() - 1; i >= 0; i--) {
      // A non-digit character makes parseInt throw NumberFormatException, which is not caught
      // here; an empty string skips the loop and returns true.
      int num = Integer.parseInt(Character.valueOf(digits.charAt(i)).toString());

      // Doubling happens only when times2 is set; a doubled value above 9 loses 9, e.g. 8 → 16 →
      // 7, the sum of its two digits.
      if ((times2) && (num *= 2) > 9) {
        num -= 9;
      }

      total += num;

      times2 = !times2;
    }

    return (total % 10) == 0;
  }

  public static boolean isValid(final String creditCardNumber) {
    boolean valid = false;
    // Null returns false; other input reaches isMOD10 first, so non-digit characters throw before
    // any brand test runs.
    if (creditCardNumber != null) {
      if (isMOD10(creditCardNumber) && (isVisa(creditCardNumber) || isMasterCard(creditCardNumber)
                                        || isAMEX(creditCardNumber) || isDiscover(creditCardNumber)
                                        || isCarteBlanche(creditCardNumber) || isJCB(creditCardNumber)
                                        || isDiners(creditCardNumber))) {
        valid = true;
      }
    }
    return valid;
  }

  public static boolean isValidExpDateFormat(String expDate) {
    // Needs exactly four characters with a month 01-12 in the first two; "1325" fails on the month
    // and "0a25" on parseInt. The later parse result is discarded, only a ParseException counts.
    boolean valid = expDate != null && expDate.length() == 4;
    if(valid) {
      try {
        int month = Integer.parseInt(expDate.substring(0,2));
        if(month >= 1 && month <= 12) {
          SimpleDateFormat expDateFormat = new SimpleDateFormat("MMyy");
          expDateFormat.parse(expDate);
        } else {
          valid = false;
        }
      } catch (ParseException pe) {
        valid = false;
      } catch (NumberFormatException nfe) {
        valid = false;
      }
    }
    return valid;
  }

  public static boolean isExpired(String expDate) {
    // Malformed input counts as expired.
    boolean expired = !CreditCard.isValidExpDateFormat(expDate);
    if(!expired) {
      try {
        SimpleDateFormat expDateFormat = new SimpleDateFormat("MMyy");
        java.util.Date date = expDateFormat.parse(expDate);
          
        // exp becomes the first day of the month after the expiry month: "0125" parses into
        // January, so the card counts as expired from 1 February on, because of the >= below.
        Calendar exp = Calendar.getInstance();
        exp.setTime(date);
        exp.add(Calendar.MONTH, 1);
        exp.set(Calendar.DATE, 1);
          
        Date now = Calendar.getInstance().getTime();
        expired = now.getTime() >= exp.getTime().getTime();
      } catch (ParseException pe) {
        expired = true;
      }
    }
    return expired;
  }

  public static boolean isVisa(String creditCardNumber) {
  boolean result = false;

  try {
    // Only 13 or 16 characters starting with '4' pass; null throws inside the try and is logged.
    if (creditCardNumber.length() == 13 || creditCardNumber.length() == 16) {
      if (creditCardNumber.charAt(0) == '4') {
        // This is a Visa
        result = true;
      }
    }
  } catch (Exception e) {
      Log.e(e);
  }

  return result;
  }

  public static boolean isAMEX(String creditCardNumber) {
    boolean result = false;

    try {
      // The prefix is parsed before the length test, so input shorter than two characters throws
      // and is logged; only 15 characters starting 34 or 37 pass.
      int prefix = Integer.parseInt(creditCardNumber.substring(0, 2));

      if (creditCardNumber.length() == 15) {
          if (prefix == 34 || prefix == 37) {
              // This is an AMEX
              result = true;
          }
      }
    } catch (Exception e) {
      Log.e(e);
    }

    return result;
  }

  public static boolean isMasterCard(String creditCardNumber) {
    boolean result = false;

    try {
      // 16 to 19 characters with a four-digit prefix 5100-5599 or 2221-2720; e.g. 16 digits
      // starting 2221 pass.
      if (creditCardNumber.length() >= 16 && creditCardNumber.length() <=19) {
        int prefix = Integer.parseInt(creditCardNumber.substring(0, 4));
        if ((prefix >= 5100 && prefix <= 5599)
            || (prefix >= 2221 && prefix <= 2720)) {
          // This is an MC
          result = true;
        }
      }
    } catch (Exception e) {
      Log.e(e);
    }

    return result;
  }

  public static boolean isDiners(String creditCardNumber) {
    boolean result = false;

  try {
      int prefix = Integer.parseInt(creditCardNumber.substring(0, 3));

      if (creditCardNumber.length() == 14 || creditCardNumber.length() == 16) {
          // Prefixes 300-309, 360-369 or 380-399 with 14 or 16 characters; this includes 389,
          // which isCarteBlanche also accepts.
          if ((prefix >= 300 && prefix < 310) || (prefix >= 360 && prefix < 370)
              || (prefix >= 380 && prefix <= 399)) {
              // This is a Diners card number
              result = true;
          }
      }
    } catch (Exception e) {
        Log.e(e);
    }

  return result;
  }

  public static boolean isCarteBlanche(String creditCardNumber) {
    boolean result = false;

  try {
      int prefix = Integer.parseInt(creditCardNumber.substring(0, 3));

      if (creditCardNumber.length() == 14 && prefix == 389) {
          // This is a CarteBlanche card number
          result = true;
      }
    } catch (Exception e) {
        Log.e(e);
    }

  return result;
  }

  public static boolean isDiscover(String creditCardNumber) {
    boolean result = false;

    try {
      // Both prefixes are parsed before the length test, so anything under four characters throws
      // and is logged.
      int prefix2 = Integer.parseInt(creditCardNumber.substring(0, 2));
      int prefix4 = Integer.parseInt(creditCardNumber.substring(0, 4));

      if (creditCardNumber.length() == 16) {
          if (prefix2 == 62 || prefix2 == 64 || prefix2 == 65 || prefix4 == 6011) {
              // This is a Discover
              result = true;
          }
      }
    } catch (Exception e) {
        Log.e(e);
    }

    return result;
  }

  public static boolean isJCB(String creditCardNumber) {
    boolean result = false;

    try {
      // Parsing eight characters first means shorter strings are logged as exceptions; the first
      // range, for instance, covers numbers beginning 3528 through 3589.
      int prefix = Integer.parseInt(creditCardNumber.substring(0, 8));
      if (creditCardNumber.length() >= 10 && creditCardNumber.length() <= 19) {
          if ((prefix >= 35280000 && prefix <= 35899999)
              || (prefix >= 30880000 && prefix <= 30940000)
              || (prefix >= 30960000 && prefix <= 31029999)
              || (prefix >= 31120000 && prefix <= 31209999)
              || (prefix >= 31580000 && prefix <= 31599999)
              || (prefix >= 33370000 && prefix <= 33499999)) {
              // This is a JCB card number
              result = true;
          }
      }
    } catch (Exception e) {
        Log.e(e);
    }

    return result;
  }

  /**
   * Returns integer for the card type specified
   * @param creditCardNumber
   * @return int - int value for the card type
   */
  public static int getCardType(String creditCardNumber) {
    // Order decides overlaps: a 14-digit number starting 389 passes isCarteBlanche and isDiners
    // and gets CARTE_BLANCHE because that test runs first, while a 16-digit one starting 389 gets
    // DINERS. No Luhn check is done here.
    int cardType = CreditCard.OTHER;
    if(CreditCard.isVisa(creditCardNumber)) {
      cardType = CreditCard.VISA;
    } else if(CreditCard.isMasterCard(creditCardNumber)) { 
      cardType = CreditCard.MASTER_CARD;
    } else if(CreditCard.isAMEX(creditCardNumber)) {
      cardType = CreditCard.AMEX;
    } else if(CreditCard.isCarteBlanche(creditCardNumber)) {
      cardType = CreditCard.CARTE_BLANCHE;
    } else if(CreditCard.isDiners(creditCardNumber)) {
      cardType = CreditCard.DINERS;
    } else if(CreditCard.isDiscover(creditCardNumber)) {
      cardType = CreditCard.DISCOVER;
    } else if(CreditCard.isJCB(creditCardNumber)) {
      cardType = CreditCard.JCB;
    }
    return cardType;
  }

    public static String mask(String creditCardNumber) {
        if (creditCardNumber == null) {
            return null;
        } else if (creditCardNumber.length() > 4) {
            // All but the last four characters become an lpad of '*' of that length; strings of
            // four or fewer characters come back unchanged.
            creditCardNumber = Formatter.lpad("", '*', creditCardNumber.length() - 4) + creditCardNumber.substring(creditCardNumber.length() - 4);
        }
        return creditCardNumber;
    }

}
