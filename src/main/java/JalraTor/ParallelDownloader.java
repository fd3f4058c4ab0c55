/*
 * Downloads a list of result chunks over HTTP, with at most maxThreads downloads running at a
 * time. start seeds the worker pool with the first chunks. Each finished download copies its
 * pooled buffer, hands the bytes to the listener and pulls the next chunk through the lock-guarded
 * nextChunk, keeping the pool busy until the list runs out. waitForCompletion polls until the
 * completed count reaches the chunk count or the timeout passes, and shutdown stops the pool and
 * clears the buffers. Each chunk download retries on connection errors and fills its buffer, and
 * optionally a save file, through the response callbacks.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.ILogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads result chunks over HTTP in parallel.
 * 
 * <p>A typical usage pattern is to create object, start downloading, and wait for
 * completion.
 */
public final class ParallelDownloader {
	/**
	 * Error code used when the download link of a chunk has expired.
	 */
	public static final String DOWNLOAD_LINK_EXPIRED_CODE = "DOWNLOAD_LINK_EXPIRED";
	
	/**
	 * Chunks in the order given to start; nextChunkIndex points at the next one to hand out.
	 */
	private ArrayList<ChunkNode> chunks;
	private int activeCount;
	private int nextChunkIndex;
	/**
	 * Built in start from the largest chunk size and released in shutdown.
	 */
	private BufferPool chunkBufferPool;
	private ChunkWorkerListener threadPool;
	private ConnectionContext connection;
	private int maxThreads;
	private EventListener listener;
	private int timeoutMillis;
	/**
	 * Released once per delivered chunk to wake waitForCompletion early.
	 */
	private Semaphore completionSignal;
	/**
	 * Atomic because worker callbacks on different threads increment it; only onChunkData
	 * increments it, so only successful chunks count.
	 */
	private AtomicInteger completedCount = new AtomicInteger(0);
	
	/**
	 * Guards handing out the next chunk to download.
	 */
	private final Object lock = new Object();
	  
	public ParallelDownloader(EventListener resultSet, ConnectionContext connection) {
      this.listener = resultSet;
      activeCount = 0;
      nextChunkIndex = 0;
      chunks = new ArrayList<>();
      this.connection = connection;
      // The Timeout option is in seconds, default 60, giving 60000 ms; a value of 0 or less means
      // waitForCompletion has no deadline.
      this.timeoutMillis = connection.getIntOption("Timeout", 60) * 1000;
      
      // MaxThreads, default 5, sets both the pool size and how many chunks start seeds.
      this.maxThreads = connection.getIntOption("MaxThreads", 5);
      this.threadPool = new ChunkWorkerListener(this.maxThreads, this, this.connection);
	}
	
	/**
	 * Starts the downloader using specified array of chunks.
	 * 
	 * <p>Prepares the buffer pool and submits the first chunks, at most one per thread,
	 * to the thread pool.
	 */
	public void start(ChunkNode[] orderedDownloads) {
		// Tracks the largest dataSize: chunks of 1000, 4000 and 2500 give 4000, so the pool gets
		// 2000, 4000 and 6048.
		int chunkSize = 0;
		for (int idx = 0; idx < orderedDownloads.length; ++idx) {
			ChunkNode chunk = orderedDownloads[idx];
			chunkSize = Math.max(chunkSize, chunk.dataSize);
			chunks.add(chunk);
		}
		
		// Created before any worker is submitted, so onChunkData never finds it unset.
		this.completionSignal = new Semaphore(0, true);
		this.chunkBufferPool = new BufferPool(chunkSize / 2, chunkSize, chunkSize + 2048);
	  
		ILogger logger = connection.getLogger();
		if (logger != null && connection.getVerbosity() >= 2) {
	        logger.log(1, LogCategory.PARALLEL_DOWNLOAD,  "Starting parallel downloader, chunk number: " + chunks.size());
		}
		
		// Kick off the first maxThreads chunks
		for ( int idx = 0; idx < chunks.size() && idx < this.maxThreads; ++idx ) {
			// Seeding goes through nextChunk so the shared index advances and workers later
			// continue after the seeded chunks.
			ChunkNode chunk = nextChunk();
			if (chunk == null) {
				break;
			}
			
			HttpChunkDownloader thread = new HttpChunkDownloader(chunk, connection, this);
			this.threadPool.submit(thread);
		}
	}
	  
	public void waitForCompletion() throws ConnectorException {
		// A value of -1 marks that there is no deadline.
		long expires = -1L;
		if (this.timeoutMillis > 0)
			expires = System.currentTimeMillis() + (long) this.timeoutMillis;
		// An empty chunk list ends the wait at once.
		while (this.completedCount.get() < this.chunks.size()) {
			if (expires > 0L && System.currentTimeMillis() >= expires)
				throw new ConnectorException("CoreException", "It's timed out to download Arrow data");
			try {
				// A short poll lets the deadline be checked every 20 ms; interruption is swallowed
				// and the loop goes on. A released permit only wakes the loop; the wait ends once
				// completedCount reaches the chunk count.
				this.completionSignal.tryAcquire(20, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		} 
	}

	/**
	 * Shutdown the downloader and force all threads to terminate.
	 */
	public void shutdown() {
	    // Null checks let shutdown run more than once.
	    if (threadPool != null) {
    		ILogger logger = connection.getLogger();
    		if (logger != null && connection.getVerbosity() >= 2) {
    		        logger.log(1, LogCategory.PARALLEL_DOWNLOAD, "Shutting down parallel downloader");
    		}
		    // Stopping sets the listener's stopped flag, so finishing downloads no longer submit
		    // new chunks.
		    threadPool.stop();
		    threadPool = null;
	    }
	    if (chunkBufferPool != null) {
	  	  chunkBufferPool.clear();
	  	  chunkBufferPool = null;
	    }
	}

	/**
	 * Returns the next work chunk or null if there is no more
	 */
	private ChunkNode nextChunk() {
		ChunkNode result = null;

		// synchronized block: Need to ensure that no two threads get the same work.
		synchronized (lock) {
			if (this.nextChunkIndex >= this.chunks.size())
				return null;

			result = this.chunks.get(this.nextChunkIndex);
			++this.nextChunkIndex;
      	}

		return result;
    }
	
	/**
	 * Fetches a buffer of the given size from the buffer pool.
	 */
	private PooledBuffer getChunkBuffer(int size) {
		// Each download takes one buffer at the start of execute; stepFinished releases it after
		// copying the data out.
		return chunkBufferPool.acquire(size);
	}
	
	/**
	 * Error handler for chunk download error.
	 * 
	 * <p>This simply forwards the failure to the listener.
	 */
	private void onChunkError(int chunkIndex, Exception e) {
		if (this.listener != null) {
			this.listener.onError(chunkIndex, e);
		}
	}
	
	/**
	 * Handler for chunk download completion.
	 * 
	 * <p>Passes the downloaded bytes to the listener and signals the waiting thread.
	 */
	private void onChunkData(int chunkIndex, byte[] data) {
		// Counting before the listener call makes the last flag true for exactly one call: with 3
		// chunks, the call that raises the count to 3 passes true.
		int completed = this.completedCount.incrementAndGet();
		if (this.listener != null) {
			this.listener.onData(chunkIndex, data, completed == this.chunks.size());
			this.completionSignal.release();
		}
	}

	/**
	 * Receives worker pool events. Only stepFinished and stepFailed act: the first delivers data
	 * and refills the pool, the second reports the error.
	 */
	class ChunkWorkerListener implements WorkerPoolListener {
    
		private WorkerPool executor;
	
		private ConnectionContext connection;
		
		private ParallelDownloader owner;
		
		/**
		 * Set by stop and checked in stepFinished before another chunk is scheduled.
		 */
		private boolean stopped;
		
		public ChunkWorkerListener(int maxThreads, ParallelDownloader owner, ConnectionContext connection) {
			this.owner = owner;
			this.connection = connection;
			
			this.executor = new WorkerPool(this, maxThreads);
			this.stopped = false;
		}
		
		public void stop() {
			this.stopped = true;
			this.executor.shutdown();
			this.executor = null;
		}
		
		public void submit(HttpChunkDownloader downloader) {
			this.executor.submit(downloader);
		}
		
		@Override
		public void started(ValueAccessor res) {
			
		}
		
		@Override
		public void finished(ValueAccessor res) {
	      
		}
	
		@Override
		public void failed(ValueAccessor res) {
	      
		}
	  
		@Override
		public void stepStarted(ValueAccessor res, Transform step) {
	
		}
	  
		@Override
		public void stepFinished(ValueAccessor res, Transform step) {
			// Assumes each finished step is a chunk downloader, since only those are submitted
			// here.
			HttpChunkDownloader downloader = (HttpChunkDownloader)step;
			
			PooledBuffer buffer = downloader.getBuffer();
			// Only the bytes written so far are copied, so the pooled buffer can be released:
			// position 3000 in a 6048-byte buffer gives a 3000-byte array.
			byte[] chunkBuffer = new byte[buffer.getPosition()];
		    System.arraycopy(buffer.getBytes(), 0, chunkBuffer, 0, buffer.getPosition());
		    buffer.release();
		    
		    this.owner.onChunkData(downloader.getChunk().index, chunkBuffer);
		    	    	    
		    // Advance to the next chunk
		    if (this.stopped) {
		    	// The job is interrupted/cancelled
	            return;
	    	}
			
	        // put the chunk into queue
	        ChunkNode node = this.owner.nextChunk();
	        // The next chunk is submitted from this callback, so a worker slot is refilled only
	        // when a download succeeds.
	        if ( node != null ) {
	        	HttpChunkDownloader next = new HttpChunkDownloader(node, this.connection, this.owner);
	        	this.executor.submit(next);
		    	ILogger logger = this.connection.getLogger();
		        int verbosity = this.connection.getVerbosity();
		        if (logger != null && verbosity >= 2) {
		          StringBuilder builder = new StringBuilder();
		          builder.append("Start downloading Chunk#").append(node.index);
		          logger.log(2, LogCategory.PARALLEL_DOWNLOAD, builder.toString());
		        } 
	        }
		}
	  
		@Override
		public void stepFailed(ValueAccessor res, Transform step, final Exception error) {
			StringBuilder builder;
	
			if (this.connection.getLogger() != null && this.connection.getVerbosity() >= 2) {
				builder = new StringBuilder();
				builder.append(step.label());
				builder.append(" failed. Error: ");
				builder.append(StringUtils3.describe(error));
	
				this.connection.getLogger().log(2, LogCategory.PARALLEL_DOWNLOAD, builder.toString());
			}
	      
			if (step instanceof HttpChunkDownloader) {
				HttpChunkDownloader downloader = (HttpChunkDownloader)step;
				this.owner.onChunkError(downloader.getChunk().index, error);
			}
		}
	}

	/**
	 * Downloads one chunk and also receives the HTTP response callbacks for it, writing the body
	 * into a pooled buffer.
	 */
	class HttpChunkDownloader implements ResponseHandler2, Transform {
	  
		private ChunkNode chunk;
	  
		private PooledBuffer buffer;
	  
		private ParallelDownloader owner;
	  
		private ConnectionContext connection;
	  
		/**
		 * Set by sendError, by a failed write in sendBytes, or by exhausted retries; execute
		 * throws it.
		 */
		private Exception error;
	  
		private long startTime;
	  
		/**
		 * Set only when the SaveChunk property is non-empty, as that directory joined with the
		 * file name index.chunk.
		 */
		private String saveFilePath;
	  
		private OutputStream output;
	  
		public HttpChunkDownloader(ChunkNode chunk, ConnectionContext connection, ParallelDownloader owner) {
			this.chunk = chunk;
			this.owner = owner;
			this.connection = connection;
			
		    String saveChunkDir = this.connection.getConnectionProperty("SaveChunk");
		    if (!StringUtils3.isNullOrEmpty(saveChunkDir)) {
		        this.saveFilePath = StringUtils3.joinPath(saveChunkDir, chunk.index +".chunk");
		    } 
		}
	  
		public ChunkNode getChunk() {
			return this.chunk;
		}
	  
		public PooledBuffer getBuffer() {
			return this.buffer;
		}
	  
		public long getStartTime() {
			return this.startTime;
		}
	  
		@Override
		public String label() {
			return StringUtils3.format("HttpChunkDownloader-{0}", new String[] {
						StringUtils3.intToString(this.chunk.index) });
		}
	  
		@Override
		public void execute(ValueAccessor accessor) throws Exception {
			int retryAfter, maxRetries;
			int numRetries = 0;
			retryAfter = RetryingExecutor.getRetryWaitTime(this.connection);
			maxRetries = RetryingExecutor.getMaxRetries(this.connection);
	    
		    this.startTime = System.currentTimeMillis();
		    // One buffer serves every attempt, because sendCode(1) rewinds it at the start of each
		    // response.
		    this.buffer = this.owner.getChunkBuffer(this.chunk.dataSize);
	    
			while (true) {
				try {
					// Counts attempts including the first: with maxRetries 3, failures on attempts
					// 1 to 3 retry, and a fourth failure gives up, so there are at most 4
					// attempts.
					numRetries++;
	        
					this.downloadOnce();
					// Record the chunk status and wake up threads waiting on the chunk
					synchronized (chunk) {
						// Status 2 is set after a successful download, and waiters on the chunk
						// are notified while its monitor is held.
						this.chunk.status = 2;	      
						StringUtils3.notifyWaiters(this.chunk);
					}
				} catch (ConnectorException cex) {		
					// Looks for a ConnectionException as the exception itself or first in its
					// cause chain. Without one, such as an expired-link error, the exception is
					// rethrown at once with no retry.
					ConnectionException cause = null;
					if (cex instanceof ConnectionException) {
						cause = (ConnectionException)cex;
					} else if (StringUtils3.hasCause(cex, ConnectionException.class)) {
						for (Throwable curr = cex.getCause(); curr != null; curr = curr.getCause()) {
							if (curr instanceof ConnectionException) {
								cause = (ConnectionException)curr;
								break;
							}	
						}	
					}
	        
					if (cause == null)
						throw cex;

					if (numRetries <= maxRetries) {
						// A positive retry-after from the failure replaces the configured wait and
						// stays in effect for later attempts.
						if (cause.getRetryAfter() > 0)
							retryAfter = cause.getRetryAfter(); 
            
						if (this.connection.getLogger() != null) {
							this.connection.getLogger().log(1, 
		                                                    LogCategory.PARALLEL_DOWNLOAD, 
		                                                    "Snowflake: " + MessageFormatter.format(
		                                                      "Retrying the request attempt number [{0}] after finding error: {1}",
		                                                      Integer.valueOf(numRetries), StringUtils3.describe(cause)));
						}
		            
						try {
							// An interrupted sleep is ignored and the retry goes ahead.
							Thread.sleep(retryAfter);
						} catch (InterruptedException iex) {} 
						continue;
					}         
					// Retries are used up, so the connection error is kept and thrown below.
					this.error = cause;
				} 
				// Also reached after a successful attempt, so an error recorded by a callback
				// during that attempt is still thrown.
				if (this.error != null)
					throw this.error; 
				return;
			} 
		}
	  
		@Override
		public void sendMessage(int userId, String message) {}
	  
		@Override
		public void sendIndexedMessage(String indexProperty, int row, String indexValue) {}

		@Override
		public void sendStatus(int code, String status) {}

		@Override
		public void sendError(int code, String description) {
			StringBuilder builder = new StringBuilder();
			builder.append("Connection error: ").append(code).append("description: ").append(description);
			this.connection.getLogger().log(2, LogCategory.PARALLEL_DOWNLOAD, builder.toString());
	      
			// The recorded error is thrown by execute once the request returns.
			this.error = new ConnectorException("CoreException", 
			                                    StringUtils3.format("Code: {0}, description: {1}", new String[] {
					StringUtils3.intToString(code), description
			        }));
		}
	  
		@Override
		public void sendPair(String indexProperty, String indexValue) {}
	  
		@Override
		public void sendTriple(int code, String namespace, String domain) {}

		@Override
		public void sendFlags(String indexProperty, boolean[] flags) {}

		@Override
		public void sendRecord(String tag, String start, String pid, String parent, String details, boolean finished) {}

		@Override
		public void sendBlob(byte[] results, String indexProperty, String indexValue, String label, boolean[] flags) {}

		@Override
		public void sendText(String text) {}

		@Override
		public void sendCode(int code) {
			// Code 1 starts a response: the buffer is rewound so a retried attempt overwrites
			// earlier bytes, and the save file is opened if one is configured. A failed open
			// leaves no file copy.
			if (code == 1) {
				this.buffer.setPosition(0);
		      
				if (!StringUtils3.isNullOrEmpty(this.saveFilePath)) {
					try {
						this.output = new FileOutputStream(this.saveFilePath);
					} catch (IOException ex) {}
				} 
			} 
		}
	  
		@Override
		public void sendNumber(int status) {
		    // Status 1 closes the save file, if one is open, and clears the stream.
		    if (status == 1) {
		        if (this.output != null) {
		            try {
		              this.output.close();
		            } catch (IOException ex) {}
		            this.output = null;
		        } 
		    }
		}

		@Override
		public void sendNamedIndexed(String indexProperty, int row, String indexValue) {}

		@Override
		public void sendBytes(int code, byte[] buffer, int offset, int length) {
			// Only bytes sent with code 1 are kept; other codes are ignored.
			if (code != 1) {
				return;
			}  
			
			try {
				// Write to buffer
				this.buffer.write(buffer, offset, length);
		        
				// Write to optional file
				if (this.output != null) {
			          this.output.write(buffer, offset, length);
				}
			} catch (Exception ex) {
		        // A write failure is recorded rather than thrown, and execute raises it after the
		        // request.
		        this.error = ex;
			}
		}
	  
		private void downloadOnce() throws ConnectorException {
			// A positive expiry time that has passed fails at once with the expired-link code,
			// before any request is made.
			if (this.chunk.expiryTime > 0L && this.chunk.expiryTime < System.currentTimeMillis())
				throw new ConnectorException("DOWNLOAD_LINK_EXPIRED", 
	                                         "Download link expired, details: " + this.chunk.toString()); 
			HttpMessage request = createRequest();
			HttpRequest http = new HttpRequest(request);
			try {
				http.setResponseHandler(this);
	        
				long startTime = System.currentTimeMillis();
				// The response body arrives through this object's send callbacks, registered on
				// the line above.
				http.get();
	        
				// Log the download metrics
				ILogger logger = this.connection.getLogger();
				if (logger != null && this.connection.getVerbosity() >= 2) {
					// The rate is kilobytes over seconds: a 2048000-byte chunk fetched in 2 s logs
					// 2000 KB at 1000 KB/s.
					double payload = this.chunk.dataSize / 1024.0D;
					double duration = (System.currentTimeMillis() - startTime) / 1000.0D;
					double bandwidth = payload / duration;
		          
					StringBuilder builder = new StringBuilder();
					NumberFormat format = new DecimalFormat("#.00");
					
					builder.append("Download Chunk#").append(this.chunk.index).append(" ");
					builder.append(format.format(bandwidth)).append("(KB/S)").append(" total: ");
					builder.append(format.format(payload)).append("(KB)").append(", RowCount ");
					builder.append(this.chunk.rowCount).append(".");
		          
					this.connection.getLogger().log(2, 
					                                LogCategory.PARALLEL_DOWNLOAD, 
					                                builder.toString());
				} 
			} finally {
				// The request state is reset whether the download succeeds or throws.
				http.resetState();
			} 
		}
	  
		private HttpMessage createRequest() throws ConnectorException {			
			ResultRow row = RowBufferFactory.create();
			// The request is configured from a row filled with the connection's settings, then
			// pointed at the chunk URL.
			ConnectionStringParser.populateRow(row, this.connection);

			HttpMessage message = new HttpMessage(row, connection.getLogger());
			message.setUrl(this.chunk.url);
	      
			// The inbound buffer size is set only when the connection defines the HttpInBufferSize
			// option.
			Object resolvedBufferSize = connection.getDbOption(DbOptions.HttpInBufferSize);
			if (resolvedBufferSize != null) {
				message.setInBufferSize(((Integer)resolvedBufferSize).intValue());
			}
	      
			// Each header attached to the chunk is copied onto the request.
			if (!this.chunk.headers.isEmpty()) {
				Enumeration keys = this.chunk.headers.keys();
				while (keys.hasMoreElements()) {
		          String key = (String)keys.nextElement();
		          message.addHeader(key, this.chunk.headers.get(key));
				} 
			} 
			return message;
		}
	}
}
