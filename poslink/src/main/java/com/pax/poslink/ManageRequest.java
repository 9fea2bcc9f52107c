/*
 * Carries the parameters of one terminal management command as public mutable fields that the
 * caller fills in before sending. ParseTransType turns a command name into the number stored in
 * TransType, using POSLinkCommon.MANAGE_TRANS_TYPE_NAMES, and POSLinkCommon.transTypeTable then
 * maps that number to a command code. pack hands back this same object, so whatever the fields
 * hold at that moment is what the packer reads. The nested holder classes group the wallet, Smart
 * Tap and MAC settings, and each one is created with every string at "" and every list empty.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.util.ArrayList;
import java.util.List;

/**
 * A management command for the terminal (A00-A88): TransType selects the command (see
 * ParseTransType), the fields it uses are packed by ManageRequestPacker. TransType, EDCType and
 * Trans (a payment transaction type, for the PIN and card entry commands) start at -1, every
 * String field at "".
 */
public class ManageRequest extends BaseRequest<ManageRequest> {
    /**
     * Holds a 1-based management command number, normally the result of ParseTransType. The
     * default -1 matches no row of POSLinkCommon.transTypeTable, so
     * POSLinkCommon.isUpdateResourceCmd returns false for it.
     */
    public int TransType = -1;
    public int EDCType = -1;
    /**
     * Kept as an int like TransType. It stays at -1 until the caller assigns a payment transaction
     * type number.
     */
    public int Trans = -1;
    public String AcceptedCardType = "";
    public String AccountNumber = "";
    public String Amount = "";
    public String AmountLine = "";
    public String AuthorizationCode = "";
    public String AutoUploadIntervalTime = "";
    public String BarcodeData = "";
    public String BarcodeType = "";
    public String BlockNo = "";
    public String BlockValue = "";
    public String Button1 = "";
    public String Button2 = "";
    public String Button3 = "";
    public String Button4 = "";
    public String ButtonColor1 = "";
    public String ButtonColor2 = "";
    public String ButtonColor3 = "";
    public String ButtonKey1 = "";
    public String ButtonKey2 = "";
    public String ButtonKey3 = "";
    public String ButtonType = "";
    public String CVVPrompt = "";
    public String CameraScanReader = "";
    public String CashBackAmt = "";
    public String CeilingAmountPerCardType = "";
    public String CheckBuffer = "";
    public String CheckMode = "";
    public String ContactEMVEntryFlag = "";
    public String ContactlessEntryFlag = "";
    public String ContinuousScreen = "";
    public String CurrencyCode = "";
    public String CurrencyExponent = "";
    public String DefaultValue = "";
    public String DeleteSAFConfirmation = "";
    public String DestinationKeyIndex = "";
    public String DestinationKeyType = "";
    public String DestinationKeyValue = "";
    public String DisplayMessage = "";
    public String DisplayMessage2 = "";
    public String DurationInDays = "";
    public String ECRRefNum = "";
    public String EMVData = "";
    public String EmvKernelConfigurationSelection = "";
    public String EnableHardKey = "";
    public String EncryptionBitmap = "";
    public String EncryptionFlag = "";
    public String EncryptionKeySlot = "";
    public String EncryptionType = "";
    public String EndDateTime = "";
    public String ExpiryDatePrompt = "";
    public String ExtData = "";
    public String FallbackInsertEntryFlag = "";
    public String FallbackSwipeEntryFlag = "";
    public String FallbackToManualEntryFlag = "";
    public String FileName = "";
    public String FilePath = "";
    public String FileType = "";
    public String FrontCameraFlag = "";
    public String HALOPerCardType = "";
    public String HRefNum = "";
    public String HardKeyList = "";
    public String IconType = "";
    public String ImageDescription = "";
    public String ImageName = "";
    public String ImagePath = "";
    public String InputData = "";
    public String InputText = "";
    public String InputTextTitle = "";
    public String InputType = "";
    public String IssuerAuthenticationData = "";
    public String IssuerScript1 = "";
    public String IssuerScript2 = "";
    public String ItemData = "";
    public String ItemIndex = "";
    public String KSNFlag = "";
    public String KeySlot = "";
    public String KeyType = "";
    public String Label1 = "";
    public String Label1Property = "";
    public String Label2 = "";
    public String Label2Property = "";
    public String Label3 = "";
    public String Label3Property = "";
    public String Label4 = "";
    public String Label4Property = "";
    public String LastReceipt = "";
    public String LineItemAction = "";
    public String M1Command = "";
    public String MACKeySlot = "";
    public String MACKeyType = "";
    public String MACWorkMode = "";
    public String MAXAccountLength = "";
    public String MAXLength = "";
    public String MINAccountLength = "";
    public String MINLength = "";
    public String MagneticSwipeEntryFlag = "";
    public String ManualEntryFlag = "";
    public String MaxNumber = "";
    public String MerchantCategoryCode = "";
    public String MerchantDecision = "";
    public String Message1 = "";
    public String Message2 = "";
    public String NullPin = "";
    public String NullPinFlag = "";
    public String OnlineAuthorizationResult = "";
    public String PINBypass = "";
    public String PaddingChar = "";
    public String Password = "";
    public String PasswordType = "";
    public String PinAlgorithm = "";
    public String PinMaxLength = "";
    public String PinMinLength = "";
    public String PinpadType = "";
    public String PrintCopy = "";
    public String PrintData = "";
    public String RearCameraFlag = "";
    public String ReceiptPrint = "";
    public String RefNum = "";
    public String ResponseCode = "";
    public String SAFMode = "";
    public String SAFUploadMode = "";
    public String ScannerEntryFlag = "";
    public String SigSavePath = "";
    public String SignatureBox = "";
    public String SourceKeyIndex = "";
    public String SourceKeyType = "";
    public String StartDateTime = "";
    public String SurchargeAmt = "";
    public String TLVType = "";
    public String TagList = "";
    public String TargetDevice = "";
    public String TaxAmt = "";
    public String TaxLine = "";
    public String Text = "";
    public String ThankYouMessage1 = "";
    public String ThankYouMessage2 = "";
    public String ThankYouTimeOut = "";
    public String ThankYouTitle = "";
    public String TimeOut = "";
    public String TipAmt = "";
    public String Title = "";
    public String Token = "";
    public String TokenCommand = "";
    public String TokenSN = "";
    public String TopDown = "";
    public String TotalCeilingAmount = "";
    public String TotalLine = "";
    public String TrackDataSentinel = "";
    public String TransactionCVMLimit = "";
    public String TransactionDate = "";
    public String TransactionSequenceNumber = "";
    public String TransactionTime = "";
    public String UpdateBlockNo = "";
    public String Upload = "";
    public String VASMode = "";
    public String VASProgram = "";
    public String VarName = "";
    public String VarName1 = "";
    public String VarName2 = "";
    public String VarName3 = "";
    public String VarName4 = "";
    public String VarValue = "";
    public String VarValue1 = "";
    public String VarValue2 = "";
    public String VarValue3 = "";
    public String VarValue4 = "";
    public String ZipCodePrompt = "";
    /**
     * Created empty rather than null, so callers can add items straight away. The holder objects
     * below are also never null unless a caller replaces them with null.
     */
    public List<String> CustomData = new ArrayList<>();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public ApplePayVAS ApplePayVASData = new ApplePayVAS();
    public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
    public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
    public CustomMACInformation CustomMACInformation = new CustomMACInformation();

    /**
     * Returns the 1-based position of the trimmed name in POSLinkCommon.MANAGE_TRANS_TYPE_NAMES,
     * or -1 if none matches. Matching is exact and case-sensitive, and a null argument throws.
     */
    public int ParseTransType(String transType) {
        // Only surrounding whitespace is removed and case is kept, so "getvar" matches nothing and
        // the method returns -1.
        String name = transType.trim();
        for (int i = 0; i < POSLinkCommon.MANAGE_TRANS_TYPE_NAMES.length; i++) {
            // Table entries are trimmed as well, and compareTo returning 0 means the two strings
            // are equal. For example, " GETVAR " trims to "GETVAR", which sits at index 1, so 2 is
            // returned, and transTypeTable maps 2 to "A02".
            if (name.compareTo(POSLinkCommon.MANAGE_TRANS_TYPE_NAMES[i].trim()) == 0) {
                // The +1 makes the result 1-based to match transTypeTable. UPLOADFILE at index 42
                // gives 43, which maps to A18 just like UPDATERESOURCE's 9, so isUpdateResourceCmd
                // is true for both numbers.
                return i + 1;
            }
        }
        // This is the same value as the TransType default. Storing the result for an unknown name
        // therefore leaves the request looking as if no command was set.
        return -1;
    }

    /**
     * Returns itself unchanged, so the public fields are the request as sent.
     */
    @Override
    protected ManageRequest pack() {
        // Because the same instance is returned, any field changed after pack is called is also
        // visible through the returned object.
        return this;
    }

    /**
     * Groups the three Apple Pay VAS settings. An instance always exists in ApplePayVASData, so
     * "no settings" shows up only as all three strings being "".
     */
    public static class ApplePayVAS {
        public String MerchantID = "";
        public String UrlMode = "";
        public String Url = "";
    }

    /**
     * Holds the Smart Tap settings as plain strings, each starting at "". The class has no lists,
     * unlike the push service holder below.
     */
    public static class GoogleSmartTap {
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public String StoreLocalID = "";
        public String TerminalID = "";
        public String MerchantName = "";
        public String MerchantCategory = "";
        public String ServiceType = "";
        public String Security = "";
        public String EndTap = "";
        public String OseToPpse = "";
    }

    /**
     * Shares Security, GoogleSmartTapCap, CollectID and EndTap with GoogleSmartTap but is a
     * separate object, so values set on one do not appear on the other. It also carries three
     * lists for usage, update and new-service entries.
     */
    public static class GoogleSmartTapPushService {
        public String Security = "";
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public String EndTap = "";
        /**
         * Each of these lists starts empty and keeps entries in the order the caller adds them.
         * Any number of entries, including none, can be held.
         */
        public List<ServiceUsage> ServiceUsages = new ArrayList<>();
        public List<ServiceUpdate> ServiceUpdates = new ArrayList<>();
        public List<NewService> NewServices = new ArrayList<>();

        /**
         * One usage entry: an ID, a state, a title and a description, each "" until set.
         */
        public static class ServiceUsage {
            public String UsageID = "";
            public String State = "";
            public String Title = "";
            public String Describe = "";
        }

        /**
         * One update entry: an ID, an operation and a payload, each "" until set.
         */
        public static class ServiceUpdate {
            public String UpdateID = "";
            public String UpdateOperation = "";
            public String UpdatePayload = "";
        }

        /**
         * One new-service entry: a type, a title and a URI, each "" until set.
         */
        public static class NewService {
            public String Type = "";
            public String Title = "";
            public String Uri = "";
        }
    }

    /**
     * Groups MAC settings separately from the top-level MACKeyType, MACWorkMode and MACKeySlot
     * fields. Nothing in this class copies values between the two sets, so a caller must fill
     * whichever set is used.
     */
    public static class CustomMACInformation {
        public String KeyType = "";
        public String WorkMode = "";
        public String KeySlot = "";
        public String Data = "";
    }
}
