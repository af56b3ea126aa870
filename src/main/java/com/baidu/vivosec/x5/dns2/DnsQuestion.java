/*
 * Holds one DNS question, either built from a type and name for an outgoing query and written into
 * a DnsBuffer, or read back from a buffer as name, type and class in wire order.
 */
package com.baidu.vivosec.x5.dns2;

import com.baidu.vivosec.x5.device.AppLogger;

public class DnsQuestion extends DnsEntry {

  public Type type;
  public String name;

  public DnsQuestion( Type type, String name ) {
    super();

    this.type = type;
    this.name = name;
  }

  public DnsQuestion( DnsBuffer buffer ) {
    parse( buffer );
  }

  public int serializedLength() {
    return DnsBuffer.encodedNameLength( name ) + 5;
  }

  public void write( DnsBuffer buffer ) {
    buffer.writeLength( serializedLength() );
    buffer.writeName( name );
    buffer.writeShort( type.code );
    buffer.writeShort( 0x0001 ); // class

  }

  private void parse( DnsBuffer buffer ) {

    this.name = buffer.readName();

    this.type = Type.fromCode( buffer.readShort() );
    int qclass = buffer.readShort();
    // A question of another class is still kept; the class is only logged, never stored.
    if( qclass != 0x0001 )
      AppLogger.log("only class IN supported.  (got " + qclass + ")");
  }

  public String toString() {
    return type.toString() + "? " + name;
  }

}
