/*
 * A payment request kept as public fields. Callers set TenderType and TransType, usually through
 * the two Parse methods, fill the amount and reference strings, and fill the nested groups. pack
 * hands this same object on, so nothing is copied or checked here. The groups come in two kinds.
 * In HostGateWay, TransactionBehavior and Original, the ExtDataName annotations name the key each
 * field is read under by reflection. HostCredentialInformation, CommercialCard, LodgingInfo and
 * AutoRentalInfo carry no keys, and the last three hold lists. Every group and list is created
 * with the request, so none starts null.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment transaction: TenderType picks the message (T00 credit ... T14), TransType the
 * transaction within it (see ParseTenderType and ParseTransType); PaymentPacker builds the frame
 * from the fields. TenderType and TransType start at -1, every String field at "".
 * <p>
 * The groups HostGateWay, TransactionBehavior and Original hold, besides their plain fields,
 * ExtDataName fields that are sent as KEY=value items of the additional information field; a
 * value set there wins over the same key in ExtData.
 */
public class PaymentRequest extends BaseRequest<PaymentRequest> {
    /**
     * -1 is also what ParseTenderType and ParseTransType return for an unknown name, so an unset
     * type and a failed parse look the same.
     */
    public int TenderType = -1;
    public int TransType = -1;

    /**
     * Amounts are plain text; this class neither validates nor formats them, so the packer sees
     * exactly the string a caller assigns.
     */
    public String Amount = "";
    public String TipAmt = "";
    public String CashBackAmt = "";
    public String SurchargeAmt = "";
    public String TaxAmt = "";
    public String FuelAmt = "";
    public String ServiceFee = "";
    public String ClerkID = "";
    public String Zip = "";
    public String Street = "";
    public String Street2 = "";
    public String PONum = "";
    public String OrigRefNum = "";
    public String InvNum = "";
    public String ECRRefNum = "";
    public String ECRTransID = "";
    public String AuthCode = "";
    public String OrigECRRefNum = "";
    public String OrigTraceNum = "";
    public String GiftCardType = "";
    public String GiftTenderType = "";
    public String CVVBypassReason = "";
    public String ContinuousScreen = "";
    /**
     * Held verbatim here, since pack returns the object unchanged; the class does not split or
     * check its items.
     */
    public String ExtData = "";

    /**
     * Built eagerly so callers can write, for example, request.Restaurant.TableNumber = "5"
     * without creating the group first; setting a group to null undoes that.
     */
    public Restaurant Restaurant = new Restaurant();
    public FleetCard FleetCard = new FleetCard();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public HostGateWay HostGateWay = new HostGateWay();
    public TransactionBehavior TransactionBehavior = new TransactionBehavior();
    public Original Original = new Original();
    public CommercialCard CommercialCard = new CommercialCard();
    public LodgingInfo LodgingInfo = new LodgingInfo();
    public AutoRentalInfo AutoRentalInfo = new AutoRentalInfo();
    public HostCredentialInformation HostCredentialInformation = new HostCredentialInformation();

    /**
     * Returns the 0-based index of the trimmed name in POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES
     * ("SALE", "RETURN", "VOID SALE" ...), or -1 if none matches.
     */
    public int ParseTransType(String transType) {
        // Delegates to the shared POSLinkCommon helper and passes the payment name table to it
        // explicitly.
        return POSLinkCommon.parsePaymentTransType(transType, POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES);
    }

    /**
     * Returns the 0-based index of the trimmed name in POSLinkCommon.TENDER_TYPE_NAMES ("CREDIT",
     * "DEBIT" ...), or -1 if none matches or the name is null.
     */
    public int ParseTenderType(String tenderType) {
        // Checked first because the trim below would throw a NullPointerException on null.
        if (tenderType == null) {
            return -1;
        }
        // Trimmed once up front. Table entries are trimmed at comparison time, so padding on
        // either side is ignored: " DEBIT " matches "DEBIT".
        String name = tenderType.trim();
        for (int i = 0; i < POSLinkCommon.TENDER_TYPE_NAMES.length; i++) {
            // compareTo equal to 0 means exact, case-sensitive equality, so "credit" gives -1. The
            // scan returns the first hit, so a name listed twice yields its lower index.
            if (name.compareTo(POSLinkCommon.TENDER_TYPE_NAMES[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns itself unchanged, so the public fields are the request as sent.
     */
    @Override
    protected PaymentRequest pack() {
        return this;
    }

    /**
     * Every field here has an ExtDataName key, so the whole group goes out as KEY=value items and
     * none of it as a positional field.
     */
    public static class HostGateWay {
        @ExtDataName("HREF")
        public String HRefNum = "";
        @ExtDataName("GATEWAYID")
        public String GatewayID = "";
        @ExtDataName("TOKENREQUEST")
        public String TokenRequest = "";
        @ExtDataName("TOKEN")
        public String Token = "";
        @ExtDataName("PASSTHRUDATA")
        public String PassThruData = "";
        @ExtDataName("RETURNREASON")
        public String ReturnReason = "";
        @ExtDataName("STATIONNO")
        public String StationNo = "";
        @ExtDataName("GLOBALUID")
        public String GlobalUID = "";
    }

    /**
     * All fields except ForceDuplicate carry a key; removing an annotation takes that field out of
     * the KEY=value items.
     */
    public static class TransactionBehavior {
        /**
         * "1" or "0"; sent in the account information field, not as an ExtData item.
         */
        public String ForceDuplicate = "";
        @ExtDataName("SIGN")
        public String SignatureCaptureFlag = "";
        @ExtDataName("TIPREQ")
        public String TipRequestFlag = "";
        @ExtDataName("SIGNUPLOAD")
        public String SignatureUploadFlag = "";
        @ExtDataName("REPORTSTATUS")
        public String StatusReportFlag = "";
        @ExtDataName("CARDTYPE")
        public String AcceptedCardType = "";
        @ExtDataName("ENTRYMODEBITMAP")
        public String EntryMode = "";
        @ExtDataName("RECEIPTPRINT")
        public String ReceiptPrintFlag = "";
        @ExtDataName("CPMODE")
        public String CardPresentMode = "";
        @ExtDataName("DEBITNETWORK")
        public String DebitNetwork = "";
        @ExtDataName("USERLANGUAGE")
        public String UserLanguage = "";
    }

    /**
     * The three unannotated fields take the trace route. The rest, each with an ORIG-prefixed key,
     * go as KEY=value items.
     */
    public static class Original {
        /**
         * These three are sent in the trace information field.
         */
        public String PaymentService2000 = "";
        public String AuthorizationResponse = "";
        public String OriginalTransactionIdentifier = "";
        @ExtDataName("ORIGTRANSDATE")
        public String TransDate = "";
        @ExtDataName("ORIGTRANSTIME")
        public String TransTime = "";
        @ExtDataName("ORIGPAN")
        public String Pan = "";
        @ExtDataName("ORIGEXPIRYDATE")
        public String ExpiryDate = "";
        @ExtDataName("ORIGSETTLEMENTDATE")
        public String SettlementDate = "";
        /**
         * A transaction type index as ParseTransType returns it; sent as its code.
         */
        @ExtDataName("ORIGTRANSTYPE")
        public String TransType = "";
        @ExtDataName("ORIGAMOUNT")
        public String Amount = "";
        @ExtDataName("ORIGBATCHNUM")
        public String BatchNumber = "";
        @ExtDataName("ORIGTRANSID")
        public String TransID = "";
    }

    /**
     * None of these fields has an ExtDataName key, so the reflective KEY=value step does not pick
     * them up.
     */
    public static class HostCredentialInformation {
        public String MID = "";
        public String ServiceUser = "";
        public String ServicePassword = "";
    }

    /**
     * Plain fields plus two lists, with no ExtDataName keys; the static helper turns a tax list
     * into one text value.
     */
    public static class CommercialCard {
        public String PONumber = "";
        public String CustomerCode = "";
        public String TaxExempt = "";
        public String TaxExemptID = "";
        public String MerchantTaxID = "";
        public String DestinationZipCode = "";
        public String ProductDescription = "";
        public String ShipFromZipCode = "";
        public String DestinationCountryCode = "";
        public String SummaryCommodityCode = "";
        public String DiscountAmount = "";
        public String FreightAmount = "";
        public String DutyAmount = "";
        public String OrderDate = "";
        public String ShippingCompany = "";
        public String ShippingTrackingNumber = "";
        public String AdditionalFees = "";
        /**
         * Both lists start empty rather than null. The helper below still accepts null and treats
         * it like an empty list.
         */
        public List<TaxDetail> TaxDetails = new ArrayList<>();
        public List<LineItemDetail> LineItemDetails = new ArrayList<>();

        /**
         * The tax details as "type,amount,rate" joined with '|'; "" for none.
         */
        public static String taxDetailsToString(List<TaxDetail> taxDetails) {
            StringBuilder sb = new StringBuilder();
            // A null list returns "" at once. An empty list also ends as "", because the loop
            // never runs and the builder stays empty.
            if (taxDetails == null) {
                return "";
            }
            for (int i = 0; i < taxDetails.size(); i++) {
                // The separator goes before every element but the first. Two details
                // {"VAT","1.00","5"} and {"CITY","0.50",null} give "VAT,1.00,5|CITY,0.50,".
                if (i > 0) {
                    sb.append("|");
                }
                sb.append(taxDetails.get(i).toFieldString());
            }
            return sb.toString();
        }

        public static class TaxDetail {
            public String TaxType = "";
            public String TaxAmount = "";
            public String TaxRate = "";

            /**
             * Null parts become "" so both commas always appear and positions stay fixed; a detail
             * with all three null renders as ",,".
             */
            public String toFieldString() {
                return nonNull(TaxType) + "," + nonNull(TaxAmount) + "," + nonNull(TaxRate);
            }

            private static String nonNull(String value) {
                return value == null ? "" : value;
            }
        }

        /**
         * Each line item has its own TaxDetails list, which taxDetailsToString can render the same
         * way as the card-level one.
         */
        public static class LineItemDetail {
            public String ItemSequenceNumber = "";
            public String ProductCode = "";
            public String ItemCommodityCode = "";
            public String ItemDescription = "";
            public String ItemQuantity = "";
            public String ItemMeasurementUnit = "";
            public String ItemUnitPrice = "";
            public String ItemDiscountAmount = "";
            public String ItemDiscountRate = "";
            public String LineItemTotal = "";
            /**
             * Starts empty, independent of the card-level TaxDetails list.
             */
            public List<TaxDetail> TaxDetails = new ArrayList<>();
        }
    }

    /**
     * Lodging folio data: scalar fields plus room-rate and item lists, none with ExtDataName keys.
     */
    public static class LodgingInfo {
        public String RoomNumber = "";
        public String FolioNumber = "";
        public String ChargeType = "";
        public String NoShowFlag = "";
        public String CheckInDate = "";
        public String CheckOutDate = "";
        public String SpecialProgramCode = "";
        public String DepartureAdjustedAmount = "";
        /**
         * Both lists start empty; a caller appends one RoomRates entry per rate period and one
         * LodgingItem per charge.
         */
        public List<RoomRates> RoomRates = new ArrayList<>();
        public List<LodgingItem> LodgingItems = new ArrayList<>();

        public static class RoomRates {
            public String StayDuration = "";
            public String RoomRateAmount = "";
            public String RoomRateTax = "";
        }

        public static class LodgingItem {
            public String ItemType = "";
            public String ItemAmount = "";
            public String ItemCode = "";
        }
    }

    /**
     * Car rental data: scalar fields plus a list of extra charges, none with ExtDataName keys.
     */
    public static class AutoRentalInfo {
        public String AgreementNumber = "";
        public String DailyRate = "";
        public String RentalDuration = "";
        public String InsuranceAmount = "";
        public String AllocatedMiles = "";
        public String MileRate = "";
        public String Name = "";
        public String DriverLicenseNumber = "";
        public String RentalProgramType = "";
        public String PickupLocationName = "";
        public String PickupCity = "";
        public String PickupState = "";
        public String PickupCountryCode = "";
        public String PickupDatetime = "";
        public String ReturnLocation = "";
        public String ReturnCity = "";
        public String ReturnState = "";
        public String ReturnCountryCode = "";
        public String ReturnDatetime = "";
        public String TotalMiles = "";
        public String CustomerTaxID = "";
        public String VehicleClassID = "";
        public String ExtraChargesAmount = "";
        /**
         * Starts empty; ExtraChargesAmount above is a separate field, and nothing here checks it
         * against the sum of these items.
         */
        public List<ExtraChargeItem> ExtraChargeItems = new ArrayList<>();

        public static class ExtraChargeItem {
            public String ItemType = "";
            public String ExtraChargeAmount = "";
        }
    }
}
