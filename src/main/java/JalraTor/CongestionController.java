/*
 * Keeps a congestion window and a count of bytes in flight for a QUIC connection, and moves
 * between slow start, congestion avoidance and recovery. Sends add to bytes in flight, acks remove
 * them and grow the window, and losses halve the window and start a recovery period. Only packets
 * with flaggedItems set are counted, with sourceType as their size and position as the value
 * compared with times. The window starts at ten 1200-byte datagrams. Persistent congestion among
 * lost packets sent after the first RTT sample resets it to two datagrams.
 */
package JalraTor;

import java.util.Vector;

class CongestionController
{
private int maxDatagramSize=1200;
private long bytesInFlight=0;
private long congestionWindow=0;
private long recoveryStartTime=0;
private long slowStartThreshold=Long.MAX_VALUE;
private long bytesAcked=0;
private QuicConnection connection=null;
private RttEstimator rttEstimator=null;
private String state="Slow Start";


public CongestionController(QuicConnection connection)
  {
  this.connection=connection;
  rttEstimator=this.connection.getRttEstimator();
  congestionWindow=initialWindow();
  }
 

/**
 * This goes negative when more bytes are in flight than the window allows, for example after the
 * window shrinks.
 */
public long getAvailableWindow()
  {
  return congestionWindow-bytesInFlight;
  }
 

public void onPacketSent(int sentBytes)
  {
  // Logs each time a send starts with nothing in flight.
  if (bytesInFlight==0) 
    logState("on congestion controller initialized");
  bytesInFlight+=sentBytes;
  }
 
  
public void onPacketsAcked(Vector packets)
  {
  for (int k=0;k<packets.size();k++)
    {
    SourceSnapshot p=(SourceSnapshot)packets.get(k);
    onPacketAcked(p);
    }
  }
 
 
public void onPacketAcked(SourceSnapshot packet)
  {
  // Only packets with flaggedItems set are counted in flight, so only those change the window.
  if (!packet.flaggedItems)
    return;

  bytesInFlight-=packet.sourceType;

  // While the connection drops packets, acks still free bytes in flight but don't grow the window.
  if (connection.shouldDropPackets())
    return;

  // Acks for packets sent up to the start of recovery free space but don't grow the window.
  if (inRecovery(packet.position))
    return;

  if (congestionWindow<slowStartThreshold)
    {
    state="Slow Start";
    // Slow start adds each acked packet's full size to the window.
    congestionWindow+=packet.sourceType;
    }
  else
    {
    state="Congestion Avoidance";
    // Avoidance adds one datagram per full window of acked bytes. Example: with a 12000 window,
    // 12500 acked bytes raise it to 13200 and carry 500 over.
    bytesAcked+=packet.sourceType;
    if (bytesAcked>=congestionWindow)
      {
      bytesAcked-=congestionWindow;
      congestionWindow+=maxDatagramSize;
      }
    }
  logState("On packet acked");
  }
 
  
public void onCongestionEvent(long sentTime)
  {
  if (inRecovery(sentTime))
    return;

  state="Recovery";
  // From this moment, packets sent up to now neither grow the window when acked nor start a new
  // congestion event.
  recoveryStartTime=System.currentTimeMillis();
  // Example: a 12000 window halves to 6000, while a 3000 window halves to 1500 but is held at the
  // 2400 minimum.
  slowStartThreshold=congestionWindow/2;
  congestionWindow=Math.max(slowStartThreshold,minimumWindow());
  connection.onTick();
  logState("on congestion event");
  }

 
public void onPacketsLost(Vector packets)
  {
  long maxLostPacketNumber=0;
  SourceSnapshot packet;
  for (int k=0;k<packets.size();k++)
    {
    packet=(SourceSnapshot)packets.get(k);
    if (packet.flaggedItems)
      {
      bytesInFlight-=packet.sourceType;
      maxLostPacketNumber=Math.max(maxLostPacketNumber,packet.position);
      }
    }

  // The largest lost position is checked against the recovery period, and zero means no counted
  // packet was lost.
  if (maxLostPacketNumber!=0)
    onCongestionEvent(maxLostPacketNumber);

  // Without an RTT sample, persistent congestion is not checked.
  if (rttEstimator.getFirstSampleTime()==0) 
    return; 

  Vector sortedPackets = new Vector();
  for (int k=0;k<packets.size();k++)
    {
    packet=(SourceSnapshot)packets.get(k);
    // Only packets sent after the first RTT sample are kept, and they stay in input order.
    if (packet.position>rttEstimator.getFirstSampleTime())
      sortedPackets.add(packet);
    }

  if (isPersistentCongestion(sortedPackets))
    {
    congestionWindow=minimumWindow();
    recoveryStartTime=0;
    state="Slow Start";
    logState("on packet lost (Persistent congestion is detected)");
    }
  }


  public void onPacketsDiscarded(Vector packets)
    {
    for (int k=0;k<packets.size();k++)
      {
      SourceSnapshot packet=(SourceSnapshot)packets.get(k);
      if (packet.flaggedItems)
        bytesInFlight-=packet.sourceType;
      }
    }
 
  
/**
 * A packet is in recovery if it was sent at or before the start of the current recovery period.
 */
private boolean inRecovery(long sentTime)
  {
  return sentTime <= recoveryStartTime;
  }
 

/**
 * Returns true if the packets form an unbroken run of consecutive packet numbers
 * whose sent times span more than the persistent congestion threshold.
 */
private boolean isPersistentCongestion(Vector ackElicitingPackets)
  {
  if (rttEstimator.getFirstSampleTime()==0)
    return false;

  /* Not enough packets to determine persistent congestion. */
  if (ackElicitingPackets.size()<2)
    return false;
 
  long containerTime=0;
  long persistentCongestionThreshold=persistentCongestionThreshold();
  boolean isPersistent=false;
  // Walks backward from the last packet. A gap in sourceLength ends the run as not persistent, and
  // the summed position differences must exceed the threshold. Example: sourceLength 7, 8, 9 at
  // positions 100, 200, 500 with threshold 350 sums 300, then 400, so it is persistent.
  SourceSnapshot startPacket=(SourceSnapshot)ackElicitingPackets.get(ackElicitingPackets.size()-1);
  SourceSnapshot endPacket;
  for (int k=ackElicitingPackets.size()-2;k>=0;k--)
    {
    endPacket=(SourceSnapshot)ackElicitingPackets.get(k);
    if (startPacket.sourceLength!=endPacket.sourceLength+1)
      {
      isPersistent=false;
      break;
      }
    containerTime+=startPacket.position-endPacket.position;
    if (containerTime>persistentCongestionThreshold) // The dropping time is higher than threshold so it is persistent congestion
      {
      isPersistent=true;
      break;
      }
    startPacket=endPacket;
    }
  return isPersistent;
  }
 

private int initialWindow()
  {
  return 10*maxDatagramSize;
  }
 

private int minimumWindow()
  {
  return 2*maxDatagramSize;
  }
  


/** Three times the probe timeout computed with the peer's max ack delay. */
private long persistentCongestionThreshold()
  {
  long maxAckDelay=connection.getPeerParams().maxAckDelay;
  return rttEstimator.getProbeTimeout(maxAckDelay)* 3;
  }
 

public void logState(String log)
  {
  // Output appears only when the connection enables congestion logging.
  if (connection.isCongestionLogging())
    connection.logDebug("[CONGESTION CONTROL] " + log + ", " + toString());
  }
 
  
public String toString()
  {
  return "State(" + state + "), BytesInFlight(" + bytesInFlight + "), CongestionWindow(" + congestionWindow + "), " +
         "SlowStartThresh(" + slowStartThreshold + "), CongestionRecoveryStartTime(" + recoveryStartTime + ")";
  }


}
