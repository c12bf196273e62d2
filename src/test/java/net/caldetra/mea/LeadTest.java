package net.caldetra.mea;

import net.caldetra.mea.model.entity.lead.LeadRequest;
import net.caldetra.mea.network.request.LeadQuestionsRequest;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 34: a lead with its answers is created on the server. */
public class LeadTest extends ConventionTestBase {

    @Test
    public void leadWithAnswersIsCreated() {
        loginWithCurrentConvention();
        LeadRequest lead = new LeadRequest("p-201");
        lead.addAnswer("interest", "storage");
        final LeadQuestionsRequest request = new LeadQuestionsRequest() {
            @Override
            protected void interrupted() {
            }
        };
        String reply = (String) call(request, new LeadRequest[]{lead});
        assertTrue(reply, reply.contains("lead created"));
        assertEquals("success", request.getResult().getStatus());
    }
}
