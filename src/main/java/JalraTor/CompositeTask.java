/*
 * Advances a fixed array of CommandResult tasks in array order and keeps a running total of the
 * position each reports right after it advances.
 */
package JalraTor;

final class CompositeTask implements CommandResult
{
    private final CommandResult[] tasks;
    private long duration;

    public CompositeTask(CommandResult[] tasks)
    {
        this.tasks = tasks;
        this.duration = 0;
    }

    @Override
    public void advance() throws RuntimeException
    {
        // A task that throws stops the loop, so later tasks are not advanced, and the sums already
        // added stay in duration.
        for (CommandResult task : tasks)
        {
            task.advance();

            this.duration += task.position();
        }
    }

    @Override
    public long position()
    {
        return this.duration;
    }
}
