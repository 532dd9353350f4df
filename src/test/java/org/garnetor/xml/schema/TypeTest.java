/*
 * Checks containsInFirst on members and on kind-32 and kind-38 types: given a name it tells
 * whether an element of that name can come first, and given null whether the construct may match
 * nothing. It also checks that a cloned member gets its own occurrence bounds while sharing its
 * type.
 */
package org.garnetor.xml.schema;

import static com.garnetor.wasp.serialization.Schemas.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TypeTest {
    @Test
    public void memberBeginsWithItsOwnNameAndMayBeEmptyWhenOptional() {
        Member required = member("a", xsd("string"), 1, 1);
        assertTrue(required.containsInFirst("a"));
        assertFalse(required.containsInFirst("b"));
        // A required member cannot match nothing, so null gives false; with minOccurs 0 the same
        // call gives true.
        assertFalse(required.containsInFirst(null));
        assertTrue(member("a", xsd("string"), 0, 1).containsInFirst(null));
    }

    @Test
    public void sequenceLooksUpToItsFirstRequiredChild() {
        // a is optional, so lookup goes on to b, which is required and ends the scan; c, behind b,
        // is never found. Null gives false because b is required, until the group's own minOccurs
        // is set to 0.
        Type sequence = type(null, 32, member("a", xsd("string"), 0, 1), member("b", xsd("string"), 1, 1), member("c", xsd("string"), 1, 1));
        assertTrue(sequence.containsInFirst("a"));
        assertTrue(sequence.containsInFirst("b"));
        assertFalse(sequence.containsInFirst("c"));
        assertFalse(sequence.containsInFirst(null));
        assertTrue(type(null, 32, member("a", xsd("string"), 0, 1)).containsInFirst(null));
        sequence.setMinOccurs(0);
        assertTrue(sequence.containsInFirst(null));
    }

    @Test
    public void choiceLooksAtEveryChild() {
        // With kind 38 any child's name can come first, and null gives true once one child is
        // optional.
        Type choice = type(null, 38, member("a", xsd("string"), 1, 1), member("b", xsd("string"), 1, 1));
        assertTrue(choice.containsInFirst("b"));
        assertFalse(choice.containsInFirst("c"));
        assertFalse(choice.containsInFirst(null));
        // A kind-38 group placed first in a kind-32 type: its names count, but d after it does
        // not, since the choice's children are required.
        Type nested = type(null, 32, choice, member("d", xsd("string"), 1, 1));
        assertTrue(nested.containsInFirst("b"));
        assertFalse(nested.containsInFirst("d"));
        assertTrue(type(null, 38, member("a", xsd("string"), 1, 1), member("b", xsd("string"), 0, 1)).containsInFirst(null));
    }

    @Test
    public void cloneOccurrencesLeaveTheOriginal() {
        Member original = member("a", xsd("string"), 0, -1);
        // The copy's bounds change without touching the original, while assertSame shows both
        // still refer to the same type.
        Member copy = (Member)original.clone();
        copy.setMinOccurs(1);
        copy.setMaxOccurs(1);
        assertEquals(0, original.getMinOccurs());
        assertEquals(-1, original.getMaxOccurs());
        assertSame(original.getType(), copy.getType());
    }
}
