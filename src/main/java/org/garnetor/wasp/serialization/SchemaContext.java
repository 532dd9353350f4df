package org.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * A cursor over the schema.
 */
public interface SchemaContext {
    /**
     * Returned by the calls that move the cursor; leave(State) puts the cursor back as it was
     * before that call.
     */
    interface State {
    }

    SchemaConstruct getCurrentSchemaConstruct();

    /**
     * One of MEMBER, ATTRIBUTE or TYPE; each exists once, so compare with ==.
     */
    SchemaConstruct.ConstructType getCurrentConstructType();

    /**
     * The name of the current Member or Attribute.
     */
    QName getCurrentConstructName();

    /**
     * The type of the current Member or Attribute, or the type put in its place; a Type itself.
     */
    Type getCurrentConstructSchemaType();

    /**
     * Makes the given construct current. Passing the returned State to leave restores the cursor.
     */
    State putSchemaConstruct(SchemaConstruct construct);

    /**
     * Steps inside the type of the current construct: the following nextSchemaConstruct and
     * nextMember calls walk its children in order, and return null after the last.
     */
    State enterCurrentMember();

    SchemaConstruct nextSchemaConstruct();

    /**
     * Moves forward to the next child that can begin with an element of this local name; null
     * when none can.
     */
    SchemaConstruct nextSchemaConstruct(String namespace, String localName);

    Member nextMember();

    void leave(State state);

    /**
     * True when getCurrentConstructSchemaType returns a type put in place of the declared one.
     */
    boolean typeOfCurrentConstructReplaced();
}
