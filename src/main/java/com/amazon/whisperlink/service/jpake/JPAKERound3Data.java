/*
 * Holds one participant's identifier and a `macTag` string, and moves them to and from a Thrift
 * protocol stream. Each field is unset while null, and equals, hashCode, compareTo, write and
 * toString branch on that. `write` sends only non-null fields, in id order, followed by a stop
 * marker. `read` assigns whichever of field ids 1 and 2 it finds until the stop marker, so fields
 * missing from the stream keep their earlier values.
 */
package com.amazon.whisperlink.service.jpake;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TSerializable;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class JPAKERound3Data implements TSerializable, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("JPAKERound3Data");

  /**
   * Ids 1 and 2 with string type must match the case labels and type checks in read for written
   * values to be picked up again.
   */
  private static final TField PARTICIPANT_ID_FIELD_DESC = new TField("participantId", TType.STRING, (short)1);
  private static final TField MAC_TAG_FIELD_DESC = new TField("macTag", TType.STRING, (short)2);

  public String participantId;

  public String macTag;

  /** Constructs a new instance */
  public JPAKERound3Data() {
    super();
  }

  /** Constructs a new instance with filled fields */
  public JPAKERound3Data(String participantId, String macTag) {
    this();
    this.participantId = participantId;
    this.macTag = macTag;
  }

  // Clone constructor
  public JPAKERound3Data(JPAKERound3Data other) {
    if (other.participantId != null) {
      this.participantId = other.participantId;
    }
    if (other.macTag != null) {
      this.macTag = other.macTag;
    }
  }

  public JPAKERound3Data deepCopy() {
    return new JPAKERound3Data(this);
  }

  /**
   * Needed before reusing an instance for read, which assigns only the fields present in the
   * stream.
   */
  public void clear() {
    this.participantId = null;
    this.macTag = null;
  }

  public String getParticipantId() {
    return this.participantId;
  }

  public void setParticipantId(String participantId) {
    this.participantId = participantId;
  }

  public void unsetParticipantId() {
    this.participantId = null;
  }

  /** Returns true if field participantId is set (has been assigned a value) and false otherwise */
  public boolean isSetParticipantId() {
    return this.participantId != null;
  }

  /**
   * Only false has an effect, which is to null the field; true does nothing because set-ness is
   * just the field being non-null.
   */
  public void setParticipantIdIsSet(boolean value) {
    if (!value) {
      this.participantId = null;
    }
  }

  public String getMacTag() {
    return this.macTag;
  }

  public void setMacTag(String macTag) {
    this.macTag = macTag;
  }

  public void unsetMacTag() {
    this.macTag = null;
  }

  /** Returns true if field macTag is set (has been assigned a value) and false otherwise */
  public boolean isSetMacTag() {
    return this.macTag != null;
  }

  public void setMacTagIsSet(boolean value) {
    if (!value) {
      this.macTag = null;
    }
  }

  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof JPAKERound3Data)
      return this.equals((JPAKERound3Data)that);
    return false;
  }

  /**
   * Both-unset fields count as equal; set versus unset is unequal; set values must match by
   * String.equals. For example, {"p", null} equals {"p", null} but not {"p", "t"}.
   */
  public boolean equals(JPAKERound3Data that) {
    if (that == null) {
      return false;
    }

    boolean this_present_participantId = true && this.isSetParticipantId();
    boolean that_present_participantId = true && that.isSetParticipantId();
    if (this_present_participantId || that_present_participantId) {
      if (!(this_present_participantId && that_present_participantId)) {
        return false;
      }
      if (!this.participantId.equals(that.participantId)) {
        return false;
      }
    }

    boolean this_present_macTag = true && this.isSetMacTag();
    boolean that_present_macTag = true && that.isSetMacTag();
    if (this_present_macTag || that_present_macTag) {
      if (!(this_present_macTag && that_present_macTag)) {
        return false;
      }
      if (!this.macTag.equals(that.macTag)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The presence flag added before each value keeps the hash in agreement with equals.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_participantId = true && (isSetParticipantId());
    builder.append(present_participantId);
    if (present_participantId)
      builder.append(participantId);

    boolean present_macTag = true && (isSetMacTag());
    builder.append(present_macTag);
    if (present_macTag)
      builder.append(macTag);

    return builder.toHashCode();
  }

  /**
   * Differing classes are ordered by class name. Otherwise participantId is compared first, then
   * macTag, with unset sorting before set and the first nonzero result returned. The argument must
   * be non-null.
   */
  public int compareTo(Object otherObject) {
    if (!getClass().equals(otherObject.getClass())) {
      return getClass().getName().compareTo(otherObject.getClass().getName());
    }

    int lastComparison = 0;
    JPAKERound3Data other = (JPAKERound3Data)otherObject;

    lastComparison = TBaseHelper.compareTo(isSetParticipantId(), other.isSetParticipantId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParticipantId()) {
      lastComparison = TBaseHelper.compareTo(this.participantId, other.participantId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = TBaseHelper.compareTo(isSetMacTag(), other.isSetMacTag());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMacTag()) {
      lastComparison = TBaseHelper.compareTo(this.macTag, other.macTag);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Reads until the stop marker, skipping unknown ids and known ids of the wrong wire type, so
   * fields with extra ids from other writers do not break reading.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id)
      {
        case 1: // PARTICIPANT_ID
          if (field.type == TType.STRING) {
            this.participantId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // MAC_TAG
          if (field.type == TType.STRING) {
            this.macTag = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  /**
   * An unset field is omitted from the output, not written as an empty string, so after reading
   * into a fresh instance it is still null.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.participantId != null) {
      oprot.writeFieldBegin(PARTICIPANT_ID_FIELD_DESC);
      oprot.writeString(this.participantId);
      oprot.writeFieldEnd();
    }
    if (this.macTag != null) {
      oprot.writeFieldBegin(MAC_TAG_FIELD_DESC);
      oprot.writeString(this.macTag);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces text such as `JPAKERound3Data(participantId:p, macTag:null)`.
    StringBuffer sb = new StringBuffer("JPAKERound3Data(");
    boolean first = true;

    sb.append("participantId:");
    if (this.participantId == null) {
      sb.append("null");
    } else {
      sb.append(this.participantId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("macTag:");
    if (this.macTag == null) {
      sb.append("null");
    } else {
      sb.append(this.macTag);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

}
