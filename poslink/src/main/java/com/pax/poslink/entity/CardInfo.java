package com.pax.poslink.entity;

/**
 * Card details a reply sends in its ExtData; filled through ExtDataName fields.
 */
public class CardInfo {
}
