/*
 * Reads and writes DNS wire-format fields in a byte array, moving one shared position forward.
 * start marks where the message begins, so compression pointers, which count from the message
 * start, resolve correctly even when the array holds other bytes. end bounds every read. The write
 * methods check no space themselves, so callers call writeLength first with the total they will
 * write.
 */
package com.baidu.vivosec.x5.dns2;

import java.nio.charset.Charset;

/** A DNS message in wire format, read or written from position on (RFC 1035, big-endian). */
public class DnsBuffer {
  public byte[] data;
  public int position;
  /**
   * Offset of the message's first byte; compression pointers count from here.
   */
  private final int start;
  /**
   * One past the last byte that reads may touch.
   */
  private final int end;

  public DnsBuffer( int size ) {
    this.data = new byte[size];
    this.position = 0;
    this.start = 0;
    this.end = size;
  }

  public DnsBuffer( byte[] data, int offset, int len ) {
    this.data = data;
    this.position = offset;
    this.start = offset;
    this.end = offset + len;
  }

  // The bytes of a name as labels, without the closing zero byte
  public static int encodedNameLength( String name ) {
    int len = 0;
    for( String label : name.split( "\\." ) )
      if( label.length() > 0 )
        len += 1 + label.getBytes( Charset.forName( "UTF-8" ) ).length;
    return len;
  }

  public static String decodeText( byte[] data, int offset, int len ) {
    return new String( data, offset, len, Charset.forName( "UTF-8" ) );
  }

  // Checks that len more bytes fit; writes nothing
  public void writeLength( int len ) {
    if( position + len > end )
      throw new IndexOutOfBoundsException( "DNS buffer full" );
  }

  public void writeId( short id ) {
    writeShort( id );
  }

  public void writeShort( int value ) {
    // Writes the high byte first; only the low 16 bits of value are written.
    data[position++] = (byte) (value >> 8);
    data[position++] = (byte) value;
  }

  public void writeName( String name ) {
    for( String label : name.split( "\\." ) ) {
      if( label.length() == 0 )
        continue;
      byte[] bytes = label.getBytes( Charset.forName( "UTF-8" ) );
      // The length byte is the label's UTF-8 byte count, not its character count.
      data[position++] = (byte) bytes.length;
      System.arraycopy( bytes, 0, data, position, bytes.length );
      position += bytes.length;
    }
    // The zero-length root label ends the name.
    data[position++] = 0;
  }

  public short readShort() {
    // Values of 0x8000 and up come back negative.
    return (short) readUnsignedShort();
  }

  public int readUnsignedShort() {
    check( 2 );
    int v = ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
    position += 2;
    return v;
  }

  public int readInt() {
    // Reads two big-endian halves; for example, bytes 00 01 00 02 give 65538.
    return (readUnsignedShort() << 16) | readUnsignedShort();
  }

  // A 16-bit length, then that many bytes
  public byte[] readBytes() {
    int len = readUnsignedShort();
    check( len );
    byte[] out = new byte[len];
    System.arraycopy( data, position, out, 0, len );
    position += len;
    return out;
  }

  // A name of labels, following compression pointers (top two bits set) to earlier offsets
  public String readName() {
    StringBuilder name = new StringBuilder();
    int pos = position;
    int jumps = 0;
    boolean jumped = false;
    while( true ) {
      if( pos >= end )
        throw new IndexOutOfBoundsException( "DNS name past the end" );
      int len = data[pos] & 0xff;
      // When the top two bits are 11, the byte starts a pointer: its other 6 bits and the next
      // byte give the offset. For example, c0 0c points to offset 12, where the question section
      // starts after the 12-byte header.
      if( (len & 0xc0) == 0xc0 ) {
        // Stops after 64 jumps, so a pointer cycle ends in an exception instead of looping
        // forever.
        if( ++jumps > 64 )
          throw new IllegalStateException( "DNS name pointer loop" );
        int target = ((len & 0x3f) << 8) | (data[pos + 1] & 0xff);
        // Only the first pointer decides where reading resumes: just past its two bytes.
        if( !jumped )
          position = pos + 2;
        jumped = true;
        pos = start + target;
        continue;
      }
      pos++;
      if( len == 0 )
        break;
      if( name.length() > 0 )
        name.append( '.' );
      name.append( decodeText( data, pos, len ) );
      pos += len;
    }
    // Without a pointer, reading resumes after the closing zero byte.
    if( !jumped )
      position = pos;
    return name.toString();
  }

  private void check( int len ) {
    if( position + len > end )
      throw new IndexOutOfBoundsException( "DNS message too short" );
  }
}
