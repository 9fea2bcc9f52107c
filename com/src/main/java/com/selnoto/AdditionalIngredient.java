/*
 * Item subtype with no members of its own, adding only a distinct type.
 */
package com.selnoto;

public class AdditionalIngredient extends Item {

}
