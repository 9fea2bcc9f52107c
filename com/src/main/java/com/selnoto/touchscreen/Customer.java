/*
 * Adds settable ids and two static server calls to the base customer: a balance lookup and a
 * transfer between two customers, both sent to the PAYMENT_BILL payment-type URL. Each call puts
 * the store and customer ids into a string config map. It then hands CustomerClient a temporary
 * Payment that the call fills in, reads the outcome back from that payment, and releases it
 * afterwards. getBalance throws exceptions to its caller, while transfer turns every failure into
 * a false result with details in the caller's Status.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class Customer extends com.selnoto.Customer implements SettableId {

	public Customer() {
		super();
	}

	public Customer(long id) {
		super();
		// The field is assigned directly, so unlike setId this constructor stores -1 as given.
		this.id = id;
	}
	
	@Override
	public void setId(long id) {
	    // -1 is ignored, so passing an unset id never overwrites an id already assigned.
	    if (id != -1) {
	        this.id = id; 
	    }
	}

	public void resetUpdated() {
	    updated = false;
	}
	
	/**
	 * Delegates to the static lookup using this customer's id.
	 */
	public Long getBalance(Store store) throws Exception {
	    return getBalance(store, getId());
    }

    /**
     * Returns null when PAYMENT_BILL has no URL or the request does not succeed. Exceptions
     * propagate, but the temporary payment is still released.
     */
    public static Long getBalance(Store store, long customerId) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        String url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        Payment p = null;
        Long balance = null;
        try {
            if (url != null && url.length() > 0) {
                CustomerClient customerClient = new CustomerClient();
                // The payment only carries the PAYMENT_BILL type in and the balance out;
                // CustomerClient fills it during the request.
                p = new Payment(null);
                p.setType(Payment.PAYMENT_BILL);

                config.put("STORE_ID", Long.toString(store.getId()));
                config.put("CUSTOMER_ID", Long.toString(customerId));
                Status status = customerClient.getBalance(url, config, store, p);
                // A failed status leaves balance null, the same result as an unconfigured URL, so
                // callers cannot tell the two apart.
                if (status.isSuccess()){
                    balance = p.getBalance();
                }
            } 
        } finally {
            if (p != null) {
                p.release();
            }
        }
        return balance;            
    }    
    
	/**
	 * Returns true only when the request succeeds and the payment is approved. If the URL lookup
	 * fails, the error goes into status and false is returned.
	 */
	public static boolean transfer(Store store, Terminal terminal, User user, long sourceCustomerId, long destinationCustomerId, long amount, String reference, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Map<String, String> config = new HashMap<String, String>();
        String url = null;
        Payment p = null;
        boolean processed = false;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        } catch (Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
        } 
        // A failed or empty URL lookup skips the whole request, so p stays null and the method
        // returns false.
        if (url != null && url.length() > 0) {
            CustomerClient customerClient = new CustomerClient();
            p = new Payment();
            // The transfer payment uses PAYMENT_DEPOSIT_ON_TS and carries only the amount, with
            // surcharge, gratuity and tip zeroed.
            p.setType(Payment.PAYMENT_DEPOSIT_ON_TS);
            p.setSubTotal(amount);
            p.setSurcharge(0);
            p.setGratuity(0);
            p.setTip(0);
            p.setCreatedBy(user);
            p.setTerminal(terminal);

            // The server receives both customer ids, the creator id and the payment type code as
            // strings, and the reference is passed through as given.
            config.put("STORE_ID", Long.toString(store.getId()));
            config.put("SOURCE_CUSTOMER_ID", Long.toString(sourceCustomerId));
            config.put("DESTINATION_CUSTOMER_ID", Long.toString(destinationCustomerId));            
            config.put("CREATED_BY", Long.toString(p.getCreatedBy().getId()));
            config.put("REFERENCE", reference);
            config.put("TYPE", Integer.toString(p.getType()));

            try {
                Status s = customerClient.transfer(url, config, store, p);
                if (s.isSuccess()) {
                    processed = true;
                    // A successful call is not enough; the payment response must also be approved.
                    // Otherwise the payment's own response message is copied to status.
                    if (!p.isApproved()) {
                        processed = false;
                        status.setError(true);
                        status.setMessage(p.getResponseMsg());                        
                    }
                } else {
                    status.setError(true);
                    status.setMessage(p.getResponseMsg());
                    processed = false;
                }
            } catch (Exception ex) {
                // Transport or client exceptions are logged and reported with the generic
                // PAYMENT_ERROR text, with the exception attached to status for the caller.
                Log.e(ex);
                status.setError(true);
                status.setMessage(resource.getString("PAYMENT_ERROR"));
                status.setException(ex);
                processed = false;
            }
        } 
        // The temporary payment is released on every path that created it.
        if (p != null) {
            p.release();
        }
        return processed;
    }    
    
}
