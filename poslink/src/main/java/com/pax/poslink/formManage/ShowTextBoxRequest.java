/*
 * Collects text-box options through setters, then pack copies every field into a new ManageRequest
 * whose TransType is parsed from "SHOWTEXTBOX". The options cover title and text, up to three
 * buttons each with a label, colour and key, hard keys, a signature box and save path, a timeout,
 * barcode data, and an input field with a type and length limits. Setters store values as given,
 * and nothing here checks format or ranges.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowTextBoxRequest extends BaseRequest<ManageRequest> {
    private String title = "";
    private String text = "";
    private String button1 = "";
    private String buttonColor1 = "";
    private String button2 = "";
    private String buttonColor2 = "";
    private String button3 = "";
    private String buttonColor3 = "";
    /**
     * Button keys are declared apart from the labels and colours but travel with them: button N's
     * label, colour and key each go to the matching ManageRequest field.
     */
    private String buttonKey1 = "";
    private String buttonKey2 = "";
    private String buttonKey3 = "";
    private String enableHardKey = "";
    private String hardKeyList = "";
    private String signatureBox = "";
    /**
     * Unlike the other fields, sigSavePath has no "" default, so pack sends null when
     * setSigSavePath was never called.
     */
    private String sigSavePath;
    /**
     * The timeout, like the length limits below, is held as a String and passed through unchanged
     * rather than parsed.
     */
    private String timeOut = "";
    private String continuousScreen = "";

    private String barcodeType = "";
    private String barcodeData = "";

    private String inputText = "";
    private String inputTextTitle = "";
    private String inputType = "";
    private String minLength = "";
    private String maxLength = "";


    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setButton1(String button1) {
        this.button1 = button1;
    }

    public void setButtonColor1(String buttonColor1) {
        this.buttonColor1 = buttonColor1;
    }

    public void setButton2(String button2) {
        this.button2 = button2;
    }

    public void setButtonColor2(String buttonColor2) {
        this.buttonColor2 = buttonColor2;
    }

    public void setButton3(String button3) {
        this.button3 = button3;
    }

    public void setButtonColor3(String buttonColor3) {
        this.buttonColor3 = buttonColor3;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public void setButtonKey1(String buttonKey1) {
        this.buttonKey1 = buttonKey1;
    }

    public void setButtonKey2(String buttonKey2) {
        this.buttonKey2 = buttonKey2;
    }

    public void setButtonKey3(String buttonKey3) {
        this.buttonKey3 = buttonKey3;
    }

    public void setEnableHardKey(String enableHardKey) {
        this.enableHardKey = enableHardKey;
    }

    public void setHardKeyList(String hardKeyList) {
        this.hardKeyList = hardKeyList;
    }

    public void setSignatureBox(String signatureBox) {
        this.signatureBox = signatureBox;
    }

    public void setSigSavePath(String sigSavePath) {
        this.sigSavePath = sigSavePath;
    }

    public void setContinuousScreen(String continuousScreen) {
        this.continuousScreen = continuousScreen;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public void setInputTextTitle(String inputTextTitle) {
        this.inputTextTitle = inputTextTitle;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Builds a fresh ManageRequest on every call, so repeated calls yield independent objects that
     * reflect the current field values; the order of assignments has no effect because each field
     * is written once.
     */
    @Override
    protected ManageRequest pack() {

        ManageRequest req = new ManageRequest();

        // The transaction type comes from the request's own ParseTransType applied to the literal
        // name, not from the TransType constants.
        req.TransType = req.ParseTransType("SHOWTEXTBOX");
        req.Title = title;
        req.Text = text;
        req.Button1 = button1;
        req.ButtonColor1 = buttonColor1;
        req.Button2 = button2;
        req.ButtonColor2 = buttonColor2;
        req.Button3 = button3;
        req.ButtonColor3 = buttonColor3;
        req.TimeOut = timeOut;
        req.ButtonKey1 = buttonKey1;
        req.ButtonKey2 = buttonKey2;
        req.ButtonKey3 = buttonKey3;
        req.EnableHardKey = enableHardKey;
        req.HardKeyList = hardKeyList;
        req.SignatureBox = signatureBox;
        req.SigSavePath = sigSavePath;
        req.ContinuousScreen = continuousScreen;
        req.BarcodeData = barcodeData;
        req.BarcodeType = barcodeType;
        req.InputTextTitle = inputTextTitle;
        req.InputText = inputText;
        req.InputType = inputType;
        // The length limits map to the upper-case MINLength and MAXLength fields of the request.
        req.MINLength = minLength;
        req.MAXLength = maxLength;

        return req;

    }
}
