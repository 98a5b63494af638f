/*
 * Carries the outcome of running a level of commands: a status, the command groups, the current
 * group, optional data and an optional previous result. Four shared constants cover the plain
 * DONE, NO_COMMANDS, FAILED and FINISH outcomes with every other field null. The static single
 * helpers and toSingle wrap a result in an rx Observable that emits it once. The copy constructor
 * keeps commands, current and data but does not carry previous.
 */
package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

import java.util.List;

import rx.Observable;

/**
 * Outcome of a level of commands, with the commands and the current group being applied.
 */
public class CommandResult {

    /**
     * The list reference is stored exactly as passed to the constructor.
     */
    public final List<CommandGroup> commands;
    public final CommandGroup current;
    public final CommandStatus status;
    /**
     * Read only by toString.
     */
    private final CommandResult previous;
    public final Object data;
    /**
     * In these shared instances commands, current and data are all null, so getCurrentItem returns
     * null and isDataOf returns false for them.
     */
    public static final CommandResult DONE_RESULT = new CommandResult(CommandStatus.DONE, null, null, null);
    public static final CommandResult NO_COMMANDS_RESULT = new CommandResult(CommandStatus.NO_COMMANDS, null, null, null);
    public static final CommandResult FAILED_RESULT = new CommandResult(CommandStatus.FAILED, null, null, null);
    public static final CommandResult FINISH_RESULT = new CommandResult(CommandStatus.FINISH, null, null, null);

    /**
     * copyFrom must be non-null, and the new result's previous is always null.
     */
    public CommandResult(CommandStatus status, CommandResult copyFrom) {
        this(status, copyFrom.commands, copyFrom.current, copyFrom.data);
    }

    public static Observable<CommandResult> doneSingle() {
        // Each subscription emits the same shared DONE_RESULT instance.
        return Observable.just(DONE_RESULT);
    }

    public static final Observable<CommandResult> failedSingle() {
        return Observable.just(FAILED_RESULT);
    }

    public static final Observable<CommandResult> noCommandsSingle() {
        return Observable.just(NO_COMMANDS_RESULT);
    }

    public CommandResult(CommandStatus status, List<CommandGroup> commands, CommandGroup current, Object data) {
        this(status,commands,current,data,null);
    }

    public CommandResult(CommandStatus status, List<CommandGroup> commands, CommandGroup current, Object data, CommandResult previous) {
        this.status = status;
        this.commands = commands;
        this.current = current;
        this.data = data;
        this.previous = previous;
    }

    public Observable<CommandResult> toSingle() {
        return Observable.just(this);
    }

    public CommandType getCurrentItem() {
        // Returns null when there is no current group; otherwise it returns that group's root
        // command.
        return current != null ? current.getRootCmd() : null;
    }

    public boolean isDataOf(FormDataSet formDataSet) {
        // Compares by identity, so an equal but distinct FormDataSet yields false, and a null
        // argument yields false because data must be non-null.
        return data != null && (data instanceof FormDataSet) && data == formDataSet;
    }

    public CommandGroup getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        // previous is printed through its own toString, so a chain of results prints as nested
        // CommandResult{...} text.
        return "CommandResult{" +
                (current == null ? "" : "cur=" + current + ",") +
                " result=" + status +
                (previous != null ? " cr=" + previous : "") +
                '}';
    }
}
