package com.codename1.ui.validation;

/**
 * A constraint which allows you to negate another
 * constraint.
 */
public class NotConstraint implements Constraint {
    /**
     * Passing no constraints leaves this array empty, and then isValid returns true for every
     * value.
     */
    private final Constraint[] constraints;
    private String failMessage = null;
    
    /**
     * Creates a constraint to return 
     * true when all the given constraints are false
     * @param c constraints to make sure are invalid
     */
    public NotConstraint(Constraint... c) {
        this.constraints = c;
    }
    
    /**
     * Instantiates a Not constraint with the given fail 
     * message and list of constraints
     * @param failMessage The fail message to show if 
     * <strong>any</strong> of the constraints are valid 
     * @param c constraints to make sure are invalid
     */
    public NotConstraint(String failMessage, Constraint... c){
        this.failMessage = failMessage;
        this.constraints = c;
    }
    
    /**
     * Tests the given value against all the constraints
     * @param value Value to check
     * @return <strong>true</strong> if all constraints return false otherwise 
     * <strong>false</strong>
     */    
    @Override
    public boolean isValid(Object value) {
        // The first constraint that accepts the value makes the result false. For example, with
        // (a, b), if a.isValid(v) is true then b is never checked.
        for(Constraint c : constraints){
            if(c.isValid(value)){
                return false;
            }
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getDefaultFailMessage() {
        // The one-argument constructor leaves failMessage null, so it always gets this generic
        // text.
        if(failMessage == null){
            return "Input value is invalid";
        }
        return failMessage;
    }

    
}
