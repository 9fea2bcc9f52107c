/*
 * Serves the touchscreen UI's safe endpoints. With no path segment it lists the store's safes,
 * "<id>/view" returns a safe's report, and "<id>/empty/<currency>" empties one currency from a
 * safe. Safes are looked up by numeric id in the store. Emptying passes the current user and
 * terminal, queues the safe for saving and fires the resulting deposit/withdrawal record as an
 * event.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SafeRest {

    /**
     * Returns null for unmatched routes or non-GET requests. A non-numeric id makes Long.parseLong
     * throw NumberFormatException out to the caller.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String id = urlTokenizer.nextToken();
            if (urlTokenizer.hasMoreTokens()) {
                String token = urlTokenizer.nextToken();
                switch (token) {
                    case "empty":
                        if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                            responseEventMessage = emptySafe(requestEventMessage, store, terminal, id, urlTokenizer.nextToken());
                        }
                        break;
                    case "view":
                        // The view route accepts no further segment, so "<id>/view/x" gets no
                        // response.
                        if (!urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                            responseEventMessage = viewSafe(requestEventMessage, store, id);
                        }
                        break;
                }

            }
        } else if (requestEventMessage.isGet()) {
            responseEventMessage = getSafes(requestEventMessage, store);
        }

        return responseEventMessage;
    }

    private static UIResponseEventMessage getSafes(UIRequestEventMessage requestEventMessage, Store store) {
        return Application.generateResponseMessage(requestEventMessage, new ArrayList(store.getSafesVector()));
    }

    private static UIResponseEventMessage emptySafe(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String safeId, String currencyCode) throws Exception {
        Safe safe = (Safe) store.getSafe(Long.parseLong(safeId));
        com.selnoto.Safe.DepositWithdrawal depositWithdrawal = safe.empty(currencyCode, terminal, Manager.getUser(), requestEventMessage.getForcedByUser(store));
        // The save is queued for later rather than written here. The returned deposit/withdrawal
        // record is then fired through the store manager, and the reply is simply true.
        Manager.getStoreManager().saveStoreLater(safe);
        Manager.getStoreManager().fireEvent(depositWithdrawal);
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
    }

    private static UIResponseEventMessage viewSafe(UIRequestEventMessage requestEventMessage, Store store, String safeId) {
        Safe safe = (Safe) store.getSafe(Long.parseLong(safeId));
        // The report lines are laid out for the receipt printer's characters per line.
        return Application.generateResponseMessage(requestEventMessage, new MappableList(safe.getReport(Configuration.getReceiptPrinterCharsPerLine())));
    }
}
