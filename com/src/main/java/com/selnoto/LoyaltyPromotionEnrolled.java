/*
 * Tracks which of a customer's order selections count toward a store loyalty promotion and turns
 * them into loyalty points. Static methods write, read and update rows in the enrolled-item table
 * and the per-customer enrolled summary table through a Connection the caller supplies. Instances
 * are built only by getUnappliedItems, as an in-memory tally of selections whose applied count
 * differs from their quantity. applyPoints drives the flow for tracking-only promotions: it loads
 * that tally, works out how many times the item requirements are met, marks the consumed
 * quantities as applied, logs and credits the points, and may then call endPromotion to close out
 * leftover rows. Whether new items are accepted depends on the summary row's fulfilled count, read
 * by checkEligible.
 */
package com.selnoto;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.PreparedStatement;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.ordyximpl.Timestamp;

import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

public class LoyaltyPromotionEnrolled {

    protected static final String SQL_READ = "select * from store_loyalty_promotion_enrolled_item where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    protected static final String SQL_WRITE_ITEM = "insert into store_loyalty_promotion_enrolled_item (store_loyalty_promotion_id, customer_id, selection_id, store_id, name, quantity, date_created, date_updated) values (?,?,?,?,?,?,?,?)";
    protected static final String SQL_DELETE_ITEM = "delete from store_loyalty_promotion_enrolled_item where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    protected static final String SQL_GET_POINTS_EARNED = "select points_earned from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_GET_FULFILLED = "select fulfilled from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_GET_POINTS_LEVEL_REDEEMED =
            "select points_level_redeemed from store_loyalty_promotion_enrolled where store_loyalty_promotion_id=? and customer_id=?";
    protected static final String SQL_SET_POINTS_LEVEL_REDEEMED =
            "update store_loyalty_promotion_enrolled set points_level_redeemed=? where store_loyalty_promotion_id=? and customer_id=?";
    /**
     * Only rows not yet fully consumed are loaded. Rows closed by markEnd have applied equal to
     * quantity, so they drop out of this query and out of getCustomersEnrolled.
     */
    protected static final String SQL_READ_UNAPPLIED_ITEMS = "select * from store_loyalty_promotion_enrolled_item where store_loyalty_promotion_id=? and customer_id=? and applied<>quantity";
    protected static final String SQL_SET_APPLIED = "update store_loyalty_promotion_enrolled_item set applied=? where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    protected static final String SQL_SET_QUANTTY_AND_APPLIED = "update store_loyalty_promotion_enrolled_item set quantity=?, applied=? where store_loyalty_promotion_id=? and customer_id=? and selection_id=?";
    /**
     * Inserts a summary row on the first award and otherwise adds the new points and fulfilled
     * count onto the existing totals, so the same two values are bound once for the insert and
     * again for the update clause.
     */
    protected static final String SQL_ADD_POINTS_EARNED = "insert into store_loyalty_promotion_enrolled (store_loyalty_promotion_id, customer_id, store_id, points_earned, fulfilled, date_created, date_updated) values (?,?,?,?,?,?,?) on duplicate key update points_earned=points_earned+?, fulfilled=fulfilled+?";
    protected static final String SQL_CUSTOMERS_ENROLLED = "select distinct store_loyalty_promotion_id, customer_id from store_loyalty_promotion_enrolled_item where applied<>quantity and store_id=?";
    protected static final String SQL_CUSTOMER_ENROLLED = "select slpe.store_loyalty_promotion_id from store_loyalty_promotion_enrolled slpe join store_loyalty_promotion slp on slpe.store_loyalty_promotion_id = slp.store_loyalty_promotion_id where (slp.repeatable=1 or slpe.fulfilled=0) and slpe.store_loyalty_promotion_id=? and slpe.customer_id=?";

    protected final LoyaltyPromotion loyaltyPromotion;
    /**
     * The instance add and remove methods keep all five maps in step, locking on this map while
     * they update them together.
     */
    protected final TreeMap<Long, String> itemsBySelectionId = new TreeMap<>();
    protected final TreeMap<Long, Integer> itemQuantitiesBySelectionId = new TreeMap<>();
    protected final TreeMap<Long, Integer> itemAppliedBySelectionId = new TreeMap<>();
    /**
     * For each item name, the sum of quantity minus applied over its selections, which is the
     * number of units still available toward the promotion.
     */
    protected final TreeMap<String, Integer> itemQuantities = new TreeMap<>();
    /**
     * Selection ids for each item name; because a TreeSet is ordered, applyPoints consumes the
     * lowest selection ids first.
     */
    protected final TreeMap<String, TreeSet<Long>> selectionIdsByItem = new TreeMap<>();

    private LoyaltyPromotionEnrolled(LoyaltyPromotion loyaltyPromotion) {
        this.loyaltyPromotion = loyaltyPromotion;
    }
    
    /**
     * Returns the map itself rather than a copy, so callers see later add and remove changes.
     */
    public TreeMap<String, Integer> getItemQuantities() {
        return itemQuantities;
    }

    /**
     * The selection id must already be present; a missing key yields null, and unboxing that to
     * int throws NullPointerException.
     */
    public int getItemQuantity(long selectionId) {
        return itemQuantitiesBySelectionId.get(selectionId);
    }   
    
    public int getItemApplied(long selectionId) {
        return itemAppliedBySelectionId.get(selectionId);
    }

    public TreeSet<Long> getSelectionIds(String itemName) {
        return selectionIdsByItem.get(itemName);
    }
    
    /**
     * Starts the selection with nothing applied and uses the absolute quantity, so unlike the
     * static add a refund selection is not negated here.
     */
    protected void add(Selection selection) {
        add( selection.getId(), selection.getName(), selection.getAbsoluteQuantity(), 0);
    }

    protected boolean remove(Selection selection) {
        return remove(selection.getId());
    }
    
    /**
     * Records one selection and folds its unapplied remainder into the item's running total. For
     * example, if "Coffee" already totals 3 and a selection with quantity 5 and applied 2 is
     * added, the total becomes 3 + (5 - 2) = 6. A negative refund quantity lowers the total in the
     * same way.
     */
    protected void add(long selectionId, String name, int quantity, int applied) {
        synchronized( itemsBySelectionId ) {
            Integer itemQuantity = itemQuantities.get(name);
            TreeSet<Long> set = selectionIdsByItem.get(name);
            itemsBySelectionId.put(selectionId, name);
            itemQuantitiesBySelectionId.put(selectionId, quantity);
            itemAppliedBySelectionId.put(selectionId, applied);
            itemQuantities.put(name, quantity - applied + (itemQuantity == null? 0: itemQuantity));
            if ( set == null ) {
                set = new TreeSet<>();
                selectionIdsByItem.put(name, set);
            }
            set.add(selectionId);
        }
    }

    /**
     * Reverses add for one selection: the item's total drops by that selection's unapplied
     * remainder, so removing the selection from the add example takes 6 back to 3. Returns whether
     * the id was known.
     */
    protected boolean remove(long selectionId) {
        synchronized( itemsBySelectionId ) {
            String name = itemsBySelectionId.remove(selectionId);
            Integer selectionItemQuantity = itemQuantitiesBySelectionId.remove(selectionId);
            Integer selectionItemApplied = itemAppliedBySelectionId.remove(selectionId);
            if ( name != null && selectionItemQuantity != null ) {
                Integer itemQuantity = itemQuantities.get(name);
                TreeSet<Long> set = selectionIdsByItem.get(name);
                set.remove(selectionId);
                itemQuantities.put(name, (itemQuantity == null? 0: itemQuantity) - (selectionItemQuantity - selectionItemApplied));
            }
            return name != null;
        }
    }    
    
    /**
     * Gives the same unapplied remainder that add sums into itemQuantities, but for a single
     * selection; both maps must hold the id.
     */
    protected int getAvailable(long selectionId) {
        int quantity = itemQuantitiesBySelectionId.get(selectionId);
        int applied = itemAppliedBySelectionId.get(selectionId);
        return quantity - applied;
    }
    
    public static  LoyaltyPromotionEnrolled get(final Customer customer, final LoyaltyPromotion loyaltyPromotion) throws SQLException {
        return null;
    }    
    
    /**
     * When rows are later loaded through getUnappliedItems, a refund of 3 offsets an earlier
     * purchase of 3 and brings that item's total to 0.
     */
    public static boolean add( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, Selection selection ) throws SQLException {
        // a refund order records the quantity as negative
        return add( conn, store, customer, loyaltyPromotion, selection.getId(), selection.getName(), selection.getOrder().getType() == CustomerOrder.TYPE_REFUND? -selection.getAbsoluteQuantity(): selection.getAbsoluteQuantity());
    }

    public static boolean remove( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, Selection selection ) throws SQLException {
        return remove( conn, store, customer, loyaltyPromotion, selection.getId(), selection.getName());
    }
    
    /**
     * Writes an item row only when the promotion is running in the store, lists the item name and
     * accepts the customer; otherwise it returns false without touching the database. An insert
     * that affects no rows raises SQLException instead of returning false.
     */
    public static boolean add( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, long selectionId, String name, int quantity ) throws SQLException {
        boolean added = false;
        if ( loyaltyPromotion.isRunning(store) && loyaltyPromotion.contains(name) && checkEligible(conn, customer, loyaltyPromotion) ) {
            try( PreparedStatement writeStmt = conn.prepareStatement(SQL_WRITE_ITEM)) {
                Date now = new Date();
                writeStmt.setLong(1, loyaltyPromotion.getId());
                writeStmt.setLong(2, customer.getId());
                writeStmt.setLong(3, selectionId);
                writeStmt.setLong(4, store.getId());
                writeStmt.setString(5, name);
                writeStmt.setInt(6, quantity);
                writeStmt.setTimestamp(7, new Timestamp(now.getTime()));
                writeStmt.setTimestamp(8, new Timestamp(now.getTime()));
                if( writeStmt.executeUpdate() == 0) {
                    throw new SQLException("Unable to write Loyalty Promotion Enrolled Item:" + name + " (quantity: " + quantity + ", id: " + selectionId + ")");
                }
            }

            added = true;
        }
        return added;
    }

    /**
     * If a summary row exists, the customer is eligible when the promotion has not yet been
     * fulfilled or is repeatable; if there is no row, only auto-enrol promotions accept the
     * customer. For example, a non-repeatable promotion with fulfilled 1 rejects further items.
     */
    public static boolean checkEligible( Connection conn, Customer customer, LoyaltyPromotion loyaltyPromotion ) throws SQLException {
        boolean eligible = false;
        Integer fulfilled = getFulfilled(conn, customer, loyaltyPromotion);
        if ( fulfilled != null ) {
            eligible = fulfilled == 0 || loyaltyPromotion.isRepeatable();
        } else if ( loyaltyPromotion.isAutoEnroll() ) {
            eligible = true;
        }
        return eligible;
    }

    public static Integer getPointsEarned(Connection conn, Customer customer, LoyaltyPromotion loyaltyPromotion) throws SQLException {
        return getPointsEarned(conn, customer.getId(), loyaltyPromotion.getId());
    }
    
    /**
     * Returns null when the customer has no summary row for the promotion, which is different from
     * returning zero points.
     */
    public static Integer getPointsEarned(Connection conn, long customerId, long loyaltyPromotionId) throws SQLException {
        Integer points = null;
        try (PreparedStatement stmt = conn.prepareStatement(SQL_GET_POINTS_EARNED)) {
            stmt.setLong(1, loyaltyPromotionId);
            stmt.setLong(2, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                if ( rs.next() ) {
                    points = rs.getInt("points_earned");
                }
            }
        }
        return points;
    }
    
    /**
     * Null here means no summary row exists, and checkEligible reads that as not yet enrolled.
     */
    public static Integer getFulfilled(Connection conn, Customer customer, LoyaltyPromotion loyaltyPromotion) throws SQLException {
        Integer fulfilled = null;
        try (PreparedStatement stmt = conn.prepareStatement(SQL_GET_FULFILLED)) {
            stmt.setLong(1, loyaltyPromotion.getId());
            stmt.setLong(2, customer.getId());
            try (ResultSet rs = stmt.executeQuery()) {
                if ( rs.next() ) {
                    fulfilled = rs.getInt("fulfilled");
                }
            }
        }
        return fulfilled;
    }

    public static Integer getPointsLevelRedeemed(Connection conn, Customer customer, LoyaltyPromotion loyaltyPromotion) throws SQLException {
        Integer points = null;
        try (PreparedStatement stmt = conn.prepareStatement(SQL_GET_POINTS_LEVEL_REDEEMED)) {
            stmt.setLong(1, loyaltyPromotion.getId());
            stmt.setLong(2, customer.getId());
            try (ResultSet rs = stmt.executeQuery()) {
                if ( rs.next() ) {
                    points = rs.getInt("points_level_redeemed");
                }
            }
        }
        return points;
    }

    public static boolean setPointsLevelRedeemed(Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, int points) throws SQLException {
        return setPointsLevelRedeemed(conn, customer.getId(), loyaltyPromotion.getId(), points);
    }
    
    /**
     * Writes the level only when the earned total covers it; with 30 points earned and a level of
     * 40, nothing is written and false is returned. A missing summary row also gives false.
     */
    public static boolean setPointsLevelRedeemed(Connection conn, long customerId, long loyaltyPromotionId, int points) throws SQLException {
        Integer pointsEarned = getPointsEarned(conn, customerId, loyaltyPromotionId);
        boolean redeemed = false;
        if ( pointsEarned != null && pointsEarned >= points ) {
            try (PreparedStatement stmt = conn.prepareStatement(SQL_SET_POINTS_LEVEL_REDEEMED)) {
                stmt.setInt(1, points);
                stmt.setLong(2, loyaltyPromotionId);
                stmt.setLong(3, customerId);
                if ( stmt.executeUpdate() > 0 ) {
                    redeemed = true;
                }
            }
        }
        return redeemed;
    }    
    
    /**
     * Returns true whenever the running and item-name checks pass, even if the delete matched no
     * row.
     */
    public static boolean remove( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, long selectionId, String name ) throws SQLException {
        boolean removed = false;
        if ( loyaltyPromotion.isRunning(store) && loyaltyPromotion.contains(name) ) {
            try (PreparedStatement stmt = conn.prepareStatement(SQL_DELETE_ITEM)) {
                stmt.setLong(1, loyaltyPromotion.getId());
                stmt.setLong(2, customer.getId());
                stmt.setLong(3, selectionId);
                stmt.executeUpdate();
            }
            removed = true;
        }

        return removed;
    }

    /**
     * Sets applied to an absolute value, so callers pass the earlier applied count plus the units
     * consumed now.
     */
    public static void markApplied( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, long selectionId, int applied ) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(SQL_SET_APPLIED)) {
            stmt.setInt(1, applied);
            stmt.setLong(2, loyaltyPromotion.getId());
            stmt.setLong(3, customer.getId());
            stmt.setLong(4, selectionId);
            stmt.executeUpdate();
        }
    }    

    /**
     * Closes out one selection. With nothing applied the row is deleted; otherwise quantity is cut
     * down to the applied count so the row no longer counts as unapplied. For example, quantity 5
     * with applied 2 becomes quantity 2 with applied 2.
     */
    public static void markEnd( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, long selectionId, int applied ) throws SQLException {
        if( applied == 0) {
            try (PreparedStatement stmt = conn.prepareStatement(SQL_DELETE_ITEM)) {
                stmt.setLong(1, loyaltyPromotion.getId());
                stmt.setLong(2, customer.getId());
                stmt.setLong(3, selectionId);
                stmt.executeUpdate();
            }
        }else{
            try (PreparedStatement stmt = conn.prepareStatement(SQL_SET_QUANTTY_AND_APPLIED)) {
                stmt.setInt(1, applied);
                stmt.setInt(2, applied);
                stmt.setLong(3, loyaltyPromotion.getId());
                stmt.setLong(4, customer.getId());
                stmt.setLong(5, selectionId);
                stmt.executeUpdate();
            }            
        }
    }    
    
    /**
     * Both points and fulfilled act as increments, not absolute values, because of the
     * duplicate-key update.
     */
    public static void addPointsEarned( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion, int points, int fulfilled ) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(SQL_ADD_POINTS_EARNED)) {
            Date now = new Date();
            stmt.setLong(1, loyaltyPromotion.getId());
            stmt.setLong(2, customer.getId());
            stmt.setLong(3, store.getId());
            stmt.setLong(4, points);
            stmt.setLong(5, fulfilled);
            stmt.setTimestamp(6, new Timestamp(now.getTime()));
            stmt.setTimestamp(7, new Timestamp(now.getTime()));
            stmt.setLong(8, points);
            stmt.setLong(9, fulfilled);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Builds a new instance from the current database rows on every call, so it reflects any
     * markApplied updates already made on the same connection.
     */
    public static LoyaltyPromotionEnrolled getUnappliedItems( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion ) throws SQLException {
        LoyaltyPromotionEnrolled loyaltyPromotionEnrolled = new LoyaltyPromotionEnrolled(loyaltyPromotion);
        try( PreparedStatement stmt = conn.prepareStatement(SQL_READ_UNAPPLIED_ITEMS)) {
            stmt.setLong(1, loyaltyPromotion.getId());
            stmt.setLong(2, customer.getId());
            try( ResultSet rs = stmt.executeQuery()) {
                while( rs.next()) {
                    loyaltyPromotionEnrolled.add(rs.getLong("selection_id"), rs.getString("name"), rs.getInt("quantity"), rs.getInt("applied"));
                }
            }
        }
        return loyaltyPromotionEnrolled;
    }
            
    /**
     * Only tracking-only promotions award points here; for any other promotion fulfilled stays -1
     * and the method returns false.
     */
    public static boolean applyPoints( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion ) throws SQLException  {
        // -1 marks that no required item has been counted yet, so the first item's ratio is taken
        // as it is.
        int fulfilled = -1;
        if ( loyaltyPromotion.isTrackingOnly() ) {
            int items = 0;
            boolean endPromotion = false;
            LoyaltyPromotionEnrolled loyaltyPromotionEnrolled = getUnappliedItems(conn, store, customer, loyaltyPromotion);
            for( String name: loyaltyPromotionEnrolled.getItemQuantities().keySet()) {
                Integer itemQuantity = loyaltyPromotion.getItemQuantity(name);
                if ( itemQuantity != null ) {
                    items++;
                    // The number of fulfilments is the smallest, across required items, of
                    // available units divided by required units, using integer division. For
                    // example, with Coffee 2 and Muffin 1 required and 5 and 3 available, the
                    // ratios are 2 and 3, giving 2.
                    fulfilled = fulfilled == -1? loyaltyPromotionEnrolled.getItemQuantities().get(name)/itemQuantity: Math.min(fulfilled, loyaltyPromotionEnrolled.getItemQuantities().get(name)/itemQuantity);
                }
            }
            
            // If any required item has no unapplied units at all, the promotion cannot be
            // fulfilled even once.
            if ( items != loyaltyPromotion.getItemCount() ) {
                fulfilled = 0;
            }

            if ( fulfilled > 0 ) {
                // A non-repeatable promotion awards points at most once and then closes out the
                // remaining rows.
                if ( !loyaltyPromotion.isRepeatable() ) {
                    if ( fulfilled > 1 ) {
                        fulfilled = 1;
                    }
                    endPromotion = true;
                }
                
                for( String name: loyaltyPromotion.getItems() ) {
                    Integer itemQuantity = loyaltyPromotion.getItemQuantity(name);
                    // The units to consume for this item are spread across its selections in
                    // ascending id order until they are used up. For example, needing 4 with
                    // selections offering 3 and 5 marks the first as fully applied, adds 1 to the
                    // second and stops.
                    int apply = itemQuantity * fulfilled;
                    TreeSet<Long> set = loyaltyPromotionEnrolled.getSelectionIds(name);
                    for( long selectionId: set ) {
                        int quantity = loyaltyPromotionEnrolled.getItemQuantity(selectionId);
                        int applied = loyaltyPromotionEnrolled.getItemApplied(selectionId);
                        int available = quantity - applied;
                        if ( available >= apply ) {
                            markApplied( conn, store, customer, loyaltyPromotion, selectionId, applied + apply );
                            apply = 0;
                            break;
                        }
                        
                        markApplied( conn, store, customer, loyaltyPromotion, selectionId, applied + available );
                        apply -= available;
                    }
                }
                // Writes one activity log entry per fulfilment, each showing the balance rising by
                // the promotion's points. With a balance of 50, 10 points and two fulfilments, the
                // entries read 50 to 60 and 60 to 70. This loop must run before setLoyaltyPoints,
                // because the entries start from the balance that has not yet been credited.
                for( int i=0; i<fulfilled; i++ ){
                    CustomerActivityLog customerLog = new CustomerActivityLog("", store.getId(), customer.getId(), loyaltyPromotion.getId(), loyaltyPromotion.getName(), CustomerActivityLog.PROMOTION_POINTS, customer.getLoyaltyPoints(store) + i * loyaltyPromotion.getPoints(), customer.getLoyaltyPoints(store) + (i + 1) * loyaltyPromotion.getPoints(), "", "");
                    customerLog.getSerializer(store).write(conn);
                }
                // The summary totals, the customer's balance and the lifetime points all rise by
                // fulfilled times the promotion's points, and then the customer is saved.
                addPointsEarned( conn, store, customer, loyaltyPromotion, fulfilled * loyaltyPromotion.getPoints(), fulfilled );
                customer.setLoyaltyPoints(store, customer.getLoyaltyPoints(store) + fulfilled * loyaltyPromotion.getPoints());
                customer.setLifetimeLoyaltyPoints(store, customer.getLifetimeLoyaltyPoints(store) + fulfilled * loyaltyPromotion.getPoints());
                customer.getSerializer(store).write(conn);
                // Leftover rows are also closed out when the promotion has stopped running, so no
                // units carry over.
                if ( endPromotion || !loyaltyPromotion.isRunning(store) ) {
                    endPromotion( conn, store, customer, loyaltyPromotion );
                }
            }
        }
        return fulfilled > 0;
    }

    /**
     * Reloads the unapplied rows after applyPoints has marked what it consumed, then ends each
     * remaining selection of the promotion's items: untouched rows are deleted and partly applied
     * rows are cut down. Items with no unapplied rows are skipped.
     */
    public static void endPromotion( Connection conn, Store store, Customer customer, LoyaltyPromotion loyaltyPromotion ) throws SQLException {
        LoyaltyPromotionEnrolled loyaltyPromotionEnrolled = getUnappliedItems(conn, store, customer, loyaltyPromotion);
        for( String name: loyaltyPromotion.getItems() ) {
            TreeSet<Long> set = loyaltyPromotionEnrolled.getSelectionIds(name);
            if ( set != null ) {
                for( long selectionId: set ) {
                    int applied = loyaltyPromotionEnrolled.getItemApplied(selectionId);
                    markEnd( conn, store, customer, loyaltyPromotion, selectionId, applied );
                }
            }
        }
    }

    /**
     * Maps each customer id to the ids of the promotions in which that customer still has
     * unapplied item rows in this store. The distinct query avoids duplicate pairs, and the sets
     * would absorb any duplicates anyway.
     */
    public static TreeMap<Long, TreeSet<Long>> getCustomersEnrolled( Connection conn, Store store ) throws SQLException  {
        TreeMap<Long, TreeSet<Long>> enrolled = new TreeMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(SQL_CUSTOMERS_ENROLLED)) {
            stmt.setLong(1, store.getId());
            try (ResultSet rs = stmt.executeQuery()) {
                while ( rs.next() ) {
                    long loyaltyPromotionId = rs.getLong("store_loyalty_promotion_id");
                    long customerId = rs.getLong("customer_id");
                    TreeSet<Long> set = enrolled.get(customerId);
                    if ( set == null ) {
                        set = new TreeSet<>();
                        enrolled.put(customerId, set);
                    }
                    set.add(loyaltyPromotionId);
                }
            }
        }
        return enrolled;
    }
}
