package JalraTor;

final class CompositeTask implements Task
{
    private final Task[] tasks;
    private long duration;

    public CompositeTask(Task[] tasks)
    {
        this.tasks = tasks;
        this.duration = 0;
    }

    @Override
    public void run() throws RuntimeException
    {
        // Tasks run in order, and an exception stops the loop, so later tasks never run. Duration
        // builds up across calls and is never reset.
        for (Task task : tasks)
        {
            task.run();

            this.duration += task.getDuration();
        }
    }

    @Override
    public long getDuration()
    {
        return this.duration;
    }
}
