/*
 * Holds the optional money fields of a request and writes them as an Amount XML element. Each
 * non-null Long becomes a child holding Formatter.formatAmount(value, false). Fields left null are
 * left out of the element.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.xml.Element;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

public class Amount {
    /**
     * Fields are boxed so that null (not set, omitted) differs from zero. Zero is still written
     * out.
     */
    private Long purchase;
    private Long tax;
    private Long cashBack;
    private Long gratuity;
    private String gratuitySuggestions;
    
    /**
     * Children always appear in the order Purchase, Tax, CashBack, Gratuity. If every field is
     * null, the result is an empty Amount element.
     */
    public Element writeElement() {
        Element e = new Element("Amount");
        if (purchase != null) {
            XmlUtils.addChildElement(e, "Purchase", Formatter.formatAmount(purchase, false));
        }       
        if (tax != null) {
            XmlUtils.addChildElement(e, "Tax", Formatter.formatAmount(tax, false));
        }       
        if (cashBack != null) {
            XmlUtils.addChildElement(e, "CashBack", Formatter.formatAmount(cashBack, false));
        }
        // A fixed gratuity takes precedence. Suggestions are written only when gratuity is null.
        // For example, gratuity null with suggestions set yields a Gratuity child holding the
        // literal SuggestivePrompt, followed by a GratuitySuggestions child holding the
        // suggestions string unchanged.
        if (gratuity != null) {
            XmlUtils.addChildElement(e, "Gratuity", Formatter.formatAmount(gratuity, false));
        } else if (gratuitySuggestions != null) {
            XmlUtils.addChildElement(e, "Gratuity", "SuggestivePrompt");
            XmlUtils.addChildElement(e, "GratuitySuggestions", getGratuitySuggestions());
        }
        return e;
    }    

    
    /**
     * @return the purchase
     */
    public Long getPurchase() {
        return purchase;
    }

    /**
     * @param purchase the purchase to set
     */
    public void setPurchase(Long purchase) {
        this.purchase = purchase;
    }

    /**
     * @return the tax
     */
    public Long getTax() {
        return tax;
    }

    /**
     * @param tax the tax to set
     */
    public void setTax(Long tax) {
        this.tax = tax;
    }

    /**
     * @return the cashBack
     */
    public Long getCashBack() {
        return cashBack;
    }

    /**
     * @param cashBack the cashBack to set
     */
    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    /**
     * @return the gratuity
     */
    public Long getGratuity() {
        return gratuity;
    }

    /**
     * @param gratuity the gratuity to set
     */
    public void setGratuity(Long gratuity) {
        this.gratuity = gratuity;
    }

    /**
     * @return the gratuitySuggestions
     */
    public String getGratuitySuggestions() {
        return gratuitySuggestions;
    }

    /**
     * @param gratuitySuggestions the gratuitySuggestions to set
     */
    public void setGratuitySuggestions(String gratuitySuggestions) {
        this.gratuitySuggestions = gratuitySuggestions;
    }
    
}
