/*
 * Shared state and helpers for transport-specific transaction processes. It holds the result, the
 * timer deadlines, the request and response lists, the cancel flag and the reported status.
 * initTran must run before isTimeout or isTimeoutForLastPackage, because it resets the timer and
 * computes the end ticks those checks compare against. Subclasses implement process().
 */
package com.pax.poslink;

import com.pax.poslink.internal.ExtDataEntry;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {

    protected ProcessTransResult transResult;
    protected ProtocolType protocolType;

    protected static String PJ_HEADER_LENGTH = "";
    /**
     * PAYMENT_JSON_DATA_SIZE = MAX_BASE64_BLOCK * 3 / 4
     */
    protected int PJ_DATA_SIZE;

    public ProcessBase() {
        transResult = new ProcessTransResult();
        protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
        PJ_DATA_SIZE = 45000;
    }

    /**
     * Returns true only when elapsed milliseconds strictly exceed timeout. If exactly timeout ms
     * have passed, it still returns false.
     */
    protected static boolean isTimeout(long start, int timeout) {

        boolean flag = false;
        long end = System.currentTimeMillis();
        if (timeout < (end - start)) {
            flag = true;
        }

        return flag;
    }

    public ProcessTransResult getTransResult() {
        return transResult;
    }

    public void setTransResult(ProcessTransResult transResult) {
        this.transResult = transResult;
    }

    public void setProtocolType(ExtDataEntry protocolConfig) {
        this.protocolType = protocolConfig.type;

        // The config key is parsed as a block size and converted by 3/4 with integer division
        // first. For example, "60000" gives 60000/4*3 = 45000, and "10" gives 2*3 = 6. A parsed 0
        // keeps the current size.
        int dataSize = StringUtils.parseInt(protocolConfig.key);
        if (dataSize != 0) {
            this.PJ_DATA_SIZE = dataSize / 4 * 3;
        }
    }

    public void setLastPackageRecvTimeout(String timeOutStr) {
        int timeOutValue = StringUtils.parseInt(timeOutStr);
        // Any value outside 200 to 9999 falls back to 1200. The result is stored times 100, so
        // 1200 becomes 120000, and initTran later divides it by MTimer.TICK_MS.
        if (timeOutValue < 200 || timeOutValue > 9999) {
            timeOutValue = 1200;
        }

        lastPackageTimeOut = timeOutValue * 100;
    }

    /**
     * -1 means "not set". initTran treats an unset timeout as no deadline.
     */
    protected int timeOut = -1;
    protected int lastPackageTimeOut = -1;

    private MTimer timer = null;
    protected int end = -1;
    protected int lastPackageEnd = -1;
    protected ArrayList<String> requestsList = new ArrayList<>();

    protected String response = "";
    protected List<String> responses = new ArrayList<>();

    /**
     * CancelTrans sets this to 1 and close resets it to 0. Subclasses decide when to check it.
     */
    protected int cancelFlag = 0;

    protected int reportedStatus = -1;
    /**
     * Set alongside reportedStatus. GetReportedStatus clears it, so each reported status is
     * returned once.
     */
    protected boolean hasReportedStatus = false;
    protected AbstractPosLink.ReportStatusListener reportStatusListener;

    private LogStaticWrapper.ILog logger;

    public void initTimer(MTimer timer, int timeOut) {
        this.timer = timer;
        this.timeOut = timeOut;

    }

    public void purgeAndCancel(MTimer timer) {
        this.timer = timer;
        if (this.timer != null) {
            this.timer.purgeAndCancel();
        }
    }

    public void close() throws IOException {
        cancelFlag = 0;
    }

    protected int getTimerTick() {
        if (timer == null) {
            return 0;
        }

        return timer.getTick();
    }

    protected void setTimerTick(int ticks) {
        if (timer != null) {
            timer.setTick(ticks);
        }
    }

    public ArrayList<String> getRequestList() {
        return requestsList;
    }

    public void setRequestList(ArrayList<String> requestlist) {
        requestsList = requestlist;
    }

    public String getResponse() {
        return response;
    }

    protected void setResponse(String response) {
        this.response = response;
    }

    public List<String> getResponses() {
        return responses;
    }

    public void setResponses(List<String> responses) {
        this.responses = responses;
    }

    protected void addResponse(String response) {
        responses.add(response);
    }

    protected void clearResponses() {
        responses.clear();
    }

    protected boolean isTimeout() {
        // With no timer this never times out. Otherwise it marks the result as TimeOut with the
        // TIME_OUT message, but only once the tick passes end.
        if (timer == null || end >= timer.getTick()) {
            return false;
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = ProcessTransResult.TIME_OUT;


        return true;
    }

    protected boolean isTimeoutForLastPackage() {
        if (timer == null || lastPackageEnd >= timer.getTick()) {
            return false;
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = ProcessTransResult.TIME_OUT;


        return true;
    }

    protected void initTran() {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        reportedStatus = -1;
        hasReportedStatus = false;

        // With no timer or no timeout, both the end tick and timeOut become Integer.MAX_VALUE, so
        // the tick never passes the deadline.
        if (timer == null || timeOut == -1) {
            end = Integer.MAX_VALUE;
            timeOut = Integer.MAX_VALUE;
        } else {
            // Resetting the tick to 0 makes end equal timeOut / TICK_MS, measured from this call.
            timer.setTick(0);
            end = timer.getTick() + timeOut / MTimer.TICK_MS;
        }

        if (lastPackageTimeOut != -1) {
            // The last-package deadline also counts from tick 0. Without a last-package timeout,
            // it matches the overall deadline.
            lastPackageEnd = lastPackageTimeOut / MTimer.TICK_MS;
        } else {
            lastPackageEnd = end;
        }
    }

    protected void packCancelCommand(StringBuffer sb) {
        String status = "";
        // Appends the status followed by its LRC character computed by POSLinkCommon.lrc.
        char lrc = POSLinkCommon.lrc(status);
        sb.append(status + lrc);
    }

    public int GetReportedStatus() {
        // Returns the status once and then -1 until a new status is reported.
        if (hasReportedStatus) {
            hasReportedStatus = false;
            return reportedStatus;
        }
        return -1;
    }

    public void setReportedStatusListener(AbstractPosLink.ReportStatusListener reportedStatusListener) {
        this.reportStatusListener = reportedStatusListener;
    }

    protected boolean checkNeedAbort(String response) {
        if (StringUtils.isEmpty(response)) {
            return false;
        }
        String[] resArray = response.split("");
        // Returns true only when the split gives at least three parts, the first equals the fixed
        // marker, and the third is anything other than "000000".
        if (resArray.length >= 3 && "".equals(resArray[0]) && !"000000".equals(resArray[2])) {
            return true;
        }
        return false;
    }

    public void CancelTrans() {
        cancelFlag = 1;
    }

    /**
     * Process transaction.
     *
     * @return Transaction result. ProcessTransResult.OK - Success, ProcessTransResult.TimeOut - Timeout.
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract ProcessTransResult process() throws IOException, InterruptedException;

    public void setLog(LogStaticWrapper.ILog log) {
        this.logger = log;
    }

    public LogStaticWrapper.ILog getLog() {
        // Falls back to the global LogStaticWrapper log when none was set.
        return logger == null ? LogStaticWrapper.getLog() : logger;
    }
}
