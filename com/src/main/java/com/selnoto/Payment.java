/*
 * Models one payment against a customer order: card, cash and other tenders, their amounts, card
 * data and host response. It converts to and from a map through a MappingFactory with `read` and
 * `write`. Most setters raise the inherited `updated` flag so changes can be detected. Extra
 * tagged values live as a JSON object in `jsonData`, reached through `getValue`, `setValue` and
 * `removeValue`. `getTax` and `getCompAndDiscountAmount` share the order's tax or discounts out
 * across its payments. The static helpers give labels, currency exchange and the split of a credit
 * surcharge. As a delete veto listener, it blocks deleting the terminal it references until
 * `release` unregisters it.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.Base64;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.host.CreditCard;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements DeleteVetoListener so that `deleting` can refuse removal of the terminal this payment
 * points to, and `deleted` can unregister it when the payment itself goes.
 */
public class Payment extends RemoteSerializableAdapter implements DeleteVetoListener {
    /**
     * Payment type codes held in `type`. `isApproved` checks the host response code for the card,
     * gift and host-backed types. Cash, coupon, check, bill and any custom type below -1 count as
     * approved without a check.
     */
    public static final int PAYMENT_DEPOSIT_ON_TS = -1;
    public static final int PAYMENT_CASH = 1;
    public static final int PAYMENT_CREDIT = 2;
    public static final int PAYMENT_DEBIT = 3;
    public static final int PAYMENT_GIFT = 4;
    public static final int PAYMENT_COUPON = 5;
    public static final int PAYMENT_CHECK = 6;
    public static final int PAYMENT_BILL = 7;
    public static final int PAYMENT_EXT_CREDIT = 8;
    public static final int PAYMENT_EXT_DEBIT = 9;
    public static final int PAYMENT_CREDIT_AUTH_ONLY = 10; 
    public static final int PAYMENT_EXT_GIFT = 11;
    public static final int PAYMENT_ROOM_CHARGE = 12;
    public static final int PAYMENT_OTHER = 13;
    public static final int PAYMENT_ONLINE_CREDIT = 14;
    public static final int PAYMENT_PLAY_CARD = 15;
    public static final int PAYMENT_NOSHER = 16;
    
    /**
     * Card entry modes. `isManual` treats MANUAL, CHIP_FALLBACK_TO_MANUAL and
     * CARD_NOT_PRESENT_MANUAL as keyed entry. Swipe, chip, tap and chip-fallback-to-swipe are not.
     */
    public static final int PAYMENT_CARD_ENTRY_MODE_SWIPE = 0;
    public static final int PAYMENT_CARD_ENTRY_MODE_MANUAL = 1;
    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP = 2;
    public static final int PAYMENT_CARD_ENTRY_MODE_TAP = 3;
    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL = 4;
    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE = 5;
    public static final int PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL = 6;    
    
    /**
     * Keys for values kept in the `jsonData` JSON object. `isTipAdjusted` reads TAG_TIP_ADJUSTED
     * with Boolean.parseBoolean, so only a case-insensitive "true" counts.
     */
    public static final String TAG_SEAT = "seat";
    public static final String TAG_EMV_AID = "emvAid";
    public static final String TAG_EMV_TC = "emvTc";
    public static final String TAG_EMV_APPLAB = "emvApplab";
    public static final String TAG_TIP_ADJUSTED = "tipAdj";
    
    /**
     * One mapper shared by all instances and used only to parse `jsonData` into a Map. The JSON is
     * written back through Result.fromContent instead.
     */
    protected static final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    
    protected User voidBy = null;
    protected User createdBy = null;
    protected Date dateSettled = null;
    /**
     * A new payment defaults to the credit type until `read` or `setType` changes it.
     */
    protected int type = PAYMENT_CREDIT;
    protected int cardType = 0;
    /**
     * Raw track data. The setters keep the array passed in, and the getters hand out copies. None
     * of the three tracks is written by `write`.
     */
    protected byte[] track1 = null;
    protected byte[] track2 = null;
    protected byte[] track3 = null;
    /**
     * Amounts in the smallest units handled by Formatter.formatAmount. `getTotal` adds subTotal,
     * surcharge, gratuity and tip, leaving change out.
     */
    protected long subTotal = 0;
    protected long surcharge = 0;
    protected long gratuity = 0;
    protected long tip = 0;
    protected long change = 0;
    /**
     * Nullable: null means no balance was reported. `print` then skips the line, and
     * `isEquivalent` treats two nulls as equal.
     */
    protected Long balance = null; 
    /**
     * Parallel amounts in a foreign currency. `getForeignCurrencyTotal` sums all but the tendered
     * amount.
     */
    protected String foreignCurrencyCode = null;
    protected long foreignCurrencySubTotal = 0;
    protected long foreignCurrencySurcharge = 0;
    protected long foreignCurrencyGratuity = 0;
    protected long foreignCurrencyTip = 0;
    protected long foreignCurrencyTendered = 0;
    protected String approval = null;
    protected String number = null;
    protected String expDate = null;
    protected String cardSecurityCode = null;
    protected String cardSecurityCodeConf = null;
    protected String zipCode = null;
    protected String referenceNumber = null;
    protected String hostData = null;
    /**
     * JSON text of a string-to-string map, or null when no tags are stored. `removeValue` resets
     * it to null once the last key is removed.
     */
    protected String jsonData = null;
    /**
     * Raw captured bytes with their `mimeType`. In the map form they travel as Base64 text.
     */
    protected byte[] captured = null;
    protected String mimeType = null;
    
    protected String responseCode = null;
    protected String responseMsg = null;
    protected boolean payrollTip = false;
 
    /**
     * The owning order, used by `getTax` and `getCompAndDiscountAmount`. It is neither read nor
     * written by the map conversion, and `setOrder` does not raise `updated`.
     */
    protected CustomerOrder order = null;
	protected Terminal terminal = null;
	protected CashDrawer cashDrawer = null;
	protected PaymentTerminal paymentTerminal = null;
    protected int cardEntryMode = PAYMENT_CARD_ENTRY_MODE_SWIPE;
    
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);

        // An explicit lastUpdated wins. Otherwise it is derived from "elapsed", which `write`
        // always emits. With neither key, the current value is left alone.
        if(map.get("lastUpdated") == null) {
            if(map.get("elapsed") != null) {
                setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(mf.getLong(map, "elapsed")));
            }
        } else {
            setLastUpdated(mf.getLong(map, "lastUpdated"));
        }

        if(map.get("voidBy") != null) {
            // The user reference is only resolved when an id is present, so a missing key keeps
            // the payment un-voided unless `voidBy` was already set.
            setVoidBy(mf.get(User.class, mf.getLong(map, "voidBy"), mf.getString(map, "@url")));
        }
        
        if(map.get("createdBy") != null) {
            setCreatedBy(mf.get(User.class, mf.getLong(map, "createdBy"), mf.getString(map, "@url")));
        }
        
        setDateSettled(mf.getDate(map, "dateSettled"));
        setType(mf.getInteger(map, "type"));
        setCardType(mf.getInteger(map, "cardType"));
        setSubTotal(mf.getLong(map, "subTotal"));
        setSurcharge(mf.getLong(map, "surcharge"));
        setGratuity(mf.getLong(map, "gratuity"));
        setTip(mf.getLong(map, "tip"));
        setChange(mf.getLong(map, "change"));
        setBalance(mf.getLong(map, "balance"));
        setForeignCurrencyCode(mf.getString(map, "foreignCurrencyCode"));
        setForeignCurrencySubTotal(mf.getLong(map, "foreignCurrencySubTotal"));
        setForeignCurrencySurcharge(mf.getLong(map, "foreignCurrencySurcharge"));
        setForeignCurrencyGratuity(mf.getLong(map, "foreignCurrencyGratuity"));
        setForeignCurrencyTip(mf.getLong(map, "foreignCurrencyTip"));
        setForeignCurrencyTendered(mf.getLong(map, "foreignCurrencyTendered"));
        setApproval(mf.getString(map, "approval"));
        setNumber(mf.getString(map, "number"));
        setExpDate(mf.getString(map, "expDate"));
        setCardSecurityCode(mf.getString(map, "cardSecurityCode"));
        setCardSecurityCodeConf(mf.getString(map, "cardSecurityCodeConf"));
        setZipCode(mf.getString(map, "zipCode"));
        setReferenceNumber(mf.getString(map, "referenceNumber"));
        setHostData(mf.getString(map, "hostData"));
        setJsonData(mf.getString(map, "jsonData"));
        // An absent "captured" key gives null. Otherwise the Base64 text is turned into UTF-8
        // bytes and decoded back to the raw capture.
        setCaptured(map.get("captured") == null ? null : Base64.decode(mf.getString(map,  "captured").getBytes("UTF-8")));
        setMimeType(mf.getString(map, "mimeType"));
        setResponseCode(mf.getString(map, "responseCode"));
        setResponseMsg(mf.getString(map, "responseMsg"));
        setPayrollTip(mf.getBoolean(map, "payrollTip"));

		// The three device references below are set only when their key is present. Their setters
		// also skip null, so an absent id never clears one already held.
		if(map.get("terminal") != null) {
			setTerminal(mf.get(Terminal.class, mf.getLong(map, "terminal"), mf.getString(map, "@url")));
		}
        
		if(map.get("cashDrawer") != null) {
			setCashDrawer(mf.get(CashDrawer.class, mf.getLong(map, "cashDrawer"), mf.getString(map, "@url")));
		}
        
		if(map.get("paymentTerminal") != null) {
			setPaymentTerminal(mf.get(PaymentTerminal.class, 
					mf.getLong(map, "paymentTerminal"), mf.getString(map, "@url")));
		}        

		// The setter raises `updated` only when the mode actually changes.
		setCardEntryMode(mf.getInteger(map, "cardEntryMode"));
    }

    /**
     * Builds the map form on top of the base class map. References are written as ids, and `read`
     * turns those ids back into objects. `voidBy` and `createdBy` are left out when null, while
     * terminal, cash drawer and payment terminal are written as explicit nulls.
     */
    public Map write(MappingFactory mf, boolean forStorage) {
        Map map = super.write(mf, forStorage);

        // lastUpdated is kept only for storage. "elapsed" below is always written so that `read`
        // can derive lastUpdated when the explicit value is absent.
        if(forStorage) {
            mf.put(map, "lastUpdated", getLastUpdated());
        }

        if(getVoidBy() != null) {
            mf.put(map, "voidBy", getVoidBy().getId());
        }

        if(getCreatedBy() != null) {
            mf.put(map, "createdBy", getCreatedBy().getId());
        }
        
        mf.put(map, "elapsed", getElapsed());
        mf.put(map, "dateSettled", getDateSettled());
        mf.put(map, "type", getType());
        mf.put(map, "cardType", getCardType());
        mf.put(map, "subTotal", getSubTotal());
        mf.put(map, "surcharge", getSurcharge());
        mf.put(map, "gratuity", getGratuity());
        mf.put(map, "tip", getTip());
        mf.put(map, "change", getChange());
        mf.put(map, "balance", getBalance());
        mf.put(map, "foreignCurrencyCode", getForeignCurrencyCode());
        mf.put(map, "foreignCurrencySubTotal", getForeignCurrencySubTotal());
        mf.put(map, "foreignCurrencySurcharge", getForeignCurrencySurcharge());
        mf.put(map, "foreignCurrencyGratuity", getForeignCurrencyGratuity());
        mf.put(map, "foreignCurrencyTip", getForeignCurrencyTip());
        mf.put(map, "foreignCurrencyTendered", getForeignCurrencyTendered());
        mf.put(map, "approval", getApproval());
        mf.put(map, "number", getNumber());
        mf.put(map, "expDate", getExpDate());
        mf.put(map, "cardSecurityCode", getCardSecurityCode());
        mf.put(map, "cardSecurityCodeConf", getCardSecurityCodeConf());
        mf.put(map, "zipCode", getZipCode());
        mf.put(map, "referenceNumber", getReferenceNumber());
        mf.put(map, "hostData", getHostData());
        mf.put(map, "jsonData", getJsonData());
        // Encoded as Base64 text to mirror the decoding in `read`.
        mf.put(map,  "captured", getCaptured() == null ? null : Base64.encode(getCaptured()));
        mf.put(map, "mimeType", getMimeType());
        mf.put(map, "responseCode", getResponseCode());
        mf.put(map, "responseMsg", getResponseMsg());
        mf.put(map, "payrollTip", isPayrollTip());
		mf.put(map, "terminal", getTerminal() == null ? null : getTerminal().getId());      
		mf.put(map, "cashDrawer", getCashDrawer() == null ? null : getCashDrawer().getId());
		mf.put(map, "paymentTerminal", getPaymentTerminal() == null ? null : getPaymentTerminal().getId());
		mf.put(map, "cardEntryMode", getCardEntryMode());

        return map;
    }
    
    /**
     * Parses `jsonData` afresh on every call. It returns null when no JSON is stored, the key is
     * missing or parsing fails; a parse failure is logged, not thrown.
     */
    public String getValue(String name) {
        String value = null;
        
        try {
            if(jsonData != null && !jsonData.isEmpty()) {
                Map<String, String> values = (Map<String, String>)mapper.readValue(jsonData, Map.class);
                value = values.get(name);
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
        return value;
    }

    /**
     * Parses the current JSON, or starts from an empty map, then puts the pair and writes the
     * whole map back. `setJsonData` raises `updated` only if the text really changed. On a parse
     * failure the error is logged and `jsonData` is left as it was.
     */
    public void setValue(String name, String value) {
        try {
            Map<String, String> values = jsonData != null && !jsonData.isEmpty() ? (Map<String, String>)mapper.readValue(jsonData, Map.class) : new HashMap<>();
            values.put(name, value);
            setJsonData(Result.fromContent(values).toString());
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Returns the removed value, or null. An emptied map is stored as null rather than as "{}", so
     * an untagged payment keeps `jsonData` null.
     */
    public String removeValue(String name) {
        String value = null;
        
        try {
            if(jsonData != null && !jsonData.isEmpty()) {
                Map<String, String> values = (Map<String, String>)mapper.readValue(jsonData, Map.class);
                value = values.remove(name);
                setJsonData(values.isEmpty() ? null : Result.fromContent(values).toString());
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
        return value;
    }
    
    public User getVoidBy() {
        return voidBy;
    }
    
    public User getCreatedBy() {
        return createdBy;
    }
    
	/**
	 * Null is ignored, as is a value equal to the current one. A reference number can therefore be
	 * set or replaced but never cleared through this method.
	 */
	public void setReferenceNumber(String reference) {
        if ((reference != null) && ((referenceNumber == null) || !referenceNumber.equals(reference))) {
            referenceNumber = reference;
            updated = true;
        }
    }
    
    public void setHostData(String hostData) {
        this.hostData = hostData;
        updated = true;
    }

    /**
     * Null-aware change check: `updated` is raised only when the text goes from null to a value,
     * from a value to null, or to different text. Unlike `setApproval`, null is accepted here.
     */
    public void setJsonData(String jsonData) {
        if((this.jsonData == null && jsonData != null) || (this.jsonData != null && jsonData == null) || (this.jsonData != null && jsonData != null && !this.jsonData.equals(jsonData))) {
            this.jsonData = jsonData;
            updated = true;
        }
    }

    public void setCaptured(byte[] captured) {
        this.captured = captured;
        updated = true;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        updated = true;
    }
    
    public void setResponseCode(String code) {
        responseCode = code;
        updated = true;
    }
    
    public void setResponseMsg(String msg) {
        responseMsg = msg;
        updated = true;
    }

    public void setType(int type) {
        this.type = type;
        updated = true;
    }
    
    public void setCardType(int cardType) {
        this.cardType = cardType;
        updated = true;
    }    

    public void setExpDate(String expDate) {
        this.expDate = expDate;
        updated = true;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
        updated = true;
    }

    public void setCardSecurityCodeConf(String cardSecurityCodeConf) {
        this.cardSecurityCodeConf = cardSecurityCodeConf;
        updated = true;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
        updated = true;
    }    

    public void setNumber(String number) {
        this.number = number;
        updated = true;
    }

    /**
     * Same rule as `setReferenceNumber`: null and unchanged values are ignored, so approval cannot
     * be reset to null here.
     */
    public void setApproval(String approval) {
        if ((approval != null) && ((this.approval == null) || !this.approval.equals(approval))) {
            this.approval = approval;
            updated = true;
        }
    }
    
    /**
     * Stores the caller's array reference as is. `getTrack1` returns a copy instead.
     */
    public void setTrack1(byte[] track) {
        this.track1 = track;
        updated = true;
    } 
    
    public void setTrack2(byte[] track) {
        this.track2 = track;
        updated = true;
    } 

    public void setTrack3(byte[] track) {
        this.track3 = track;
        updated = true;
    } 
    
    public void setVoidBy(User manager) {
        this.voidBy = manager;
        updated = true;
    } 
    
    public void setCreatedBy(User manager) {
        this.createdBy = manager;
        updated = true;
    } 
    
    public void setDateSettled(Date date) {
        this.dateSettled = date;
        updated = true;
    }
    
    /**
     * Settlement is marked only by a non-null `dateSettled`.
     */
    public boolean isSettled() {
        return dateSettled != null;
    }
    
    public Date getDateSettled() {
        return dateSettled;
    }
    
    public boolean isPayrollTip() {
        return payrollTip;
    }
    
    /**
     * True for the three keyed entry modes. For example, CHIP_FALLBACK_TO_SWIPE (5) returns false,
     * while CHIP_FALLBACK_TO_MANUAL (4) returns true.
     */
    public boolean isManual() {
        return cardEntryMode == PAYMENT_CARD_ENTRY_MODE_MANUAL || cardEntryMode == PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL || cardEntryMode == PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL;
    }
    
    public int getCardEntryMode() {
        return cardEntryMode;
    }
    public void setCardEntryMode(int cardEntryMode) {
        if(this.cardEntryMode != cardEntryMode) {
            this.cardEntryMode = cardEntryMode;
            updated = true;
        }
    }
    
    public void setPayrollTip(boolean payrollTip) {
        this.payrollTip = payrollTip;
        updated = true;
    } 
    
    /**
     * Void status comes only from `voidBy`. Setting it back to null makes the payment count as not
     * void again in `getTax`, `isTipAdjustable` and `isUnfinalized`.
     */
    public boolean isVoid() {
        return voidBy != null;
    }
    
    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
        updated = true;
    }
    
    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
        updated = true;
    }
    
    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
        updated = true;
    }

    public void setTip(long tip) {
        this.tip = tip;
        updated = true;
    }

    public void setChange(long change) {
        this.change = change;
        updated = true;
    }
    
    public void setBalance(Long balance) {
        this.balance = balance;
        updated = true;
    }
    
    public void setForeignCurrencyCode(String foreignCurrencyCode) {
        if ((foreignCurrencyCode != null) && ((this.foreignCurrencyCode == null) || !this.foreignCurrencyCode.equals(foreignCurrencyCode))) {
            this.foreignCurrencyCode = foreignCurrencyCode;
            updated = true;
        }
    }

    public void setForeignCurrencySubTotal(long foreignCurrencySubTotal) {
        this.foreignCurrencySubTotal = foreignCurrencySubTotal;
        updated = true;
    }
    
    public void setForeignCurrencySurcharge(long foreignCurrencySurcharge) {
        this.foreignCurrencySurcharge = foreignCurrencySurcharge;
        updated = true;
    }

    public void setForeignCurrencyGratuity(long foreignCurrencyGratuity) {
        this.foreignCurrencyGratuity = foreignCurrencyGratuity;
        updated = true;
    }
    
    public void setForeignCurrencyTip(long foreignCurrencyTip) {
        this.foreignCurrencyTip = foreignCurrencyTip;
        updated = true;
    }

    public void setForeignCurrencyTendered(long foreignCurrencyTendered) {
        this.foreignCurrencyTendered = foreignCurrencyTendered;
        updated = true;
    }
    
    public long getSubTotal() {
        return subTotal;
    }
    
    public long getSurcharge() {
        return surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }
         
    public long getTip() {
        return tip;
    }

    /**
     * Example: subTotal 1000, surcharge 30, gratuity 0 and tip 200 give 1230. Change is kept
     * apart, and `applyApprovedAmount` compares against total plus change.
     */
    public long getTotal() {
        return subTotal + surcharge + gratuity + tip;
    }

    public long getChange() {
        return change;
    }

    public Long getBalance() {
        return balance;
    }

    public String getForeignCurrencyCode() {
        return foreignCurrencyCode;
    }
    
    public long getForeignCurrencySubTotal() {
        return foreignCurrencySubTotal;
    }

    public long getForeignCurrencySurcharge() {
        return foreignCurrencySurcharge;
    }

    public long getForeignCurrencyGratuity() {
        return foreignCurrencyGratuity;
    }

    public long getForeignCurrencyTip() {
        return foreignCurrencyTip;
    }

    public long getForeignCurrencyTendered() {
        return foreignCurrencyTendered;
    }

    public long getForeignCurrencyTotal() {
        return foreignCurrencySubTotal + foreignCurrencySurcharge + foreignCurrencyGratuity + foreignCurrencyTip;
    }

    public CustomerOrder getOrder() {
        return order;
    }
    
    /**
     * Plain assignment with no `updated` flag, because the order link is not part of the map form.
     */
    public void setOrder(CustomerOrder order) {
        this.order = order;
    }

	/**
	 * Null is ignored and so is an equal terminal, so `read` cannot clear the terminal. Only
	 * `release` sets it back to null.
	 */
	public void setTerminal(Terminal terminal) {
		if(terminal != null && (this.terminal == null || !this.terminal.equals(terminal))) {
			this.terminal = terminal;
			updated = true;
		}
	}
	
	public Terminal getTerminal() {
		return terminal;
	}
     
	public void setCashDrawer(CashDrawer cashDrawer) {
		if(cashDrawer != null && (this.cashDrawer == null || !this.cashDrawer.equals(cashDrawer))) {
			this.cashDrawer = cashDrawer;
			updated = true;
		}
	}
	
	public CashDrawer getCashDrawer() {
		return cashDrawer;
	}
	
	public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
		if(paymentTerminal != null && (this.paymentTerminal == null || !this.paymentTerminal.equals(paymentTerminal))) {
			this.paymentTerminal = paymentTerminal;
			updated = true;
		}
	}
	
	public PaymentTerminal getPaymentTerminal() {
		return paymentTerminal;
	}
    
    public int getType() {
        return type;
    }
    
    public int getCardType() {
        return cardType;
    }    
      
    public String getApproval() {
        return approval;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the last four characters when the number is longer than four. For example,
     * "4111111111111111" gives "1111". A number of four or fewer characters, or null, is returned
     * as is.
     */
    public String getLast4Digits() {
        return number != null && number.length() > 4 ? number.substring(number.length() - 4) : number;
    }
    
    public String getExpDate() {
        return expDate;
    }
 
    public String getCardSecurityCode() {
        return cardSecurityCode;
    }

    public String getCardSecurityCodeConf() {
        return cardSecurityCodeConf;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getHostData() {
        return hostData;
    }
    
    public String getJsonData() {
        return jsonData;
    }

    public byte[] getCaptured() {
        return captured;
    }

    public String getMimeType() {
        return mimeType;
    }
    
    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored track through the result. Null
     * stays null.
     */
    public byte [] getTrack1() {
        byte [] track = null;
        
        if(track1 != null) {
            track = new byte [track1.length];
            System.arraycopy(track1, 0, track, 0, track1.length);
        }
        
        return track;
    }

    public byte [] getTrack2() {
        byte [] track = null;

        if(track2 != null) {
            track = new byte [track2.length];
            System.arraycopy(track2, 0, track, 0, track2.length);
        }
        
        return track;
    }
    
    public byte [] getTrack3() {
        byte [] track = null;
        
        if(track3 != null) {
            track = new byte [track3.length];
            System.arraycopy(track3, 0, track, 0, track3.length);
        }
        
        return track;
    }

    /**
     * For the listed types, the payment is approved only when responseCode parses as the integer
     * zero, so "0" and "00" both pass. A null or non-numeric code gives false. Every other type,
     * including negative custom types below -1, is treated as approved.
     */
    public boolean isApproved() {
        boolean approved = false;
        
        switch(type) {
            case PAYMENT_DEPOSIT_ON_TS:
            case PAYMENT_CREDIT:
            case PAYMENT_DEBIT:
            case PAYMENT_GIFT:
            case PAYMENT_EXT_CREDIT:
            case PAYMENT_EXT_DEBIT:
            case PAYMENT_CREDIT_AUTH_ONLY:
            case PAYMENT_EXT_GIFT:            
            case PAYMENT_ROOM_CHARGE:            
            case PAYMENT_OTHER:
            case PAYMENT_ONLINE_CREDIT:
            case PAYMENT_PLAY_CARD:
            case PAYMENT_NOSHER:
                try {
                    approved = this.responseCode != null && Integer.parseInt(this.responseCode) == 0;
                } catch(NumberFormatException nfe) {
                    approved = false;
                }
                break;
            default:
                approved = true;
                break;
        }
        
        return approved;
    }
    
    /**
     * Cash allows a tip only when store param ALLOW_CASH_TIP parses as true. Gift allows one only
     * when a gift terminal id is configured and cash back is not allowed for gift. Check, coupon
     * and voided payments never allow one.
     */
    public boolean isTipAdjustable(Store store) {
        return (type != PAYMENT_CASH || Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) &&
               (type != PAYMENT_GIFT || (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && !store.getParam("PAYMENT_GIFT_TERMINAL_ID").isEmpty() && !store.allowCashBack(PAYMENT_GIFT))) &&
                type != PAYMENT_CHECK && type != PAYMENT_COUPON && !isVoid();
    }
    
    /**
     * Largely the inverse of `isTipAdjustable`, with two more routes to true. A payment whose tip
     * can't be adjusted counts as already adjusted. It is also adjusted when it has a non-zero tip
     * or its TAG_TIP_ADJUSTED value is "true".
     */
    public boolean isTipAdjusted(Store store) {
        return tip != 0 || (type == PAYMENT_CASH && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) ||
               (type == PAYMENT_GIFT && (store.getParam("PAYMENT_GIFT_TERMINAL_ID") == null || store.getParam("PAYMENT_GIFT_TERMINAL_ID").isEmpty() || store.allowCashBack(PAYMENT_GIFT))) ||
                type == PAYMENT_CHECK || type == PAYMENT_COUPON || isVoid() || Boolean.parseBoolean(getValue(TAG_TIP_ADJUSTED));
    }
    
    public static boolean isStoredInCashDrawer(Store store, int type) {
        return store.openDrawer(type);
    }
    
    /**
     * Uses the default resource bundle. The overload below picks the bundle by locale, and both
     * end in the private `getLabel`.
     */
    public static String getLabel(Store store, int type) {
        return getLabel(store, type, ResourceBundle.getInstance());
    }
    
    public static String getLabel(Store store, int type, String locale) {
        return getLabel(store, type, ResourceBundle.getInstance(locale));
    }
    
    /**
     * Reverse of `getLabel`, compared only against the default bundle's texts. A label from
     * another locale, or a custom type name, yields null. A null label throws NullPointerException
     * at the first `equals`. If two keys share the same text, the first match in this order wins.
     */
    public static Integer getPaymentTypeNumber(String label) {
        Integer type = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        
        if(label.equals(resource.getString("DEPOSIT_ON_TS"))) {
            type = PAYMENT_DEPOSIT_ON_TS;
        } else if(label.equals(resource.getString("CASH"))) {
            type = PAYMENT_CASH;
        } else if(label.equals(resource.getString("CREDIT"))) {
            type = PAYMENT_CREDIT;
        } else if(label.equals(resource.getString("DEBIT"))) {
            type = PAYMENT_DEBIT;
        } else if(label.equals(resource.getString("EXT_CREDIT"))) {
            type = PAYMENT_EXT_CREDIT;
        } else if(label.equals(resource.getString("EXT_DEBIT"))) {
            type = PAYMENT_EXT_DEBIT;
        } else if(label.equals(resource.getString("GIFT"))) {
            type = PAYMENT_GIFT;
        } else if(label.equals(resource.getString("COUPON"))) {
            type = PAYMENT_COUPON;
        } else if(label.equals(resource.getString("CHECK"))) {
            type = PAYMENT_CHECK;
        } else if(label.equals(resource.getString("BILL"))) {
            type = PAYMENT_BILL;
        } else if(label.equals(resource.getString("CREDIT_AUTH_ONLY"))) {
            type = PAYMENT_CREDIT_AUTH_ONLY;
        } else if(label.equals(resource.getString("EXT_GIFT"))) {
            type = PAYMENT_EXT_GIFT;
        } else if(label.equals(resource.getString("ROOM_CHARGE"))) {
            type = PAYMENT_ROOM_CHARGE;
        } else if(label.equals(resource.getString("ONLINE_CREDIT"))) {
            type = PAYMENT_ONLINE_CREDIT;
        } else if(label.equals(resource.getString("PLAY_CARD"))) {
            type = PAYMENT_PLAY_CARD;
        } else if(label.equals(resource.getString("NOSHER"))) {
            type = PAYMENT_NOSHER;
        } else if(label.equals(resource.getString("OTHER"))) {
            type = PAYMENT_OTHER;
        }
        
        return type;
    }
    
    /**
     * Falls back to the bundle's UNKNOWN text. For example, type -7 looks up custom payment type 7
     * and keeps UNKNOWN if the store has none. An undefined positive code such as 0 also stays
     * UNKNOWN.
     */
    private static String getLabel(Store store, int type, ResourceBundle resource) {
        String label = resource.getString("UNKNOWN");
        
        // Types below PAYMENT_DEPOSIT_ON_TS are negated custom payment type ids
        if(type < PAYMENT_DEPOSIT_ON_TS) {
            CustomPaymentType t = store.getCustomPaymentType(-type);
            if(t != null) {
                label = t.getName();
            }
        } else {
            switch(type) {
                case PAYMENT_DEPOSIT_ON_TS:
                    label = resource.getString("DEPOSIT_ON_TS");
                    break;
                case PAYMENT_CASH:
                    label = resource.getString("CASH");
                    break;
                case PAYMENT_CREDIT:
                    label = resource.getString("CREDIT");
                    break;
                case PAYMENT_DEBIT:
                    label = resource.getString("DEBIT");
                    break;
                case PAYMENT_EXT_CREDIT:
                    label = resource.getString("EXT_CREDIT");
                    break;
                case PAYMENT_EXT_DEBIT:
                    label = resource.getString("EXT_DEBIT");
                    break;
                case PAYMENT_GIFT:
                    label = resource.getString("GIFT");
                    break;
                case PAYMENT_COUPON:
                    label = resource.getString("COUPON");
                    break;
                case PAYMENT_CHECK:
                    label = resource.getString("CHECK");
                    break;
                case PAYMENT_BILL:
                    label = resource.getString("BILL");
                    break;
                case PAYMENT_CREDIT_AUTH_ONLY:
                    label = resource.getString("CREDIT_AUTH_ONLY");
                    break;
                case PAYMENT_EXT_GIFT:
                    label = resource.getString("EXT_GIFT");
                    break;
                case PAYMENT_ROOM_CHARGE:
                    label = resource.getString("ROOM_CHARGE");
                    break;
                case PAYMENT_ONLINE_CREDIT:
                    label = resource.getString("ONLINE_CREDIT");
                    break;
                case PAYMENT_PLAY_CARD:
                    label = resource.getString("PLAY_CARD");
                    break;
                case PAYMENT_NOSHER:
                    label = resource.getString("NOSHER");
                    break;
                case PAYMENT_OTHER:
                    label = resource.getString("OTHER");
                    break;
            }
        }
        
        return label;
    }
    
    public static String getCardTypeLabel(int cardType) {
        return getCardTypeLabel(cardType, ResourceBundle.getInstance());
    }
    
    public static String getCardTypeLabel(int cardType, String locale) {
        return getCardTypeLabel(cardType, ResourceBundle.getInstance(locale));
    }
    
    /**
     * The bundle supplies only the fallback text; CreditCard.NONE gives the fixed "N/A".
     */
    public static String getCardTypeLabel(int cardType, ResourceBundle resource) {
        // Brand names are fixed English strings. CreditCard.OTHER and any unlisted value fall back
        // to the localized OTHER.
        String label = resource.getString("OTHER");
        
        switch(cardType) {
            case CreditCard.NONE:
                label = "N/A";
                break;
            case CreditCard.AMEX:
                label = "Amex";
                break;
            case CreditCard.VISA:
                label = "Visa";
                break;
            case CreditCard.MASTER_CARD:
                label = "MasterCard";
                break;
            case CreditCard.DISCOVER:
                label = "Discover";
                break;
            case CreditCard.DINERS:
                label = "Diners";
                break;
            case CreditCard.CARTE_BLANCHE:
                label = "Carte Blanche";
                break;
            case CreditCard.JCB:
                label = "JCB";
                break;
        }
        
        return label;
    }

    public static int getCardType(String number) {
        return CreditCard.getCardType(number);
    }    
    
    public static String getCardEntryModeLabel(int cardEntryMode) {
        return getCardEntryModeLabel(cardEntryMode, ResourceBundle.getInstance());
    }
    
    public static String getCardEntryModeLabel(int cardEntryMode, String locale) {
        return getCardEntryModeLabel(cardEntryMode, ResourceBundle.getInstance(locale));
    }
    
    /**
     * Maps each entry mode to its bundle key. Any other value gets the bundle's OTHER text.
     */
    public static String getCardEntryModeLabel(int cardEntryMode, ResourceBundle resource) {
        String label = resource.getString("OTHER");
        
        switch(cardEntryMode) {
            case PAYMENT_CARD_ENTRY_MODE_SWIPE:
                label = resource.getString("CARD_ENTRY_MODE_SWIPE");
                break;
            case PAYMENT_CARD_ENTRY_MODE_MANUAL:
                label = resource.getString("CARD_ENTRY_MODE_MANUAL");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP:
                label = resource.getString("CARD_ENTRY_MODE_CHIP");
                break;
            case PAYMENT_CARD_ENTRY_MODE_TAP:
                label = resource.getString("CARD_ENTRY_MODE_TAP");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL:
                label = resource.getString("CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE:
                label = resource.getString("CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL:
                label = resource.getString("CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL");
                break;
        }
        
        return label;
    }    
    
    public static String getSurchargeLabel(Store store, String locale) {
        return getSurchargeLabel(store, ResourceBundle.getInstance(locale));
    }
    
    /**
     * A non-empty store param SURCHARGE_LABEL replaces the bundle's SURCHARGE text.
     */
    public static String getSurchargeLabel(Store store, ResourceBundle resource) {
        String label = store.getParam("SURCHARGE_LABEL");
        
        if(label == null || label.isEmpty()) {
            label = resource.getString("SURCHARGE");
        }
        
        return label;
    }

    /**
     * Acts only on credit, debit, external credit, external debit and credit-auth-only payments;
     * other types are left untouched. A number is cut to its last four digits unless it already
     * contains '*', which is taken as already masked. For example, "4111111111111111" becomes
     * "1111".
     */
    public void clearCardHolderData() {
        if(type == Payment.PAYMENT_CREDIT || type == Payment.PAYMENT_DEBIT || type == Payment.PAYMENT_EXT_CREDIT || type == Payment.PAYMENT_EXT_DEBIT || type == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            if(number != null && !number.contains("*")) {
                number = getLast4Digits();
            }
            this.track1 = null;
            this.track2 = null;
            this.track3 = null;
            this.expDate = null;
            this.cardSecurityCode = null;
            updated = true;
        }
    }

    /**
     * Vetoes deleting a Terminal that is this payment's terminal. The message names the terminal
     * and this payment. A delete of any other object passes.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        
        if(obj instanceof Terminal &&  terminal.equals(obj)) {
            String parms [] = { ((Terminal)obj).getName(), getName() };            
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PAYMENT_TERMINAL_X_IS_PART_OF_PAYMENT_Y", parms));
        }
    }

    /**
     * When the payment itself is deleted, it first drops its terminal listener through `release`,
     * then the base class handles the event.
     */
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            release();
        }
        
        super.deleted(event);
    }

    /**
     * Unregisters from the terminal's serializer and forgets the terminal. After this,
     * `getTerminal` returns null, `deleting` no longer guards that terminal, and a second call
     * does nothing.
     */
    public void release() {
        if(terminal != null) {
            terminal.getSerializer().removeDeleteVetoListener(this);
            terminal = null;
        }
    }
    
	/**
	 * Writes a text dump. Number and expiry date appear only when debug is set, and balance only
	 * when present. The type label uses the given locale, while the card type label always comes
	 * from the default bundle.
	 */
	public void print(ResourceBundle resource, Store store, PrintStream out, String locale, boolean debug) {
		if(getName() != null) {
			out.println(resource.getString("NAME") + ": " + getName());
		}
        
        out.println("TYPE: " + getLabel(store, getType(), locale));
        out.println("CARD TYPE: " + getCardTypeLabel(getCardType()));
        
        if(debug) {
            out.println(resource.getString("NUMBER") + ": " + getNumber());
            out.println(resource.getString("EXP_DATE") + ": " + getExpDate());
        }
        
        if(getApproval() != null) {
            out.println(resource.getString("APPROVAL") + ": " + getApproval());
        }
        
        if(getReferenceNumber() != null) {
            out.println("REF#: " + getReferenceNumber());
        }
        
        if(getCreatedBy() != null) {
            out.println("CREATED BY: " + getCreatedBy().getName() + " (ID: " + getCreatedBy().getId() + ")");
        }

        if(getVoidBy() != null) {
            out.println("VOIDED BY: " + getVoidBy().getName() + " (ID: " + getVoidBy().getId() + ")");
        }

        out.println(resource.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(getSubTotal()));
        out.println(resource.getString("SURCHARGE") + ": " + Formatter.formatAmount(getSurcharge()));
        out.println(resource.getString("GRATUITY") + ": " + Formatter.formatAmount(getGratuity()));
        out.println(resource.getString("TIP") + ": " + Formatter.formatAmount(getTip()));
        out.println(resource.getString("TOTAL") + ": " + Formatter.formatAmount(getTotal()));
        out.println(resource.getString("CHANGE_DUE") + ": " + Formatter.formatAmount(getChange()));
        if(getBalance() != null) {
            out.println("BALANCE: " + Formatter.formatAmount(getBalance()));
        }
	}
    
    /**
     * Compares field values, treating null strings as empty. User, terminal, cash drawer and
     * payment terminal references are compared by identity.
     */
    public boolean isEquivalent(Object obj) {
        boolean equivalent = true;
        
        if(getClass().isInstance(obj)) {
            Payment payment = (Payment)obj;
            boolean last4DigitsEquivalent = false;
            
            // The last-four shortcut applies only to card types where both numbers exist. It lets
            // a full number match its trimmed form after `clearCardHolderData`.
            if((type == PAYMENT_CREDIT || type == PAYMENT_DEBIT || type == PAYMENT_EXT_CREDIT || type == PAYMENT_EXT_DEBIT || type == PAYMENT_CREDIT_AUTH_ONLY) && getLast4Digits() != null && payment.getLast4Digits() != null) {
                last4DigitsEquivalent = getLast4Digits().equals(payment.getLast4Digits());
            } 
            
            // The number matches when the strings are equal, or when neither contains '*' and the
            // last four digits agree. For example, "4111111111111111" and "1111" match for a
            // credit payment.
            equivalent = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(payment.getName())) &&
                         StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(payment.getDescription())) &&
                         terminal == payment.getTerminal() &&
                         type == payment.getType() &&
                         cardType == payment.getCardType() &&
                         getSubTotal() == payment.getSubTotal() &&
                         getSurcharge() == payment.getSurcharge() &&
                         getGratuity() == payment.getGratuity() &&
                         getTip() == payment.getTip() &&
                         getChange() == payment.getChange() &&
                        (getBalance() == null && payment.getBalance() == null || (getBalance() != null && payment.getBalance() != null && getBalance().equals(payment.getBalance()))) &&
                        (StringUtils.getNonNullValue(number).equals(StringUtils.getNonNullValue(payment.getNumber())) || 
                        (!StringUtils.getNonNullValue(number).contains("*") && !StringUtils.getNonNullValue(payment.getNumber()).contains("*") && last4DigitsEquivalent)) &&
                         StringUtils.getNonNullValue(expDate).equals(StringUtils.getNonNullValue(payment.getExpDate())) &&
                         StringUtils.getNonNullValue(approval).equals(StringUtils.getNonNullValue(payment.getApproval())) &&
                         StringUtils.getNonNullValue(referenceNumber).equals(StringUtils.getNonNullValue(payment.getReferenceNumber())) &&
                         StringUtils.getNonNullValue(hostData).equals(StringUtils.getNonNullValue(payment.getHostData())) &&
                         StringUtils.getNonNullValue(jsonData).equals(StringUtils.getNonNullValue(payment.getJsonData())) &&
                        (captured == null && payment.getCaptured() == null || ByteUtils.equals(captured, payment.getCaptured())) &&
                         StringUtils.getNonNullValue(mimeType).equals(StringUtils.getNonNullValue(payment.getMimeType())) &&
                         voidBy == payment.getVoidBy() &&
                         createdBy == payment.getCreatedBy() &&
                         payrollTip == payment.isPayrollTip() &&
                         cardEntryMode == payment.getCardEntryMode() &&
						cashDrawer == payment.getCashDrawer() &&
						paymentTerminal == payment.getPaymentTerminal();
        }
        
        return equivalent;
    }
    
    /**
     * The rate is scaled by 1,000,000. For example, rate 1,350,000 and amount 1000 give
     * 1,350,000,000 / 1,000,000 = 1350, rounded half up.
     */
    public static long exchangeToForeignCurrency(long exchangeRate, long amount) {
        return Math.round((double)(amount * exchangeRate) / 1000000);
    }

    /**
     * Inverse of `exchangeToForeignCurrency`: 1350 at rate 1,350,000 gives 1000. A zero rate
     * divides a double by zero, so Math.round yields Long.MAX_VALUE for a positive amount.
     */
    public static long exchangeFromForeignCurrency(long exchangeRate, long foreignCurrencyAmount) {
        return  Math.round((double)(foreignCurrencyAmount * 1000000) / exchangeRate);
    }

    /**
     * Returns this payment's share of the order tax, or 0 when void or without an order. A payment
     * covering the whole order total takes all of it. Otherwise each share is the tax times
     * subTotal over order total, floored. The last non-void payment, once nothing is due, takes
     * whatever the others left, so rounding losses land on it.
     */
    public long getTax() {
        long paymentTaxAmount = 0;

        if (!isVoid() && (order != null)) {
            long orderTotal = order.getTotal();
            long orderTotalTax = order.getTax();

            if (getSubTotal() != orderTotal) {
                boolean found = false;
                long balanceDue = order.getBalanceDue();
                int payments = 0;
                long remainder = orderTotalTax;

                // Counts the non-void payments so the loop below can tell when it reaches the last
                // one.
                for(Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        payments++;
                    }
                }

                for (Payment p : order.getPayments()) {
                    if (p.isVoid()) {
                        continue;
                    }

                    // Worked case: total 10000, tax 801, subtotals 3333, 3333 and 3334 with
                    // nothing due. The first two get floor(266.97) = 266 each. The third gets the
                    // remainder 801 - 532 = 269 instead of its floored 267.
                    paymentTaxAmount = (long) Math.floor(orderTotalTax * ((double) p.getSubTotal() / orderTotal));

                    payments--;

                    // Identity comparison: only this very object stops the walk. Other payments
                    // only reduce the remainder.
                    if (p != this) {
                        remainder -= paymentTaxAmount;
                    } else {
                        if (payments == 0 && balanceDue == 0) {
                            paymentTaxAmount = remainder;
                        }
                        found = true;
                        break;
                    }
                }

                // Reached when this payment is not in the order's list, after all non-void
                // payments were subtracted. If it pays exactly the balance due, it takes the
                // remainder; otherwise it gets its plain floored share.
                if (!found) {
                    if (balanceDue == getSubTotal()) {
                        paymentTaxAmount = remainder;
                    } else {
                        paymentTaxAmount = (long) Math.floor(orderTotalTax * ((double) getSubTotal() / orderTotal));
                    }
                }
            } else {
                paymentTaxAmount = orderTotalTax;
            }
        }

        return paymentTaxAmount; 
    }

    /**
     * Same walk as `getTax`, but over comp plus discount totals, and with Math.round instead of
     * floor. For example, a 0.5 share rounds up where `getTax` would drop it, and the last payment
     * still absorbs the difference.
     */
    public long getCompAndDiscountAmount() {
        long paymentCompAndDiscountAmount = 0;

        if (!isVoid() && (order != null)) {
            long orderTotal = order.getTotal();
            long orderTotalCompAndDiscount = order.getCompTotal() + order.getDiscountTotal();

            if (getSubTotal() != orderTotal) {
                boolean found = false;
                long balanceDue = order.getBalanceDue();
                int payments = 0;            
                long remainder = orderTotalCompAndDiscount;

                for(Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        payments++;
                    }
                }

                for (Payment p : order.getPayments()) {
                    if (p.isVoid()) {
                        continue;
                    }

                    paymentCompAndDiscountAmount = Math.round(orderTotalCompAndDiscount * ((double) p.getSubTotal() / orderTotal));

                    payments--;

                    if (p != this) {
                        remainder -= paymentCompAndDiscountAmount;
                    } else { 
                        if (payments == 0 && balanceDue == 0) {
                            paymentCompAndDiscountAmount = remainder;
                        } 
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    if (balanceDue == getSubTotal()) {
                        paymentCompAndDiscountAmount = remainder; 
                    } else {
                        paymentCompAndDiscountAmount = Math.round(orderTotalCompAndDiscount * ((double) getSubTotal() / orderTotal));
                    }
                }
            } else {
                paymentCompAndDiscountAmount = orderTotalCompAndDiscount;
            }
        }

        return paymentCompAndDiscountAmount; 
    }

    /**
     * Returns 0 for equal payments. Otherwise it orders by creation time, then by hashCode when
     * times tie, and defers to the base class if either creation date is null. A non-Payment
     * argument fails with ClassCastException at the cast.
     */
    public int compareTo(Object payment) {
        int result = 0;

        if(!equals(payment)) {
            if (getDateCreated() != null && ((Payment)payment).getDateCreated() != null) {
                result = getDateCreated().getTime() < ((Payment)payment).getDateCreated().getTime() ? -1 : getDateCreated().getTime() == ((Payment)payment).getDateCreated().getTime() ? 0 : 1;

                if(result == 0) {
                    result = hashCode() < payment.hashCode() ? -1 : hashCode() == payment.hashCode() ? 0 : 1;
                }
            } else {
                result = super.compareTo(payment);
            }
        }

        return result;

    }
    
    /**
     * Reconciles a host-approved amount with the payment's parts when it differs from total plus
     * change. Each branch puts the excess on one part and zeroes the ones after it: tip first,
     * then change, then gratuity. An amount at or below subTotal plus surcharge is a partial
     * approval, and subTotal and surcharge are rebuilt from it. Example: subTotal 1000, no
     * surcharge, gratuity or change, approved 1200 gives a tip of 200.
     */
    public static void applyApprovedAmount(Store store, Payment payment, long approvedAmount) {
        if(approvedAmount != payment.getTotal() + payment.getChange()) {
            if(approvedAmount > payment.getSubTotal()+payment.getSurcharge() + payment.getChange()+payment.getGratuity()) {
                payment.setTip((approvedAmount-payment.getSubTotal()-payment.getSurcharge()-payment.getChange()-payment.getGratuity()));
            } else if(approvedAmount > payment.getSubTotal()+payment.getSurcharge()+payment.getGratuity()) {
                payment.setChange((approvedAmount-payment.getSubTotal()-payment.getSurcharge()-payment.getGratuity()));
                payment.setTip(0);
            } else if(approvedAmount > payment.getSubTotal()+payment.getSurcharge()) {
                payment.setGratuity((approvedAmount-payment.getSubTotal()-payment.getSurcharge()));
                payment.setChange(0);
                payment.setTip(0);
            } else {
                long subTotal = approvedAmount;
                
                // For credit, external credit and online credit, the surcharge is split back out
                // of the amount. This happens unless store param CC_SURCHARGE_REMOVE is true and
                // the payment carries no surcharge. Other types take the whole amount as subTotal
                // with zero surcharge.
                if((payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_ONLINE_CREDIT) && 
                        (!Boolean.parseBoolean(store.getParam("CC_SURCHARGE_REMOVE")) || payment.getSurcharge() > 0)) {
                    subTotal = Payment.calculateSubTotal(store, approvedAmount, payment.getSubTotal());
                }
                
                payment.setSubTotal(subTotal);
                payment.setSurcharge(approvedAmount-subTotal);
                payment.setGratuity(0);
                payment.setChange(0);
                payment.setTip(0);
            }   
        }
    }
    
    /**
     * Returns the larger of the flat fee and the percentage fee, where the percentage param is in
     * hundredths of a percent. With flat 50 and percentage 300 (3%), a subTotal of 1000 gives
     * max(50, 30) = 50, and a subTotal of 5000 gives 150. Empty or missing params count as zero.
     */
    public static long calculateSurcharge(Store store, long subTotal) {
        long surcharge = 0;
        String flatFee = store.getParam("CC_SURCHARGE_FLAT_FEE");
        String percentage = store.getParam("CC_SURCHARGE_PERCENTAGE");
        
        if(flatFee != null && !flatFee.isEmpty()) {
            surcharge = Long.parseLong(flatFee);
        }
        
        if(percentage != null && !percentage.isEmpty()) {
            long perc = Math.round(subTotal * Long.parseLong(percentage) / 10000.00);
            
            if(perc > surcharge) {
                surcharge = perc;
            }
        }
        
        return surcharge;
    }
    
    /**
     * Splits an approved amount into subTotal and surcharge, capped at maxSubtotal. Example at 3%
     * (param 300): 800 / 1.03 floors to 776, leaving surcharge 24. `calculateSurcharge(776)` is
     * 23, which is below 24, so one unit moves over to give 777 and 23. At that point the
     * recomputed surcharge equals 23 and the loop stops.
     */
    public static long calculateSubTotal(Store store, long approvedAmount, long maxSubtotal) {
        long subTotal = approvedAmount;
        long surcharge = 0;
        String flatFee = store.getParam("CC_SURCHARGE_FLAT_FEE");
        String percentage = store.getParam("CC_SURCHARGE_PERCENTAGE");
        
        if(percentage != null && !percentage.isEmpty() && Long.parseLong(percentage) != 0) {
            subTotal = (long)Math.floor(approvedAmount / (1 + Long.parseLong(percentage) / 10000.00));
            surcharge = approvedAmount-subTotal;
            
            // Shifts one unit at a time from surcharge to subTotal while the recomputed surcharge
            // for that subTotal is still lower. This keeps the split consistent with
            // `calculateSurcharge`.
            while(surcharge > 1 && calculateSurcharge(store, subTotal) < surcharge) {
                subTotal++;
                surcharge--;
            }
        }
        
        // A flat fee larger than the percentage surcharge overrides it. Continuing the 3% example
        // with flat fee 50, the split becomes 750 and 50.
        if(flatFee != null && !flatFee.isEmpty() && Long.parseLong(flatFee) != 0 && Long.parseLong(flatFee) > surcharge) {
            surcharge = Long.parseLong(flatFee);
            subTotal = approvedAmount-surcharge;
        }
        
        return subTotal > maxSubtotal ? maxSubtotal : subTotal;
    }
    
    public static boolean showCashBack(Store store, Payment payment) {
        return showCashBack(store, payment.getType());
    }
    
    /**
     * Cash back is offered only when the store allows it for the type, and never for cash or
     * check.
     */
    public static boolean showCashBack(Store store, int paymentType) {
        return store.allowCashBack(paymentType) && paymentType != Payment.PAYMENT_CASH && paymentType != Payment.PAYMENT_CHECK;
    }
    
    public static boolean showTendered(Store store, Payment payment) {
        return showTendered(store, payment.getType());
    }
    
    /**
     * Cash always shows a tendered amount; other types show one only if the store allows it.
     */
    public static boolean showTendered(Store store, int paymentType) {
        return store.allowTendered(paymentType) || paymentType == Payment.PAYMENT_CASH;
    }

    /**
     * Covers credit-auth-only payments, and nosher payments whose reference number is exactly
     * "FORCE". A voided payment is never unfinalized.
     */
    public boolean isUnfinalized() {
        return (getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || (getType() == Payment.PAYMENT_NOSHER && getReferenceNumber() != null && getReferenceNumber().equals("FORCE"))) && !isVoid();
    }
}
