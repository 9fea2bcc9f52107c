/*
 * Pairs a Rule with the parent and selection handed to Info, and shows itself by the rule's name.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.rule.Rule;

public class RuleInfo extends Info {
    private Rule rule = null;
    
    public RuleInfo(Serializable parent, Selection selection, Rule rule) {
        super(parent, selection);        
        this.rule = rule;
    }

    public Rule getRule() {
        return rule;
    }
    public String toString() {
        return rule.getName();
    }
}
