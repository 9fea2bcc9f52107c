/*
 * Inherits all recipe group handling from NonCompableRecipeGroups and adds nothing.
 */
package com.selnoto.rule;

public class NonDiscountableRecipeGroups extends NonCompableRecipeGroups {
}
