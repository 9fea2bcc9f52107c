/*
 * Holds the settings of one loyalty program and computes, for a customer order, the points earned,
 * the points redeemed and the money value of those redemptions, plus a tag naming the allowance
 * period that a date falls in. Settings come in through read from a MappingFactory map and go out
 * through write under the same keys. Each setter and each param change raises the inherited
 * updated flag only when a value really changes. The order-level methods walk the active
 * selections and discounts and hand each selection to recursive per-selection methods, which
 * descend into combo members and sides. Refund orders get negated results.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Params contract is met by delegating to the params adapter; the methods that change params
 * are wrapped so that a real change also raises updated.
 */
public class Loyalty extends SerializableAdapter implements Params {
    
    /**
     * Rounding codes used by every switch in the point math. A value outside these three matches
     * no case, so that term adds or subtracts nothing. Example with a multiplier of 250 and an
     * amount of 1999: 250 * 1999 / 10000.0 = 49.975, which gives 49 for FLOOR, 50 for ROUND and 50
     * for CEIL.
     */
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_FLOOR = 1;
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_ROUND = 2;
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_CEIL = 3;
    
    /**
     * Selects the branch in getAllowanceModeTag. allowanceModeOffset is read per mode as an hour
     * of day, a day of week, a day of month, a day of year, or a day within a two-week cycle.
     */
    public static final int ALLOWANCE_MODE_DAILY = 0;
    public static final int ALLOWANCE_MODE_WEEKLY = 1;
    public static final int ALLOWANCE_MODE_MONTHLY = 2;
    public static final int ALLOWANCE_MODE_YEARLY = 3;
    public static final int ALLOWANCE_MODE_BI_WEEKLY = 4;

    /**
     * Holds both persistent and transient params; each Params method here forwards to it.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    /**
     * Scaled by 10000 in the point math. Zero turns off price-based earning, and with it the
     * discount deduction in getPoints(CustomerOrder).
     */
    protected long priceMultiplier = 0;
    protected int priceRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;
    protected int pointsPerVisit = 0;
    protected long visitMinimumPurchase = 0;
    protected int activationPoints = 0;
    protected int dobPoints = 0;
    protected int accountAnniversaryPoints = 0;
    protected long allowance = 0;
    protected int allowanceMode = ALLOWANCE_MODE_MONTHLY;
    protected int allowanceModeOffset = 0;
    protected boolean allowanceUseItOrLoseIt = false;
    protected long redemptionPriceMultiplier = 0;
    protected int redemptionPriceRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;
    /**
     * -1 means no expiry; see doesExpire.
     */
    protected int expiresAfter = -1;
    /**
     * The -1 default is carried through read and write; no computation in this class reads it.
     */
    protected int pointsThreshold = -1;
    /**
     * A discounted order earns points only when this is true and priceMultiplier is nonzero.
     */
    protected boolean loyaltyOnDiscountedOrders = false;
    /**
     * When true, complimentary selections with fixed points still earn the uncharged share,
     * rounded with partialLoyaltyRoundingMethod.
     */
    protected boolean partialLoyaltyOnComp = false;
    protected int partialLoyaltyRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;

    public Loyalty() {
    }

    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        setPriceMultiplier(mf.getLong(map, "priceMultiplier"));
        setPriceRoundingMethod(mf.getInteger(map, "priceRoundingMethod"));
        setPointsPerVisit(mf.getInteger(map, "pointsPerVisit"));
        setVisitMinimumPurchase(mf.getLong(map, "visitMinimumPurchase"));
        setActivationPoints(mf.getInteger(map, "activationPoints"));
        setDobPoints(mf.getInteger(map, "dobPoints"));
        setAccountAnniversaryPoints(mf.getInteger(map, "accountAnniversaryPoints"));
        setAllowance(mf.getLong(map, "allowance"));
        setAllowanceMode(mf.getInteger(map, "allowanceMode"));
        setAllowanceModeOffset(mf.getInteger(map, "allowanceModeOffset"));
        setAllowanceUseItOrLoseIt(mf.getBoolean(map, "allowanceUseItOrLoseIt"));
        setRedemptionPriceMultiplier(mf.getLong(map, "redemptionPriceMultiplier"));
        setRedemptionPriceRoundingMethod(mf.getInteger(map, "redemptionPriceRoundingMethod"));
        setExpiresAfter(mf.getInteger(map, "expiresAfter"));
        setPointsThreshold(mf.getInteger(map, "pointsThreshold"));
        setLoyaltyOnDiscountedOrders(mf.getBoolean(map, "loyaltyOnDiscountedOrders"));
        setPartialLoyaltyOnComp(mf.getBoolean(map, "partialLoyaltyOnComp"));
        setPartialLoyaltyRoundingMethod(mf.getInteger(map, "partialLoyaltyRoundingMethod"));
        
        // The map's params replace the current set: keys are added or overwritten, then any
        // existing key absent from the map is removed. A missing "params" entry therefore clears
        // every param.
        Map<String, String> p = map.get("params") == null ? new HashMap<String, String>() : (Map<String, String>) map.get("params");
        ArrayList<String> removableKeys = new ArrayList<String>();
        for(Map.Entry<String, String> e : p.entrySet()){
            addParam(e.getKey(), e.getValue());
        }
        // Keys to drop are collected first, so the key set is not modified while it is being
        // iterated.
        for(String key : getParamKeySet()){
            if(!p.containsKey(key)){
                removableKeys.add(key);
            }
        }
        for(String key : removableKeys){
            removeParam(key);
        }        
    }

    @Override
    public Map write(MappingFactory mf, boolean forStorage) {
        Map map = super.write(mf, forStorage);
        mf.put(map, "priceMultiplier", getPriceMultiplier());
        mf.put(map, "priceRoundingMethod", getPriceRoundingMethod());
        mf.put(map, "pointsPerVisit", getPointsPerVisit());
        mf.put(map, "visitMinimumPurchase", getVisitMinimumPurchase());
        mf.put(map, "activationPoints", getActivationPoints());
        mf.put(map, "dobPoints", getDobPoints());
        mf.put(map, "accountAnniversaryPoints", getAccountAnniversaryPoints());
        mf.put(map, "allowance", getAllowance());
        mf.put(map, "allowanceMode", getAllowanceMode());
        mf.put(map, "allowanceModeOffset", getAllowanceModeOffset());
        mf.put(map, "allowanceUseItOrLoseIt", isAllowanceUseItOrLoseIt());
        mf.put(map, "redemptionPriceMultiplier", getRedemptionPriceMultiplier());
        mf.put(map, "redemptionPriceRoundingMethod", getRedemptionPriceRoundingMethod());
        mf.put(map, "expiresAfter", getExpiresAfter());
        mf.put(map, "pointsThreshold", getPointsThreshold());
        mf.put(map, "loyaltyOnDiscountedOrders", isLoyaltyOnDiscountedOrders());
        mf.put(map, "partialLoyaltyOnComp", isPartialLoyaltyOnComp());
        mf.put(map, "partialLoyaltyRoundingMethod", getPartialLoyaltyRoundingMethod());
        if(getParamCount() > 0){
            map.put("params", new HashMap<String, String>(getParams()));
        }
        return map;
    }

    @Override
    public String addParam(String key, String value) {
        String oldValue = params.addParam(key, value);
        if(oldValue == null || !oldValue.equals(value)){
            updated = true;
        }
        return oldValue;
    }

    @Override
    public String removeParam(String key) {
        // Only removing a key that held a value counts as a change.
        String value = params.removeParam(key);
        if(value != null){
            updated = true;
        }
        return value;
   }

    @Override
    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    @Override
    public String addTransientParam(String key, String value) {
        updated = true;
        return params.addTransientParam(key, value);
    }

    @Override
    public String removeTransientParam(String key) {
        String oldValue = params.removeTransientParam(key);
        if(oldValue != null){
            updated = true;
        }
        return oldValue;
    }

    @Override
    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }
    
    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    @Override
    public String getParam(String key) {
        return params.getParam(key);
    }
    
    /**
     * The loyalty's own param takes precedence and the store's param is the fallback. A null store
     * gives null when the key is absent here.
     */
    public String getParam(Store store, String key) {
        String value = getParam(key);
        if(value == null) {
            value = store == null ? null : store.getParam(key);
        }
        return value;
    }

    @Override
    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    @Override
    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    @Override
    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public long getPriceMultiplier() {
        return priceMultiplier;
    }

    /**
     * Every setter below follows the same rule: assign and raise updated only on a real change, so
     * reading unchanged data leaves the object unmodified.
     */
    public void setPriceMultiplier(long priceMultiplier) {
        if(this.priceMultiplier != priceMultiplier){
            this.priceMultiplier = priceMultiplier;
            updated = true;
        }
    }

    public int getPriceRoundingMethod() {
        return priceRoundingMethod;
    }

    public void setPriceRoundingMethod(int priceRoundingMethod) {
        if(this.priceRoundingMethod != priceRoundingMethod){
            this.priceRoundingMethod = priceRoundingMethod;
            updated = true;
        }
    }

    public int getPointsPerVisit() {
        return pointsPerVisit;
    }

    public void setPointsPerVisit(int pointsPerVisit) {
        if(this.pointsPerVisit != pointsPerVisit){
            this.pointsPerVisit = pointsPerVisit;
            updated = true;
        }
    }

    public long getVisitMinimumPurchase() {
        return visitMinimumPurchase;
    }

    public void setVisitMinimumPurchase(long visitMinimumPurchase) {
        if(this.visitMinimumPurchase != visitMinimumPurchase){
            this.visitMinimumPurchase = visitMinimumPurchase;
            updated = true;
        }
    }

    public int getActivationPoints() {
        return activationPoints;
    }

    public void setActivationPoints(int activationPoints) {
        if(this.activationPoints != activationPoints){
            this.activationPoints = activationPoints;
            updated = true;
        }
    }

    public int getDobPoints() {
        return dobPoints;
    }

    public void setDobPoints(int dobPoints) {
        if(this.dobPoints != dobPoints){
            this.dobPoints = dobPoints;
            updated = true;
        }
    }

    public int getAccountAnniversaryPoints() {
        return accountAnniversaryPoints;
    }

    public void setAccountAnniversaryPoints(int accountAnniversaryPoints) {
        if(this.accountAnniversaryPoints != accountAnniversaryPoints){
            this.accountAnniversaryPoints = accountAnniversaryPoints;
            updated = true;
        }
    }

    public long getAllowance() {
        return allowance;
    }

    public void setAllowance(long allowance) {
        if(this.allowance != allowance){
            this.allowance = allowance;
            updated = true;
        }
    }

    public int getAllowanceMode() {
        return allowanceMode;
    }

    public void setAllowanceMode(int allowanceMode) {
        if(this.allowanceMode != allowanceMode){
            this.allowanceMode = allowanceMode;
            updated = true;
        }
    }

    public int getAllowanceModeOffset() {
        return allowanceModeOffset;
    }

    public void setAllowanceModeOffset(int allowanceModeOffset) {
        if(this.allowanceModeOffset != allowanceModeOffset){
            this.allowanceModeOffset = allowanceModeOffset;
            updated = true;
        }
    }

    public boolean isAllowanceUseItOrLoseIt() {
        return allowanceUseItOrLoseIt;
    }

    public void setAllowanceUseItOrLoseIt(boolean allowanceUseItOrLoseIt) {
        if(this.allowanceUseItOrLoseIt != allowanceUseItOrLoseIt){
            this.allowanceUseItOrLoseIt = allowanceUseItOrLoseIt;
            updated = true;
        }
    }

    public long getRedemptionPriceMultiplier() {
        return redemptionPriceMultiplier;
    }

    public void setRedemptionPriceMultiplier(long redemptionPriceMultiplier) {
        if(this.redemptionPriceMultiplier != redemptionPriceMultiplier){
            this.redemptionPriceMultiplier = redemptionPriceMultiplier;
            updated = true;
        }
    }

    public int getRedemptionPriceRoundingMethod() {
        return redemptionPriceRoundingMethod;
    }

    public void setRedemptionPriceRoundingMethod(int redemptionPriceRoundingMethod) {
        if(this.redemptionPriceRoundingMethod != redemptionPriceRoundingMethod){
            this.redemptionPriceRoundingMethod = redemptionPriceRoundingMethod;
            updated = true;
        }
    }

    public int getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(int expiresAfter) {
        if(this.expiresAfter != expiresAfter){
            this.expiresAfter = expiresAfter;
            updated = true;
        }
    }
    
    /**
     * Only the -1 sentinel means no expiry; any other value, including 0, counts as expiring.
     */
    public boolean doesExpire() {
        return expiresAfter != -1;
    }

    public int getPointsThreshold() {
        return pointsThreshold;
    }

    public void setPointsThreshold(int pointsThreshold) {
        if(this.pointsThreshold != pointsThreshold){
            this.pointsThreshold = pointsThreshold;
            updated = true;
        }
    }

    public boolean isLoyaltyOnDiscountedOrders() {
        return loyaltyOnDiscountedOrders;
    }

    public void setLoyaltyOnDiscountedOrders(boolean loyaltyOnDiscountedOrders) {
        if(this.loyaltyOnDiscountedOrders != loyaltyOnDiscountedOrders){
            this.loyaltyOnDiscountedOrders = loyaltyOnDiscountedOrders;
            updated = true;
        }
    }

    public boolean isPartialLoyaltyOnComp() {
        return partialLoyaltyOnComp;
    }

    public void setPartialLoyaltyOnComp(boolean partialLoyaltyOnComp) {
        if(this.partialLoyaltyOnComp != partialLoyaltyOnComp){
            this.partialLoyaltyOnComp = partialLoyaltyOnComp;
            updated = true;
        }
    }

    public int getPartialLoyaltyRoundingMethod() {
        return partialLoyaltyRoundingMethod;
    }

    public void setPartialLoyaltyRoundingMethod(int partialLoyaltyRoundingMethod) {
        if(this.partialLoyaltyRoundingMethod != partialLoyaltyRoundingMethod){
            this.partialLoyaltyRoundingMethod = partialLoyaltyRoundingMethod;
            updated = true;
        }
    }
    
    /**
     * Earned points for a whole order: each active selection's points, minus price-based points
     * for each discount, plus a visit bonus, clamped at zero. An order that fails the discount
     * gate earns 0.
     */
    public int getPoints(CustomerOrder order) {
        int points = 0;
        boolean checkVisit = true;
        // && binds tighter than ||, so this passes when there are no discounts at all, or when
        // discounted orders are allowed and priceMultiplier is nonzero.
        if(order.getDiscountCount()  == 0 || isLoyaltyOnDiscountedOrders() && priceMultiplier != 0) {
            // A single complimentary or loyalty-redemption selection cancels the visit bonus for
            // the whole order; points are still summed for every selection.
            for(MainSelection s : order.getActiveSelections()) {
                if(checkVisit && (s.isComplimentary() || s.isLoyaltyRedemption())){
                    checkVisit = false;
                }
                points += getPoints(s);
            }
            // Each discount takes back the points its amount would have earned. Example:
            // multiplier 100 and a discount of 500 give 100 * 500 / 10000.0 = 5 points subtracted.
            for(CustomerOrderDiscount d : order.getDiscounts()) {
                switch(priceRoundingMethod) {
                    case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                        points -= (long) Math.floor(priceMultiplier * d.getAmount() / 10000.0);
                        break;
                    case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                        points -= Math.round(priceMultiplier * d.getAmount() / 10000.0);
                        break;
                    case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                        points -= (long) Math.ceil(priceMultiplier * d.getAmount() / 10000.0);
                        break;
                }
            }
            if(checkVisit) {
                // The bonus compares the total net of tax, and the check is inclusive. Example:
                // minimum 1000, total 1100 and tax 150 give 950, which earns no bonus; a net of
                // exactly 1000 does earn it.
                points += order.getTotal() - order.getTax() >= visitMinimumPurchase ? pointsPerVisit : 0;
            }
            // The total is clamped at zero before the refund sign flip, so a refund always
            // reports zero or a negative count.
            if(points < 0) {
                points = 0;
            }
        }

        // Refund orders report points negated. The redeemed points and the redemption amount
        // below follow the same rule.
        return order.getType() == CustomerOrder.TYPE_REFUND ? -points : points;
    }

    /**
     * Entry point for a top-level selection: not under an earning parent, and the loyalty checks
     * are not bypassed.
     */
    public int getPoints(Selection s) {
        return getPoints(s, false, false);
    }
    
    /**
     * Points earned by one selection and, recursively, by its children. Deposit and gift-card
     * selections earn nothing, and neither do their children. The selection's own points come from
     * the first source that applies: fixed recipe points, then fixed combo-item points, then
     * price-based points. A value of -1 on a recipe or combo item means it has no fixed points.
     */
    public int getPoints(Selection selection, boolean earnedParent, boolean ignoreLoyaltyBy) {
        int points = 0;
        if(!(selection instanceof DepositSelection || selection instanceof GiftCardSelection)) {
            // && binds tighter than ||. A complimentary selection qualifies only with
            // partialLoyaltyOnComp, and a redemption never qualifies, unless ignoreLoyaltyBy is
            // true, which bypasses both checks.
            if((!selection.isComplimentary() || isPartialLoyaltyOnComp()) && !selection.isLoyaltyRedemption() || ignoreLoyaltyBy) {
                if(selection.getRecipe() != null && selection.getRecipe().getLoyaltyPoints() != -1) {
                    // The per-unit points are scaled by the uncharged share, (10000 -
                    // complimentaryPercentage) / 10000, then rounded and multiplied by quantity.
                    // Example: 10 points at a percentage of 2500 gives 7.5, which becomes 7 for
                    // FLOOR and 8 for ROUND or CEIL. A percentage of 10000 yields 0.
                    if(selection.isComplimentary()) {
                        switch(partialLoyaltyRoundingMethod) {
                            case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                                points += selection.getAbsoluteQuantity() * Math.floor(selection.getRecipe().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                                points += selection.getAbsoluteQuantity() * Math.round(selection.getRecipe().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                                points += selection.getAbsoluteQuantity() * Math.ceil(selection.getRecipe().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                        }
                    } else {
                        points += selection.getAbsoluteQuantity() * selection.getRecipe().getLoyaltyPoints();
                    }
                } else if(selection instanceof ComboSelection && ((ComboSelection)selection).getComboItem() != null && ((ComboSelection)selection).getComboItem().getLoyaltyPoints() != -1){
                    // Same partial-comp scaling as the recipe branch, applied to the combo item's
                    // fixed points.
                    if(selection.isComplimentary()) {
                        switch(partialLoyaltyRoundingMethod) {
                            case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                                points += selection.getAbsoluteQuantity() * Math.floor(((ComboSelection)selection).getComboItem().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                                points += selection.getAbsoluteQuantity() * Math.round(((ComboSelection)selection).getComboItem().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                                points += selection.getAbsoluteQuantity() * Math.ceil(((ComboSelection)selection).getComboItem().getLoyaltyPoints() * (10000 - selection.getComplimentaryPercentage()) / 10000.0);
                                break;
                        }
                    } else {
                        points += selection.getAbsoluteQuantity() * ((ComboSelection)selection).getComboItem().getLoyaltyPoints();
                    }
                } else if(!earnedParent && priceMultiplier != 0) {
                    switch(priceRoundingMethod) {
                        case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                            points += (long) selection.getAbsoluteQuantity() * (long) Math.floor(priceMultiplier * ((selection.getCharge(ignoreLoyaltyBy) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000.0);
                            break;
                        case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                            points += selection.getAbsoluteQuantity() * Math.round(priceMultiplier * ((selection.getCharge(ignoreLoyaltyBy) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000.0);
                            break;
                        case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                            points += (long) selection.getAbsoluteQuantity() * (long) Math.ceil(priceMultiplier * ((selection.getCharge(ignoreLoyaltyBy) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000.0);
                            break;
                    }
                }
            }

            // Children are visited even when this selection earned nothing itself, so sides and
            // combo members with fixed points still count. Combos recurse into their active main
            // selections, and main selections into their active sides.
            if(selection instanceof ComboSelection) {
                for(MainSelection main : ((ComboSelection)selection).getActiveSelections()){
                    points += getPoints(main, true, ignoreLoyaltyBy);
                }
            } else if(selection instanceof MainSelection) {
                for(MainSelection.Side side : ((MainSelection)selection).getActiveSides()){
                    points += getPoints(side.getSelection(), true, ignoreLoyaltyBy);
                }
            }
        }
        return points;        
    }
    
    /**
     * Counts only loyalty-redemption selections, priced with ignoreLoyaltyBy set, plus discounts
     * whose needed points are positive. Discounts at 0 or below are not loyalty redemptions and
     * are skipped.
     */
    public int getPointsRedeemed(CustomerOrder order) {
        int points = 0;
        for(MainSelection s : order.getActiveSelections()) {
            if(s.isLoyaltyRedemption()) {
                points += getPointsNeeded(s, false, true);
            }
        }
        for(CustomerOrderDiscount discount : order.getDiscounts()) {
            if(discount.getLoyaltyPointsNeeded() > 0) {
                points += discount.getLoyaltyPointsNeeded();
            }
        }
        return order.getType() == CustomerOrder.TYPE_REFUND ? -points : points;
    }

    /**
     * Uses the same selections and discounts as getPointsRedeemed, so the points and the money
     * they paid for describe the same items.
     */
    public long getRedemptionAmount(CustomerOrder order) {
        long amount = 0;
        for(MainSelection s : order.getActiveSelections()) {
            if(s.isLoyaltyRedemption()) {
                amount += s.getCharge(true);
            }
        }
        for(CustomerOrderDiscount discount : order.getDiscounts()) {
            if(discount.getLoyaltyPointsNeeded() > 0) {
                amount += discount.getAmount();
            }
        }
        return order.getType() == CustomerOrder.TYPE_REFUND ? -amount : amount;
    }

    /**
     * Entry point for a top-level selection, with no redeemed parent and the loyalty checks in
     * force.
     */
    public int getPointsNeeded(Selection s) {
        return getPointsNeeded(s, false, false);
    }
    
    /**
     * Mirrors getPoints(Selection, boolean, boolean), but uses the needed values and the
     * redemption multiplier and rounding. There is no deposit, gift-card, complimentary or
     * redemption filter, and the complimentary amount is not deducted. Example: multiplier 5000
     * with a charge of 800 at quantity 1 gives 400 points.
     */
    public int getPointsNeeded(Selection selection, boolean redeemedParent, boolean ignoreLoyaltyBy) {
        int points = 0;
        if(selection.getRecipe() != null && selection.getRecipe().getLoyaltyPointsNeeded() != -1){
            points += selection.getAbsoluteQuantity() * selection.getRecipe().getLoyaltyPointsNeeded();
        } else if(selection instanceof ComboSelection && ((ComboSelection)selection).getComboItem() != null && ((ComboSelection)selection).getComboItem().getLoyaltyPointsNeeded() != -1) {
            points += selection.getAbsoluteQuantity() * ((ComboSelection)selection).getComboItem().getLoyaltyPointsNeeded();
        } else if(!redeemedParent && redemptionPriceMultiplier != 0) {
            switch(redemptionPriceRoundingMethod) {
                case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                    points += (long) selection.getAbsoluteQuantity() * (long) Math.floor(redemptionPriceMultiplier * (selection.getCharge(ignoreLoyaltyBy) / selection.getQuantity()) / 10000.0);
                    break;
                case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                    points += selection.getAbsoluteQuantity() * Math.round(redemptionPriceMultiplier * (selection.getCharge(ignoreLoyaltyBy) / selection.getQuantity()) / 10000.0);
                    break;
                case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                    points += (long) selection.getAbsoluteQuantity() * (long) Math.ceil(redemptionPriceMultiplier * (selection.getCharge(ignoreLoyaltyBy) / selection.getQuantity()) / 10000.0);
                    break;
            }
        }

        // Children always add their own fixed costs on top of the parent's.
        if(selection instanceof ComboSelection) {
            for(MainSelection main : ((ComboSelection)selection).getActiveSelections()){
                points += getPointsNeeded(main, true, ignoreLoyaltyBy);
            }
        } else if(selection instanceof MainSelection) {
            for(MainSelection.Side side : ((MainSelection)selection).getActiveSides()){
                points += getPointsNeeded(side.getSelection(), true, ignoreLoyaltyBy);
            }
        }
        return points;
    }
    
    @Override
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    @Override
    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    @Override
    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    @Override
    public boolean containsValue(String key) {
        return params.containsValue(key);
    }

    @Override
    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    @Override
    public int getParamCount() {
        return params.getParamCount();
    }
    
    @Override
    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }

    @Override
    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    @Override
    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    @Override
    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }

    @Override
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    @Override
    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }

    @Override
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    @Override
    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }
    
    /**
     * true is stored as "true", while false removes the key. An absent key therefore reads back as
     * false in getBooleanParam.
     */
    @Override
    public String addBooleanParam(String key, boolean value) {
        if(value) {
            return addParam(key, "true");
        } else {
            return removeParam(key);
        }
    }

    @Override
    public boolean getBooleanParam(String key) {
        // Boolean.parseBoolean is true only for "true" ignoring case; null or any other text gives
        // false.
        return Boolean.parseBoolean(getParam(key));
    }
    
    
    /**
     * Labels the allowance period that a date falls in, using the store's time zone, so that usage
     * can be grouped per period. When the date lies before the offset point of its period, it is
     * moved back one period. The formats are D<day of year>/<year>, W<week>/<year>, M<month from
     * 1>/<year>, Y<year> and BW<week>/<year>. An unknown mode returns null, and the store must be
     * non-null because its time zone is read.
     */
    public String getAllowanceModeTag(Store store, Date date) {
        String tag = null;
        int offset = getAllowanceModeOffset();
        Calendar c = Calendar.getInstance(store.getTimeZone());
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        switch(getAllowanceMode()) {
            case ALLOWANCE_MODE_DAILY:
                // The offset is an hour of day. Example: with offset 4, a time of 02:30 is tagged
                // as the previous day. The year is read again because stepping back can cross New
                // Year.
                if(c.get(Calendar.HOUR_OF_DAY) < offset) {
                    c.add(Calendar.DATE, -1);
                    year = c.get(Calendar.YEAR);
                }
                tag = "D" + DateUtils.getDayOfYear(c.getTime()) + "/" + year;
                break;
            case ALLOWANCE_MODE_WEEKLY:  
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Example: with offset 3, Sunday
                // and Monday belong to the previous week's tag.
                if(c.get(Calendar.DAY_OF_WEEK) < offset) {
                    c.add(Calendar.WEEK_OF_YEAR, -1);
                    year = c.get(Calendar.YEAR);
                }
                tag = "W" + c.get(Calendar.WEEK_OF_YEAR) + "/" + year;
                break;
            case ALLOWANCE_MODE_MONTHLY:
                // The offset is a day of month. Example: with offset 15, the 10th of a month is
                // tagged with the previous month, and MONTH is zero-based, hence + 1.
                if(c.get(Calendar.DAY_OF_MONTH) < offset) {
                    c.add(Calendar.MONTH, -1);
                    year = c.get(Calendar.YEAR);
                }
                tag = "M" + (c.get(Calendar.MONTH) + 1) + "/" + year;                    
                break;
            case ALLOWANCE_MODE_YEARLY:
                // Gregorian leap-year rule. After February in a leap year the threshold becomes
                // offset + 1, so a cutoff such as day 60 is compared as 61 and stays on the same
                // calendar date once the extra day has passed. Dates before the threshold take the
                // previous year's tag.
                boolean leapYear = year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
                if(DateUtils.getDayOfYear(c.getTime()) < (leapYear && c.get(Calendar.MONTH) > 1 ? offset + 1 : offset)) {
                    year--;
                }
                tag = "Y" + year;
                break;
            case ALLOWANCE_MODE_BI_WEEKLY:
                // Places the day in a 1 to 14 cycle: its day of week, plus 7 in even-numbered
                // weeks. Example: with offset 10, a Tuesday in an odd week (3) steps back one
                // week, and a Monday in an even week (9) steps back two, because both offset and
                // position exceed 7.
                int todayOffset = c.get(Calendar.DAY_OF_WEEK) + (c.get(Calendar.WEEK_OF_YEAR) % 2 == 0 ? 7 : 0);
                Calendar weekBeforeCreated = Calendar.getInstance(store.getTimeZone());
                weekBeforeCreated.add(Calendar.DATE, -7);
                if(todayOffset < offset) {
                    c.add(Calendar.WEEK_OF_YEAR, offset > 7 && todayOffset > 7 ? -2 : -1);
                    year = c.get(Calendar.YEAR);
                }
                tag = "BW" + c.get(Calendar.WEEK_OF_YEAR) + "/" + year;
                break;
                
        }
        return tag;        
    }
    
    /**
     * Returns null when the date falls in the same period as the customer's creation date, or when
     * the mode is unknown. Otherwise it returns the date's period tag.
     */
    public String getAllowanceModeTag(Store store, Date date, Date customerDateCreated) {
        String tag = getAllowanceModeTag(store, date);
        String createdTag = getAllowanceModeTag(store, customerDateCreated);
        return tag == null || tag.equals(createdTag) ? null : tag;
    }
}
