/*
 * Keeps a list of payments and guards them against deletion. When a payment is added, this manager
 * registers as a delete-veto listener on both the payment's serializer and its order's serializer.
 * Deleting a listed payment, or an order that any listed payment belongs to, then throws a
 * DeleteVetoException with a localized message. addPayment and removePayment keep list membership
 * and listener registration in step, and isUpdated is true whenever any payment is held.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public abstract class PaymentManager extends com.selnoto.util.TaskManager implements DeleteVetoListener {
    protected Vector payments = new Vector();

    public boolean isUpdated() {
        return payments.size() > 0;
    }

    public Enumeration getPayments() {
        return payments.elements();
    }

    protected void removePayment(long paymentId) {
        // The loop walks a copy because removePayment(Payment) shrinks the live Vector. Every
        // payment with that id is removed, not just the first.
        Enumeration p = new Vector(payments).elements();
        while (p.hasMoreElements()) {
            Payment current = (Payment) p.nextElement();
            if (current.getId() == paymentId) {
                removePayment(current);
            }
        }
    }

    protected void removePayment(Payment payment) {
        payments.remove(payment);
        // These two calls undo the two registrations made in addPayment; skipping them would leave
        // this manager vetoing deletes for payments it no longer holds.
        payment.getSerializer().removeDeleteVetoListener(this);
        payment.getOrder().getSerializer().removeDeleteVetoListener(this);
    }

    public void addPayment(Payment payment) {
        // The duplicate check stops the same payment from being listed, and its listeners
        // registered, twice.
        if (!payments.contains(payment)) {
            payments.addElement(payment);
            payment.getSerializer().addDeleteVetoListener(this);
            payment.getOrder().getSerializer().addDeleteVetoListener(this);
        }
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if (obj instanceof Payment) {
            if (payments.contains(obj)) {
                String[] parms = {((Payment) obj).getName()};
                throw new DeleteVetoException((Payment) obj, ResourceBundle.getInstance().getString("PAYMENTMANAGER_PAYMENT_X_IS_PART_OF_PAYMENTMANAGER", parms));
            }
        } else if (obj instanceof CustomerOrder) {
            // Orders are matched by identity (==) against each held payment's order, so an equal
            // but distinct order object is not vetoed.
            boolean found = false;
            Iterator iter = payments.iterator();
            while (iter.hasNext()) {
                Payment payment = (Payment) iter.next();
                if (payment.getOrder() == obj) {
                    found = true;
                    break;
                }
            }
            if (found) {
                String[] parms = {((CustomerOrder) obj).getName()};
                throw new DeleteVetoException((CustomerOrder) obj, ResourceBundle.getInstance().getString("PAYMENTMANAGER_CUSTOMER_ORDER_X_IS_PART_OF_PAYMENTMANAGER", parms));
            }
        }
    }

}
