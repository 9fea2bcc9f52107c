package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.ExtDataEntry;
import com.pax.poslink.internal.ExtDataUtil;
import com.pax.poslink.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.util.PoslinkGson;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is to pack manage requests.
 */

final class ManageRequestPacker {
    private static int chunkSize = 3000;
    private static String protocolVersion = "015";

    //--------------------------------------------------------------
    // packManage
    //--------------------------------------------------------------
    public static int packManage(ManageRequest request, ArrayList<String> sPacketData) {
        ArrayList<String> sMsgData = new ArrayList<>();


        int iRet = buildFrames(sMsgData, request);
        if (iRet < 0) {
            return iRet;
        }
        String sTransType = lookupTransTypeCode(request.TransType);
        if ("A18".equals(sTransType)) {
            sPacketData.addAll(sMsgData);
        } else {
            for (int i = 0; i < sMsgData.size(); i++) {
                String sPacket = sMsgData.get(i);
                sPacket += "\u0003";

                char lrc = POSLinkCommon.lrc(sPacket);
                sPacket = "\u0002" + sPacket + lrc;

                sPacketData.add(sPacket);
            }
        }


        return 0;
    }


    private static int buildFrames(ArrayList<String> sPacketData,
                               ManageRequest request) {
        ArrayList<String> sMsgData = new ArrayList<>();


        if ((PosLink.getCurrentCom().compareTo("HTTP")) == 0) {
            chunkSize = 1000;
        } else if ((PosLink.getCurrentCom().compareTo("BLUETOOTH")) == 0 || (PosLink.getCurrentCom().compareTo("SSL")) == 0) {
            chunkSize = 3000;
        } else if ((PosLink.getCurrentCom().compareTo("HTTPS")) == 0) {
            chunkSize = 2000;
        } else if ((PosLink.getCurrentCom().compareTo("TCP")) == 0) {
            chunkSize = 3000;
        } else {
            chunkSize = 3000;
        }
        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        String sTransType = lookupTransTypeCode(request.TransType);
        if (sTransType.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        String sData = sTransType;
        sData += "\u001c";
        sData += "1.61";
        ArrayList<String> sTempList = buildFileMessagesWithChunk(sTransType, request);
        if (sTempList == null) {
            LogStaticWrapper.getLog().e("path error");
            return -995;
        } else if (sTempList.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }
        for (int i = 0; i < sTempList.size(); i++) {
            if (!("A18".equals(sTransType))) {
                sMsgData.add(sData + sTempList.get(i));
            } else {
                sMsgData.add(sTempList.get(i));
            }
        }


        sPacketData.addAll(sMsgData);


        return 0;
    }

    public static int packFileUploadManage(ManageRequest request, List<String> sPacketData, ExtDataEntry extData) {
        ArrayList<String> sMsgData = new ArrayList<>();


        int iRet = collectFileChunks(sMsgData, request, extData);
        if (iRet < 0) {
            return iRet;
        }

        sPacketData.addAll(sMsgData);


        return 0;
    }


    private static int collectFileChunks(ArrayList<String> sPacketData,
                               ManageRequest request, ExtDataEntry extData) {

        String publicKey = extData.key;
        int targetLength = StringUtils.getLength(publicKey) / 4 * 3;


        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        String sTransType = lookupTransTypeCode(request.TransType);
        if (sTransType.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }

        chunkSize = targetLength;

        if ("A18".equals(sTransType)) {
            ArrayList<String> sTempList = buildFileMessages(sTransType, request);
            if (sTempList == null) {
                LogStaticWrapper.getLog().e("path error");
                return -995;
            } else if (sTempList.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }
            for (int i = 0; i < sTempList.size(); i++) {
                sPacketData.add(sTempList.get(i));
            }
        } else {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }
        return 0;
    }

    public static String readEncodedChunk(InputStream input, int chunkSize) throws IOException {
        byte[] buff = new byte[chunkSize];
        Arrays.fill(buff, 0, buff.length, (byte) 0);
        int blockLen = input.read(buff, 0, chunkSize);
        return BASE64Encoder.encode(buff, 0, blockLen);
    }

    public static String buildUploadJson(String packageType, String offset, String flag, String data, String targetDevice) {
        try {
            Gson gson = PoslinkGson.getGson();
            UpdateResourceJsonEntity updateResource = new UpdateResourceJsonEntity();
            updateResource.setVersion("1.61");
            UpdateResourceJsonEntity.Request ur = new UpdateResourceJsonEntity.Request();
            ur.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties properties = new UpdateResourceJsonEntity.Properties();
            properties.setData(data);
            properties.setOffset(offset);
            properties.setFlag(flag);
            properties.setPackageType(packageType);
            properties.setTargetDevice(StringUtils.isNullOrEmpty(targetDevice) ? "0" : targetDevice);
            ur.setProperties(properties);
            ArrayList<UpdateResourceJsonEntity.Request> list = new ArrayList<UpdateResourceJsonEntity.Request>();
            list.add(ur);
            updateResource.setRequest(list);
            return gson.toJson(updateResource);
        } catch (Exception ex) {
            Log.exceptionLog(ex);
        }
        return "";
    }

    public static String buildPjMessage(String data, int index, String flag, boolean crcFlag) {
        StringBuilder request = new StringBuilder();
        StringBuilder requestNoCRC = new StringBuilder();
        requestNoCRC.append("PJ");
        requestNoCRC.append(protocolVersion);
        DecimalFormat df = new DecimalFormat("000000");
        requestNoCRC.append(df.format(data.length()));
        DecimalFormat df2 = new DecimalFormat("000");
        requestNoCRC.append(df2.format(index % 1000));
        requestNoCRC.append(flag);
        requestNoCRC.append(data);

        if (crcFlag) {
            char lrc = POSLinkCommon.lrc(requestNoCRC.toString());
            request.append("\u0002");
            request.append(requestNoCRC);
            request.append(lrc);
        } else {
            request.append(requestNoCRC);
        }
        return request.toString();
    }


    private static String lookupTransTypeCode(int transType) {
        String transTypeCode = "";
        for (int i = 0; i < POSLinkCommon.transTypeTable.length; i++) {
            if (Integer.toString(transType).compareTo(POSLinkCommon.transTypeTable[i][0]) == 0) {
                transTypeCode = POSLinkCommon.transTypeTable[i][1];
                break;
            }
        }
        return transTypeCode;
    }

    private static String buildTransFields(String sTransType, ManageRequest request) {
        String sData = "";
        if ("A00".equals(sTransType)) {
            // TransType

        } else if ("A02".equals(sTransType)) {
            //SECTION
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //VarName
            sData += "\u001c";
            sData += request.VarName;
            //VarName1
            sData += "\u001c";
            sData += request.VarName1;
            //VarName2
            sData += "\u001c";
            sData += request.VarName2;
            //VarName3
            sData += "\u001c";
            sData += request.VarName3;
            //VarName4
            sData += "\u001c";
            sData += request.VarName4;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A04".equals(sTransType)) {
            //SECTION
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //VarName
            sData += "\u001c";
            sData += request.VarName;
            //VarValue
            sData += "\u001c";
            sData += replaceUnitSeparator(request.VarValue);
            //VarName1
            sData += "\u001c";
            sData += request.VarName1;
            //VarValue1
            sData += "\u001c";
            sData += replaceUnitSeparator(request.VarValue1);
            //VarName2
            sData += "\u001c";
            sData += request.VarName2;
            //VarValue2
            sData += "\u001c";
            sData += replaceUnitSeparator(request.VarValue2);
            //VarName3
            sData += "\u001c";
            sData += request.VarName3;
            //VarValue3
            sData += "\u001c";
            sData += replaceUnitSeparator(request.VarValue3);
            //VarName4
            sData += "\u001c";
            sData += request.VarName4;
            //VarValue4
            sData += "\u001c";
            sData += replaceUnitSeparator(request.VarValue4);
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A06".equals(sTransType)) {
            sData += "\u001c";
            //Title
            sData += request.Title;
            //Button1
            sData += "\u001c";
            sData += request.Button1;
            //Button2
            sData += "\u001c";
            sData += request.Button2;
            //Button3
            sData += "\u001c";
            sData += request.Button3;
            //Button4
            sData += "\u001c";
            sData += request.Button4;
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A08".equals(sTransType)) {
            //ChittyBalance1
            sData += "\u001c";
            sData += "0";
            sData += "\u001c";
            sData += "90000";
        } else if ("A10".equals(sTransType)) {
            sData += "\u001c";
            //DisplayMessage
            sData += request.DisplayMessage;
            //Title
            sData += "\u001c";
            sData += request.Title;
            //DisplayMessage2
            sData += "\u001c";
            sData += request.DisplayMessage2;
            //TopDown
            sData += "\u001c";
            sData += request.TopDown;
            //TaxLine
            sData += "\u001c";
            sData += request.TaxLine;
            //TotalLine
            sData += "\u001c";
            sData += request.TotalLine;
            //ImageName
            sData += "\u001c";
            sData += request.ImageName;
            //ImageDescription
            sData += "\u001c";
            sData += request.ImageDescription;
            //LineItemAction
            sData += "\u001c";
            sData += request.LineItemAction;
            //ItemIndex
            sData += "\u001c";
            sData += request.ItemIndex;
        } else if ("A12".equals(sTransType) || "A16".equals(sTransType)) {

        } else if ("A18".equals(sTransType)) {
            //FileType
            sData += "\u001c";
            String filePath = StringUtils.isNullOrEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;
            sData += filePath;
            //TargetDevice
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.TargetDevice) ? "0" : request.TargetDevice;
        } else if ("A20".equals(sTransType)) {
            //TerminalMode
            sData += "\u001c";
            sData += request.Upload;
            //IndicatorCode
            sData += "\u001c";
            sData += request.HRefNum;
            //IndicatorType
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A22".equals(sTransType)) {
            //ImageName
            sData += "\u001c";
            sData += request.ImageName;
        } else if ("A24".equals(sTransType)) {
            //ThankYouTitle
            sData += "\u001c";
            sData += request.ThankYouTitle;
            //ThankYouMessage1
            sData += "\u001c";
            sData += request.ThankYouMessage1;
            //ThankYouMessage2
            sData += "\u001c";
            sData += request.ThankYouMessage2;
            //ThankYouTimeOut
            sData += "\u001c";
            sData += request.ThankYouTimeOut;
            //PinpadType
            sData += "\u001c";
            sData += request.PinpadType;
            //IconType
            sData += "\u001c";
            sData += request.IconType;
        } else if ("A26".equals(sTransType)) {

        } else if ("A28".equals(sTransType)) {
            //AccountNo
            sData += "\u001c";
            sData += request.AccountNumber;
            //EncryptionFlag
            sData += "\u001c";
            String encryptionType = request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            sData += encryptionType;
            // KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;
            //MINPINLength,
            sData += "\u001c";
            sData += request.PinMinLength;
            //MAXPINLength,
            sData += "\u001c";
            sData += request.PinMaxLength;
            //ISONULLPIN
            sData += "\u001c";
            String nullPinVar = request.NullPin.isEmpty() ? request.NullPinFlag : request.NullPin;
            sData += nullPinVar;
            //ISOPinFormat
            sData += "\u001c";
            sData += request.PinAlgorithm;
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //AccountType
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //TrnTypeDescription
            sData += "\u001c";

            sData += POSLinkCommon.getPayType(request.Trans);

            //Title
            sData += "\u001c";
            sData += request.Title;

            //PinpadType
            sData += "\u001c";
            sData += request.PinpadType;

            //KSNFlag
            sData += "\u001c";
            sData += request.KSNFlag;
        } else if ("A30".equals(sTransType)) {
            //MagneticSwipeEntryFlag
            sData += "\u001c";
            sData += request.MagneticSwipeEntryFlag;
            //ManualEntryFlag
            sData += "\u001c";
            sData += request.ManualEntryFlag;
            //ContactlessEntryFlag
            sData += "\u001c";
            sData += request.ContactlessEntryFlag;
            //ScannerEntryFlag
            sData += "\u001c";
            sData += request.ScannerEntryFlag;
            //ExpiryDatePrompt
            sData += "\u001c";
            sData += request.ExpiryDatePrompt;
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //EncryptionFlag
            sData += "\u001c";
            sData += request.EncryptionFlag;
            //KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;
            //MINAccountLength
            sData += "\u001c";
            sData += request.MINAccountLength;
            //MAXAccountLength
            sData += "\u001c";
            sData += request.MAXAccountLength;
            //AccountType
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //TrnTypeDescription
            sData += "\u001c";

            sData += POSLinkCommon.getPayType(request.Trans);


            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A32".equals(sTransType)) {

        } else if ("A36".equals(sTransType)) {
            //Title
            sData += "\u001c";

            sData += request.Title;

            //InputType
            sData += "\u001c";
            sData += request.InputType;

            //MINLength
            sData += "\u001c";
            sData += request.MINLength;

            //MAXLength
            sData += "\u001c";
            sData += request.MAXLength;

            //DefaultValue
            sData += "\u001c";
            sData += request.DefaultValue;

            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;

            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;


        } else if ("A38".equals(sTransType)) {
            //FileName
            sData += "\u001c";
            sData += request.FileName;
        } else if ("A40".equals(sTransType)) {
            //AmountList
            sData += "\u001c";
            String amountArr = buildAmountFields(request);
            sData += amountArr;

            // MerchantDecision
            sData += "\u001c";
            sData += request.MerchantDecision;
            // Encryption Flag
            sData += "\u001c";
            String encryptionType = request.EncryptionType.isEmpty() ? "1" : request.EncryptionType;
            sData += encryptionType;
            // KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;
            // MINPINLength
            sData += "\u001c";
            sData += request.PinMinLength;
            // MAXPINLength
            sData += "\u001c";
            sData += request.PinMaxLength;
            // PINBypass
            sData += "\u001c";
            String nullPinVar = request.PINBypass.isEmpty() ? request.NullPinFlag : request.PINBypass;
            sData += nullPinVar;
            // ISOPinFormat
            sData += "\u001c";
            sData += request.PinAlgorithm;
            // EmvKernelConfigurationList
            sData += "\u001c";
            sData += buildEmvKernelFields(request);
            // TagList
            sData += "\u001c";
            sData += request.TagList;
            // TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            // ExtData
            sData += "\u001c";
            sData += buildExtData(request);
            // ContinuousReturn
            sData += "\u001c";
            sData += request.ContinuousScreen;

            // PinpadType
            sData += "\u001c";
            sData += request.PinpadType;

            // KSNFlag
            sData += "\u001c";
            sData += request.KSNFlag;

        } else if ("A42".equals(sTransType)) {
            //OnlineAuthResult
            sData += "\u001c";
            sData += request.OnlineAuthorizationResult;
            //ResponseCode
            sData += "\u001c";
            sData += request.ResponseCode;
            //AuthorizationCode
            sData += "\u001c";
            sData += request.AuthorizationCode;
            //Issuer authentication data
            sData += "\u001c";
            sData += request.IssuerAuthenticationData;
            //IssuerScript1
            sData += "\u001c";
            sData += request.IssuerScript1;
            //IssuerScript2
            sData += "\u001c";
            sData += request.IssuerScript2;
            //TagList
            sData += "\u001c";
            sData += request.TagList;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
            //ContinuousScreen
            sData += "\u001c";
            sData += request.ContinuousScreen;
        } else if ("A44".equals(sTransType)) {
            //Message 1
            sData += "\u001c";
            sData += request.Message1;
            //Message 2
            sData += "\u001c";
            sData += request.Message2;
            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            //PinpadType
            sData += "\u001c";
            sData += request.PinpadType;
        } else if ("A46".equals(sTransType)) {
            //TLVType
            sData += "\u001c";
            sData += request.TLVType;
            //TagList
            sData += "\u001c";
            sData += request.TagList;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A48".equals(sTransType)) {
            //TLVType
            sData += "\u001c";
            sData += request.TLVType;
            //EMVData
            sData += "\u001c";
            sData += request.EMVData;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A50".equals(sTransType)) {
            //PaymentType
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //TrnCode
            sData += "\u001c";
            sData += POSLinkCommon.getPayType(request.Trans);
            //AmountList
            sData += "\u001c";
            sData += buildAmountFields(request);
            //MagneticSwipeEntryFlag
            sData += "\u001c";
            sData += request.MagneticSwipeEntryFlag;
            //ManualEntryFlag
            sData += "\u001c";
            sData += request.ManualEntryFlag;
            //ContactlessEntryFlag
            sData += "\u001c";
            sData += request.ContactlessEntryFlag;
            //ContactEMVEntryFlag
            sData += "\u001c";
            sData += request.ContactEMVEntryFlag;
            //FallbackSwipeEntryFlag
            sData += "\u001c";
            sData += request.FallbackSwipeEntryFlag;
            //ScannerEntryFlag
            sData += "\u001c";

            sData += request.ScannerEntryFlag;
            //FrontCameraFlag
            sData += "\u001c";
            sData += request.FrontCameraFlag;
            //RearCameraFlag
            sData += "\u001c";
            sData += request.RearCameraFlag;

            //PromptList
            sData += "\u001c";
            sData += buildPromptFields(request);
            //EncryptionFlag
            sData += "\u001c";
            sData += request.EncryptionFlag;
            //KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;
            //PaddingChar
            sData += "\u001c";
            sData += request.PaddingChar;
            //TrackDataSentinel
            sData += "\u001c";
            sData += request.TrackDataSentinel;
            //MINAccountLength
            sData += "\u001c";
            sData += request.MINAccountLength;
            //MAXAccountLength
            sData += "\u001c";
            sData += request.MAXAccountLength;
            //EMVKernelConfigurationList
            sData += "\u001c";
            sData += buildEmvKernelFields(request);
            //TagList
            sData += "\u001c";
            sData += request.TagList;
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
            //ContinuousScreen
            sData += "\u001c";
            sData += request.ContinuousScreen;
            //FallbackInsertEntryFlag
            sData += "\u001c";
            sData += request.FallbackInsertEntryFlag;
            //KSNFlag
            sData += "\u001c";
            sData += request.KSNFlag;
            //CRLRecoveryDays
            sData += "\u001c";
            //CardBinCheck

            sData += "\u001c";//CustomData
            sData += joinCustomData(request);
            //FallbackToManualEntryFlag
            sData += "\u001c";
            sData += request.FallbackToManualEntryFlag;
            //CustomMACInformation
            sData += "\u001c";
            sData += buildCustomMacInfo(request);
        } else if ("A52".equals(sTransType)) {
            //IssuerAuthData
            sData += "\u001c";
            sData += request.IssuerAuthenticationData;
            //IssuerScript1
            sData += "\u001c";
            sData += request.IssuerScript1;
            //IssuerScript2
            sData += "\u001c";
            sData += request.IssuerScript2;
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A54".equals(sTransType)) {
            //SAFMode
            sData += "\u001c";
            sData += request.SAFMode;
            //StartDateTime
            sData += "\u001c";
            sData += request.StartDateTime;
            //EndDateTime
            sData += "\u001c";
            sData += request.EndDateTime;
            //DurationInDays
            sData += "\u001c";
            sData += request.DurationInDays;
            //MaxNumber
            sData += "\u001c";
            sData += request.MaxNumber;
            //TotalCeilingAmount
            sData += "\u001c";
            sData += request.TotalCeilingAmount;
            //CeilingAmountPerCardType
            sData += "\u001c";
            sData += request.CeilingAmountPerCardType;
            //HALOPerCardType
            sData += "\u001c";
            sData += request.HALOPerCardType;
            //SAFUploadMode
            sData += "\u001c";
            sData += request.SAFUploadMode;
            //AutoUploadIntervalTime
            sData += "\u001c";
            sData += request.AutoUploadIntervalTime;
            //DeleteSAFConfirmation
            sData += "\u001c";
            sData += request.DeleteSAFConfirmation;
        } else if ("A56".equals(sTransType)) {
            //Title
            sData += "\u001c";
            sData += request.Title;
            //Text
            sData += "\u001c";
            sData += request.Text;
            //Button 1
            sData += "\u001c";
            sData += request.Button1;
            //Button Color1
            sData += "\u001c";
            sData += request.ButtonColor1;
            //Button 2
            sData += "\u001c";
            sData += request.Button2;
            //Button Color2
            sData += "\u001c";
            sData += request.ButtonColor2;
            //Button 3
            sData += "\u001c";
            sData += request.Button3;
            //Button Color3
            sData += "\u001c";
            sData += request.ButtonColor3;
            //  TimeOut (secs)
            sData += "\u001c";

            sData += request.TimeOut;
            // Button Key 1
            sData += "\u001c";
            sData += request.ButtonKey1;
            // Button Key 2
            sData += "\u001c";
            sData += request.ButtonKey2;
            // Button Key 3
            sData += "\u001c";
            sData += request.ButtonKey3;
            // Enable Hard Key
            sData += "\u001c";
            sData += request.EnableHardKey;
            // Hard Key List
            sData += "\u001c";
            sData += request.HardKeyList;
            // Signature Box
            sData += "\u001c";
            sData += request.SignatureBox;
            // ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            // BarcodeType
            sData += "\u001c";
            sData += request.BarcodeType;
            // BarcodeData
            sData += "\u001c";
            sData += request.BarcodeData;
            // InputTextTitle
            sData += "\u001c";
            sData += request.InputTextTitle;
            // InputText
            sData += "\u001c";
            sData += request.InputText;
            // InputType
            sData += "\u001c";
            sData += request.InputType;
            // MINLength
            sData += "\u001c";
            sData += request.MINLength;
            // MAXLength
            sData += "\u001c";
            sData += request.MAXLength;
        } else if ("A58".equals(sTransType)) {
            // Last Receipt
            sData += "\u001c";
            sData += request.LastReceipt;
            // EDC Type
            sData += "\u001c";
            sData += getEdcTypeName(request);
            // Reference Number
            sData += "\u001c";
            sData += request.RefNum;
            // Auth Code
            sData += "\u001c";
            sData += request.AuthorizationCode;
            // ECR Reference Number
            sData += "\u001c";
            sData += request.ECRRefNum;
            // ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A60".equals(sTransType)) {
            //PrinterCopies
            sData += "\u001c";
            sData += request.PrintCopy;
            //PrintData
            sData += "\u001c";
            sData += request.PrintData;
        } else if ("A62".equals(sTransType)) {
            //Title
            sData += "\u001c";
            sData += request.Title;

            //TopDown
            sData += "\u001c";
            sData += request.TopDown;
            //TaxLine
            sData += "\u001c";
            sData += request.TaxLine;
            //TotalLine
            sData += "\u001c";
            sData += request.TotalLine;
            //ItemData
            sData += "\u001c";
            sData += request.ItemData;
            //LineItemAction
            sData += "\u001c";
            sData += request.LineItemAction;
            //ItemIndex
            sData += "\u001c";
            sData += request.ItemIndex;
        } else if ("A64".equals(sTransType)) {
            //ExtData
            sData += "\u001c";
            sData += buildExtData(request);
        } else if ("A66".equals(sTransType)) {
            //EDC Type
            sData += "\u001c";
            sData += getEdcTypeName(request);
            //TokenCommand
            sData += "\u001c";
            sData += request.TokenCommand;
            //Token
            sData += "\u001c";
            sData += request.Token;
            //TokenSN
            sData += "\u001c";
            sData += request.TokenSN;
            //Timeout
            sData += "\u001c";
            sData += request.TimeOut;
        } else if ("A68".equals(sTransType)) {
            //Title
            sData += "\u001c";
            sData += request.Title;
            //Label1
            sData += "\u001c";
            sData += request.Label1;
            //Label1Property1
            sData += "\u001c";
            sData += request.Label1Property;
            //Label2
            sData += "\u001c";
            sData += request.Label2;
            //Label2Property1
            sData += "\u001c";
            sData += request.Label2Property;
            //Label3
            sData += "\u001c";
            sData += request.Label3;
            //Label3Property1
            sData += "\u001c";
            sData += request.Label3Property;
            //Label4
            sData += "\u001c";
            sData += request.Label4;
            //Label4Property1
            sData += "\u001c";
            sData += request.Label4Property;
            //ButtonType
            sData += "\u001c";
            sData += request.ButtonType;
            //TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
            //ContinuousScreen
            sData += "\u001c";
            sData += StringUtils.isNullOrEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
        } else if ("A70".equals(sTransType)) {
            // CameraScanReader
            sData += "\u001c";
            sData += request.CameraScanReader;
            // TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
        } else if ("A72".equals(sTransType)) {
            // VASProgram
            sData += "\u001c";
            sData += request.VASProgram;
            // VASMode
            sData += "\u001c";
            sData += request.VASMode;
            // VAS data of the selected program
            sData += "\u001c";
            sData += buildVasData(request);
        } else if ("A74".equals(sTransType)) {
            // VASProgram (Google Smart Tap)
            sData += "\u001c";
            sData += "2";
            // VASMode
            sData += "\u001c";
            sData += request.VASMode;
            // GoogleSmartTapPushServiceData
            sData += "\u001c";
            sData += buildSmartTapPushService(request);
        } else if ("A76".equals(sTransType)) {
            // M1Command
            sData += "\u001c";
            sData += request.M1Command;
            // BlockNo
            sData += "\u001c";
            sData += request.BlockNo;
            // Password
            sData += "\u001c";
            sData += request.Password;
            // PasswordType
            sData += "\u001c";
            sData += request.PasswordType;
            // BlockValue
            sData += "\u001c";
            sData += request.BlockValue;
            // UpdateBlockNo
            sData += "\u001c";
            sData += request.UpdateBlockNo;
            // TimeOut
            sData += "\u001c";
            sData += request.TimeOut;
        } else if ("A78".equals(sTransType)) {

        } else if ("A80".equals(sTransType)) {

        } else if ("A82".equals(sTransType)) {
            // SourceKeyType
            sData += "\u001c";
            sData += request.SourceKeyType;
            // SourceKeyIndex
            sData += "\u001c";
            sData += request.SourceKeyIndex;
            // DestinationKeyType
            sData += "\u001c";
            sData += request.DestinationKeyType;
            // DestinationKeyIndex
            sData += "\u001c";
            sData += request.DestinationKeyIndex;
            // DestinationKeyValue
            sData += "\u001c";
            sData += request.DestinationKeyValue;
            // CheckMode
            sData += "\u001c";
            sData += request.CheckMode;
            // CheckBuffer
            sData += "\u001c";
            sData += request.CheckBuffer;
        } else if ("A84".equals(sTransType)) {
            // InputData
            sData += "\u001c";
            sData += request.InputData;
            // EncryptionBitmap
            sData += "\u001c";
            sData += request.EncryptionBitmap;
            // MACKeySlotID
            sData += "\u001c";
            sData += request.MACKeySlot;
            // MACWorkMode
            sData += "\u001c";
            sData += request.MACWorkMode;
            // EncryptionKeySlotID
            sData += "\u001c";
            sData += request.EncryptionKeySlot;
            // PaddingChar
            sData += "\u001c";
            sData += request.PaddingChar;
            // MACKeyType
            sData += "\u001c";
            sData += request.MACKeyType;
            // KSNFlag
            sData += "\u001c";
            sData += request.KSNFlag;


        } else if ("A86".equals(sTransType)) {
            // Key Type
            sData += "\u001c";
            sData += request.KeyType;
            // KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;

        } else if ("A88".equals(sTransType)) {
            // Key Type
            sData += "\u001c";
            sData += request.KeyType;
            // KeySlotID
            sData += "\u001c";
            sData += request.KeySlot;
        }

        return sData;
    }

    private static String joinCustomData(ManageRequest request) {
        List<String> customData = request.CustomData;
        if (customData == null || customData.isEmpty()) {
            return "";
        }
        int size = customData.size();
        StringBuilder dataBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String data = customData.get(i);
            dataBuilder.append(data);
            if (i != size - 1) {
                dataBuilder.append("|");
            }
        }
        return dataBuilder.toString();
    }

    private static String getEdcTypeName(ManageRequest request) {
        int type = request.EDCType;
        if (type >= 0 && type < POSLinkCommon.edcTypeNames.length) {
            return POSLinkCommon.edcTypeNames[type];
        }
        return "";
    }

    private static String buildCustomMacInfo(ManageRequest request) {
        ManageRequest.CustomMACInformation customMACInformation = request.CustomMACInformation;
        String usSegment = "\u001f";
        String result = "";
        if (customMACInformation == null) {
            result += usSegment;
            result += usSegment;
            result += usSegment;
        } else {
            result += customMACInformation.KeyType;
            result += usSegment;
            result += customMACInformation.WorkMode;
            result += usSegment;
            result += customMACInformation.KeySlot;
            result += usSegment;
            result += customMACInformation.Data;

        }
        return result;
    }

    private static ArrayList<String> buildFileMessages(String sTransType, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> sTempList = new ArrayList<>();

        if ("A18".equals(sTransType)) {
            String filePath = StringUtils.isNullOrEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;
            int iRet = 0;
            // 创建文件对象
            File f = new File(filePath);
            if (!f.exists()) {
                iRet = -1;
            }


            if (iRet == -1) {
                return null;
            }
            long len = f.length();
            long num = 0;
            if (len % chunkSize == 0) {
                num = (len / chunkSize);
            } else {
                num = (len / chunkSize) + 1;
            }
            for (int i = 0; i < num; i++) {
                String sTemp = "";
                sTemp = "A18";
                sTemp += ",";
                sTemp += filePath;
                sTemp += ",";
                //FILETYPE
                sTemp += request.FileType;
                sTemp += ",";
                //TargetDevice
                sTemp += StringUtils.isNullOrEmpty(request.TargetDevice) ? "0" : request.TargetDevice;
                sTempList.add(sTemp);
            }

        } else {
            String sTemp = buildTransFields(sTransType, request);
            sTempList.add(sTemp);
        }
        return sTempList;
    }

    private static ArrayList<String> buildFileMessagesWithChunk(String sTransType, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> sTempList = new ArrayList<>();

        if ("A18".equals(sTransType)) {
            ArrayList<String> fileList = new ArrayList<>();
            String filePath = StringUtils.isNullOrEmpty(request.ImagePath) ? request.FilePath : request.ImagePath;
            int iRet = 0;
            // 创建文件对象
            File f = new File(filePath);
            if (!f.exists()) {
                iRet = -1;
            }


            if (iRet == -1) {
                return null;
            }
            long len = f.length();
            long num = 0;
            if (len % chunkSize == 0) {
                num = (len / chunkSize);
            } else {
                num = (len / chunkSize) + 1;
            }
            for (int i = 0; i < num; i++) {
                String sTemp = "";
                sTemp = "A18";
                sTemp += ",";
                sTemp += filePath;
                sTemp += ",";
                //FILETYPE
                sTemp += request.FileType;
                sTemp += ",";
                //TargetDevice
                sTemp += StringUtils.isNullOrEmpty(request.TargetDevice) ? "0" : request.TargetDevice;

                sTemp += ",";
                sTemp += chunkSize;
                sTempList.add(sTemp);
            }

        } else {
            String sTemp = buildTransFields(sTransType, request);
            sTempList.add(sTemp);
        }
        return sTempList;
    }

    public static String buildFileUploadPacket(int index, String data, String flag, String packageType, String targetDevice) {
        String sData = "";

        sData += "A18";
        sData += "\u001c";
        sData += "1.61";
        sData += "\u001c";
        sData += index * chunkSize;
        sData += "\u001c";
        sData += data;
        sData += "\u001c";
        sData += flag;
        sData += "\u001c";
        sData += packageType;
        sData += "\u001c";
        sData += StringUtils.isNullOrEmpty(targetDevice) ? "0" : targetDevice;



        String sPacket = sData;
        sPacket += "\u0003";

        char lrc = POSLinkCommon.lrc(sPacket);
        sPacket = "\u0002" + sPacket + lrc;

        return sPacket;
    }

    private static String replaceUnitSeparator(String val) {
        if (val == null || val.isEmpty()) return "";
        return val.replace("[US]", "\u001f");
    }

    private static String buildExtData(ManageRequest request) {
        StringBuilder extData = new StringBuilder();
        extData.append(ExtDataUtil.toExtData(request.MultiMerchant));
        String cardTypeBitmap = StringUtils.isNullOrEmpty(request.AcceptedCardType) ? POSLinkCommon.readFromExt(request.ExtData, "CardTypeBitmap") : request.AcceptedCardType;
        if (!cardTypeBitmap.isEmpty()) {
            if (!extData.toString().contains("CARDTYPEBITMAP=")) {
                String ctbStr = "CARDTYPEBITMAP=" + cardTypeBitmap;
                extData.append(ctbStr);
                extData.append("\u001f");
            }
        }

        String amountLine = StringUtils.isNullOrEmpty(request.AmountLine) ? POSLinkCommon.readFromExt(request.ExtData, "AmountLine") : request.AmountLine;
        if (!amountLine.isEmpty()) {
            if (!extData.toString().contains("AMOUNTLINE=")) {
                String amountLineStr = "AMOUNTLINE=" + amountLine;
                extData.append(amountLineStr);
                extData.append("\u001f");
            }
        }
        String merchantId = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!merchantId.isEmpty()) {
            if (!extData.toString().contains("MM_ID=")) {
                String merchantIdStr = "MM_ID=" + merchantId;
                extData.append(merchantIdStr);
                extData.append("\u001f");
            }
        }
        String merchantName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!merchantName.isEmpty()) {
            if (!extData.toString().contains("MM_NAME=")) {
                String merchantNameStr = "MM_NAME=" + merchantName;
                extData.append(merchantNameStr);
                extData.append("\u001f");
            }
        }
        String reportStatus = POSLinkCommon.readFromExt(request.ExtData, "ReportStatus");
        if (!reportStatus.isEmpty()) {
            if (!extData.toString().contains("REPORTSTATUS=")) {
                String reportStr = "REPORTSTATUS=" + reportStatus;
                extData.append(reportStr);
                extData.append("\u001f");
            }
        }

        //RECEIPTPRINT=N
        if (!StringUtils.isNullOrEmpty(request.ReceiptPrint)) {
            String reportStr = "RECEIPTPRINT=" + request.ReceiptPrint;
            extData.append(reportStr);
            extData.append("\u001f");
        }
        if (!"".equals(extData.toString())) {
            extData = new StringBuilder(trimTrailingUnitSeparators(extData.toString()));
        }
        return extData.toString();
    }

    private static String buildVasData(ManageRequest request) {
        String vasData = "";

        if ("1".equals(request.VASProgram)) {
            ManageRequest.ApplePayVAS applePayVAS = request.ApplePayVASData;
            //MerchanID
            vasData += applePayVAS != null ? applePayVAS.MerchantID : "";
            vasData += "\u001f";
            //URLMode
            vasData += applePayVAS != null ? applePayVAS.UrlMode : "";
            vasData += "\u001f";
            //URL
            vasData += applePayVAS != null ? applePayVAS.Url : "";
        } else if ("2".equals(request.VASProgram)) {
            ManageRequest.GoogleSmartTap googleSmartTap = request.GoogleSmartTapData;
            //GoogleSmartTapCap
            vasData += googleSmartTap != null ? googleSmartTap.GoogleSmartTapCap : "";
            vasData += "\u001f";
            //CollectID
            vasData += googleSmartTap != null ? googleSmartTap.CollectID : "";
            vasData += "\u001f";
            //StoreLocalID
            vasData += googleSmartTap != null ? googleSmartTap.StoreLocalID : "";
            vasData += "\u001f";
            //TerminalID
            vasData += googleSmartTap != null ? googleSmartTap.TerminalID : "";
            vasData += "\u001f";
            //MerchantName
            vasData += googleSmartTap != null ? googleSmartTap.MerchantName : "";
            vasData += "\u001f";
            //Merchant Category
            vasData += googleSmartTap != null ? googleSmartTap.MerchantCategory : "";
            vasData += "\u001f";
            //ServiceType
            vasData += googleSmartTap != null ? googleSmartTap.ServiceType : "";
            vasData += "\u001f";
            //Security
            vasData += googleSmartTap != null ? googleSmartTap.Security : "";
            vasData += "\u001f";
            //EndTap
            vasData += googleSmartTap != null ? googleSmartTap.EndTap : "";
            vasData += "\u001f";
            //OSEToPPSE
            vasData += googleSmartTap != null ? googleSmartTap.OseToPpse : "";
        }
        return vasData;
    }

    private static String buildSmartTapPushService(ManageRequest request) {
        String smartTapPSDataStr = "";
        String usSegment = "\u001f";

        ManageRequest.GoogleSmartTapPushService googleSTPS = request.GoogleSmartTapPushServiceData;
        if (googleSTPS == null) {
            smartTapPSDataStr += usSegment;
            smartTapPSDataStr += usSegment;
            smartTapPSDataStr += usSegment;
            smartTapPSDataStr += usSegment;
            smartTapPSDataStr += usSegment;
            smartTapPSDataStr += usSegment;
        } else {
            //Security
            smartTapPSDataStr += googleSTPS.Security;
            smartTapPSDataStr += usSegment;
            //GoogleSmartTapCap
            smartTapPSDataStr += googleSTPS.GoogleSmartTapCap;
            smartTapPSDataStr += usSegment;
            //CollectID
            smartTapPSDataStr += googleSTPS.CollectID;
            smartTapPSDataStr += usSegment;
            //ServiceUsage
            smartTapPSDataStr += joinServiceUsages(googleSTPS.ServiceUsages);
            smartTapPSDataStr += usSegment;
            //ServiceUpdate
            smartTapPSDataStr += joinServiceUpdates(googleSTPS.ServiceUpdates);
            smartTapPSDataStr += usSegment;
            //NewService
            smartTapPSDataStr += joinNewServices(googleSTPS.NewServices);
            smartTapPSDataStr += usSegment;
            //EndTap
            smartTapPSDataStr += googleSTPS.EndTap;
        }

        return smartTapPSDataStr;
    }

    private static String joinServiceUsages(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsageList) {
        String result = "";
        String rsSegment = "\u001e";
        String gsSegment = "\u001d";
        if (serviceUsageList.size() <= 0) {
            return result;
        }

        for (int i = 0; i < serviceUsageList.size(); i++) {
            ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage = serviceUsageList.get(i);
            //UsageID
            result += serviceUsage.UsageID;
            result += rsSegment;
            //State
            result += serviceUsage.State;
            result += rsSegment;
            //Title
            result += serviceUsage.Title;
            result += rsSegment;
            //Describe
            result += serviceUsage.Describe;

            if (i != serviceUsageList.size() - 1) {
                result += gsSegment;
            }
        }
        return result;
    }

    private static String joinServiceUpdates(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdateList) {
        String result = "";
        String rsSegment = "\u001e";
        String gsSegment = "\u001d";
        if (serviceUpdateList.size() <= 0) {
            return result;
        }

        for (int i = 0; i < serviceUpdateList.size(); i++) {
            ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate = serviceUpdateList.get(i);
            //UpdateID
            result += serviceUpdate.UpdateID;
            result += rsSegment;
            //UpdateOperation
            result += serviceUpdate.UpdateOperation;
            result += rsSegment;
            //UpdatePayload
            result += serviceUpdate.UpdatePayload;

            if (i != serviceUpdateList.size() - 1) {
                result += gsSegment;
            }
        }
        return result;
    }

    private static String joinNewServices(List<ManageRequest.GoogleSmartTapPushService.NewService> newServiceList) {
        String result = "";
        String rsSegment = "\u001e";
        String gsSegment = "\u001d";
        if (newServiceList.size() <= 0) {
            return result;
        }

        for (int i = 0; i < newServiceList.size(); i++) {
            ManageRequest.GoogleSmartTapPushService.NewService newService = newServiceList.get(i);
            //NewService
            result += newService.Type;
            result += rsSegment;
            //Title
            result += newService.Title;
            result += rsSegment;
            //URI
            result += newService.Uri;

            if (i != newServiceList.size() - 1) {
                result += gsSegment;
            }
        }
        return result;
    }


    private static String buildAmountFields(ManageRequest request) {
        String usSeparator = "\u001f";
        String amountList = "";
        amountList += request.Amount;
        amountList += usSeparator;
        amountList += request.TipAmt;
        amountList += usSeparator;
        amountList += request.CashBackAmt;
        amountList += usSeparator;
        amountList += request.SurchargeAmt;
        amountList += usSeparator;
        amountList += request.TaxAmt;
        amountList += usSeparator;
        amountList = trimTrailingUnitSeparators(amountList);
        return amountList;
    }

    private static String buildPromptFields(ManageRequest request) {
        String usSeparator = "\u001f";
        String result = "";
        result += request.ExpiryDatePrompt;
        result += usSeparator;
        result += request.CVVPrompt;
        result += usSeparator;
        result += request.ZipCodePrompt;
        result += usSeparator;
        return result;
    }

    private static String buildEmvKernelFields(ManageRequest request) {
        String usSeparator = "\u001f";
        String result = "";
        result += request.EmvKernelConfigurationSelection;
        result += usSeparator;
        result += request.TransactionDate;
        result += usSeparator;
        result += request.TransactionTime;
        result += usSeparator;
        result += request.CurrencyCode;
        result += usSeparator;
        result += request.CurrencyExponent;
        result += usSeparator;
        result += request.MerchantCategoryCode;
        result += usSeparator;
        result += request.TransactionSequenceNumber;
        result += usSeparator;
        result += request.TransactionCVMLimit;
        return result;
    }

    //删除末尾为\u001f 的相关字符串
    private static String trimTrailingUnitSeparators(String value) {
        int i = 0;

        while (i < value.length()) {
            final char endChar = value.charAt(value.length() - 1 - i);
            if (endChar == '\u001f') {
                i++;
            } else {
                break;
            }
        }

        return value.substring(0, value.length() - i);
    }

}
