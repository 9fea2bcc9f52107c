package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Several requests sent to the terminal in one M00 message; the replies come back in the same
 * order in MultipleCommandsResponse.responses.
 */
public class MultipleCommandsRequest {
    public List<BaseRequest> requests = new ArrayList<>();
}
