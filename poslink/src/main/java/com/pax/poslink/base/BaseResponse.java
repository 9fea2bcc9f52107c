/*
 * Base for typed responses: result code and text start empty, and processTransResult stays null
 * until setProcessTransResult is called.
 */
package com.pax.poslink.base;

import com.pax.poslink.ProcessTransResult;

public abstract class BaseResponse<T> {
    protected String resultCode;
    protected String resultTxt;
    protected ProcessTransResult processTransResult;

    public BaseResponse() {
        resultCode = "";
        resultTxt = "";
    }

    /**
     * Subclasses fill their fields from a message object of type T.
     */
    protected abstract void unpack(T obj);

    public ProcessTransResult getProcessTransResult() {
        return processTransResult;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    public void setProcessTransResult(ProcessTransResult processTransResult) {
        this.processTransResult = processTransResult;
    }
}
