/*
 * Holds one participant's identifier, a string `a` and a list of strings `zkpX2s`, and moves them
 * to and from a Thrift protocol stream. A field counts as set only while it is non-null, and
 * equals, hashCode, compareTo, write and toString all branch on that test. `write` emits only set
 * fields, in id order, and ends with a stop marker. `read` takes fields in whatever order they
 * arrive until the stop marker, so a field absent from the stream keeps its previous value.
 */
package com.amazon.whisperlink.service.jpake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TSerializable;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class JPAKERound2Data implements TSerializable, Serializable {
  private static final TStruct STRUCT_DESC = new TStruct("JPAKERound2Data");

  /**
   * Field ids 1 to 3 and their wire types must match the case labels and type checks in read, or
   * values written here would be skipped when read back.
   */
  private static final TField PARTICIPANT_ID_FIELD_DESC = new TField("participantId", TType.STRING, (short)1);
  private static final TField A_FIELD_DESC = new TField("a", TType.STRING, (short)2);
  private static final TField ZKP_X2S_FIELD_DESC = new TField("zkpX2s", TType.LIST, (short)3);

  /**
   * Public and nullable; null means unset, so direct assignment bypasses nothing the setters would
   * do.
   */
  public String participantId;

  public String a;

  public List<String> zkpX2s;

  /** Constructs a new instance */
  public JPAKERound2Data() {
    super();
  }

  /** Constructs a new instance with filled fields */
  public JPAKERound2Data(String participantId, String a, List<String> zkpX2s) {
    this();
    this.participantId = participantId;
    this.a = a;
    this.zkpX2s = zkpX2s;
  }

  // Clone constructor
  public JPAKERound2Data(JPAKERound2Data other) {
    if (other.participantId != null) {
      this.participantId = other.participantId;
    }
    if (other.a != null) {
      this.a = other.a;
    }
    if (other.zkpX2s != null) {
      List<String> __this__zkpX2s = new ArrayList<String>();
      for (String other_element : other.zkpX2s) {
        __this__zkpX2s.add(other_element);
      }
      this.zkpX2s = __this__zkpX2s;
    }
  }

  public JPAKERound2Data deepCopy() {
    return new JPAKERound2Data(this);
  }

  /**
   * Returns every field to unset; read only assigns the fields it finds, so call this before
   * reusing an instance for another read.
   */
  public void clear() {
    this.participantId = null;
    this.a = null;
    this.zkpX2s = null;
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
   * Set-ness is derived from the value being non-null, so passing true changes nothing; only false
   * has an effect, which is to null the field.
   */
  public void setParticipantIdIsSet(boolean value) {
    if (!value) {
      this.participantId = null;
    }
  }

  public String getA() {
    return this.a;
  }

  public void setA(String a) {
    this.a = a;
  }

  public void unsetA() {
    this.a = null;
  }

  /** Returns true if field a is set (has been assigned a value) and false otherwise */
  public boolean isSetA() {
    return this.a != null;
  }

  public void setAIsSet(boolean value) {
    if (!value) {
      this.a = null;
    }
  }

  /**
   * Reports 0 both when the list is unset and when it is set but empty, so use isSetZkpX2s to tell
   * them apart.
   */
  public int getZkpX2sSize() {
    return (this.zkpX2s == null) ? 0 : this.zkpX2s.size();
  }

  /**
   * Returns null rather than an empty iterator when the list is unset, so callers must check
   * before iterating.
   */
  public Iterator<String> getZkpX2sIterator() {
    return (this.zkpX2s == null) ? null : this.zkpX2s.iterator();
  }

  /**
   * Creates the list on first use, so adding to an unset field makes it set.
   */
  public void addToZkpX2s(String elem) {
    if (this.zkpX2s == null) {
      this.zkpX2s = new ArrayList<String>();
    }
    this.zkpX2s.add(elem);
  }

  public List<String> getZkpX2s() {
    return this.zkpX2s;
  }

  /**
   * Keeps the caller's list itself, so later changes the caller makes to that list show up here
   * and in what write sends.
   */
  public void setZkpX2s(List<String> zkpX2s) {
    this.zkpX2s = zkpX2s;
  }

  public void unsetZkpX2s() {
    this.zkpX2s = null;
  }

  /** Returns true if field zkpX2s is set (has been assigned a value) and false otherwise */
  public boolean isSetZkpX2s() {
    return this.zkpX2s != null;
  }

  public void setZkpX2sIsSet(boolean value) {
    if (!value) {
      this.zkpX2s = null;
    }
  }

  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof JPAKERound2Data)
      return this.equals((JPAKERound2Data)that);
    return false;
  }

  /**
   * Two unset fields match; one set and one unset do not. For example, {participantId "p", a null}
   * equals {"p", null} but not {"p", "x"}. Set values are compared with String.equals and, for the
   * list, with List.equals, which checks order.
   */
  public boolean equals(JPAKERound2Data that) {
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

    boolean this_present_a = true && this.isSetA();
    boolean that_present_a = true && that.isSetA();
    if (this_present_a || that_present_a) {
      if (!(this_present_a && that_present_a)) {
        return false;
      }
      if (!this.a.equals(that.a)) {
        return false;
      }
    }

    boolean this_present_zkpX2s = true && this.isSetZkpX2s();
    boolean that_present_zkpX2s = true && that.isSetZkpX2s();
    if (this_present_zkpX2s || that_present_zkpX2s) {
      if (!(this_present_zkpX2s && that_present_zkpX2s)) {
        return false;
      }
      if (!this.zkpX2s.equals(that.zkpX2s)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // A presence flag is added before each set value, so the hash agrees with equals, where unset
    // fields match only each other.
    HashCodeBuilder builder = new HashCodeBuilder();

    boolean present_participantId = true && (isSetParticipantId());
    builder.append(present_participantId);
    if (present_participantId)
      builder.append(participantId);

    boolean present_a = true && (isSetA());
    builder.append(present_a);
    if (present_a)
      builder.append(a);

    boolean present_zkpX2s = true && (isSetZkpX2s());
    builder.append(present_zkpX2s);
    if (present_zkpX2s)
      builder.append(zkpX2s);

    return builder.toHashCode();
  }

  /**
   * Orders by class name when the classes differ, then field by field in id order. An unset field
   * sorts before a set one, and the first difference decides the result. The argument must be
   * non-null because getClass is called on it.
   */
  public int compareTo(Object otherObject) {
    if (!getClass().equals(otherObject.getClass())) {
      return getClass().getName().compareTo(otherObject.getClass().getName());
    }

    int lastComparison = 0;
    JPAKERound2Data other = (JPAKERound2Data)otherObject;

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
    lastComparison = TBaseHelper.compareTo(isSetA(), other.isSetA());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetA()) {
      lastComparison = TBaseHelper.compareTo(this.a, other.a);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = TBaseHelper.compareTo(isSetZkpX2s(), other.isSetZkpX2s());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetZkpX2s()) {
      lastComparison = TBaseHelper.compareTo(this.zkpX2s, other.zkpX2s);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Loops over incoming fields until the stop marker. Unknown ids are skipped, so data written
   * with extra fields can still be read.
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
          // A known id arriving with the wrong wire type is skipped rather than read, leaving the
          // field as it was.
          if (field.type == TType.STRING) {
            this.participantId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // A
          if (field.type == TType.STRING) {
            this.a = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // ZKP_X2S
          if (field.type == TType.LIST) {
            {
              TList _list0 = iprot.readListBegin();
              // The list is presized from the count in the list header, and each element is read
              // as a string. Any list held before is replaced, not appended to.
              this.zkpX2s = new ArrayList<String>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; _i1++)
              {
                String _elem2;
                _elem2 = iprot.readString();
                this.zkpX2s.add(_elem2);
              }
              iprot.readListEnd();
            }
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
   * Null fields are left out of the output entirely, so a reader sees them as absent rather than
   * as empty.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.participantId != null) {
      oprot.writeFieldBegin(PARTICIPANT_ID_FIELD_DESC);
      oprot.writeString(this.participantId);
      oprot.writeFieldEnd();
    }
    if (this.a != null) {
      oprot.writeFieldBegin(A_FIELD_DESC);
      oprot.writeString(this.a);
      oprot.writeFieldEnd();
    }
    if (this.zkpX2s != null) {
      oprot.writeFieldBegin(ZKP_X2S_FIELD_DESC);
      {
        // The list header records the element type and the count, which read later uses to size
        // its list and know how many strings follow.
        oprot.writeListBegin(new TList(TType.STRING, this.zkpX2s.size()));
        for (String _iter3 : this.zkpX2s)        {
          oprot.writeString(_iter3);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces text such as `JPAKERound2Data(participantId:p, a:null, zkpX2s:[x, y])`, with the
    // list rendered by its own toString.
    StringBuffer sb = new StringBuffer("JPAKERound2Data(");
    boolean first = true;

    sb.append("participantId:");
    if (this.participantId == null) {
      sb.append("null");
    } else {
      sb.append(this.participantId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("a:");
    if (this.a == null) {
      sb.append("null");
    } else {
      sb.append(this.a);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("zkpX2s:");
    if (this.zkpX2s == null) {
      sb.append("null");
    } else {
      sb.append(this.zkpX2s);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

}
