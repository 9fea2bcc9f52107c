package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to a MultipleCommandsRequest: one response object per request, in request order (null
 * where a reply could not be unpacked).
 */
public class MultipleCommandsResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public List responses = new ArrayList<>();
}
