/*
 * Checks reversible procedures and functions. A composite runs its parts in order. On revert it
 * undoes only the parts that ran, last first, and keeps going past revert failures. Revert
 * receives the context and whether execution finished, and the privileged decorators forward both
 * execute and revert.
 */
package com.e1c.chassis.gears.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReversibleOperationsTest {

    /**
     * Shared log: Step writes to it through its context, and the anonymous part writes to it
     * directly because its revert gets no context.
     */
    private final List<String> log = new ArrayList<>();

    /** Logs what it does; throws from the step it is told to. */
    private final class Step extends AbstractReversibleProcedure<List<String>, IllegalStateException> {
        private final String name;
        private final boolean failExecute;
        private final boolean failRevert;

        Step(String name, boolean failExecute, boolean failRevert) {
            this.name = name;
            this.failExecute = failExecute;
            this.failRevert = failRevert;
        }

        /**
         * Logs before throwing, so a failing step still shows as run.
         */
        @Override
        protected void doExecute(List<String> context) {
            context.add("run " + name);
            if (failExecute) {
                throw new IllegalStateException(name + " failed");
            }
        }

        /**
         * executed is false when doExecute threw, which the log marks as "(partial)".
         */
        @Override
        protected void doRevert(List<String> context, boolean executed) {
            context.add("revert " + name + (executed ? "" : " (partial)"));
            if (failRevert) {
                throw new IllegalStateException(name + " revert failed");
            }
        }
    }

    @Test
    void revertUndoesThePartsThatRanLastFirst() {
        // Parts, in order: a fails on revert, b is written straight against the interface and also
        // fails on revert, c fails on execute, and d never fails.
        IReversibleProcedure<List<String>, IllegalStateException> composite =
                new CompositeReversibleProcedureBuilder<List<String>, IllegalStateException>()
                        .append(new Step("a", false, true))
                        .append(new IReversibleProcedure<List<String>, IllegalStateException>() {
                            @Override
                            public void accept(List<String> context) {
                                context.add("run b");
                            }

                            @Override
                            public void revert() {
                                log.add("revert b");
                                throw new IllegalStateException("b revert failed");
                            }
                        })
                        .append(new Step("c", true, false))
                        .append(new Step("d", false, false))
                        .build();

        // accept runs a and b, then c throws. The exception propagates out of accept, and d never
        // runs.
        assertThrows(IllegalStateException.class, () -> composite.accept(log));
        // revert visits c, b and a in reverse order, and c logs "(partial)" because its execute
        // threw. The exceptions from b and a do not leave revert. The second revert adds nothing
        // to the log.
        composite.revert();
        composite.revert();

        assertEquals(List.of("run a", "run b", "run c", "revert c (partial)", "revert b", "revert a"), log);
    }

    @Test
    void functionRevertGetsTheContextAndTheExecutedFlag() {
        // doExecute adds one entry to the empty log, so apply returns the size 1.
        AbstractReversibleFunction<List<String>, Integer> size = new AbstractReversibleFunction<>() {
            @Override
            protected Integer doExecute(List<String> context) {
                context.add("applied");
                return context.size();
            }

            @Override
            protected void doRevert(List<String> context, boolean executed) {
                context.add("reverted " + executed);
                throw new IllegalStateException("logged, not thrown");
            }
        };
        assertEquals(1, size.apply(log));
        // revert does not pass on the exception thrown by doRevert, and executed is true because
        // doExecute returned normally.
        size.revert();
        assertEquals(List.of("applied", "reverted true"), log);
    }

    /**
     * Suppresses the removal warnings raised by AccessController and AccessControlContext.
     */
    @SuppressWarnings("removal")
    @Test
    void privilegedDecoratorsRunAndRevertTheirTarget() {
        AccessControlContext context = AccessController.getContext();

        // The lambda is the procedure target; accept runs it with log as its argument under the
        // given context.
        new PrivilegedProcedureDecorator<List<String>, RuntimeException>(list -> list.add("procedure"), context)
                .accept(log);
        assertEquals("function", new PrivilegedFunctionDecorator<String, String>(s -> s, context).apply("function"));

        IReversibleProcedure<List<String>, IllegalStateException> procedure =
                new PrivilegedReversibleProcedureDecorator<>(new Step("p", false, false), context);
        procedure.accept(log);
        procedure.revert();

        List<String> reverted = new ArrayList<>();
        // doRevert records the context it receives, which shows the decorator hands the original
        // argument "abc" through to revert.
        IReversibleFunction<String, Integer> function = new PrivilegedReversibleFunctionDecorator<>(
                new AbstractReversibleFunction<String, Integer>() {
                    @Override
                    protected Integer doExecute(String context) {
                        return context.length();
                    }

                    @Override
                    protected void doRevert(String context, boolean executed) {
                        reverted.add(context);
                    }
                }, context);
        assertEquals(3, function.apply("abc"));
        function.revert();

        assertEquals(List.of("procedure", "run p", "revert p"), log);
        assertEquals(List.of("abc"), reverted);
    }
}
