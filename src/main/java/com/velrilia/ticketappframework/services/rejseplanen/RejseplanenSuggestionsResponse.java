package com.velrilia.ticketappframework.services.rejseplanen;

import java.util.ArrayList;

/**
 * Answer to a place search. The list is never null, also when the return code is an error.
 */
public class RejseplanenSuggestionsResponse
{
    private final int returnCode;
    private final String errorMsg;
    private final ArrayList<RejseplanenLocation> suggestions;

    RejseplanenSuggestionsResponse(int returnCode, String errorMsg, ArrayList<RejseplanenLocation> suggestions)
    {
        this.returnCode = returnCode;
        this.errorMsg = errorMsg;
        this.suggestions = suggestions;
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

    public ArrayList<RejseplanenLocation> getSuggestions()
    {
        return suggestions;
    }
}
