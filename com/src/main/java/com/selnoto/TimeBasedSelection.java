/*
 * Prices a selection by elapsed time. The interval is kept in refId, and finalize turns the time
 * since creation into a price. It also stores the elapsed time in referenceNumber, which marks the
 * selection finalized and adds the time to its display name.
 */
package com.selnoto;

import com.selnoto.util.DateUtils;

public class TimeBasedSelection extends MainSelection {
    public TimeBasedSelection(CustomerOrder order) {
        super(order);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNameIncludingMultiplierAndPrefix() {
        return super.getNameIncludingMultiplierAndPrefix() + (isFinalized() ? " (" + DateUtils.formatElapsed(Long.parseLong(getReferenceNumber()), getInterval() % 60 != 0, false) + ")" : "");
    }

    public void setInterval(long interval) {
        setRefId(interval);
    }

    public long getInterval() {
        return getRefId();
    }

    public synchronized boolean isFinalized() {
        return referenceNumber != null && referenceNumber.length() > 0;
    }

    public synchronized void finalize(boolean proRate) {
        if (!isFinalized()) {
            long elapsed = getLocalCreatedElapsed();
            // The interval is scaled by 1000 to match elapsed; an interval of 0 throws
            // ArithmeticException at the modulo.
            long interval = getInterval() * 1000;

            long remainder = elapsed % interval;
            // Example with interval 60, price 500 and elapsed 150000: pro-rating gives 2*500 +
            // round(0.5*500) = 1250, otherwise (2+1)*500 = 1500. An exact multiple such as 120000
            // still bills one extra interval.
            if (proRate) {
                long price = elapsed / interval * getPrice();
                //We round to the nearest cent, so we use Math.round
                long proRated = remainder == 0 ? 0 : Math.round(((double)remainder / (double)interval) * getPrice());
                setPrice(price + proRated);
                setPriceCash(price + proRated);
                setPriceCredit(null);
            } else {
                setPrice((elapsed / interval + 1) * getPrice());
                setPriceCash(getPrice());
                setPriceCredit(null);
            }
            setReferenceNumber(Long.toString(elapsed));
        }
    }
}
