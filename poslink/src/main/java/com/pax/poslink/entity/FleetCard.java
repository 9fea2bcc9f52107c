/*
 * Twelve fleet prompt values, each a String starting as "" and each annotated with the ExtData key
 * it is written or read under. Adding a prompt means adding a field with its own key.
 * PaymentRequest and ReportResponse each embed one.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Fleet card prompts, sent and received as ExtData items under the keys below.
 */
public class FleetCard {
    @ExtDataName("ODOMETER")
    public String Odometer = "";
    @ExtDataName("VEHICLENO")
    public String VehicleNumber = "";
    /**
     * JOBNO and JOBID are separate keys, so JobNumber and JobId never overwrite each other.
     */
    @ExtDataName("JOBNO")
    public String JobNumber = "";
    @ExtDataName("DRIVERID")
    public String DriverId = "";
    @ExtDataName("EMPLOYEENO")
    public String EmployeeNumber = "";
    @ExtDataName("LICENSENO")
    public String LicenseNumber = "";
    @ExtDataName("JOBID")
    public String JobId = "";
    @ExtDataName("DEPARTMENTNO")
    public String DepartmentNumber = "";
    @ExtDataName("CUSTOMERDATA")
    public String CustomerData = "";
    @ExtDataName("USERID")
    public String UserId = "";
    @ExtDataName("VEHICLEID")
    public String VehicleId = "";
    @ExtDataName("FLEETPROMPTCODE")
    public String FleetPromptCode = "";
}
