/*
 * Serializes a LeadRequest to JSON, posts it to the lead creation endpoint and returns the raw
 * response body. It also keeps the parsed Response for getResult. send must run before parsing
 * because it creates the mResponse buffer.
 */
package net.caldetra.mea.network.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.model.entity.lead.LeadRequest;
import net.caldetra.mea.model.entity.register.Response;
import net.caldetra.mea.settings.GlobalPreferences;

public abstract class LeadQuestionsRequest extends BaseRequest<LeadRequest, Void, String> {

    private Response mResult;

    private ObjectMapper mapper = new ObjectMapper();
    private StringBuilder mResponse;



// ------------------------------------------>

    @Override
    protected String doInBackground(LeadRequest... params) {
        super.doInBackground(params);
        // The status from send is not checked, so the body is returned whatever the status.
        send(params[0]);
        try {
            // A parse failure leaves mResult at its earlier value, null for a fresh task.
            mResult = mapper.readValue(mResponse.toString(), Response.class);
        } catch (Exception ignore) {}
        return mResponse.toString();
    }

// ------------------------------------------>

    private int send(LeadRequest questions) {
        // If serialization fails, requestJson stays null and is posted as null.
        String requestJson = null;
        mResponse = new StringBuilder();

        try {
            requestJson = mapper.writeValueAsString(questions);
        } catch (JsonProcessingException ignore) {}

        // The last argument is the convention and the login identifier joined by "/", so login
        // data must exist.
        return mRequestHelper.makePostRequest("https://app-cms.example/conference/api/lead/create/" , mResponse, requestJson, GlobalPreferences.getInstance().getCurrentConventionString() + "/" + SessionController.getInstance().getLoginData().getIdentifier());
    }

// ------------------------------------------>

    public Response getResult() { return mResult; }

}
