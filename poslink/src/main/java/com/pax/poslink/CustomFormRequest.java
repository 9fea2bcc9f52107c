/*
 * Holds the request fields for a custom-form command. CommandType lists the strings TransType can
 * carry, such as "RUN FORM". FormType starts as "1" and every other field starts empty. pack
 * returns the same object without converting anything.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

public class CustomFormRequest extends BaseRequest<CustomFormRequest> {

    public interface CommandType {
        String GET_FORM_LIST = "GET FORM LIST";
        String GET_VAR_LIST = "GET VAR LIST";
        String SET_VAR_LIST = "SET VAR LIST";
        String RUN_FORM = "RUN FORM";
    }

    public String TransType     = "";
    public String FormType      = "1";
    public String FormName      = "";
    public String VarList       = "";
    public String VarNameList   = "";
    public String TimeOut       = "";
    public String ContinuousScreen = "";

    public CustomFormRequest() {
        super();

    }


    @Override
    protected CustomFormRequest pack() {
        return this;
    }


}
