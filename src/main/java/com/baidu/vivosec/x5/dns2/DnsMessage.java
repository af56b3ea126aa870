/*
 * Builds a one-question DNS query with a random transaction id and serializes it, or parses a
 * received message from a byte range into question and answer lists. The hostname constructor
 * feeds toBytes, while the byte constructor fills what getAnswers and toString read. toBytes sizes
 * its buffer from serializedLength, so the two must agree on every byte written.
 */
package com.baidu.vivosec.x5.dns2;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DnsMessage {
  private static final SecureRandom random = new SecureRandom();

  private LinkedList<DnsQuestion> questions = new LinkedList<>();
  private LinkedList<DnsRecord> answers = new LinkedList<>();
  private short transactionId;

  public DnsMessage(String hostname, DnsEntry.Type type) {
    // The cast keeps only the low 16 bits of the random int, which is the width of the id field.
    transactionId = (short) random.nextInt();
    this.questions.add( new DnsQuestion( type, hostname ) );
  }

  public DnsMessage( byte[] data, int offset, int len ) {
    parse( data, offset, len );
  }

  public LinkedList<DnsRecord> getAnswers() {
    return answers;
  }

  public int serializedLength() {
    int len = 12;
    for( DnsQuestion q : this.questions )
      len += q.serializedLength();

    for( DnsRecord answer : answers )
      len += answer.getRdataLength();

    return len;
  }

  public byte[] toBytes() {
    DnsBuffer buffer = new DnsBuffer( serializedLength() );
    buffer.writeId( transactionId );
    // Flags 0x0100 set only the recursion-desired bit, and the authority and additional counts
    // that follow are written as zero.
    buffer.writeShort( 0x0100 ); // recursion desired
    buffer.writeShort( questions.size() );
    buffer.writeShort( answers.size() );
    buffer.writeShort( 0 );
    buffer.writeShort( 0 );
    for( DnsQuestion question: questions )
      question.write( buffer );

    for( DnsRecord answer: answers )
      answer.writeRdata( buffer );

    return buffer.data;
  }

  private void parse( byte[] data, int offset, int len ) {

    DnsBuffer buffer = new DnsBuffer( data, offset, len );

    transactionId = buffer.readShort();

    //flags
    buffer.readShort();
    // Only the question and answer counts drive parsing; authority and additional records after
    // the answers are left unread.
    short qcount = buffer.readShort();
    short acount = buffer.readShort();
    //nscount
    buffer.readShort();
    //arcount
    buffer.readShort();

    questions.clear();
    for( int i = 0; i < qcount; i++)
      questions.add( new DnsQuestion( buffer ) );

    answers.clear();
    for( int i = 0; i < acount; i++)
      answers.add( new DnsRecord( buffer ) );
  }

  public String toString() {

    StringBuilder sb = new StringBuilder();

    for( DnsQuestion question: this.questions )
      sb.append( question.toString() + "\n" );

    // Answers are grouped by owner name in sorted order, keeping arrival order within a name:
    // answers b A, a A, b AAAA print as a, then b with A before AAAA.
    SortedMap<String, List<DnsRecord>> sorted = new TreeMap<>();

    for( DnsRecord answer: this.answers ) {
      List<DnsRecord> record;

      if( sorted.containsKey( answer.name ) )
        record = sorted.get( answer.name );
      else {
        record = new LinkedList<>();
        sorted.put( answer.name, record );
      }

      record.add( answer );
    }

    for( Map.Entry<String, List<DnsRecord>> entry : sorted.entrySet() ) {

      sb.append( entry.getKey() + "\n" );
      for( DnsRecord rr : entry.getValue() )
        sb.append( "  " + rr.type.toString() + " " + rr.getRdataText() + "\n" );

    }

    return sb.toString();
  }
}
