/*
 * Maps announcer status codes to kitchen display colors through its static getColor methods. The
 * remaining fields describe the grid size, slots, selection, mode and bump settings of a kitchen
 * video display.
 */
package com.selnoto.touchscreen;

import com.selnoto.AnnouncerStatus;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class KVDControl {
    
    private Store store = null;
    private KVDManager kvdManager = null;
    private int rows = 2;
    private int cols = 5;
    private int maxTableWidth = 0;
    private int maxTableHeight = 0;
    private Vector<Integer> blockedSlots = new Vector<Integer>();
    private Hashtable<KVDManager.ManagedOrder, Integer> displayedByManagedOrder = new Hashtable<KVDManager.ManagedOrder, Integer>();
    /**
     * Being a TreeMap, this map is iterated in ascending slot number.
     */
    private TreeMap<Integer, KVDManager.ManagedOrder> displayedBySlot = new TreeMap<Integer, KVDManager.ManagedOrder>();
    private KVDManager.ManagedOrder selected = null;
    private int selectedTableIndex = -1;
    private int selectedRowIndex = -1;
    /**
     * These initializers read static fields, which are already set when the class is initialized,
     * before any instance is created.
     */
    private int mode = ORDER_MODE;
    private int bumpMode = ORDER_BUMPING;
    private static boolean blink = true;
    
    private static int ORDER_MODE = 0;
    private static int SELECTION_MODE = 1;
    private static int ORDER_BUMPING = 0;
    private static int SELECTION_BUMPING = 1;
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;
    
    public KVDControl(Store store, KVDManager kvdManager, int cols, int rows) {
    }
    
    /**
     * Delegates on the status code, so the same color rules apply. The as argument must not be
     * null.
     */
    public static Integer getColor(AnnouncerStatus as) {
        return getColor(as.getStatus());
    }
    
    // Maps an announcer status code to its display color; other codes have none
    public static Integer getColor(int status) {
        Integer color = null;
        switch(status) {
            // BUMPED and RECALLED both show as bumped. Any other code, ANNOUNCED included, yields
            // null, so callers must handle a missing color.
            case AnnouncerStatus.PREPARING:
                color = CustomerOrder.COLOR_PREPARING;
                break;
           case AnnouncerStatus.READY:
                color = CustomerOrder.COLOR_READY;
                break;
           case AnnouncerStatus.BUMPED:
           case AnnouncerStatus.RECALLED:
                color = CustomerOrder.COLOR_BUMPED;
                break;
        }
        return color;
    }
}
