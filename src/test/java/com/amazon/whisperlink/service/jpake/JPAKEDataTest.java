/*
 * Checks the Thrift structs JPAKERound2Data and JPAKERound3Data: binary round trips, an unset list
 * differing from an empty one in equals and hashCode, field-by-field compareTo, and reads that
 * tolerate unknown or mistyped fields.
 */
package com.amazon.whisperlink.service.jpake;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.apache.thrift.TSerializable;
import org.apache.thrift.protocol.*;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

public class JPAKEDataTest {
  /**
   * Writes in with TBinaryProtocol into a memory buffer and reads the same bytes back into out; 64
   * is only the starting capacity.
   */
  private static <T extends TSerializable> T roundTrip(TSerializable in, T out) throws Exception {
    TMemoryBuffer buf = new TMemoryBuffer(64);
    in.write(new TBinaryProtocol(buf));
    out.read(new TBinaryProtocol(buf));
    return out;
  }

  @Test
  public void binaryRoundTripKeepsValuesUnsetFieldsAndEmptyList() throws Exception {
    JPAKERound2Data full = new JPAKERound2Data("p", "a", Arrays.asList("x", "y"));
    // The null a should come back unset, while the empty list is written and comes back set.
    JPAKERound2Data sparse = new JPAKERound2Data("p", null, new ArrayList<String>());
    JPAKERound3Data r3 = new JPAKERound3Data(null, "tag");
    assertEquals(full, roundTrip(full, new JPAKERound2Data()));
    JPAKERound2Data back = roundTrip(sparse, new JPAKERound2Data());
    assertEquals(sparse, back);
    assertFalse(back.isSetA());
    assertTrue(back.isSetZkpX2s());
    assertEquals(r3, roundTrip(r3, new JPAKERound3Data()));
  }

  @Test
  public void unsetListDiffersFromEmptyInEqualsAndHashCode() {
    // A null list leaves the field unset, which differs from an empty list.
    JPAKERound2Data unset = new JPAKERound2Data("p", "a", null);
    JPAKERound2Data empty = new JPAKERound2Data("p", "a", new ArrayList<String>());
    assertNotEquals(unset, empty);
    assertNotEquals(empty, unset);
    assertNotEquals(unset.hashCode(), empty.hashCode());
    // The copy constructor keeps equality and hash.
    assertEquals(empty, new JPAKERound2Data(empty));
    assertEquals(empty.hashCode(), new JPAKERound2Data(empty).hashCode());
  }

  @Test
  public void compareToOrdersByPresenceThenValue() {
    // unset participantId sorts first even though its later field is larger
    assertTrue(new JPAKERound3Data(null, "z").compareTo(new JPAKERound3Data("a", null)) < 0);
    // With both first fields set, "a" before "b" decides regardless of the second field.
    assertTrue(new JPAKERound3Data("a", "z").compareTo(new JPAKERound3Data("b", "a")) < 0);
    // An unset list sorts before an empty one.
    assertTrue(new JPAKERound2Data("p", "a", null)
        .compareTo(new JPAKERound2Data("p", "a", new ArrayList<String>())) < 0);
    assertEquals(0, new JPAKERound3Data("a", null).compareTo(new JPAKERound3Data("a", null)));
  }

  @Test
  public void readSkipsWrongTypeAndUnknownFields() throws Exception {
    TMemoryBuffer buf = new TMemoryBuffer(64);
    TProtocol p = new TBinaryProtocol(buf);
    p.writeStructBegin(new TStruct("x"));
    // Field 1 is written as I32 where participantId holds a string, so read must skip it, as it
    // must the unknown field 9.
    p.writeFieldBegin(new TField("participantId", TType.I32, (short) 1));
    p.writeI32(7);
    p.writeFieldEnd();
    p.writeFieldBegin(new TField("extra", TType.LIST, (short) 9));
    p.writeListBegin(new TList(TType.STRING, 1));
    p.writeString("junk");
    p.writeListEnd();
    p.writeFieldEnd();
    p.writeFieldBegin(new TField("macTag", TType.STRING, (short) 2));
    p.writeString("tag");
    p.writeFieldEnd();
    p.writeFieldStop();
    p.writeStructEnd();
    // Starting from "old" shows that skipped fields leave the existing value in place while macTag
    // is read.
    JPAKERound3Data d = new JPAKERound3Data("old", null);
    d.read(p);
    assertEquals(new JPAKERound3Data("old", "tag"), d);
  }
}
