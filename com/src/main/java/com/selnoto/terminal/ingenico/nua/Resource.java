/*
 * Holds one transaction result record and converts it to and from a generic key/value map through
 * a MappingFactory. read passes each scalar key through the factory's typed getters into the
 * matching setter. It then builds nested Currency, Token and ErrorInfo objects, but only for keys
 * whose value is non-null. write mirrors this: scalars go out through factory.put, and nested
 * objects go out as the maps their own write returns. Map keys match the field names, except the
 * nested ErrorInfo, which is kept under "error_info". The getters and setters are plain field
 * access with no copying or checks.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Resource extends MappableAdapter {
    /**
     * The scalar fields below are filled by read from the map key of the same name. Most are
     * strings. service_code, card_type and host_authorized_amt are held as Long, and
     * card_not_present and host_resp_iso_code as Integer.
     */
    protected String event_type;
    protected String txn_type;
    protected String status;
    protected String ecr_action;
    protected String payment_type;
    protected String check_number;
    /**
     * Holds several amounts by key. Each key of the incoming "amount" map is kept as is, and its
     * value becomes its own Currency, so the key set is whatever the source map held.
     */
    protected Map<String, Currency> amount;
    protected String transaction_date;
    protected String account_name;
    /**
     * ref_number and ref_num are separate keys, each read and written on its own. Nothing here
     * copies one into the other.
     */
    protected String ref_number;
    protected String ref_num;
    protected Token token;
    protected String invoice;
    protected String cust_card_brand;
    /**
     * A single Currency read from "cashback_limit", unlike amount, which can hold several.
     */
    protected Currency cashback_limit;
    protected String client_txn_id;
    protected String exp;
    protected String pan;
    protected Long service_code;
    protected Long card_type;
    protected String cust_card_type;
    protected String source;
    protected Integer card_not_present;
    protected String card_holder_name;
    protected String entry_mode;
    protected String emv_aid;
    protected String emv_tvr;
    protected String emv_tsi;
    protected String cvm_type;
    protected String host_approval_code;
    protected String host_response_code;
    protected String host_response_text;
    protected Integer host_resp_iso_code;
    protected String host_reference_number;
    protected Long host_authorized_amt;
    protected String host_txn_id;
    protected String acq_spec_data;
    protected String host_batch_number;
    protected String demo_indicator;
    protected String term_id;
    /**
     * Nested error object stored under the map key "error_info". error_info_code and
     * error_info_text below are separate flat string keys and are not derived from it.
     */
    protected ErrorInfo errorInfo;
    protected String error_info_code;
    protected String error_info_text;

    
    /**
     * Every scalar setter runs on every call, so each scalar field is overwritten with whatever
     * the factory returns for its key. The four nested fields are replaced only when their key
     * holds a non-null value. On a reused instance, an absent "amount", "token", "cashback_limit"
     * or "error_info" therefore leaves the earlier object in place. An exception from the factory
     * or from a nested read propagates out and leaves the fields set up to that point.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        
        setEvent_type(factory.getString(map, "event_type"));
        setTxn_type(factory.getString(map, "txn_type"));
        setStatus(factory.getString(map, "status"));
        setEcr_action(factory.getString(map, "ecr_action"));
        setPayment_type(factory.getString(map, "payment_type"));
        setCheck_number(factory.getString(map, "check_number"));
        setTransaction_date(factory.getString(map, "transaction_date"));
        setAccount_name(factory.getString(map, "account_name"));
        setRef_number(factory.getString(map, "ref_number"));
        setRef_num(factory.getString(map, "ref_num"));
        setInvoice(factory.getString(map, "invoice"));
        setCust_card_brand(factory.getString(map, "cust_card_brand"));
        setClient_txn_id(factory.getString(map, "client_txn_id"));
        setExp(factory.getString(map, "exp"));
        setPan(factory.getString(map, "pan"));
        // service_code and card_type go through getLong, not getString, so their map values must
        // be something the factory can read as a long.
        setService_code(factory.getLong(map, "service_code"));
        setCard_type(factory.getLong(map, "card_type"));
        setCust_card_type(factory.getString(map, "cust_card_type"));
        setSource(factory.getString(map, "source"));
        // card_not_present is read as an Integer, not as a boolean.
        setCard_not_present(factory.getInteger(map, "card_not_present"));
        setCard_holder_name(factory.getString(map, "card_holder_name"));
        setEntry_mode(factory.getString(map, "entry_mode"));
        setEmv_aid(factory.getString(map, "emv_aid"));
        setEmv_tvr(factory.getString(map, "emv_tvr"));
        setEmv_tsi(factory.getString(map, "emv_tsi"));
        setCvm_type(factory.getString(map, "cvm_type"));
        setHost_approval_code(factory.getString(map, "host_approval_code"));
        setHost_response_code(factory.getString(map, "host_response_code"));
        setHost_response_text(factory.getString(map, "host_response_text"));
        setHost_resp_iso_code(factory.getInteger(map, "host_resp_iso_code"));
        setHost_reference_number(factory.getString(map, "host_reference_number"));
        setHost_authorized_amt(factory.getLong(map, "host_authorized_amt"));
        setHost_txn_id(factory.getString(map, "host_txn_id"));
        setAcq_spec_data(factory.getString(map, "acq_spec_data"));
        setHost_batch_number(factory.getString(map, "host_batch_number"));
        setDemo_indicator(factory.getString(map, "demo_indicator"));
        setTerm_id(factory.getString(map, "term_id"));
        setError_info_code(factory.getString(map, "error_info_code"));
        setError_info_text(factory.getString(map, "error_info_text"));

        // The null check guards the casts below. A present "amount" must be a Map whose values are
        // themselves Maps, or a ClassCastException is thrown.
        if (map.get("amount") != null) {
            // A fresh HashMap replaces any earlier amount map, so amounts never merge across
            // reads. For example, an incoming amount map with keys "x" and "y" yields exactly two
            // Currency entries under "x" and "y".
            setAmount(new HashMap<String, Currency>());
            // The raw entry set is cast unchecked, so the generic types are not verified at
            // runtime. A wrongly typed entry fails only where its key or value is used.
            for (Map.Entry<String, Map> m : (Set<Map.Entry<String, Map>>)((Map)map.get("amount")).entrySet()) {
                Currency c = new Currency();
                // Each Currency is read before it is added. If a read throws, the partly filled
                // map stays set on this object without that entry.
                c.read(factory, m.getValue());
                getAmount().put(m.getKey(), c);
            }
        }
        
        // The Token is built and fully read before setToken runs, so a failure in its read leaves
        // the previous token untouched.
        if (map.get("token") != null) {
            Token t = new Token();
            t.read(factory, (Map)map.get("token"));
            setToken(t);
        }
        
        // Same pattern as the token: the Currency is read completely before it is stored.
        if (map.get("cashback_limit") != null) {
            Currency c =new Currency();
            c.read(factory, (Map)map.get("cashback_limit"));
            setCashback_limit(c);
        }       
        
        // The local errorInfo shadows the field of the same name. Only setErrorInfo stores it on
        // this object.
        if (map.get("error_info") != null) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.read(factory, (Map)map.get("error_info"));
            setErrorInfo(errorInfo);
        }       
    }

    /**
     * Builds a new map on every call. forStorage is not used for the scalar keys and is only
     * passed down to each nested write.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = new HashMap();
        // Scalars go through factory.put, so how a null value is stored is up to the factory.
        // Nested objects below are put with map.put directly.
        factory.put(map, "event_type", getEvent_type());
        factory.put(map, "txn_type", getTxn_type());
        factory.put(map, "status", getStatus());
        factory.put(map, "ecr_action", getEcr_action());
        factory.put(map, "payment_type", getPayment_type());
        factory.put(map, "check_number", getCheck_number());
        factory.put(map, "transaction_date", getTransaction_date());
        factory.put(map, "account_name", getAccount_name());
        factory.put(map, "ref_number", getRef_number());
        factory.put(map, "ref_num", getRef_num());
        factory.put(map, "invoice", getInvoice());
        factory.put(map, "cust_card_brand", getCust_card_brand());
        factory.put(map, "client_txn_id", getClient_txn_id());
        factory.put(map, "exp", getExp());
        factory.put(map, "pan", getPan());
        factory.put(map, "service_code", getService_code());
        factory.put(map, "card_type", getCard_type());
        factory.put(map, "cust_card_type", getCust_card_type());
        factory.put(map, "source", getSource());
        factory.put(map, "card_not_present", getCard_not_present());
        factory.put(map, "card_holder_name", getCard_holder_name());
        factory.put(map, "entry_mode", getEntry_mode());
        factory.put(map, "emv_aid", getEmv_aid());
        factory.put(map, "emv_tvr", getEmv_tvr());
        factory.put(map, "emv_tsi", getEmv_tsi());
        factory.put(map, "cvm_type", getCvm_type());
        factory.put(map, "host_approval_code", getHost_approval_code());
        factory.put(map, "host_response_code", getHost_response_code());
        factory.put(map, "host_response_text", getHost_response_text());
        factory.put(map, "host_resp_iso_code", getHost_resp_iso_code());
        factory.put(map, "host_reference_number", getHost_reference_number());
        factory.put(map, "host_authorized_amt", getHost_authorized_amt());
        factory.put(map, "host_txn_id", getHost_txn_id());
        factory.put(map, "acq_spec_data", getAcq_spec_data());
        factory.put(map, "host_batch_number", getHost_batch_number());
        factory.put(map, "demo_indicator", getDemo_indicator());
        factory.put(map, "term_id", getTerm_id());
        factory.put(map, "error_info_code", getError_info_code());
        factory.put(map, "error_info_text", getError_info_text());
        
        // Each nested key is added only when its object is non-null, so a round trip through read
        // and write keeps an absent nested key absent.
        if (getAmount() != null) {
            Map amounts = new HashMap();
            // The amounts map is placed into the result before it is filled. It is the same
            // object, so the later puts still appear in the result.
            map.put("amount", amounts);
            for (Map.Entry<String, Currency> a : getAmount().entrySet()) {
                // Every value in the amount map must be non-null, since write is called on it.
                // Keys pass through unchanged, mirroring the loop in read.
                amounts.put(a.getKey(), a.getValue().write(factory, forStorage));
            }
        }
        
        if (getToken() != null) {
            map.put("token", getToken().write(factory, forStorage));
        }
        
        if (getCashback_limit() != null) {
            map.put("cashback_limit", getCashback_limit().write(factory, forStorage));
        }
        
        // Written under "error_info", the key read uses, rather than under the field name.
        if (getErrorInfo() != null) {
            map.put("error_info", getErrorInfo().write(factory, forStorage));
        }
        
        return map;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getTxn_type() {
        return txn_type;
    }

    public void setTxn_type(String txn_type) {
        this.txn_type = txn_type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEcr_action() {
        return ecr_action;
    }

    public void setEcr_action(String ecr_action) {
        this.ecr_action = ecr_action;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public String getCheck_number() {
        return check_number;
    }

    public void setCheck_number(String check_number) {
        this.check_number = check_number;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this object's amounts.
     */
    public Map<String, Currency> getAmount() {
        return amount;
    }

    /**
     * Stores the given map as is. read passes a new HashMap here and then fills it through
     * getAmount.
     */
    public void setAmount(Map<String, Currency> amount) {
        this.amount = amount;
    }

    public String getTransaction_date() {
        return transaction_date;
    }

    public void setTransaction_date(String transaction_date) {
        this.transaction_date = transaction_date;
    }

    public String getAccount_name() {
        return account_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public String getRef_number() {
        return ref_number;
    }

    public void setRef_number(String ref_number) {
        this.ref_number = ref_number;
    }

    public String getRef_num() {
        return ref_num;
    }

    public void setRef_num(String ref_num) {
        this.ref_num = ref_num;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getCust_card_brand() {
        return cust_card_brand;
    }

    public void setCust_card_brand(String cust_card_brand) {
        this.cust_card_brand = cust_card_brand;
    }

    public Currency getCashback_limit() {
        return cashback_limit;
    }

    public void setCashback_limit(Currency cashback_limit) {
        this.cashback_limit = cashback_limit;
    }

    public String getClient_txn_id() {
        return client_txn_id;
    }

    public void setClient_txn_id(String client_txn_id) {
        this.client_txn_id = client_txn_id;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public Long getService_code() {
        return service_code;
    }

    public void setService_code(Long service_code) {
        this.service_code = service_code;
    }

    public Long getCard_type() {
        return card_type;
    }

    public void setCard_type(Long card_type) {
        this.card_type = card_type;
    }

    public String getCust_card_type() {
        return cust_card_type;
    }

    public void setCust_card_type(String cust_card_type) {
        this.cust_card_type = cust_card_type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getCard_not_present() {
        return card_not_present;
    }

    public void setCard_not_present(Integer card_not_present) {
        this.card_not_present = card_not_present;
    }

    public String getCard_holder_name() {
        return card_holder_name;
    }

    public void setCard_holder_name(String card_holder_name) {
        this.card_holder_name = card_holder_name;
    }

    public String getEntry_mode() {
        return entry_mode;
    }

    public void setEntry_mode(String entry_mode) {
        this.entry_mode = entry_mode;
    }

    public String getEmv_aid() {
        return emv_aid;
    }

    public void setEmv_aid(String emv_aid) {
        this.emv_aid = emv_aid;
    }

    public String getEmv_tvr() {
        return emv_tvr;
    }

    public void setEmv_tvr(String emv_tvr) {
        this.emv_tvr = emv_tvr;
    }

    public String getEmv_tsi() {
        return emv_tsi;
    }

    public void setEmv_tsi(String emv_tsi) {
        this.emv_tsi = emv_tsi;
    }

    public String getCvm_type() {
        return cvm_type;
    }

    public void setCvm_type(String cvm_type) {
        this.cvm_type = cvm_type;
    }

    public String getHost_approval_code() {
        return host_approval_code;
    }

    public void setHost_approval_code(String host_approval_code) {
        this.host_approval_code = host_approval_code;
    }

    public String getHost_response_code() {
        return host_response_code;
    }

    public void setHost_response_code(String host_response_code) {
        this.host_response_code = host_response_code;
    }

    public String getHost_response_text() {
        return host_response_text;
    }

    public void setHost_response_text(String host_response_text) {
        this.host_response_text = host_response_text;
    }

    public Integer getHost_resp_iso_code() {
        return host_resp_iso_code;
    }

    public void setHost_resp_iso_code(Integer host_resp_iso_code) {
        this.host_resp_iso_code = host_resp_iso_code;
    }

    public String getHost_reference_number() {
        return host_reference_number;
    }

    public void setHost_reference_number(String host_reference_number) {
        this.host_reference_number = host_reference_number;
    }

    public Long getHost_authorized_amt() {
        return host_authorized_amt;
    }

    public void setHost_authorized_amt(Long host_authorized_amt) {
        this.host_authorized_amt = host_authorized_amt;
    }

    public String getHost_txn_id() {
        return host_txn_id;
    }

    public void setHost_txn_id(String host_txn_id) {
        this.host_txn_id = host_txn_id;
    }

    public String getAcq_spec_data() {
        return acq_spec_data;
    }

    public void setAcq_spec_data(String acq_spec_data) {
        this.acq_spec_data = acq_spec_data;
    }

    public String getHost_batch_number() {
        return host_batch_number;
    }

    public void setHost_batch_number(String host_batch_number) {
        this.host_batch_number = host_batch_number;
    }

    public String getDemo_indicator() {
        return demo_indicator;
    }

    public void setDemo_indicator(String demo_indicator) {
        this.demo_indicator = demo_indicator;
    }

    public String getTerm_id() {
        return term_id;
    }

    public void setTerm_id(String term_id) {
        this.term_id = term_id;
    }

    /**
     * errorInfo and the two flat error_info_ strings have separate accessors, and setting one does
     * not touch the others.
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getError_info_code() {
        return error_info_code;
    }

    public void setError_info_code(String error_info_code) {
        this.error_info_code = error_info_code;
    }

    public String getError_info_text() {
        return error_info_text;
    }

    public void setError_info_text(String error_info_text) {
        this.error_info_text = error_info_text;
    }
}
