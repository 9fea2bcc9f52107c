/*
 * Adds nothing to Customer, so it reads and writes the same keys, and the factory is asked for
 * Employee.class wherever employee data is expected.
 */
package com.selnoto.touchscreen.wineemotion;

public class Employee extends Customer {
}
