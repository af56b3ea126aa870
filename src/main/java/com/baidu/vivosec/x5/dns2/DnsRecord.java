/*
 * Parses one resource record from a DnsBuffer, keeping its name, type, TTL, raw rdata and a
 * readable rdataText derived according to the type.
 */
package com.baidu.vivosec.x5.dns2;

import com.baidu.vivosec.x5.device.AppLogger;

import java.net.InetAddress;

public class DnsRecord extends DnsEntry {

  public String name;
  public Type type;
  public String rdataText;
  public byte[] rdata;
  public int ttl;

  public DnsRecord(DnsBuffer buffer) {
    parse( buffer );
  }

  private void parse(DnsBuffer buffer) {

    this.name = buffer.readName();
    this.type = Type.fromCode( buffer.readShort() );

    int rrClass = buffer.readUnsignedShort();
    // The class's top bit is masked off before comparing with IN; any other class stops parsing
    // here, leaving ttl, rdata and rdataText unset.
    if( (rrClass & 0x7fff) != 0x01 ) {
      AppLogger.log( "only class IN supported.  (got " + (rrClass & 0x7fff) + ")" );
      return;
    }

    this.ttl = buffer.readInt();
    this.rdata = buffer.readBytes();

    if( this.type.equals( Type.A ) ||
            this.type.equals( Type.AAAA)) {
        try {
            // Rdata of the wrong length for an address throws, which is logged and leaves
            // rdataText null.
            this.rdataText = InetAddress.getByAddress(this.rdata).toString();
        } catch (Throwable e) {
            AppLogger.log("Maybe unknown host, parsing rData");
            AppLogger.logThrowable(e);
        }
    } else if( this.type.equals( Type.TXT ) ) {
      StringBuilder text = new StringBuilder();

      // each TXT chunk is prefixed by its length byte
      int pos = 0;
      while( pos < this.rdata.length ) {

        // A length byte pointing past the remaining bytes is clamped to what is left; e.g. rdata
        // 3,a,b,c,2,d,e gives "abc // de".
        int len = Math.min( this.rdata[pos++] & 0xff, this.rdata.length - pos );
        text.append( DnsBuffer.decodeText( this.rdata, pos, len ) );
        pos += len;

        if( pos != this.rdata.length )
          text.append( " // " );

      }

      this.rdataText = text.toString();
    } else if( this.type.equals( Type.PTR ) ) {
      int pos = buffer.position;
      // Rewinds to the start of the rdata to read it again as a name through the message buffer;
      // if the name ends elsewhere, the mismatch is logged and the position stays where the name
      // ended.
      buffer.position -= this.rdata.length;
      this.rdataText = buffer.readName();

      if( pos != buffer.position )
        AppLogger.log( "bad PTR rData" );
    } else {
      this.rdataText = "data[" + this.rdata.length + "]";
    }
  }

  public String toString() {
    return name + " " + type.toString() + " " + getRdataText();
  }

  public String getRdataText() {
    return rdataText;
  }

  public int getRdataLength() {
    return 0;
  }

  public void writeRdata( DnsBuffer buffer ) {}
}
