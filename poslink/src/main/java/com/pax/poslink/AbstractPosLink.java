package com.pax.poslink;

import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.poslink.entity.UploadResult;
import com.pax.poslink.internal.ExtDataEntry;
import com.pax.poslink.internal.FlagHolder;
import com.pax.poslink.internal.LibraryChecker;
import com.pax.poslink.internal.LogUploader;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.model.CommResponseJsonEntity;
import com.pax.poslink.internal.util.PoslinkGson;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPosLink {
    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private static String currentCom = "";

    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;
    public PayloadRequest PayloadRequest = null;

    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public PayloadResponse PayloadResponse = null;

    public String appDataFolder = "";

    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;

    private ProcessBase processor = null;
    protected boolean isCancel = false;
    private int timeoutMillis = -1;
    private InetAddress serverAddress = null;
    private MTimer timer;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList = new ArrayList<>();
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    protected static volatile boolean isProcessing = false;
    private Proxy proxy;
    private ExtDataEntry protocolInfo;
    private SubLogSetting logSetting;
    private ReportStatusListener reportStatusListener;

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return currentCom;
    }

    public static String getVersion() {
        return "1.12.00";
    }

    /**
     * Set Comm Setting.
     *
     * @param comm Comm Setting
     * @return always true
     */
    public boolean SetCommSetting(CommSetting comm) {
        commsetting = comm;
        POSLinkCommSettingListenerManager.handle(comm);
        return true;
    }

    public void SetLogSetting(SubLogSetting subLogSetting){
        logSetting = subLogSetting;
    }
    private LogStaticWrapper.ILog getLog(){
        if(logSetting != null){
            return LogStaticWrapper.getLog(logSetting);
        }else {
            return LogStaticWrapper.getLog();
        }
    }

    /**
     * Get Comm Setting.
     *
     * @return The Comm Setting
     */
    public CommSetting GetCommSetting() {
        return commsetting;
    }

    /**
     * Reset result for every transaction.
     */
    private void resetTransResult() {
        m_transResult.Code = ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();

        if (requestList != null)
            requestList.clear();
        m_sResponse = "";

        protocolInfo = null;
    }

    /**
     * Reset response for every transaction.
     */
    private void clearResponses() {
        this.PaymentResponse = null;
        this.ManageResponse = null;
        this.BatchResponse = null;
        this.ReportResponse = null;
        this.CustomFormResponse = null;
        this.MultipleCommandsResponse = null;
        this.PayloadResponse = null;
    }

    /**
     * Cancel Transaction.
     */
    public void CancelTrans() {
        isCancel = true;
        if (processor != null) {
            processor.CancelTrans();
        }
    }

    /**
     * Get the reported POS status.
     *
     * @return The reported POS status.
     */
    public int GetReportedStatus() {
        if (processor != null) {
            return processor.GetReportedStatus();
        }
        return -1;
    }

    /**
     * Set the listener for receiving reported POS status.
     */
    public void setReportStatusListener(ReportStatusListener listener) {
        this.reportStatusListener = listener;
    }


    /**
     * Process Transaction.
     * This is a synchronous call: the calling thread is blocked while the request set in the
     * request fields is packed, exchanged with the terminal and its response is unpacked.
     */
    public ProcessTransResult ProcessTrans() {
        getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");

            return m_transResult;
        }

        int packCode;

        try {
            beforeProcessTrans();

            AbstractPosLink.isProcessing = true;

            timer = new MTimer();

            resetTransResult();

            clearResponses();

            if (commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            String timeOut = commsetting.getTimeOut();

            try {
                timeoutMillis = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeoutMillis = -1;
            }
            getLog().v("SDK VERSION:V1.12.00_20220818; Timeout:" + timeoutMillis);
            currentCom = commsetting.getType() ;
            processor = processFactory.create(currentCom, commsetting, getLog());
            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            // try to get protocol type
            if (!getProtocolType()) {
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(status);
                    }
                }
            });

            //start pack
            if (PaymentRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = PaymentPacker.frameMessages(PaymentRequest, messages);
                requestList = messages;

                m_ProcessType = ProcessType.PAYMENT;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack PaymentRequest error =" + errText);
                }
            } else if (ManageRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                if (protocolInfo != null && protocolInfo.type == ProtocolType.PROTOCOL_TYPE_PJ) {
                    packCode = ManageRequestPacker.packFileUploadManage(ManageRequest, messages, protocolInfo);
                } else {
                    packCode = ManageRequestPacker.packManage(ManageRequest, messages);
                }
                if (packCode == -996) {
                    m_transResult.Msg = "READ ERROR";
                }
                requestList = messages;

                m_ProcessType = ProcessType.MANAGE;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack ManageRequest error =" + errText);
                }
            } else if (BatchRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = BatchRequestPacker.packBatch(BatchRequest, messages);
                requestList = messages;

                m_ProcessType = ProcessType.BATCH;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack BatchRequest error =" + errText);
                }
            } else if (ReportRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = ReportPacker.packReport(ReportRequest, messages);
                requestList = messages;
                m_ProcessType = ProcessType.REPORT;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack ReportRequest error =" + errText);
                }
            } else if (CustomFormRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = CustomFormRequestPacker.packCustomForm(CustomFormRequest, messages);
                requestList = messages;

                m_ProcessType = ProcessType.CUSTOMIZE_FORM;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack customizeFormRequest error =" + errText);
                }
            } else if (MultipleCommandsRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = MultipleCommandsPacker.pack(MultipleCommandsRequest, messages, getLog());
                requestList = messages;

                m_ProcessType = ProcessType.MULTIPLE;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack customizeFormRequest error =" + errText);
                }
            } else if (PayloadRequest != null) {
                ArrayList<String> messages = new ArrayList<>();
                packCode = PayloadRequestPacker.pack(PayloadRequest, messages);
                requestList = messages;

                m_ProcessType = ProcessType.PAYLOAD;

                if (packCode < 0) {
                    String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                    getLog().e("Pack PayloadRequest error =" + errText);
                }
            } else {
                m_ProcessType = ProcessType.UNKNOWN;

                m_transResult.Msg = "REQUESTNOTSET ERROR";
                getLog().e(m_transResult.Msg);
                packCode = -1002;
            }

            if (packCode < 0) {
                String errText = POSLinkCommon.ERROR_MESSAGES.get(packCode);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", errText);
                getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }

            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(timer, timeoutMillis);
            if (isCancel) {
                processor.CancelTrans();
            }
            //start comm process
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            m_sResponse = processor.getResponse();
            //start unpack
            if (m_sResponse.length() > 0) {
                if (protocolInfo != null && protocolInfo.type == ProtocolType.PROTOCOL_TYPE_PJ) {
                    unpackPjResponse();
                } else {
                    unpackTrans();
                }
            }
            currentCom = "";
            return m_transResult;
        } finally {
            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            FlagHolder.reset();
            isCancel = false;
            AbstractPosLink.isProcessing = false;
            getLog().d("AbstrackPosLink End:" + "isProcessing=" + isProcessing);
            afterProcessTrans();
            getLog().v("ProcessTrans End...");
        }

    }

    public boolean getProtocolType() {
        if (processor == null || ManageRequest == null || (ManageRequest.TransType != 43 && ManageRequest.TransType != 9)) {
            return true;
        }

        if (!LibraryChecker.isGsonAvailable() || !LibraryChecker.isOkioAvailable()) {
            return true;
        }

        ArrayList<String> requestList = new ArrayList<>();
        String authData = "1.61";
        StringBuilder requestContent = new StringBuilder("I00").append("\u001c").append(authData).append("\u0003");
        char lrc = POSLinkCommon.lrc(requestContent.toString());
        requestList.add("\u0002" + requestContent.toString() + lrc);
        processor.setRequestList(requestList);
        processor.initTimer(timer, timeoutMillis);
        try {
            ProcessTransResult transResult = processor.process();
            String response = processor.getResponse();
            if (transResult.Code != ProcessTransResultCode.OK || response.length() <= 0) {
                if ("POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE".equals(transResult.Msg)) {
                    return true;
                } else {
                    protocolInfo = null;
                    m_transResult.Msg = transResult.Msg;
                    m_transResult.Code = transResult.Code;
                    return false;
                }
            }

            ExtDataEntry extData = new ExtDataEntry();
            extData.type = ProtocolType.PROTOCOL_TYPE_OLD;

            String[] fields;
            if (response.contains("\u0003")) {
                int etxIndex = response.lastIndexOf("\u0003");
                fields = response.substring(0, etxIndex).split("\u001c");
            } else {
                fields = response.split("\u001c");
            }

            if (fields.length >= 3) {
                String messageType = fields[0];
                String resultCode = fields[2];
                if ("I01".equals(messageType) && "000000".equals(resultCode)) {
                    extData.key = fields[fields.length - 1];
                    extData.value = fields[fields.length - 2];
                    if ("PJ".equals(extData.value)) {
                        extData.type = ProtocolType.PROTOCOL_TYPE_PJ;
                    }
                }
            }
            protocolInfo = extData;
            try {
                processor.close();
            } catch (IOException e) {
                Log.exceptionLog(e);
            }
            processor = processFactory.create(commsetting.getType(), commsetting, protocolInfo.type, getLog());
            processor.setProtocolType(protocolInfo);
            processor.setLastPackageRecvTimeout(ManageRequest.TimeOut);
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Msg = "PROCESS ERROR";
            return false;
        }

        return true;
    }

    /**
     * Process Transaction.
     * Sends the given raw request to the terminal and stores the raw responses in the result.
     * This is a synchronous call: the calling thread is blocked until it completes.
     *
     * @param request request
     * @return ProcessTransResult
     */
    public ProcessTransResult ProcessTrans(String request) {
        ArrayList<String> requests = new ArrayList<>();
        requests.add(request);
        return ProcessTrans(requests);
    }

    /**
     * Process Transaction.
     * Sends the given raw requests to the terminal and stores the raw responses in the result.
     * This is a synchronous call: the calling thread is blocked until it completes.
     *
     * @param requests requests
     * @return ProcessTransResult
     */
    public ProcessTransResult ProcessTrans(List<String> requests) {
        getLog().v("ProcessTrans Start...");
        if (POSListenerLauncher.getInstance().isProxyProcessing()) {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            getLog().v(m_transResult.Msg);
            getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        try {
            beforeProcessTrans();

            AbstractPosLink.isProcessing = true;

            timer = new MTimer();

            resetTransResult();

            clearResponses();

            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            String timeOut = commsetting.getTimeOut();

            try {
                timeoutMillis = Integer.parseInt(timeOut);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                timeoutMillis = -1;
            }

            getLog().v("SDK VERSION:V1.12.00_20220818; Timeout:" + timeoutMillis);
            currentCom = commsetting.getType();

            requestList.addAll(requests);

            processor = processFactory.create(currentCom, commsetting, getLog());

            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            processor.setReportedStatusListener(new ReportStatusListener() {
                @Override
                public void onReportStatus(int status) {
                    if (reportStatusListener != null) {
                        reportStatusListener.onReportStatus(status);
                    }
                }
            });

            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(timer, timeoutMillis);

            //start comm process
            if (processor instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }

            if (isCancel) {
                processor.CancelTrans();
            }
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                getLog().v(m_transResult.Msg);
            }

            if (processor.getResponses().size() > 0) {
                m_sResponse = processor.getResponses().get(0);
            }

            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;
                m_transResult.Responses = processor.getResponses();
                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResultCode.OK;
                }
            }

            currentCom = "";
            return m_transResult;
        } finally {
            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.exceptionLog(e);
                }
            }
            isCancel = false;
            AbstractPosLink.isProcessing = false;
            getLog().d("AbstrackPosLink End:" + "isProcessing=" + AbstractPosLink.isProcessing);
            afterProcessTrans();
            getLog().v("ProcessTrans End...");

        }


    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    /**
     * Method to excute task before called {@link #ProcessTrans()} or{@link #ProcessTrans(List)},
     * so we can do something like flag isProcessing,etc
     */
    protected abstract void beforeProcessTrans();

    /**
     * Method to execute after execute ProcessTrans.
     * So we can do some cleanup task.
     */
    protected abstract void afterProcessTrans();

    /**
     * Deserialize Response.
     */
    protected void unpackTrans() {
        String fs = "\u001c";
        String etx = "\u0003";
        String[] fields;
        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            getLog().e(m_transResult.Msg);
            return;
        }

        String msgVer = m_sResponse.substring(0, 3);
        if (!filterResponse(msgVer)) {
            return;
        }
        if (m_sResponse.contains(etx)) {
            int etxIndex = m_sResponse.lastIndexOf(etx);
            String subMsg = m_sResponse.substring(0, etxIndex);
            fields = subMsg.split(fs, -1);
        } else {
            fields = m_sResponse.split(fs, -1);
        }

        String tranCode = fields[0];
        int tmptranCode;
        if (tranCode.length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            } else {
                tmptranCode = 0;
            }
        } else {
            String strTranCode = tranCode.substring(1, 3);
            try {
                tmptranCode = Integer.parseInt(strTranCode);
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == ProcessType.PAYMENT) {
            int packCode;
            PaymentResponseUnpacker unpacker = new PaymentResponseUnpacker();

            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                getLog().e(m_transResult.Msg);
                return;
            }
            PaymentResponse = new PaymentResponse();
            packCode = unpacker.unpackPayment(tmptranCode, fields, PaymentResponse, PaymentRequest.TenderType);
            if (packCode < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack PaymentResponse Error =" + packCode);
                return;
            }

            try {
                String transTypeName = "TransType(NULL)";
                if ((PaymentRequest.TransType >= 0) && (PaymentRequest.TransType < POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES.length))
                    transTypeName = POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES[PaymentRequest.TransType];

                String edcTypeName = "TenderType(NULL)";
                if ((PaymentRequest.TenderType >= 0) && (PaymentRequest.TenderType < POSLinkCommon.TENDER_TYPE_NAMES.length))
                    edcTypeName = POSLinkCommon.TENDER_TYPE_NAMES[PaymentRequest.TenderType];

                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payment_" + edcTypeName + "_" + transTypeName + " Success!");
                } else {
                    getLog().e("Payment_" + edcTypeName + "_" + transTypeName + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.MANAGE) {
            int packCode;
            ManageResponseUnpacker unpacker = new ManageResponseUnpacker();
            ManageResponse = new ManageResponse();

            packCode = unpacker.unpack(tmptranCode, fields, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
            if (packCode < 0) {
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                getLog().e("unpack ManageResponse Error =" + packCode);
                return;
            }

            try {
                String transTypeName = "TransType(NULL)";
                if ((ManageRequest.TransType > 0) && (ManageRequest.TransType <= POSLinkCommon.MANAGE_TRANS_TYPE_NAMES.length))
                    transTypeName = POSLinkCommon.MANAGE_TRANS_TYPE_NAMES[ManageRequest.TransType - 1];

                String edcTypeName = "EDCType(NULL)";
                if ((ManageRequest.EDCType >= 0) && (ManageRequest.EDCType < POSLinkCommon.EDC_TYPE_NAMES.length))
                    edcTypeName = POSLinkCommon.EDC_TYPE_NAMES[ManageRequest.EDCType];

                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Manage_" + transTypeName + "_" + edcTypeName + " Success!");
                } else {
                    getLog().e("Manage_" + transTypeName + "_" + edcTypeName + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.BATCH) {
            int packCode;
            BatchResponseUnpacker unpacker = new BatchResponseUnpacker();
            BatchResponse = new BatchResponse();

            packCode = unpacker.unpackBatch(tmptranCode, fields, BatchResponse);
            if (packCode < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack BatchResponse Error =" + packCode);
                return;
            }

            try {
                String transTypeName = "TransType(NULL)";
                if ((BatchRequest.TransType > 0) && (BatchRequest.TransType <= POSLinkCommon.BATCH_TRANS_TYPE_NAMES.length))
                    transTypeName = POSLinkCommon.BATCH_TRANS_TYPE_NAMES[BatchRequest.TransType - 1];

                String edcTypeName = "EDCType(NULL)";
                if ((BatchRequest.EDCType >= 0) && (BatchRequest.EDCType < POSLinkCommon.TENDER_TYPE_NAMES.length))
                    edcTypeName = POSLinkCommon.TENDER_TYPE_NAMES[BatchRequest.EDCType];

                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Batch_" + transTypeName + "_" + edcTypeName + " Success!");
                } else {
                    getLog().e("Batch_" + transTypeName + "_" + edcTypeName + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.REPORT) {
            int packCode;
            ReportParser reportParser = new ReportParser();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }
            ReportResponse = new ReportResponse();
            packCode = reportParser.unpack(tmptranCode, fields, ReportResponse, ReportRequest.EDCType);
            if (packCode < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().e("unpack ReportResponse Error =" + packCode);
                return;
            }
            try {
                String transTypeName = "TransType(NULL)";
                if ((ReportRequest.TransType > 0) && (ReportRequest.TransType <= POSLinkCommon.REPORT_TRANS_TYPE_NAMES.length))
                    transTypeName = POSLinkCommon.REPORT_TRANS_TYPE_NAMES[ReportRequest.TransType - 1];

                String edcTypeName = "EDCType(NULL)";
                if ((ReportRequest.EDCType >= 0) && (ReportRequest.EDCType < POSLinkCommon.EDC_TYPE_NAMES.length))
                    edcTypeName = POSLinkCommon.EDC_TYPE_NAMES[ReportRequest.EDCType];

                String cardTypeName = "CardType(NULL)";
                if ((ReportRequest.CardType > 0) && (ReportRequest.CardType <= POSLinkCommon.CARD_TYPE_NAMES.length))
                    cardTypeName = POSLinkCommon.CARD_TYPE_NAMES[ReportRequest.CardType - 1];

                String paymentTypeName = "PaymentType(NULL)";
                if ((ReportRequest.PaymentType > 0) && (ReportRequest.PaymentType < POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES.length))
                    paymentTypeName = POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES[ReportRequest.PaymentType];

                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Report_" + transTypeName + "_" + edcTypeName + "_" + cardTypeName + "_" + paymentTypeName + " Success!");
                } else {
                    getLog().e("Report_" + transTypeName + "_" + edcTypeName + "_" + cardTypeName + "_" + paymentTypeName + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            int unpackCode;
            new CustomFormResponseUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid CustomFormRequest");
                return;
            }
            CustomFormResponse = new CustomFormResponse();
            unpackCode = CustomFormResponseUnpacker.unpack(tranCode, fields, CustomFormResponse);
            if (unpackCode < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack CustomFormManage Error =" + unpackCode);
                return;
            }
            if ("000000".equals(CustomFormResponse.ResultCode)) {
                getLog().v("CustomFormManage Success");
            } else {
                getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }
        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            int unpackCode;
            new MultipleCommandsUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResultCode.ERROR;
                ReportResponse = null;
                getLog().v("Invalid MultipleCommandsRequest");
                return;
            }
            MultipleCommandsResponse = new MultipleCommandsResponse();
            unpackCode = MultipleCommandsUnpacker.unpack(fields, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder, getLog());

            if (unpackCode < 0) {
                MultipleCommandsResponse = null;
                m_transResult.Code = ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                getLog().v("unpack MultipleCommands Error =" + unpackCode);
                return;
            }
            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                getLog().v("MultipleCommands Success");
            } else {
                getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }
        } else if (m_ProcessType == ProcessType.PAYLOAD){
            new PayloadResponseUnpacker();
            PayloadResponse = new PayloadResponse();

            PayloadResponseUnpacker.unpack(fields, PayloadResponse);
            try {
                if (PayloadResponse.ResultCode.compareTo("000000") == 0) {
                    getLog().v("Payload Success!");
                } else {
                    getLog().e("Batch Fail!,ResultTxt =" + PayloadResponse.ResultTxt);
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
        } else {
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            getLog().e(m_transResult.Msg);
            return;
        }

        m_transResult.Code = ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";

    }

    private void unpackPjResponse() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
            return;
        }
        try {
            CommResponseJsonEntity response = PoslinkGson.getGson().fromJson(m_sResponse, CommResponseJsonEntity.class);
            for (CommResponseJsonEntity.Response temp : response.getResponse()) {
                CommResponseJsonEntity.Properties pro = temp.getProperties();
                String command = temp.getCommand();
                // only the UploadResourceFile command is handled
                if ("UploadResourceFile".equals(command)) {
                    String responseCode = pro.getResponseCode();
                    String responseMsg = pro.getResponseMessage();
                    ManageResponse = new ManageResponse();
                    ManageResponse.ResultCode = responseCode;
                    ManageResponse.ResultTxt = responseMsg;
                    String edcTypeName = "EDCType(NULL)";

                    if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                        getLog().v("Manage_" + command + "_" + edcTypeName + " Success!");
                    } else {
                        getLog().e("Manage_" + command + "_" + edcTypeName + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                    }
                    m_transResult.Code = ProcessTransResultCode.OK;
                    m_transResult.Msg = responseMsg;
                } else {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    getLog().e(m_transResult.Msg);
                    return;
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            m_transResult.Code = ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            getLog().e(m_transResult.Msg);
        }
    }

    /**
     * Filter response.
     *
     * @param tranCode the response code
     */
    protected boolean filterResponse(String tranCode) {
        if (tranCode.equals("P00")) {
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if (m_sResponse.equals("HOST_CONNECT_ERROR") || m_sResponse.equals("POS_CONNECT_ERROR")) {
                    m_transResult.Code = ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;
                    return false;
                } else {
                    m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
                }
            }
        }
        return true;
    }

    public UploadResult uploadLog(String[] filePaths) {
        UploadResult uploadResult = new UploadResult();
        ProcessTransResult response = ProcessTrans(LogUploader.buildLrcToken());
        if (response.Code != ProcessTransResultCode.OK) {
            getLog().e(m_transResult.Msg);
            return uploadResult;
        }

        String[] fields;
        String responseString = response.Response;
        int etxIndex = responseString.indexOf("\u0003");
        if (etxIndex >= 0) {
            responseString = responseString.substring(0, etxIndex);
        }
        fields = responseString.split("\u001c", -1);
        String responseCode = fields[3];
        String responseMsg = fields[4];
        if (!"000000".equals(responseCode)) {
            getLog().e(responseMsg);
            return uploadResult;
        }
        responseMsg = fields[5];
        String errorCode = fields[6];
        getLog().v("Terminal Upload Status: " + errorCode);
        uploadResult.terminalUploadErrorCode = errorCode;

        if (StringUtils.isEmpty(responseMsg)) {
            return uploadResult;
        }

        int posLinkUploadCode = LogUploader.uploadLogs(responseMsg, filePaths, uploadResult);
        getLog().v("POSLink Upload Status: " + posLinkUploadCode);
        uploadResult.posLinkUploadErrorCode = String.valueOf(posLinkUploadCode);
        if (posLinkUploadCode == 0 && "0".equals(errorCode)) {
            uploadResult.isSuccessful = true;
        }
        return uploadResult;
    }

    public String getServerIP(String serverURL) {
        try {
            serverAddress = InetAddress.getByName(serverURL);
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            serverAddress = null;
            return null;
        }
        return serverAddress.getHostAddress();
    }

    enum ProcessType {
        UNKNOWN, PAYMENT, MANAGE, REPORT, BATCH, CUSTOMIZE_FORM, MULTIPLE,PAYLOAD
    }

    public interface ReportStatusListener {
        void onReportStatus(int status);
    }
}
