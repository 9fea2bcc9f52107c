package com.selnoto.host.spaysys;

import com.selnoto.host.Message;

import java.math.BigDecimal;

/**
 * Reply to a batch close, read with fields numbered from 301: 302 is the result code and 303 its
 * text. From 308 on the host repeats the batch totals it holds, in the order of the summary's 208
 * to 231, so field n of the summary pairs with field n + 100 here.
 */
public class BatchCloseResponse extends Response {

    /**
     * True when every count and amount the summary sent (208 to 213 and 216 to 231) equals the
     * host's value, compared as numbers, so "5.00" equals "5.0". A value the host left out, or
     * one that is not a number, does not match.
     */
    public boolean doTotalsMatch(Message summary) {
        for (int field = 208; field <= 231; field++) {
            if (field == 214 || field == 215) {
                continue;
            }
            Object sent = summary.getValue(field);
            String received = getString(field + 100);
            if (sent == null || wasNull()) {
                return false;
            }
            try {
                if (new BigDecimal(sent.toString().trim()).compareTo(new BigDecimal(received.trim())) != 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
