/*
 * Holds a set of QUIC transport parameters with local defaults, writes them as id/value entries,
 * and reads a peer's entries back into the same fields. encode always writes the stream-data,
 * data, stream-count, idle-timeout, payload-size and connection-id-limit entries. It writes the
 * rest only when they differ from defaults or are set, after one reserved entry with random
 * content. decode resets the limits first, fills each known id and skips other ids by their
 * length. toString prints the fields under their wire names.
 */
package JalraTor;

class TransportParameters {
   public byte[] originalDestinationConnectionId = SettingsBase.EMPTY_BYTES;
   public int maxIdleTimeout = 30000;
   public byte[] statelessResetToken = SettingsBase.EMPTY_BYTES;
   public int maxUdpPayloadSize = 1252;
   public int initialMaxData;
   public int initialMaxStreamDataBidiLocal;
   public int initialMaxStreamDataBidiRemote;
   public int initialMaxStreamDataUni;
   public int initialMaxStreamsBidi;
   public int initialMaxStreamsUni;
   public int ackDelayExponent;
   public int maxAckDelay;
   public boolean disableActiveMigration;
   public int preferredAddress;
   public int activeConnectionIdLimit;
   public byte[] initialSourceConnectionId = SettingsBase.EMPTY_BYTES;
   public byte[] retrySourceConnectionId = SettingsBase.EMPTY_BYTES;

   public TransportParameters() {
      // ackDelayExponent starts at 3, the value encode leaves out. maxAckDelay starts at 26, which
      // differs from the 25 encode leaves out, so it is sent by default.
      this.initialMaxData = 786432;
      this.initialMaxStreamDataBidiLocal = 524288;
      this.initialMaxStreamDataBidiRemote = 524288;
      this.initialMaxStreamDataUni = 524288;
      this.initialMaxStreamsBidi = 100;
      this.initialMaxStreamsUni = 100;
      this.ackDelayExponent = 3;
      this.maxAckDelay = 26;
      this.disableActiveMigration = false;
      this.preferredAddress = 0;
      this.activeConnectionIdLimit = 4;
   }

   public byte[] encode() {
      VarIntBuffer buf = new VarIntBuffer();
      // reserved parameter id of the form 27 + 31 * N with random content
      int size = 27 + 31 * StringUtils3.randomInt(100);
      // The reserved entry is written as its id, a random length and that many random bytes. For
      // example, randomInt values of 2 and 5 give id 89 followed by five random bytes.
      int cidLength = StringUtils3.randomInt(16);
      buf.writeVarInt((long)size);
      buf.writeVarInt((long)cidLength);
      buf.writeBytes(CryptoUtils.randomBytes(cidLength));
      // writePair carries the integer parameters. The flag and the token below are written by hand
      // as id, length and bytes.
      buf.writePair(5L, this.initialMaxStreamDataBidiLocal);
      buf.writePair(6L, this.initialMaxStreamDataBidiRemote);
      buf.writePair(7L, this.initialMaxStreamDataUni);
      buf.writePair(4L, this.initialMaxData);
      buf.writePair(8L, this.initialMaxStreamsBidi);
      buf.writePair(9L, this.initialMaxStreamsUni);
      buf.writePair(1L, this.maxIdleTimeout);
      buf.writePair(3L, this.maxUdpPayloadSize);
      if (this.maxAckDelay != 25) {
         buf.writePair(11L, this.maxAckDelay);
      }

      if (this.ackDelayExponent != 3) {
         buf.writePair(10L, this.ackDelayExponent);
      }

      // The migration flag has zero length: its presence alone means true.
      if (this.disableActiveMigration) {
         buf.writeVarInt(12L);
         buf.writeVarInt(0L);
      }

      // The stateless reset token is sent only when it is exactly 16 bytes long, so the empty
      // default is left out.
      if (this.statelessResetToken.length == 16) {
         buf.writeVarInt(2L);
         buf.writeVarInt(16L);
         buf.writeBytes(this.statelessResetToken);
      }

      // Empty connection ids are omitted. Present ones follow their id through writeBytes2 rather
      // than a separate length write.
      if (this.originalDestinationConnectionId.length > 0) {
         buf.writeVarInt(0L);
         buf.writeBytes2(this.originalDestinationConnectionId);
      }

      buf.writePair(14L, this.activeConnectionIdLimit);
      if (this.initialSourceConnectionId.length > 0) {
         buf.writeVarInt(15L);
         buf.writeBytes2(this.initialSourceConnectionId);
      }

      return buf.toByteArray();
   }

   /**
    * Limits, idle timeout and connection-id limit are cleared to 0, and payload size is set to
    * 65527, so any of these the peer leaves out read as those values. Fields that aren't reset
    * keep their earlier values unless they are present, including the ack settings, the migration
    * flag, the token and the ids.
    */
   public void decode(byte[] encoded) {
      VarIntBuffer buf = new VarIntBuffer(encoded);
      this.maxIdleTimeout = 0;
      this.maxUdpPayloadSize = 65527;
      this.initialMaxData = 0;
      this.initialMaxStreamDataBidiLocal = 0;
      this.initialMaxStreamDataBidiRemote = 0;
      this.initialMaxStreamDataUni = 0;
      this.initialMaxStreamsBidi = 0;
      this.initialMaxStreamsUni = 0;
      this.activeConnectionIdLimit = 0;

      // Each entry starts with a varint id. Integer values are read with readSizedVarInt, while
      // byte fields and unlisted ids read a varint length and then that many bytes; this is how
      // reserved and unknown ids are skipped.
      while (buf.remaining() > 0) {
         switch ((int)buf.readVarInt()) {
            case 0:
               this.originalDestinationConnectionId = buf.readBytes((int)buf.readVarInt());
               break;
            case 1:
               this.maxIdleTimeout = (int)buf.readSizedVarInt();
               break;
            case 2:
               this.statelessResetToken = buf.readBytes((int)buf.readVarInt());
               break;
            case 3:
               this.maxUdpPayloadSize = (int)buf.readSizedVarInt();
               break;
            case 4:
               this.initialMaxData = (int)buf.readSizedVarInt();
               break;
            case 5:
               this.initialMaxStreamDataBidiLocal = (int)buf.readSizedVarInt();
               break;
            case 6:
               this.initialMaxStreamDataBidiRemote = (int)buf.readSizedVarInt();
               break;
            case 7:
               this.initialMaxStreamDataUni = (int)buf.readSizedVarInt();
               break;
            case 8:
               this.initialMaxStreamsBidi = (int)buf.readSizedVarInt();
               break;
            case 9:
               this.initialMaxStreamsUni = (int)buf.readSizedVarInt();
               break;
            case 10:
               this.ackDelayExponent = (int)buf.readSizedVarInt();
               break;
            case 11:
               this.maxAckDelay = (int)buf.readSizedVarInt();
               break;
            case 12:
               // Any length other than zero for the migration flag raises a ProtocolException.
               if (buf.readVarInt() != 0L) {
                  throw new ProtocolException(-1, "wrong length for disable_active_migration");
               }

               this.disableActiveMigration = true;
               break;
            case 13:
               // Id 13 is read and discarded without storing anything.
               buf.readBytes((int)buf.readVarInt());
               break;
            case 14:
               this.activeConnectionIdLimit = (int)buf.readSizedVarInt();
               break;
            default:
               buf.readBytes((int)buf.readVarInt());
         }
      }

   }

   @Override
   public String toString() {
      // Byte fields print as hex, and preferred_address prints as a fixed placeholder instead of
      // its value.
      return "original_destination_connection_id(" + StringUtils3.toHex(this.originalDestinationConnectionId) + ") " + "max_idle_timeout(" + this.maxIdleTimeout + ") " + "stateless_reset_token(" + StringUtils3.toHex(this.statelessResetToken) + ") " + "max_udp_payload_size(" + this.maxUdpPayloadSize + ") " + "initial_max_data(" + this.initialMaxData + ") " + "initial_max_stream_data_bidi_local(" + this.initialMaxStreamDataBidiLocal + ") " + "initial_max_stream_data_bidi_remote(" + this.initialMaxStreamDataBidiRemote + ") " + "initial_max_stream_data_uni(" + this.initialMaxStreamDataUni + ") " + "initial_max_streams_bidi(" + this.initialMaxStreamsBidi + ") " + "initial_max_streams_uni(" + this.initialMaxStreamsUni + ") " + "ack_delay_exponent(" + this.ackDelayExponent + ") " + "max_ack_delay(" + this.maxAckDelay + ") " + "disable_active_migration(" + this.disableActiveMigration + ") " + "preferred_address(...) " + "active_connection_id_limit(" + this.activeConnectionIdLimit + ") " + "initial_source_connection_id(" + StringUtils3.toHex(this.initialSourceConnectionId) + ") " + "retry_source_connection_id(" + StringUtils3.toHex(this.retrySourceConnectionId) + ")";
   }
}
