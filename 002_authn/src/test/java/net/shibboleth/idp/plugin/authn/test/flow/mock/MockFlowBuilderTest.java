package net.shibboleth.idp.plugin.authn.test.flow.mock;

import org.springframework.webflow.engine.impl.FlowExecutionImplFactory;
import org.springframework.webflow.execution.FlowExecution;
import org.springframework.webflow.test.MockExternalContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests for {@link MockFlowBuilder}. */
public class MockFlowBuilderTest {

    /** The no-op flow, run by Web Flow's own executor, ends at once with proceed. */
    @Test public void testNoOpFlowEndsWithProceed() {
        final FlowExecution execution =
                new FlowExecutionImplFactory().createFlowExecution(MockFlowBuilder.MockNoOpFlow("mock-flow"));
        execution.start(null, new MockExternalContext());

        Assert.assertTrue(execution.hasEnded());
        Assert.assertEquals(execution.getDefinition().getId(), "mock-flow");
        Assert.assertEquals(execution.getOutcome().getId(), "proceed");
    }

}
