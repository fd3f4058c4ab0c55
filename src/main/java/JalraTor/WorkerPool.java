/*
 * Runs Transform tasks on daemon threads. submit gives a task straight to a new Worker while fewer
 * than maxWorkers have been started, and otherwise appends it to a FIFO queue. Each Worker runs
 * its first task, then pulls more through takeTask, blocking on queueLock while the queue is
 * empty, and exits on null or shutdown. queueLock guards the queue and shutdownFlag, workersLock
 * guards the worker list, and an optional listener receives lifecycle and per-task events.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkerPool
{
    private int maxWorkers;
    /**
     * Incremented for each started worker and never decremented, so once maxWorkers threads exist
     * every later submit queues its task, even if some workers have exited. It is volatile because
     * submit reads it without a lock.
     */
    private volatile int workerCount;
    
    public static final int STATE_INITIAL = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SHUTDOWN = 2;
    /**
     * Tasks are accepted while this is INITIAL or RUNNING; it becomes RUNNING only when a worker
     * thread enters run.
     */
    private volatile int state;
    
    private List<Worker> workers;
    private List<Transform> taskQueue;
    
    private WorkerPoolListener context;
    
    private Object queueLock = new Object();
    private Object workersLock = new Object();
    private boolean shutdownFlag;
    
    public WorkerPool(WorkerPoolListener context, int maxWorkers)
    {
        this.context = context;
        this.maxWorkers = maxWorkers;
        this.workerCount = 0;
        this.state = STATE_INITIAL;
        
        this.workers = new ArrayList<Worker>();
        this.taskQueue = new ArrayList<Transform>();
    }
    
	public void submit(Transform t)
    {
        Worker w = null;
        // The new worker gets t as its first task without queuing it. startWorker never returns
        // null, so the queue branch runs only at the cap, and after shutdown t is dropped.
        if(this.workerCount < this.maxWorkers && this.state <= STATE_RUNNING)
        {
            w = startWorker(t);
        }
        if(null == w && this.state <= STATE_RUNNING)
        {
            enqueueTask(t);
            if(this.isLogging())
            {
                this.log("add {0}", t.label());
            }
        }
    }

    public int getQueueSize()
    {
        return this.taskQueue.size();
    }
    
    public void shutdown()
    {
        if(this.isLogging())
        {
            this.log("begin shutdown", "");
        }
        // Setting the flag, clearing the queue and calling notifyAll happen under one lock, so
        // every worker waiting in takeTask wakes to an empty queue and returns null. A second call
        // sees the flag and returns at once.
        synchronized(this.queueLock)
        {
            if(!this.shutdownFlag)
            {
                this.state = STATE_SHUTDOWN;
                this.shutdownFlag = true;
                this.taskQueue.clear();
                this.queueLock.notifyAll();
            }
            else
            {
                return;
            }
        }
        
        // queueLock is released before this point because a finishing worker needs it in takeTask;
        // holding it here would keep each worker alive until its interruptAndJoin deadline.
        synchronized(this.workersLock)
        {
            Iterator iter = workers.iterator();
            while(iter.hasNext())
            {
                Worker w = (Worker)iter.next();
                w.interruptAndJoin();
            }
            this.workers.clear();
        }
        if(this.isLogging())
        {
            this.log("end shutdown", "");
        }
    }
    
    /**
     * Returns false, so every logging branch in this class is skipped; workers copy this value
     * into debug when they are built.
     */
    boolean isLogging()
    {
        return false;
    }
    
    private WorkerPoolListener getContext()
    {
        return this.context;
    }
    
    /**
     * State is rechecked under the lock because shutdown may have run after submit's check. notify
     * wakes one waiting worker, which is enough for one task.
     */
    private void enqueueTask(Transform t)
    {
        synchronized(this.queueLock)
        {
            if(this.state <= STATE_RUNNING)
            {
                this.taskQueue.add(t);
                Monitors.notifyMonitor(this.queueLock);
            }
        }
    }
    
    /**
     * Waits at most once. If the queue is still empty after waking, from shutdown's notifyAll or
     * an interrupt swallowed in waitMonitor, it returns null and that worker's loop ends. Taking
     * index 0 keeps the queue first in, first out.
     */
    private Transform takeTask(Worker currentWorker)
    {
        synchronized(this.queueLock)
        {
            if(this.shutdownFlag)
            {
                return null;
            }
            else
            {
                if(this.taskQueue.size() <= 0)
                {
                    if(this.isLogging())
                    {
                        this.logWith("[{0}] {1}", currentWorker.getLabel(), " <wait> ");
                    }
                    Monitors.waitMonitor(this.queueLock);
                }
                if(this.taskQueue.size() <= 0)
                {
                    return null;
                }
                else
                {
                    Transform task = this.taskQueue.get(0);
                    this.taskQueue.remove(task);
                    if(this.isLogging())
                    {
                        this.logWith("[{0}] {1}", currentWorker.getLabel(), " <get> ");
                    }
                    return task;
                }
            }
        }
    }
    
    /**
     * Runs under workersLock so the list and the count change together. attachThread must come
     * before start because the label is built from the thread id, and the daemon flag means these
     * threads do not keep the JVM running.
     */
    private Worker startWorker(Transform t)
    {
        Worker w = null;
        synchronized(this.workersLock)
        {
            w = new Worker(this, t);
            Thread tid = ThreadFactoryProvider.INSTANCE.newThread2(w);
            tid.setDaemon(true);
            w.attachThread(tid);
            this.workers.add(w);
            this.workerCount++;
            w.start();
            if(this.isLogging())
            {
                this.logWith("add worker {0} with {1}", w.getLabel(), t.label());
            }
        }
        return w;
    }
    
    private void log(String format, String arg0)
    {
        System.out.println(StringUtils3.format(format, new String[] { arg0 }));
    }
    
    private void logWith(String format, String arg0, String arg1)
    {
        System.out.println(StringUtils3.format(format, new String[] { arg0, arg1 }));
    }
    
    /**
     * Also serves as the ValueAccessor passed to each task, holding one result slot that each
     * later task can overwrite.
     */
    class Worker implements ValueAccessor, Runnable
    {
        private Object execLock = new Object();
        private Thread thread;
        private Transform task;
        private WorkerPool pool;
        private WorkerPoolListener context;
        
        private Object result;
        
        private boolean debug;
        private String label;
        
        public Worker(WorkerPool pool, Transform task)
        {
            this.pool = pool;
            this.task = task;
            this.context = this.pool.getContext();
            this.debug = this.pool.isLogging();
        }
        
        public void start()
        {
            notifyCreated();
            thread.start();
        }
        
        public void attachThread(Thread thread)
        {
            this.thread = thread;
            this.label = "[" + this.thread.getId() + "]";
        }
        
        public String getLabel()
        {
            return this.label; 
        }
        
        @Override
        public void run()
        {
            // Any worker that starts marks the whole pool RUNNING. The listener hears finished
            // here, and failed when the loop ends on a null task or on SHUTDOWN.
            this.pool.state = STATE_RUNNING;
            notifyRunning();
            
            while(this.task != null && this.pool.state != STATE_SHUTDOWN)
            {
                if(this.debug)
                {
                    this.pool.logWith("[{0}] <begin> {1}", this.label, this.task.label());
                }
                try
                {
                    this.execute(this, this.task);
                    if(this.debug)
                    {
                        this.pool.logWith("[{0}] <end> {1}", this.label, this.task.label());
                    }
                    this.task = this.pool.takeTask(this);
                }
                catch(ThreadDeath td)
                {
                }
            }
            notifyStopped();
            if(this.debug)
            {
                this.pool.log("[{0}] <exit>", this.label);
            }
        }
        
        /**
         * Polls isAlive with short sleeps for up to 10000 ms; past that it interrupts the thread
         * and returns without waiting further. For example, a task still running after 15 seconds
         * leaves this call at about 10 seconds with its thread alive.
         */
        public void interruptAndJoin()
        {
            try
            {
                Object syncTid = new Object();
                boolean alive = this.thread.isAlive();
                long timeBreak = System.currentTimeMillis() + 10000;
                while(alive)
                {
                    if(System.currentTimeMillis() > timeBreak)
                    {
                        this.thread.interrupt();
                        break;
                    }
                    else
                    {
                        StringUtils3.sleep(syncTid, 20);
                        alive = this.thread.isAlive();
                    }
                }
                if(this.pool.isLogging())
                {
                    this.pool.log("[{0}] interrupt", this.label);
                }
            }
            catch(ThreadDeath td)
            {
            }
            catch(Exception e)
            {
            }
        }
        
        @Override
        public Object getValue()
        {
            return this.result;
        }
        @Override
        public void setValue(Object value)
        {
            this.result = value;
        }
        
        /**
         * The listener sees stepStarted, then stepFailed on error, then stepFinished from finally
         * even after a failure. Exceptions are reported as they are, other Throwables are wrapped
         * in a ConnectorException tagged Core, and ThreadDeath is swallowed without any report.
         */
        private void execute(ValueAccessor source, Transform transform)
        {
            synchronized(this.execLock)
            {
                notifyBeforeTask(transform);
                try
                {
                    if(this.pool.isLogging())
                    {
                        this.pool.logWith("[{0}] <exe> {1}", this.label, this.task.label());
                    }
                    transform.execute(this);
                }
                catch(ThreadDeath td)
                {
                }
                catch(Exception e)
                {
                    notifyTaskError(transform, e);
                }
                catch(Throwable t)
                {
                    notifyTaskError(transform, new ConnectorException("Core", StringUtils3.getMessage(t), t));
                }
                finally
                {
                    notifyAfterTask(transform);
                }
            }
        }
        
        private void notifyCreated()
        {
            if(this.context != null)
            {
                this.context.started(this);
            }
        }
        
        private void notifyRunning()
        {
            if(this.context != null)
            {
                this.context.finished(this);
            }
        }
        
        private void notifyStopped()
        {
            if(this.context != null)
            {
                this.context.failed(this);
            }
        }
        
        private void notifyBeforeTask(Transform transform)
        {
            if(this.context != null)
            {
                this.context.stepStarted(this, transform);
            }
        }
        
        private void notifyAfterTask(Transform transform)
        {
            if(this.context != null)
            {
                this.context.stepFinished(this, transform);
            }
        }
        
        private void notifyTaskError(Transform transform, Exception e)
        {
            if(this.context != null)
            {
                this.context.stepFailed(this, transform, e);
            }
        }
    }
    
    /**
     * notifyMonitor requires the caller to hold o's monitor, as enqueueTask does, or notify throws
     * IllegalMonitorStateException. waitMonitor swallows InterruptedException, which clears the
     * interrupt status, so callers must recheck their condition after it returns.
     */
    static class Monitors
    {
        public static void notifyMonitor(Object o)
        {
            o.notify();
        }
        
        public static void waitMonitor(Object o)
        {
            try
            {
                o.wait();
            }
            catch(InterruptedException e)
            {
            }
        }
    }
}
