package net.shibboleth.idp.plugin.authn.test.flow.mock;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

import org.springframework.util.Assert;
import org.springframework.webflow.engine.ActionState;
import org.springframework.webflow.engine.EndState;
import org.springframework.webflow.engine.Flow;
import org.springframework.webflow.engine.RequestControlContext;
import org.springframework.webflow.engine.Transition;
import org.springframework.webflow.engine.support.DefaultTargetStateResolver;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.FlowExecutionException;

/** Utility to build a Mock/No-op flow. */
public final class MockFlowBuilder {

    /** Constructor. */
    private MockFlowBuilder() { }
    
    /**
     * Build an empty flow definition that fires immediately to the proceed transition.
     * 
     * @param flowId the Flow ID
     * @return  the newly built Flow
     */
    @Nonnull
    public static Flow MockNoOpFlow(@Nonnull @NotEmpty final String flowId) {
      // Only null is rejected here; an empty ID passes this check.
      Assert.notNull(flowId, "Flow to mock must have an ID");
      
      final Flow flow = new Flow(flowId);
      
      final ActionState endingStartState = new ActionState(flow, "noop-start-start") {
          protected void doEnter(final RequestControlContext context) throws FlowExecutionException {
              // Signal proceed as soon as the state is entered.
              final Event event = new Event(this, "proceed");
              // Handling the event during entry moves the flow on at once, so no action ever runs.
              context.handleEvent(event);
          }
      };
      // With no matching criteria this transition fires on any event and targets the end state
      // whose ID is "proceed".
      endingStartState.getTransitionSet().add(new Transition(new DefaultTargetStateResolver("proceed")));

      // The constructor registers the end state with the flow.
      new EndState(flow, "proceed");
     
      flow.setStartState(endingStartState);
      return flow;
    }

}
