/*
 * Lists the command outcomes, each carrying four flags: failure, finishing, context switch and
 * needs-form-item. Failure is set on NO_COMMANDS, FAILED, ERRORS, TOAST, CONTEXT_SWITCH and
 * FAIL_TEST; finishing only on FINISH; context switch only on STOP_EXECUTING; needs-form-item on
 * NEED_FORM_DATASET and NEED_FORMITEM. isDone is an identity check against DONE rather than a
 * flag.
 */
package com.garvalio.commands;

public enum CommandStatus {
    DONE(false, false, false, false),
    NO_COMMANDS(true, false, false, false),
    FAILED(true, false, false, false),
    ERRORS(true, false, false, false),
    TOAST(true, false, false, false),
    CONTEXT_SWITCH(true, false, false, false),
    /**
     * This is the only constant whose isContextSwitch returns true; CONTEXT_SWITCH itself reports
     * false there and true for isFailure.
     */
    STOP_EXECUTING(false, false, true, false),
    FINISH(false, true, false, false),
    SAVE_CHANGES(false, false, false, false),
    IGNORE_CHANGES(false, false, false, false),
    NEED_FORM_DATASET(false, false, false, true),
    NEED_FORMITEM(false, false, false, true),
    PASS_TEST(false, false, false, false),
    FAIL_TEST(true, false, false, false);


    private final boolean contextSwitch;
    private final boolean finishing;
    private final boolean failure;
    private final boolean needsFormItem;

    /**
     * Arguments run failure, finishing, contextSwitch, needsFormItem, which differs from the field
     * declaration order, so constants must list their flags in this order.
     */
    CommandStatus(boolean failure, boolean finishing, boolean contextSwitch, boolean needsFormItem) {
        this.failure = failure;
        this.finishing = finishing;
        this.contextSwitch = contextSwitch;
        this.needsFormItem = needsFormItem;
    }

    public boolean isContextSwitch() {
        return contextSwitch;
    }

    public boolean isFinishing() {
        return finishing;
    }

    public boolean needsFormItem() {
    return needsFormItem;}

    public boolean isFailure() {
        return failure;
    }

    public boolean isDone() {
        return this == DONE;
    }
}
