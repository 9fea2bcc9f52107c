package com.selnoto;

import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Status;

/**
 * Manages third party integrations
 * 
 */
public class IntegrationManager {

    protected Store store = null;

    public IntegrationManager(Store store) {
        this.store = store;
    }

    /**
     * The hooks below do nothing here; a terminal's integration manager overrides them. The fiscal
     * ones report success (true) and give no number (null) when there is no fiscal printer.
     */
    public void start(String name) {
    }

    public void shutdown() {
    }

    public void paramsChanged() {
    }

    public boolean reprintLastFiscalReceipt(Status status) {
        return true;
    }

    public boolean reprintLastFiscalCreditNote(Status status) {
        return true;
    }

    public String getLastFiscalInvoiceNumber(Status status) {
        return null;
    }

    public String getLastFiscalCreditNoteNumber(Status status) {
        return null;
    }

    public boolean printFiscalXReport(Status status) {
        return true;
    }

    public boolean printFiscalZReport(Status status) {
        return true;
    }

    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useExternalOnlineOrdering(Store store) {
        // parseBoolean is true only for "true", ignoring case. A missing parameter counts as
        // disabled.
        return Boolean.parseBoolean(store.getParam("MENU_DRIVE_ENABLED")) || 
                Boolean.parseBoolean(store.getParam("WOOCOMMERCE_ENABLED"));
    }
    
    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useExternalScheduling(Store store) {
        // Always false; the store is not consulted.
        return false;
    }

    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useExternalCallerId(Store store) {
        return Boolean.parseBoolean(store.getParam("KAZOO_ENABLED")) ||
                Boolean.parseBoolean(store.getParam("NEXTIVA_ENABLED"))
                ;
    }

    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useSacoa(Store store) {
        return Boolean.parseBoolean(store.getParam("MODULE_SACOA"));
    }
    
    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useWineEmotion(Store store) {
        return Boolean.parseBoolean(store.getParam("WINE_EMOTION_ENABLED")); 
    }
    
    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useWineEmotionRest(Store store) {
        boolean useWineEmotionRest = false;
        // The REST form requires Wine Emotion to be enabled and a non-empty REST password in the
        // terminal and store configuration.
        if (useWineEmotion(store)) {
            String wineEmotionRestPassword = Configuration.getParam(
                    Manager.getTerminal(), Manager.getStore(), "WINE_EMOTION_REST_PASSWORD");
            useWineEmotionRest = wineEmotionRestPassword != null && !wineEmotionRestPassword.isEmpty();
        }
        return useWineEmotionRest; 
    }
    
    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useNosher(Store store) {
        // Enabled whenever a non-empty Nosher public id is configured.
        String nosherPublicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
        return nosherPublicId != null && !nosherPublicId.isEmpty();
    }
    
    /**
     * Gets whether the feature is enabled on the backend
     */
    public static boolean useEBeer(Store store) {
        return Boolean.parseBoolean(store.getParam("E_BEER_ENABLED")); 
    }
    
    /**
     * Task for the last Wine Emotion transaction ID; it currently does nothing.
     * @return runnable 
     */
    public static Runnable setWineEmotionLastTransactionId(Store store) {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }
    
    /**
     * Task for the last E Beer transaction ID; it currently does nothing.
     * @return runnable 
     */
    public static Runnable setEBeerLastTransactionId(Store store) {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }
}
