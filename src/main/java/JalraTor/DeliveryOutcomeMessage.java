package JalraTor;

/** This class declares typed properties used to format an outbound AMQP 1.0
 * delivery outcome. <p>
 * Note: properties can only be set from within the MessageIn event handler.
 */
class DeliveryOutcomeMessage extends MessageBase
{
   private String  errorCondition       = "";
   private String  errorDescription     = "";
   private boolean deliveryFailed       = false;
   private boolean undeliverableHere    = false;
   private String  messageAnnotations   = "";
   private int     outcomeCode          = 0;
   private boolean inHandler = false;

/**
 * Maps the descriptor code of this message to an outcome code.
 *
 * @return the outcome code, or -1 if the descriptor code is not recognized.
 */
public int getOutcome()
   {
      // Reads the outcome from the descriptor already on the message, not from the outcomeCode
      // field. For example, descriptor 0x25 gives 1.
      switch((int) getDescriptorCode())
      {
         case 0x23: return 4;
         case 0x24: return 0;
         case 0x25: return 1;
         case 0x26: return 2;
         case 0x27: return 3;
         default: return -1;
      }
   }

/**
 * Message encoder: writes the outcome selected by the outcome code.
 */
@Override
public byte[] encode()
   {
      // An outcomeCode outside 0 to 3 writes no descriptor or body, and only the base encoding is
      // returned.
      switch (outcomeCode)
      {
         case 0:
            writeDescriptor(encodeDescriptor(0x24));
            // Outcomes 0 and 2 write the single byte 0x45 after the descriptor. Outcomes 1 and 3
            // write 0xC0 followed by list items.
            writeByte(0x45);
            break;

         case 1: // Rejected
            writeDescriptor(encodeDescriptor(0x25));
            writeByte(0xC0);
            // Item 0 holds the condition and description as one Symbol. getRejectCondition and
            // getRejectDescription read it back from that same slot.
            writeItem(new Symbol(errorCondition, errorDescription), 0);
            break;

         case 2:
            writeDescriptor(encodeDescriptor(0x26));
            writeByte(0x45);
            break;

         case 3: // Modified
            writeDescriptor(encodeDescriptor(0x27));
            writeByte(0xC0);
            // Items 0 and 1 are the two flags, and the getters isDeliveryFailed and
            // isUndeliverableHere read the same indexes.
            writeItem(encodeBoolean(deliveryFailed), 0);
            writeItem(encodeBoolean(undeliverableHere), 1);
            // Annotations are written as item 2 only when they are non-empty and parse as JSON.
            // Malformed JSON throws error 202 while encoding.
            if (!StringUtils3.isEmpty(messageAnnotations))
            {
               MessageBase mb = new MessageBase();
               mb.parseJson(messageAnnotations);

               if (mb.isWellFormed())
                  writeItem(mb, 2);
               else
                  throw new DriverException2(202, "Invalid JSON supplied for modified message annotations.");
            }
            break;
      }

      return super.encode();
   }

/**
 * Clears all existing property values and resets this object for reuse.
 */
@Override
public void reset()
   {
      // The base state is cleared first, and then every field returns to its declared default,
      // including the handler flag.
      super.reset();

      errorCondition     = "";
      errorDescription   = "";
      deliveryFailed     = false;
      undeliverableHere  = false;
      messageAnnotations = "";
      outcomeCode        = 0;
      inHandler          = false;
   }

/**
 * The error condition.
 */
public void setRejectCondition(String errorCondition)
{
      checkNotInHandler("RejectErrorCondition");
   this.errorCondition = errorCondition;
}

/**
 * The descriptive error message.
 */
public void setRejectDescription(String errorDescription)
{
      checkNotInHandler("RejectErrorDescription");
   this.errorDescription = errorDescription;
}

public void setDeliveryFailed(boolean deliveryFailed)
{
      checkNotInHandler("ModifiedDeliveryFailed");
   this.deliveryFailed = deliveryFailed;
}

public void setUndeliverableHere(boolean undeliverableHere)
{
      checkNotInHandler("ModifiedUndeliverableHere");
   this.undeliverableHere = undeliverableHere;
}

/**
 * The "messageAnnotations" property.
 */
public void setMessageAnnotations(String messageAnnotations)
{
      checkNotInHandler("ModifiedMessageAnnotations");
   this.messageAnnotations = messageAnnotations;
}

/**
 * Selects which outcome encode() writes (0 - 3).
 */
public void setOutcome(int value)
{
      // This is the only setter without the handler check, so the outcome can be chosen at any
      // time.
      this.outcomeCode = value;
}

public String getRejectCondition()
{
      if (getOutcome() != 1)
      {
         return "";
      }
      else
      {
         Symbol sym = Symbol.wrap(getItem(0));
         if (sym == null) return "";

         return sym.getName();
      }
}

public String getRejectDescription()
{
      if (getOutcome() != 1)
      {
         return "";
      }
      else
      {
         Symbol sym = Symbol.wrap(getItem(0));
         if (sym == null) return "";

         return sym.getDescription();
      }
}

public boolean isDeliveryFailed()
{
      if (getOutcome() == 3)
         return getItem(0).asBoolean();
      else
         return false;
}

public boolean isUndeliverableHere()
{
      if (getOutcome() == 3)
         return getItem(1).asBoolean();
      else
         return false;
}

public String getMessageAnnotations(boolean asJson)
{
      if (getOutcome() == 3)
         return getItem(2).asText(asJson);
      else
         return "";
}

public void setEditable(boolean value)
{
      inHandler = value;
}

/**
 * Every property setter except setOutcome fails with error 606 unless setEditable(true) was
 * called first.
 */
private void checkNotInHandler(String propertyName)
{
      if (!inHandler)
         throw new DriverException2(606, propertyName + " cannot be set outside of the MessageIn event handler.");
}

}
