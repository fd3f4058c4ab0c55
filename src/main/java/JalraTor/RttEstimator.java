package JalraTor;

/**
 * Round-trip time estimate of a QUIC connection (RFC 9002, section 5), in milliseconds. Until the
 * first sample it holds the initial RTT of 333 ms.
 */
class RttEstimator {
	private static final long INITIAL_RTT = 333L;
	private static final long GRANULARITY = 1L;

	private long minRtt = 0L;
	private long smoothedRtt = INITIAL_RTT;
	private long rttVar = INITIAL_RTT / 2;
	private long firstSampleTime = 0L;

	/**
	 * Takes a sample: the time from sending the largest newly acknowledged packet to its ACK, and
	 * the ACK delay the peer reported. The delay is left out when it would bring the sample under
	 * the minimum RTT.
	 */
	public void update(long sample, long ackDelay, long now) {
		if (firstSampleTime == 0L) {
			minRtt = sample;
			smoothedRtt = sample;
			rttVar = sample / 2;
			firstSampleTime = now;
			return;
		}
		minRtt = Math.min(minRtt, sample);
		long adjusted = sample;
		if (sample >= minRtt + ackDelay) {
			adjusted = sample - ackDelay;
		}
		rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjusted)) / 4;
		smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
	}

	/**
	 * When the first sample was taken, or 0 before it.
	 */
	public long getFirstSampleTime() {
		return firstSampleTime;
	}

	public int getRoundTripTime() {
		return (int) smoothedRtt;
	}

	public long getProbeTimeout(long maxAckDelay) {
		return smoothedRtt + Math.max(4 * rttVar, GRANULARITY) + maxAckDelay;
	}
}
