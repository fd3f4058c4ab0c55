package JalraTor;

// ThreadLocal holder providing the current LogSession for the calling thread
public final class CurrentContext
{
    /// <summary>
    /// Holds the context of the running thread.
    /// </summary>
    static class ContextLocal extends ThreadLocal
    {
        /**
         * The private constructor keeps every thread's value in the single static holder.
         */
        private ContextLocal() {
        }

        @Override
        public Object initialValue() {
            return null;
        }
    }

    private static ContextLocal holder = new ContextLocal();

    /// <summary>
    /// Clears the context for the current thread.
    /// </summary>
    public static void clear()
    {
        // Clearing should follow each unit of work on pooled threads, or a stale session stays
        // attached to the thread.
        holder.set(null);
    }

    public static void setContext(LogSession context) {
        holder.set(context);
    }

    /// <summary>
    /// Gets the <see cref="LogSession"/> for the current thread.
    /// </summary>
    public static LogSession getContext()
    {
        return (LogSession)holder.get();
    }
}
