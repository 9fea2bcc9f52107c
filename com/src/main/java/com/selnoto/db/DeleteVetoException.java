/*
 * Checked exception that carries the object that refused a delete, plus a message; getVetoer
 * returns that object.
 */
package com.selnoto.db;

public class DeleteVetoException extends Exception {
    /**
     * Stays null when the constructor is given a null vetoer.
     */
    protected Serializable vetoer = null;
        
    public DeleteVetoException(Serializable vetoer, String msg) {
        super(msg);
        this.vetoer = vetoer;
    }    

    public Serializable getVetoer() {
        return vetoer;
    }
    
    
    
}
