/*
 * Touchscreen preparation group built with an id, with its name as its text form.
 */
package com.selnoto.touchscreen;

public class PreparationGroup extends com.selnoto.PreparationGroup {

       
        protected PreparationGroup(long id) {
            this.id = id;
        }

        public String toString() {
            return name;
        }
    }
