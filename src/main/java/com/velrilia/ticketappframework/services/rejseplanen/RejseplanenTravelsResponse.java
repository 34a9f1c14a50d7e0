package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

/**
 * Answer to a trip search. The list is never null, also when the return code is an error.
 */
public class RejseplanenTravelsResponse
{
    private final int returnCode;
    private final String errorMsg;
    private final ArrayList<RejseplanenTrip> travels;

    RejseplanenTravelsResponse(int returnCode, String errorMsg, ArrayList<RejseplanenTrip> travels)
    {
        this.returnCode = returnCode;
        this.errorMsg = errorMsg;
        this.travels = travels;
    }

    /** -1 on success, else one of RejseplanenInterface's error codes. */
    public int getReturnCode()
    {
        return returnCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public ArrayList<RejseplanenTrip> getTravels()
    {
        return travels;
    }
}
