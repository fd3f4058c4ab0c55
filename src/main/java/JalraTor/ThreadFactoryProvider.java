package JalraTor;

import java.util.concurrent.ThreadFactory;

/**
 * Process-wide holder for the factory used to create worker threads; there is one shared instance.
 */
public class ThreadFactoryProvider {

    public static final ThreadFactoryProvider INSTANCE = new ThreadFactoryProvider();

    private ThreadFactoryProvider() {
        this.threadFactory = new DefaultThreadFactory();
    }

    private ThreadFactory threadFactory;

    /**
     * The name is ignored and the scope is always created with null.
     */
    public OperationScope createSession(String threadFactoryName) {
        return new OperationScope(null);
    }

    public Thread newThread2(Runnable runnable) {
        return this.threadFactory.newThread(runnable);
    }

    /**
     * Null is ignored, so the current factory stays in place; a non-null factory is also passed to
     * SettingsBase, which the components start their threads with.
     */
    public void setThreadFactory(ThreadFactory threadFactory) {
        if (threadFactory != null) {
            this.threadFactory = threadFactory;
            SettingsBase.threadFactory = threadFactory;
        }
    }

    static class DefaultThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    }

}
