/*
 * Base screen for reviewing and editing the payments of the checked-out order. Each payment's
 * amount, surcharge, gratuity, tip and total labels are kept in maps keyed by the payment's remote
 * id, and the label text is the working copy of any edit. The amount, gratuity and tip handlers
 * update a label, cap auth-only amounts, then call verifyChange, which posts to
 * /ui/payment/verify, rewrites labels from the reply and runs refreshTotals to recompute the
 * modified flag and pass totals to the subclass's update. The navigation actions first push
 * pending edits through adjustPayments, which sends each changed payment to /ui/payment/adjust in
 * order.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.Layout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Home;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentScreen;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class PaymentsAdapter extends Container implements RequiresOrder {
	/**
	 * Remote ids the user confirmed to finalize at an unchanged amount; they force an adjustment
	 * even when no label differs, and each is removed once its adjustment succeeds.
	 */
	final protected HashSet<String> updated = new HashSet();
	/**
	 * Labels keyed by remote id; every payment in payments needs an entry here and in the other
	 * label maps, because the lookups below are dereferenced without null checks.
	 */
	final protected HashMap<String, Label> amounts = new HashMap();
	final protected HashMap<String, Label> surcharges = new HashMap();
	final protected HashMap<String, Label> gratuities = new HashMap();
	final protected HashMap<String, Label> tips = new HashMap();
	final protected HashMap<String, Label> totals = new HashMap();
	/**
	 * Lets verifyChange find the PaymentInfo for a remote id.
	 */
	final protected HashMap<String, PaymentInfo> info = new HashMap();
	
	final protected ResourceBundle resource = ResourceBundle.getInstance();
	final protected int m = Utilities.getMargin();
	/**
	 * Set when an amount is confirmed, recomputed by refreshTotals and cleared after a successful
	 * adjustPayments; close, logout, newPayment and send flush edits only when it is true.
	 */
	protected boolean modified = false;
	/**
	 * Iterated without a null check by adjustPayments and refreshTotals, so it must be set before
	 * either runs.
	 */
	protected ArrayList<PaymentInfo> payments;
	protected String terminal;
	
	public PaymentsAdapter(Layout l) {
		super(l);
	}
    
	/**
	 * The keypad is preset with the order's balance due; a null result leaves everything
	 * unchanged.
	 */
	protected void amount(Label amount, Label gratuity, PaymentInfo payment) {
		final Long a = Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), FormManager.getCheckedOutOrder().getBalanceDue());
		if(a!=null) {
			amount.setText(Formatter.formatCurrency(a));
			// An entered amount equal to the stored subtotal would not count as a change, so the
			// user is asked to finalize it, and the id goes into updated to force the adjustment.
			if(a==payment.getSubTotal()) {
				final String[] params = { amount.getText() };
				if(Options.yesNo(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("FINALIZE_AMOUNT_CONFIRM", params))) {
					modified = true;
					updated.add(payment.getRemoteId());
				}
			}
            // Capping runs before verification so the server checks the capped values.
            verifyAuthOnlyAmountAndGratuity(amount, gratuity, payment);
			verifyChange(payment.getRemoteId());
		}
	}

	/**
	 * The keypad is preset with the gratuity currently shown, and a null result changes nothing.
	 */
	protected void gratuity(Label amount, Label gratuity, PaymentInfo payment) {
		final Long g = Numpad.getAmount(ResourceBundle.getInstance().getString("GRATUITY"), Formatter.parseAmount(gratuity.getText()));
		if(g!=null) {
			gratuity.setText(Formatter.formatCurrency(g));
            verifyAuthOnlyAmountAndGratuity(amount, gratuity, payment);
			verifyChange(payment.getRemoteId());
		}
	}
	
	/**
	 * The tip label itself is never capped; only the amount and gratuity labels are passed to the
	 * auth-only check.
	 */
	protected void tip(Label amount, Label gratuity, Label tip, PaymentInfo payment) {
		final Long t = Numpad.getAmount(ResourceBundle.getInstance().getString("TIP"), Formatter.parseAmount(tip.getText()));
		if(t!=null) {
			tip.setText(Formatter.formatCurrency(t));
            verifyAuthOnlyAmountAndGratuity(amount, gratuity, payment);
			verifyChange(payment.getRemoteId());
		}
	}

    /**
     * Only PAYMENT_CREDIT_AUTH_ONLY payments are touched; other types keep whatever was entered.
     */
    private void verifyAuthOnlyAmountAndGratuity(Label amount, Label gratuity, PaymentInfo payment) {
        if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            long a = Formatter.parseAmount(amount.getText());
            // Caps a PAYMENT_CREDIT_AUTH_ONLY payment so its amount never exceeds the balance due
            // minus the gratuity still owed. Example: balance 10000, gratuity 1500, gratuity paid
            // 500 gives g = 1000 and b = 9000; entering 9500 sets amount 9000 and gratuity 500 (the
            // excess d), while entering 12000 sets amount 9000 and gratuity 1000, since the excess
            // is capped at g.
            if(a > FormManager.getCheckedOutOrder().getBalanceDue() - (FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid())) {
                long g = FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid();
                long b = FormManager.getCheckedOutOrder().getBalanceDue() - g;
                long d = a - b;
                amount.setText(Formatter.formatCurrency(b));
                if(d < g) {
                    g = d;
                }
                gratuity.setText(Formatter.formatCurrency(g));
            }
        }
    }
	
    /**
     * Pending edits are sent and may switch to the order screen, but the order is closed whether
     * or not the adjustment succeeded.
     */
    protected void close() {
        if(modified) {
			adjustPayments(true);
        }
		
		// The processing modal is disposed in finally, so it goes away even if closeOrder throws.
		AsyncModal.showProcessing();
		try {
			FormManager.closeOrder();
		} finally {
			AsyncModal.disposeProcessing();
		}
	}
	
	/**
	 * Edits are sent without changing screen, and logout follows regardless of the result.
	 */
	protected void logout() {
        if(modified) {
			adjustPayments(false);
        }
		FormManager.logout();
	} 
    
	/**
	 * Pending edits are sent first, then the payment entry form is chosen by display mode.
	 */
	protected void newPayment() {
        if(modified) {
			adjustPayments(false);
        }
        if(FormManager.getMode() == FormManager.MOBILE) {
            FormManager.show(new PaymentScreen());
		} else {
            FormManager.show(new OrderPayment());
        }
	}
    
    /**
     * No adjustment is sent here; leaving with unsaved edits needs confirmation, and those edits
     * are dropped.
     */
    protected void orderDetails() {
		if(!modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
			FormManager.orderScreen();
        }
    }
    
    protected void send() {
        if(modified) {
			adjustPayments(false);
        }
		FormManager.checkInOrder();
    }
    
	/**
	 * Passing false for check skips the discard prompt. Returns true only when cancelOrder reports
	 * success, and only then does the cancelled hook run.
	 */
	protected boolean cancel(boolean check) {
		boolean cancelled = false;
		if(!check || !modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
			AsyncModal.showProcessing();
			try {
				if(FormManager.cancelOrder()) {
					cancelled();
					cancelled = true;
				}
			} finally {
				AsyncModal.disposeProcessing();
			}
		}
		return cancelled;
	}
	
	/**
	 * Default follow-up after a cancel; shows the Home screen.
	 */
	protected void cancelled() {
		Home home = new Home();
		FormManager.show(home);
	}

	/**
	 * Needs a non-null grant for INCREMENT_AUTH_ONLY. Example: subtotal 5000, tip 300, gratuity
	 * 200 and an increment of 1000 send subtotal 6000, tip 0, gratuity 0 with the incremental flag
	 * set; a null or zero increment does nothing.
	 */
	protected void incrementPayment(PaymentInfo payment) {
		if(FormManager.isGranted("INCREMENT_AUTH_ONLY") != null) {
			Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), 0L);
			long subTotal = payment.getSubTotal();
			long tip = payment.getTip();
			long gratuity = payment.getGratuity();
			if(amount != null && amount > 0) {
				payment.setSubTotal(subTotal + amount);
				payment.setTip(0L);
				payment.setGratuity(0L);
				payment.setIncrementalAuth(true);
				AsyncModal.showProcessing();
				try {
					// On failure, subTotal, tip, gratuity and the incremental flag go back to their
					// previous values.
					if(!adjustPayment(payment)) {
						payment.setSubTotal(subTotal);
						payment.setTip(tip);
						payment.setGratuity(gratuity);
						payment.setIncrementalAuth(false);
					}
				} finally {
					AsyncModal.disposeProcessing();
				}
			}
		}
	}
	
	protected void printPayment(PaymentInfo payment) {
		switch(payment.getType()) {
			// PAYMENT_EXT_CREDIT and PAYMENT_EXT_DEBIT only show a notification; every other type
			// opens the receipt printer.
			case Payment.PAYMENT_EXT_CREDIT:
				(new Notification(resource.getString("PRINT"), resource.getString("EXT_CREDIT_REPRINT"))).show();
				break;
			case Payment.PAYMENT_EXT_DEBIT:
				(new Notification(resource.getString("PRINT"), resource.getString("EXT_DEBIT_REPRINT"))).show();
				break;
			default:
				PrintReceipt.show(FormManager.getCheckedOutOrder().getRemoteId(), payment.getRemoteId());
		}
	}

	/**
	 * Runs only after the user confirms. Order-change handling is turned off during the request
	 * and turned back on in the inner finally, before any exception reaches the outer catch.
	 */
	protected void voidPayment(PaymentInfo payment) {
		if(Options.yesNo(ResourceBundle.getInstance().getString("VOID_PAYMENT"), ResourceBundle.getInstance().getString("VOID_PAYMENT_CONFIRM"))) {
            Log.p("SHOWING VOID PAYMENT PROCESSING MODAL");
			AsyncModal.showProcessing();
			try {
				FormManager.setHandleOrderChange(false);
				try {           
					// The timeout comes from PAYMENT_TRANSACTION_TIMEOUT and defaults to 30000.
					final ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/cancel",
                        Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { payment });
					if(response != null && response.getMappable() instanceof Status) {
						final Status status = (Status)response.getMappable();	
						if(status.isSuccess()) {
                            Log.p("****** VOID SUCCESS ******");
                            Log.p("****** MINIMIZED = "+Display.getInstance().isMinimized()+" ******");

                            // On success the print data is handled first; a returned Order then
                            // replaces the current one and the payments screen for the current
                            // mode is rebuilt, and any other payload goes home. A non-success
                            // status leaves the screen as it is.
                            Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
							if(status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                Log.p("SETTING ORDER AND REFRESHING SCREEN");
								FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
								if(FormManager.getMode() == FormManager.MOBILE) {
									FormManager.show(new PaymentsScreen());
								} else {
									FormManager.show(new OrderPayments());
								}
							} else {
                                Log.p("****** GOING HOME ******");
                                FormManager.home();
							}
						}
					}
				} finally {
					FormManager.setHandleOrderChange(true);
				}
			} catch(Exception e) { 
				Log.e(e);
			} finally {
                Log.p("DISPOSING VOID PAYMENT PROCESSING MODAL");
				AsyncModal.disposeProcessing();
			}
		}
	}
    
	/**
	 * Runs in two phases: first every payment's labels are compared with its stored values to
	 * collect adjustments, then the adjustments are sent one by one. Returns true once any
	 * adjustment succeeds; only then is the order screen shown (when changeScreen is set) and
	 * modified cleared.
	 */
	protected boolean adjustPayments(boolean changeScreen) {
		boolean adjusted = false;
		boolean tipAdjust = false;
		AsyncModal.showProcessing();
		try {
			FormManager.setHandleOrderChange(false);
			try {
				ArrayList<PaymentInfo> adjustments = new ArrayList<PaymentInfo>();
				for(PaymentInfo payment : payments) {
					final Label amount = amounts.get(payment.getRemoteId());
					final Label gratuity = gratuities.get(payment.getRemoteId()); 
					final Label tip = tips.get(payment.getRemoteId()); 
					final long a = Formatter.parseAmount(amount.getText());
					final long g = Formatter.parseAmount(gratuity.getText());
					final long t = Formatter.parseAmount(tip.getText());
					// Example: a tip label of 500 on a payment stored with tip 0 sets tipAdjust,
					// which later decides whether a receipt is printed.
					tipAdjust = tipAdjust || t != payment.getTip();
					
					if(a != payment.getSubTotal() || g != payment.getGratuity() || t != payment.getTip() || updated.contains(payment.getRemoteId())) {
						// Only the id, subtotal, gratuity and tip are sent; the surcharge is not
						// part of the adjustment.
						PaymentInfo adjustment = new PaymentInfo();
						adjustment.setRemoteId(payment.getRemoteId());
						adjustment.setSubTotal(a);
						adjustment.setGratuity(g);
						adjustment.setTip(t);
						adjustments.add(adjustment);
					}
				}
			
				for(PaymentInfo payment : adjustments) {
					if(adjustPayment(payment)) {
						updated.remove(payment.getRemoteId());
						adjusted = true;
					} else {
						// Stops at the first failure, so later adjustments are not sent and stay
						// in updated.
						break;
					}
				}
			} finally {
				FormManager.setHandleOrderChange(true);
			}	
		} finally {
			AsyncModal.disposeProcessing();
		}
		if(adjusted && changeScreen) {
			FormManager.orderScreen();
		}
		if(adjusted) {
            modified = false;
			// parseBoolean gives false for a missing parameter, so the receipt is printed only
			// when a tip changed and the store setting is "true".
			if(tipAdjust && Boolean.parseBoolean(Manager.getStore().getParam("PRINT_ORDER_CLOSE_RECEIPT_FOR_TIP"))) {
				FormManager.printOrder(FormManager.getCheckedOutOrder(), true);
			}
		}
		return adjusted;
	}
	
	/**
	 * Returns true only for a success Status. It then handles printing and installs a returned
	 * Order. Exceptions are logged and give false.
	 */
	protected boolean adjustPayment(PaymentInfo payment) {
		boolean adjusted = false;
		try {           
			final ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/adjust", 
					Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { payment }); 
			if(response != null && response.getMappable() instanceof Status) {
				final Status status = (Status)response.getMappable();	
				if(status.isSuccess()) {
					Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
					if(status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
						FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
					}
					adjusted = true;
				} 
			}
		} catch(Exception e) { 
			Log.e(e);
		}
		return adjusted;
	}
	
    
	protected abstract void update(long amount, long gratuity, long tip, long balanceDue, boolean modified, boolean balance, boolean allowClose);

	/**
	 * A null list gives false; stops at the first payment with a positive surcharge.
	 */
	protected boolean hasSurcharge(ArrayList<PaymentInfo> payments) {
		boolean surcharge = false;
		if(payments != null) {
			for(final PaymentInfo payment : payments) {
				if(payment.getSurcharge() > 0) {
					surcharge = true;
					break;
				}
			}
		}
		return surcharge;
	}

	/**
	 * A null list gives false; stops at the first payment flagged to show incremental auth.
	 */
	protected boolean hasIncrementalAuth(ArrayList<PaymentInfo> payments) {
		boolean incrementalAuth = false;
		if(payments != null) {
			for(final PaymentInfo payment : payments) {
				if(payment.isShowIncrementalAuth()) {
					incrementalAuth = true;
					break;
				}
			}
		}
		return incrementalAuth;
	}

	/**
	 * Sends the edited values as a new PaymentInfo, without a timeout parameter. If the server
	 * returns a PaymentInfo, each label that differs from it is overwritten, so server-side
	 * corrections show on screen.
	 */
	protected void verifyChange(String remoteId) {
		PaymentInfo payment = info.get(remoteId);
		Label amount = amounts.get(remoteId);
		Label surcharge = surcharges.get(remoteId);
		Label gratuity = gratuities.get(remoteId);
		Label tip = tips.get(remoteId);
		Label total = totals.get(remoteId);
		
		final long a = Formatter.parseAmount(amount.getText());
		final long s = Formatter.parseAmount(surcharge.getText());
		final long g = Formatter.parseAmount(gratuity.getText());
		final long t = Formatter.parseAmount(tip.getText());
		
		PaymentInfo adjustment = new PaymentInfo();
		adjustment.setRemoteId(payment.getRemoteId());
		adjustment.setSubTotal(a);
		adjustment.setGratuity(g);
		adjustment.setTip(t);
		
		try {           
			final ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/verify", 
				new Mappable[] { adjustment });
			if(response != null && response.getMappable() instanceof Status) {
				final Status status = (Status)response.getMappable();	
				if(status.getStatus() instanceof PaymentInfo) {
					final PaymentInfo pi = (PaymentInfo)status.getStatus();
					final long totalAmount = pi.getSubTotal() + pi.getSurcharge() + pi.getGratuity() + pi.getTip();
					if(pi.getSubTotal() != a) {
						amount.setText(Formatter.formatCurrency(pi.getSubTotal()));
					}
					if(pi.getSurcharge() != s) {
						surcharge.setText(Formatter.formatCurrency(pi.getSurcharge()));
					}
					if(pi.getGratuity() != g) {
						gratuity.setText(Formatter.formatCurrency(pi.getGratuity()));
					}
					if(pi.getTip() != t) {
						tip.setText(Formatter.formatCurrency(pi.getTip()));
					}
					if(totalAmount != Formatter.parseAmount(total.getText())) {
						total.setText(Formatter.formatCurrency(totalAmount));
					}
				}
			}
		} catch(Exception e) { 
			Log.e(e);
		}
		
		// The total is rebuilt from the labels even when the request failed. Example: amount 2000,
		// gratuity 0, tip 300 and surcharge 60 give 2360.
		total.setText(Formatter.formatCurrency(Formatter.parseAmount(amount.getText()) + 
			Formatter.parseAmount(gratuity.getText()) + 
			Formatter.parseAmount(tip.getText()) + 
			Formatter.parseAmount(surcharge.getText())));
        refreshTotals();
	}

    /**
     * Voided payments count neither toward the totals nor toward modified. modified is recomputed
     * from scratch on each call.
     */
    protected void refreshTotals() {
        long totalAmount = 0;
		long totalGratuity = 0;
		long totalTip = 0;
		modified = false;
        for(PaymentInfo payment : payments) {
            if(!payment.isVoided()) {
                final Label amount = amounts.get(payment.getRemoteId());
                final Label gratuity = gratuities.get(payment.getRemoteId()); 
                final Label tip = tips.get(payment.getRemoteId()); 
                final long a = Formatter.parseAmount(amount.getText());
                final long g = Formatter.parseAmount(gratuity.getText());
                final long t = Formatter.parseAmount(tip.getText());
                // Auth-only payments are left out of the totals
                if(!(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
                    totalAmount += a;
                    totalGratuity += g;
                    totalTip += t;
                }
				modified = modified || a != payment.getSubTotal() || g != payment.getGratuity() || t != payment.getTip() || updated.contains(payment.getRemoteId());
            }
        }
		// Tips are left out of the due amount. Example: balance due 3000, paid 7000, amounts 9000
		// and gratuities 500 give 500 due.
		final long due = FormManager.getCheckedOutOrder().getBalanceDue() + FormManager.getCheckedOutOrder().getPaid() - totalAmount - totalGratuity;
		// The balance flag is true whenever the order's balance due is non-zero.
		update(totalAmount, totalGratuity, totalTip, due, modified, FormManager.getCheckedOutOrder().getBalanceDue() != 0, FormManager.getCheckedOutOrder().isAllowClose());
    }
}
